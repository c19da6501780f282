/*
 * Runs KartaActivity.send when invoked, as a no-argument callback.
 */
package com.telvenix.medicus

private class SendAction(private val activity: KartaActivity) : () -> Unit { override fun invoke() = activity.send() }
