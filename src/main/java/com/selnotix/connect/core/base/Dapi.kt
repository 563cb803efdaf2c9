/*
 * Dapi is a single shared entry point that holds the SDK's state (started flag, application, key,
 * client user ID, configurations and listeners) and hands each public call to DapiProcessor. A
 * standalone Koin container built from sdkModule supplies dependencies, and its koin is passed
 * along with start and getConnections. The Connect listener is not stored here but in Globals, so
 * the property and Globals always agree.
 */
package com.selnotix.connect.core.base

import android.app.Application
import androidx.annotation.Keep
import com.selnotix.connect.core.callbacks.OnDapiConnectListener
import com.selnotix.connect.core.callbacks.OnDapiTransferListener
import com.selnotix.connect.core.enums.DapiEnvironment
import com.selnotix.connect.data.endpoint_models.SdkVariables
import com.selnotix.connect.data.models.DapiConfigurations
import com.selnotix.connect.data.models.DapiConnection
import com.selnotix.connect.data.models.DapiError
import com.selnotix.connect.di.sdkModule
import com.selnotix.connect.utils.Globals
import org.koin.dsl.koinApplication

object Dapi {

    /*-------------------*/
    /*  SDK Variables    */
    /*-------------------*/
    @Keep
    @JvmStatic
    var isStarted = false
        /**
         * Callers outside the module can read the flag but not change it.
         */
        internal set

    @Keep
    internal var application: Application? = null

    @Keep
    internal var appKey: String? = null

    @Keep
    @JvmStatic
    var clientUserID: String? = null

    /**
     * Until something replaces it, the value is this default using the sandbox environment and an
     * empty list.
     */
    @Keep
    @JvmStatic
    var configurations: DapiConfigurations = DapiConfigurations("", "", DapiEnvironment.SANDBOX, listOf())

    /**
     * The property has no backing field, so the Keep annotation is placed on the getter and setter
     * themselves.
     */
    @get:Keep @set:Keep
    @JvmStatic
    var connectListener: OnDapiConnectListener?
        // The Connect screen tells the listener held in Globals, so this name stands for that one.
        get() = Globals.mDapiConnectListener
        set(value) {
            Globals.mDapiConnectListener = value
        }

    @Keep
    @JvmStatic
    var transferListener: OnDapiTransferListener? = null

    /*-------------------*/
    /*  SDK Variables    */
    /*-------------------*/


    /*-------------------------*/
    /*     DI Dependencies     */
    /*-------------------------*/
    @Keep
    internal var sdkVariables: SdkVariables? = null

    /**
     * This container is created once, when the object is first used, and is never registered as
     * the global Koin instance.
     */
    @Keep
    private val koinApp = koinApplication {
        modules(sdkModule)
    }

    @Keep
    internal var koin = koinApp.koin

    /*-------------------------*/
    /*     DI Dependencies     */
    /*-------------------------*/


    // This method should be the first method called from the host app in order to initialize the DAPI Connect SDK
    @JvmStatic
    @Keep
    @JvmOverloads
    fun start(
        application: Application,
        appKey: String,
        clientUserID: String? = null,
        configurations: DapiConfigurations? = null,
        onSuccess: () -> Unit,
        onFailure: (DapiError) -> Unit
    ) = DapiProcessor.start(
        koin = koin,
        application = application,
        appKey = appKey,
        clientUserID = clientUserID,
        configurations = configurations,
        onSuccess = onSuccess,
        onFailure = onFailure
    )

    @JvmStatic
    @Keep
    fun presentConnect() = DapiProcessor.presentConnect()

    @JvmStatic
    @Keep
    fun dismissConnect() = DapiProcessor.dismissConnect()

    /**
     * Like start, this call takes the SDK's own koin, so it reads from the same container that
     * start used.
     */
    @JvmStatic
    @Keep
    fun getConnections(
        onSuccess: (List<DapiConnection>) -> Unit,
        onFailure: (DapiError) -> Unit
    ) = DapiProcessor.getConnections(
        koin = koin,
        onSuccess = onSuccess,
        onFailure = onFailure
    )
}
