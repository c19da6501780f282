/*
 * Updates the app by build number. check reads a remote JSON build value at most once per 20
 * hours. When that build is newer and the network is unmetered, a background thread downloads the
 * APK, verifies it and stages it in the cache. notifyReady then posts a notification that opens
 * UpdateActivity, and install hands the staged file to the system installer. The "updater"
 * preferences link these steps: "last" is the time of the last check, "ready" is the staged build
 * and "seen" is the build found on the previous check.
 */
package com.telvenix.medicus

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.Toast
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Автообновление. Проверка по сборке (build), не по версии.
 *
 * Скачивание — только по безлимитной сети, в фоне, само.
 * Когда готово — уведомление; тап по нему ставит заготовку. При следующем запуске
 * обновившегося приложения — тост с номером новой сборки.
 */
object Updater {
    /** The update site is a setting (JVM property medicus.update.site), today's site by default. */
    private val SITE get() = System.getProperty("medicus.update.site", "https://downloads.example/medicus")
    private val VERSION_URL get() = "$SITE/version.json"
    private val APK_URL get() = "$SITE/AmiceCareMedicus.apk"
    private const val CH = "updates"
    private const val NOTIF = 77
    private const val NAME = "Amice Care Medicus"

    /**
     * This handler is bound to the main looper, so the toast from installedNotice runs there
     * whatever thread called check.
     */
    private val main = Handler(Looper.getMainLooper())

    private fun sp(c: Context) = c.applicationContext.getSharedPreferences("updater", Context.MODE_PRIVATE)

    /**
     * Returns the installed build. From API 28 the long version code is narrowed to Int, and any
     * failure yields 0.
     */
    @Suppress("DEPRECATION")
    fun current(c: Context): Int = try {
        val pi = c.packageManager.getPackageInfo(c.packageName, 0)
        if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode.toInt() else pi.versionCode
    } catch (_: Throwable) { 0 }

    internal fun dir(c: Context): File = File(c.cacheDir, CH).apply { mkdirs() }

    private fun file(c: Context, build: Int) = File(dir(c), "update-$build.apk")

    /**
     * Returns true only when the active network is unmetered. Any error counts as metered, so no
     * download starts.
     */
    private fun wifi(c: Context): Boolean = try {
        !(c.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).isActiveNetworkMetered
    } catch (_: Throwable) { false }

    /** Проверяет обновления не чаще раза в 20 ч; в промежутке лишь напоминает о готовой заготовке. */
    fun check(c: Context) {
        val ctx = c.applicationContext
        installedNotice(ctx)                      // тост «вышла новая версия» после самообновления
        val now = System.currentTimeMillis()
        // For example, a check at 10:00 followed by a call at 15:00 is 5 h apart, so the call only
        // re-announces an already staged newer build. A "last" of 0 always goes on to a real
        // check.
        if (now - sp(ctx).getLong("last", 0L) < 20 * 3_600_000L) {
            val ready = sp(ctx).getInt("ready", 0)
            if (ready > current(ctx) && file(ctx, ready).exists()) notifyReady(ctx, ready)
            return
        }
        // busy stops a second network thread from starting while one is still running.
        if (busy) return
        busy = true
        Thread {
            try {
                val latest = latest()
                // The check time is saved before branching, so every outcome except the metered
                // one waits out the 20 hours.
                sp(ctx).edit().putLong("last", now).apply()
                when {
                    // The remote build is not newer than the installed one, so staged files are
                    // obsolete and are removed.
                    latest <= current(ctx) -> clean(ctx)                  // уже установлено
                    file(ctx, latest).exists() -> notifyReady(ctx, latest) // уже скачано раньше
                    // download throws on a file that fails verification, so a notification is
                    // posted only for a staged build.
                    wifi(ctx) -> { download(ctx, latest); notifyReady(ctx, latest) }
                    else -> sp(ctx).edit().putLong("last", 0L).apply()    // не Wi-Fi — спросим снова при следующей проверке
                }
            } catch (_: Exception) {
                // офлайн/перебой — проверим снова позже
            }
            // This runs after success and after a swallowed exception alike, so a later check can
            // start.
            busy = false
        }.start()
    }

    /** Тост + чистка после автообновления: сборка выросла против последней увиденной. */
    private fun installedNotice(c: Context) {
        // For example, seen 41 with 42 installed means an update happened, so files are cleared
        // and a toast is shown. Seen 0 or seen 43 only records 42.
        val seen = sp(c).getInt("seen", 0)
        val cur = current(c)
        if (seen == cur) return
        sp(c).edit().putInt("seen", cur).apply()
        if (seen == 0 || cur < seen) return       // чистая установка или откат — чистить нечего
        clean(c)
        main.post {
            Toast.makeText(
                c,
                "✅ Установлена новая версия $NAME, сборка $cur",
                Toast.LENGTH_LONG,
            ).show()
        }
    }

