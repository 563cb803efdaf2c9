/*
 * Names the API calls the code can perform, one constant per operation.
 */
package com.selnotix.connect.utils

internal enum class ApiOperation {
    CREATE_TRANSFER,
    GET_IDENTITY,
    GET_ACCOUNTS,
    GET_BENEFICIARIES,
    GET_BALANCE,
    GET_TRANSACTIONS,
    ACCOUNT_META_DATA,
    CREATE_BENEFICIARY,
    GET_ALL_BALANCES,
    CREATE_TRANSFER_AUTOFLOW,
    CREATE_TRANSFER_TO_EXISTING_BENEFICIARY
}
