/*
 * Tests Updater's download, staging and install paths against a local HTTP server started by
 * MedicusStub, which serves a temporary site folder. Before each test the server starts on a free
 * port, the "medicus.update.site" property is pointed at it, and settle waits out any check still
 * running; afterwards the old value is put back. publish writes version.json and the APK, wifi
 * fakes an unmetered connection, and stage leaves build 43 downloaded as a finished check would.
 * The tests judge a check by Updater's "updater" preferences and by the files in its dir.
 */
package com.telvenix.medicus

import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.provider.Settings
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    private val closed = System.getProperty("medicus.update.site")
    private val site = Files.createTempDirectory("site").toFile()
    /**
     * The APK path comes from the "update.apk" system property, which is set outside these tests.
     */
    private val apk = File(System.getProperty("update.apk"))
    private lateinit var stub: HttpServer

    @Before fun start() {
        stub = MedicusStub.start(0, site)
        System.setProperty("medicus.update.site", "http://127.0.0.1:${stub.address.port}")
        // A check that an earlier test's launch started could otherwise still be running while
        // this test begins.
        settle()
    }

    @After fun stop() { stub.stop(0); System.setProperty("medicus.update.site", closed) }

    /** Waits for the check a launch started (here or in a test before) to end. */
    private fun settle() = await("update check") { !(Updater::class.java.getDeclaredField("busy").apply { isAccessible = true }.get(null) as Boolean) }

    /** version.json and the APK, under the name that Updater asks for. */
    private fun publish(build: Int) {
        File(site, "version.json").writeText("""{"build": $build}""")
        // getAPK_URL is read by reflection, and only its last path segment is kept, since the
        // server serves files by name from site.
        val name = Updater::class.java.getDeclaredMethod("getAPK_URL").apply { isAccessible = true }.invoke(Updater).toString().substringAfterLast('/')
        apk.copyTo(File(site, name), true)
    }

    /**
     * checkBranches shows that until this is called, Updater treats the connection as metered and
     * fetches nothing.
     */
    private fun wifi() = shadowOf(app().getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))

    private fun prefs() = app().getSharedPreferences("updater", 0)

    /**
     * Writes the staged file and the "ready" value 43 together, matching what a finished download
     * leaves behind.
     */
    private fun stage() { apk.copyTo(File(Updater.dir(app()), "update-43.apk"), true); prefs().edit().putInt("ready", 43).commit() }

    /**
     * Creates UpdateActivity and returns the intent it started, or null if it started none.
     */
    private fun tapUpdate(): Intent? = shadowOf(Robolectric.buildActivity(UpdateActivity::class.java).create().get()).nextStartedActivity

    @Test fun selfUpdate() {
        publish(43); wifi()
        launch()
        val nm = shadowOf(app().getSystemService(NotificationManager::class.java))
        await("update notification") { nm.getNotification(77) != null }
        val staged = File(Updater.dir(app()), "update-43.apk")
        assertArrayEquals(apk.readBytes(), staged.readBytes())
        assertEquals(UpdateActivity::class.java.name, shadowOf(nm.getNotification(77).contentIntent).savedIntent.component!!.className)
        // Granting install permission makes the tap give ACTION_VIEW on the update provider's URI
        // instead of the settings screen that installBranches expects.
        shadowOf(app().packageManager).setCanRequestPackageInstalls(true)
        val view = tapUpdate()!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(Uri.parse("content://com.telvenix.medicus.updates/update-43.apk"), view.data)
        assertArrayEquals(staged.readBytes(), app().contentResolver.openInputStream(view.data!!)!!.use { it.readBytes() })
        // Raising the installed versionCode to 43 and relaunching plays the app after
        // installation: the toast names build 43 and the staged file is gone.
        shadowOf(app().packageManager).getInternalMutablePackageInfo(app().packageName).longVersionCode = 43
        launch(); idle()
        assertTrue(ShadowToast.getTextOfLatestToast().let { it.startsWith("✅ Установлена новая версия") && it.endsWith("сборка 43") })
        assertFalse(staged.exists())
    }

    @Test fun checkBranches() {
        publish(43)
        Updater.check(app()); settle()
        // Before wifi(), "last" stays 0 so the next check asks again, and nothing is downloaded.
        assertEquals("metered: nothing fetched, asked again next time", 0L, prefs().getLong("last", -1))
        assertEquals(0, Updater.dir(app()).list()!!.size)
        // The APK published earlier is still served while version.json now announces 44, and the
        // assertion expects the download to be dropped.
        wifi(); File(site, "version.json").writeText("""{"build": 44}""")
        Updater.check(app()); settle()
        assertEquals("a lower build than announced is dropped", 0, Updater.dir(app()).list()!!.size)
        File(Updater.dir(app()), "update-41.apk").writeText("old"); File(site, "version.json").writeText("""{"build": 42}""")
        // Resetting "last" to 0 lets the check run again; build 42 is expected not to count as
        // newer, so the stale update-41.apk is removed.
        prefs().edit().putLong("last", 0).commit()
        Updater.check(app()); settle()
        assertEquals("not newer: old staged files go", 0, Updater.dir(app()).list()!!.size)
    }

    @Test fun installBranches() {
        // With nothing staged, the tap starts no activity and a toast says no update was found.
        assertEquals(null, tapUpdate())
        assertEquals("Обновление не найдено — проверю ещё раз позже.", ShadowToast.getTextOfLatestToast())
        stage()
        // Once a build is staged but install permission is not granted, the tap opens the
        // unknown-sources settings.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, tapUpdate()!!.action)
    }
}
