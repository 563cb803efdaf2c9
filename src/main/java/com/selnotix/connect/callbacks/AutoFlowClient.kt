/*
 * Launches the AutoFlow activity in a new task, passing the configuration, the resolved client
 * user id, an optional account id and three amounts as intent extras. The caller can later close
 * it through a listener kept in the companion object. Until setFinishListener has been called,
 * finish only logs an error. Transfer events go to a global listener slot that setTransferListener
 * fills.
 */
package com.selnotix.connect.callbacks

import android.app.Application
import android.content.Intent
import android.util.Log
import com.selnotix.connect.components.autoflow.ui.DapiAutoFlowActivity
import com.selnotix.connect.core.callbacks.OnDapiTransferListener
import com.selnotix.connect.data.models.DapiConfigurations
import com.selnotix.connect.utils.Globals

class AutoFlowClient {

    interface AutoFlowFinishListener {
        fun onFinish()
    }

    companion object {
        /**
         * Shared by every AutoFlowClient instance and holds one listener at a time. A later
         * setFinishListener call replaces the earlier one, and nothing here clears it.
         */
        private var finishListener: AutoFlowFinishListener? = null

        /**
         * SDK internals use this to set a listener for finishing AutoFlowActivity
         */
        fun setFinishListener(finishAutoFlowActivityListener: AutoFlowFinishListener) {
            finishListener = finishAutoFlowActivityListener
        }
    }

    /**
     * DAPI AutoFlow Component.
     */
    fun start(
        application: Application,
        configurations: DapiConfigurations,
        clientUserID: String?,
        accountID: String?,
        requiredAmount: Int,
        maxAmount: Int,
        minAmount: Int
    ) {
        // Fails before any intent is built. The argument takes precedence, so a null argument is
        // accepted when the configuration carries an id.
        if (clientUserID == null && configurations.clientUserID == null) {
            throw IllegalStateException("You have to set a clientUserID")
        }
        val intent: Intent = Intent(
            application,
            DapiAutoFlowActivity::class.java
        ).also {
            // Required because the activity is started from an Application context rather than
            // from an Activity.
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            it.putExtra("CONFIG", configurations)
            // The check above is what keeps the !! from throwing when the argument is null.
            it.putExtra("CLIENT_USER_ID", clientUserID ?: configurations.clientUserID!!)
            it.putExtra("ACCOUNT_ID", accountID)
            // The three amounts are passed through as given, and their relative order is not
            // checked here.
            it.putExtra("AMOUNT", requiredAmount)
            it.putExtra("MAX_AMOUNT", maxAmount)
            it.putExtra("MIN_AMOUNT", minAmount)
        }

        application.startActivity(intent)
    }

    /**
     * Finish DAPI AutoFlow Component.
     */
    fun finish() {
        try {
            // A missing listener and a throwing onFinish produce the same log line, so the log
            // cannot tell the two apart.
            if (finishListener != null) {
                finishListener?.onFinish()
            } else {
                Log.e("DapiError", "AutoFlow component is not alive")
            }
        } catch (e: Exception) {
            Log.e("DapiError", "AutoFlow component is not alive")
        }
    }

    /**
     * Listen to Transfer flow events.
     */
    fun setTransferListener(onDapiTransferListener: OnDapiTransferListener) {
        // The global slot holds one listener, so the last one set wins for the whole SDK.
        Globals.mDapiTransferListener = onDapiTransferListener
    }
}
