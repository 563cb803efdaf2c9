/*
 * Handles one identity response according to its status string. A "done" response goes to
 * onSuccess. A "user_input_required" response starts an MFA round via handleMFA under the
 * GET_IDENTITY job name, with callbacks that wrap this consumer. Any other status becomes a
 * DapiError built from the response's type, msg and operationID and is sent through the error
 * processor. After every branch, the user secret leaves the running set and the queue listens
 * again.
 */
package com.selnotix.connect.data

import com.selnotix.connect.data.endpoint_models.Identity
import com.selnotix.connect.data.models.DapiError
import com.selnotix.connect.utils.helpers.JobName
import com.selnotix.connect.utils.helpers.handleMFA
import io.reactivex.functions.Consumer
import java.io.Serializable

/**
 * processor, onSuccess and onFailure are public because the identity callbacks read them from this
 * instance.
 */
internal class IdentityCallConsumer(
    val processor: DataProcessor,
    val body: HashMap<String, Any>,
    val mfaBody: HashMap<String, Any?>,
    val onSuccess: (identityResponse: Identity) -> Unit,
    val onFailure: (error: DapiError) -> Unit
) :
    Consumer<Identity> {
    override fun accept(it: Identity) {
        when (it.status) {
            "done" -> {
                onSuccess(it)
            }
            "user_input_required" -> {
                handleMFA(
                    processor.errorProcessor,
                    body,
                    mfaBody,
                    JobName.GET_IDENTITY.name,
                    it.userInputs as Serializable,
                    it.operationID,
                    it.hlAPIStep,
                    IdentityResponseCallback(this),
                    IdentityMfaFailureCallback(this)
                )
            }
            else -> {
                val error = DapiError(it.type, it.msg, it.operationID)
                processor.errorProcessor.returnErrorCallback(error, onFailure)
            }
        }
        // The request is finished, so the next queued request may run
        DataProcessor.runningRequestsUserSecrets.remove(body["userSecret"])
        DataProcessor.dapiRequestsQueue.listen()
    }
}
