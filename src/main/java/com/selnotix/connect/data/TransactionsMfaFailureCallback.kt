/*
 * Forwards an MFA failure on a transactions request to the consumer's onFailure through the
 * consumer's processor's error processor.
 */
package com.selnotix.connect.data

import com.selnotix.connect.data.models.DapiError

internal class TransactionsMfaFailureCallback(private val consumer: TransactionsCallConsumer) :
    (DapiError) -> Unit {
    override fun invoke(dapiError: DapiError) {
        consumer.processor.errorProcessor.returnErrorCallback(dapiError, consumer.onFailure)
    }

}
