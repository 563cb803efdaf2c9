/*
 * Builds a create-beneficiary request when invoked and queues it; nothing is sent directly here. A
 * per-connection key is derived from the connection's access code and IDs and used to AES-decrypt
 * the stored secret, and that result is keystore-decrypted to give the plain secret. The request
 * body combines app identity, the secret, the token, the beneficiary fields and the type. A
 * separate MFA map carries bank branding. Both maps and the callbacks are wrapped in a DapiRequest
 * tagged CREATE_BENEFICIARY and appended to DataProcessor's shared queue.
 */
package com.selnotix.connect.data

import com.selnotix.connect.core.base.Dapi
import com.selnotix.connect.data.endpoint_models.CreateBeneficiary
import com.selnotix.connect.data.models.DapiBeneficiary
import com.selnotix.connect.data.models.DapiError
import com.selnotix.connect.data.models.DapiRequest
import com.selnotix.connect.data.models.InternalDapiConnection
import com.selnotix.connect.utils.crypto.ComputedKeyGenerator
import com.selnotix.connect.utils.crypto.aesDecrypt
import com.selnotix.connect.utils.crypto.keyStoreDecrypt
import com.selnotix.connect.utils.helpers.JobName
import com.selnotix.connect.utils.helpers.getExtraBody
import java.util.Locale

internal class CreateBeneficiaryRequestTask(
    private val connection: InternalDapiConnection,
    private val userSecret: String?,
    private val tokenID: String,
    private val beneficiary: DapiBeneficiary,
    private val type: String,
    private val onSuccess: (CreateBeneficiary) -> Unit,
    private val onFailure: (DapiError) -> Unit
) : () -> Unit {
    override fun invoke() {
        sendRequest()
    }

    private fun sendRequest() {
        // A null key or a null userSecret throws a NullPointerException on the invoking thread
        // before anything is queued.
        val key = ComputedKeyGenerator.generateKeyUsing(
            connection.accessCode,
            connection.userID,
            connection.bankID,
            connection.connectionID
        )!!
        // The stored secret is AES-encrypted with a per-connection key on top of the keystore encryption
        val decUserSecret = aesDecrypt(key, userSecret!!)
        val body = hashMapOf<String, Any?>()
        val cleanUserSecret = Dapi.application!!.keyStoreDecrypt(decUserSecret)
        body["userID"] = connection.userID
        body["appKey"] = Dapi.appKey!!
        body["bundleID"] = Dapi.application!!.packageName
        // The same configured endpoint is passed to getExtraBody below, so the extra body always
        // matches this action.
        body["action"] = Dapi.configurations.endpoints.createBeneficiary
        body["userSecret"] = cleanUserSecret
        body["tokenID"] = tokenID
        body["address"] = beneficiary.address
        body["accountNumber"] = beneficiary.accountNumber
        body["name"] = beneficiary.name
        body["bankName"] = beneficiary.bankName
        body["swiftCode"] = beneficiary.swiftCode
        body["iban"] = beneficiary.iban
        body["phoneNumber"] = beneficiary.phoneNumber
        // Null stays null. The case mapping ignores the device locale.
        body["country"] = beneficiary.country?.toUpperCase(Locale.ROOT)
        body["branchAddress"] = beneficiary.branchAddress
        body["branchName"] = beneficiary.branchName
        body["type"] = type
        body["sync"] = true
        body["UserExtraBody"] = getExtraBody(Dapi.configurations.endpoints.createBeneficiary)
        // This map holds only display fields (logo, colours, short bank name), which the consumer
        // forwards to handleMFA if the bank asks for user input.
        val mfaBody = hashMapOf<String, Any?>()
        mfaBody["fullLogo"] = connection.fullLogo
        mfaBody["primaryColor"] = connection.primaryColor
        mfaBody["secondaryColor"] = connection.secondaryColor
        mfaBody["shortBankName"] = connection.bankShortName
        val dapiRequest = DapiRequest(
            JobName.CREATE_BENEFICIARY,
            cleanUserSecret!!,
            connection,
            body,
            mfaBody,
            onSuccess,
            onFailure
        )
        DataProcessor.dapiRequestsQueue.add(dapiRequest)
    }
}
