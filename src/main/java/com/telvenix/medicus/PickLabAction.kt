package com.telvenix.medicus

private class PickLabAction(private val activity: KartaActivity) : () -> Unit { override fun invoke() = activity.pickLab.launch("image/*") }
