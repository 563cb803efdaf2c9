/*
 * Takes a CreateTransfer response and routes it by its status string. "done" goes to onSuccess.
 * "user_input_required" hands the request body, the MFA display data, the response's user inputs,
 * operation ID and step to the error processor's MFA handler, together with callbacks built from
 * this consumer. Any other status is turned into a DapiError and sent through the error processor
 * to onFailure. Whichever branch runs, the user's secret is then cleared from the running set and
 * the shared queue is told to listen.
 */
package com.selnotix.connect.data

import com.selnotix.connect.data.endpoint_models.CreateTransfer
import com.selnotix.connect.data.models.DapiError
import com.selnotix.connect.utils.helpers.JobName
import com.selnotix.connect.utils.helpers.handleMFA
import io.reactivex.functions.Consumer
import java.io.Serializable

internal class DataProcessorCreateTransferCall<T>(
    private val processor: DataProcessor,
    private val body: HashMap<String, Any?>,
    private val mfaBody: HashMap<String, Any?>,
    private val onSuccess: ((CreateTransfer) -> Unit),
    private val onFailure: ((DapiError) -> Unit),
) : Consumer<CreateTransfer> {


    override fun accept(it: CreateTransfer) {

        // The match is exact and case-sensitive. A status with different casing or an unexpected
        // value lands in the error branch.
        when (it.status) {
            "done" -> {
                onSuccess(it)
            }
            "user_input_required" -> {


                // userInputs is cast to Serializable, so a value that does not implement it throws
                // ClassCastException before any MFA handling starts.
                processor.errorProcessor.handleMFA(
                    body,
                    mfaBody,
                    JobName.CREATE_TRANSFER_AUTOFLOW.name,
                    it.userInputs as Serializable,
                    it.operationID,
                    it.hlAPIStep,
                    mfaSuccessCallback(this),
                    mfaFailureCallback(this)
                )

            }
            else -> {
                val error = DapiError(
                    it.type,
                    it.msg,
                    it.operationID,
                    coolDownPeriod = it.coolDownPeriod
                )
                processor.errorProcessor.returnErrorCallback(
                    error,
                    onFailure
                )
            }
        }
        // Free this user's slot and let the queue pick up the next request
        DataProcessor.runningRequestsUserSecrets.remove(body["userSecret"])
        DataProcessor.dapiRequestsQueue.listen()

    }
}
