/*
 * Wraps a local-store failure message in a LOCAL_STORE_ERROR DapiError with a null operation ID
 * and calls onFailure directly, not through an error processor.
 */
package com.selnotix.connect.data

import com.selnotix.connect.data.models.DapiError

internal class TransactionsLocalStoreErrorCallback(private val onFailure: (error: DapiError) -> Unit) :
    (String) -> Unit {
    override fun invoke(message: String) {
        onFailure(DapiError("LOCAL_STORE_ERROR", message, null))
    }
}
