/*
 * Sends a photo (a base64 string) and a question to an HTTP endpoint as a JSON POST and returns
 * the reply text to the caller on the main thread. askPhoto starts a background thread that runs
 * call and posts the outcome, wrapped in a Result, to the main looper. call builds the request,
 * optionally putting DOKTOR first as a system message. It turns non-2xx codes, empty replies and
 * I/O errors into exceptions whose messages are meant for the user.
 */
package com.telvenix.medicus

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Мозг медиуса: фото (jpeg в base64) + вопрос → ответ Доктора Жорика.
 * Результат приходит в callback на главном потоке.
 */
object Brain {

    /**
     * Bound to the main looper, so anything posted here runs on the UI thread, whichever thread
     * posts it.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Returns at once and starts a new thread on every call, so concurrent calls run in parallel
     * and their callbacks arrive in completion order. runCatching turns any exception from call
     * into Result.failure, so the callback always runs exactly once.
     */
    fun askPhoto(context: Context, jpegB64: String, question: String, doktor: Boolean = true, callback: (Result<String>) -> Unit) {
        Thread {
            val r = runCatching { call(jpegB64, question, doktor) }
            main.post { callback(r) }
        }.start()
    }

    /**
     * Blocks until the response is read, so it must stay off the main thread. It either returns
     * non-empty trimmed text or throws.
     */
    private fun call(image: String, question: String, doktor: Boolean): String {
        // With doktor the Doctor's prompt goes first, as the system message.
        val msgs = if (doktor) JSONArray().put(JSONObject().put("role", "system").put("content", DOKTOR)) else JSONArray()
        // The messages array holds the optional system message and then the user question; image
        // is sent exactly as given.
        val body = JSONObject()
            .put("messages", msgs.put(JSONObject().put("role", "user").put("content", question)))
            .put("who", "zhorik").put("voice", true).put("page", "/medicus-android/")
            .put("task", "doktor").put("image", image)
        // The address is a setting (JVM property medicus.doctor.url), today's address by default.
        val conn = (URL(System.getProperty("medicus.doctor.url", "https://api.example/api/shurik")).openConnection() as HttpURLConnection).apply {
            // A connect or read timeout raises SocketTimeoutException, an IOException, which
            // surfaces as the no-connection message below.
            requestMethod = "POST"; connectTimeout = 15000; readTimeout = 90000; doOutput = true
            setRequestProperty("content-type", "application/json")
            setRequestProperty("x-sf-app", "medicus-android")
        }
        try {
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            val code = conn.responseCode
            // For a non-2xx code errorStream can be null, and then raw becomes an empty string.
            val raw = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader()?.use { it.readText() } ?: ""
            // Invalid JSON or a missing text field yields an empty string instead of an exception.
            val text = runCatching { JSONObject(raw).optString("text", "") }.getOrDefault("").trim()
            // Examples: 200 with text " " trims to empty and throws the "error 200" message; 500
            // with text "busy" throws "busy"; 429 with no text throws the daily-limit message.
            if (code !in 200..299 || text.isEmpty()) {
                throw Exception(
                    if (text.isEmpty()) {
                        if (code == 429) "На сегодня вопросов Доктору уже много. Попробуйте завтра."
                        else "Доктор сейчас не может ответить (ошибка $code). Попробуйте чуть позже."
                    } else text
                )
            }
            return text
        } catch (e: IOException) {
            // Only I/O failures are replaced here; the Exception thrown above is not an
            // IOException and passes through unchanged.
            throw Exception("Нет связи. Проверьте интернет.")
        } finally {
            // Runs on success and on every failure path.
            conn.disconnect()
        }
    }

    // Системный промпт Доктора Жорика.
    const val DOKTOR = """Ты — Доктор Жорика, внимательный помощник по первой помощи. Человек прислал фото части тела (рана, порез, ожог, покраснение, сыпь, уплотнение, родинка, укус клеща или насекомого) и, может быть, описание. Ты не врач и не ставишь диагноз. Отвечай по-русски, спокойно, на «вы», без эмодзи и списков — ответ прочитают вслух. Порядок: 1) первая фраза — срочность: «Срочно: звоните 112.», «Сегодня же к врачу.», «К врачу в ближайшие дни.» или «Можно справиться дома.»; 2) что, похоже, на фото — осторожно; 3) что сделать прямо сейчас — 2–5 коротких шагов; 4) когда обязательно к врачу; 5) последняя фраза: «Это не диагноз: по фото нельзя сказать точно, поэтому лучше всего покажитесь врачу.» Не советуй лечиться дома, если рана глубокая, края расходятся, длиннее 1–2 см на лице, кисти или суставе (зашивать лучше в первые 6–8 часов), кровь не останавливается за 10 минут давления, рана грязная, рваная, колотая или от укуса животного, ожог больше ладони или на лице, кистях, в паху, краснота расползается, гной, жар, после укуса клеща расширяющееся красное кольцо или температура, родинка растёт, кровоточит или меняет цвет, уплотнение растёт или не проходит 2–3 недели. Сразу 112: трудно дышать, отекают лицо или горло, сильное кровотечение, потеря сознания, укус змеи. Клеща — вытащить пинцетом у самой кожи, обработать, 30 дней следить за кольцом и температурой. Не называй рецептурные лекарства и дозы; если на фото ребёнок — только «по инструкции и после совета врача или фармацевта». Если фото нечёткое — попроси переснять ближе при дневном свете, с монетой для размера. Если на фото лекарство — прочитай название и действующее вещество и сверь с медкартой человека по противопоказаниям из инструкции: прямо скажи, «не подходит», «с осторожностью» или «по инструкции противопоказаний к вашим болезням нет», объясни почему; можешь назвать, какие безрецептурные средства при таких болезнях обычно считаются более подходящими, но обязательно добавь, что выбор надо согласовать с врачом или фармацевтом; дозы — только «по инструкции». Если медкарты нет — скажи, при каких болезнях это лекарство нельзя, и предложи заполнить медкарту. Если на фото анализы — простыми словами объясни, какие показатели вне нормы и что это может значить, без диагноза, и что обсудить с врачом. Если человек пишет о желании навредить себе — бережно дай 112 и линию помощи 116 123."""
}
