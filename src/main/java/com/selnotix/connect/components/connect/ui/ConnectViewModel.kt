/*
 * Connects a bank account through an injected AutoflowService and reports the outcome to the
 * connect UI. Koin builds a repository for the CONNECT flow from the client user ID,
 * configurations and application, then builds the session from that repository. connect hands
 * credentials and bank branding to the session. On either outcome it notifies the global connect
 * listener if one is set, posts the result to connectStatus and clears the disposables kept for
 * the CONNECT flow. Configurations that arrive later are written to both the repository and the
 * session's data manager.
 */
package com.selnotix.connect.components.connect.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import com.selnotix.connect.callbacks.ConfigurationListener
import com.selnotix.connect.data.models.DapiConfigurations
import com.selnotix.connect.data.models.DapiError
import com.selnotix.connect.di.KoinHost
import com.selnotix.connect.domain.AutoflowRepository
import com.selnotix.connect.domain.AutoflowService
import com.selnotix.connect.utils.FlowType
import com.selnotix.connect.utils.Globals
import com.selnotix.connect.utils.resource.EventLiveData
import org.koin.core.parameter.parametersOf

internal class ConnectViewModel(
    application: Application,
    clientUserID: String,
    configurations: DapiConfigurations
) : AndroidViewModel(application), KoinHost, ConfigurationListener {

    /**
     * Lazily injected, so the repository is built on first use with these parameters in this
     * order.
     */
    private val repository: AutoflowRepository by getKoin().inject {
        parametersOf(
            FlowType.CONNECT,
            clientUserID,
            configurations,
            getApplication<Application>()
        )
    }
    /**
     * The session takes the repository as a parameter, so resolving the session also resolves the
     * repository.
     */
    private val session: AutoflowService by getKoin().inject {
        parametersOf(repository)
    }
    val connectStatus = EventLiveData<Boolean>()

    /**
     * Both targets are updated so the repository and the session's data manager hold the same
     * configurations.
     */
    override fun onConfigurationsReceived(configurations: DapiConfigurations) {
        repository.configurations =
            configurations
        session.dataManager.configurations = configurations
    }

    fun connect(
        connectionID: String,
        accessCode: String,
        tokenID: String,
        userSecret: String,
        userID: String,
        bankID: String,
        fullLogo: String,
        halfLogo: String,
        miniLogo: String,
        primaryColor: String,
        secondaryColor: String,
        shortBankName: String,
        fullBankName: String,
        context: Context
    ) {

        session.connect(
            connectionID,
            accessCode,
            tokenID,
            userSecret,
            userID,
            bankID,
            fullLogo,
            halfLogo,
            miniLogo,
            primaryColor,
            secondaryColor,
            shortBankName,
            fullBankName,
            context,
            {
                Globals.mDapiConnectListener?.onConnectionSuccessful(
                    userID,
                    bankID
                )
                // Observers of connectStatus receive true on success.
                connectStatus.postSuccess(true)
                // The CONNECT flow's disposables are cleared after the result is posted, both here
                // and in the failure branch.
                AutoflowRepository.getDisposablesFor(FlowType.CONNECT).clear()
            },
            { error: DapiError ->
                Globals.mDapiConnectListener?.onConnectionFailure(
                    error,
                    bankID
                )
                // Only the error's msg is kept, wrapped in a Throwable for observers.
                connectStatus.postFailure(Throwable(error.msg))
                AutoflowRepository.getDisposablesFor(FlowType.CONNECT).clear()
            }
        )
    }
}
