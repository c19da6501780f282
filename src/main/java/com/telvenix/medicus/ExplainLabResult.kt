/*
 * Closes the waiting dialog, then shows the lab explanation in a titled dialog. On failure it
 * shows the exception's message. On success it shows the returned text. A fixed fallback text
 * appears only for a failure without a message.
 */
package com.telvenix.medicus

import android.app.AlertDialog

// Результат разбора → окно.
internal class ExplainLabResult(
    private val wait: AlertDialog,
    private val activity: KartaActivity,
    private val title: String
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        wait.dismiss()
        AlertDialog.Builder(activity)
            .setTitle("\uD83E\uDE7A $title")
            .setMessage(result.exceptionOrNull()?.message
                ?: result.getOrNull()
                ?: "\u041D\u0435 \u043F\u043E\u043B\u0443\u0447\u0438\u043B\u043E\u0441\u044C.")
            .setPositiveButton("\u041F\u043E\u043D\u044F\u0442\u043D\u043E", null).show()
    }
}
