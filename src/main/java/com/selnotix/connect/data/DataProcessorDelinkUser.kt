/*
 * Delinks a user's bank connection. The stored user secret is decrypted in two steps, and the body
 * is built from app identity, bank and the configured delete endpoint. That body is sent through
 * the processor's delinkUserCall directly, without the request queue. The locally stored
 * connection for the user ID is deleted only in the remote success branch. onSuccess is called
 * from the repository's deletion callback, so it runs after that local deletion step.
 */
package com.selnotix.connect.data

import com.selnotix.connect.core.base.Dapi
import com.selnotix.connect.data.endpoint_models.DelinkUser
import com.selnotix.connect.data.models.DapiError
import com.selnotix.connect.data.models.InternalDapiConnection
import com.selnotix.connect.utils.crypto.ComputedKeyGenerator
import com.selnotix.connect.utils.crypto.aesDecrypt
import com.selnotix.connect.utils.crypto.keyStoreDecrypt
import com.selnotix.connect.utils.helpers.getExtraBody

internal class DataProcessorDelinkUser(
    private val processor: DataProcessor,
    private val connection: InternalDapiConnection,
    private val userSecret: String?,
    private val tokenID: String?,
    private val onSuccess: (DelinkUser) -> Unit,
    private val onFailure: (DapiError) -> Unit
) : (() -> Unit) {

    override fun invoke() {
        val key = ComputedKeyGenerator.generateKeyUsing(
            connection.accessCode,
            connection.userID,
            connection.bankID,
            connection.connectionID
        )
        // A null derived key or null stored secret throws here, so nothing is sent.
        val decUserSecret = aesDecrypt(key!!, userSecret!!)
        val body = HashMap<String, Any?>()
        body["userSecret"] = keyStoreDecrypt(Dapi.application!!, decUserSecret)
        body["tokenID"] = tokenID
        body["userID"] = connection.userID
        body["appKey"] = Dapi.appKey!!
        body["bundleID"] = Dapi.application!!.packageName
        body["bankID"] = connection.bankID
        body["sync"] = true
        body["UserExtraBody"] = Dapi.configurations.endpoints.delete.getExtraBody()
        body["action"] = Dapi.configurations.endpoints.delete

        processor.delinkUserCall(body, {

            processor.repository.deleteDapiConnection(connection.userID) {
                onSuccess(it)
            }
        }, {
            // On remote failure the error goes straight to onFailure, and the local connection is
            // left in place.
            onFailure(it)
        })
    }

}
