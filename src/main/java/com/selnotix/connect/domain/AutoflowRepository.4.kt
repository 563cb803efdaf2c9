package com.selnotix.connect.domain

import com.selnotix.connect.data.endpoint_models.GetBalance
import com.selnotix.connect.data.models.DapiError
import com.selnotix.connect.data.models.DapiRequest
import com.selnotix.connect.data.models.InternalDapiConnection
import com.selnotix.connect.utils.ApiOperation
import com.selnotix.connect.utils.RequestValidator
import com.selnotix.connect.utils.crypto.DapiKeyBuilder
import com.selnotix.connect.utils.crypto.UserSecretCodec
import io.reactivex.functions.Consumer
import java.io.Serializable
import okhttp3.ResponseBody

internal class AutoflowRepository {
    /**
     * Wraps a no-argument callback as a Function0 object.
     */
    internal class ThunkAdapter(private val callback: () -> Unit) : Function0<Unit> {
        override fun invoke() = invokeWrapped()
        private fun invokeWrapped() { callback() }
    }

    /**
     * Wraps a ResponseBody callback as a Function1 object.
     */
    internal class ResponseBodyAdapter(private val callback: (ResponseBody) -> Unit) : Function1<ResponseBody, Unit> {
        override fun invoke(body: ResponseBody) = forwardBody(body)
        private fun forwardBody(body: ResponseBody) { callback(body) }
    }

    /**
     * Receives a GetBalance result and either finishes it, hands it to the input screen with this
     * consumer attached, or reports it as an error.
     */
    internal class BalanceResponseConsumer<T>(
        private val repository: AutoflowRepository,
        private val requestBody: HashMap<String, Any?>,
        private val userSecret: String,
        private val mfaBody: HashMap<String, Any?>,
        private val onSuccess: (GetBalance) -> Unit,
        private val onError: (DapiError) -> Unit
    ) : Consumer<GetBalance> {
        override fun accept(balance: GetBalance) {
            // Runs before the result is examined, so the secret entry is cleared and the queue is
            // told to listen again on every outcome: success, input required or API error.
            Companion.activeUserSecrets.remove(requestBody["userSecret"])
            Companion.pendingRequests.listen()
            if (balance.success) {
                // A successful response can still need user input. The four mfaBody entries are
                // force-cast to String here, so a missing or non-String value throws instead of
                // reaching onError.
                if (balance.status == "user_input_required") {
                    repository.launchMfaActivity(
                        userSecret,
                        requestBody,
                        mfaBody["fullLogo"]!! as String,
                        mfaBody["primaryColor"]!! as String,
                        mfaBody["secondaryColor"]!! as String,
                        ApiOperation.GET_BALANCE.name,
                        mfaBody["shortBankName"]!! as String,
                        balance.userInputs as Serializable,
                        balance.jobID,
                        BalanceResponseParser(this),
                        { dapiError -> repository.failWith(dapiError, onError) }
                    )
                } else {
                    onSuccess(balance)
                }
            } else {
                // The server's msg is passed on unchanged as the error message.
                val dapiError = DapiError("API_ERROR", balance.msg, repository.packagePrefix)
                repository.failWith(dapiError, onError)
            }
        }
    }

