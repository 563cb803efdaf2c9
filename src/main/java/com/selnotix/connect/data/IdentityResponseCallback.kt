/*
 * Parses a JSON response string into an Identity with a fresh Gson and passes the result to the
 * consumer's onSuccess.
 */
package com.selnotix.connect.data

import com.selnotix.connect.data.endpoint_models.Identity
import com.google.gson.Gson

internal class IdentityResponseCallback(private val consumer: IdentityCallConsumer) :
    (String) -> Unit {
    override fun invoke(response: String) {
        consumer.onSuccess(Gson().fromJson(response, Identity::class.java))
    }
}
