/*
 * Wraps a plain message in a DapiError of type LOCAL_STORE_ERROR with no operation ID and passes
 * it to the failure callback.
 */
package com.selnotix.connect.data

import com.selnotix.connect.data.models.DapiError

internal class LocalStoreErrorCallback(
    private val onFailure: (DapiError) -> Unit
) : (String) -> Unit {
    override fun invoke(message: String) {
        onFailure.invoke(DapiError("LOCAL_STORE_ERROR", message, null))
    }
}