    // To handle connections for Get All Balances
    private class GetAllBalancesHandler(
        private val repository: AutoflowRepository,
        private val userId: String,
        private val extraBody: HashMap<String, Any?>,
        private val onSuccess: (Any?) -> Unit,
        private val onError: (DapiError) -> Unit,
        private val onComplete: (Any?) -> Unit
    ) : (List<InternalDapiConnection>) -> Unit {

        /**
         * Resolves the caller's connection, then queues a GET_ALL_BALANCES request once the stored
         * secret is confirmed.
         */
        override fun invoke(internalConnections: List<InternalDapiConnection>) {
            handleConnections(internalConnections)
        }

        private fun handleConnections(internalConnections: List<InternalDapiConnection>) {
            // Only connections whose userID matches are kept. The key, tokenID and branding below
            // are all taken from the first of them, and any other matches are ignored.
            val userConnections: MutableList<InternalDapiConnection> = internalConnections.filter {
                userId == it.userID
            }.toMutableList()
            if (userConnections.isNotEmpty()) {
                // May be null. It is checked only through runIfUserSecretPresent below.
                val userSecret: String? = repository.getStoredSecret(userId)
                val tokenId: String = userConnections[0].tokenID
                // Deferred so that nothing is decrypted unless runIfUserSecretPresent calls it. It
                // force-unwraps userSecret and repository.application, so it must never run while
                // either is null.
                val sendRequest: () -> Unit = {
                    val key = DapiKeyBuilder.buildKey(
                        userConnections.first().accessCode, // App Access Code
                        userConnections.first().userID, // User ID
                        userConnections.first().bankID, // Bank ID
                        userConnections.first().connectionID // Connection ID
                    )
                    val encryptedUserSecret = UserSecretCodec.decryptUserSecret(key!!, userSecret!!)
                    val requestBody = HashMap<String, Any?>()
                    val decryptedToken = UserSecretCodec.decryptToken(
                        application = repository.application!!,
                        userSecret = encryptedUserSecret
                    )
                    requestBody["userSecret"] = decryptedToken
                    requestBody["tokenID"] = tokenId
                    requestBody["sync"] = true
                    requestBody["UserExtraBody"] = extraBody

                    val mfaBody = HashMap<String, Any?>()
                    mfaBody["fullLogo"] = userConnections.first().fullLogo
                    mfaBody["primaryColor"] = userConnections.first().primaryColor
                    mfaBody["secondaryColor"] = userConnections.first().secondaryColor
                    mfaBody["shortBankName"] = userConnections.first().shortBankName

                    val api = DapiRequest(
                        ApiOperation.GET_ALL_BALANCES,
                        decryptedToken!!,
                        userConnections.first(),
                        requestBody,
                        mfaBody,
                        onSuccess,
                        onError,
                        onComplete
                    )
                    Companion.pendingRequests.add(api)
                }
                // If the stored secret is not usable, the message passed to the second lambda
                // becomes a LOCAL_STORE_ERROR. It goes straight to onError, not through failWith.
                repository.runIfUserSecretPresent(userSecret, tokenId, sendRequest) {
                    val error = DapiError("LOCAL_STORE_ERROR", it, repository.packagePrefix)
                    onError(error)
                }
            } else {
                // No stored connection belongs to this userID, so nothing is queued.
                val error =
                    DapiError("INVALID_USER_ID_ERROR", "Wrong userID", repository.packagePrefix)
                repository.failWith(error, onError)
            }
        }
    }

    // To handle connections for Create Transfer By Account
    private class CreateTransferByAccountHandler(
        private val repository: AutoflowRepository,
        private val userId: String,
        private val remark: String,
        private val accountNumber: String,
        private val name: String,
        private val senderID: String,
        private val amount: Double,
        private val extraBody: HashMap<String, Any?>,
        private val onSuccess: (Any?) -> Unit,
        private val onError: (DapiError) -> Unit
    ) : (List<InternalDapiConnection>) -> Unit {

        /**
         * Resolves the caller's connection, then queues a CREATE_TRANSFER request with
         * accountNumber as the destination.
         */
        override fun invoke(internalConnections: List<InternalDapiConnection>) {
            handleConnections(internalConnections)
        }

        private fun handleConnections(internalConnections: List<InternalDapiConnection>) {
            // Only connections whose userID matches are kept. The key, tokenID and branding below
            // are all taken from the first of them, and any other matches are ignored.
            val userConnections: MutableList<InternalDapiConnection> = internalConnections.filter {
                userId == it.userID
            }.toMutableList()
            if (userConnections.isNotEmpty()) {
                // May be null. It is checked only through runIfUserSecretPresent below.
                val userSecret: String? = repository.getStoredSecret(userId)
                val tokenId: String = userConnections[0].tokenID
                // The remark is validated and truncated before any decryption, using the first
                // connection's createTransfer local validators and the autoTruncate setting. A
                // non-String second value fails the cast.
                val sendRequest: () -> Unit = {
                    val key = DapiKeyBuilder.buildKey(
                        userConnections.first().accessCode, // App Access Code
                        userConnections.first().userID, // User ID
                        userConnections.first().bankID, // Bank ID
                        userConnections.first().connectionID // Connection ID
                    )
                    val truncatedRemark = RequestValidator.instance.validateAndTruncate(
                        remark, userConnections.first().validators?.createTransfer?.local,
                        repository.configurations.autoTruncate
                    ).second as String
                    val encryptedUserSecret = UserSecretCodec.decryptUserSecret(key!!, userSecret!!)
                    val requestBody = HashMap<String, Any?>()
                    val decryptedToken = UserSecretCodec.decryptToken(
                        application = repository.application!!,
                        userSecret = encryptedUserSecret
                    )
                    requestBody["userSecret"] = decryptedToken
                    requestBody["tokenID"] = tokenId
                    requestBody["accountNumber"] = accountNumber
                    requestBody["name"] = name
                    requestBody["senderID"] = senderID
                    requestBody["amount"] = amount
                    requestBody["remark"] = truncatedRemark
                    requestBody["sync"] = true
                    requestBody["UserExtraBody"] = extraBody

                    val mfaBody = HashMap<String, Any?>()
                    mfaBody["fullLogo"] = userConnections.first().fullLogo
                    mfaBody["primaryColor"] = userConnections.first().primaryColor
                    mfaBody["secondaryColor"] = userConnections.first().secondaryColor
                    mfaBody["shortBankName"] = userConnections.first().shortBankName
                    val api = DapiRequest(
                        ApiOperation.CREATE_TRANSFER,
                        decryptedToken!!,
                        userConnections.first(),
                        requestBody,
                        mfaBody,
                        onSuccess,
                        onError
                    )
                    Companion.pendingRequests.add(api)
                }
                // Same LOCAL_STORE_ERROR path as for balances. The transfer request carries no
                // onComplete callback.
                repository.runIfUserSecretPresent(userSecret, tokenId, sendRequest) {
                    val error = DapiError("LOCAL_STORE_ERROR", it, repository.packagePrefix)
                    onError(error)
                }
            } else {
                // No stored connection belongs to this userID, so nothing is queued.
                val error =
                    DapiError("INVALID_USER_ID_ERROR", "Wrong userID", repository.packagePrefix)
                repository.failWith(error, onError)
            }
        }
    }

