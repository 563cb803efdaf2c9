package com.selnotix.connect.domain

import com.selnotix.connect.data.endpoint_models.GetBeneficiaries
import com.selnotix.connect.data.models.DapiError
import com.selnotix.connect.utils.ApiOperation
import com.google.gson.Gson
import io.reactivex.functions.Consumer
import java.io.Serializable

/**
 * A [Consumer] implementation for handling the response of the get-beneficiaries request.
 * It processes the resulting [GetBeneficiaries] object, checks for success or status,
 * and either launches the MFA activity or calls the [onSuccess] or [onError] callback.
 */
class BeneficiariesConsumer(
    private val repository: AutoflowRepository,
    private val requestBody: HashMap<String, Any>,
    private val endPointPath: String,
    private val mfaBody: HashMap<String, String>,
    private val onSuccess: ((GetBeneficiaries) -> Unit),
    private val onError: ((DapiError) -> Unit)
) : Consumer<GetBeneficiaries> {

    /**
     * Releases this request's user secret and resumes the pending queue before looking at the
     * result, so every outcome unblocks the next request.
     */
    override fun accept(it: GetBeneficiaries) {
        // the request for this user secret has finished
        (AutoflowRepository.activeUserSecrets as MutableCollection<Any?>).remove(requestBody["userSecret"])
        // This runs before any callback, so a callback that queues another request finds the queue
        // already listening.
        AutoflowRepository.pendingRequests.listen() // start listening for new requests

        if (it.success) {
            // A successful response can still need user input. The MFA screen's result is parsed
            // back through this same consumer.
            if (it.status == "user_input_required") {
                repository.launchMfaActivity(
                    endPointPath,
                    requestBody,
                    mfaBody["fullLogo"]!!,
                    mfaBody["primaryColor"]!!, mfaBody["secondaryColor"]!!,
                    ApiOperation.GET_BENEFICIARIES.name, mfaBody["shortBankName"]!!, it.userInputs as Serializable,
                    it.jobID,
                    { accept(Gson().fromJson(it, GetBeneficiaries::class.java)) },
                    {
                        // Here `it` is the MFA error, not the response. It takes the same failWith
                        // path as an API failure.
                        repository.failWith(it, onError)
                    }
                )
            } else {
                onSuccess(it)
            }
        } else {
            // A failed response is reported with code API_ERROR and the server's message.
            val error = DapiError(
                "API_ERROR",
                it.msg,
                repository.packageName
            )
            repository.failWith(error, onError)
        }
    }
}
