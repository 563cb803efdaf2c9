/*
 * Manages a user's stored bank connections and turns account, balance and transfer calls into
 * authenticated API requests. Every operation first finds the user's connection rows in the local
 * database, rebuilds a key from the connection's fields, and uses it to decrypt the stored user
 * secret and then the token sent as "userSecret". getAccounts sends its request through Gateway
 * itself. It uses the shared pendingRequests queue and the activeUserSecrets set so that only one
 * request per token is in flight at a time. getBalance and createTransfer only add a DapiRequest
 * to that queue, and most other operations report Feature_Unavailable at once.
 */
package com.selnotix.connect.domain

import com.selnotix.connect.data.endpoint_models.BeneficiariesItem
import com.selnotix.connect.data.endpoint_models.BeneficiaryValidation
import com.selnotix.connect.data.endpoint_models.CreateTransfer
import com.selnotix.connect.data.endpoint_models.GetAccounts
import com.selnotix.connect.data.endpoint_models.GetBalance
import com.selnotix.connect.data.endpoint_models.GetBeneficiaries
import com.selnotix.connect.data.endpoint_models.GetCreateResponse
import com.selnotix.connect.data.endpoint_models.GetTransaction
import com.selnotix.connect.data.endpoint_models.GetTransactions
import com.selnotix.connect.data.endpoint_models.GetUserDetails
import com.selnotix.connect.data.endpoint_models.TransactionValidation
import com.selnotix.connect.data.endpoint_models.TransferValidation
import com.selnotix.connect.data.models.DapiBeneficiaryInfo
import com.selnotix.connect.data.models.DapiError
import com.selnotix.connect.data.models.DapiRequest
import com.selnotix.connect.data.models.InternalDapiConnection
import com.selnotix.connect.utils.ApiOperation
import com.selnotix.connect.utils.RequestValidator
import com.selnotix.connect.utils.crypto.DapiKeyBuilder
import com.selnotix.connect.utils.crypto.UserSecretCodec
import com.google.gson.Gson
import io.reactivex.functions.Consumer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.io.Serializable

/**
 * Gets its database, application, configuration, queue and failure helpers from AutoflowInterface,
 * so every method here depends on that shared state.
 */
class AutoflowRepository() : AutoflowInterface() {

    /**
     * Deletes only the single connection row whose ID is built from bankID and this package's
     * name, and reports the outcome through onSuccess or onError.
     */
    override fun deleteConnection(userID: String, bankID: String, onSuccess: () -> Unit, onError: (DapiError) -> Unit) {
        // The ID has the form "<bankID>-<packageName>". For example, bankID "B1" in package
        // "com.app" gives "B1-com.app".
        val connectionId = bankID + "-" + Repository.packageName

        // The database work runs on a GlobalScope coroutine, which uses Dispatchers.Default, so
        // that it stays off the caller's thread. Each callback is then moved to Main.
        GlobalScope.launch {
            val connection = applicationDatabase.dapiDao().getConnection(userID, Repository.packageName, connectionId)

            if (connection != null) {
                applicationDatabase.dapiDao().delete(connection)
                // launch inside this coroutine starts a child on the main dispatcher, so onSuccess
                // runs after the delete has returned.
                launch(Dispatchers.Main) {
                    onSuccess()
                }
            } else {
                launch(Dispatchers.Main) {
                    onError(DapiError("INVALID_CONNECTION_ID_ERROR", "Wrong BankID", Repository.packagePrefix))
                }

            }
        }
    }

    /**
     * Removes every connection the user has under this package. Having none is treated as an
     * error, not as a no-op.
     */
    override fun deleteUserConnections(userID: String, onSuccess: () -> Unit, onError: (DapiError) -> Unit) {
        GlobalScope.launch {
            // orEmpty makes a null result from the DAO behave like an empty list, so that case
            // also ends in INVALID_USER_ID_ERROR.
            val connections = applicationDatabase.dapiDao().getUserConnections(userID, Repository.packageName).orEmpty()

            // The rows are deleted one at a time. If a delete throws part way through, the earlier
            // rows stay deleted and neither callback is called.
            if (connections.isNotEmpty()){
                connections.forEach {
                    applicationDatabase.dapiDao().delete(it)
                }
                launch(Dispatchers.Main) {
                    onSuccess()
                }
            }else {
                launch(Dispatchers.Main) {
                    onError(DapiError("INVALID_USER_ID_ERROR", "Wrong userID", Repository.packagePrefix))
                }
            }

        }
    }

