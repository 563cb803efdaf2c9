/*
 * Queues a request to fetch the accounts of one bank connection. The user secret is recovered by
 * AES-decrypting the stored value with a key derived from four connection fields, then decrypting
 * that through the keystore. The body is built with credentials, app identity, bank and the
 * configured getAccounts endpoint, and a separate MFA body holds bank branding. Both go into a
 * DapiRequest named GET_ACCOUNTS, built with named arguments so the parameters it does not set
 * keep their defaults, and the request is added to the shared queue.
 */
package com.selnotix.connect.data

import com.selnotix.connect.core.base.Dapi
import com.selnotix.connect.data.endpoint_models.Accounts
import com.selnotix.connect.data.models.DapiError
import com.selnotix.connect.data.models.DapiRequest
import com.selnotix.connect.data.models.InternalDapiConnection
import com.selnotix.connect.utils.crypto.ComputedKeyGenerator
import com.selnotix.connect.utils.crypto.aesDecrypt
import com.selnotix.connect.utils.crypto.keyStoreDecrypt
import com.selnotix.connect.utils.helpers.JobName
import com.selnotix.connect.utils.helpers.getExtraBody

internal class DataProcessorGetAccounts(
    private val connection: InternalDapiConnection,
    private val userSecret: String?,
    private val tokenID: String?,
    private val onSuccess: (Accounts) -> Unit,
    private val onFailure: (DapiError) -> Unit
) : (() -> Unit) {

    override fun invoke() {
        val key = ComputedKeyGenerator.generateKeyUsing(
            connection.accessCode,
            connection.userID,
            connection.bankID,
            connection.connectionID
        )
        // Force-unwrapping means a null derived key or a missing stored secret throws before
        // anything is queued.
        val decUserSecret = aesDecrypt(key!!, userSecret!!)
        val body = HashMap<String, Any?>()
        val cleanUserSecret = keyStoreDecrypt(Dapi.application!!, decUserSecret)
        body["userSecret"] = cleanUserSecret
        body["tokenID"] = tokenID
        body["userID"] = connection.userID
        body["appKey"] = Dapi.appKey!!
        body["bundleID"] = Dapi.application!!.packageName
        body["bankID"] = connection.bankID
        body["sync"] = true
        body["UserExtraBody"] = Dapi.configurations.endpoints.getAccounts.getExtraBody()
        body["action"] = Dapi.configurations.endpoints.getAccounts
        val mfaBody = HashMap<String, Any?>()
        mfaBody["fullLogo"] = connection.fullLogo
        mfaBody["primaryColor"] = connection.primaryColor
        mfaBody["secondaryColor"] = connection.secondaryColor
        mfaBody["shortBankName"] = connection.bankShortName

        val request = DapiRequest(
            name = JobName.GET_ACCOUNTS,
            userSecret = cleanUserSecret!!,
            connection = connection,
            body = body,
            mfaBody = mfaBody,
            onSuccess = onSuccess,
            onFailure = onFailure
        )

        DataProcessor.dapiRequestsQueue.add(request)
    }
}
