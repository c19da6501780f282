/*
 * Runs KartaActivity.todayView when invoked, as a no-argument callback.
 */
package com.telvenix.medicus

private class TodayViewAction(private val activity: KartaActivity) : () -> Unit { override fun invoke() = activity.todayView() }
