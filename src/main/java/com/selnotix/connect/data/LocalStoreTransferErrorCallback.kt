/*
 * Does the same for transfers: the message becomes a LOCAL_STORE_ERROR DapiError. It is reported
 * with the source account captured at construction, matching the two-argument transfer failure
 * signature.
 */
package com.selnotix.connect.data

import com.selnotix.connect.data.endpoint_models.Accounts
import com.selnotix.connect.data.models.DapiError

internal class LocalStoreTransferErrorCallback(
    private val onFailure: (Accounts.DapiAccount, DapiError) -> Unit,
    private val fromAccount: Accounts.DapiAccount
) : (String) -> Unit {
    override fun invoke(message: String) {
        onFailure.invoke(fromAccount, DapiError("LOCAL_STORE_ERROR", message, null))
    }
}
