/*
 * Turns SDK operations into network requests and local-store calls, and delivers the results of
 * its network and read calls on the Android main thread through success and failure callbacks.
 * Most user-scoped operations (identity, accounts, transactions, beneficiaries, transfers) are not
 * sent at once. The public method builds a request body and adds a DapiRequest to a shared queue,
 * and a subscriber started at construction dispatches at most one running request per user secret
 * to the matching private *Call method. Each of those calls frees its user secret and calls
 * listen() on the queue when it finishes, so a waiting request for the same secret can be
 * dispatched later. Init, token exchange, delink, account metadata and resume-job calls go
 * straight to the repository, and the local calls wrap repository reads and writes. All
 * subscriptions go into companion-level CompositeDisposables that every instance shares.
 */
package com.selnotix.connect.data

import android.util.Log
import com.selnotix.connect.core.base.Dapi
import com.selnotix.connect.data.endpoint_models.Accounts
import com.selnotix.connect.data.endpoint_models.AccountsItem
import com.selnotix.connect.data.endpoint_models.AccountMetaData
import com.selnotix.connect.data.endpoint_models.CreateBeneficiary
import com.selnotix.connect.data.endpoint_models.CreateTransfer
import com.selnotix.connect.data.endpoint_models.DelinkUser
import com.selnotix.connect.data.endpoint_models.ExchangeToken
import com.selnotix.connect.data.endpoint_models.GetBeneficiaries
import com.selnotix.connect.data.endpoint_models.GetTransactions
import com.selnotix.connect.data.endpoint_models.Identity
import com.selnotix.connect.data.endpoint_models.SdkVariables
import com.selnotix.connect.data.models.DapiBeneficiary
import com.selnotix.connect.data.models.DapiError
import com.selnotix.connect.data.models.DapiRequest
import com.selnotix.connect.data.models.InternalDapiConnection
import com.selnotix.connect.data.models.ObservableRxList
import com.selnotix.connect.di.DapiKoinComponent
import com.selnotix.connect.utils.crypto.ComputedKeyGenerator
import com.selnotix.connect.utils.crypto.aesEncrypt
import com.selnotix.connect.utils.crypto.keyStoreEncrypt
import com.selnotix.connect.utils.helpers.checkUserSecretAndTokenID
import com.selnotix.connect.utils.helpers.getExtraBody
import com.selnotix.connect.utils.helpers.getExtraHeaders
import com.selnotix.connect.utils.helpers.getExtraParams
import com.selnotix.connect.utils.helpers.getMatchedUserSecret
import com.selnotix.connect.utils.helpers.ErrorProcessor
import com.selnotix.connect.utils.classifyTransfer
import com.selnotix.connect.utils.getMainSharedPreferences
import com.selnotix.connect.utils.ApiOperation
import com.selnotix.connect.utils.constants.NetworkingConstants
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import okhttp3.ResponseBody

/**
 * Takes its network and database access from repository and turns failures into DapiError
 * callbacks through errorProcessor. Building an instance also subscribes to the shared request
 * queue through the init block.
 */
internal class DataProcessor(private val repository: Repository, internal val errorProcessor: ErrorProcessor) : DapiKoinComponent {

    /**
     * Companion members belong to the class, not to an instance, so the queue, the running-secret
     * list and both disposable containers are shared by every DataProcessor that is created.
     */
    companion object : DapiKoinComponent {
        /**
         * Holds the subscription of every direct or dispatched repository call, so clearing it
         * cancels all of them together.
         */
        val disposables = CompositeDisposable()
        /**
         * Kept apart from disposables so the queue subscription can be disposed without touching
         * in-flight network calls, and the reverse.
         */
        val queuedCallsDisposables = CompositeDisposable()
        /**
         * User secrets whose queued request is in flight. A secret is added when its request is
         * dispatched and removed when the repository call succeeds or fails. While it is present,
         * any other queued request with the same secret waits.
         */
        val runningRequestsUserSecrets = mutableListOf<String>()
        /**
         * Pending DapiRequests of any result type. Public methods add to it, and the subscriber in
         * observeQueuedRequests removes each request once it has been dispatched.
         */
        val dapiRequestsQueue = ObservableRxList<DapiRequest<*>>()
    }

