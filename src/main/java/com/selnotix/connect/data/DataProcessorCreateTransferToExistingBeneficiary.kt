/*
 * Prepares a transfer from one of the user's accounts to an already saved beneficiary. The stored
 * user secret is recovered in two steps: AES decryption with a key derived from four connection
 * fields, then keystore decryption using the application context. The result goes into the request
 * body, next to app identity, bank, sender, receiver, rounded amount and the configured endpoint.
 * The body, a separate MFA body of bank branding, the callbacks, the source account and the
 * rounded amount are wrapped in a DapiRequest and added to the shared queue, which does the
 * sending.
 */
package com.selnotix.connect.data

import com.selnotix.connect.core.base.Dapi
import com.selnotix.connect.data.endpoint_models.Accounts
import com.selnotix.connect.data.endpoint_models.CreateTransfer
import com.selnotix.connect.data.models.DapiError
import com.selnotix.connect.data.models.DapiRequest
import com.selnotix.connect.data.models.InternalDapiConnection
import com.selnotix.connect.utils.crypto.ComputedKeyGenerator
import com.selnotix.connect.utils.crypto.aesDecrypt
import com.selnotix.connect.utils.crypto.keyStoreDecrypt
import com.selnotix.connect.utils.helpers.JobName
import com.selnotix.connect.utils.helpers.getExtraBody
import com.selnotix.connect.utils.helpers.roundOffDecimal

internal class DataProcessorCreateTransferToExistingBeneficiary(
        private val connection: InternalDapiConnection,
        private val userSecret: String?,
        private val tokenID: String?,
        private val toBeneficiaryID: String?,
        private val fromAccount: Accounts.DapiAccount,
        private val amount: Double,
        private val remark: String?,
        private val onSuccess: (CreateTransfer, DapiRequest, InternalDapiConnection) -> Unit,
        private val onFailure: (Accounts.DapiAccount?, DapiError) -> Unit,
) : (() -> Unit) {

    override fun invoke() {
        val key = ComputedKeyGenerator.generateKeyUsing(connection.accessCode, connection.userID, connection.bankID, connection.connectionID)
        // Both key and userSecret are force-unwrapped, so a null derived key or missing stored
        // secret throws here, before any request is queued.
        val decUserSecret = aesDecrypt(key!!, userSecret!!)
        val body = HashMap<String, Any?>()
        val cleanUserSecret = keyStoreDecrypt(Dapi.application!!, decUserSecret)

        body["userSecret"] = cleanUserSecret
        body["tokenID"] = tokenID
        body["userID"] = connection.userID
        body["appKey"] = Dapi.appKey!!
        body["bundleID"] = Dapi.application!!.packageName
        body["bankID"] = connection.bankID
        body["receiverID"] = toBeneficiaryID
        body["senderID"] = fromAccount.id
        // The same rounded value is passed again as the last DapiRequest argument, so the body and
        // the request carry equal amounts.
        body["amount"] = amount.roundOffDecimal()
        body["remark"] = remark
        body["sync"] = true

        body["UserExtraBody"] = Dapi.configurations.endpoints.createTransferToExistingBeneficiary.getExtraBody()
        // The action is the configured endpoint itself, and its extra body comes from the same
        // endpoint object.
        body["action"] = Dapi.configurations.endpoints.createTransferToExistingBeneficiary

        val mfaBody = HashMap<String, Any?>()
        // mfaBody carries only the bank's logo, colours and short name for use during MFA.
        mfaBody["fullLogo"] = connection.fullLogo
        mfaBody["primaryColor"] = connection.primaryColor
        mfaBody["secondaryColor"] = connection.secondaryColor
        mfaBody["shortBankName"] = connection.bankShortName

        // The two nulls and the arguments after them are positional, so they must stay in
        // DapiRequest's declared parameter order after mfaBody.
        val request = DapiRequest(name = JobName.CREATE_TRANSFER_TO_EXISTING_BENEFICIARY,
                userSecret = cleanUserSecret!!,
                connection = connection,
                body = body,
                mfaBody = mfaBody,
                null,
                null,
                onSuccess,
                onFailure,
                this@DataProcessorCreateTransferToExistingBeneficiary.fromAccount,
                amount.roundOffDecimal())

        DataProcessor.dapiRequestsQueue.add(request)
    }
}
