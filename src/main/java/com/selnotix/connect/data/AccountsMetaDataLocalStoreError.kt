/*
 * Turns a local store error message into a LOCAL_STORE_ERROR DapiError without operation ID for
 * onFailure.
 */
package com.selnotix.connect.data

import com.selnotix.connect.data.models.DapiError

internal class AccountsMetaDataLocalStoreError(private val onFailure: (DapiError) -> Unit) : (String) -> Unit {

    override fun invoke(message: String) {
        onFailure(DapiError("LOCAL_STORE_ERROR", message, null))
    }
}
