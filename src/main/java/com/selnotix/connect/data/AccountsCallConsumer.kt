package com.selnotix.connect.data

import com.selnotix.connect.data.endpoint_models.Accounts
import com.selnotix.connect.data.models.DapiError
import com.selnotix.connect.utils.helpers.JobName
import com.selnotix.connect.utils.helpers.getCurrentDate
import com.selnotix.connect.utils.helpers.handleMFA
import io.reactivex.functions.Consumer
import java.io.Serializable

/*
*  Consumer class to consume getAccounts response
* */
internal class AccountsCallConsumer(val dataProcessor: DataProcessor,
                                    private val body: HashMap<String, Any?>,
                                    private val mfaBody: HashMap<String, Any?>,
                                    val onSuccess: (Accounts) -> Unit,
                                    val onFailure: (DapiError) -> Unit
) : Consumer<Accounts> {

    /*
    *   Observer emitter override, called when a success response is returned from the getAccounts API call
    * */
    override fun accept(it: Accounts) {//Success

        //        Check the status of the response
        //        If the status is done - invoke onSuccess and pass the results
        //        Else mfaRequired - invoke handleMFA and pass it the results,
        //        handleMFA - will invoke the mfa API and pass AccountsMfaSuccessHandler as the consumer to return results back

        when (it.status) {
            "done" -> {
                it.accounts.forEach { account ->
                    account.lastRefreshedDate = getCurrentDate()
                }
                onSuccess(it)
            }
            "user_input_required" -> {
                // userInputs is cast to Serializable, and a value that isn't Serializable throws
                // ClassCastException here.
                handleMFA(dataProcessor.errorProcessor, body, mfaBody, JobName.GET_ACCOUNTS.name, it.userInputs as Serializable,
                        it.operationID, it.hlAPIStep, AccountsMfaSuccessHandler(this), AccountsMfaFailureHandler(this))
            }
            else -> {
                // Any status other than done or user_input_required becomes an error carrying the
                // response's type, msg and operationID.
                dataProcessor.errorProcessor.returnErrorCallback(DapiError(it.type, it.msg, it.operationID), onFailure)
            }
        }

        // Runs for every status, including the MFA branch once handleMFA returns, so the secret is
        // released on every path.
        DataProcessor.runningRequestsUserSecrets.remove(body["userSecret"])/*Remove the finished request data from runningRequestsUserSecrets list*/
        // Comes after the removal so a queued request with the same user secret is no longer seen
        // as running.
        DataProcessor.dapiRequestsQueue.listen()/*Ask the requestsQueue for other pending requests, if available with the currentUserSecret -> proceed with it*/
    }
}
