package com.telvenix.medicus

// Сахар, ммоль/л.
private class AddSugarAction(private val activity: KartaActivity) : () -> Unit { override fun invoke() = activity.addOne("sugar", "\uD83E\uDE78 \u0421\u0430\u0445\u0430\u0440, \u043C\u043C\u043E\u043B\u044C/\u043B", "\u043D\u0430\u043F\u0440\u0438\u043C\u0435\u0440 5,8") }