    /**
     * Subscribes to every emission of the queue and starts a repository call for each request
     * whose user secret is not already running. This is the only place where queued requests turn
     * into network calls.
     */
    private fun observeQueuedRequests() {
        queuedCallsDisposables.add(dapiRequestsQueue.getObservable().subscribe {
            // Only the first request per user secret in this emission is considered. For example,
            // [A(secret1), B(secret1), C(secret2)] gives [A, C]. B stays in the queue for a later
            // emission. Because distinctBy returns a new list, removing items from the queue
            // inside the loop does not change what is iterated.
            val queueList = it.distinctBy { req -> req.userSecret }
            queueList.forEach { queueItem ->
                if (!runningRequestsUserSecrets.contains(queueItem.userSecret)) {
                    // Marks the secret as busy before the call starts, so a second emission that
                    // arrives during the request skips it. The matching *Call method clears it on
                    // completion.
                    runningRequestsUserSecrets.add(queueItem.userSecret)
                    // Picks the private call by the stored jobName. Each branch casts the untyped
                    // onSuccess back to the result type that the public method stored for that
                    // job.
                    when (queueItem.jobName) {
                        ApiOperation.GET_IDENTITY                              -> {
                            // The cast is unchecked because DapiRequest holds a star-projected
                            // callback. It is correct only while getIdentity stays the only
                            // producer of GET_IDENTITY requests.
                            getIdentityCall(
                                    queueItem.body,
                                    queueItem.mfaBody,
                                    queueItem.onSuccess as (data: Identity) -> Unit,
                                    queueItem.onFailure
                            )
                            // Removes the request only after its call has been subscribed, so it
                            // is not dispatched twice. The busy-secret check also guards this on
                            // later emissions.
                            dapiRequestsQueue.remove(queueItem)
                        }
                        ApiOperation.GET_ACCOUNTS                              -> {
                            getAccountsCall(
                                    queueItem.body,
                                    queueItem.mfaBody,
                                    queueItem.onSuccess as (data: Accounts) -> Unit,
                                    queueItem.onFailure
                            )
                            dapiRequestsQueue.remove(queueItem)
                        }
                        ApiOperation.GET_TRANSACTIONS                          -> {
                            getTransactionsCall(
                                    queueItem.body,
                                    queueItem.mfaBody,
                                    queueItem.onSuccess as (data: GetTransactions) -> Unit,
                                    queueItem.onFailure
                            )
                            dapiRequestsQueue.remove(queueItem)
                        }
                        ApiOperation.CREATE_BENEFICIARY                        -> {
                            createBeneficiaryCall(
                                    queueItem.body,
                                    queueItem.mfaBody,
                                    queueItem.onSuccess as (data: CreateBeneficiary) -> Unit,
                                    queueItem.onFailure
                            )
                            dapiRequestsQueue.remove(queueItem)
                        }
                        ApiOperation.GET_BENEFICIARIES                         -> {
                            getBeneficiariesCall(
                                    queueItem.body,
                                    queueItem.mfaBody,
                                    queueItem.onSuccess as (data: GetBeneficiaries) -> Unit,
                                    queueItem.onFailure
                            )
                            dapiRequestsQueue.remove(queueItem)
                        }
                        // The safe cast with ?.invoke means a stored onSuccess of another type is
                        // silently not called, instead of throwing.
                        ApiOperation.CREATE_TRANSFER_AUTOFLOW                  -> {
                            // true marks a transfer with a beneficiary object. The request goes
                            // through repository.createTransfer.
                            createTransferCall(
                                    true,
                                    queueItem.body,
                                    queueItem.mfaBody,
                                    { data: CreateTransfer -> (queueItem.onSuccess as? ((CreateTransfer) -> Unit))?.invoke(data) },
                                    { error: DapiError -> queueItem.onFailure?.invoke(error) }
                            )
                            dapiRequestsQueue.remove(queueItem)
                        }
                        ApiOperation.CREATE_TRANSFER_TO_EXISTING_BENEFICIARY   -> {
                            // false marks a transfer to an existing beneficiary. The body carries
                            // receiverID instead of a beneficiary object.
                            createTransferCall(
                                    false,
                                    queueItem.body,
                                    queueItem.mfaBody,
                                    { data: CreateTransfer -> (queueItem.onSuccess as? ((CreateTransfer) -> Unit))?.invoke(data) },
                                    { error: DapiError -> queueItem.onFailure?.invoke(error) }
                            )
                            dapiRequestsQueue.remove(queueItem)
                        }
                        else                                              -> {
                        }
                    }
                }
            }
        })
    }


    /**
     * Starts the queue subscriber as soon as the instance exists. Requests added before this point
     * are still in the queue and are seen on its next emission.
     */
    init {
        observeQueuedRequests()
    }
    /***
     * Network Function Calls
     * */

    /**
     * Init SDK entry point
     * Network call
     */
    fun initSdk(bundleID: String, userIDs: Array<String>, onSuccess: (data: SdkVariables) -> Unit, onFailure: (data: DapiError) -> Unit) {
        // Dapi.appKey!! throws if the SDK has no app key set. The userIDs array is placed in the
        // body as it is.
        val body = hashMapOf<String, Any>()
        body["appKey"] = Dapi.appKey!!
        body["bundleID"] = bundleID
        body["userIDs"] = userIDs

        // Wraps the caller's callbacks in lambdas and forwards them. The call bypasses the request
        // queue.
        initSdkCall(body, { data -> onSuccess(data) }, { error -> onFailure(error) })
    }

