/*
 * Sends an MFA failure from a getAccounts call through the error processor to the consumer's
 * onFailure callback.
 */
package com.selnotix.connect.data

import com.selnotix.connect.data.models.DapiError

internal class AccountsMfaFailureHandler(private val consumer: AccountsCallConsumer) : (DapiError) -> Unit {

    override fun invoke(dapiError: DapiError) {
        consumer.dataProcessor.errorProcessor.returnErrorCallback(dapiError, consumer.onFailure)
    }
}
