/*
 * Runs KartaActivity.addIll when invoked, as a no-argument callback.
 */
package com.telvenix.medicus

private class AddIllAction(private val activity: KartaActivity) : () -> Unit { override fun invoke() = activity.addIll() }
