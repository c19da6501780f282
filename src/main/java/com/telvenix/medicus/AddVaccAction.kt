/*
 * Runs KartaActivity.addVacc when invoked, as a no-argument callback.
 */
package com.telvenix.medicus

private class AddVaccAction(private val activity: KartaActivity) : () -> Unit { override fun invoke() = activity.addVacc() }
