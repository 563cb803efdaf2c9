/*
 * Delinks a user through a DapiApiClient that is created only on first use. It takes the user id
 * from the constructor, and the client user id from the constructor or else the configurations,
 * failing with IllegalStateException when either is missing.
 */
package com.selnotix.connect.core.base

import android.app.Application
import com.selnotix.connect.callbacks.DapiApiClient
import com.selnotix.connect.data.endpoint_models.DelinkUser
import com.selnotix.connect.data.models.DapiConfigurations
import com.selnotix.connect.data.models.DapiError

class DapiAuthClient(
    private val application: Application,
    private val configurations: DapiConfigurations,
    private val userID: String?,
    private val clientUserID: String?
) {
    /**
     * Built on the first call, which throws IllegalStateException when neither clientUserID nor
     * configurations.clientUserID is set.
     */
    private val client: DapiApiClient by lazy { DapiApiClient(application, requireClientUserID, configurations) }

    /**
     * Read on every delink call, so a null userID fails there and not at construction.
     */
    private val requireUserID: String
        get() = userID ?: throw IllegalStateException("You have to set a userID")

    // Falls back to the clientUserID from the configurations
    private val requireClientUserID: String
        get() = clientUserID ?: configurations.clientUserID
        ?: throw IllegalStateException("You have to set a clientUserID")

    /**
     * The receiver client is evaluated before requireUserID, so when both ids are missing the
     * clientUserID error is the one thrown.
     */
    fun delink(onSuccess: (result: DelinkUser) -> Unit, onFailure: (args: DapiError) -> Unit) =
        client.delinkUser(
            requireUserID,
            { onSuccess(it) },
            { onFailure(it) }
        )
}
