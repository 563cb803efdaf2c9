package com.selnotix.connect.core.callbacks

import com.selnotix.connect.data.endpoint_models.AccountsItem
import com.selnotix.connect.data.models.DapiBeneficiaryInfo
import com.selnotix.connect.data.models.DapiError

/**
 * Provides the result of the Auto-Flow Transfer flow.
 */
interface OnDapiTransferListener {

    /**
     * Beneficiary Info to be sent before any Beneficiary is saved.
     *
     * @param bankID The Account ID of the added beneficiary bank.
     * @param beneficiaryInfo Callback to be invoked with the info of the beneficiary.
     */
    fun setBeneficiaryInfoOnAutoFlow(bankID: String, beneficiaryInfo: (beneficiaryInfo: DapiBeneficiaryInfo) -> Unit)

    /**
     * Provides pre-transfer callback with amount and sender account.
     *
     * @param amount The amount to be transferred.
     * @param senderAccount The sender account details.
     */
    fun preAutoFlowTransfer(amount: Double, senderAccount: AccountsItem)

    /**
     * Triggered when the Auto-Flow Flow exits successfully.
     *
     * @param amount The amount that is transferred in the transaction.
     * @param recipientAccountID The ID of the recipient account.
     * @param senderAccount The DAPI account that is chosen as the source of funds in the transaction.
     * @param jobID The Job ID of the transaction.
     */
    fun onAutoFlowSuccessful(
        amount: Double,
        senderAccount: AccountsItem,
        recipientAccountID: String?,
        jobID: String
    )

    /**
     * Triggered when the Auto-Flow Flow exits with an error.
     *
     * @param error The error incurred in the transaction.
     * @param senderAccount The DAPI account that is chosen as the source of funds in the transaction.
     * @param recipientAccountID The ID of the recipient account.
     */
    fun onAutoFlowFailure(error: DapiError, senderAccount: AccountsItem, recipientAccountID: String?)
}
