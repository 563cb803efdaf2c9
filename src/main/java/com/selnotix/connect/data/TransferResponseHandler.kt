/*
 * Parses the raw JSON response string into CreateTransfer with Gson and passes the result to the
 * consumer's success callback. Malformed JSON makes Gson throw JsonSyntaxException instead.
 */
package com.selnotix.connect.data

import com.selnotix.connect.data.endpoint_models.CreateTransfer
import com.google.gson.Gson

internal class TransferResponseHandler(private val consumer: CreateTransferConsumer) :
    (String) -> Unit {
    override fun invoke(response: String) {
        consumer.onSuccess(
            Gson().fromJson(response, CreateTransfer::class.java)
        )
    }
}
