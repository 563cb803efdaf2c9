/*
 * Drives the Connect flow. start opens the connect activity in a new task with the configuration
 * and the resolved client user id. fetchConnections asks a repository for the user's bank
 * connections and maps them to public DapiConnection objects. The repository comes from the root
 * scope of the SDK's own Koin instance and is built on first use with the CONNECT flow type, the
 * client user id, the configurations and the application. Because of that, a missing client user
 * id throws IllegalStateException on the first fetch, not at construction. Closing works through a
 * static finish listener, and connect events use a global listener slot.
 */
package com.selnotix.connect.callbacks

import android.app.Application
import android.content.Intent
import android.util.Log
import com.selnotix.connect.components.connect.ui.DapiConnectActivity
import com.selnotix.connect.core.callbacks.OnDapiConnectListener
import com.selnotix.connect.data.endpoint_models.AccountsItem
import com.selnotix.connect.data.models.DapiConfigurations
import com.selnotix.connect.data.models.DapiConnection
import com.selnotix.connect.data.models.DapiError
import com.selnotix.connect.data.models.InternalDapiConnection
import com.selnotix.connect.di.KoinHost
import com.selnotix.connect.domain.AutoflowRepository
import com.selnotix.connect.utils.FlowType
import com.selnotix.connect.utils.Globals
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.parameter.parametersOf

class ConnectClient(
    private val application: Application,
    private val configurations: DapiConfigurations,
    country: String?,
    private val clientUserId: String?
) : KoinHost {

    interface ConnectFinishListener {
        fun onFinish()
    }

    companion object {
        /**
         * Shared across all ConnectClient instances; a later setFinishListener call overwrites the
         * stored listener.
         */
        private var finishListener: ConnectFinishListener? = null

        /**
         * SDK internals use this to set a listener for finishing DapiConnectActivity
         */
        fun setFinishListener(finishConnectActivityListener: ConnectFinishListener) {
            finishListener = finishConnectActivityListener
        }
    }

    /**
     * Resolves the client user identifier for Connect from constructor arguments or configurations.
     *
     * @return The resolved client user identifier.
     */
    private fun resolveClientUserId(): String {
        // Called from start and from the repository factory, so it can throw from either place.
        // The constructor argument wins over the configuration value.
        if (clientUserId == null && configurations.clientUserID == null) {
            throw IllegalStateException("You have to set a clientUserID")
        }
        return clientUserId ?: configurations.clientUserID!!
    }

    /**
     * DAPI Connect Component.
     */
    fun start() {

        val intent: Intent = Intent(
            application,
            DapiConnectActivity::class.java
        ).also {
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            it.putExtra("CONFIG", configurations)
            // Resolved at each start, so an exception here is raised before the activity is
            // launched.
            it.putExtra("CLIENT_USER_ID", resolveClientUserId())
        }

        application.startActivity(intent)
    }

    // Resolved lazily from the root scope of this SDK's own Koin instance
    @OptIn(KoinInternalApi::class)
    private val repository: Lazy<AutoflowRepository> = getKoin().scopeRegistry.rootScope.let { rootScope ->
        lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            // The root scope is captured when the client is constructed, but this lookup only runs
            // on the first repository.value access. SYNCHRONIZED ensures that concurrent first
            // calls create a single instance. The parameters are evaluated at that moment, so
            // resolveClientUserId can throw from inside fetchConnections.
            rootScope.get<AutoflowRepository>(null) {
                parametersOf(FlowType.CONNECT, resolveClientUserId(), configurations, application)
            }
        }
    }

    /**
     * Listen to Connect flow events.
     */
    fun setConnectListener(onDapiConnectListener: OnDapiConnectListener) {
        Globals.mDapiConnectListener = onDapiConnectListener
    }

    fun fetchConnections(onSuccess: (connections: List<DapiConnection>) -> Unit, onFailure: (error: DapiError) -> Unit) {
        // Both callbacks are only forwarded, so which thread they run on is decided by the
        // repository, not here.
        repository.value.fetchConnectionsSingle(
            { connectionsList ->
                val connectionsToReturn: MutableList<DapiConnection> = mutableListOf()
                // Each connection gets its own copied sub-account list, so the repository's list
                // is not modified. For example, ids [a, null, b] come out as [a, b].
                connectionsList.forEach { connection: InternalDapiConnection ->
                    val subAccounts: MutableList<AccountsItem> = connection.subAccounts.toMutableList()
                    // Sub-accounts without an id are not handed out
                    subAccounts.removeAll { it.id == null }
                    // Fields are copied one-to-one in constructor order. A connection left with
                    // zero sub-accounts is still included.
                    connectionsToReturn.add(
                        DapiConnection(
                            connection.clientUserID,
                            connection.userID,
                            connection.bankID,
                            connection.swiftCode,
                            connection.country,
                            connection.shortBankName,
                            connection.fullBankName,
                            subAccounts,
                            connection.coolDownPeriod,
                            connection.isCreateBeneficiaryRequired,
                            connection.pendingBeneficiaries,
                            connection.validators
                        )
                    )
                }
                // Called once with the whole mapped list, which is empty if the repository
                // returned no connections.
                onSuccess(connectionsToReturn)
            },
            { onFailure(it) }
        )
    }

    /**
     * Finish DAPI Connect Component.
     */
    fun finish() {
        try {
            if (finishListener != null) {
                // As in the AutoFlow client, the no-listener case and an exception from onFinish
                // log the same message.
                finishListener?.onFinish()
            } else {
                Log.e("DapiError", "Connect component is not alive")
            }
        } catch (e: Exception) {
            Log.e("DapiError", "Connect component is not alive")
        }
    }
}
