/*
 * Fetches a user's stored bank connections, keeps those with the given user ID, and turns that
 * user's stored secret into a token before asking for account metadata or identity, or before
 * queuing a beneficiary creation. Each public entry point passes a success handler to
 * service.getAccountsFlowable; that handler checks the secret and token through runIfTokenPresent
 * and then either makes the call or reports LOCAL_STORE_ERROR or INVALID_USER_ID_ERROR through
 * onError. When the bank answers user_input_required, launchMfaActivityWith queues a request that
 * carries the callbacks and starts MFAFieldsActivity, whose reply string is parsed back into the
 * result type. The secret list and the request queue are in the companion object, so every
 * instance shares them.
 */
package com.selnotix.connect.domain

import android.annotation.SuppressLint
import android.app.Application
import android.content.Intent
import com.selnotix.connect.data.endpoint_models.AccountMetaData
import com.selnotix.connect.data.endpoint_models.GetIdentity
import com.selnotix.connect.data.models.DapiBeneficiaryInfo
import com.selnotix.connect.data.models.DapiConfigurations
import com.selnotix.connect.data.models.DapiError
import com.selnotix.connect.data.models.DapiRequest
import com.selnotix.connect.data.models.InternalDapiConnection
import com.selnotix.connect.utils.ApiOperation
import com.selnotix.connect.utils.FlowType
import com.selnotix.connect.utils.RequestValidator
import com.selnotix.connect.utils.classifyTransfer
import com.selnotix.connect.utils.crypto.DapiKeyBuilder
import com.selnotix.connect.utils.crypto.UserSecretCodec
import com.google.gson.Gson
import org.koin.core.KoinComponent
import org.koin.core.inject
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.parameter.parametersOf
import java.io.Serializable
import java.util.Locale

