/*
 * Runs KartaActivity.doktorAsk when invoked, as a no-argument callback.
 */
package com.telvenix.medicus

private class DoktorAskAction(private val activity: KartaActivity) : () -> Unit { override fun invoke() = activity.doktorAsk() }
