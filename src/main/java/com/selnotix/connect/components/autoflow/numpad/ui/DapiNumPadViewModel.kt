/*
 * Creates a transfer through the shared DataProcessor and publishes the outcome as a one-off
 * event. createTransfer hands the request and two callbacks to the processor. On success it posts
 * the account, amount and created transfer together, and on failure it posts the error.
 */
package com.selnotix.connect.components.autoflow.numpad.ui

import androidx.lifecycle.AndroidViewModel
import com.selnotix.connect.core.base.Dapi
import com.selnotix.connect.data.DataProcessor
import com.selnotix.connect.data.endpoint_models.Accounts
import com.selnotix.connect.data.endpoint_models.CreateTransfer
import com.selnotix.connect.data.models.DapiBeneficiary
import com.selnotix.connect.data.models.InternalDapiConnection
import com.selnotix.connect.di.DapiKoinComponent
import com.selnotix.connect.utils.resource.EventLiveData
import kotlin.LazyThreadSafetyMode
import org.koin.core.annotation.KoinInternalApi

@OptIn(KoinInternalApi::class)
class DapiNumPadViewModel : AndroidViewModel(Dapi.application!!), DapiKoinComponent {

    private val rootScope = getKoin().scopeRegistry.rootScope

    /**
     * Resolved from Koin's root scope on first use, with synchronized initialization so concurrent
     * first calls share one instance.
     */
    private val dataProcessor: DataProcessor by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        rootScope.get(DataProcessor::class, null, null)
    }
    val transferLiveData =
        EventLiveData<Triple<Accounts.DapiAccount, Double, CreateTransfer>>()

    fun createTransfer(
        connection: InternalDapiConnection,
        fromAccount: Accounts.DapiAccount,
        toBeneficiary: DapiBeneficiary?,
        amount: Double,
        remark: String?
    ) {
        // The posted triple uses the account and amount handed to the success callback, and the
        // failure callback's first argument is ignored.
        dataProcessor.createTransfer(
            connection,
            fromAccount, toBeneficiary, amount, remark,
            { account, amount, transfer ->
                transferLiveData.postSuccess(
                    Triple(
                        account,
                        amount,
                        transfer
                    )
                )
            },
            { _, error ->
                transferLiveData.postDapiFailure(error)
            }
        )
    }

}
