/*
 * Passes a successful accounts metadata result straight on to the onSuccess callback of its
 * request task.
 */
package com.selnotix.connect.data

import com.selnotix.connect.data.endpoint_models.AccountsMetaData

internal class AccountsMetaDataForwardSuccess(private val task: AccountsMetaDataRequestTask) : (AccountsMetaData) -> Unit {

    override fun invoke(metaData: AccountsMetaData) {
        task.onSuccess(metaData)
    }
}
