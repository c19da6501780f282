/*
 * Stores the edited text through Karta.setCond, then redraws the activity with show.
 */
package com.telvenix.medicus

internal class CondSaveAction(private val activity: KartaActivity) : (String) -> Unit { override fun invoke(t: String) { Karta.setCond(activity, t); activity.show() } }
