package com.selnotix.connect.core.callbacks

import com.selnotix.connect.data.models.DapiBeneficiaryInfo
import com.selnotix.connect.data.models.DapiError

/**
 * Provides the result of the Dapi Connect flow.
 */
interface OnDapiConnectListener {

    /**
     * Beneficiary Info to be sent before any Beneficiary is saved.
     *
     * @param bankID The Account ID of the added beneficiary bank.
     * @param beneficiaryInfo Callback to be invoked with the info of the beneficiary.
     */
    fun setBeneficiaryInfoOnConnect(bankID: String, beneficiaryInfo: (beneficiaryInfo: DapiBeneficiaryInfo) -> Unit)

    /**
     * Triggered when the Dapi Connect Flow exits successfully.
     *
     * @param userID The userID generated/used in the Dapi Connect session.
     * @param bankID The short code of the bank that has been connected successfully.
     */
    fun onConnectionSuccessful(
        userID: String,
        bankID: String
    )

    /**
     * Triggered when the Dapi Connect Flow exits with an error.
     *
     * @param error The error incurred in the Dapi Connect Flow.
     * @param bankID The short code of the bank that has been connecting when the error occurred.
     */
    fun onConnectionFailure(
        error: DapiError,
        bankID: String
    )
}
