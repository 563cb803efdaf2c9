/*
 * Boots the SDK once and guards its public entry points, keeping app key, client user ID,
 * configurations, SDK variables and the started flag in the shared Dapi state. start chains
 * asynchronous DataProcessor calls: cached SDK variables first, then the stored connections, then
 * initSdk with the package name and every stored userID. getConnections turns stored connections
 * into public objects, while presentConnect and dismissConnect open and close the connect screen.
 * presentConnect and dismissConnect call doStartChecks, so they throw IllegalStateException unless
 * start has succeeded and a client user ID is set.
 */
package com.selnotix.connect.core.base

import android.app.Application
import android.content.Intent
import android.util.Log
import com.selnotix.connect.components.connect.ui.DapiConnectActivity
import com.selnotix.connect.data.DataProcessor
import com.selnotix.connect.data.models.DapiConfigurations
import com.selnotix.connect.data.models.DapiConnection
import com.selnotix.connect.data.models.DapiError
import org.koin.core.Koin

object DapiProcessor {

    /**
     * Assigned outside this object; dismissConnect calls it to close the connect screen, and while
     * it is null dismissConnect only logs an error.
     */
    var finishConnectActivityListener: FinishConnectActivityListener? = null

    /**
     * Starts Dapi */
    @JvmStatic
    fun start(
        koin: Koin,
        application: Application,
        appKey: String,
        clientUserID: String? = null,
        configurations: DapiConfigurations? = null,
        onSuccess: (() -> Unit)?,
        onFailure: ((DapiError) -> Unit)?
    ) {
        // Once a start has succeeded, a later call changes no Dapi state and only reports
        // DAPI_ALREADY_STARTED through onFailure.
        if (Dapi.isStarted) {

            // start may only be called once
            val msg = "Dapi#start must be called only once."
            val error = DapiError("DAPI_ALREADY_STARTED", msg, null)
            Log.e("DapiError", msg)
            onFailure?.invoke(error)
            return
        }

        // set app data
        Dapi.application = application
        Dapi.appKey = appKey
        Dapi.clientUserID = clientUserID

        // A null argument leaves whatever Dapi.configurations already holds.
        if (configurations != null)
            Dapi.configurations = configurations

        // get data processor
        val  dataProcessor by koin.inject<DataProcessor>()

        // check for callback is not fired twice
        var isCallbackFired = false

        // get sdk variables first
        dataProcessor.getSdkVariables(onSuccess = { sdkVariables ->

            // initialize variables
            if (sdkVariables.isNotEmpty()) {
                // Only the first cached entry is used; with an empty list nothing is reported here
                // and the outcome of initSdk decides success or failure.
                Dapi.sdkVariables = sdkVariables.first()
                isCallbackFired = true
                Dapi.isStarted = true
                onSuccess?.invoke()
            }

            // fetch all userIDs on-disk
            dataProcessor.getConnectionsOnce(onSuccess = { connections ->
                var userIDs = arrayOf<String>()
                for (conn in connections) {
                    // plus returns a new array each time, so two stored connections yield an array
                    // of their two userIDs, duplicates kept.
                    userIDs = userIDs.plus(conn.userID)
                }

                // get package name
                val packageName = application.packageName

                // initialize SDK
                dataProcessor.initSdk(
                    packageName,
                    userIDs,
                    onSuccess = { sdkVariables ->

                        // initialize variables
                        Dapi.sdkVariables = sdkVariables

                        // insert sdk variables
                        dataProcessor.insertSdkVariables(sdkVariables)

                        // send a callback if not send before
                        if (!isCallbackFired) {
                            // Reached only when no cached variables existed, so this is the first
                            // success reported.
                            Dapi.isStarted = true
                            onSuccess?.invoke()
                        }
                    },
                    onFailure = { error ->
                        if (!isCallbackFired) {
                            // If cached variables already made start succeed, this error is
                            // dropped and isStarted stays true.
                            Dapi.isStarted = false
                            onFailure?.invoke(error)
                        }
                    }
                )
            },
                onFailure = { error ->
                if (!isCallbackFired) {
                    // Loading stored connections failed; it is reported only if the cached path
                    // has not already succeeded.
                    Dapi.isStarted = false
                    onFailure?.invoke(error)
                }
            })
        },
            onFailure = { error ->
            onFailure?.invoke(error)
            Dapi.isStarted = false
        })
    }

