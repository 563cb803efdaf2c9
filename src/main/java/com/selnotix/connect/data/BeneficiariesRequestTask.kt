/*
 * Builds the request body and MFA body for a get-beneficiaries call from a stored connection, then
 * queues it as a DapiRequest rather than calling right away. The stored secret is AES-decrypted
 * with a key derived from the connection, then decrypted through the keystore. That plain secret
 * goes into both the body and the queued request, and the success and failure callbacks travel
 * with the request.
 */
package com.selnotix.connect.data

import com.selnotix.connect.core.base.Dapi
import com.selnotix.connect.data.models.DapiError
import com.selnotix.connect.data.models.DapiRequest
import com.selnotix.connect.data.models.InternalDapiConnection
import com.selnotix.connect.utils.crypto.ComputedKeyGenerator
import com.selnotix.connect.utils.crypto.aesDecrypt
import com.selnotix.connect.utils.crypto.keyStoreDecrypt
import com.selnotix.connect.utils.helpers.JobName
import com.selnotix.connect.utils.helpers.getExtraBody

internal class BeneficiariesRequestTask(
        private val connection: InternalDapiConnection,
        private val userSecret: String?,
        private val tokenID: String,
        private val onSuccess: (Any) -> Unit,
        private val onFailure: (DapiError) -> Unit) : () -> Unit {

    override fun invoke() {
        val cryptoKey = ComputedKeyGenerator.generateKeyUsing(connection.accessCode, connection.userID,
                connection.bankID, connection.connectionID)
        val decryptedUserSecret = aesDecrypt(cryptoKey!!, userSecret!!)

        val body = HashMap<String, Any?>()

        // Kept in a variable because the same plain secret is also passed to DapiRequest below,
        // where the !! throws if keystore decryption gave null.
        val cleanUserSecret = keyStoreDecrypt(Dapi.application!!, decryptedUserSecret)
        body["userSecret"] = cleanUserSecret
        body["tokenID"] = tokenID
        body["userID"] = connection.userID
        body["appKey"] = Dapi.appKey!!
        body["bundleID"] = Dapi.application!!.packageName
        body["sync"] = true
        body["UserExtraBody"] = getExtraBody(Dapi.configurations.endpoints.getBeneficiaries)
        body["action"] = Dapi.configurations.endpoints.getBeneficiaries

        val mfaBody = HashMap<String, Any?>()

        mfaBody["fullLogo"] = connection.fullLogo
        mfaBody["primaryColor"] = connection.primaryColor
        mfaBody["secondaryColor"] = connection.secondaryColor
        mfaBody["shortBankName"] = connection.bankShortName

        val request = DapiRequest(JobName.GET_BENEFICIARIES, cleanUserSecret!!, connection, body, mfaBody, onSuccess, onFailure)

        // The queue decides when the request runs; nothing is sent from this method itself.
        DataProcessor.dapiRequestsQueue.add(request)
    }
}
