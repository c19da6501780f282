package com.telvenix.medicus

// Температура, °C.
private class AddTempAction(private val activity: KartaActivity) : () -> Unit { override fun invoke() = activity.addOne("temp", "\uD83C\uDF21 \u0422\u0435\u043C\u043F\u0435\u0440\u0430\u0442\u0443\u0440\u0430, \u00B0C", "\u043D\u0430\u043F\u0440\u0438\u043C\u0435\u0440 37,2") }
