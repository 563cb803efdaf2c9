/*
 * Builds and enqueues a get-identity request when invoked. The plain user secret is recovered in
 * two steps: an AES decrypt with a key computed from the connection, then a keystore decrypt. The
 * request body is filled from the connection, the app settings and the configured endpoint, and
 * the bank's display fields are gathered into a separate map. A GET_IDENTITY DapiRequest is then
 * added to the shared queue; nothing is sent from here.
 */
package com.selnotix.connect.data

import com.selnotix.connect.core.base.Dapi
import com.selnotix.connect.data.endpoint_models.Identity
import com.selnotix.connect.data.models.DapiError
import com.selnotix.connect.data.models.DapiRequest
import com.selnotix.connect.data.models.InternalDapiConnection
import com.selnotix.connect.utils.crypto.ComputedKeyGenerator
import com.selnotix.connect.utils.crypto.aesDecrypt
import com.selnotix.connect.utils.crypto.keyStoreDecrypt
import com.selnotix.connect.utils.helpers.JobName
import com.selnotix.connect.utils.helpers.getExtraBody

internal class IdentityRequestAction(
    private val connection: InternalDapiConnection,
    private val userSecret: String?,
    private val tokenID: String,
    private val onSuccess: (identityResponse: Identity) -> Unit,
    private val onFailure: (error: DapiError) -> Unit
) : () -> Unit {
    override fun invoke() {
        // The stored user secret is AES-encrypted with a key derived from the connection
        val dataKey = ComputedKeyGenerator.generateKeyUsing(
            connection.accessCode,
            connection.userID,
            connection.bankID,
            connection.connectionID
        )
        // Both the computed key and userSecret must be non-null; if either is null, a
        // NullPointerException is thrown here, before any request is queued.
        val decryptedUSD = aesDecrypt(dataKey!!, userSecret!!)

        val body = hashMapOf<String, Any?>()

        val cleanUserSecret = keyStoreDecrypt(Dapi.application!!, decryptedUSD)
        // The call consumers remove body["userSecret"] from the running set once a response
        // arrives, so this key name has to stay in step with them.
        body["userSecret"] = cleanUserSecret
        body["tokenID"] = tokenID
        body["userID"] = connection.userID
        body["appKey"] = Dapi.appKey!!
        body["bundleID"] = Dapi.application!!.packageName

        body["bankID"] = connection.bankID
        body["sync"] = true
        body["UserExtraBody"] = getExtraBody(Dapi.configurations.endpoints.getIdentity)
        body["action"] = Dapi.configurations.endpoints.getIdentity

        val mfaBody = hashMapOf<String, Any?>()
        mfaBody["fullLogo"] = connection.fullLogo
        mfaBody["primaryColor"] = connection.primaryColor
        mfaBody["secondaryColor"] = connection.secondaryColor
        mfaBody["shortBankName"] = connection.bankShortName

        DataProcessor.dapiRequestsQueue.add(
            DapiRequest(
                JobName.GET_IDENTITY,
                cleanUserSecret!!,
                connection, body, mfaBody,
                onSuccess, onFailure
            )
        )
    }

}
