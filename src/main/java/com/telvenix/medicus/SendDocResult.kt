/*
 * Closes the waiting dialog and reads the answer aloud only on success. It always shows the answer
 * in a dialog whose button stops speech. A failure shows its message, or a fixed text if the
 * message is null.
 */
package com.telvenix.medicus

import android.app.AlertDialog

// Ответ доктора → вслух + окном.
internal class SendDocResult(
    private val wait: AlertDialog,
    private val activity: KartaActivity
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        wait.dismiss()
        val ans = result.getOrElse { it.message ?: "Не получилось." }
        if (result.isSuccess) Voice.say(activity, ans)
        AlertDialog.Builder(activity)
            .setTitle("🩺 Доктор").setMessage(ans)
            .setPositiveButton("Понятно") { _, _ -> Voice.stop() }.show()
    }
}