    /**
     * Fetches the user's accounts for one bank. Unlike getBalance and createTransfer, it calls the
     * gateway directly and handles the MFA flow itself.
     */
    override fun getAccounts(
        userID: String,
        bankID: String,
        sync: Boolean,
        userExtraBody: HashMap<String, Any>,
        onSuccess: (GetAccounts) -> Unit,
        onError: (DapiError) -> Unit
    ) {
        // This map is serialized as the request body. userSecret and tokenID are added to it
        // later, once the connection has been read.
        val params: HashMap<String, Any?> = hashMapOf(Pair("sync", sync), Pair("UserExtraBody", userExtraBody))
        val connectionId = "$bankID-${Repository.packageName}"

        // Handle call errors
        val accountsErrorCallback = object : (DapiError) -> Unit{
            // Network failures reach onApiCallError, which takes a function value, so this object
            // lets it end in the same failWith path that API errors use.
            override fun invoke(error: DapiError) {
                failWith(error, onError)
            }
        }

        GlobalScope.launch {
            // Looks the connection up by the same "<bankID>-<packageName>" ID that
            // deleteConnection uses.
            val connection = applicationDatabase.dapiDao().getConnection(userID, Repository.packageName, connectionId)

            if (connection != null){

                // The key is derived from four stored fields of the connection. Changing any of
                // them means the stored secret can no longer be decrypted.
                val userSecret = DapiKeyBuilder.buildKey(
                    connection.accessCode,
                    connection.userID,
                    connection.bankID,
                    connection.connectionID
                )
                // Decryption happens in two stages: the stored secret is decrypted with the
                // derived key, and the result is used to decrypt the token. A null stored secret
                // throws at the !! here.
                val decryptedUserSecret = UserSecretCodec.decryptUserSecret(userSecret, connection.userSecret!!)
                val decryptedToken: String = UserSecretCodec.decryptToken(application, userSecret = decryptedUserSecret)

                // The decrypted token also identifies the request in activeUserSecrets and is
                // removed from that set by value when the response arrives.
                params["userSecret"] = decryptedToken

                // Without a valid token ID nothing is sent. The caller gets MISSING_TOKEN on the
                // main thread, and the queue and active set stay untouched.
                if (connection.hasValidTokenID)
                    params["tokenID"] = connection.tokenID
                else{
                    launch(Dispatchers.Main) {
                        onError(DapiError("MISSING_TOKEN", "Please input your bank token", Repository.packagePrefix))
                    }
                    return@launch
                }

                // Bank branding is kept apart from the request body and is used only if the API
                // asks for user input.
                val mfaBody: HashMap<String, Any?> = hashMapOf(
                    Pair("fullLogo", connection.fullLogo),
                    Pair("primaryColor", connection.primaryColor),
                    Pair("secondaryColor", connection.secondaryColor),
                    Pair("shortBankName", connection.shortBankName)
                )

                // When the queue holds requests and this token is already in flight, the call is
                // queued and sent later rather than sent in parallel.
                if (pendingRequests.isNotEmpty()){
                    pendingRequests.listen()
                    if (activeUserSecrets.contains(decryptedToken)) {
                        pendingRequests.add(
                            DapiRequest(
                                ApiOperation.GET_ACCOUNTS,
                                decryptedToken,
                                connection,
                                params,
                                mfaBody,
                                onSuccess,
                                onError
                            )
                        )
                        return@launch
                    } else {
                        // Otherwise the queue is stopped while this direct request runs, and the
                        // token is marked as active until a response or an error arrives.
                        pendingRequests.stop()
                        activeUserSecrets.add(decryptedToken)
                    }
                }else{
                    pendingRequests.stop()
                    activeUserSecrets.add(decryptedToken)
                }

                // The body is serialized only now, after userSecret and tokenID have been added to
                // params.
                val jsonBody = Repository.gson.toJson(params)
                Gateway.getService()
                    .getAccounts(decryptedToken, userID, jobId = null, body = jsonBody)
                    .subscribe(Consumer<GetAccounts> {
                        // Both the success and the error consumer clear the token and restart the
                        // queue before handling the result, so a request is never left marked as
                        // active.
                        activeUserSecrets.remove(params["userSecret"])
                        pendingRequests.listen()

                        if (it.success){
                            // A successful reply with status "user_input_required" is not final.
                            // The MFA activity collects the inputs, and its JSON response is
                            // parsed again into GetAccounts.
                            if (it.status == "user_input_required"){
                                // The branding values are cast to String with !!, so a null logo,
                                // color or bank name throws here instead of opening the activity.
                                launchMfaActivityFor(
                                    userID,
                                    params,
                                    mfaBody["fullLogo"]!! as String,
                                    mfaBody["primaryColor"]!! as String,
                                    mfaBody["secondaryColor"]!! as String,
                                    ApiOperation.GET_ACCOUNTS.name,
                                    mfaBody["shortBankName"]!! as String,
                                    it.userInputs as Serializable,
                                    it.jobID,
                                    { response -> onSuccess(Gson().fromJson(response, GetAccounts::class.java)) },
                                    { dapiError -> failWith(dapiError, onError) }
                                )
                            } else{
                                onSuccess(it)
                            }
                        }else{
                            // success false ends in API_ERROR, which carries the server's msg
                            // text.
                            val error = DapiError("API_ERROR", it.msg, packagePrefix)
                            failWith(error, onError)
                        }
                    }, Consumer<Throwable> {
                        activeUserSecrets.remove(params["userSecret"])
                        pendingRequests.listen()
                        onApiCallError(accountsErrorCallback, it)
                    })
            }else {
                // No stored connection for this bank means the user has to connect before accounts
                // can be fetched.
                launch(Dispatchers.Main) {
                    onError(DapiError("INVALID_CONNECTION_ERROR", "Please connect user first", Repository.packagePrefix))
                }
            }
        }
    }

