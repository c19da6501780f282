package com.telvenix.medicus

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Передаёт событие в Pills.fire; ошибки глушатся. */
class PillsReceiver : BroadcastReceiver() { override fun onReceive(c: Context, i: Intent) { runCatching { Pills.fire(c, i) } } }
