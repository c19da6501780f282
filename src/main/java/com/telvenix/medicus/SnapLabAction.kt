/*
 * Runs KartaActivity.snapLab when invoked, as a no-argument callback.
 */
package com.telvenix.medicus

private class SnapLabAction(private val activity: KartaActivity) : () -> Unit { override fun invoke() = activity.snapLab() }