    /**
     * Queues a balance request for the account. The response is handled wherever the queue
     * processes it, not in this method.
     */
    override fun getBalance(
        userID: String,
        accountID: String,
        sync: Boolean,
        userExtraBody: HashMap<String, Any?>,
        onSuccess: (GetBalance) -> Unit,
        onError: (DapiError) -> Unit
    ) {
        // Called by database.connections with every stored connection. Only rows belonging to
        // userID are kept.
        fun decryptAndRequestBalanceFor(con: List<InternalDapiConnection>) {
            val userConnections = con.filter { userID == it.userID }.toMutableList()

            if (userConnections.isNotEmpty()) {
                // The token ID and the key fields both come from the user's first connection, and
                // accountID is not used to pick a connection.
                val userStoredSecret = getUserSecret(userID)
                val tokenID = userConnections[0].tokenID

                // Declared as a local function so that it can be passed by reference to
                // runIfSecretsPresentFor and run only on that path.
                fun buildBalanceRequest() {
                    val firstConnection = userConnections.first()
                    val accessKey = DapiKeyBuilder.buildKey(
                        firstConnection.accessCode,
                        firstConnection.userID,
                        firstConnection.bankID,
                        firstConnection.connectionID
                    )

                    val userDecryptedSecret =
                        UserSecretCodec.decryptUserSecret(accessKey!!, userStoredSecret!!)
                    val decryptedToken =
                        UserSecretCodec.decryptToken(application!!, userDecryptedSecret)

                    // Requests are always sent synchronously
                    val params: HashMap<String, Any?> = hashMapOf(
                        "userSecret" to decryptedToken,
                        "tokenID" to tokenID,
                        "accountID" to accountID,
                        "sync" to true,
                        "UserExtraBody" to userExtraBody
                    )
                    // The branding parameters are passed along with the queued request, the same
                    // ones getAccounts uses for its MFA screen.
                    val mfaParams: HashMap<String, Any?> = hashMapOf(
                        "fullLogo" to firstConnection.fullLogo,
                        "primaryColor" to firstConnection.primaryColor,
                        "secondaryColor" to firstConnection.secondaryColor,
                        "shortBankName" to firstConnection.shortBankName
                    )

                    // The request is added to pendingRequests with no check of activeUserSecrets,
                    // which is left to the queue.
                    pendingRequests.add(
                        DapiRequest(
                            ApiOperation.GET_BALANCE,
                            decryptedToken!!,
                            firstConnection,
                            params,
                            mfaParams,
                            onSuccess,
                            onError
                        )
                    )
                }

                // If this path is not taken, the error message string is wrapped as
                // LOCAL_STORE_ERROR and sent straight to onError.
                runIfSecretsPresentFor(userStoredSecret, tokenID, ::buildBalanceRequest) {
                    onError(DapiError("LOCAL_STORE_ERROR", it, packagePrefix))
                }
            } else {
                failWith(
                    DapiError("INVALID_USER_ID_ERROR", "Wrong userID", packagePrefix),
                    onError
                )
            }
        }
        // The connections are loaded asynchronously, and store failures go to the shared
        // storeErrorCallback instead of this call's onError.
        database.connections(true, true, ::decryptAndRequestBalanceFor, storeErrorCallback)
    }

