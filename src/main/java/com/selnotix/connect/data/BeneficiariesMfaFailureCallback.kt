/*
 * Sends an MFA failure for a beneficiaries request to the owning consumer's onFailure, by way of
 * its processor's error processor.
 */
package com.selnotix.connect.data

import com.selnotix.connect.data.models.DapiError

internal class BeneficiariesMfaFailureCallback(private val consumer: BeneficiariesCallConsumer) :
    (DapiError) -> Unit {
    override fun invoke(dapiError: DapiError) {
        consumer.processor.errorProcessor.returnErrorCallback(dapiError, consumer.onFailure)
    }

}