class AutoflowRepository(
) : KoinComponent {

    /**
     * Koin resolves the service lazily on first use, so a definition for AutoflowService must be
     * loaded before any entry point runs.
     */
    private val service: AutoflowService by inject()

    private var clientDappiID: String = ""
    private var dappiConfigurations = DapiConfigurations()
    /**
     * Must be set before getStoredSecret, the request methods or the MFA launch run: they read it
     * with !!, which throws NullPointerException while it is null.
     */
    var application: Application? = null
    private var packagePrefix: String? = null

    /**
     * Reads the shared preference "<userID>_secret", for example "u1_secret" for userID "u1". A
     * user with nothing stored gets the given default "", which runIfTokenPresent treats the same
     * as null.
     */
    fun getStoredSecret(userID: String): String? {
        return SharedPrefsHelper.getInstance(application!!.applicationContext)
            .retrieve("${userID}_secret", "")
    }

    fun getPackagePrefix(): String? {
        return packagePrefix
    }

    fun getConfigurations(): DapiConfigurations {
        return dappiConfigurations
    }

    /**
     * Only invokes onError with the given error. Every failure path here goes through it except
     * createBeneficiary's local store error, which calls onError directly.
     */
    fun failWith(dapiError: DapiError, onError: (error: DapiError) -> Unit) {
        onError(dapiError)
    }

    // Runs the action only when both the stored secret and the token are available.
    private fun runIfTokenPresent(
        secret: String?,
        tokenID: String?,
        action: () -> Unit,
        onFailure: (String) -> Unit,
    ) {
        // isNullOrEmpty treats "" like null. A missing preference or a connection with no tokenID
        // therefore takes the failure branch, and the action never runs.
        if (secret.isNullOrEmpty() || tokenID.isNullOrEmpty()) {
            onFailure("No stored secret or token for this user")
        } else {
            action()
        }
    }

    fun createBeneficiary(
        userId: String,
        beneficiaryInfo: DapiBeneficiaryInfo,
        userExtra: HashMap<String, Any>,
        onSuccess: (beneficiary: Any?) -> Unit,
        onError: (error: DapiError) -> Unit,
    ) {
        // Runs once the service delivers the stored connections. Only connections whose userID
        // matches count, and the first of them supplies the tokenID, the key fields and the
        // branding.
        val onSuccessHandler = { connections: List<InternalDapiConnection> ->
            val userConnections = connections.filter { userId == it.userID }.toMutableList()

                val validatedBeneficiaryInfo = validation.second
                if (userConnections.isNotEmpty()) {
                    val secret = getStoredSecret(userId)
                    val tokenId = userConnections[0].tokenID
                    runIfTokenPresent(
                        secret,
                        tokenId,
                        {
                            // The key comes from the first matching connection's accessCode,
                            // userID, bankID and connectionID. The key!! below throws if buildKey
                            // gives null.
                            var key =
                                DapiKeyBuilder.buildKey(
                                    userConnections.first().accessCode,
                                    userConnections.first().userID,
                                    userConnections.first().bankID,
                                    userConnections.first().connectionID,
                                )

                            // Two steps: the stored secret is decrypted with that key, and the
                            // result is decrypted again through the application into the token
                            // that goes out as userSecret.
                            val code =
                                UserSecretCodec.decryptUserSecret(
                                    key!!,
                                    secret!!,
                                )

                            val token = UserSecretCodec.decryptToken(this.application!!, code)

                            // The body of the request. Beneficiary fields are null where the info
                            // lacks them, and country is uppercased in the default locale, so "ae"
                            // becomes "AE".
                            val input = HashMap<String, Any?>()
                            input["userSecret"] = token
                            input["tokenID"] = tokenId
                            input["linesAddress"] = validatedBeneficiaryInfo?.linesAddress
                            input["accountNumber"] = validatedBeneficiaryInfo?.accountNumber
                            input["name"] = validatedBeneficiaryInfo?.name
                            input["bankName"] = validatedBeneficiaryInfo?.bankName
                            input["swiftCode"] = validatedBeneficiaryInfo?.swiftCode
                            input["iban"] = validatedBeneficiaryInfo?.iban
                            input["phoneNumber"] = validatedBeneficiaryInfo?._phoneNumber
                            input["country"] = validatedBeneficiaryInfo?.country?.uppercase(Locale.getDefault())
                            input["branchAddress"] = validatedBeneficiaryInfo?.branchAddress
                            input["branchName"] = validatedBeneficiaryInfo?.branchName
                            input["type"] = type
                            input["sync"] = true
                            input["UserExtraBody"] = userExtra

                            // Holds the connection's branding. The request methods read these four
                            // keys with !! as String when they open the MFA screen.
                            val mfaBody = HashMap<String, Any?>()
                            mfaBody["fullLogo"] = userConnections.first().fullLogo
                            mfaBody["primaryColor"] = userConnections.first().primaryColor
                            mfaBody["secondaryColor"] = userConnections.first().secondaryColor
                            mfaBody["shortBankName"] = userConnections.first().shortBankName

                            // token!! throws if decryptToken gave null. The request carries the
                            // caller's callbacks and is only added to the shared queue; this
                            // method sends nothing itself.
                            val request =
                                DapiRequest(
                                    ApiOperation.CREATE_BENEFICIARY,
                                    token!!,
                                    userConnections.first(),
                                    input,
                                    mfaBody,
                                    onSuccess,
                                    onError,
                                )
                            getPendingRequests().add(request)
                        },
                        {
                            // The message is the text that runIfTokenPresent passes to onFailure.
                            onError(
                                DapiError(
                                    "LOCAL_STORE_ERROR",
                                    it,
                                    getPackagePrefix(),
                                ),
                            )
                        },
                    )
                } else {
                    // Reached when no stored connection has this userID.
                    this.failWith(
                        DapiError("INVALID_USER_ID_ERROR", "Wrong userID", this.getPackagePrefix()),
                        onError,
                    )
                }
        }
        // All of the above runs inside the handler. A failure to read the connections goes
        // straight to the caller's onError.
        service.getAccountsFlowable(onSuccessHandler, onError)
    }

    /**
     * Differs from getIdentity only in the request made and the result type; both defer the work
     * until the stored connections arrive.
     */
    fun getAccountMetaData(
        userId: String,
        userExtra: HashMap<String, Any>,
        mfaBody: HashMap<String, Any>,
        onSuccess: (response: AccountMetaData) -> Unit,
        onError: (error: DapiError) -> Unit,
    ) {
        val onSuccessHandler = { accounts: List<InternalDapiConnection> ->
            this.accountUpdate(
                userId,
                accounts,
                userExtra,
                mfaBody,
                onSuccess,
                onError,
            )
        }
        service.getAccountsFlowable(onSuccessHandler, onError)
    }

    /**
     * Same path as getAccountMetaData, but it ends in getIdentityRequest.
     */
    fun getIdentity(
        userId: String,
        userExtra: HashMap<String, Any>,
        mfaBody: HashMap<String, Any>,
        onSuccess: (identity: GetIdentity) -> Unit,
        onError: (error: DapiError) -> Unit,
    ) {
        val onSuccessHandler = { accounts: List<InternalDapiConnection> ->
            this.identityUpdate(
                userId,
                accounts,
                userExtra,
                mfaBody,
                onSuccess,
                onError,
            )
        }
        service.getAccountsFlowable(onSuccessHandler, onError)
    }

    /**
     * Applies the same checks as createBeneficiary: it reads the secret once and passes it, with
     * the first matching connection's tokenID, to accountMetaDataRequest.
     */
    @SuppressLint("CheckResult")
    private fun accountUpdate(
        userId: String,
        accounts: List<InternalDapiConnection>,
        userParams: HashMap<String, Any>,
        mfaBody: HashMap<String, Any>,
        onSuccess: (response: AccountMetaData) -> Unit,
        onError: (error: DapiError) -> Unit,
    ) {
        val userAccounts = accounts.filter { userId == it.userID }.toMutableList()
        if (userAccounts.isNotEmpty()) {
            val secret = getStoredSecret(userId)
            runIfTokenPresent(
                secret,
                userAccounts[0].tokenID,
                {
                    accountMetaDataRequest(
                        userId,
                        userAccounts,
                        secret,
                        userAccounts[0].tokenID,
                        userParams,
                        mfaBody,
                        onSuccess,
                        onError,
                    )
                },
                {
                    failWith(
                        DapiError(
                            "LOCAL_STORE_ERROR",
                            it,
                            this.getPackagePrefix(),
                        ),
                        onError,
                    )
                },
            )
        } else {
            this.failWith(
                DapiError("INVALID_USER_ID_ERROR", "Wrong userID", this.getPackagePrefix()),
                onError,
            )
        }
    }

    /**
     * Mirrors accountUpdate for identity, with the same two error codes.
     */
    @SuppressLint("CheckResult")
    private fun identityUpdate(
        userId: String,
        accounts: List<InternalDapiConnection>,
        userParams: HashMap<String, Any>,
        mfaBody: HashMap<String, Any>,
        onSuccess: (response: GetIdentity) -> Unit,
        onError: (error: DapiError) -> Unit,
    ) {
        val userAccounts = accounts.filter { userId == it.userID }.toMutableList()

        if (userAccounts.isNotEmpty()) {
            val secret = getStoredSecret(userId)
            runIfTokenPresent(
                secret,
                userAccounts[0].tokenID,
                {
                    getIdentityRequest(
                        userId,
                        userAccounts,
                        secret,
                        userAccounts[0].tokenID,
                        userParams,
                        mfaBody,
                        onSuccess,
                        onError,
                    )
                },
                { error: String ->
                    this.failWith(
                        DapiError(
                            "LOCAL_STORE_ERROR",
                            error,
                            this.getPackagePrefix(),
                        ),
                        onError,
                    )
                },
            )
        } else {
            this.failWith(
                DapiError(
                    "INVALID_USER_ID_ERROR",
                    "Wrong userID",
                    this.getPackagePrefix(),
                ),
                onError,
            )
        }
    }

    /**
     * Prepares the MFA step for an operation whose response asked for user input.
     */
    private fun launchMfaActivityWith(
        userId: String,
        userParams: HashMap<String, Any?>,
        fullLogo: String,
        primaryColor: String,
        secondaryColor: String,
        operation: String,
        shortBankName: String,
        MFAFields: Serializable,
        jobID: String?,
        onSuccessResponseParser: ((String) -> Unit),
        onErrorResponseParser: ((DapiError) -> Unit),
    ) {
        // The intent is built on the application context and carries the branding, the fields to
        // ask for, the original body and the jobID as extras.
        val intent = Intent(application, MFAFieldsActivity::class.java)
        intent.putExtra(
            "clientDappiID",
            clientDappiID,
        )
        intent.putExtra(
            "fullLogo",
            fullLogo,
        )
        intent.putExtra(
            "primaryColor",
            primaryColor,
        )
        intent.putExtra(
            "secondaryColor",
            secondaryColor,
        )
        intent.putExtra(
            "operationName",
            operation,
        )
        intent.putExtra(
            "shortBankName",
            shortBankName,
        )
        // MFAFields must be Serializable to go in the intent. Callers cast userInputs to
        // Serializable, which throws ClassCastException if it is not.
        intent.putExtra("MFAFields", MFAFields)
        intent.putExtra(
            "UserExtraBody",
            userParams,
        )
        intent.putExtra(
            "jobID",
            jobID,
        )
        // FLAG_ACTIVITY_NEW_TASK is needed because startActivity is called on the Application
        // rather than on an Activity. Android rejects such a start from a non-activity context
        // without this flag.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

        // ApiOperation.valueOf throws IllegalArgumentException unless operation is exactly the
        // name of a constant; callers pass .name. The connection carries only the jobID, as
        // gatewayID, together with the callbacks that parse the MFA reply.
        getPendingRequests().add(
            DapiRequest(
                ApiOperation.valueOf(operation),
                userId,
                InternalDapiConnection(gatewayID = jobID),
                hashMapOf(),
                hashMapOf(),
                onSuccessResponseParser,
                onErrorResponseParser,
            ),
        )
        // The request is already in the queue when the activity is asked to start.
        application!!.startActivity(
            intent,
        )
    }

    /**
     * Builds the token and the body the same way createBeneficiary does, but calls the service
     * directly instead of queuing.
     */
    @SuppressLint("CheckResult")
    fun accountMetaDataRequest(
        userId: String,
        userConnection: MutableList<InternalDapiConnection>,
        secret: String?,
        tokenId: String,
        userParams: HashMap<String, Any>,
        mfaBody: HashMap<String, Any>,
        onSuccess: (response: AccountMetaData) -> Unit,
        onError: (error: DapiError) -> Unit,
    ) {
        var key =
            DapiKeyBuilder.buildKey(
                userConnection[0].accessCode,
                userConnection[0].userID,
                userConnection[0].bankID,
                userConnection[0].connectionID,
            )

        val code =
            UserSecretCodec.decryptUserSecret(
                key!!,
                secret!!,
            )

        val token = UserSecretCodec.decryptToken(this.application!!, code)

        val input = HashMap<String, Any?>()
        input["userSecret"] = token
        input["tokenID"] = tokenId
        input["sync"] = true
        input["UserExtraBody"] = userParams

        // Only a success handler is given. If success is false, the caller gets API_ERROR with the
        // server's msg. If status is user_input_required, the MFA screen opens. Otherwise the
        // response goes to onSuccess as it is.
        service.getAccountMetaData(input).subscribe { data ->
            if (data.success) {
                if (data.status == "user_input_required") {
                    // mfaBody must hold fullLogo, primaryColor, secondaryColor and shortBankName
                    // as Strings. A missing key throws NullPointerException, and another type
                    // throws ClassCastException.
                    launchMfaActivityWith(
                        userId,
                        input,
                        mfaBody["fullLogo"]!! as String,
                        mfaBody["primaryColor"]!! as String,
                        mfaBody["secondaryColor"]!! as String,
                        ApiOperation.ACCOUNT_META_DATA.name,
                        mfaBody["shortBankName"]!! as String,
                        data.userInputs as Serializable,
                        data.jobID,
                        { response: String ->
                            onSuccess(Gson().fromJson(response, AccountMetaData::class.java))
                        },
                        { dapiError: DapiError ->
                            failWith(dapiError, onError)
                        },
                    )
                } else {
                    // Reached when the call succeeded without needing user input.
                    onSuccess(data)
                }
            } else {
                // On failure, msg may be null, and it is passed on as it is.
                failWith(
                    DapiError("API_ERROR", data.msg, getPackagePrefix()),
                    onError,
                )
            }
        }
    }

    /**
     * Same steps as accountMetaDataRequest, but against the identity endpoint.
     */
    @SuppressLint("CheckResult")
    fun getIdentityRequest(
        userId: String,
        userConnection: MutableList<InternalDapiConnection>,
        secret: String?,
        tokenId: String,
        userParams: HashMap<String, Any>,
        mfaBody: HashMap<String, Any>,
        onSuccess: (response: GetIdentity) -> Unit,
        onError: (error: DapiError) -> Unit,
    ) {
        var key =
            DapiKeyBuilder.buildKey(
                userConnection[0].accessCode,
                userConnection[0].userID,
                userConnection[0].bankID,
                userConnection[0].connectionID,
            )

        val code =
            UserSecretCodec.decryptUserSecret(
                key!!,
                secret!!,
            )

        val token = UserSecretCodec.decryptToken(this.application!!, code)

        val input = HashMap<String, Any?>()
        input["userSecret"] = token
        input["tokenID"] = tokenId
        input["sync"] = true
        input["UserExtraBody"] = userParams

        service.getIdentity(input).subscribe { identity ->
            // The answered request's secret is released and the queue resumes.
            getUserSecrets().remove(input["userSecret"])
            getPendingRequests().listen()
            // Unlike accountMetaDataRequest, this releases the secret and resumes the queue on
            // every answer, before success or status is checked.
            if (identity.success) {
                if (identity.status == "user_input_required") {
                    launchMfaActivityWith(
                        userId,
                        input,
                        mfaBody["fullLogo"]!! as String,
                        mfaBody["primaryColor"]!! as String,
                        mfaBody["secondaryColor"]!! as String,
                        ApiOperation.GET_IDENTITY.name,
                        mfaBody["shortBankName"]!! as String,
                        identity.userInputs as Serializable,
                        identity.jobID,
                        { response: String ->
                            onSuccess(Gson().fromJson(response, GetIdentity::class.java))
                        },
                        { dapiError: DapiError ->
                            failWith(dapiError, onError)
                        },
                    )
                } else {
                    // Reached when the call succeeded without needing user input.
                    onSuccess(identity)
                }
            } else {
                // Unlike the metadata error, this one also carries the response's jobID.
                failWith(
                    DapiError("API_ERROR", identity.msg, getPackagePrefix(), identity.jobID),
                    onError,
                )
            }
        }
    }

    /**
     * Companion members exist once per process, so every repository instance and the queue's
     * consumers see the same list and queue.
     */
    companion object {
        /**
         * Secrets in this list are released by getIdentityRequest when its answer arrives.
         */
        private val userSecrets = mutableListOf<String>()
        /**
         * Shared queue: createBeneficiary and launchMfaActivityWith add requests to it, and
         * getIdentityRequest calls listen on it.
         */
        private val pendingRequests = RequestQueue()

        fun getUserSecrets(): MutableList<String> = userSecrets

        fun getPendingRequests(): RequestQueue = pendingRequests
    }
}
