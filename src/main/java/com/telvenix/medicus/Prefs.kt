/*
 * Stores the patient's medical-card text and the speech on/off switch in one private preferences
 * file.
 */
package com.telvenix.medicus

import android.content.Context
import android.content.SharedPreferences

/** Настройки: медкарта пациента и озвучка ответов. */
class Prefs(context: Context) {
    private val p: SharedPreferences = context.applicationContext.getSharedPreferences("medicus", Context.MODE_PRIVATE)

    var medCard: String
        get() = p.getString("medCard", "") ?: ""
        set(v) { p.edit().putString("medCard", v.trim().take(2000)).apply() }

    var speak: Boolean
        get() = p.getBoolean("speak", true)
        set(v) = p.edit().putBoolean("speak", v).apply()
}
