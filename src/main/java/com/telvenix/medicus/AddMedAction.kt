/*
 * Runs KartaActivity.addMed when invoked, as a no-argument callback.
 */
package com.telvenix.medicus

private class AddMedAction(private val activity: KartaActivity) : () -> Unit { override fun invoke() = activity.addMed() }
