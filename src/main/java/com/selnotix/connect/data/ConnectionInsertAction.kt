/*
 * Holds a no-argument action and runs it each time this object is invoked.
 */
package com.selnotix.connect.data

internal class ConnectionInsertAction(
    private val action: () -> Unit
) : () -> Unit {
    override fun invoke() {
        action()
    }
}
