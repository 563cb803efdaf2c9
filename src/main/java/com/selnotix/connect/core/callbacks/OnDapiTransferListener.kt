package com.selnotix.connect.core.callbacks

import com.selnotix.connect.data.endpoint_models.Accounts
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

    /**
     * Triggered on the pay screens (DapiAccountsActivity, DapiNumPadActivity) before a transfer is created.
     *
     * @param amount The amount to be transferred.
     * @param senderAccount The account chosen as the source of funds.
     */
    fun willTransferAmount(amount: Double, senderAccount: Accounts.DapiAccount)

    /**
     * Triggered on the pay screens when the transfer succeeds.
     *
     * @param senderAccount The account the amount was sent from.
     * @param amount The amount that is transferred.
     * @param reference The reference of the transfer, if the server gives one.
     */
    fun onTransferSuccess(senderAccount: Accounts.DapiAccount, amount: Double, reference: String?)

    /**
     * Triggered on the pay screens when the transfer fails.
     *
     * @param senderAccount The account the transfer was made from.
     * @param error The error incurred in the transfer.
     */
    fun onTransferFailure(senderAccount: Accounts.DapiAccount, error: DapiError)

    /**
     * Triggered when a pay screen is closed without a result.
     */
    fun onUiDismissed()
}
