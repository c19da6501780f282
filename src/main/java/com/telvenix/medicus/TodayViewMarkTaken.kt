/*
 * Marks one dose as taken through Pills.markTaken, using the dose's profile, name and time. It
 * then reopens the today view so the change shows.
 */
package com.telvenix.medicus

// Отметить приём и обновить экран.
private class TodayViewMarkTaken(private val activity: KartaActivity, private val d: Pills.Dose) : () -> Unit {
    override fun invoke() { Pills.markTaken(activity, d.profile, d.name, d.time); activity.todayView() }
}
