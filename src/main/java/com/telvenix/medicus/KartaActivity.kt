/*
 * Builds every screen of the medical card in code, with no layout files. page() replaces the whole
 * content view with a scrolling column, and show(), todayView() and doctorView() each rebuild it
 * from data read through Karta and Pills. Every save path writes its JSON array back with
 * Karta.save and then calls show() again, so the screen reflects what is stored rather than being
 * patched in place. Photos come in through activity-result launchers registered at construction,
 * with the target file or Uri and the doctor note held in fields that onSaveInstanceState carries
 * across recreation. Pills.schedule runs on each creation and after medication changes, and the
 * nested Chart draws measurement series on a Canvas.
 */
package com.telvenix.medicus

import android.app.AlertDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Date

/**
 * No view references are kept between rebuilds: each screen method discards the previous tree
 * through setContentView. State that must outlive a rebuild lives in Karta storage or in the photo
 * fields further down.
 */
class KartaActivity : AppCompatActivity() {

    /**
     * Assigned first thing in onCreate; as a lateinit property, reading it before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var prefs: Prefs
    /**
     * A getter rather than a stored value, so it reads the current display metrics on every
     * access.
     */
    private val dp get() = resources.displayMetrics.density
    /**
     * Converts dp to pixels and truncates toward zero: at density 2.75, d(22) is 60.5, which
     * becomes 60.
     */
    private fun d(v: Int) = (v * dp).toInt()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        // Only a recreated activity gets a non-null bundle; on a fresh start the photo fields keep
        // their defaults. Restoring them here lets the takeLab and takeDoc callbacks, which arrive
        // later in the lifecycle, find their target again.
        savedInstanceState?.run {
            // A missing key gives null through the safe calls, so labFile and docUri simply stay
            // null.
            labFile = getString("labFile")?.let(::File); docUri = getString("docUri")?.let(Uri::parse)
            // The "" default keeps docNote non-null even when the key is absent.
            docNote = getString("docNote", "")
        }
        Pills.schedule(this)             // перепланируем напоминания при каждом открытии
        Updater.check(this)              // проверяем обновление
        // POST_NOTIFICATIONS is a runtime permission only from API 33; older versions need no
        // request, so the check is skipped there.
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
            != android.content.pm.PackageManager.PERMISSION_GRANTED)
            requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 5)
        // The "today" boolean extra opens the schedule screen directly; without it the normal card
        // is built.
        if (intent.getBooleanExtra("today", false)) todayView() else show()
    }

    /* a rotation or a killed process recreates the activity while the camera is open */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // labFile is stored as its path and docUri as its string form, matching the File and
        // Uri.parse conversions in onCreate.
        outState.putString("labFile", labFile?.path); outState.putString("docUri", docUri?.toString())
        outState.putString("docNote", docNote)
    }

    /**
     * Every message uses LENGTH_LONG.
     */
    private fun toast(t: String) = Toast.makeText(this, t, Toast.LENGTH_LONG).show()

    /**
     * Text views default to the light card colour, with 6dp of vertical padding so stacked rows
     * don't touch.
     */
    private fun tv(t: String, size: Float = 17f, bold: Boolean = false,
                   color: Int = Color.parseColor("#F1EADF")): TextView =
        TextView(this).apply {
            text = t; textSize = size; setTextColor(color)
            if (bold) typeface = android.graphics.Typeface.DEFAULT_BOLD
            setPadding(0, d(6), 0, d(6))
        }

    /**
     * bg is a hex string parsed on each call, and Color.parseColor throws IllegalArgumentException
     * for a malformed one. The button takes full width with a 6dp top margin, so consecutive
     * buttons stack.
     */
    private fun btn(t: String, bg: String = "#2C2418", fg: Int = Color.parseColor("#FFE2A6"),
                    click: () -> Unit): Button =
        Button(this).apply {
            text = t; isAllCaps = false; textSize = 16f; setTextColor(fg)
            background = GradientDrawable().apply {
                cornerRadius = d(22).toFloat(); setColor(Color.parseColor(bg))
                setStroke(d(1), Color.parseColor("#5A4728"))
            }
            setPadding(d(14), d(10), d(14), d(10))
            setOnClickListener { click() }
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = d(6) }
        }

    /**
     * A full-width vertical container with a rounded dark background. Callers fill it in apply and
     * then attach it with .let { addView(it) }.
     */
    private fun card(): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(d(16), d(12), d(16), d(14))
        background = GradientDrawable().apply {
            cornerRadius = d(18).toFloat(); setColor(Color.parseColor("#1F1A14"))
            setStroke(d(1), Color.parseColor("#3A3020"))
        }
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = d(12) }
    }

    /**
     * Replaces the button's params with zero width and weight 1, so two of these in a horizontal
     * row split the width equally. It only works when the parent is a horizontal LinearLayout.
     */
    private fun half(b: Button): Button = b.apply {
        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            .apply { setMargins(d(3), d(6), d(3), 0) }
    }

    /* страница, которая сама прокручивается */
    private fun page(build: LinearLayout.() -> Unit) {
        // build runs as an extension on root, so each bare addView inside the screen lambdas adds
        // to this column.
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(d(16), d(18), d(16), d(40))
            build()
        }
        // setContentView swaps out the entire previous hierarchy, which also resets the scroll
        // position to the top.
        setContentView(ScrollView(this).apply {
            setBackgroundColor(Color.parseColor("#12100D"))
            addView(root)
        })
    }

    /* ========================================================= ВИТРИНА ===== */
    internal fun show(): Unit = page {
        // show() rebuilds the entire card from storage on every call. Each save, delete and
        // profile switch calls it, and that rebuild is how edits become visible.
        addView(ImageView(this@KartaActivity).apply {
            setImageResource(R.drawable.logo_medicus); adjustViewBounds = true
            layoutParams = LinearLayout.LayoutParams(d(210), LinearLayout.LayoutParams.WRAP_CONTENT)
                .apply { gravity = Gravity.CENTER_HORIZONTAL; bottomMargin = d(6) }
        })
        /* панель профилей: "я" и остальные члены семьи */
        addView(LinearLayout(this@KartaActivity).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(android.widget.HorizontalScrollView(this@KartaActivity).apply {
                isHorizontalScrollBarEnabled = false
                addView(LinearLayout(this@KartaActivity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    // An empty pid marks the user's own card. It gets a different emoji and no
                    // long-press menu, so it cannot be renamed or deleted from this bar.
                    for ((pid, pname) in Karta.profiles(this@KartaActivity)) {
                        // The button of the current profile is drawn inverted: dark text on a gold
                        // background.
                        val on = pid == Karta.cur(this@KartaActivity)
                        addView(Button(this@KartaActivity).apply {
                            text = (if (pid.isEmpty()) "🙂 " else "👤 ") + pname
                            isAllCaps = false; textSize = 15f
                            setTextColor(if (on) Color.parseColor("#1A1406")
                            else Color.parseColor("#FFE2A6"))
                            background = GradientDrawable().apply {
                                cornerRadius = d(20).toFloat()
                                setColor(Color.parseColor(if (on) "#E2B25A" else "#2C2418"))
                                setStroke(d(1), Color.parseColor("#5A4728"))
                            }
                            setPadding(d(14), d(6), d(14), d(6))
                            layoutParams = LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT).apply { rightMargin = d(6) }
                            // The choice is stored before the rebuild, so every card below reads
                            // the newly selected profile's data.
                            setOnClickListener { Karta.setCur(this@KartaActivity, pid); show() }
                            // Long-press returns true to consume the event, so a long press does
                            // not also fire the click that switches profiles.
                            if (pid.isNotEmpty()) setOnLongClickListener {
                                profileMenu(pid, pname); true
                            }
                        })
                    }
                    addView(Button(this@KartaActivity).apply {
                        text = "➕ Член семьи"; isAllCaps = false; textSize = 15f
                        setTextColor(Color.parseColor("#FFE2A6"))
                        background = GradientDrawable().apply {
                            cornerRadius = d(20).toFloat(); setColor(Color.parseColor("#1F1A14"))
                            setStroke(d(1), Color.parseColor("#5A4728"))
                        }
                        setPadding(d(14), d(6), d(14), d(6))
                        setOnClickListener { newProfile() }
                    })
                })
            })
        })
        // The heading says "моя" for the empty own-profile id; for any other id it shows the
        // stored profile name.
        addView(tv("📋 Медкарта: " + if (Karta.cur(this@KartaActivity).isEmpty()) "моя"
        else Karta.curName(this@KartaActivity), 19f, true))
        addView(tv("Болезни, лекарства, дневник давления и сахара, анализы. " +
                "Хранится только в вашем телефоне. Можно отправить врачу или показать на приёме.", 15f,
            color = Color.parseColor("#C4B8A2")))

        addView(btn("🩺 Доктор по фото: рана, кожа, лекарство, анализы",
            "#3BB8A6", Color.parseColor("#06201C")) { doktorAsk() })
        addView(btn("📤 Отправить врачу на почту", "#E2B25A", Color.parseColor("#1A1406")) { send() })
        addView(btn("👁 Показать врачу на экране") { doctorView() })

