/*
 * Adapts a local store failure message into the transfer failure callback as a LOCAL_STORE_ERROR
 * DapiError, with the source account and a null third argument.
 */
package com.selnotix.connect.data

import com.selnotix.connect.data.endpoint_models.Accounts
import com.selnotix.connect.data.models.DapiError

internal class DataProcessorCreateTransferToExistingBeneficiaryFailure(private val onFailure: (Accounts.DapiAccount?, DapiError) -> Unit, private val fromAccount: Accounts.DapiAccount) : ((String) -> Unit) {

    override fun invoke(message: String) {
        onFailure(fromAccount, DapiError("LOCAL_STORE_ERROR", message, null))
    }
}
