/*
 * Forwards an error from the transfer flow to the consumer's processor error handler. The handler
 * receives the consumer's own failure callback, so the error reaches the same callback as the
 * consumer's other failures.
 */
package com.selnotix.connect.data

import com.selnotix.connect.data.models.DapiError

internal class TransferErrorHandler(private val consumer: CreateTransferConsumer) :
    (DapiError) -> Unit {
    override fun invoke(dapiError: DapiError) {
        consumer.processor.errorProcessor.returnErrorCallback(dapiError, consumer.onFailure)
    }
}
