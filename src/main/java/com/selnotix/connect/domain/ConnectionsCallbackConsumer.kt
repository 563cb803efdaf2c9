package com.selnotix.connect.domain

import com.selnotix.connect.data.models.InternalDapiConnection
import io.reactivex.functions.Consumer

/**
 * A [Consumer] implementation that serves as an adapter, receiving a list of connections
 * from RxJava and passing it to the provided [onConnections] callback.
 *
 * @property onConnections A lambda function to be invoked with the retrieved list of [InternalDapiConnection]s.
 */
class ConnectionsCallbackConsumer(
    private val onConnections: ((List<InternalDapiConnection>) -> Unit)
) : Consumer<List<InternalDapiConnection>> {
    /**
     * Passes the list through unchanged, even when it is empty. Picking connections out of it is
     * left to the callback.
     */
    override fun accept(connections: List<InternalDapiConnection>) {
        onConnections(connections)
    }

}
