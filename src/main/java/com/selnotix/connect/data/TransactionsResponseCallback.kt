/*
 * Parses a JSON response string into GetTransactions with a fresh Gson and passes it to the owning
 * consumer's onSuccess.
 */
package com.selnotix.connect.data

import com.selnotix.connect.data.endpoint_models.GetTransactions
import com.google.gson.Gson

internal class TransactionsResponseCallback(private val consumer: TransactionsCallConsumer) :
    (String) -> Unit {
    override fun invoke(response: String) {
        consumer.onSuccess(Gson().fromJson(response, GetTransactions::class.java))
    }
}
