/*
 * A screen-less entry point for the update notification: it passes itself to Updater.install for
 * the installer or settings intent and then finishes.
 */
package com.telvenix.medicus

import android.app.Activity
import android.os.Bundle

/** Тап по уведомлению об обновлении / действие «Обновить»: ставит заготовленный APK — без повторного скачивания. */
class UpdateActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Updater.install(this)
        finish()
    }
}
