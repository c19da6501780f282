package com.telvenix.medicus

import android.Manifest
import android.app.AlarmManager
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.widget.CheckBox
import android.widget.ImageView
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CardTest {
    private fun alarms(a: KartaActivity) = shadowOf(a.getSystemService(AlarmManager::class.java)).scheduledAlarms

    @Test fun opensTheCard() {
        Karta.save(app(), "meds", JSONArray("""[{"name":"Конкор","times":["08:00"]}]"""))
        val a = launch()
        val logo = all(a.window.decorView).filterIsInstance<ImageView>().first()
        assertEquals(R.drawable.logo_medicus, shadowOf(logo.drawable).createdFromResId)
        for (t in listOf("🙂 моя", "➕ Член семьи", "🫀 Хронические болезни", "⚠️ Аллергия", "🦠 Перенесённые болезни",
                "💉 Прививки", "💊 Лекарства", "📈 Дневник измерений", "🧪 Анализы и выписки")) view(a, t)
        assertEquals(1, alarms(a).size)
        assertEquals(42, app().getSharedPreferences("updater", 0).getInt("seen", 0))
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(a).lastRequestedPermission.requestedPermissions)
    }

    @Test fun familyProfilesEachHaveTheirOwnCard() {
        val a = launch()
        tap(a, "➕ Член семьи"); fill("  "); press()
        assertEquals(1, Karta.profiles(a).size)
        tap(a, "➕ Член семьи"); fill("Лиза"); press()
        view(a, "📋 Медкарта: Лиза")
        tap(a, "➕ Добавить аллергию"); fill("пенициллин", "сыпь"); press()
        tap(a, "🙂 моя")
        assertFalse(texts(a).any { "пенициллин" in it })
        tap(a, "👤 Лиза"); view(a, "пенициллин — сыпь")
        val id = Karta.cur(a)
        jpeg(File(Karta.dir(a), "lab_1.jpg"), 10, 10)
        hold(a, "👤 Лиза"); pick(0); fill("Лиза Р."); press()
        view(a, "👤 Лиза Р.")
        hold(a, "👤 Лиза Р."); pick(1); press()
        assertEquals(listOf("" to "моя"), Karta.profiles(a))
        assertEquals("", Karta.cur(a))
        assertEquals(0, Karta.arr(a, "allergy", id).length())
        assertFalse(File(a.filesDir, "labs/$id/lab_1.jpg").exists())
    }

    @Test fun chronicDiseasesAreStoredAndShown() {
        val a = launch()
        tap(a, "✏️ Изменить"); fill("гипертония"); press()
        assertEquals("гипертония", Karta.cond(a))
        view(a, "гипертония")
    }

    @Test fun allergyRowsAddAndDelete() {
        val a = launch()
        tap(a, "➕ Добавить аллергию"); fill("", "сыпь"); press()
        assertEquals("Впишите, на что аллергия.", ShadowToast.getTextOfLatestToast())
        assertEquals(0, Karta.arr(a, "allergy").length())
        tap(a, "➕ Добавить аллергию"); fill("аспирин", "отёк"); press()
        hold(a, "аспирин — отёк"); press()
        assertEquals(0, Karta.arr(a, "allergy").length())
    }

    @Test fun pastIllnessesTakeAStatus() {
        val a = launch()
        tap(a, "➕ Добавить"); fill("", "1990"); press()
        assertEquals("Впишите болезнь.", ShadowToast.getTextOfLatestToast())
        tap(a, "➕ Добавить"); fill("Ветрянка", "1990"); press(); pick(0)
        view(a, "Ветрянка — болел(а), 1990")
    }

    @Test fun vaccinationsNeedAName() {
        val a = launch()
        tap(a, "➕ Добавить прививку"); fill("", "03.2021"); press()
        assertEquals("Впишите, какая прививка.", ShadowToast.getTextOfLatestToast())
        tap(a, "➕ Добавить прививку"); fill("Столбняк", "03.2021", "2031", "поликлиника"); press()
        view(a, "Столбняк — 03.2021")
    }

    @Test fun medicinesAreStoredEditedAndRescheduled() {
        val a = launch()
        assertEquals(0, alarms(a).size)
        tap(a, "➕ Добавить лекарство"); fill("Конкор 5 мг", "1 таблетка", "")
        all(dialog().window!!.decorView).filterIsInstance<CheckBox>().first { it.text == "Утром 08:00" }.isChecked = true
        press()
        assertEquals("Напомню в 08:00", ShadowToast.getTextOfLatestToast())
        assertEquals("08:00", Karta.arr(a, "meds").getJSONObject(0).getJSONArray("times")[0])
        assertEquals(1, alarms(a).size)
        tap(a, "Конкор 5 мг"); fill("Конкор 2,5 мг"); press()
        assertEquals(1, Karta.arr(a, "meds").length())
        hold(a, "Конкор 2,5 мг"); press()
        assertEquals(0, Karta.arr(a, "meds").length())
        assertEquals(0, alarms(a).size)
    }

    private fun charts(a: KartaActivity) = all(a.window.decorView).filterIsInstance<KartaActivity.Chart>().size

    @Test fun measurementDiary() {
        val a = launch()
        tap(a, "❤️ Давление"); fill("сто", "80"); press()
        assertEquals("Впишите верхнее и нижнее давление.", ShadowToast.getTextOfLatestToast())
        tap(a, "❤️ Давление"); fill("130", "85", "70", "утро"); press()
        view(a, "Давление 130/85 мм рт. ст., пульс 70 — утро")
        assertEquals(0, charts(a))
        tap(a, "❤️ Давление"); fill("150", "95"); press()
        assertEquals("Значение вне нормы — покажите дневник врачу.", ShadowToast.getTextOfLatestToast())
        view(a, "🟠 ")
        assertEquals(1, charts(a))
        tap(a, "🩸 Сахар"); fill("5,8"); press()
        view(a, "Сахар 5,8 ммоль/л")
        tap(a, "🌡 Температура"); fill("40,1"); press()
        assertEquals("⚠️ Опасное значение", shadowOf(dialog()).title)
        view(a, "🔴 ")
        tap(a, "⚖️ Вес"); fill("много"); press()
        assertEquals("Впишите число.", ShadowToast.getTextOfLatestToast())
        assertEquals(4, Karta.arr(a, "meas").length())
    }

    @Test fun levelBounds() {
        fun lv(k: String, v: Double, b: Double? = null) = Karta.level(JSONObject().put("k", k).put("a", v).apply { if (b != null) put("b", b) })
        assertEquals(listOf(0, 1, 1, 1, 2, 2, 2), listOf(lv("bp", 120.0, 80.0), lv("bp", 140.0, 80.0), lv("bp", 120.0, 90.0),
            lv("bp", 88.0, 58.0), lv("bp", 180.0, 100.0), lv("bp", 150.0, 120.0), lv("bp", 75.0, 50.0)))
        assertEquals(listOf(0, 0, 1, 1, 2, 2), listOf(lv("sugar", 5.5), lv("sugar", 10.0), lv("sugar", 10.1), lv("sugar", 3.8),
            lv("sugar", 2.9), lv("sugar", 14.0)))
        assertEquals(listOf(0, 1, 1, 2, 2), listOf(lv("temp", 36.6), lv("temp", 37.5), lv("temp", 35.4), lv("temp", 39.5), lv("temp", 34.9)))
        assertEquals(0, lv("weight", 500.0))
    }

    @Test fun rowsAreDeletedByTheirStoredIndex() {
        val c = app()
        Karta.save(c, "meas", JSONArray().put(JSONObject().put("k", "weight").put("a", 111).put("ts", 3000))
            .put(JSONObject().put("k", "weight").put("a", 122).put("ts", 1000)).put(JSONObject().put("k", "weight").put("a", 133).put("ts", 2000)))
        val f = jpeg(File(Karta.dir(c), "old.jpg"), 8, 8)
        Karta.save(c, "labs", JSONArray().put(JSONObject().put("t", 1).put("title", "Старый").put("file", f.path))
            .put(JSONObject().put("t", 2).put("title", "Новый").put("file", jpeg(File(Karta.dir(c), "new.jpg"), 8, 8).path)))
        val a = launch()
        hold(a, "Вес 133 кг"); press()
        assertEquals(listOf(111, 122), (0..1).map { Karta.arr(a, "meas").getJSONObject(it).getInt("a") })
        hold(a, "Старый"); press()
        assertEquals("Новый", Karta.arr(a, "labs").getJSONObject(0).getString("title"))
        assertFalse(f.exists())
    }

    @Test fun labPhotosFromCameraAndGallery() {
        val c = controller()
        tap(c.get(), "📷 Сфотографировать")
        val shot = shadowOf(c.get()).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.action)
        // The phone is turned while the camera is open: the photo still comes back to the new screen.
        val a = c.recreate().get()
        jpeg(File(a.cacheDir, "photos/lab_tmp.jpg"), 40, 30)
        a.activityResultRegistry.dispatchResult(shot.requestCode, Activity.RESULT_OK, Intent()); idle()
        fill("ОАК"); press()
        tap(a, "🖼 Из галереи")
        val src = jpeg(File(a.cacheDir, "gallery.jpg"), 40, 30)
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(src))); idle()
        press()
        val labs = Karta.arr(a, "labs")
        assertEquals(listOf("ОАК", "Анализ"), (0..1).map { labs.getJSONObject(it).getString("title") })
        assertTrue((0..1).all { File(labs.getJSONObject(it).getString("file")).parentFile == Karta.dir(a) })
        assertTrue(texts(a).first { it.startsWith("📄") }.endsWith("Анализ"))
        tap(a, "— ОАК")
        assertEquals("ОАК", shadowOf(dialog()).title)
        hold(a, "— ОАК"); press()
        assertFalse(File(labs.getJSONObject(0).getString("file")).exists())
        assertEquals(1, Karta.arr(a, "labs").length())
    }

    @Test fun sendsTheCardToTheDoctor() {
        val c = app()
        Karta.addMeas(c, "bp", 130.0, 85.0, 70, "утро")
        val labs = JSONArray()
        repeat(16) { labs.put(JSONObject().put("t", it).put("title", "ОАК, кровь $it").put("file", jpeg(File(Karta.dir(c), "l$it.jpg"), 8, 8).path)) }
        Karta.save(c, "labs", labs)
        val a = launch()
        tap(a, "📤 Отправить врачу на почту")
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT)!!.startsWith("Медкарта пациента"))
        assertTrue("Давление 130/85" in send.getStringExtra(Intent.EXTRA_TEXT)!!)
        val uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals(16, uris.size)
        assertEquals("analiz_1_ОАК_кровь_0.jpg", uris[1].lastPathSegment)
        val csv = a.contentResolver.openInputStream(uris[0])!!.use { it.reader().readLines() }
        assertEquals(2, csv.size)
        assertTrue(csv[1], csv[1].contains(",Давление,130,85,70,\"утро\""))
    }

    @Test fun showsTheCardToTheDoctor() {
        val c = app()
        Karta.setCond(c, "гипертония"); Karta.addMeas(c, "bp", 130.0, 85.0); Karta.addMeas(c, "bp", 150.0, 95.0)
        val a = launch()
        tap(a, "👁 Показать врачу на экране")
        view(a, "Хронические болезни:\n• гипертония")
        assertEquals(1, charts(a))
        tap(a, "← Назад")
        view(a, "➕ Член семьи")
    }
}
