/*
 * Speaks text through the system TTS engine when the speak preference is on. Phrases that arrive
 * before the engine initialises are queued, and the init callback sets Russian and speaks them in
 * order. A failed init drops the queue and the engine, so the next phrase tries a new one.
 */
package com.telvenix.medicus

import android.content.Context
import android.speech.tts.TextToSpeech
import java.util.Locale

/** Голос через системный TTS; фразы до готовности движка копятся в очереди. */
object Voice {
    private var tts: TextToSpeech? = null
    private var ready = false
    private val queue = mutableListOf<String>()

    fun say(c: Context, text: String) {
        if (!Prefs(c).speak) return
        // Both checks are needed because tts exists as soon as the engine is created but can only
        // speak after init reports success. Each utterance gets an id based on nanoTime.
        if (tts != null && ready) {
            tts?.speak(text, TextToSpeech.QUEUE_ADD, null, "m${System.nanoTime()}")
        } else {
            queue.add(text)
            if (tts == null) {
                tts = TextToSpeech(c.applicationContext) { status ->
                    ready = status == TextToSpeech.SUCCESS
                    if (ready) {
                        tts?.language = Locale("ru")
                        for (s in queue) tts?.speak(s, TextToSpeech.QUEUE_ADD, null, "m${System.nanoTime()}")
                        queue.clear()
                    } else { tts?.shutdown(); tts = null; queue.clear() }
                }
            }
        }
    }

    fun stop() {
        try {
            tts?.stop()
        } catch (_: Throwable) {
        }
    }
}
