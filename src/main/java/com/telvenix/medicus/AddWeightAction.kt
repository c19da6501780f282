package com.telvenix.medicus

// Вес, кг.
private class AddWeightAction(private val activity: KartaActivity) : () -> Unit { override fun invoke() = activity.addOne("weight", "\u2696\uFE0F \u0412\u0435\u0441, \u043A\u0433", "\u043D\u0430\u043F\u0440\u0438\u043C\u0435\u0440 82") }
