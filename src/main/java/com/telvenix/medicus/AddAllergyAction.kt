/*
 * Runs KartaActivity.addAllergy when invoked, as a no-argument callback.
 */
package com.telvenix.medicus

private class AddAllergyAction(private val activity: KartaActivity) : () -> Unit { override fun invoke() = activity.addAllergy() }