/* ХРОНИЧЕСКИЕ БОЛЕЗНИ */
        card().apply {
            addView(tv("🫀 Хронические болезни", 19f, true))
            // Read once for display. The edit button reads it again at click time, so the dialog
            // opens with whatever is stored at that moment.
            val c = Karta.cond(this@KartaActivity)
            addView(tv(c.ifBlank { "Пока не заполнено" }, 16f,
                color = if (c.isBlank()) Color.parseColor("#9A8F7C") else Color.parseColor("#F1EADF")))
            // The callback saves the text as typed, with no trimming, and then rebuilds the
            // screen.
            addView(btn("✏️ Изменить") { editText("Хронические болезни", Karta.cond(this@KartaActivity),
                "Напишите своими словами, что вы болеете") { t ->
                Karta.setCond(this@KartaActivity, t); show() } })
        }
            .let { addView(it) }

        /* карточка со списком записей; удержание строки удаляет её */
        fun listCard(title: String, key: String, empty: String,
                     line: (JSONObject) -> String, addLabel: String, add: () -> Unit) {
            // Each row's long press passes its position i to confirmDel, which deletes by
            // position. Rows are drawn in stored order, so each i matches the entry it shows.
            card().apply {
                addView(tv(title, 19f, true))
                val arr = Karta.arr(this@KartaActivity, key)
                // The empty-state hint appears only for an empty array, and the delete hint below
                // only for a non-empty one.
                if (arr.length() == 0) addView(tv(empty, 15f, color = Color.parseColor("#9A8F7C")))
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    addView(tv("• " + line(o), 16f).apply {
                        setOnLongClickListener { confirmDel(key, i, line(o)); true }
                    })
                }
                addView(btn(addLabel, click = add))
                if (arr.length() > 0) addView(tv("Удержите строку, чтобы удалить.", 13f,
                    color = Color.parseColor("#9A8F7C")))
            }.let { addView(it) }
        }

        // optString gives "" for a missing key. what "пенициллин" with reaction "сыпь" shows as
        // "пенициллин — сыпь", and with no reaction it shows as "пенициллин — ".
        listCard("⚠️ Аллергия на лекарства и продукты", "allergy",
            "Пока не указано. Очень важно для врача и скорой!",
            { "${it.optString("what")} — ${it.optString("reaction")}" }, "➕ Добавить аллергию") { addAllergy() }

        // The year is appended only when non-empty: name "корь", status "болел(а)", year "7" gives
        // "корь — болел(а), 7". With no year it ends at the status.
        listCard("🦠 Перенесённые болезни", "ill",
            "Ветрянка, корь, краснуха, свинка, гепатит, операции… Болел или нет — чтобы не путаться у врача.",
            { "${it.optString("name")} — ${it.optString("status")}" +
                    if (it.optString("year").isNotEmpty()) ", ${it.optString("year")}" else "" },
            "➕ Добавить") { addIll() }

        // Only name and date appear here; the next and note fields saved by addVacc are stored but
        // not shown in this line.
        listCard("💉 Прививки", "vacc",
            "Какие прививки и когда сделаны, когда следующая. Можно сфотографировать прививочный сертификат в «Анализы и выписки».",
            { it.optString("name") + if (it.optString("date").isNotEmpty()) " — ${it.optString("date")}" else "" },
            "➕ Добавить прививку") { addVacc() }

        /* ЛЕКАРСТВА */
        card().apply {
            addView(tv("💊 Лекарства и когда принимать", 19f, true))
            val meds = Karta.arr(this@KartaActivity, "meds")
            if (meds.length() == 0)
                addView(tv("Пока пусто. Добавьте лекарство и время — Жорик напомнит голосом и уведомлением.",
                    15f, color = Color.parseColor("#9A8F7C")))
            for (i in 0 until meds.length()) {
                val m = meds.getJSONObject(i)
                // The time strings stored for the medicine, used both for the clock line and when
                // opening the editor.
                val tt = Pills.times(m)
                // The food part is dropped when blank or equal to "не важно". Example: name
                // "Конкор", how "1 таблетка", times 08:00 and 20:00, food "после еды" gives "•
                // Конкор — 1 таблетка", then a clock line "08:00, 20:00 · после еды".
                addView(tv("• " + m.optString("name") +
                        (if (m.optString("how").isNotBlank()) " — " + m.optString("how") else "") +
                        (if (tt.isNotEmpty()) "\n   🕒 " + tt.joinToString(", ") else "") +
                        (if (m.optString("food").isNotBlank() && m.optString("food") != "не важно")
                            " · " + m.optString("food") else "") +
                        (if (m.optString("until").isNotBlank())
                            " · до " + m.optString("until") else ""), 16f).apply {
                    // A tap opens the editor on this index; a long press deletes. Both rely on i
                    // matching the stored position.
                    setOnClickListener { addMed(i) }
                    setOnLongClickListener { confirmDel("meds", i, m.optString("name")); true }
                })
            }
            addView(btn("➕ Добавить лекарство") { addMed() })
            // Opens the day schedule; its heading says it covers the whole family.
            addView(btn("📅 Расписание на сегодня (для всей семьи)") { todayView() })
            if (meds.length() > 0) addView(tv("Нажмите на лекарство, чтобы изменить; удержите, чтобы удалить.",
                13f, color = Color.parseColor("#9A8F7C")))
        }.let { addView(it) }

        /* ДНЕВНИК ЗНАЧЕНИЙ + ГРАФИКИ */
        card().apply {
            addView(tv("📈 Дневник измерений", 19f, true))
            addView(LinearLayout(this@KartaActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(half(btn("❤️ Давление") { addBp() }))
                // The key passed to addOne becomes the "k" of the stored measurement, and the
                // charts and warn() read the same key.
                addView(half(btn("🩸 Сахар") { addOne("sugar", "🩸 Сахар, ммоль/л", "сахар") }))
            })
            addView(LinearLayout(this@KartaActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(half(btn("⚖️ Вес") { addOne("weight", "⚖️ Вес, кг", "вес") }))
                addView(half(btn("🌡 Температура") { addOne("temp", "🌡 Температура, °C", "температура") }))
            })
            addView(tv("Можно и голосом: «Жорик, запиши давление 130 на 85, пульс 70» " +
                    "или «запиши сахар 6,2».", 13f, color = Color.parseColor("#9A8F7C")))

            /* графики: давление (две линии: верхнее/нижнее) и сахар */
            val meas = Karta.arr(this@KartaActivity, "meas")
            // nums stays in stored order, so an index into nums is also an index into the stored
            // "meas" array, which the delete handler below relies on.
            val nums = (0 until meas.length())
                .map { meas.getJSONObject(it) }
            // Keeps one kind, sorts by timestamp (a missing ts counts as 0 and sorts first) and
            // keeps the last 30. With 45 sugar entries, the 30 most recent are drawn from oldest
            // to newest. Fewer than two points draws no chart.
            fun chart(k: String, title: String, height: Int, hi: Float, lo: Float, both: Boolean = false) {
                val pts = nums.filter { it.optString("k") == k }
                    .sortedBy { it.optLong("ts", 0) }
                    .takeLast(30)
                if (pts.size >= 2) addView(Chart(this@KartaActivity,
                    pts.map { it.optDouble("a").toFloat() },
                    if (both) pts.map { it.optDouble("b").toFloat() } else null, title, hi, lo)
                    .apply { layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, d(height)).apply { topMargin = d(10) } })
            }
            // Blood pressure passes both=true, so the "b" values become a second line. The two
            // dashed guide lines come from Karta.BP_HIGH and Karta.BP_HIGH_LOWER.
            chart("bp", "Давление: верхнее и нижнее", 170, Karta.BP_HIGH.toFloat(), Karta.BP_HIGH_LOWER.toFloat(), true)
            // Sugar is drawn as a single line between the SUGAR_HIGH and SUGAR_LOW guides.
            chart("sugar", "Сахар, ммоль/л", 150, Karta.SUGAR_HIGH.toFloat(), Karta.SUGAR_LOW.toFloat())

            /* список с подсветкой вне нормы */
            if (nums.isEmpty())
                addView(tv("Пока нет записей", 16f, color = Color.parseColor("#9A8F7C")))
            // withIndex is applied before sorting, so each entry keeps its stored index. Deleting
            // still hits the right entry although the list runs newest first and is cut to 40.
            nums.withIndex().sortedByDescending { it.value.optLong("ts", 0) }.take(40).forEach { (i, o) ->
                val lv = Karta.level(o)
                // Level 1 gets an orange marker, level 2 a red one, and any other level none. Any
                // level above 0 also tints the text.
                addView(tv((if (lv == 1) "🟠 " else if (lv == 2) "🔴 " else "") + Karta.line(o), 15f,
                    color = if (lv > 0) Color.parseColor("#FFB4A8") else Color.parseColor("#F1EADF")).apply {
                    setOnLongClickListener {
                        confirmDel("meas", i, Karta.line(o)); true
                    }
                })
            }
        }
            .let { addView(it) }

        /* АНАЛИЗЫ И ВЫПИСКИ */
        card().apply {
            addView(tv("🧪 Анализы и выписки", 19f, true))
            // Appended entries are the newest, so the loop below walks the array backwards to list
            // newest first while j stays the stored index.
            val labs = Karta.arr(this@KartaActivity, "labs")
            if (labs.length() == 0) addView(tv("Пока нет", 16f, color = Color.parseColor("#9A8F7C")))
            for (j in labs.length() - 1 downTo 0) {
                val l = labs.getJSONObject(j)
                // A missing "t" reads as 0 and is formatted with Karta.df like any other
                // timestamp.
                addView(tv("📄 " + Karta.df.format(Date(l.optLong("t"))) +
                        " — " + l.optString("title"), 16f).apply {
                    setOnClickListener { viewLab(l) }
                    setOnLongClickListener { confirmDel("labs", j, l.optString("title")); true }
                })
            }
            // The two buttons use the same weight-1 parameters that half() sets, so they share the
            // row equally.
            addView(LinearLayout(this@KartaActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(btn("📷 Сфотографировать") { snapLab() }.apply {
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                        .apply { setMargins(d(3), d(6), d(3), 0) }
                })
                addView(btn("🖼 Из галереи") { pickLab.launch("image/*") }.apply {
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                        .apply { setMargins(d(3), d(6), d(3), 0) }
                })
            })
            addView(tv("Нажмите на анализ, чтобы открыть его. Доктор Жорика может объяснить анализ простыми словами.",
                13f, color = Color.parseColor("#9A8F7C")))
        }.let { addView(it) }

        // Centered footer with extra top padding, placed after the last card.
        addView(tv("Это ваш личный дневник, а не медицинский документ. " +
                "Решения о лечении принимает врач.", 13f, color = Color.parseColor("#9A8F7C"))
                .apply { gravity = Gravity.CENTER; setPadding(0, d(16), 0, 0) })
    }

    /* простой текстовый ввод */
    internal fun editText(title: String, cur: String, hint: String, done: (String) -> Unit) {
        // Multi-line input prefilled with the current text. Cancel discards the edit; Save hands
        // back the raw, untrimmed text.
        val f = EditText(this).apply {
            setText(cur); setHint(hint); minLines = 3; gravity = Gravity.TOP
            setPadding(d(16), d(12), d(16), d(12))
        }
        AlertDialog.Builder(this).setTitle(title).setView(f)
            .setPositiveButton("Сохранить") { _, _ -> done(f.text.toString()) }
            .setNegativeButton("Отмена", null).show()
    }

    /* ====================================================== ПРОФИЛИ СЕМЬИ ===== */

    private fun newProfile() {
        // The name is trimmed before use; a blank name closes the dialog without creating
        // anything.
        val f = EditText(this).apply {
            hint = "Имя: Люда, Лиза, мама…"; setPadding(d(20), d(12), d(20), d(12))
        }
        AlertDialog.Builder(this).setTitle("👤 Медкарта члена семьи")
            .setMessage("У каждого своя карта: болезни, аллергия, прививки, лекарства, " +
                    "давление, анализы.")
            .setView(f)
            .setPositiveButton("Создать") { _, _ ->
                val n = f.text.toString().trim()
                if (n.isNotEmpty()) {
                    // addProfile returns the new id, which becomes current right away, so the
                    // rebuilt screen shows the new, empty card.
                    Karta.setCur(this, Karta.addProfile(this, n)); show()
                }
            }
            .setNegativeButton("Отмена", null).show()
    }

    /**
     * Item 0 renames; any other item leads to the delete confirmation.
     */
    private fun profileMenu(id: String, name: String) {
        AlertDialog.Builder(this).setTitle("👤 $name")
            .setItems(arrayOf("✏️ Переименовать", "🗑 Удалить карту")) { _, which ->
                if (which == 0) {
                    val f = EditText(this).apply {
                        setText(name); setPadding(d(20), d(12), d(20), d(12))
                    }
                    // A blank new name falls back to the old one, so renaming can never store an
                    // empty name.
                    AlertDialog.Builder(this).setTitle("Новое имя").setView(f)
                        .setPositiveButton("Сохранить") { _, _ ->
                            Karta.renameProfile(this, id, f.text.toString().trim().ifEmpty { name })
                            show()
                        }.setNegativeButton("Отмена", null).show()
                } else {
                    // After Karta.deleteProfile the screen is rebuilt. Which profile is current
                    // afterwards is decided by Karta.
                    AlertDialog.Builder(this).setTitle("Удалить медкарту «$name»?")
                        .setMessage("Все записи, измерения и фото анализов этого " +
                                "человека будут удалены из телефона.")
                        .setPositiveButton("Удалить") { _, _ ->
                            Karta.deleteProfile(this, id); show()
                        }.setNegativeButton("Нет", null).show()
                }
            }.show()
    }

    /* ===================================================== АЛЛЕРГИЯ ===== */
    private fun field(hint: String, num: Boolean = true) =
        EditText(this).apply {
            // With num true the keyboard is numeric with a decimal point. Text fields pass num =
            // false. Values are parsed later by num(), which also accepts a comma.
            this.hint = hint
            if (num) inputType =
                android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
        }

    /**
     * A generic dialog for list entries. Each pair is a JSON key and its hint, and the first field
     * is the required one; values are trimmed and the object is appended to the array under key.
     */
    private fun addRow(key: String, title: String, fields: List<Pair<String, String>>, required: String) {
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(d(20), d(8), d(20), 0)
        }
        // inputs is built in the same order as fields, so inputs[i] always belongs to fields[i]'s
        // key.
        val inputs = fields.map { (_, hint) -> field(hint, num = false).apply { box.addView(this) } }
        AlertDialog.Builder(this).setTitle(title).setView(box)
            .setPositiveButton("Сохранить") { _, _ ->
                if (inputs[0].text.isBlank()) { toast(required); return@setPositiveButton }
                // Reached only with a non-blank first field. AlertDialog buttons dismiss the
                // dialog even when the lambda returns early, so a blank first field closes it with
                // just the toast.
                val o = JSONObject()
                fields.forEachIndexed { i, (k, _) -> o.put(k, inputs[i].text.toString().trim()) }
                // The array is read fresh at save time, appended to, written back whole, and then
                // the screen is rebuilt.
                val arr = Karta.arr(this, key); arr.put(o); Karta.save(this, key, arr); show()
            }.setNegativeButton("Отмена", null).show()
    }

    /**
     * "what" comes first, so it is the required field.
     */
    internal fun addAllergy() = addRow("allergy", "⚠️ Аллергия",
        listOf("what" to "На что: пенициллин, аспирин, орехи…",
            "reaction" to "Какая реакция: сыпь, отёк, удушье…"), "Впишите, на что аллергия.")

    /**
     * "name" comes first and is required; date, next and note may stay empty.
     */
    internal fun addVacc() = addRow("vacc", "💉 Прививка",
        listOf("name" to "Какая: столбняк, корь, гепатит B, грипп…",
            "date" to "Когда сделана, например 03.2021",
            "next" to "Когда следующая (если надо)",
            "note" to "Заметка: где делали, реакция"), "Впишите, какая прививка.")

    internal fun addIll() {
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(d(20), d(8), d(20), 0)
        }
        val name = field("Болезнь или операция: ветрянка, корь, аппендицит…", num = false)
        val year = field("Год или возраст (если помните)", num = false)
        box.addView(name); box.addView(year)
        // The chosen label is stored as the status text itself, which is what the list line
        // prints.
        val opts = arrayOf("болел(а)", "не болел(а)", "не знаю — уточнить анализом")
        AlertDialog.Builder(this).setTitle("🦠 Перенесённая болезнь").setView(box)
            .setPositiveButton("Дальше") { _, _ ->
                if (name.text.isBlank()) { toast("Впишите болезнь."); return@setPositiveButton }
                // A second dialog titled with the disease name. Tapping one status saves
                // immediately; dismissing this dialog saves nothing.
                AlertDialog.Builder(this).setTitle(name.text.toString().trim())
                    .setItems(opts) { _, s ->
                        val arr = Karta.arr(this, "ill")
                        // The year is stored even when empty, and the list line skips it in that
                        // case.
                        arr.put(JSONObject().put("name", name.text.toString().trim())
                            .put("status", opts[s]).put("year", year.text.toString().trim()))
                        Karta.save(this, "ill", arr); show()
                    }.show()
            }.setNegativeButton("Отмена", null).show()
    }

    /* =================================================== ЛЕКАРСТВА + ВРЕМЯ ===== */
    internal fun addMed(edit: Int = -1) {
        // edit = -1 means a new medicine. Any other value edits that stored position.
        val arr = Karta.arr(this, "meds")
        // optJSONObject returns null when nothing is found at that index, and the form then opens
        // empty with the new-medicine title.
        val cur = if (edit >= 0) arr.optJSONObject(edit) else null
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(d(20), d(8), d(20), 0)
        }
        val name = field("Название, например Конкор 5 мг", num = false).apply { setText(cur?.optString("name") ?: "") }
        val how = field("Сколько: 1 таблетка, полтаблетки, 10 капель…", num = false).apply {
            setText(cur?.optString("how") ?: "")
        }
        box.addView(name); box.addView(how)

        box.addView(tv("Когда принимать:", 15f, true, Color.DKGRAY))
        // A set, so the same time can't be picked twice. It starts from the medicine's saved
        // times.
        val picked = (cur?.let { Pills.times(it) } ?: emptyList()).toMutableSet()
        val timesBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        fun redraw() {
            timesBox.removeAllViews()
            // общие слоты + свои ранее добавленные
            val all = (Pills.SLOTS.map { it.first } + picked).distinct().sorted()
            for (t in all) {
                // Only preset slots get a word label; a custom time shows just its clock value.
                val word = Pills.SLOTS.firstOrNull { it.first == t }?.second
                timesBox.addView(CheckBox(this).apply {
                    text = if (word != null) "$word $t" else t
                    textSize = 16f; isChecked = t in picked
                    // Each checkbox edits picked directly, and redraw() rebuilds the boxes from
                    // that set.
                    setOnCheckedChangeListener { _, c -> if (c) picked.add(t) else picked.remove(t) }
                })
            }
        }
        redraw()
        box.addView(timesBox)
        box.addView(Button(this).apply {
            text = "➕ Своё время"; isAllCaps = false
            setOnClickListener {
                // The picker opens at 9:00 in 24-hour mode. Locale.US keeps the digits ASCII, so
                // 7:05 becomes "07:05" and lands in order among the preset slots.
                TimePickerDialog(this@KartaActivity, { _, h, m ->
                    picked.add(String.format(java.util.Locale.US, "%02d:%02d", h, m))
                    redraw()
                }, 9, 0, true).show()
            }
        })

        box.addView(tv("Как принимать:", 15f, true, Color.DKGRAY))
        val rgFood = RadioGroup(this)
        Pills.FOOD.forEachIndexed { i, f ->
            rgFood.addView(RadioButton(this).apply {
                id = 500 + i; text = f; textSize = 16f
                // A new medicine, or one without a food value, has "не важно" preselected.
                if ((cur?.optString("food") ?: "не важно") == f) isChecked = true
            })
        }
        box.addView(rgFood)

        val until = field("Курс до (дд.мм.гггг), если не постоянно", num = false)
            .apply { setText(cur?.optString("until") ?: "") }
        box.addView(until)

        AlertDialog.Builder(this)
            .setTitle(if (cur == null) "💊 Лекарство" else "💊 Изменить")
            .setView(ScrollView(this).apply { addView(box) })
            .setPositiveButton("Сохранить") { _, _ ->
                if (name.text.isBlank()) { toast("Впишите название."); return@setPositiveButton }
                // With nothing checked the id is -1, giving index -501. getOrNull then returns
                // null and the value falls back to "не важно".
                val food = Pills.FOOD.getOrNull(rgFood.checkedRadioButtonId - 500) ?: "не важно"
                // Times are saved sorted, and the same sorted list is used for the confirmation
                // toast.
                val o = JSONObject().put("name", name.text.toString().trim())
                    .put("how", how.text.toString().trim())
                    .put("times", JSONArray(picked.sorted()))
                    .put("food", food)
                    .put("until", until.text.toString().trim())
                // Editing replaces the object at its position; a new medicine is appended at the
                // end.
                if (edit >= 0) arr.put(edit, o) else arr.put(o)
                Karta.save(this, "meds", arr)
                // Reminders are rescheduled right after saving, so new or removed times take
                // effect without reopening the app.
                Pills.schedule(this)
                show()
                if (picked.isNotEmpty()) toast("Напомню в " + picked.sorted().joinToString(", "))
            }.setNegativeButton("Отмена", null).show()
    }

    /* ============================================== РАСПИСАНИЕ НА СЕГОДНЯ ===== */
    internal fun todayView(): Unit = page {
        // Stays outside the card; the only way back is this button or a later call to show().
        addView(btn("← Медкарта") { show() })
        addView(tv("📅 Лекарства на сегодня", 26f, true, Color.parseColor("#E2B25A")))
        // The weekday and month names come from the Russian locale.
        addView(tv(java.text.SimpleDateFormat("EEEE, d MMMM", java.util.Locale("ru"))
            .format(Date()), 17f, color = Color.parseColor("#C4B8A2")))
        val doses = Pills.today(this@KartaActivity)
        if (doses.isEmpty()) addView(tv("Расписание пусто. Добавьте лекарство и время в медкарте.", 18f))
        // groupBy keeps the order in which times first appear in the list from Pills.today, so the
        // cards follow that order.
        val groups = doses.groupBy { it.time }
        for ((t, list) in groups) {
            addView(card().apply {
                addView(tv("🕒 $t", 24f, true))
                for (m in list) {
                    // Each dose's taken state is looked up separately, so two doses at the same
                    // time can differ.
                    val done = Pills.takenToday(this@KartaActivity, m)
                    // Doses from another family member's card are prefixed with that person's
                    // name; the user's own doses are not.
                    addView(tv((if (done) "✅ " else "⬜ ") +
                            (if (m.profile.isNotEmpty()) m.who + ": " else "") + m.text(),
                        20f, color = Color.parseColor(if (done) "#9AD9A6" else "#F1EADF")))
                    // Marking a dose rebuilds todayView rather than show(), so the user stays on
                    // the schedule and the button disappears.
                    if (!done) addView(btn("✅ Принял(а)") {
                        Pills.markTaken(this@KartaActivity, m); todayView()
                    })
                }
            })
        }
        addView(tv("Жорик напомнит в нужное время голосом и уведомлением. " +
                "В уведомлении можно нажать «Принял» или «Через 15 минут».", 14f,
            color = Color.parseColor("#9A8F7C")))
    }

    /* ===================================================== ИЗМЕРЕНИЯ ===== */
    private fun num(f: EditText): Double? =
        f.text.toString().replace(',', '.').toDoubleOrNull()

    internal fun addBp() {
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(d(20), d(8), d(20), 0)
        }
        // Both pressure fields and the pulse use the numeric keyboard; the note uses plain text.
        val up = field("Верхнее, например 130"); val lo = field("Нижнее, например 85")
        val pulse = field("Пульс (если есть)"); val note = field("Заметка: рука, до/после лекарства…", num = false)
        listOf(up, lo, pulse, note).forEach { box.addView(it) }
        AlertDialog.Builder(this).setTitle("❤️ Давление").setView(box)
            .setPositiveButton("Записать") { _, _ ->
                val a = num(up); val b = num(lo)
                // Both pressures must parse. A missing pulse is stored as 0, and a fractional one
                // is truncated: 72.6 becomes 72.
                if (a != null && b != null) {
                    Karta.addMeas(this, "bp", a, b, (num(pulse) ?: 0.0).toInt(), note.text.toString().trim())
                    // warn() gets a fresh object carrying only k, a and b, which is what
                    // Karta.level reads here.
                    warn(JSONObject().put("k", "bp").put("a", a).put("b", b))
                    // Rebuilding after warn() is fine: the level-2 dialog belongs to the activity
                    // window and stays above the new content.
                    show()
                } else toast("Впишите верхнее и нижнее давление.")
            }.setNegativeButton("Отмена", null).show()
    }

    internal fun addOne(k: String, title: String, hint: String) {
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(d(20), d(8), d(20), 0)
        }
        // Only sugar gets the before-or-after-food hint in its note field.
        val f = field(hint); val note = field(if (k == "sugar") "Заметка: натощак / после еды" else "Заметка",
            num = false)
        box.addView(f); box.addView(note)
        AlertDialog.Builder(this).setTitle(title).setView(box)
            .setPositiveButton("Записать") { _, _ ->
                num(f)?.let {
                    // Only the value and note are passed, so addMeas uses its defaults for the
                    // remaining parameters.
                    Karta.addMeas(this, k, it, note = note.text.toString().trim())
                    // Checked the same way as pressure, using only the kind and the single value.
                    warn(JSONObject().put("k", k).put("a", it)); show()
                } ?: toast("Впишите число.")
            }.setNegativeButton("Отмена", null).show()
    }

    /**
     * Level 0 shows nothing, level 1 a toast, and level 2 a modal warning that must be closed with
     * its button.
     */
    private fun warn(o: JSONObject) {
        val lv = Karta.level(o)
        if (lv == 1) toast("Значение вне нормы — покажите дневник врачу.")
        else if (lv == 2) AlertDialog.Builder(this).setTitle("⚠️ Опасное значение")
            .setMessage("Это значение сильно вне нормы. Если плохо — боль в груди, слабость, " +
                    "путается речь, кружится голова — сразу звоните 112. Если самочувствие " +
                    "нормальное — перемерьте через 5 минут и свяжитесь с врачом.")
            .setPositiveButton("Понятно", null).show()
    }

    /**
     * Deletes by position in the stored array for key k. Every caller passes the index the row was
     * built from.
     */
    private fun confirmDel(k: String, i: Int, what: String) {
        AlertDialog.Builder(this).setTitle("Удалить?").setMessage(what)
            .setPositiveButton("Удалить") { _, _ ->
                val arr = Karta.arr(this, k); val o = arr.optJSONObject(i)
                // For lab entries the photo file is removed first. runCatching absorbs a missing
                // entry or a failed delete, and the entry is removed either way.
                if (k == "labs") runCatching { File(o!!.optString("file")).delete() }
                // Copies every element except index i into a new array. An index outside the array
                // leaves it unchanged apart from the rewrite.
                val new = JSONArray()
                for (j in 0 until arr.length()) if (j != i) new.put(arr.get(j))
                Karta.save(this, k, new)
                // Deleting a medicine reschedules reminders, as saving one does.
                if (k == "meds") Pills.schedule(this)
                show()
            }.setNegativeButton("Нет", null).show()
    }

    /* ====================================================== АНАЛИЗЫ ===== */
    private var labUri: Uri? = null
    /**
     * Unlike labFile, labUri is not written to the saved state; the TakePicture callback only
     * reads labFile.
     */
    private var labFile: File? = null
    /**
     * TakePicture returns only success or failure, so the target file is kept in labFile between
     * launch and result, and in the saved state if the activity is recreated meanwhile. The launchers
     * are created during construction because registerForActivityResult has to be called before the
     * activity starts.
     */
    private val takeLab = registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok) labFile?.let { askLabTitle(it) }
    }

    internal fun snapLab() {
        val dir = File(cacheDir, "photos").apply { mkdirs() }
        // A fixed temp name in the cache, so each new shot overwrites the previous one until
        // askLabTitle moves it into Karta.dir.
        val f = File(dir, "lab_tmp.jpg")
        labFile = f
        // The authority "$packageName.files" must match a FileProvider declared for this package.
        // send() and doktorAsk() use the same authority.
        labUri = FileProvider.getUriForFile(this, "$packageName.files", f)
        // If no app can take the picture, launch throws and the user gets a toast instead of a
        // crash.
        runCatching { takeLab.launch(labUri) }.onFailure { toast("Не получилось открыть камеру.") }
    }

    /* готовый снимок анализа из галереи копируем в папку медкарты */
    internal val pickLab = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) runCatching {
            // The timestamp file name gives each gallery copy a fresh name. Because it is already
            // in Karta.dir, askLabTitle keeps it in place.
            val f = File(Karta.dir(this), "lab_${System.currentTimeMillis()}.jpg")
            // A null stream makes !! throw inside runCatching, which ends in the failure toast.
            contentResolver.openInputStream(uri)!!.use { inp ->
                java.io.FileOutputStream(f).use { out -> inp.copyTo(out) }
            }
            askLabTitle(f)
        }.onFailure { toast("Не получилось сохранить фото.") }
    }

    private fun askLabTitle(src: File) {
        // Files already in Karta.dir stay where they are. The camera temp file is copied under a
        // new timestamp name and the temp is deleted, so the next shot can't overwrite a saved
        // analysis.
        val realFile = if (src.parentFile == Karta.dir(this)) src else
            File(Karta.dir(this), "lab_${System.currentTimeMillis()}.jpg").also {
                src.copyTo(it, overwrite = true); src.delete() }
        val f = EditText(this).apply {
            hint = "Например: общий анализ крови"; setPadding(d(20), d(12), d(20), d(12))
        }
        // Not cancelable and with only a Save button, so every stored photo gets an entry; a blank
        // title is saved as "Анализ".
        AlertDialog.Builder(this).setTitle("🧪 Что за анализ?").setView(f)
            .setPositiveButton("Сохранить") { _, _ ->
                val arr = Karta.arr(this, "labs")
                // "t" is the save time, which the list shows as the analysis date.
                arr.put(JSONObject().put("t", System.currentTimeMillis())
                    .put("title", f.text.toString().trim().ifEmpty { "Анализ" })
                    .put("file", realFile.absolutePath))
                Karta.save(this, "labs", arr); show()
            }.setCancelable(false).show()
    }

    private fun viewLab(l: JSONObject) {
        val realFile = File(l.optString("file"))
        // An entry whose photo is gone shows a toast and opens nothing.
        if (!realFile.exists()) { toast("Файл не найден."); return }
        val iv = ImageView(this).apply { adjustViewBounds = true
            // inSampleSize 2 decodes at half width and half height, a quarter of the pixels: a
            // 4000×3000 photo loads as 2000×1500.
            setImageBitmap(BitmapFactory.decodeFile(realFile.absolutePath,
                BitmapFactory.Options().apply { inSampleSize = 2 })) }
        AlertDialog.Builder(this).setTitle(l.optString("title"))
            .setView(ScrollView(this).apply { addView(iv) })
            .setPositiveButton("Закрыть", null)
            .setNeutralButton("🩺 Объяснить") { _, _ ->
                explainLab(realFile, l.optString("title"))
            }.show()
    }

    private fun explainLab(f: File, title: String) {
        // decodeFile gives null for an unreadable image, and the .width access then throws inside
        // runCatching, which leads to the toast.
        val b64 = runCatching {
            val bmp = BitmapFactory.decodeFile(f.absolutePath)
            // Caps the longer side at 1600: 4000×3000 gives s = 0.4 and becomes 1600×1200. Images
            // already within the limit have s ≥ 1 and are not scaled.
            val s = 1600f / maxOf(bmp.width, bmp.height)
            val sc = if (s < 1f) Bitmap.createScaledBitmap(
                bmp, (bmp.width * s).toInt(), (bmp.height * s).toInt(), true) else bmp
            // JPEG at quality 82, then NO_WRAP Base64 so the result is a single line with no
            // newlines.
            val out = ByteArrayOutputStream(); sc.compress(Bitmap.CompressFormat.JPEG, 82, out)
            Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        }.getOrNull() ?: return toast("Не получилось прочитать фото.")
        // A non-cancelable progress dialog. It goes to ExplainLabResult together with the activity
        // and the title; nothing in this method dismisses it.
        val dlg = AlertDialog.Builder(this).setTitle("🩺 Доктор смотрит…")
            .setMessage("Это займёт до минуты.").setCancelable(false).show()
        // The current profile's summary goes into the prompt, or "не заполнена" when it is blank.
        val card = Karta.summary(this)
        val prompt = "Объясните, пожалуйста, этот анализ ($title) простыми словами. " +
                "Моя медкарта: ${card.ifBlank { "не заполнена" }}"
        Brain.askPhoto(this, b64, prompt, true, ExplainLabResult(dlg, this, title))
    }

    /* ================================================= ДОКТОР ПО ФОТО ===== */
    private var docUri: Uri? = null
    /**
     * Set when the doctor dialog starts a capture or a pick, and read later by sendDoc.
     * onSaveInstanceState keeps it across recreation.
     */
    private var docNote = ""
    /**
     * Runs only on a successful shot; the photo is then read back from docUri.
     */
    private val takeDoc = registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok) docUri?.let { sendDoc(it) }
    }
    /**
     * The gallery Uri is read directly and not copied, so nothing from this path is kept on disk.
     */
    private val pickDoc = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) sendDoc(uri)
    }

    internal fun doktorAsk() {
        val f = EditText(this).apply {
            hint = "Что случилось или что хотите узнать (можно пусто)"
            setPadding(d(20), d(12), d(20), d(12))
        }
        AlertDialog.Builder(this).setTitle("🩺 Доктор Medicus")
            .setMessage("Сфотографируйте рану, покраснение, уплотнение, укус — или лекарство, или анализы. " +
                    "Ближе и при хорошем свете.\n\nДоктор учитывает медкарту: " + Karta.curName(this) +
                    ".\n\nЭто не диагноз: при сомнениях обращайтесь к врачу. " +
                    "Если человеку очень плохо — сразу звоните 112.")
            .setView(f)
            .setPositiveButton("📷 Снять") { _, _ ->
                docNote = f.text.toString().trim()
                // Camera shots for the doctor share the photos cache folder with analysis shots,
                // under their own file name.
                val dir = File(cacheDir, "photos").apply { mkdirs() }
                // A fixed file name, overwritten on each shot. docUri keeps it (and the saved state,
                // with docNote) for the takeDoc callback.
                val uri = FileProvider.getUriForFile(this, "$packageName.files", File(dir, "doktor.jpg"))
                docUri = uri
                // Launch failures are reported with a toast, as in snapLab.
                runCatching { takeDoc.launch(uri) }.onFailure { toast("Не получилось открыть камеру.") }
            }
            .setNeutralButton("🖼 Галерея") { _, _ ->
                docNote = f.text.toString().trim()
                // The note is saved before the picker opens, so sendDoc can add it to the prompt
                // when the result arrives.
                runCatching { pickDoc.launch("image/*") }
            }
            .setNegativeButton("Отмена", null).show()
    }

    private fun sendDoc(u: Uri) {
        val b64 = runCatching {
            // use closes the stream. A null bitmap makes !! throw inside runCatching, which turns
            // into the toast.
            var bmp = contentResolver.openInputStream(u).use { BitmapFactory.decodeStream(it) }!!
            // Caps the longer side at 1280: a 3000×4000 photo gives s = 0.32 and becomes 960×1280.
            val s = 1280f / maxOf(bmp.width, bmp.height)
            if (s < 1f) bmp = Bitmap.createScaledBitmap(
                bmp, (bmp.width * s).toInt(), (bmp.height * s).toInt(), true)
            // Quality 80 and NO_WRAP, slightly smaller than the analysis path's 82.
            val out = ByteArrayOutputStream(); bmp.compress(Bitmap.CompressFormat.JPEG, 80, out)
            Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        }.getOrNull() ?: return toast("Не получилось прочитать фото.")
        val card = Karta.summary(this)
        // The note part appears only when one was typed; the card part says "не заполнена" when
        // the summary is blank.
        val prompt = "Посмотрите, пожалуйста, на фото и подскажите, что делать." +
                (if (docNote.isNotEmpty()) " Что случилось или что хочу узнать: $docNote." else "") +
                (if (card.isNotBlank()) " Моя медкарта: $card" else " Медкарта не заполнена.")
        // A non-cancelable wait dialog, handed to SendDocResult together with the activity.
        val dlg = AlertDialog.Builder(this).setTitle("🩺 Доктор смотрит фото…")
            .setMessage("Это займёт до минуты.").setCancelable(false).show()
        Brain.askPhoto(this, b64, prompt, true, SendDocResult(dlg, this))
    }

    internal fun send() {
        val uris = ArrayList<Uri>()
        // The CSV goes first if Karta.csv and the Uri both succeed. A failure drops it silently
        // and the mail goes out without it.
        runCatching { uris.add(FileProvider.getUriForFile(this, "$packageName.files", Karta.csv(this))) }
        val labs = Karta.arr(this, "labs")
        val dir = File(cacheDir, "photos").apply { mkdirs() }
        // At most the first 15 lab entries in stored order, which are the oldest; a failure on one
        // entry skips only that one.
        for (i in 0 until minOf(labs.length(), 15)) {
            runCatching {
                val l = labs.getJSONObject(i); val f = File(l.optString("file"))
                if (f.exists()) {
                    // Runs of anything but letters and digits become "_", and the title is cut to
                    // 30 characters. "Общий анализ крови!" as the first entry becomes
                    // "analiz_1_Общий_анализ_крови_.jpg".
                    val out = File(dir, "analiz_${i+1}_" +
                            l.optString("title").replace(Regex("[^\\p{L}\\d]+"), "_").take(30) + ".jpg")
                    // Copies are made in the cache so the shared files carry these readable names;
                    // overwrite replaces copies left by an earlier send.
                    f.copyTo(out, overwrite = true)
                    uris.add(FileProvider.getUriForFile(this, "$packageName.files", out))
                }
            }
        }
        val send = Intent(Intent.ACTION_SEND_MULTIPLE).apply {
            type = "*/*"
            putExtra(Intent.EXTRA_SUBJECT, "Медкарта пациента" +
                    (if (Karta.cur(this@KartaActivity).isNotEmpty()) " — " + Karta.curName(this@KartaActivity) else "") +
                    ": аллергия, прививки, лекарства, давление, анализы")
            // The text report goes in the message body, in addition to the attachments.
            putExtra(Intent.EXTRA_TEXT, Karta.report(this@KartaActivity))
            putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            // Lets the chosen app read the FileProvider Uris without any permission of its own.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // createChooser always shows the picker. With no app able to send, the toast is shown
        // instead.
        runCatching { startActivity(Intent.createChooser(send, "Отправить врачу")) }
            .onFailure { toast("Не нашлось программы для отправки.") }
    }

    /* =================================================== ПОКАЗАТЬ ВРАЧУ ===== */
    internal fun doctorView(): Unit = page {
        // Returns to the full card through a rebuild.
        addView(btn("← Назад") { show() })
        val report = Karta.report(this@KartaActivity)
        // Selectable text lets the doctor copy parts of the report; the 1.15 spacing multiplier
        // makes the long text easier to read.
        addView(tv(report, 19f).apply { setTextIsSelectable(true); setLineSpacing(0f, 1.15f) })
        /* графики для показа врачу */
        val meas = Karta.arr(this@KartaActivity, "meas")
        val nums = (0 until meas.length())
            .map { meas.getJSONObject(it) }
        // Only the pressure chart appears on this screen. It uses the same 30-point window and
        // 2-point minimum as the card, drawn taller at 220dp.
        nums.filter { it.optString("k") == "bp" }
            .sortedBy { it.optLong("ts", 0) }
            .takeLast(30).takeIf { it.size >= 2 }?.let { pts ->
                addView(Chart(this@KartaActivity, pts.map { it.optDouble("a").toFloat() },
                    pts.map { it.optDouble("b").toFloat() }, "Давление: верхнее и нижнее",
                    Karta.BP_HIGH.toFloat(), Karta.BP_HIGH_LOWER.toFloat())
                    .apply { layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, d(220)).apply { topMargin = d(12) } })
            }
    }

    /** простой график в Canvas: линии по точкам */
    class Chart(c: Context, private val a: List<Float>, private val b: List<Float>?,
                private val title: String, private val hi: Float, private val lo: Float) : View(c) {
        /**
         * pa draws the "a" series and pb the optional "b" series. Sizes are raw pixels, not dp, so
         * they look thinner on dense screens.
         */
        private val pa = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#FF8A7A"); strokeWidth = 5f; style = Paint.Style.STROKE }
        private val pb = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#7FB2FF"); strokeWidth = 5f; style = Paint.Style.STROKE }
        /**
         * Dashed 10-on, 8-off pattern for the two guide lines.
         */
        private val pg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#5A4A30"); strokeWidth = 2f
            pathEffect = android.graphics.DashPathEffect(floatArrayOf(10f, 8f), 0f) }
        /**
         * Title text is 30 pixels, drawn at baseline 30 so it sits inside the top padding.
         */
        private val pt = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#C4B8A2"); textSize = 30f }
        override fun onDraw(cv: Canvas) {
            // hi and lo are included so the guide lines always fall inside the plotted range, even
            // when every point is on one side of them.
            val all = a + b.orEmpty() + listOf(hi, lo)
            // The ±5 margin makes mx − mn at least 10, so the scale below never divides by zero.
            // Example inputs a = [120, 140], b = [80, 90], hi 140, lo 90 give mn 75 and mx 145.
            val mn = all.min() - 5f; val mx = all.max() + 5f
            // 44 pixels on top leave room for the title; 10 at the bottom keep the lowest value
            // off the edge.
            val pad = 44f; val w = width.toFloat(); val h = height - pad - 10f
            // Maps mn to the bottom (pad + h) and mx to the top (pad). With the example range and
            // h = 100, the value 110 lands at pad + 50.
            fun y(v: Float) = pad + h - (v - mn) / (mx - mn) * h
            cv.drawText(title, 0f, 30f, pt)
            cv.drawLine(0f, y(hi), w, y(hi), pg); cv.drawLine(0f, y(lo), w, y(lo), pg)
            fun line(list: List<Float>, p: Paint) {
                // Needs two points because x divides by list.size − 1.
                if (list.size < 2) return
                val path = Path()
                list.forEachIndexed { i, v ->
                    val x = i * w / (list.size - 1)
                    if (i == 0) path.moveTo(x, y(v)) else path.lineTo(x, y(v))
                }
                cv.drawPath(path, p)
            }
            // The b series is drawn after a, so where the lines cross b is on top.
            line(a, pa); b?.let { line(it, pb) }
        }
    }
}
