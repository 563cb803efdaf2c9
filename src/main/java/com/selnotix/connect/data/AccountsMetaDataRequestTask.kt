/*
 * Builds the request body and MFA body for an accounts metadata call from a stored connection, and
 * starts the call as soon as it is invoked. The stored user secret is unwrapped in two stages
 * before it goes into the body: first with an AES key derived from the connection, then through
 * the keystore. Results come back through forwarders to the onSuccess and onFailure held here.
 */
package com.selnotix.connect.data

import com.selnotix.connect.core.base.Dapi
import com.selnotix.connect.data.endpoint_models.AccountsMetaData
import com.selnotix.connect.data.models.DapiError
import com.selnotix.connect.data.models.InternalDapiConnection
import com.selnotix.connect.utils.crypto.ComputedKeyGenerator
import com.selnotix.connect.utils.crypto.aesDecrypt
import com.selnotix.connect.utils.crypto.keyStoreDecrypt
import com.selnotix.connect.utils.helpers.getExtraBody

/*
*   Builds the accounts metadata request body and performs the call
* */
internal class AccountsMetaDataRequestTask(private val dataProcessor: DataProcessor, private val connection: InternalDapiConnection, private val userSecret: String?,
                                           private val tokenID: String, val onSuccess: (AccountsMetaData) -> Unit, val onFailure: (DapiError) -> Unit) : () -> Unit {

    override fun invoke() {
        // The key is derived from the connection's access code, user ID, bank ID and connection
        // ID, so it matches only that connection; the !! below throws if no key is produced or the
        // secret is null.
        val cryptoKey = ComputedKeyGenerator.generateKeyUsing(connection.accessCode, connection.userID,
                connection.bankID, connection.connectionID)
        val decryptedUserSecret = aesDecrypt(cryptoKey!!, userSecret!!)

        val body = HashMap<String, Any?>()

        // The second decryption stage yields the plain secret that the API expects.
        body["userSecret"] = keyStoreDecrypt(Dapi.application!!, decryptedUserSecret)
        body["tokenID"] = tokenID
        body["userID"] = connection.userID
        body["appKey"] = Dapi.appKey!!
        body["bundleID"] = Dapi.application!!.packageName
        body["bankID"] = connection.bankID
        body["sync"] = true
        body["UserExtraBody"] = getExtraBody(Dapi.configurations.endpoints.accountsMetaData)
        body["action"] = Dapi.configurations.endpoints.accountsMetaData

        // The MFA body holds only the bank's logo, colours and short name, kept apart from the API
        // request body.
        val mfaBody = HashMap<String, Any?>()

        mfaBody["fullLogo"] = connection.fullLogo
        mfaBody["primaryColor"] = connection.primaryColor
        mfaBody["secondaryColor"] = connection.secondaryColor
        mfaBody["shortBankName"] = connection.bankShortName

        // This calls DataProcessor directly, unlike the beneficiaries task, which adds its request
        // to the queue.
        dataProcessor.getAccountsMetaDataCall(body, mfaBody, AccountsMetaDataForwardSuccess(this), AccountsMetaDataForwardFailure(this))
    }
}
