/*
 * Adapts an RxJava Consumer to a plain callback: each emitted list of connections, empty lists
 * included, is passed unchanged to onSuccess.
 */
package com.selnotix.connect.data

import com.selnotix.connect.data.models.InternalDapiConnection
import io.reactivex.functions.Consumer

internal class ConnectionsConsumer(private val onSuccess: (connectionsResponse: List<InternalDapiConnection>) -> Unit) : Consumer<List<InternalDapiConnection>> {
    override fun accept(connections: List<InternalDapiConnection>) {
        onSuccess(connections)
    }
}
