/*
 * The family medical card, kept only on the phone. One private preferences file holds the list of
 * family profiles, the current one, and each profile's records as JSON arrays under its own keys
 * (the user's own card, id "", under the bare keys). Each profile's lab photos lie in a folder of
 * its own under the app's files. Every call but profiles, the profile calls and arr with an id
 * works on the current profile.
 */
package com.telvenix.medicus

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Медкарта семьи: профили, записи, измерения, анализы. Хранится только в телефоне. */
object Karta {
    /** Дата анализа в списке. */
    val df = SimpleDateFormat("dd.MM.yyyy", Locale("ru"))
    private val tf = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale("ru"))
    private const val OWN = "моя"
    private val KEYS = listOf("cond", "allergy", "ill", "vacc", "meds", "meas", "labs")
    private val KINDS = mapOf("bp" to ("Давление" to "мм рт. ст."), "sugar" to ("Сахар" to "ммоль/л"),
        "weight" to ("Вес" to "кг"), "temp" to ("Температура" to "°C"))

    // Нормы (они же пунктир на графиках) и опасные значения из правил первой помощи.
    internal const val BP_HIGH = 140.0; internal const val BP_HIGH_LOWER = 90.0
    private const val BP_LOW = 90.0; private const val BP_LOW_LOWER = 60.0
    private const val BP_CRISIS = 180.0; private const val BP_CRISIS_LOWER = 120.0 // гипертонический криз
    private const val BP_SHOCK = 80.0
    internal const val SUGAR_HIGH = 10.0; internal const val SUGAR_LOW = 3.9
    private const val SUGAR_DANGER_HIGH = 13.9; private const val SUGAR_DANGER_LOW = 3.0
    private const val TEMP_HIGH = 37.5; private const val TEMP_LOW = 35.5
    private const val TEMP_DANGER_HIGH = 39.5; private const val TEMP_DANGER_LOW = 35.0 // переохлаждение

    private fun sp(c: Context) = c.applicationContext.getSharedPreferences("karta", Context.MODE_PRIVATE)
    private fun slot(id: String, key: String) = if (id.isEmpty()) key else "$id.$key"
    private fun members(c: Context) = JSONArray(sp(c).getString("profiles", "[]"))

    /* ============================================================ ПРОФИЛИ ===== */
    fun profiles(c: Context): List<Pair<String, String>> = members(c).let { a ->
        listOf("" to OWN) + (0 until a.length()).map { a.getJSONObject(it).let { o -> o.getString("id") to o.getString("name") } }
    }

    fun cur(c: Context): String = sp(c).getString("cur", "") ?: ""
    fun setCur(c: Context, id: String) = sp(c).edit().putString("cur", id).apply()
    fun curName(c: Context): String = cur(c).let { id -> profiles(c).firstOrNull { it.first == id }?.second ?: OWN }

    fun addProfile(c: Context, name: String): String {
        val n = sp(c).getInt("seq", 0) + 1
        val m = members(c).put(JSONObject().put("id", "p$n").put("name", name))
        sp(c).edit().putInt("seq", n).putString("profiles", m.toString()).apply()
        return "p$n"
    }

    fun renameProfile(c: Context, id: String, name: String) {
        val m = members(c)
        for (i in 0 until m.length()) m.getJSONObject(i).let { if (it.getString("id") == id) it.put("name", name) }
        sp(c).edit().putString("profiles", m.toString()).apply()
    }

    /** Удаляет члена семьи вместе с его записями, измерениями и фото анализов. */
    fun deleteProfile(c: Context, id: String) {
        val m = members(c); val kept = JSONArray()
        for (i in 0 until m.length()) if (m.getJSONObject(i).getString("id") != id) kept.put(m.get(i))
        val e = sp(c).edit().putString("profiles", kept.toString())
        KEYS.forEach { e.remove(slot(id, it)) }
        if (cur(c) == id) e.putString("cur", "")
        e.apply()
        labDir(c, id).deleteRecursively()
    }

    /* ============================================================= ЗАПИСИ ===== */
    fun cond(c: Context): String = sp(c).getString(slot(cur(c), "cond"), "") ?: ""
    fun setCond(c: Context, t: String) = sp(c).edit().putString(slot(cur(c), "cond"), t.trim()).apply()

    /** Список записей key ("allergy", "ill", "vacc", "meds", "meas", "labs"); id — чей, по умолчанию текущий. */
    fun arr(c: Context, key: String, id: String = cur(c)) = JSONArray(sp(c).getString(slot(id, key), "[]"))
    fun save(c: Context, key: String, arr: JSONArray) = sp(c).edit().putString(slot(cur(c), key), arr.toString()).apply()
    private fun objs(c: Context, key: String) = arr(c, key).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    /** Папка с фото анализов текущего профиля. */
    fun dir(c: Context): File = labDir(c, cur(c))
    private fun labDir(c: Context, id: String) = File(c.filesDir, "labs/" + id.ifEmpty { "me" }).apply { mkdirs() }

    /* ========================================================= ИЗМЕРЕНИЯ ===== */
    fun addMeas(c: Context, k: String, a: Double, b: Double? = null, pulse: Int = 0, note: String = "") {
        val o = JSONObject().put("k", k).put("a", a).put("ts", System.currentTimeMillis())
        if (b != null) o.put("b", b)
        if (pulse > 0) o.put("pulse", pulse)
        if (note.isNotEmpty()) o.put("note", note)
        save(c, "meas", arr(c, "meas").put(o))
    }

    /** 0 — норма, 1 — вне нормы, 2 — опасно. Вес не оценивается. */
    fun level(o: JSONObject): Int {
        val a = o.optDouble("a"); val b = o.optDouble("b")
        return when (o.optString("k")) {
            "bp" -> if (a >= BP_CRISIS || b >= BP_CRISIS_LOWER || a < BP_SHOCK) 2
                else if (a >= BP_HIGH || b >= BP_HIGH_LOWER || a < BP_LOW || b < BP_LOW_LOWER) 1 else 0
            "sugar" -> if (a >= SUGAR_DANGER_HIGH || a < SUGAR_DANGER_LOW) 2
                else if (a > SUGAR_HIGH || a < SUGAR_LOW) 1 else 0
            "temp" -> if (a >= TEMP_DANGER_HIGH || a < TEMP_DANGER_LOW) 2
                else if (a >= TEMP_HIGH || a < TEMP_LOW) 1 else 0
            else -> 0
        }
    }

    private fun plain(v: Double) = if (v % 1.0 == 0.0) v.toLong().toString() else v.toString()
    private fun num(v: Double) = plain(v).replace('.', ',')

    /** Одно измерение строкой: когда, что, значение с единицами, пульс, заметка. */
    fun line(o: JSONObject): String {
        val (name, unit) = KINDS[o.optString("k")] ?: (o.optString("k") to "")
        return tf.format(Date(o.optLong("ts"))) + "  " + name + " " + num(o.optDouble("a")) +
                (if (o.has("b")) "/" + num(o.optDouble("b")) else "") + " " + unit +
                (if (o.optInt("pulse") > 0) ", пульс " + o.optInt("pulse") else "") +
                (if (o.optString("note").isNotEmpty()) " — " + o.optString("note") else "")
    }

    /** Таблица измерений текущего профиля для врача; лежит там, где её отдаёт FileProvider. */
    fun csv(c: Context): File {
        val f = File(File(c.cacheDir, "share").apply { mkdirs() }, "izmereniya.csv")
        f.writeText("Дата,Показатель,Значение,Нижнее,Пульс,Заметка\n" +
                objs(c, "meas").sortedBy { it.optLong("ts") }.joinToString("") {
                    tf.format(Date(it.optLong("ts"))) + "," + (KINDS[it.optString("k")]?.first ?: it.optString("k")) +
                            "," + plain(it.optDouble("a")) + "," + (if (it.has("b")) plain(it.optDouble("b")) else "") +
                            "," + (if (it.optInt("pulse") > 0) it.optInt("pulse") else "") +
                            ",\"" + it.optString("note").replace("\"", "\"\"") + "\"\n"
                })
        return f
    }

    /* ============================================================ СТРОКИ ===== */
    fun allergyLine(o: JSONObject) = "${o.optString("what")} — ${o.optString("reaction")}"
    fun illLine(o: JSONObject) = "${o.optString("name")} — ${o.optString("status")}" +
            if (o.optString("year").isNotEmpty()) ", ${o.optString("year")}" else ""
    fun vaccLine(o: JSONObject) = o.optString("name") + if (o.optString("date").isNotEmpty()) " — ${o.optString("date")}" else ""
    private fun medLine(m: JSONObject) = m.optString("name") +
            (if (m.optString("how").isNotBlank()) " — " + m.optString("how") else "") +
            Pills.times(m).let { if (it.isNotEmpty()) ", в " + it.joinToString(", ") else "" } +
            (if (m.optString("food").isNotBlank() && m.optString("food") != "не важно") ", " + m.optString("food") else "") +
            (if (m.optString("until").isNotBlank()) ", до " + m.optString("until") else "")

    /** Коротко для Доктора: болезни, аллергия, лекарства; пусто, если ничего не заполнено. */
    fun summary(c: Context): String = listOfNotNull(
        cond(c).takeIf { it.isNotBlank() }?.let { "хронические болезни: $it" },
        objs(c, "allergy").takeIf { it.isNotEmpty() }?.let { "аллергия: " + it.joinToString("; ", transform = ::allergyLine) },
        objs(c, "meds").takeIf { it.isNotEmpty() }?.let { "лекарства: " + it.joinToString("; ", transform = ::medLine) },
    ).joinToString(". ")

    /** Вся медкарта текстом для врача. */
    fun report(c: Context): String {
        val sb = StringBuilder("Медкарта: ${curName(c)}\nСоставлено ${tf.format(Date())}\n")
        fun section(title: String, rows: List<String>) {
            sb.append("\n$title:\n")
            if (rows.isEmpty()) sb.append("— нет записей\n") else rows.forEach { sb.append("• $it\n") }
        }
        section("Хронические болезни", listOf(cond(c)).filter { it.isNotBlank() })
        section("Аллергия", objs(c, "allergy").map(::allergyLine))
        section("Перенесённые болезни", objs(c, "ill").map(::illLine))
        section("Прививки", objs(c, "vacc").map(::vaccLine))
        section("Лекарства", objs(c, "meds").map(::medLine))
        section("Измерения (последние 30)", objs(c, "meas").sortedByDescending { it.optLong("ts") }.take(30).map(::line))
        section("Анализы", objs(c, "labs").map { df.format(Date(it.optLong("t"))) + " — " + it.optString("title") })
        return sb.toString().trim()
    }
}
