package com.telvenix.medicus

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.FileProvider
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/* Drives the app as a user would: finds views by their text, taps them, fills the dialogs. */

fun app() = RuntimeEnvironment.getApplication()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun launch(today: Boolean = false): KartaActivity = controller(today).get()

/** Started as launch() does; recreate() on it plays a rotation or the process being killed. */
fun controller(today: Boolean = false): ActivityController<KartaActivity> {
    // FileProvider keeps the folders of the first app it served; a phone has one app folder, each test here its own.
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    return Robolectric.buildActivity(KartaActivity::class.java, Intent(app(), KartaActivity::class.java).putExtra("today", today)).setup()
}

fun all(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()

fun texts(a: KartaActivity) = all(a.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }

/** The view whose text is text, else the first that holds it. */
fun view(a: KartaActivity, text: String): TextView = all(a.window.decorView).filterIsInstance<TextView>().let { v ->
    v.firstOrNull { it.text.toString() == text } ?: v.firstOrNull { it.text.contains(text) } ?: error("no \"$text\" in ${texts(a)}")
}

fun tap(a: KartaActivity, text: String) { view(a, text).performClick(); idle() }

fun hold(a: KartaActivity, text: String) { view(a, text).performLongClick(); idle() }

fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

/** Types into the latest dialog's text fields, in order. */
fun fill(vararg s: String) = all(dialog().window!!.decorView).filterIsInstance<EditText>().zip(s).forEach { (e, t) -> e.setText(t) }

fun press(which: Int = DialogInterface.BUTTON_POSITIVE) { dialog().getButton(which).performClick(); idle() }

fun pick(item: Int) { shadowOf(dialog()).clickOnItem(item); idle() }

fun message(): String = shadowOf(dialog()).message.toString()

fun await(what: String, cond: () -> Boolean) {
    repeat(400) { idle(); if (cond()) return; Thread.sleep(25) }
    fail("timed out: $what")
}

/** What Voice said last: the engine is made ready as the system would, then asked. */
fun spoken(): String? {
    val tts = Voice::class.java.getDeclaredField("tts").apply { isAccessible = true }.get(Voice) as TextToSpeech? ?: return null
    shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
    return shadowOf(tts).lastSpokenText
}

/** A camera-sized JPEG, as a phone would write it. */
fun jpeg(f: File, w: Int = 4000, h: Int = 3000): File {
    f.parentFile!!.mkdirs()
    ImageIO.write(BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", f)
    return f
}
