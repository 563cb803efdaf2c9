/*
 * Wraps a ConnectClient built with the configurations and clientUserID. It exposes start, finish,
 * a connect listener and fetching of connections through callbacks.
 */
package com.selnotix.connect.core.base

import android.app.Application
import com.selnotix.connect.callbacks.ConnectClient
import com.selnotix.connect.core.callbacks.OnDapiConnectListener
import com.selnotix.connect.data.models.DapiConfigurations
import com.selnotix.connect.data.models.DapiConnection
import com.selnotix.connect.data.models.DapiError

class DapiConnect(
    private val application: Application,
    private val config: DapiConfigurations,
    private val userID: String?,
    private val clientUserID: String?
) {
    private var client: ConnectClient =
        ConnectClient(
            application,
            config,
            null,
            clientUserID
        )

    /**
     * Each DapiConnect owns one ConnectClient, so present and dismiss act on the same client until
     * DapiClient replaces this object.
     */
    fun present() = client.start()

    fun dismiss() = client.finish()

    fun setOnConnectListener(onDapiConnectListener: OnDapiConnectListener) =
        client.setConnectListener(onDapiConnectListener)

    /**
     * The failure callback may receive a null DapiError, and each result is forwarded unchanged to
     * the caller's lambdas.
     */
    fun getConnections(
        onSuccess: (result: List<DapiConnection>) -> Unit,
        onFailure: (args: DapiError?) -> Unit
    ) = client.fetchConnections(
        { onSuccess(it) },
        { onFailure(it) }
    )
}
