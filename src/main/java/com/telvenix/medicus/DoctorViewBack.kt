/*
 * Leaves the doctor view by calling KartaActivity.show when invoked.
 */
package com.telvenix.medicus

// Обновить карту.
private class DoctorViewBack(private val activity: KartaActivity) : () -> Unit {
    override fun invoke() = activity.show()
}
