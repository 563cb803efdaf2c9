package com.selnotix.connect.domain

import com.selnotix.connect.data.models.InternalDapiConnection
import io.reactivex.functions.Consumer

/**
 * A [Consumer] implementation that hands a retrieved list of connections
 * to the provided [onConnections] callback.
 *
 * @property onConnections A lambda function that will be invoked with the list of [InternalDapiConnection]s.
 */
internal class ConnectionsConsumer(
    private val onConnections: ((List<InternalDapiConnection>) -> Unit)
) : Consumer<List<InternalDapiConnection>> {
    /**
     * Passes the list through unchanged, even when it is empty. Any filtering is left to the
     * callback.
     */
    override fun accept(connections: List<InternalDapiConnection>) {
        onConnections(connections)
    }

}
