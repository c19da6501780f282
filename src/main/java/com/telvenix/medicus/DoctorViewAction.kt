/*
 * Runs KartaActivity.doctorView when invoked, as a no-argument callback.
 */
package com.telvenix.medicus

private class DoctorViewAction(private val activity: KartaActivity) : () -> Unit { override fun invoke() = activity.doctorView() }
