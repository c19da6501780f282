/*
 * Tests the pill-reminder flow under Robolectric. family() saves a medicine list for each of two
 * Karta profiles. The tests then drive three things: KartaActivity's today screen, the alarm that
 * Pills.schedule sets and the notification it posts, and Pills' filtering by the "until" date
 * along with taken marks kept per profile. The alarm and notification checks read Robolectric
 * shadows of AlarmManager and NotificationManager.
 */
package com.telvenix.medicus

import android.app.AlarmManager
import android.app.NotificationManager
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class PillsTest {
    /** Конкор for the user's own card, Витамин D for Лиза, both at 08:00. */
    private fun family() {
        val c = app()
        Karta.save(c, "meds", JSONArray("""[{"name":"Конкор","how":"1 таблетка","times":["08:00"],"food":"после еды"}]"""))
        // The second save lands under Лиза only because setCur runs first; the first list stays
        // with the user's own card.
        Karta.setCur(c, Karta.addProfile(c, "Лиза"))
        Karta.save(c, "meds", JSONArray("""[{"name":"Витамин D","times":["08:00"],"food":"не важно"}]"""))
    }

    @Test fun todaysScheduleForTheWholeFamily() {
        family()
        val a = launch()
        tap(a, "📅 Расписание на сегодня")
        view(a, "📅 Лекарства на сегодня")
        // Both medicines share 08:00, so exactly one time header is expected, not one per profile.
        assertEquals(listOf("🕒 08:00"), texts(a).filter { it.startsWith("🕒") })
        view(a, "⬜ Конкор, 1 таблетка, после еды")
        // The check below expects this single tap to mark only Конкор, while Лиза's Витамин D
        // stays ⬜.
        tap(a, "✅ Принял(а)")
        view(a, "✅ Конкор, 1 таблетка, после еды")
        view(a, "⬜ Лиза: Витамин D")
        // A fresh activity opened with today = true must still show the mark, so the mark has to
        // be stored and not only held in the old screen.
        view(launch(today = true), "✅ Конкор")
    }

    @Test fun reminderNotificationAndItsActions() {
        family()
        val c = app()
        Pills.schedule(c)
        val alarms = shadowOf(c.getSystemService(AlarmManager::class.java))
        // Both doses at 08:00 give a single alarm; sending its PendingIntent and idling the main
        // looper runs the receiver as the system would.
        alarms.scheduledAlarms.single().operation!!.send(); idle()
        val nm = shadowOf(c.getSystemService(NotificationManager::class.java))
        val n = nm.allNotifications.single()
        assertEquals(R.drawable.ic_stat, n.smallIcon.resId)
        // One notification covers both profiles, one line each, with the other profile's medicine
        // prefixed by its name.
        assertEquals("Конкор, 1 таблетка, после еды\nЛиза: Витамин D", n.extras.getCharSequence("android.text").toString())
        assertEquals(listOf("Принял", "Через 15 минут"), n.actions.map { it.title.toString() })
        assertEquals("Пора принять лекарство. Конкор, 1 таблетка, после еды. Лиза: Витамин D", spoken())
        n.contentIntent.send(); idle()
        val open = shadowOf(c).nextStartedActivity
        assertEquals(KartaActivity::class.java.name, open.component!!.className)
        assertTrue(open.getBooleanExtra("today", false))
        // soon is taken before the action is sent; the check below allows 60 000 ms either side.
        val soon = System.currentTimeMillis() + 15 * 60_000L
        // actions[1] is "Через 15 минут": it must set an alarm about 15 minutes out and clear the
        // notification.
        n.actions[1].actionIntent.send(); idle()
        assertTrue(alarms.scheduledAlarms.any { Math.abs(it.triggerAtTime - soon) < 60_000 })
        assertEquals(0, nm.allNotifications.size)
        n.actions[0].actionIntent.send(); idle()
        assertTrue(Pills.today(c).all { Pills.takenToday(c, it) })
        // With every dose marked taken by "Принял", firing the alarm again must post nothing.
        alarms.scheduledAlarms.first().operation!!.send(); idle()
        assertEquals(0, nm.allNotifications.size)
    }

    @Test fun untilDateAndTakenMarksPerProfile() {
        val c = app()
        val day = SimpleDateFormat("dd.MM.yyyy", Locale.US)
        // A ends yesterday, B ends today, and Аспирин has a blank until; today() keeps B and
        // Аспирин, so until counts its own day.
        Karta.save(c, "meds", JSONArray().put(org.json.JSONObject("""{"name":"A","times":["09:00"]}""").put("until", day.format(Date(System.currentTimeMillis() - 86_400_000))))
            .put(org.json.JSONObject("""{"name":"B","times":["09:00"]}""").put("until", day.format(Date())))
            .put(org.json.JSONObject("""{"name":"Аспирин","times":["10:00"],"until":""}""")))
        assertEquals(listOf("B", "Аспирин"), Pills.today(c).map { it.name })
        Karta.setCur(c, Karta.addProfile(c, "Мама"))
        Karta.save(c, "meds", JSONArray("""[{"name":"Аспирин","times":["10:00"]}]"""))
        val both = Pills.today(c).filter { it.name == "Аспирин" }
        // today() lists every profile's medicines, so both Аспирин entries come back; marking one
        // must leave the other unmarked despite the same name and time.
        Pills.markTaken(c, both[1])
        assertEquals(listOf(false, true), both.map { Pills.takenToday(c, it) })
    }
}
