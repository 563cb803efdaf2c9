/*
 * Receives a GetTransactions result from an RxJava stream and routes it by its status string. A
 * "done" result goes straight to onSuccess. A "user_input_required" result passes the request body
 * and MFA body to handleMFA, along with the user inputs, operation ID and step. Any other status
 * becomes a DapiError that is sent through the error processor. After every branch, the request's
 * user secret is removed from the shared runningRequestsUserSecrets, and the shared
 * dapiRequestsQueue is told to listen again.
 */
package com.selnotix.connect.data

import com.selnotix.connect.data.endpoint_models.GetTransactions
import com.selnotix.connect.data.models.DapiError
import com.selnotix.connect.utils.helpers.JobName
import com.selnotix.connect.utils.helpers.handleMFA
import io.reactivex.functions.Consumer
import java.io.Serializable

internal class TransactionsCallConsumer<T>(
    private val dataProcessor: DataProcessor,
    private val body: HashMap<String, Any>,
    private val mfaBody: HashMap<String, Any>,
    private val onSuccess: (transactions: GetTransactions) -> Unit,
    private val onFailure: (dapiError: DapiError) -> Unit
) :
    Consumer<GetTransactions> {
    override fun accept(transactions: GetTransactions) {
        when (transactions.status) {
            "done" -> {
                onSuccess(transactions)
            }
            "user_input_required" -> {
                // The callbacks are wrapped in lambdas so that results from handleMFA reach this
                // consumer's own onSuccess and onFailure.
                handleMFA(
                    dataProcessor.errorProcessor,
                    body,
                    mfaBody,
                    JobName.GET_TRANSACTIONS.name,
                    transactions.userInputs as Serializable,
                    transactions.operationID,
                    transactions.hlAPIStep,
                    { onSuccess(it) },
                    { onFailure(it) }
                )
            }
            else -> {
                // The error is built from the response's type, message and operation ID.
                val dapiError =
                    DapiError(
                        transactions.type,
                        transactions.msg,
                        transactions.operationID
                    )
                dataProcessor.errorProcessor.returnErrorCallback(dapiError, onFailure)
            }
        }
        // Release this request's user secret and let the request queue continue
        DataProcessor.runningRequestsUserSecrets.remove(body["userSecret"])
        DataProcessor.dapiRequestsQueue.listen()
    }
}
