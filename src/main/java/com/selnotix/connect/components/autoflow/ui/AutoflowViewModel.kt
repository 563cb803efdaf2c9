/*
 * Exposes autoflow account operations to the UI. Each public method passes its inputs to a lazily
 * built repository or service and reports the result through LiveData or one-shot event holders.
 * On construction it registers as the configuration listener of the DapiClient whose
 * configurations match. Later configuration changes are then pushed into both repository and
 * service. onCleared undoes that registration and clears the autoflow disposables.
 */
package com.selnotix.connect.components.autoflow.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.selnotix.connect.callbacks.ConfigurationListener
import com.selnotix.connect.core.base.DapiClient
import com.selnotix.connect.data.models.DapiConfigurations
import com.selnotix.connect.data.models.InternalDapiConnection
import com.selnotix.connect.data.endpoint_models.CreateTransfer
import com.selnotix.connect.di.KoinHost
import com.selnotix.connect.domain.AutoflowRepository
import com.selnotix.connect.domain.AutoflowService
import com.selnotix.connect.utils.FlowType
import com.selnotix.connect.utils.getCurrentTimestamp
import com.selnotix.connect.utils.resource.EventLiveData
import org.jetbrains.anko.runOnUiThread
import org.koin.core.parameter.parametersOf

internal class AutoflowViewModel(
    application: Application,
    clientUserID: String,
    configurations: DapiConfigurations
) : AndroidViewModel(application), KoinHost, ConfigurationListener {

    init {
        // The client owning these configurations must exist; listen for its configuration changes
        val client = DapiClient.instances.first { it.getConfigurations() == configurations }

        client.apply {

            // Assigning replaces any listener the client already held, so only the latest view
            // model for these configurations is notified.
            onConfigurationsChangedListener = this@AutoflowViewModel

        }
    }

    private val repository by lazy {

        // Built on first use from the constructor values. A configuration change arriving earlier
        // also triggers this creation.
        getKoin().get<AutoflowRepository> { parametersOf(FlowType.AUTOFLOW, clientUserID, configurations, application) }

    }

    private val helper by lazy {

        // Wraps this same repository instance, so the service and refreshBalance share repository
        // state.
        getKoin().get<AutoflowService> { parametersOf(repository) }

    }

    /**
     * Holds null after a failed load, so observers must tell a failure apart from an empty list.
     */
    val connections = MutableLiveData<List<InternalDapiConnection>>()
    /**
     * Each public method below posts to exactly one of these holders: a success value, or
     * otherwise a failure, except balanceEvent, which gets false.
     */
    val connectedEvent = EventLiveData<Boolean>()
    val transferEvent = EventLiveData<CreateTransfer>()
    val connectionEvent = EventLiveData<InternalDapiConnection>()
    val balanceEvent = EventLiveData<Boolean>()

    fun connectAutoflow(
        userSecret: String, dapiConnection: InternalDapiConnection,
        context: Context
    ) {

        helper.refreshAccounts(
            userSecret = userSecret, connection = dapiConnection,
            context = context, onSuccess = {

                connectedEvent.postSuccess(true)

            }, onFailure = {

                connectedEvent.postDapiFailure(it)

            })

    }

    fun createTransfer(
        dapiConnection: InternalDapiConnection, userSecret: String,
        amount: Double, senderID: String
    ) {

        helper.autoFlowTransfer(
            dapiConnection, userSecret, amount,
            senderID, onSuccess = {

                transferEvent.postSuccess(it)

            }, onFailure = {

                transferEvent.postDapiFailure(it)

            })

    }

    fun refreshBalance(connection: InternalDapiConnection, userSecret: String) {

        // For each balance pair, the second account takes the first's balance and a fresh
        // timestamp. The sub-account of connection with the same id gets the same values. The
        // whole sub-account list is then saved again, once per pair rather than once at the end.
        repository.fetchAllBalances(
            connection.userID,
            onNext = {

                it.second.balance = it.first.balance
                it.second.lastRefreshedDate = getCurrentTimestamp()

                val subAccounts = connection.subAccounts
                subAccounts.find { account ->

                    account.id == it.second.id

                }?.balance = it.second.balance

                subAccounts.find { account ->

                    account.id == it.second.id

                }?.lastRefreshedDate = it.second.lastRefreshedDate


                repository.saveAccounts(
                    connection.userID, subAccounts.toMutableList(),
                    getApplication()
                )

            }, onSuccess = {

                balanceEvent.postSuccess(true)

            }, onFailure = {

                balanceEvent.postSuccess(false)

            })

    }

    fun startConnection(
        connection: InternalDapiConnection,
        userSecret: String,
        context: Context
    ) {

        // Success posts the connection passed in; the callback's own two arguments are ignored.
        helper.refreshConnection(
            connection = connection, userSecret = userSecret,
            context = context, onSuccess = { _, _ ->
                connectionEvent.postSuccess(connection)
            }, onFailure = { dapiError, _ ->
                connectionEvent.postDapiFailure(dapiError)

            }
        )

    }

    fun loadConnections() {

        // LiveData.value may only be set on the main thread, hence runOnUiThread around both
        // outcomes.
        repository.fetchConnections(onSuccess = { dapiConnections ->

            getApplication<Application>().runOnUiThread {

                connections.value = dapiConnections

            }

        }, onFailure = {

            getApplication<Application>().runOnUiThread {

                connections.value = null

            }

        })

    }

    override fun onCleared() {
        super.onCleared()

        // The disposables are looked up by flow type, not per instance, so this clears any
        // autoflow work registered there.
        AutoflowRepository.getDisposablesFor(FlowType.AUTOFLOW).clear()
        // A cleared view model no longer hears configuration changes
        DapiClient.instances.filter { it.onConfigurationsChangedListener == this }.forEach { it.onConfigurationsChangedListener = null }

    }

    override fun onConfigurationsReceived(configurations: DapiConfigurations) {

        // Repository and data manager each hold their own configurations reference, so both are
        // updated for later requests.
        repository.configurations = configurations
        helper.dataManager.configurations = configurations

    }

}
