package com.selnotix.connect.components.autoflow.accounts.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.selnotix.connect.core.base.Dapi
import com.selnotix.connect.data.DataFlowProcessor
import com.selnotix.connect.data.DataProcessor
import com.selnotix.connect.data.endpoint_models.Accounts.DapiAccount
import com.selnotix.connect.data.endpoint_models.CreateTransfer
import com.selnotix.connect.data.models.DapiBeneficiary
import com.selnotix.connect.data.models.InternalDapiConnection
import com.selnotix.connect.di.DapiKoinComponent
import com.selnotix.connect.utils.resource.EventLiveData
import org.jetbrains.anko.runOnUiThread
import org.koin.core.annotation.KoinInternalApi

/**
 * DAPI Accounts Viewmodel  to handle data processing and provide data to views.
 */
@OptIn(KoinInternalApi::class)
internal class DapiAccountsViewModel : AndroidViewModel(Dapi.application!!), DapiKoinComponent {

    /**
     * Default dataProcessor Lazy Getter to initial dataProcessor instance in first usage.
     */
    private val dataProcessor: DataProcessor by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // Resolved from the Koin root scope on first use. SYNCHRONIZED makes concurrent first
        // access share one instance.
        getKoin().scopeRegistry.rootScope.get<DataProcessor>()
    }
    /**
     * Default dataFlowProcessor Lazy Getter to initial dataFlowProcessor instance in first usage.
     */
    private val dataFlowProcessor: DataFlowProcessor by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // Resolved the same way as dataProcessor, on first use from the root scope.
        getKoin().scopeRegistry.rootScope.get<DataFlowProcessor>()
    }

    /**
     * Connections Livedata to be observed if [DataProcessor.getConnections] returns.
     * @see refreshConnectionLiveData
     */
    val connectionsLiveData: MutableLiveData<List<InternalDapiConnection>?> = MutableLiveData()
    /**
     * Refresh Livedata to be observed if [DataFlowProcessor.getAccountData] returns on refresh.
     * @see connectionsLiveData
     */
    val refreshConnectionLiveData: EventLiveData<InternalDapiConnection> = EventLiveData()
    /**
     * Payment Livedata to be observed by views.
     */
    val paymentLiveData: EventLiveData<CreateTransfer> = EventLiveData()

    /**
     * Account data Livedata to be observed if [DataFlowProcessor.getAccountData] returns when not refreshing.
     */
    val getAccountDataLiveData: EventLiveData<InternalDapiConnection> = EventLiveData()

    /**
     * Transfer Livedata to be observed if [DataProcessor.createTransfer] returns on after creating transfer.
     */
    val transferLiveData: EventLiveData<Triple<DapiAccount, Double, CreateTransfer>> = EventLiveData()

    /**
     * Create a transfer from an account to a beneficiary. The result is posted to [transferLiveData].
     * @param connection The connection that will create your transfer from.
     * @param fromAccount The bank account that will create your transfer from.
     * @param toBeneficiary The beneficiary that you are creating your transfer to.
     * @param amount The amount of the transfer.
     * @param remark The reason for creating that transfer.
     */
    fun createTransfer(connection: InternalDapiConnection, fromAccount: DapiAccount, toBeneficiary: DapiBeneficiary?, amount: Double, remark: String?) {
        // The success lambda's parameters shadow fromAccount and amount, so the Triple holds the
        // values the processor hands back. The error callback's first argument is dropped.
        dataProcessor.createTransfer(connection, fromAccount, toBeneficiary, amount, remark,
            { fromAccount, amount, response -> transferLiveData.postSuccess(Triple(fromAccount, amount, response)) },
            { _, error -> transferLiveData.postDapiFailure(error) })
    }

    /**
     * Getting connection data with all available accounts and account holder data.
     * @param connection The connection to get the data for.
     * @param userSecret The user secret of the connection.
     * @param isRefreshing Indicates if the request is for refreshing only
     */
    fun getAccountData(connection: InternalDapiConnection, userSecret: String, isRefreshing: Boolean) {
        // isRefreshing routes both success and error to the same LiveData, keeping refresh results
        // and first-load results apart. Success posts the connection passed in and ignores the
        // callback's own values.
        dataFlowProcessor.getAccountData(connection, userSecret,
                { _, _ ->
                    if (isRefreshing) refreshConnectionLiveData.postSuccess(connection) else getAccountDataLiveData.postSuccess(connection)
                }, { error, _ ->
            if (isRefreshing) refreshConnectionLiveData.postDapiFailure(error) else getAccountDataLiveData.postDapiFailure(error)
        })
    }

    /**
     * Retrieve all connections and post them to [connectionsLiveData] on the UI thread.
     */
    fun getConnections() {
        dataProcessor.getConnections(
            { getApplication<Application>().runOnUiThread {
                // LiveData.value may only be set on the main thread, so the callback result is
                // handed to runOnUiThread rather than set directly.
                connectionsLiveData.value = it
            } },
            {
                getApplication<Application>().runOnUiThread {
                    // A failed load is reported as null rather than an error, so observers must
                    // read null as a failure, distinct from an empty list.
                    connectionsLiveData.value = null
                }
            })
    }
}
