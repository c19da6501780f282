/*
 * Opens the activity's text editor with a fixed title, the current Karta.cond value as starting
 * text and a fixed hint. The confirmed text goes to CondSaveAction, which stores it through
 * Karta.setCond and redraws the card.
 */
package com.telvenix.medicus

private class CondEditAction(private val activity: KartaActivity) : () -> Unit { override fun invoke() = activity.editText("\uD83E\uDEC0 \u0425\u0440\u043E\u043D\u0438\u0447\u0435\u0441\u043A\u0438\u0435 \u0431\u043E\u043B\u0435\u0437\u043D\u0438", Karta.cond(activity), "\u041D\u0430\u043F\u0440\u0438\u043C\u0435\u0440: \u043F\u0440\u043E\u0431\u043B\u0435\u043C\u044B \u0441 \u043F\u0435\u0447\u0435\u043D\u044C\u044E \u0438 \u043F\u043E\u0434\u0436\u0435\u043B\u0443\u0434\u043E\u0447\u043D\u043E\u0439, \u0433\u0438\u043F\u0435\u0440\u0442\u043E\u043D\u0438\u044F", CondSaveAction(activity)) }
