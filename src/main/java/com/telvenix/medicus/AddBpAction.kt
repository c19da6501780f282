/*
 * Runs KartaActivity.addBp when invoked, as a no-argument callback.
 */
package com.telvenix.medicus

private class AddBpAction(private val activity: KartaActivity) : () -> Unit { override fun invoke() = activity.addBp() }
