/*
 * Routes a parsed create-beneficiary response by its status string. "done" goes straight to the
 * success callback. "user_input_required" hands the original request body, the branding map and
 * the server's input prompts to handleMFA. Any other status becomes a DapiError sent through the
 * processor's error handler. Whatever the branch, the request's user secret is then removed from
 * the running set and listen is called on the shared request queue.
 */
package com.selnotix.connect.data

import com.selnotix.connect.data.endpoint_models.CreateBeneficiary
import com.selnotix.connect.data.models.DapiError
import com.selnotix.connect.utils.helpers.JobName
import com.selnotix.connect.utils.helpers.handleMFA
import com.google.gson.Gson
import io.reactivex.functions.Consumer
import java.io.Serializable

internal class CreateBeneficiaryConsumer(
    private val processor: DataProcessor,
    private val body: HashMap<String, Any?>,
    private val mfaBody: HashMap<String, Any?>,
    private val onSuccess: (CreateBeneficiary) -> Unit,
    private val onFailure: (DapiError) -> Unit
) : Consumer<CreateBeneficiary> {
    override fun accept(it: CreateBeneficiary) {
        when (it.status) {
            "done" -> {
                onSuccess(it)
            }
            "user_input_required" -> {
                handleMFA(
                    processor.errorProcessor,
                    body,
                    mfaBody,
                    JobName.CREATE_BENEFICIARY.name,
                    it.userInputs as Serializable,
                    it.operationID,
                    it.hlAPIStep,
                    {
                        // The inner `it` shadows the response and is the raw JSON string from the
                        // MFA step, which Gson parses into a fresh CreateBeneficiary before it
                        // reaches the caller.
                        onSuccess(Gson().fromJson(it, CreateBeneficiary::class.java))
                    }
                ) {
                    processor.errorProcessor.returnErrorCallback(it, onFailure)
                }
            }
            else -> {
                val dapiError = DapiError(it.type, it.msg, it.operationID)
                processor.errorProcessor.returnErrorCallback(dapiError, onFailure)
            }
        }
        // The key removed is the same plain secret that the request task stored under
        // body["userSecret"].
        DataProcessor.runningRequestsUserSecrets.remove(body["userSecret"])
        DataProcessor.dapiRequestsQueue.listen()
    }
}
