/*
 * Holds one set of ids and configurations and hands them to six sub-clients: data, payment,
 * metadata, auth, connect and auto flow. Changing userID, clientUserID or the configurations
 * rebuilds all six through reset, then notifies onConfigurationsChangedListener. Each constructed
 * instance is kept in a companion list, and instance returns the first one. The companion also
 * owns a Koin application built from dapiModule, while release clears the disposables
 * AutoflowRepository keeps for three flow types plus its external subscriptions.
 */
package com.selnotix.connect.core.base

import android.app.Application
import com.selnotix.connect.callbacks.ConfigurationListener
import com.selnotix.connect.data.models.DapiConfigurations
import com.selnotix.connect.di.dapiModule
import com.selnotix.connect.domain.AutoflowRepository
import com.selnotix.connect.utils.FlowType
import org.koin.core.Koin
import org.koin.core.KoinApplication
import org.koin.dsl.koinApplication

class DapiClient(
    private val application: Application,
    private var dapiConfigurations: DapiConfigurations
) {
    /**
     * Assigning any value, even the same one, rebuilds every sub-client; references taken earlier
     * from data, auth and the others keep the old ids.
     */
    var userID: String? = null
        set(value) {
            field = value
            reset()
        }

    var clientUserID: String? = null
        set(value) {
            field = value
            reset()
        }

    fun setConfigurations(configurations: DapiConfigurations) {
        dapiConfigurations = configurations
        reset()
    }

    fun getConfigurations(): DapiConfigurations = dapiConfigurations

    /**
     * Called at the end of reset with the new configurations, after all sub-clients are replaced.
     */
    internal var onConfigurationsChangedListener: ConfigurationListener? = null

    /**
     * Runs while both ids are still null; a sub-client needs a clientUserID (its own or the
     * configurations') only when it is first called.
     */
    var data: DapiDataClient =
        DapiDataClient(
            application,
            dapiConfigurations,
            userID,
            clientUserID
        )
        private set

    var payment: DapiPaymentClient =
        DapiPaymentClient(
            application,
            dapiConfigurations,
            userID,
            clientUserID
        )
        private set

    var metadata: DapiMetaDataClient =
        DapiMetaDataClient(
            application,
            dapiConfigurations,
            userID,
            clientUserID
        )
        private set

    var auth: DapiAuthClient =
        DapiAuthClient(
            application,
            dapiConfigurations,
            userID,
            clientUserID
        )
        private set

    var connect: DapiConnect =
        DapiConnect(
            application,
            dapiConfigurations,
            userID,
            clientUserID
        )
        private set

    var autoFlow: DapiAutoFlow =
        DapiAutoFlow(
            application,
            dapiConfigurations,
            userID,
            clientUserID
        )
        private set

    /**
     * Every instance is added and never removed, so the first one constructed stays the one
     * returned by instance.
     */
    init {
        instanceList.add(this)
    }

    // Rebuilds every sub-client with the current ids and configurations
    private fun reset() {
        data = DapiDataClient(
            application,
            dapiConfigurations,
            userID,
            clientUserID
        )
        payment = DapiPaymentClient(
            application,
            dapiConfigurations,
            userID,
            clientUserID
        )
        metadata = DapiMetaDataClient(
            application,
            dapiConfigurations,
            userID,
            clientUserID
        )
        auth = DapiAuthClient(
            application,
            dapiConfigurations,
            userID,
            clientUserID
        )
        connect = DapiConnect(
            application,
            dapiConfigurations,
            userID,
            clientUserID
        )
        autoFlow = DapiAutoFlow(
            application,
            dapiConfigurations,
            userID,
            clientUserID
        )


        onConfigurationsChangedListener?.onConfigurationsReceived(dapiConfigurations)
    }

    /**
     * Leaves this instance in the companion list and its sub-clients in place.
     */
    fun release() {
        AutoflowRepository.getDisposablesFor(FlowType.CONNECT).clear()
        AutoflowRepository.getDisposablesFor(FlowType.AUTOFLOW).clear()
        AutoflowRepository.getDisposablesFor(FlowType.EXTERNAL).clear()
        AutoflowRepository.externalSubscriptions.clear()
    }

    companion object {
        private val instanceList = arrayListOf<DapiClient>()

        /**
         * Throws NoSuchElementException when no DapiClient has been constructed yet.
         */
        val instance: DapiClient
            get() = instanceList.first()

        val instances: List<DapiClient>
            get() = instanceList

        /**
         * koinApplication builds a Koin container without starting the global one, so dependencies
         * resolve through koin here; it is created once when the companion loads.
         */
        private val koinApp: KoinApplication = koinApplication { modules(dapiModule) }
        internal var koin: Koin = koinApp.koin
    }
}
