package com.selnotix.connect.domain

import com.selnotix.connect.data.endpoint_models.CreateBeneficiary
import com.selnotix.connect.data.endpoint_models.GetAccounts
import com.selnotix.connect.data.endpoint_models.GetTransactions
import com.selnotix.connect.data.models.DapiError
import com.selnotix.connect.data.models.DapiRequest
import com.selnotix.connect.data.models.InternalDapiConnection
import com.selnotix.connect.utils.ApiOperation
import com.selnotix.connect.utils.crypto.DapiKeyBuilder
import com.selnotix.connect.utils.crypto.UserSecretCodec
import com.google.gson.Gson
import io.reactivex.functions.Consumer
import java.io.Serializable

/**
 * Repository for the autoflow calls. The nested handlers queue requests, and the consumers handle
 * the responses that come back for them.
 */
internal class AutoflowRepository :
    BaseApiRepository() {

    // Picks the user's connections and queues a transactions request for them.
    internal class TransactionsHandler(
        private val repository: AutoflowRepository,
        private val userID: String,
        private val accountID: String,
        private val fromDate: String,
        private val toDate: String,
        private val mapExtraBody: HashMap<String, Any?>,
        private val onSuccess: (Any?) -> Unit,
        private val onError: (DapiError) -> Unit

    ) : (List<InternalDapiConnection>) -> Unit {


        override fun invoke(result: List<InternalDapiConnection>) {
            handleConnections(result)
        }

        fun handleConnections(result: List<InternalDapiConnection>) {

            // Only connections owned by this userID count. The token, key inputs and branding all
            // come from the first match, even when the user has several.
            val connections = result.filter { userID == it.userID }.toMutableList()

            if (connections.isNotEmpty()) {

                // The stored secret may be null. It is only force-unwrapped inside the block
                // handed to runIfSecretsPresentFor.
                val userSecret = repository.getStoredSecret(userID)
                val tokenID = connections[0].tokenID


                val errorHandler = TransactionStoreErrorHandler()

                repository.runIfSecretsPresentFor(
                    userSecret,
                    tokenID,
                    {

                        // The key comes from four fields of the first connection. The stored
                        // secret must have been encrypted with a key built from the same fields,
                        // or decryption fails.
                        var secretKey = DapiKeyBuilder.buildKey(
                            connections.first().accessCode,
                            connections.first().userID,
                            connections.first().bankID,
                            connections.first().connectionID
                        )
                        // Both values are force-unwrapped, so a null key or secret throws here
                        // instead of reaching onError.
                        val decryptedSecret = UserSecretCodec.decryptUserSecret(secretKey!!, userSecret!!)

                        val requestMap = HashMap<String, Any?>()
                        // This step turns the decrypted secret into the value that is sent. The
                        // response consumers later look up requestMap["userSecret"] to clear it
                        // from ActiveUserSecrets, so this key name must stay as it is.
                        val requestSecret =
                            UserSecretCodec.decryptToken(repository.application!!, decryptedSecret)
                        requestMap["userSecret"] = requestSecret
                        requestMap["tokenID"] = tokenID
                        requestMap["accountID"] = accountID
                        requestMap["fromDate"] = fromDate
                        requestMap["toDate"] = toDate
                        requestMap["sync"] = true
                        requestMap["UserExtraBody"] = mapExtraBody

                        // These branding fields are read back with !! as String when the bank asks
                        // for user input. A null field there throws instead of opening the MFA
                        // screen.
                        val mfaBody = HashMap<String, Any?>()
                        mfaBody["fullLogo"] = connections.first().fullLogo
                        mfaBody["primaryColor"] = connections.first().primaryColor
                        mfaBody["secondaryColor"] = connections.first().secondaryColor
                        mfaBody["shortBankName"] = connections.first().shortBankName

                        val request = DapiRequest(
                            ApiOperation.GET_TRANSACTIONS,
                            requestSecret!!,
                            connections.first(),
                            requestMap,
                            mfaBody,
                            onSuccess,
                            onError
                        )

                        // The request is queued, not sent here. The consumers call
                        // pendingRequests.listen() once a response arrives.
                        pendingRequests.add(request)

                    },
                    errorHandler
                )

            } else {

                // An empty filter result means no stored connection belongs to this userID.
                val error = DapiError("INVALID_USER_ID_ERROR", "Wrong userID", repository.packagePrefix)
                repository.failWith(error, onError)
            }
        }



        /**
         * Store errors go straight to onError as LOCAL_STORE_ERROR, not through failWith.
         */
        private inner class TransactionStoreErrorHandler : (String) -> Unit {
            override fun invoke(err: String) {
                val error = DapiError("LOCAL_STORE_ERROR", err, repository.packagePrefix)
                onError.invoke(error)
            }
        }
    }

    // Picks the user's connections and queues an accounts request for them.
    internal class AccountsHandler(
        private val repository: AutoflowRepository,
        private val userID: String,
        private val mapExtraBody: HashMap<String, Any?>,
        private val onSuccess: (Any?) -> Unit,
        private val onError: (DapiError) -> Unit

    ) : (List<InternalDapiConnection>) -> Unit {

        override fun invoke(result: List<InternalDapiConnection>) {
            handleConnections(result)
        }

        fun handleConnections(result: List<InternalDapiConnection>) {

            // Same selection rule as the transactions handler: only the first matching connection
            // is used.
            val connections = result.filter { userID == it.userID }.toMutableList()

            if (connections.isNotEmpty()) {

                var userSecret = repository.getStoredSecret(userID)
                var tokenID = connections[0].tokenID


                val errorHandler = AccountsStoreErrorHandler()

                repository.runIfSecretsPresentFor(
                    userSecret,
                    tokenID,
                    {

                        var secretKey = DapiKeyBuilder.buildKey(
                            connections.first().accessCode,
                            connections.first().userID,
                            connections.first().bankID,
                            connections.first().connectionID
                        )
                        // A null key or stored secret throws here.
                        val decryptedSecret = UserSecretCodec.decryptUserSecret(secretKey!!, userSecret!!)

                        val requestMap = HashMap<String, Any?>()
                        val requestSecret =
                            UserSecretCodec.decryptToken(repository.application!!, decryptedSecret)
                        // The consumers clear ActiveUserSecrets by this exact map key.
                        requestMap["userSecret"] = requestSecret
                        requestMap["tokenID"] = tokenID
                        requestMap["sync"] = true
                        requestMap["UserExtraBody"] = mapExtraBody

                        val mfaBody = HashMap<String, Any?>()
                        mfaBody["fullLogo"] = connections.first().fullLogo
                        mfaBody["primaryColor"] = connections.first().primaryColor
                        mfaBody["secondaryColor"] = connections.first().secondaryColor
                        mfaBody["shortBankName"] = connections.first().shortBankName

                        val request = DapiRequest(
                            ApiOperation.GET_ACCOUNTS,
                            requestSecret!!,
                            connections.first(),
                            requestMap,
                            mfaBody,
                            onSuccess,
                            onError
                        )

                        // Queued; the matching consumer resumes the queue with listen().
                        pendingRequests.add(request)

                    },
                    errorHandler
                )

            } else {

                val error = DapiError("INVALID_USER_ID_ERROR", "Wrong userID", repository.packagePrefix)
                repository.failWith(error, onError)
            }
        }



        /**
         * Wraps the store message as LOCAL_STORE_ERROR and calls onError directly.
         */
        private inner class AccountsStoreErrorHandler : (String) -> Unit {
            override fun invoke(err: String) {
                val error = DapiError("LOCAL_STORE_ERROR", err, repository.packagePrefix)
                onError.invoke(error)
            }
        }
    }


    /**
     * Handles a GetAccounts response for a queued request. The success and failure paths both
     * release the secret and resume the queue first.
     */
    inner class GetAccountsConsumer<T>(
        private val _userID: String,
        private val requestMap: HashMap<String, Any?>,
        private val mfaBody: HashMap<String, Any?>,
        private val onSuccess: (Any?) -> Unit,
        private val onError: (DapiError) -> Unit
    ) : Consumer<GetAccounts> {

        override fun accept(it: GetAccounts) {

            // The secret is dropped before branching, so it is removed whether the call succeeded
            // or not.
            ActiveUserSecrets.remove(requestMap["userSecret"])

            // This runs before onSuccess or onError, so the queue moves on even if a callback
            // throws.
            pendingRequests.listen()

            if (it.success) {

                // Only "user_input_required" needs more steps. Every other status counts as final
                // and goes to onSuccess unchanged.
                when (it.status) {

                    "user_input_required" -> {
                        /**
                         * 1-Launch mfa activity
                         */

                        val fullLogo = mfaBody["fullLogo"]!! as String
                        // The MFA screen needs these as non-null Strings, which the handler put in
                        // mfaBody.
                        val primaryColor = mfaBody["primaryColor"]!! as String
                        val secondaryColor = mfaBody["secondaryColor"]!! as String
                        val serviceType = ApiOperation.GET_ACCOUNTS.name
                        val shortBankName = mfaBody["shortBankName"]!! as String
                        val userInputs = it.userInputs

                        val mfaErrorHandler = { err: DapiError ->

                            failWith(err, onError)
                        }

                        // requestMap is passed along so the MFA flow has the request's parameters,
                        // including the userSecret. Its result arrives as JSON text and is parsed
                        // into the same response type as the first call.
                        launchMfaActivityFor(
                            _userID, requestMap, fullLogo, primaryColor, secondaryColor,
                            serviceType, shortBankName, userInputs as Serializable,
                            it.jobID, {

                                // The MFA result is parsed as GetAccounts, so onSuccess gets the
                                // same type on both paths.
                                val result: GetAccounts = Gson().fromJson(
                                    it,
                                    GetAccounts::class.java
                                )

                                onSuccess.invoke(result)
                            }, mfaErrorHandler
                        )
                    }

                    else -> {
                        onSuccess.invoke(it)
                    }
                }

            } else {

                // When success is false, the API message becomes an API_ERROR.
                val error = DapiError("API_ERROR", it.msg, packagePrefix)
                failWith(error, onError)
            }
        }
    }

    /**
     * Same flow as GetAccountsConsumer, for GetTransactions responses.
     */
    inner class GetTransactionsConsumer<T>(
        private val _userID: String,
        private val requestMap: HashMap<String, Any?>,
        private val mfaBody: HashMap<String, Any?>,
        private val onSuccess: (Any?) -> Unit,
        private val onError: (DapiError) -> Unit
    ) : Consumer<GetTransactions> {

        override fun accept(it: GetTransactions) {

            // Removed before branching, so the secret is dropped on success and failure alike.
            ActiveUserSecrets.remove(requestMap["userSecret"])

            pendingRequests.listen()

            if (it.success) {

                when (it.status) {

                    "user_input_required" -> {
                        /**
                         * 1-Launch mfa activity
                         */

                        val fullLogo = mfaBody["fullLogo"]!! as String
                        val primaryColor = mfaBody["primaryColor"]!! as String
                        val secondaryColor = mfaBody["secondaryColor"]!! as String
                        val serviceType = ApiOperation.GET_TRANSACTIONS.name
                        val shortBankName = mfaBody["shortBankName"]!! as String
                        val userInputs = it.userInputs

                        val mfaErrorHandler = { err: DapiError ->

                            failWith(err, onError)
                        }

                        launchMfaActivityFor(
                            _userID, requestMap, fullLogo, primaryColor, secondaryColor,
                            serviceType, shortBankName, userInputs as Serializable,
                            it.jobID, {

                                // The MFA result is parsed as GetTransactions to match the direct
                                // path.
                                val result: GetTransactions = Gson().fromJson(
                                    it,
                                    GetTransactions::class.java
                                )

                                onSuccess.invoke(result)
                            }, mfaErrorHandler
                        )
                    }

                    else -> {
                        onSuccess.invoke(it)
                    }
                }

            } else {

                val error = DapiError("API_ERROR", it.msg, packagePrefix)
                failWith(error, onError)
            }
        }
    }

    /**
     * Same flow again, for CreateBeneficiary responses.
     */
    inner class CreateBeneficiaryConsumer<T>(
        private val _userID: String,
        private val requestMap: HashMap<String, Any?>,
        private val mfaBody: HashMap<String, Any?>,
        private val onSuccess: (Any?) -> Unit,
        private val onError: (DapiError) -> Unit
    ) : Consumer<CreateBeneficiary> {

        override fun accept(it: CreateBeneficiary) {

            // The secret is released whatever the outcome.
            ActiveUserSecrets.remove(requestMap["userSecret"])

            pendingRequests.listen()

            if (it.success) {

                when (it.status) {

                    "user_input_required" -> {
                        /**
                         * 1-Launch mfa activity
                         */

                        val fullLogo = mfaBody["fullLogo"]!! as String
                        val primaryColor = mfaBody["primaryColor"]!! as String
                        val secondaryColor = mfaBody["secondaryColor"]!! as String
                        val serviceType = ApiOperation.CREATE_BENEFICIARY.name
                        val shortBankName = mfaBody["shortBankName"]!! as String
                        val userInputs = it.userInputs

                        val mfaErrorHandler = { err: DapiError ->

                            failWith(err, onError)
                        }

                        launchMfaActivityFor(
                            _userID, requestMap, fullLogo, primaryColor, secondaryColor,
                            serviceType, shortBankName, userInputs as Serializable,
                            it.jobID, {

                                // The MFA result is parsed as CreateBeneficiary to match the
                                // direct path.
                                val result: CreateBeneficiary = Gson().fromJson(
                                    it,
                                    CreateBeneficiary::class.java
                                )

                                onSuccess.invoke(result)
                            }, mfaErrorHandler
                        )
                    }

                    else -> {
                        onSuccess.invoke(it)
                    }
                }

            } else {

                val error = DapiError("API_ERROR", it.msg, packagePrefix)
                failWith(error, onError)
            }
        }
    }
}