    // To handle connections for Create Transfer By IBAN
    private class UserConnectionsHandler(
        private val repository: AutoflowRepository,
        private val userId: String,
        private val remark: String,
        private val iban: String,
        private val name: String,
        private val senderID: String,
        private val amount: Double,
        private val extraBody: HashMap<String, Any?>,
        private val onSuccess: (Any?) -> Unit,
        private val onError: (DapiError) -> Unit
    ) : (List<InternalDapiConnection>) -> Unit {

        /**
         * Resolves the caller's connection, then queues a CREATE_TRANSFER request with iban as the
         * destination.
         */
        override fun invoke(internalConnections: List<InternalDapiConnection>) {
            handleConnections(internalConnections)
        }

        private fun handleConnections(internalConnections: List<InternalDapiConnection>) {
            // Only connections whose userID matches are kept. The key, tokenID and branding below
            // are all taken from the first of them, and any other matches are ignored.
            val userConnections: MutableList<InternalDapiConnection> = internalConnections.filter {
                userId == it.userID
            }.toMutableList()
            if (userConnections.isNotEmpty()) {
                // May be null. It is checked only through runIfUserSecretPresent below.
                val userSecret: String? = repository.getStoredSecret(userId)
                val tokenId: String = userConnections[0].tokenID
                // The remark is validated and truncated before any decryption, using the first
                // connection's createTransfer local validators and the autoTruncate setting. A
                // non-String second value fails the cast.
                val sendRequest: () -> Unit = {
                    val key = DapiKeyBuilder.buildKey(
                        userConnections.first().accessCode, // App Access Code
                        userConnections.first().userID, // User ID
                        userConnections.first().bankID, // Bank ID
                        userConnections.first().connectionID // Connection ID
                    )
                    val truncatedRemark = RequestValidator.instance.validateAndTruncate(
                        remark, userConnections.first().validators?.createTransfer?.local,
                        repository.configurations.autoTruncate
                    ).second as String
                    val encryptedUserSecret = UserSecretCodec.decryptUserSecret(key!!, userSecret!!)
                    val requestBody = HashMap<String, Any?>()
                    val decryptedToken = UserSecretCodec.decryptToken(
                        application = repository.application!!,
                        userSecret = encryptedUserSecret
                    )
                    requestBody["userSecret"] = decryptedToken
                    requestBody["tokenID"] = tokenId
                    requestBody["iban"] = iban
                    requestBody["name"] = name
                    requestBody["senderID"] = senderID
                    requestBody["amount"] = amount
                    requestBody["remark"] = truncatedRemark
                    requestBody["sync"] = true
                    requestBody["UserExtraBody"] = extraBody

                    val mfaBody = HashMap<String, Any?>()
                    mfaBody["fullLogo"] = userConnections.first().fullLogo
                    mfaBody["primaryColor"] = userConnections.first().primaryColor
                    mfaBody["secondaryColor"] = userConnections.first().secondaryColor
                    mfaBody["shortBankName"] = userConnections.first().shortBankName
                    val api = DapiRequest(
                        ApiOperation.CREATE_TRANSFER,
                        decryptedToken!!,
                        userConnections.first(),
                        requestBody,
                        mfaBody,
                        onSuccess,
                        onError
                    )
                    Companion.pendingRequests.add(api)
                }
                // Same LOCAL_STORE_ERROR path as for balances. The transfer request carries no
                // onComplete callback.
                repository.runIfUserSecretPresent(userSecret, tokenId, sendRequest) {
                    val error = DapiError("LOCAL_STORE_ERROR", it, repository.packagePrefix)
                    onError(error)
                }
            } else {
                // No stored connection belongs to this userID, so nothing is queued.
                val error =
                    DapiError("INVALID_USER_ID_ERROR", "Wrong userID", repository.packagePrefix)
                repository.failWith(error, onError)
            }
        }
    }
}
