package com.selnotix.connect.data

import com.selnotix.connect.data.endpoint_models.AccountsMetaData
import com.selnotix.connect.data.models.DapiError
import com.selnotix.connect.utils.helpers.JobName
import com.selnotix.connect.utils.helpers.handleMFA
import io.reactivex.functions.Consumer
import java.io.Serializable

/**
 * Unlike AccountsCallConsumer, this sets no refresh dates, keeps runningRequestsUserSecrets
 * unchanged and doesn't call the request queue.
 */
internal class AccountsMetaDataCallConsumer(val dataProcessor: DataProcessor,
                                            private val body: HashMap<String, Any?>,
                                            private val mfaBody: HashMap<String, Any?>,
                                            val onSuccess: (AccountsMetaData) -> Unit,
                                            val onFailure: (DapiError) -> Unit) : Consumer<AccountsMetaData> {

    /**
     * Statuses other than done and user_input_required become an error with the response's type,
     * msg and operationID.
     */
    override fun accept(it: AccountsMetaData) {//Success

        //        Check the status of the response
        //        If the status is done - invoke onSuccess and pass the results
        //        Else mfaRequired - invoke handleMFA and pass it the results,
        //        handleMFA - will invoke the mfa API and pass AccountsMetaDataResponseHandler as the consumer to return results back

        when (it.status) {
            "done" -> onSuccess(it)
            "user_input_required" -> handleMFA(dataProcessor.errorProcessor, body, mfaBody, JobName.ACCOUNT_META_DATA.name, it.userInputs as Serializable,
                    it.operationID, it.hlAPIStep, AccountsMetaDataResponseHandler(this), AccountsMetaDataMfaFailureHandler(this))
            else -> dataProcessor.errorProcessor.returnErrorCallback(DapiError(it.type, it.msg, it.operationID), onFailure)
        }
    }
}
