/*
 * Prepares a transfer request the same way as beneficiary creation and queues it instead of
 * sending it. The stored secret is decrypted in two layers with a key derived from the connection.
 * The request body gets the sender account, the amount, the remark and an optional beneficiary
 * map. The DapiRequest is tagged CREATE_TRANSFER_AUTOFLOW and also carries the source account and
 * the roundOffDecimal amount, so the account-aware transfer callbacks can be called with them.
 */
package com.selnotix.connect.data

import com.selnotix.connect.core.base.Dapi
import com.selnotix.connect.data.endpoint_models.Accounts
import com.selnotix.connect.data.models.DapiBeneficiary
import com.selnotix.connect.data.models.DapiError
import com.selnotix.connect.data.models.DapiRequest
import com.selnotix.connect.data.models.InternalDapiConnection
import com.selnotix.connect.utils.crypto.ComputedKeyGenerator
import com.selnotix.connect.utils.crypto.aesDecrypt
import com.selnotix.connect.utils.crypto.keyStoreDecrypt
import com.selnotix.connect.utils.helpers.JobName
import com.selnotix.connect.utils.helpers.getExtraBody
import com.selnotix.connect.utils.helpers.roundOffDecimal
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

internal class CreateTransferTask(
    private val connection: InternalDapiConnection,
    private val userSecret: String?,
    private val tokenID: String,
    private val toBeneficiary: DapiBeneficiary?,
    private val fromAccount: Accounts.DapiAccount,
    private val amount: Double,
    private val remark: String,
    private val onSuccess: (Accounts.DapiAccount, Double, String?) -> Unit,
    private val onFailure: (Accounts.DapiAccount, DapiError) -> Unit
) : () -> Unit {

    override fun invoke() {
        sendRequest()
    }

    private fun sendRequest() {
        val key = ComputedKeyGenerator.generateKeyUsing(
            connection.accessCode,
            connection.userID,
            connection.bankID,
            connection.connectionID
        )!!
        // The stored secret is AES-encrypted with a per-connection key on top of the keystore encryption
        val decUserSecret = aesDecrypt(key, userSecret!!)
        val body = hashMapOf<String, Any?>().apply {
            val cleanUserSecret = Dapi.application!!.keyStoreDecrypt(decUserSecret)
            this["userSecret"] = cleanUserSecret
            this["tokenID"] = tokenID
            this["userID"] = connection.userID
            this["appKey"] = Dapi.appKey!!
            this["bundleID"] = Dapi.application!!.packageName
            this["bankID"] = connection.bankID
            // A null beneficiary leaves the key present with a null value. Otherwise a Gson round
            // trip turns the object into a mutable map, so the connection's own swift code can be
            // added as sendingSwiftCode. Gson skips null fields by default and reads numbers back
            // as Double.
            this["beneficiary"] = toBeneficiary?.let {
                val gson = Gson()
                val type = object : TypeToken<HashMap<String, Any>>() {}.type
                val jsonBeneficiary = gson.toJson(toBeneficiary)
                val beneficiaryMap = gson.fromJson<HashMap<String, Any>>(jsonBeneficiary, type)
                beneficiaryMap.apply {
                    put("sendingSwiftCode", connection.swiftCode)
                }
            }
            this["senderID"] = fromAccount.id
            // The DapiRequest below is given the same roundOffDecimal result, so the body and the
            // callbacks see one amount.
            this["amount"] = amount.roundOffDecimal()
            this["remark"] = remark
            this["sync"] = true
            this["UserExtraBody"] = getExtraBody(Dapi.configurations.endpoints.createTransfer)
            this["action"] = Dapi.configurations.endpoints.createTransfer
        }
        val mfaBody = hashMapOf<String, Any?>().apply {
            this["fullLogo"] = connection.fullLogo
            this["primaryColor"] = connection.primaryColor
            this["secondaryColor"] = connection.secondaryColor
            this["shortBankName"] = connection.bankShortName
        }
        // The cast throws if keystore decryption returned null, before the request reaches the
        // queue.
        val dapiRequest = DapiRequest(
            JobName.CREATE_TRANSFER_AUTOFLOW,
            body["userSecret"] as String,
            connection,
            body,
            mfaBody,
            null,
            null,
            onSuccess,
            onFailure,
            fromAccount,
            amount.roundOffDecimal()
        )
        DataProcessor.dapiRequestsQueue.add(dapiRequest)
    }
}