    private fun latest(): Int {
        // The millisecond query parameter, together with the no-cache header, makes each request
        // distinct so no cache returns an old build.
        val url = URL("$VERSION_URL?t=${System.currentTimeMillis()}")
        val conn = url.openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        conn.readTimeout = 20_000
        conn.setRequestProperty("cache-control", "no-cache")
        try {
            if (conn.responseCode != 200) throw Exception("сайт ответил ${conn.responseCode}")
            val obj = JSONObject(conn.inputStream.reader().readText())
            // A missing or non-numeric build field yields 0, which check treats as already
            // installed.
            return obj.optInt("build", 0)
        } finally {
            conn.disconnect()
        }
    }

    private fun download(c: Context, build: Int) {
        // Bytes go to a fixed temporary name first, so a file gets a build-numbered name only
        // after it passes verification.
        val dst = File(dir(c), "download.tmp")
        dst.delete()
        val conn = URL("$APK_URL?v=$build").openConnection() as HttpURLConnection
        conn.connectTimeout = 20_000
        conn.readTimeout = 60_000
        conn.instanceFollowRedirects = true
        try {
            if (conn.responseCode != 200) throw Exception("сайт ответил ${conn.responseCode}")
            conn.inputStream.use { inp -> dst.outputStream().use { out -> inp.copyTo(out) } }
        } finally {
            conn.disconnect()
        }
        // Проверяем пакетным менеджером: тот ли пакет и версия не ниже заявленной.
        @Suppress("DEPRECATION")
        val info = c.packageManager.getPackageArchiveInfo(dst.absolutePath, 0)
        val got = if (info == null) 0 else if (Build.VERSION.SDK_INT >= 28) info.longVersionCode.toInt() else info.versionCode
        // Rejects a file the package manager cannot parse, one with a different package name, or
        // one reporting a lower build. For example, 41 when 42 was announced is deleted.
        if (info == null || info.packageName != c.packageName || got < build) {
            dst.delete()
            throw Exception("файл не тот")
        }
        // Старые заготовки удаляем, только что скачанный файл оставляем.
        dir(c).listFiles()?.forEach { if (it != dst) it.delete() }
        // The file is named by the build it reports, which may be above the announced one, and
        // ready stores that same number for install.
        if (!dst.renameTo(file(c, got))) throw Exception("не удалось сохранить")
        sp(c).edit().putInt("ready", got).apply()
    }

    private fun clean(c: Context) {
        dir(c).listFiles()?.forEach { it.delete() }
    }

    private fun notifyReady(c: Context, build: Int) {
        val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(NotificationChannel(CH, "Обновления", NotificationManager.IMPORTANCE_DEFAULT))
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val pi = PendingIntent.getActivity(c, 7, Intent(c, UpdateActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), flags)
        val n = Notification.Builder(c, CH)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("Готова новая версия $NAME")
            .setContentText("Сборка $build · нажмите, чтобы обновить")
            .setContentIntent(pi)
            .setAutoCancel(true)
            .addAction(Notification.Action.Builder(null, "Обновить", pi).build())
            .build()
        // A failure to post is ignored. The staged file remains and is announced again on a later
        // check.
        try { nm.notify(NOTIF, n) } catch (_: Throwable) {}
    }

    /** Ставит заготовленный APK. */
    fun install(a: Activity) {
        val ready = sp(a).getInt("ready", 0)
        val f = file(a, ready)
        // Nothing newer is staged here. Resetting last makes the next check go to the network
        // again.
        if (ready <= current(a) || !f.exists()) {
            Toast.makeText(a, "Обновление не найдено — проверю ещё раз позже.", Toast.LENGTH_LONG).show()
            sp(a).edit().putLong("last", 0L).apply()
            return
        }
        // Without permission to install unknown apps, the user is sent to that settings screen and
        // has to tap again after granting it.
        if (!a.packageManager.canRequestPackageInstalls()) {
            Toast.makeText(a, "Разрешите $NAME устанавливать обновления, вернитесь назад и нажмите «Обновить» ещё раз.", Toast.LENGTH_LONG).show()
            try {
                a.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${a.packageName}")))
            } catch (_: Throwable) {}
            return
        }
        // The URI is built from the package name and the staged file's name. The intent flag
        // grants the installer read access to it.
        val uri = Uri.parse("content://${a.packageName}.updates/${f.name}")
        val i = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            a.startActivity(i)
        } catch (e: Throwable) {
            Toast.makeText(a, "Не получилось открыть установку: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Volatile, so the worker thread's reset is visible to the thread that calls check next.
     */
    @Volatile private var busy = false
}
