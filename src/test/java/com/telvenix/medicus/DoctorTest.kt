package com.telvenix.medicus

import android.app.Activity
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.Intent
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class DoctorTest {
    private val closed = System.getProperty("medicus.doctor.url")
    private lateinit var stub: HttpServer

    @Before fun start() {
        stub = MedicusStub.start(0, Files.createTempDirectory("site").toFile())
        System.setProperty("medicus.doctor.url", "http://127.0.0.1:${stub.address.port}/api/shurik")
    }

    @After fun stop() { stub.stop(0); System.setProperty("medicus.doctor.url", closed) }

    private fun answer(title: String): String { await("the Doctor's answer") { shadowOf(dialog()).title == title }; return message() }

    @Test fun explainsALab() {
        val c = app()
        Karta.setCond(c, "диабет")
        Karta.save(c, "labs", JSONArray().put(JSONObject().put("t", 1).put("title", "ОАК").put("file", jpeg(File(Karta.dir(c), "lab.jpg")).path)))
        val a = launch()
        tap(a, "— ОАК"); press(BUTTON_NEUTRAL)
        val text = answer("🩺 ОАК")
        for (s in listOf("Объясните, пожалуйста, этот анализ (ОАК)", "хронические болезни: диабет", "photo: 1600x1200", "doctor prompt: yes"))
            assertTrue(text, s in text)
    }

    @Test fun doctorByPhoto() {
        val c = controller()
        tap(c.get(), "🩺 Доктор по фото"); fill("порезал палец"); press()
        val shot = shadowOf(c.get()).nextStartedActivityForResult
        val a = c.recreate().get()
        jpeg(File(a.cacheDir, "photos/doktor.jpg"))
        a.activityResultRegistry.dispatchResult(shot.requestCode, Activity.RESULT_OK, Intent())
        val text = answer("🩺 Доктор")
        for (s in listOf("порезал палец", "Медкарта не заполнена", "photo: 1280x960", "doctor prompt: yes")) assertTrue(text, s in text)
        assertEquals(text, spoken())
    }

    @Test fun brainAnswerRules() {
        fun ask(code: Int?, body: String): String {
            val server = code?.let {
                HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
                    createContext("/") { ex -> val b = body.toByteArray(); ex.sendResponseHeaders(code, if (b.isEmpty()) -1 else b.size.toLong()); ex.responseBody.write(b); ex.close() }
                    start()
                }
            }
            if (server != null) System.setProperty("medicus.doctor.url", "http://127.0.0.1:${server.address.port}/")
            else stub.stop(0)
            var r: Result<String>? = null
            Brain.askPhoto(app(), "eA==", "вопрос") { r = it }
            await("Brain's answer") { r != null }
            server?.stop(0)
            return r!!.getOrElse { "! " + it.message }
        }
        assertEquals("Ответ", ask(200, """{"text":" Ответ "}"""))
        assertEquals("! Доктор сейчас не может ответить (ошибка 200). Попробуйте чуть позже.", ask(200, "{}"))
        assertEquals("! На сегодня вопросов Доктору уже много. Попробуйте завтра.", ask(429, ""))
        assertEquals("! Доктор сейчас не может ответить (ошибка 502). Попробуйте чуть позже.", ask(502, "<html>"))
        assertEquals("! Слишком большое фото", ask(413, """{"text":"Слишком большое фото"}"""))
        System.setProperty("medicus.doctor.url", "http://127.0.0.1:${stub.address.port}/")
        assertEquals("! Нет связи. Проверьте интернет.", ask(null, ""))
    }
}
