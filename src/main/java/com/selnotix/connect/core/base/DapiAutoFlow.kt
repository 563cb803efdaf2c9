/*
 * Starts and finishes an auto flow through one AutoFlowClient, passing the configurations,
 * clientUserID and the current amount bounds on each present call.
 */
package com.selnotix.connect.core.base

import android.app.Application
import com.selnotix.connect.callbacks.AutoFlowClient
import com.selnotix.connect.core.callbacks.OnDapiTransferListener
import com.selnotix.connect.data.models.DapiConfigurations

class DapiAutoFlow(
    private val application: Application,
    private val config: DapiConfigurations,
    private val userID: String?,
    private val clientUserID: String?
) {
    private val client: AutoFlowClient = AutoFlowClient()
    /**
     * Both bounds are read when present runs, so set them before calling it; the defaults give a
     * range of 0 to 10000.
     */
    var maximumAmount: Int = 10000
    var minimumAmount: Int = 0

    fun present(accountID: String? = null, amount: Int = 0) = client.start(
        application,
        config,
        clientUserID,
        accountID,
        amount,
        maximumAmount,
        minimumAmount
    )

    fun dismiss() = client.finish()

    fun setOnTransferListener(onDapiTransferListener: OnDapiTransferListener) =
        client.setTransferListener(onDapiTransferListener)
}