    private fun initSdkCall(body: HashMap<String, Any>, onSuccess: (data: SdkVariables) -> Unit, onFailure: (data: DapiError) -> Unit) {
        // Runs the request on the IO scheduler and delivers the result on the main thread. The
        // subscription is kept in the shared disposables.
        disposables.add(
                repository.initSdk(NetworkingConstants.INIT_SDK_ENDPOINT, body)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            // Any status other than "done" is reported as a DapiError with type
                            // "API_ERROR" and the server's msg and operationID. A response object
                            // is therefore not always a success.
                            when (it.status) {
                                "done" -> onSuccess.invoke(it)
                                else   -> errorProcessor.returnErrorCallback(
                                        DapiError(
                                                "API_ERROR", it.msg, it.operationID
                                        ), onFailure
                                )
                            }
                        }, {
                            // Transport or parsing failures arrive here as a Throwable, and
                            // errorProcessor turns them into a DapiError for onFailure.
                            errorProcessor.returnErrorCallback(it, onFailure)
                        }
                        ))
    }

    /**
     * Exchange token entry point
     * Network call
     */
    fun exchangeToken(
            userID: String,
            connectionID: String,
            accessCode: String,
            tokenID: String,
            onSuccess: (data: ExchangeToken) -> Unit,
            onFailure: (data: DapiError) -> Unit) {
        // Builds the token-exchange body from the caller's IDs plus the app key. Both Dapi.appKey
        // and Dapi.application must be set, or the !! throws before any request is made.
        val body = hashMapOf<String, Any>()
        body["connectionID"] = connectionID
        body["accessCode"] = accessCode
        body["tokenID"] = tokenID
        body["userID"] = userID
        body["appKey"] = Dapi.appKey!!
        // Unlike initSdk, which takes bundleID from its caller, this uses the host application's
        // package name.
        body["bundleID"] = Dapi.application!!.packageName
        // The endpoint constant is sent as the body's action value.
        body["action"] = NetworkingConstants.EXCHANGE_TOKEN_ENDPOINT

        exchangeTokenCall(body, { data -> onSuccess(data) }, { error -> onFailure(error) })
    }

    private fun exchangeTokenCall(body : HashMap<String, Any>, onSuccess: (data: ExchangeToken) -> Unit, onFailure: (data: DapiError) -> Unit) {
        // Direct call without the queue. The order subscribeOn then observeOn means work runs on
        // IO and callbacks run on the main thread.
        disposables.add(repository.exchangeToken(body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // A non-"done" status becomes a DapiError carrying the server's own type, msg
                    // and operationID.
                    when (it.status) {
                        "done" -> onSuccess(it)
                        else   -> {
                            errorProcessor.returnErrorCallback(DapiError(it.type, it.msg, it.operationID), onFailure)
                        }
                    }
                }, {
                    // Failures of the call itself, rather than a non-"done" response, go through
                    // errorProcessor's Throwable overload.
                    errorProcessor.returnErrorCallback(it, onFailure)
                })
        )
    }

    /**
     * Get Identity entry point
     * Network call
     */
    fun getIdentity(connection: InternalDapiConnection, onSuccess: (data: Identity) -> Unit, onFailure: (data: DapiError) -> Unit) {
        // Looks up the stored user secret by the connection's userID, then passes the secret and
        // the connection's tokenID to checkUserSecretAndTokenID. The body is built only in its
        // success lambda, and LocalStoreErrorCallback(onFailure) is the failure path.
        val userSecret = getMatchedUserSecret(connection.userID, Dapi.application!!)
        val tokenID = connection.tokenID
        checkUserSecretAndTokenID(
                userSecret,
                tokenID,
                {
                    val body = hashMapOf<String, Any>(
                            "userSecret" to userSecret!!,
                            "tokenID" to tokenID!!,
                            "userID" to connection.userID
                    )
                    // Queues instead of calling, so this request waits while another request with
                    // the same user secret is running. The mfaBody starts empty.
                    dapiRequestsQueue.add(
                            DapiRequest(
                                    userSecret = userSecret,
                                    connection = connection,
                                    jobName = ApiOperation.GET_IDENTITY,
                                    body = body,
                                    mfaBody = hashMapOf(),
                                    onSuccess = onSuccess,
                                    onFailure = onFailure
                            )
                    )
                },
                LocalStoreErrorCallback(onFailure)
        )
    }

    /**
     * Called only from the queue subscriber. In RxJava the position of subscribeOn does not
     * matter, so the request still runs on IO even though observeOn comes first, and results
     * arrive on the main thread.
     */
    private fun getIdentityCall(body : HashMap<String,Any>, mfaBody: HashMap<String, String>?, onSuccess: (data: Identity) -> Unit, onFailure: (data: DapiError) -> Unit) {
        disposables.add(repository.getIdentity(body, getExtraHeaders(Dapi.configurations.dapiEndPoints.getIdentity),getExtraParams(Dapi.configurations.dapiEndPoints.getIdentity))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        { response ->
                            runningRequestsUserSecrets.remove(body["userSecret"])
                            // On a response the secret is freed before the callback, so a request
                            // queued from inside onSuccess is not blocked by this one.
                            when (response.status) {
                                "done" -> onSuccess(response)
                                else   -> errorProcessor.returnErrorCallback(DapiError(response.type, response.msg, response.operationID), onFailure)
                            }
                            // Asks the queue to notify its subscriber again so a request that was
                            // skipped for this user secret can be dispatched.
                            dapiRequestsQueue.listen()
                        },
                        { error ->
                            errorProcessor.returnErrorCallback(error, onFailure)
                            // In the error branch the callback runs before the secret is freed and
                            // before listen(). This differs from the order in the success branch.
                            runningRequestsUserSecrets.remove(body["userSecret"])
                            dapiRequestsQueue.listen()
                        })
        )
    }

    /**
     * Delete User entry point
     * Network call
     */
    fun delinkUser(connection: InternalDapiConnection, onSuccess: (data: DelinkUser) -> Unit, onFailure: (data: DapiError) -> Unit) {
        // Same secret lookup and check as getIdentity, but the body is passed straight to
        // delinkUserCall without queueing.
        val userSecret = getMatchedUserSecret(connection.userID, Dapi.application!!)
        val tokenID = connection.tokenID
        checkUserSecretAndTokenID(
                userSecret,
                tokenID,
                {
                    val body = hashMapOf<String, Any>(
                            "userSecret" to userSecret!!,
                            "tokenID" to tokenID!!,
                            "userID" to connection.userID
                    )
                    // Because it bypasses the queue, a delink can run while another request with
                    // the same user secret is in flight, and it never touches
                    // runningRequestsUserSecrets.
                    delinkUserCall(body, onSuccess, onFailure)
                },
                LocalStoreErrorCallback(onFailure)
        )
    }

    /**
     * Called directly, without going through the requests queue
     */
    private fun delinkUserCall(body: HashMap<String,Any>, onSuccess: (data: DelinkUser) -> Unit, onFailure: (data: DapiError) -> Unit) {
        // Uses the delinkUser endpoint's extra headers and params. A non-"done" status or a thrown
        // error both reach onFailure through errorProcessor.
        disposables.add(repository.delinkUser(body, getExtraHeaders(Dapi.configurations.dapiEndPoints.delinkUser), getExtraParams(Dapi.configurations.dapiEndPoints.delinkUser))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    when (it.status) {
                        "done" -> onSuccess.invoke(it)
                        else   -> errorProcessor.returnErrorCallback(DapiError(it.type, it.msg, it.operationID), onFailure)
                    }
                }, {
                    errorProcessor.returnErrorCallback(it, onFailure)
                })
        )
    }

    /**
     * Get Accounts entry point
     * Network call
     */
    fun getAccounts(connection: InternalDapiConnection, onSuccess: (data: Accounts) -> Unit, onFailure: (data: DapiError) -> Unit) {
        // Unlike most methods here, this passes the whole connection to getMatchedUserSecret
        // instead of connection.userID.
        val userSecret = getMatchedUserSecret(connection, Dapi.application!!)
        val tokenID = connection.tokenID
        checkUserSecretAndTokenID(
                userSecret,
                tokenID,
                {
                    // This body also carries the configured getAccounts endpoint as action, which
                    // getIdentity's body does not.
                    val body = hashMapOf<String, Any>(
                            "userSecret" to userSecret!!,
                            "tokenID" to tokenID!!,
                            "userID" to connection.userID,
                            "action" to Dapi.configurations.dapiEndPoints.getAccounts
                    )
                    dapiRequestsQueue.add(
                            DapiRequest(
                                    userSecret = userSecret,
                                    connection = connection,
                                    jobName = ApiOperation.GET_ACCOUNTS,
                                    body = body,
                                    mfaBody = hashMapOf(),
                                    onSuccess = onSuccess,
                                    onFailure = onFailure
                            )
                    )
                },
                LocalStoreErrorCallback(onFailure)
        )
    }

    /**
     * Same completion contract as getIdentityCall: free the user secret, report success or error,
     * then call listen() so the next request for that secret can start.
     */
    private fun getAccountsCall(body : HashMap<String,Any>, mfaBody: HashMap<String, String>?, onSuccess: (data: Accounts) -> Unit, onFailure: (data: DapiError) -> Unit) {
        disposables.add(repository.getAccounts(body, getExtraHeaders(Dapi.configurations.dapiEndPoints.getAccounts),getExtraParams(Dapi.configurations.dapiEndPoints.getAccounts))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        { response ->
                            runningRequestsUserSecrets.remove(body["userSecret"])
                            when (response.status) {
                                "done" -> onSuccess(response)
                                else   -> errorProcessor.returnErrorCallback(DapiError(response.type, response.msg, response.operationID), onFailure)
                            }
                            dapiRequestsQueue.listen()
                        },
                        { error ->
                            errorProcessor.returnErrorCallback(error, onFailure)
                            runningRequestsUserSecrets.remove(body["userSecret"])
                            dapiRequestsQueue.listen()
                        })
        )
    }

    /**
     * Get Transactions entry point
     * Network call
     */
    fun getTransactions(connection: InternalDapiConnection, account: Accounts.DapiAccount, fromDate: String, toDate: String, onSuccess: (data: GetTransactions) -> Unit, onFailure: (data: DapiError) -> Unit) {
        // The accountID comes from the chosen account. account.id!! throws inside the success
        // lambda if the account has no id.
        val userSecret = getMatchedUserSecret(connection.userID, Dapi.application!!)
        val tokenID = connection.tokenID
        checkUserSecretAndTokenID(
                userSecret,
                tokenID,
                {
                    // fromDate and toDate are sent as given. No format or range check happens
                    // here.
                    val body = hashMapOf<String, Any>(
                            "userSecret" to userSecret!!,
                            "tokenID" to tokenID!!,
                            "userID" to connection.userID,
                            "accountID" to account.id!!,
                            "fromDate" to fromDate,
                            "toDate" to toDate
                    )
                    dapiRequestsQueue.add(
                            DapiRequest(
                                    userSecret = userSecret,
                                    connection = connection,
                                    jobName = ApiOperation.GET_TRANSACTIONS,
                                    body = body,
                                    mfaBody = hashMapOf(),
                                    onSuccess = onSuccess,
                                    onFailure = onFailure
                            )
                    )
                },
                LocalStoreErrorCallback(onFailure)
        )
    }

    /**
     * Queue-dispatched transactions request with the getTransactions endpoint's extra headers and
     * params. It frees the user secret and calls listen() on both paths.
     */
    private fun getTransactionsCall(body : HashMap<String,Any>, mfaBody: HashMap<String, String>?, onSuccess: (data: GetTransactions) -> Unit, onFailure: (data: DapiError) -> Unit) {
        disposables.add(repository.getTransactions(body, getExtraHeaders(Dapi.configurations.dapiEndPoints.getTransactions),getExtraParams(Dapi.configurations.dapiEndPoints.getTransactions))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        { response ->
                            runningRequestsUserSecrets.remove(body["userSecret"])
                            when (response.status) {
                                "done" -> onSuccess(response)
                                else   -> errorProcessor.returnErrorCallback(DapiError(response.type, response.msg, response.operationID), onFailure)
                            }
                            dapiRequestsQueue.listen()
                        },
                        { error ->
                            errorProcessor.returnErrorCallback(error, onFailure)
                            runningRequestsUserSecrets.remove(body["userSecret"])
                            dapiRequestsQueue.listen()
                        })
        )
    }

    /**
     * Create Transfer call. Transfer may contain beneficiary object or not(with beneficiary ID)
     * Network call
     */
    fun createTransfer(connection: InternalDapiConnection, fromAccount: Accounts.DapiAccount, toBeneficiary: DapiBeneficiary?, amount: Double, remark: String?, onSuccess: (fromAccount: Accounts.DapiAccount, oldBalance: Double, data: CreateTransfer) -> Unit, onFailure: (fromAccount: Accounts.DapiAccount, data: DapiError) -> Unit) {
        // Uses the connection overload of getMatchedUserSecret, like getAccounts. fromAccount.id!!
        // must be non-null for the body to be built.
        val userSecret = getMatchedUserSecret(connection, Dapi.application!!)
        val tokenID = connection.tokenID
        checkUserSecretAndTokenID(
                userSecret,
                tokenID,
                {
                    // Base transfer body. The beneficiary and remark are added only when they are
                    // non-null, so a null value leaves the key out instead of sending null.
                    val body = hashMapOf<String, Any>(
                            "userSecret" to userSecret!!,
                            "tokenID" to tokenID!!,
                            "userID" to connection.userID,
                            "senderID" to fromAccount.id!!,
                            "amount" to amount,
                            "action" to Dapi.configurations.dapiEndPoints.createTransfer
                    )
                    // Attaches the beneficiary object itself under "beneficiary". The job is still
                    // queued as CREATE_TRANSFER_AUTOFLOW when toBeneficiary is null.
                    toBeneficiary?.let { body["beneficiary"] = it }
                    remark?.let { body["remark"] = it }
                    // The stored callbacks adapt the caller's three-argument and two-argument
                    // callbacks to the single-argument form used by the queue. fromAccount and
                    // amount are captured here and passed back with the result.
                    dapiRequestsQueue.add(
                            DapiRequest(
                                    userSecret = userSecret,
                                    connection = connection,
                                    jobName = ApiOperation.CREATE_TRANSFER_AUTOFLOW,
                                    body = body,
                                    mfaBody = hashMapOf(),
                                    onSuccess = { data: CreateTransfer -> onSuccess(fromAccount, amount, data) },
                                    onFailure = { error: DapiError -> onFailure(fromAccount, error) }
                            )
                    )
                },
                LocalStoreTransferErrorCallback(onFailure, fromAccount)
        )
    }

    /**
     * Queues a transfer that names the receiver by the toBeneficiaryID string instead of a
     * beneficiary object. Failures before queueing reach onFailure along with fromAccount through
     * LocalStoreTransferErrorCallback.
     */
    fun createTransferToExistingBeneficiary(
            connection: InternalDapiConnection,
            fromAccount: Accounts.DapiAccount,
            toBeneficiaryID: String,
            amount: Double,
            remark: String?,
            onSuccess: (fromAccount: Accounts.DapiAccount, oldBalance: Double, data: CreateTransfer) -> Unit,
            onFailure: (fromAccount: Accounts.DapiAccount, dapiError: DapiError) -> Unit) {
        // Looks up the secret by connection.userID, while createTransfer passes the whole
        // connection.
        val userSecret = getMatchedUserSecret(connection.userID, Dapi.application!!)
        val tokenID = connection.tokenID
        checkUserSecretAndTokenID(
                userSecret,
                tokenID,
                {
                    // receiverID is always present here. No beneficiary key and no action key are
                    // added, unlike the createTransfer body.
                    val body = hashMapOf<String, Any>(
                            "userSecret" to userSecret!!,
                            "tokenID" to tokenID!!,
                            "userID" to connection.userID,
                            "senderID" to fromAccount.id!!,
                            "receiverID" to toBeneficiaryID,
                            "amount" to amount
                    )
                    // An optional remark is added only when it is non-null.
                    remark?.let { body["remark"] = it }
                    // Queued under CREATE_TRANSFER_TO_EXISTING_BENEFICIARY. The dispatcher passes
                    // false for autoflowTransfer, but both kinds reach the same createTransferCall
                    // request.
                    dapiRequestsQueue.add(
                            DapiRequest(
                                    userSecret = userSecret,
                                    connection = connection,
                                    jobName = ApiOperation.CREATE_TRANSFER_TO_EXISTING_BENEFICIARY,
                                    body = body,
                                    mfaBody = hashMapOf(),
                                    onSuccess = { data: CreateTransfer -> onSuccess(fromAccount, amount, data) },
                                    onFailure = { error: DapiError -> onFailure(fromAccount, error) }
                            )
                    )
                },
                LocalStoreTransferErrorCallback(onFailure, fromAccount)
        )
    }

    /**
     * Shared executor for both transfer jobs. Inside this method autoflowTransfer does not change
     * the request; the difference between the two kinds lies only in the body each caller built.
     */
    private fun createTransferCall(
            autoflowTransfer: Boolean, //true = autoflow transfer, false = transfer to existing beneficiary
            body : HashMap<String, Any>,
            mfaBody: HashMap<String, String>?,
            onSuccess: (data: CreateTransfer) -> Unit,
            onFailure: (data: DapiError) -> Unit) {

        // Both transfer kinds use the createTransfer endpoint's extra headers and params and the
        // same repository call.
        val headers = getExtraHeaders(Dapi.configurations.dapiEndPoints.createTransfer)
        // Headers and params are resolved once, before subscribing, from the configured
        // createTransfer endpoint.
        val params = getExtraParams(Dapi.configurations.dapiEndPoints.createTransfer)

        // Same completion contract as the other queued calls. The user secret is removed and
        // listen() is called on both the response and error paths, so one failing transfer does
        // not block later requests for that secret.
        disposables.add(repository.createTransfer(body, headers,params)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        { response ->
                            runningRequestsUserSecrets.remove(body["userSecret"])
                            when (response.status) {
                                "done" -> onSuccess(response)
                                else   -> errorProcessor.returnErrorCallback(DapiError(response.type, response.msg, response.operationID), onFailure)
                            }
                            dapiRequestsQueue.listen()
                        },
                        { error ->
                            errorProcessor.returnErrorCallback(error, onFailure)
                            runningRequestsUserSecrets.remove(body["userSecret"])
                            dapiRequestsQueue.listen()
                        })
        )
    }

    /**
     * Classifies the beneficiary from the two swift codes and countries before anything else. Only
     * a non-null classification leads to a queued request.
     */
    fun createBeneficiary(connection: InternalDapiConnection, beneficiary: DapiBeneficiary, onSuccess: (data: CreateBeneficiary) -> Unit, onFailure: (dapiError: DapiError) -> Unit) {
        // The result is sent as the body's "type" value, so the server receives the classification
        // computed here instead of one given by the caller.
        val beneficiaryType = classifyTransfer(beneficiary.swiftCode, connection.swiftCode, beneficiary.country, connection.country)

        // A null classification fails at once without a secret lookup or network call.
        if (beneficiaryType != null) {
            val userSecret = getMatchedUserSecret(connection.userID, Dapi.application!!)
            val tokenID = connection.tokenID
            checkUserSecretAndTokenID(
                    userSecret, tokenID,
                    {
                        // The beneficiary object and its computed type are sent together with the
                        // usual user secret, tokenID and userID.
                        val body = hashMapOf<String, Any>(
                                "userSecret" to userSecret!!,
                                "tokenID" to tokenID!!,
                                "userID" to connection.userID,
                                "beneficiary" to beneficiary,
                                "type" to beneficiaryType
                        )
                        // Queued under CREATE_BENEFICIARY, so it waits for any running request
                        // with the same user secret.
                        dapiRequestsQueue.add(
                                DapiRequest(
                                        userSecret = userSecret,
                                        connection = connection,
                                        jobName = ApiOperation.CREATE_BENEFICIARY,
                                        body = body,
                                        mfaBody = hashMapOf(),
                                        onSuccess = onSuccess,
                                        onFailure = onFailure
                                )
                        )
                    },
                    LocalStoreErrorCallback(onFailure)
            )
        } else {
            // Calls onFailure directly instead of going through errorProcessor, and passes a
            // fourth argument that the other DapiErrors in this class do not set.
            onFailure.invoke(DapiError("UNSUPPORTED_BENEFICIARY", "Unable to check beneficiary type, make sure swiftCode and country are set correctly", null, "Error"))
        }
    }

    /**
     * Dispatched from the queue. Uses the createBeneficiary endpoint's extra headers and params
     * and follows the same free, report and listen sequence.
     */
    private fun createBeneficiaryCall(body : HashMap<String,Any>, mfaBody: HashMap<String, String>?, onSuccess: (data: CreateBeneficiary) -> Unit, onFailure: (data: DapiError) -> Unit) {
        disposables.add(repository.createBeneficiary(body, getExtraHeaders(Dapi.configurations.dapiEndPoints.createBeneficiary),getExtraParams(Dapi.configurations.dapiEndPoints.createBeneficiary))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        { response ->
                            runningRequestsUserSecrets.remove(body["userSecret"])
                            when (response.status) {
                                "done" -> onSuccess(response)
                                else   -> errorProcessor.returnErrorCallback(DapiError(response.type, response.msg, response.operationID), onFailure)
                            }
                            dapiRequestsQueue.listen()
                        },
                        { error ->
                            errorProcessor.returnErrorCallback(error, onFailure)
                            runningRequestsUserSecrets.remove(body["userSecret"])
                            dapiRequestsQueue.listen()
                        })
        )
    }

    /**
     * get beneficiaries call entry point
     * Network call
     */

    fun getBeneficiaries(connection: InternalDapiConnection, onSuccess: (data: GetBeneficiaries) -> Unit, onFailure: (dapiError: DapiError) -> Unit) {
        // Secret lookup by userID, then a queued GET_BENEFICIARIES request with the minimal
        // three-field body.
        val userSecret = getMatchedUserSecret(connection.userID, Dapi.application!!)
        val tokenID = connection.tokenID
        checkUserSecretAndTokenID(
                userSecret,
                tokenID,
                {
                    val body = hashMapOf<String, Any>(
                            "userSecret" to userSecret!!,
                            "tokenID" to tokenID!!,
                            "userID" to connection.userID
                    )
                    // An empty mfaBody is stored with the request, as with every queued job in
                    // this class.
                    dapiRequestsQueue.add(
                            DapiRequest(
                                    userSecret = userSecret,
                                    connection = connection,
                                    jobName = ApiOperation.GET_BENEFICIARIES,
                                    body = body,
                                    mfaBody = hashMapOf(),
                                    onSuccess = onSuccess,
                                    onFailure = onFailure
                            )
                    )
                },
                LocalStoreErrorCallback(onFailure)
        )

    }

    /**
     * Queue-dispatched beneficiaries fetch. Its mfaBody parameter is accepted but not passed to
     * the repository.
     */
    private fun getBeneficiariesCall(
            body: HashMap<String, Any>,
            mfaBody: HashMap<String, String>?,
            onSuccess: (data: GetBeneficiaries) -> Unit,
            onFailure: (data: DapiError) -> Unit
    ) {
        // The getBeneficiaries endpoint's extra headers and params are sent with the body. Both
        // completion paths free the secret and call listen() on the queue.
        disposables.add(repository.getBeneficiaries(body, getExtraHeaders(Dapi.configurations.dapiEndPoints.getBeneficiaries),getExtraParams(Dapi.configurations.dapiEndPoints.getBeneficiaries))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        { response ->
                            runningRequestsUserSecrets.remove(body["userSecret"])
                            when (response.status) {
                                "done" -> onSuccess(response)
                                else   -> errorProcessor.returnErrorCallback(DapiError(response.type, response.msg, response.operationID), onFailure)
                            }
                            dapiRequestsQueue.listen()
                        },
                        { error ->
                            errorProcessor.returnErrorCallback(error, onFailure)
                            runningRequestsUserSecrets.remove(body["userSecret"])
                            dapiRequestsQueue.listen()
                        })
        )


    }

    /**
     * Fetches account metadata without queueing, so it is not held back by, and does not hold
     * back, queued requests for the same user secret.
     */
    fun getAccountsMetaData(connection: InternalDapiConnection, onSuccess: (data: AccountMetaData) -> Unit, onFailure: (data: DapiError) -> Unit) {
        // Uses the connection overload of getMatchedUserSecret. The body's action is the
        // configured accountMetaData endpoint.
        val userSecret = getMatchedUserSecret(connection, Dapi.application!!)
        val tokenID = connection.tokenID
        checkUserSecretAndTokenID(
                userSecret,
                tokenID,
                {
                    val body = hashMapOf<String, Any>(
                            "userSecret" to userSecret!!,
                            "tokenID" to tokenID!!,
                            "userID" to connection.userID,
                            "action" to Dapi.configurations.dapiEndPoints.accountMetaData
                    )
                    // Called with an empty mfaBody.
                    getAccountsMetaDataCall(body, hashMapOf(), onSuccess, onFailure)
                },
                LocalStoreErrorCallback(onFailure)
        )
    }

    /**
     * Internal rather than private, so other classes in the module can call it with a prepared
     * body. It never touches runningRequestsUserSecrets or the queue.
     */
    internal fun getAccountsMetaDataCall(body : HashMap<String,Any>, mfaBody: HashMap<String, String>, onSuccess: (data: AccountMetaData) -> Unit, onFailure: (data: DapiError) -> Unit) {
        // Request on IO, result on the main thread. A non-"done" status is mapped to a DapiError
        // from the response's own fields.
        disposables.add(repository.getAccountsMetadata(body, getExtraHeaders(Dapi.configurations.dapiEndPoints.accountMetaData),getExtraParams(Dapi.configurations.dapiEndPoints.accountMetaData))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { response ->
                            when (response.status) {
                                "done" -> onSuccess(response)
                                else   -> errorProcessor.returnErrorCallback(DapiError(response.type, response.msg, response.operationID), onFailure)
                            }
                        },
                        {
                            // Throwable failures are mapped by errorProcessor.
                            errorProcessor.returnErrorCallback(it, onFailure)
                        }
                )
        )
    }

    /**
     * Resume job entry point
     * Network call
     */
    fun resumeJob(body: HashMap<String, Any>, onSuccess: (data: ResponseBody) -> Unit, onFailure: (data: DapiError) -> Unit) {
        // Forwards the caller's body and callbacks unchanged.
        resumeJobCall(body, { data -> onSuccess(data) }, { error -> onFailure(error) })
    }

    /**
     * The body must carry an "action" entry, because the extra body, headers and params are all
     * looked up by its string value.
     */
    private fun resumeJobCall(
        body: HashMap<String, Any>,
        onSuccess: (data: ResponseBody) -> Unit,
        onFailure: (data: DapiError) -> Unit
    ) {
        // Changes the caller's map in place by adding UserExtraBody. If "action" is absent,
        // toString() on the null value gives the string "null", and that string is used as the
        // lookup key.
        body["UserExtraBody"] = getExtraBody(body["action"].toString())

        // The raw ResponseBody is handed to onSuccess without any status check, so interpreting
        // the server's reply is left to the caller.
        disposables.add(
            repository.resumeJob(
                body,
                getExtraHeaders(body["action"].toString()),
                getExtraParams(body["action"].toString())
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { onSuccess(it) },
                    {
                        // Only a failed call reaches onFailure, mapped by errorProcessor.
                        errorProcessor.returnErrorCallback(it, onFailure)
                    }
                )
        )
    }

    /****
     * Local Calls
     * */

    /**
     * These are the calls done on the local database
     * Local call
     */

    fun getConnections(onSuccess: (data: List<InternalDapiConnection>) -> Unit, onFailure: (data: DapiError) -> Unit) {
        // Dapi.clientUserID!! throws if no client user ID is set. The repository may return null,
        // and that case is handled below.
        val connectionsObservable = repository.getConnections(Dapi.clientUserID!!)
        // A null observable is reported as a LOCAL_STORE_ERROR immediately, without subscribing.
        if (connectionsObservable != null) {
            // The subscription stays open and delivers later database changes as well. The 200 ms
            // debounce passes only the last of closely spaced emissions: updates at 0, 50 and 120
            // ms give one callback with the 120 ms list at about 320 ms.
            disposables.add(
                    connectionsObservable
                            .subscribeOn(Schedulers.io())
                            .debounce(200, TimeUnit.MILLISECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    { onSuccess(it) },
                                    {
                                        // The real cause is only logged. The caller always gets
                                        // the same generic LOCAL_STORE_ERROR "Database Error".
                                        Log.e("DapiError", it.message.toString())
                                        errorProcessor.returnErrorCallback(DapiError("LOCAL_STORE_ERROR", "Database Error", null), onFailure)
                                    })
            )
        } else {
            // Same generic error as the subscription failure, so callers cannot tell a missing
            // observable from a failed query.
            errorProcessor.returnErrorCallback(DapiError("LOCAL_STORE_ERROR", "Database Error", null), onFailure)
        }
    }

    /**
     * Same flow as getConnections but without the debounce, using the repository's
     * getConnectionsOnce source. The name suggests a single delivery, but this method does not
     * enforce it.
     */
    fun getConnectionsOnce(onSuccess: (data: List<InternalDapiConnection>) -> Unit, onFailure: (data: DapiError) -> Unit) {
        // Dapi.clientUserID must be set, or the !! throws before the repository is called.
        val connectionsObservable = repository.getConnectionsOnce(Dapi.clientUserID!!)
        if (connectionsObservable != null) {
            disposables.add(
                    connectionsObservable
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    { onSuccess(it) },
                                    {
                                        // Logs the underlying message and returns only the generic
                                        // LOCAL_STORE_ERROR to the caller.
                                        Log.e("DapiError", it.message.toString())
                                        errorProcessor.returnErrorCallback(DapiError("LOCAL_STORE_ERROR", "Database Error", null), onFailure)
                                    })
            )
        } else {
            errorProcessor.returnErrorCallback(DapiError("LOCAL_STORE_ERROR", "Database Error", null), onFailure)
        }
    }

    /**
     * Encrypts userSecret and saves it in sharedPref under the connection's userID,
     * then inserts the connection into local db
     */
    fun insertConnection(connection: InternalDapiConnection, userSecret: String, action: () -> Unit) {
        // First layer: the secret is encrypted with keyStoreEncrypt using the application context.
        // It returns null on failure.
        val encUserSecret = keyStoreEncrypt(Dapi.application!!, userSecret)
        // Second-layer key derived from accessCode, userID, bankID and connectionID. The same four
        // values must be available to reproduce it.
        val key = ComputedKeyGenerator.generateKeyUsing(connection.accessCode,connection.userID,connection.bankID,connection.connectionID)
        // Both layers must succeed. If either the key or the keystore result is null, nothing is
        // stored, the connection is not inserted and action is never called.
        if (key != null && encUserSecret != null) {
            // The keystore ciphertext is encrypted again with AES under the derived key, so what
            // is stored is doubly encrypted.
            val finalEncUserSecret = aesEncrypt(key, encUserSecret)
            // Stored under the connection's userID, so a second insert for the same userID
            // overwrites the earlier secret. apply() writes asynchronously.
            Dapi.application!!.getMainSharedPreferences().edit().putString(connection.userID,finalEncUserSecret).apply()
            // The database insert starts only after the secret is saved. action runs through the
            // repository's callback after the insert.
            repository.insertDapiConnection(connection) { action() }
        }else{
            // Only a log entry records the abort. The caller gets no error callback.
            Log.e("DapiError", "Encryption failed, operation aborted.")
        }
    }

    /**
     * Deletes the connection from local db using userID
     */
    fun deleteConnection(internalDapiConnection: InternalDapiConnection, action: () -> Unit) {
        // Deletes by userID only. This removes the database row but leaves the encrypted secret
        // that insertConnection stored under the same userID in shared preferences.
        repository.deleteDapiConnection(internalDapiConnection.userID) { action() }
    }

    /**
     * store userAccounts in db
     * localCall
     */
    fun updateAccounts(userID: String, accounts: List<AccountsItem>) {
        // Passes the accounts for this userID straight to the repository. No callback reports
        // completion or failure.
        repository.updateAccounts(userID, accounts)
    }

    fun updateConnection(connection: InternalDapiConnection) {
        // Fire-and-forget update through the repository.
        repository.updateConnection(connection)
    }

    /**
     * Replaces all stored sdkVariables with the given ones
     */
    fun insertSdkVariables(sdkVariables: SdkVariables) {
        // The insert runs inside the delete callback, so it starts only after the old rows are
        // gone and the new row cannot be removed by the delete.
        repository.deleteAllSdkVariables { repository.insertSdkVariables(sdkVariables) }
    }

    fun deleteSdkVariables(sdkVariables: SdkVariables) {
        // Deletes only the given variables, unlike insertSdkVariables, which clears all of them
        // first.
        repository.deleteSdkVariables(sdkVariables)
    }

    /**
     * Get stored sdkVariables
     * localCall
     */
    fun getSdkVariables(onSuccess: (data: List<SdkVariables>) -> Unit, onFailure: (data: DapiError) -> Unit) {
        // The repository may return null instead of an observable, which is treated as a database
        // error.
        val sdkVariablesObservable = repository.getSdkVariables()
        // Subscribes on IO and delivers on the main thread. Unlike getConnections, there is no
        // debounce, so every emission reaches onSuccess.
        if (sdkVariablesObservable != null) {
            disposables.add(
                    sdkVariablesObservable
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    { onSuccess(it) },
                                    {
                                        // Logs the real error message and reports only the generic
                                        // LOCAL_STORE_ERROR.
                                        Log.e("DapiError", it.message.toString())
                                        errorProcessor.returnErrorCallback(DapiError("LOCAL_STORE_ERROR", "Database Error", null), onFailure)
                                    })
            )
        } else {
            // Reached when no observable was returned. The error is reported at once on the
            // calling thread.
            errorProcessor.returnErrorCallback(DapiError("LOCAL_STORE_ERROR", "Database Error", null), onFailure)
        }
    }

}
