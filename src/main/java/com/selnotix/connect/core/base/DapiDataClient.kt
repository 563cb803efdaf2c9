/*
 * Fetches identity, accounts, balances and transactions for one user through a shared
 * DapiApiClient, handing each result or DapiError to the caller's callbacks. The client is created
 * once, on the first request, and is then reused by every later request. Each request resolves the
 * clientUserID (for the first call) and the userID when it runs. If either is missing, the request
 * throws IllegalStateException before anything is sent.
 */
package com.selnotix.connect.core.base

import android.app.Application
import com.selnotix.connect.callbacks.DapiApiClient
import com.selnotix.connect.data.endpoint_models.GetAccounts
import com.selnotix.connect.data.endpoint_models.GetBalance
import com.selnotix.connect.data.endpoint_models.GetIdentity
import com.selnotix.connect.data.endpoint_models.GetTransactions
import com.selnotix.connect.data.models.DapiConfigurations
import com.selnotix.connect.data.models.DapiError
import java.util.Date

class DapiDataClient(
    private val application: Application,
    private val configurations: DapiConfigurations,
    private val userID: String?,
    private val clientUserID: String?
) {

    /**
     * The constructor argument takes precedence over configurations.clientUserID; when both are
     * null, error throws IllegalStateException.
     */
    private val clientUserIdOrThrow: String
        get() = clientUserID ?: configurations.clientUserID ?: error("You have to set a clientUserID")

    /**
     * Read on every request, so a null userID makes each request method throw instead of failing
     * at construction.
     */
    private val userIdOrThrow: String
        get() = userID ?: error("You have to set a userID")

    /**
     * Built on the first call, so clientUserIdOrThrow fails that call, not construction, when no
     * clientUserID is available.
     */
    private val client by lazy { DapiApiClient(application, clientUserIdOrThrow, configurations) }

    //region single functions

    fun getIdentity(onSuccess: (GetIdentity) -> Unit, onFailure: (DapiError) -> Unit) {
        // client is evaluated before userIdOrThrow, so on a first call a missing clientUserID is
        // reported ahead of a missing userID.
        client.getIdentity(userIdOrThrow, { onSuccess(it) }, { onFailure(it) })
    }

    fun getAccounts(onSuccess: (GetAccounts) -> Unit, onFailure: (DapiError) -> Unit) {
        client.getAccounts(userIdOrThrow, { onSuccess(it) }, { onFailure(it) })
    }

    fun getBalance(accountID: String, onSuccess: (GetBalance) -> Unit, onFailure: (DapiError) -> Unit) {
        client.getBalance(userIdOrThrow, accountID, { onSuccess(it) }, { onFailure(it) })
    }

    /**
     * The date strings go to client.getTransactions unchanged; nothing here formats or checks
     * them.
     */
    @Deprecated(message = "use getTransactions with Date objects")
    fun getTransactions(
            accountID: String,
            fromDate: String,
            toDate: String,
            onSuccess: (GetTransactions) -> Unit,
            onFailure: (DapiError) -> Unit
    ) {
        client.getTransactions(userIdOrThrow, accountID, fromDate, toDate, { onSuccess(it) }, { onFailure(it) })
    }

    fun getTransactions(
            accountID: String,
            fromDate: Date,
            toDate: Date,
            onSuccess: (GetTransactions) -> Unit,
            onFailure: (DapiError) -> Unit
    ) {
        // The Date overload calls getTransactionsByDate, leaving date conversion to the client.
        client.getTransactionsByDate(userIdOrThrow, accountID, fromDate, toDate, { onSuccess(it) }, { onFailure(it) })
    }

    //endregion
}