    /**
     * This operation and the others that return Feature_Unavailable call onError at once, on the
     * caller's thread, and never use the database or the network.
     */
    override fun getTransactions(
        userID: String,
        accountID: String,
        syncAll: Boolean,
        fromDate: String?,
        toDate: String?,
        pageSize: Int,
        userExtraBody: HashMap<String, Any>,
        onSuccess: (GetTransactions) -> Unit,
        onError: (DapiError) -> Unit
    ) = onError(DapiError("Feature_Unavailable", "Feature coming soon", Repository.packagePrefix))

    override fun getCustomerDetails(
        userID: String,
        sync: Boolean,
        userExtraBody: HashMap<String, Any>,
        onSuccess: (GetUserDetails) -> Unit,
        onError: (DapiError) -> Unit
    ) =
        onError(DapiError("Feature_Unavailable", "Feature coming soon", Repository.packagePrefix))

    override fun getBeneficiaries(
        userID: String,
        accountID: String,
        sync: Boolean,
        userExtraBody: HashMap<String, Any>,
        onSuccess: (GetBeneficiaries) -> Unit,
        onError: (DapiError) -> Unit,
        beneficiaryInfo: DapiBeneficiaryInfo?
    ) = onError(DapiError("Feature_Unavailable", "Feature coming soon", Repository.packagePrefix))

    /**
     * Delegates to getBeneficiaries and picks the first item whose IBAN or account number matches
     * beneficiaryInfo. getBeneficiaries in this class always reports Feature_Unavailable, so only
     * onError is reached here.
     */
    override fun getBeneficiary(
        userID: String,
        accountID: String,
        beneficiaryID: String,
        sync: Boolean,
        userExtraBody: HashMap<String, Any>,
        onSuccess: (BeneficiariesItem?) -> Unit,
        onError: (DapiError) -> Unit,
        beneficiaryInfo: DapiBeneficiaryInfo?
    ) = getBeneficiaries(
        userID,
        accountID,
        sync,
        userExtraBody,
        {
            // Picks the first beneficiary matching the given IBAN or account number
            onSuccess(it.beneficiaries?.filter { item ->
                item.iban == beneficiaryInfo?.iban || item.accountNumber == beneficiaryInfo?.accountNumber
            }!!.toMutableList().firstOrNull())
        },
        { onError(it) },
        beneficiaryInfo
    )

    /**
     * Registration is not offered, and none of the beneficiary fields passed in are checked or
     * stored.
     */
    override fun registerBeneficiary(
        userID: String,
        iban: String,
        accountNumber: String,
        bicSwift: String?,
        ifsc: String?,
        mobile: String?,
        nationalID: String,
        currency: String?,
        country: String,
        senderID: String,
        userExtraBody: HashMap<String, Any>,
        sync: Boolean,
        onSuccess: (GetCreateResponse) -> Unit,
        onError: (DapiError) -> Unit,
        beneficiaryInfo: DapiBeneficiaryInfo?
    ) = onError(DapiError("Feature_Unavailable", "Feature coming soon", Repository.packagePrefix))

    override fun getBeneficiaryValidation(
        userID: String,
        sync: Boolean,
        userExtraBody: HashMap<String, Any>,
        onSuccess: (BeneficiaryValidation) -> Unit,
        onError: (DapiError) -> Unit
    ) = onError(DapiError("Feature_Unavailable", "Feature coming soon", Repository.packagePrefix))

    override fun deleteBeneficiary(
        userID: String,
        accountID: String,
        beneficiaryID: String,
        sync: Boolean,
        userExtraBody: HashMap<String, Any>,
        onSuccess: () -> Unit,
        onError: (DapiError) -> Unit,
        beneficiaryInfo: DapiBeneficiaryInfo?
    ) = onError(DapiError("Feature_Unavailable", "Feature coming soon", Repository.packagePrefix))

