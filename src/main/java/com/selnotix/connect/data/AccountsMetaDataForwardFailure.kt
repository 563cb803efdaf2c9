/*
 * Forwards an accounts metadata error to the onFailure callback held by its request task.
 */
package com.selnotix.connect.data

import com.selnotix.connect.data.models.DapiError

internal class AccountsMetaDataForwardFailure(private val task: AccountsMetaDataRequestTask) : (DapiError) -> Unit {

    override fun invoke(error: DapiError) {
        task.onFailure(error)
    }

}
