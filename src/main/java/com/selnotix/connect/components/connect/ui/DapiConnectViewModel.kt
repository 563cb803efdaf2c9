/*
 * Connects a bank connection with a user secret through the shared DataFlowProcessor. It reports
 * the outcome both to Dapi.connectListener and as an exchangeTokenLiveData event.
 */
package com.selnotix.connect.components.connect.ui

import androidx.lifecycle.AndroidViewModel
import com.selnotix.connect.core.base.Dapi
import com.selnotix.connect.data.DataFlowProcessor
import com.selnotix.connect.data.models.InternalDapiConnection
import com.selnotix.connect.di.DapiKoinComponent
import com.selnotix.connect.utils.resource.EventLiveData
import kotlin.LazyThreadSafetyMode
import org.koin.core.annotation.KoinInternalApi

@OptIn(KoinInternalApi::class)
class DapiConnectViewModel : AndroidViewModel(Dapi.application!!), DapiKoinComponent{

    private val rootScope = getKoin().scopeRegistry.rootScope

    /**
     * Fetched from the Koin root scope once, on the first connect call.
     */
    private val dataFlowProcessor: DataFlowProcessor by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        rootScope.get(DataFlowProcessor::class, null, null)
    }

    val exchangeTokenLiveData = EventLiveData<Boolean>()

    fun connect(demoConnection: InternalDapiConnection, userSecret: String) {
        // On success the listener gets the user and bank IDs from the result before true is
        // posted. On failure it gets the error with the passed connection's bank ID, and observers
        // get a Throwable holding only the error's msg.
        dataFlowProcessor.connect(demoConnection, userSecret, {
            Dapi.connectListener?.onConnectionSuccessful(it.userID, it.bankID)
            exchangeTokenLiveData.postSuccess(true)
        }, {
            Dapi.connectListener?.onConnectionFailure(it, demoConnection.bankID)
            exchangeTokenLiveData.postFailure(Throwable(it.msg))

        })
    }

}
