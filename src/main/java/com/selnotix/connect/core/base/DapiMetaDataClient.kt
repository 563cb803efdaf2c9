/*
 * Fetches account metadata for one user through a DapiApiClient created on the first request,
 * passing the result or DapiError to the caller's callbacks.
 */
package com.selnotix.connect.core.base

import android.app.Application
import com.selnotix.connect.callbacks.DapiApiClient
import com.selnotix.connect.data.endpoint_models.AccountMetaData
import com.selnotix.connect.data.models.DapiConfigurations
import com.selnotix.connect.data.models.DapiError

class DapiMetaDataClient(
        private val application: Application,
        private val configurations: DapiConfigurations,
        private val userID: String?,
        private val clientUserID: String?
) {

    /**
     * Prefers the constructor argument over configurations.clientUserID and throws
     * IllegalStateException when both are null.
     */
    private val clientUserIdOrThrow: String
        get() = clientUserID ?: configurations.clientUserID ?: error("You have to set a clientUserID")

    private val userIdOrThrow: String
        get() = userID ?: error("You have to set a userID")

    /**
     * Built on the first call, which throws IllegalStateException when neither the constructor nor
     * configurations supplies a clientUserID.
     */
    private val client by lazy { DapiApiClient(application, clientUserIdOrThrow, configurations) }

    //region single functions

    fun getAccountMetaData(onSuccess: (AccountMetaData) -> Unit, onFailure: (DapiError) -> Unit) {
        // client is resolved before userIdOrThrow, so a missing clientUserID surfaces first. A
        // missing ID throws synchronously rather than reaching onFailure.
        client.getAccountMetadata(userIdOrThrow, { onSuccess(it) }, { onFailure(it) })
    }

    //endregion
}
