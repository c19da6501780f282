/*
 * Wraps any no-argument action and forwards each invoke call to it unchanged.
 */
package com.telvenix.medicus

private class ListCardAdd(private val add: () -> Unit) : () -> Unit {
    override fun invoke() = add()
}