    // Connections
    @JvmStatic
    fun getConnections(
        koin: Koin,
        onSuccess: (List<DapiConnection>) -> Unit,
        onFailure: (DapiError) -> Unit
    ) {
        // Checks only the user ID and application, not isStarted, so this works as soon as start
        // has set the app data.
        doConnectionsCheck()

        // get data processor
        val dataProcessor by koin.inject<DataProcessor>()

        dataProcessor.getConnectionsOnce({
            val connections = arrayListOf<DapiConnection>()

            // iterate over each connection, transforming it to a
            // public connection object
            for (intConnection in it) {
                // make a copy of accounts
                val filteredAccounts = intConnection.subAccounts.toMutableList()

                // remove all accounts without an id
                filteredAccounts.removeAll { acc -> acc.id == null }


                // create a public connection object
                val publicConnection = with(intConnection) {
                    DapiConnection(
                        clientUserID = clientUserID,
                        userID = userID,
                        bankID = bankID,
                        swiftCode = swiftCode,
                        country = country,
                        shortBankName = shortBankName,
                        fullBankName = fullBankName,
                        subAccounts = filteredAccounts,
                        coolDownPeriod = coolDownPeriod,
                        isCreateBeneficiaryRequired = isCreateBeneficiaryRequired,
                        pendingBeneficiaries = pendingBeneficiaries,
                        validators = validators
                    )
                }
                connections.add(publicConnection)
            }
            onSuccess(connections)
        }, {
            onFailure(it)
        })
    }

    /**
     * Presents the connect component */
    @JvmStatic
    fun presentConnect() {
        doStartChecks()

        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the Application
        // context rather than from an Activity.
        val intent = Intent(Dapi.application, DapiConnectActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The activity receives the configurations and client user ID as the extras CONFIG and
        // CLIENT_USER_ID.
        intent.putExtra("CONFIG", Dapi.configurations)
        intent.putExtra("CLIENT_USER_ID", Dapi.clientUserID)
        // doStartChecks has already checked that application is non-null, so the !! holds here.
        Dapi.application!!.startActivity(intent)
    }

    /**
     * Dismisses the connect component */
    @JvmStatic
    fun dismissConnect() {
        doStartChecks()

        // With no listener registered the call does nothing beyond logging, and it does not throw.
        if (finishConnectActivityListener != null)
            finishConnectActivityListener!!.finishActivity()
        else
            Log.e("DapiError", "Connect component is not alive")
    }

    // MARK: - Checks
    /**
     * Performs checks before presenting or performing any operations
     */
    fun doStartChecks() {

        // check for started
        check(Dapi.isStarted) { "DapiError: Dapi#start must be called" }

        // check for user id
        check(Dapi.clientUserID != null) { "DapiError: Dapi#clientUserID must NOT be null" }

        // check for application object
        check(Dapi.application != null) { "DapiError: Missing application object" }

        // check we have sdk variables
        check(Dapi.sdkVariables != null) {
            "Dapi hasn't started yet"
        }
    }

    /**
     * Performs checks before getting connections */
    fun doConnectionsCheck() {

        // check for user id
        check(Dapi.clientUserID != null) { "DapiError: Dapi#clientUserID must NOT be null" }

        // check for application object
        check(Dapi.application != null) { "DapiError: Missing application object" }
    }

    /**
     * Implemented by whatever registers itself in finishConnectActivityListener; finishActivity is
     * invoked only from dismissConnect.
     */
    interface FinishConnectActivityListener {
        fun finishActivity()
    }
}
