/*
 * Holds the relative request paths for each remote operation, each defaulting to a constant in the
 * companion object, so a caller overrides only the paths it needs.
 */
package com.selnotix.connect.data.models

import java.io.Serializable

data class DapiEndpoints @JvmOverloads constructor(
    var getIdentity: String = GET_IDENTITY_ENDPOINT,
    var getAccounts: String = GET_ACCOUNTS_ENDPOINT,
    var getBalance: String = GET_BALANCE_ENDPOINT,
    var getTransactions: String = GET_TRANSACTIONS_ENDPOINT,
    var accountMetaData: String = ACCOUNT_META_DATA_ENDPOINT,
    var createTransfer: String = CREATE_TRANSFER_ENDPOINT,
    var createBeneficiary: String = CREATE_BENEFICIARY_ENDPOINT,
    var getBeneficiaries: String = GET_BENEFICIARIES_ENDPOINT,
    var delinkUser: String = DELINK_USER_ENDPOINT
) : Serializable {

    companion object {
        const val GET_IDENTITY_ENDPOINT = "v1/data/identity/get"
        const val GET_ACCOUNTS_ENDPOINT = "v1/data/accounts/get"
        const val GET_BALANCE_ENDPOINT = "v1/data/balance/get"
        const val GET_TRANSACTIONS_ENDPOINT = "v1/data/transactions/get"
        const val GET_BENEFICIARIES_ENDPOINT = "v1/payment/beneficiaries/get"
        const val ACCOUNT_META_DATA_ENDPOINT = "v1/metadata/accounts/get"
        const val CREATE_TRANSFER_ENDPOINT = "v1/payment/transfer/create"
        const val CREATE_BENEFICIARY_ENDPOINT = "v1/payment/beneficiaries/create"
        const val DELINK_USER_ENDPOINT = "v1/Users/DelinkUser"
    }
}