    /**
     * Queues a transfer from the user's first connection. The remark is sanitized before any
     * secret is decrypted.
     */
    override fun createTransfer(
        userID: String,
        senderID: String,
        receiverID: String,
        amount: Double,
        remark: String,
        userExtraBody: HashMap<String, Any>,
        sync: Boolean,
        onSuccess: (CreateTransfer) -> Unit,
        onError: (DapiError) -> Unit
    ) {
        // Filters the connections to userID in the same way as the balance path. No matching row
        // leads to INVALID_USER_ID_ERROR through failWith.
        fun validateAndRequestTransfer(con: List<InternalDapiConnection>) {
            val userConnections = con.filter { userID == it.userID }.toMutableList()

            if (userConnections.isNotEmpty()) {
                val userStoredSecret = getUserSecret(userID)
                val tokenID = userConnections[0].tokenID

                fun buildTransferRequest() {
                    val firstConnection = userConnections.first()
                    val accessKey = DapiKeyBuilder.buildKey(
                        firstConnection.accessCode,
                        firstConnection.userID,
                        firstConnection.bankID,
                        firstConnection.connectionID
                    )

                    // The local transfer validator can be null when the connection has no
                    // validators, and the value is passed to RequestValidator as it is.
                    val validator: TransferValidation? =
                        firstConnection.validators?.createTransfer?.local
                    // Only the adjusted remark is used; the validation flag is not checked
                    val sanitizedRemark = RequestValidator.validateTransfer(
                        remark,
                        validator,
                        configurations.autoTruncate
                    ).second

                    // The same two-stage decryption as in getBalance; a null stored secret or
                    // application throws at the !!.
                    val userDecryptedSecret =
                        UserSecretCodec.decryptUserSecret(accessKey!!, userStoredSecret!!)
                    val decryptedToken =
                        UserSecretCodec.decryptToken(application!!, userDecryptedSecret)

                    // The caller's sync flag is ignored: sync is always true, and the sanitized
                    // remark replaces the raw one.
                    val params: HashMap<String, Any?> = hashMapOf(
                        "userSecret" to decryptedToken,
                        "tokenID" to tokenID,
                        "receiverID" to receiverID,
                        "senderID" to senderID,
                        "amount" to amount,
                        "remark" to sanitizedRemark,
                        "sync" to true,
                        "UserExtraBody" to userExtraBody
                    )

                    val mfaParams: HashMap<String, Any?> = hashMapOf(
                        "fullLogo" to firstConnection.fullLogo,
                        "primaryColor" to firstConnection.primaryColor,
                        "secondaryColor" to firstConnection.secondaryColor,
                        "shortBankName" to firstConnection.shortBankName
                    )

                    // Like the balance request, the transfer is only queued under CREATE_TRANSFER,
                    // and it reaches the gateway when the queue sends it.
                    pendingRequests.add(
                        DapiRequest(
                            ApiOperation.CREATE_TRANSFER,
                            decryptedToken!!,
                            firstConnection,
                            params,
                            mfaParams,
                            onSuccess,
                            onError
                        )
                    )
                }

                // Missing secrets end the call with LOCAL_STORE_ERROR, and nothing is queued.
                runIfSecretsPresentFor(userStoredSecret, tokenID, ::buildTransferRequest) {
                    onError(DapiError("LOCAL_STORE_ERROR", it, packagePrefix))
                }
            } else {
                failWith(
                    DapiError("INVALID_USER_ID_ERROR", "Wrong userID", packagePrefix),
                    onError
                )
            }
        }

        // The second flag passed to database.connections here is false, while getBalance passes
        // true.
        database.connections(
            true,
            false,
            ::validateAndRequestTransfer,
            storeErrorCallback
        )
    }

    /**
     * A single transaction lookup fails at once with Feature_Unavailable, as getTransactions does.
     */
    override fun getTransaction(
        userID: String,
        TransactionID: String,
        sync: Boolean,
        userExtraBody: HashMap<String, Any>,
        onSuccess: (GetTransaction) -> Unit,
        onError: (DapiError) -> Unit
    ) =
        onError(DapiError("Feature_Unavailable", "Feature coming soon", Repository.packagePrefix))

    override fun getTransactionValidation(
        userID: String,
        sync: Boolean,
        userExtraBody: HashMap<String, Any>,
        onSuccess: (TransactionValidation) -> Unit,
        onError: (DapiError) -> Unit
    ) =
        onError(DapiError("Feature_Unavailable", "Feature coming soon", Repository.packagePrefix))

}
