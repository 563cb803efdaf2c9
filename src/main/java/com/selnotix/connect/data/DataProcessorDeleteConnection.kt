/*
 * Wraps an action so that each invoke runs it unchanged.
 */
package com.selnotix.connect.data

internal class DataProcessorDeleteConnection(private val action: () -> Unit) : (() -> Unit) {

    override fun invoke() {
        action()
    }
}
