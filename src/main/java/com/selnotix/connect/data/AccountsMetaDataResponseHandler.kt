/*
 * Parses the raw JSON string returned after MFA into AccountsMetaData with Gson and hands it to
 * the consumer's onSuccess.
 */
package com.selnotix.connect.data

import com.selnotix.connect.data.endpoint_models.AccountsMetaData
import com.google.gson.Gson

internal class AccountsMetaDataResponseHandler(private val consumer: AccountsMetaDataCallConsumer) : (String) -> Unit {

    override fun invoke(response: String) {
        consumer.onSuccess(Gson().fromJson(response, AccountsMetaData::class.java))
    }
}
