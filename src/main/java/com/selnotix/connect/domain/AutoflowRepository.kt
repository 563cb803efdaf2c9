/*
 * Turns a user ID into a decrypted request body for bank data, beneficiary and transfer calls, and
 * turns every outcome into either a success callback or a DapiError. Each public fetch or create
 * method loads the stored connections and takes the first one for the user. It reverses the two
 * layers of encryption that createConnection put on the user secret, then calls a request method
 * whose Rx chain works on the io scheduler and reports on the main thread. A response whose status
 * is user_input_required opens ActivityMFA through launchMfaActivity, and the final JSON from that
 * screen is parsed into the same result type. The companion holds state shared by all instances: a
 * disposable bucket per flow, a queue of DapiRequest objects and the user secrets with a queued
 * call in flight. Handler classes fill that queue, the subscriber set up in init sends one request
 * per secret at a time, and the response consumers release the secret.
 */
package com.selnotix.connect.domain

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.selnotix.connect.callback.ResponseCallback
import com.selnotix.connect.core.enums.DapiEnvironment
import com.selnotix.connect.data.endpoint_models.AccountMetaData
import com.selnotix.connect.data.endpoint_models.AccountsItem
import com.selnotix.connect.data.endpoint_models.BeneficiariesItem
import com.selnotix.connect.data.endpoint_models.CreateBeneficiary
import com.selnotix.connect.data.endpoint_models.CreateTransfer
import com.selnotix.connect.data.endpoint_models.DelinkUser
import com.selnotix.connect.data.endpoint_models.ExchangeToken
import com.selnotix.connect.data.endpoint_models.GetAccounts
import com.selnotix.connect.data.endpoint_models.GetBalance
import com.selnotix.connect.data.endpoint_models.GetBeneficiaries
import com.selnotix.connect.data.endpoint_models.GetIdentity
import com.selnotix.connect.data.endpoint_models.GetTransactions
import com.selnotix.connect.data.endpoint_models.UserInputsItem
import com.selnotix.connect.data.models.DapiBeneficiaryInfo
import com.selnotix.connect.data.models.DapiConfigurations
import com.selnotix.connect.data.models.DapiError
import com.selnotix.connect.data.models.DapiRequest
import com.selnotix.connect.data.models.InternalDapiConnection
import com.selnotix.connect.data.models.ObservableRxList
import com.selnotix.connect.di.KoinHost
import com.selnotix.connect.mfa.ui.ActivityMFA
import com.selnotix.connect.utils.ApiOperation
import com.selnotix.connect.utils.FlowType
import com.selnotix.connect.utils.RequestValidator
import com.selnotix.connect.utils.classifyTransfer
import com.selnotix.connect.utils.crypto.DapiKeyBuilder
import com.selnotix.connect.utils.crypto.UserSecretCodec
import com.selnotix.connect.utils.getMainSharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody
import org.json.JSONObject
import org.koin.core.component.get
import org.koin.core.component.inject
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.parameter.parametersOf
import retrofit2.HttpException
import java.io.Serializable
import java.util.concurrent.TimeUnit

/**
 * component is fixed for the instance's lifetime and picks three things: packageName, the
 * disposable bucket every call is added to, and whether init subscribes to the shared queue.
 * clientUserID, configurations and application are mutable so that getInstance and initialize can
 * retarget one instance, and each call reads them at the moment it runs.
 */
class AutoflowRepository(private val component: FlowType, var clientUserID: String, var configurations: DapiConfigurations, var application: Application?) : KoinHost {

    /**
     * Koin resolves this lazily on first use, with the configurations current at that moment as
     * its parameter. A later change to configurations through initialize or getInstance does not
     * rebuild the store, although the request methods still read endpoint paths, headers and
     * params from the new configurations.
     */
    private val sessionStore: DapiSessionStore by inject { parametersOf(configurations) }

    /**
     * The field starts as the external name and init always assigns it again. The private setter
     * keeps outside code from changing the value stamped on errors.
     */
    var packageName: String = "com.selnotix.external"
        private set

    init {
        // packageName follows the flow type and is stamped on every DapiError built in this class.
        // Values other than CONNECT and AUTOFLOW keep the external name.
        packageName = when (component) {
            FlowType.CONNECT -> "com.selnotix.connect"
            FlowType.AUTOFLOW -> "com.selnotix.autoflow"
            else -> "com.selnotix.external"
        }
        // Runs each queued request once per user secret
        if (component.name == FlowType.EXTERNAL.name) {
            // Only EXTERNAL instances subscribe, and each one built adds another subscriber to the
            // shared queue. The subscription is held in externalSubscriptions, not in a flow
            // bucket, so clearing externalDisposables does not end it.
            externalSubscriptions.add(pendingRequests.getObservable().subscribe {
                // The emitted list is cut down to the first request for each user secret, in queue
                // order. Example: the queue [A(s1), B(s1), C(s2)] gives [A, C], and B stays queued
                // for a later emission.
                val nextRequests = mutableListOf<DapiRequest<*>>()
                val userSecrets = HashSet<String?>()
                for (dapiRequest in it) {
                    if (userSecrets.add(dapiRequest.userSecret)) nextRequests.add(dapiRequest)
                }

                for (dapiRequest in nextRequests) {
                    // A secret already in activeUserSecrets still has a call in flight, so its
                    // request is skipped and left in the queue. The secret is marked before
                    // dispatch, and the consumer or error lambda of the request method removes it
                    // again. Continuing the example with s1 active: A is skipped, C is sent and
                    // removed, and the queue then holds A and B.
                    if (!activeUserSecrets.contains(dapiRequest.userSecret)) {
                        activeUserSecrets.add(dapiRequest.userSecret)
                        // DapiRequest stores onSuccess without its type, and the casts below are
                        // not checked at runtime for the lambda's parameter type. The jobName must
                        // therefore match the result type the queued callback accepts. The handler
                        // classes in this file queue (Any?) -> Unit callbacks, which accept any
                        // result.
                        when (dapiRequest.jobName) {
                            ApiOperation.GET_IDENTITY -> {
                                this.requestIdentity(
                                    dapiRequest.body,
                                    dapiRequest.mfaBody,
                                    dapiRequest.onSuccess as (GetIdentity) -> Unit,
                                    dapiRequest.onFailure
                                )
                                // Each branch removes its request right after the request method
                                // subscribes, not when the response arrives. From then on the
                                // entry in activeUserSecrets is what keeps a second request for
                                // the same secret from starting.
                                pendingRequests.remove(dapiRequest)
                            }
                            ApiOperation.GET_ACCOUNTS -> {
                                this.requestAccounts(
                                    dapiRequest.body,
                                    dapiRequest.mfaBody,
                                    dapiRequest.onSuccess as (GetAccounts) -> Unit,
                                    dapiRequest.onFailure
                                )
                                pendingRequests.remove(dapiRequest)
                            }
                            ApiOperation.GET_BALANCE -> {
                                this.requestBalance(
                                    dapiRequest.body,
                                    dapiRequest.mfaBody,
                                    dapiRequest.onSuccess as (GetBalance) -> Unit,
                                    dapiRequest.onFailure
                                )
                                pendingRequests.remove(dapiRequest)
                            }
                            ApiOperation.GET_TRANSACTIONS -> {
                                this.requestTransactions(
                                    dapiRequest.body,
                                    dapiRequest.mfaBody,
                                    dapiRequest.onSuccess as (GetTransactions) -> Unit,
                                    dapiRequest.onFailure
                                )
                                pendingRequests.remove(dapiRequest)
                            }
                            ApiOperation.GET_BENEFICIARIES -> {
                                this.requestBeneficiaries(
                                    dapiRequest.body,
                                    dapiRequest.mfaBody,
                                    dapiRequest.onSuccess as (GetBeneficiaries) -> Unit,
                                    dapiRequest.onFailure
                                )
                                pendingRequests.remove(dapiRequest)
                            }
                            ApiOperation.CREATE_BENEFICIARY -> {
                                this.requestCreateBeneficiary(
                                    dapiRequest.body,
                                    dapiRequest.mfaBody,
                                    dapiRequest.onSuccess as (CreateBeneficiary) -> Unit,
                                    dapiRequest.onFailure
                                )
                                pendingRequests.remove(dapiRequest)
                            }
                            ApiOperation.CREATE_TRANSFER -> {
                                this.requestCreateTransfer(
                                    dapiRequest.body,
                                    dapiRequest.mfaBody,
                                    dapiRequest.onSuccess as (CreateTransfer) -> Unit,
                                    dapiRequest.onFailure
                                )
                                pendingRequests.remove(dapiRequest)
                            }
                            ApiOperation.GET_ALL_BALANCES -> {
                                // The accounts come from the connection stored in the request, not
                                // from the body. onNext must have been set on the request, or the
                                // !! throws before anything is sent.
                                this.requestAllBalances(
                                    dapiRequest.body,
                                    dapiRequest.mfaBody,
                                    dapiRequest.connection.subAccounts.toMutableList(),
                                    dapiRequest.onNext!!,
                                    dapiRequest.onSuccess as (MutableList<GetBalance>) -> Unit,
                                    dapiRequest.onFailure
                                )
                                pendingRequests.remove(dapiRequest)
                            }
                            else -> {
                            }
                        }
                    }
                }
            })
        }
    }

    /**
     * Retargets this instance in place. Requests started afterwards read the new values, but a
     * sessionStore that has already been resolved is kept as it is.
     */
    fun initialize(
        clientUserID: String,
        configurations: DapiConfigurations,
        application: Application,
    ) {
        this.clientUserID = clientUserID
        this.configurations = configurations
        this.application = application
    }

    private fun requestCreateBeneficiary(
        body: HashMap<String, Any>,
        mfaBody: HashMap<String, String>,
        onSuccess: ((CreateBeneficiary) -> Unit),
        onFailure: ((DapiError) -> Unit)
    ) {
        // CreateBeneficiaryConsumer receives the response. It releases the user secret and then
        // chooses between onSuccess, the MFA screen and an API_ERROR.
        getDisposablesFor(component).add(sessionStore.createBeneficiary(configurations.dapiEndPoints.createBeneficiary, body, configurations.extraHeaders, configurations.extraParams)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(CreateBeneficiaryConsumer<CreateBeneficiary>(configurations.dapiEndPoints.createBeneficiary, body, mfaBody, onSuccess, onFailure), {
                // The secret is released before listen() is called, so the queue already sees it
                // as free when it is notified. Without this, a failed call would leave later
                // queued requests for the same secret waiting.
                activeUserSecrets.remove(body["userSecret"])
                pendingRequests.listen()
                handleError(it, onFailure)
            }))
    }

    /**
     * This is the only request method in which a success flag of null counts as failure. Only
     * success == true reaches onSuccess, and anything else becomes an API_ERROR carrying the
     * response msg. There is no MFA branch here.
     */
    private fun requestDelinkUser(
        body: HashMap<String, Any>,
        onSuccess: ((DelinkUser) -> Unit),
        onFailure: ((DapiError) -> Unit)
    ) {
        // subscribeOn takes effect wherever it sits in the chain, so the call still runs on io
        // even though observeOn comes first, and results arrive on the main thread.
        getDisposablesFor(component).add(sessionStore.delinkUser(configurations.dapiEndPoints.delinkUser, body, configurations.extraHeaders, configurations.extraParams)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io()).subscribe({ response ->
                if (response.success != null && response.success == true)
                    onSuccess.invoke(response)
                else {
                    val error = DapiError("API_ERROR", response.msg, packageName)
                    failWith(error, onFailure)
                }
            }, {
                handleError(it, onFailure)
            }))
    }

    /**
     * A successful response that does not ask for input goes straight to onSuccess. In the MFA
     * branch the four branding entries of mfaBody are force-unwrapped, so each must be present,
     * and launchMfaActivity writes the jobID into body.
     */
    private fun requestIdentity(body: HashMap<String, Any>, mfaBody: HashMap<String, String>, onSuccess: ((GetIdentity) -> Unit), onFailure: ((DapiError) -> Unit)) {
        getDisposablesFor(component).add(sessionStore.getIdentity(configurations.dapiEndPoints.getIdentity, body, configurations.extraHeaders, configurations.extraParams)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io()).subscribe({
                // Input asked for goes to the MFA screen; its final answer is parsed as GetIdentity.
                if (it.success && it.status == "user_input_required")
                    launchMfaActivity(configurations.dapiEndPoints.getIdentity, body, mfaBody["fullLogo"]!!, mfaBody["primaryColor"]!!,
                        mfaBody["secondaryColor"]!!, ApiOperation.GET_IDENTITY.name, mfaBody["shortBankName"]!!, it.userInputs as Serializable,
                        it.jobID, { onSuccess.invoke(Gson().fromJson(it, GetIdentity::class.java)) }, { failWith(it, onFailure) })
                else onSuccess.invoke(it)
            }, {
                activeUserSecrets.remove(body["userSecret"])
                pendingRequests.listen()
                handleError(it, onFailure)
            }))
    }

    /**
     * GetAccountsConsumer receives every response and releases the secret before it looks at the
     * result. The error lambda does the same release for a failed call before mapping the
     * throwable.
     */
    private fun requestAccounts(body: HashMap<String, Any>, mfaBody: HashMap<String, String>, onSuccess: ((GetAccounts) -> Unit), onFailure: ((DapiError) -> Unit)) {
        getDisposablesFor(component).add(sessionStore.getAccounts(configurations.dapiEndPoints.getAccounts, body, configurations.extraHeaders, configurations.extraParams)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io()).subscribe(GetAccountsConsumer<GetAccounts>(configurations.dapiEndPoints.getAccounts, body, mfaBody, onSuccess, onFailure), {
                activeUserSecrets.remove(body["userSecret"])
                pendingRequests.listen()
                handleError(it, onFailure)
            }))
    }

    /**
     * BalanceResponseConsumer is nested, not inner, so it is handed this repository. It feeds the
     * MFA result back into its own accept, so that result is checked like a first response.
     */
    private fun requestBalance(body: HashMap<String, Any>, mfaBody: HashMap<String, String>, onSuccess: ((GetBalance) -> Unit), onFailure: ((DapiError) -> Unit)) {
        getDisposablesFor(component).add(sessionStore.getBalance(configurations.dapiEndPoints.getBalance, body, configurations.extraHeaders, configurations.extraParams)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io()).subscribe(BalanceResponseConsumer<GetBalance>(this, body, configurations.dapiEndPoints.getBalance, mfaBody, onSuccess, onFailure), {
                activeUserSecrets.remove(body["userSecret"])
                pendingRequests.listen()
                handleError(it, onFailure)
            }))
    }

    /**
     * Same shape as requestAccounts, with GetTransactionsConsumer checking success and status. The
     * body carries accountID, fromDate and toDate unchanged from the caller.
     */
    private fun requestTransactions(body: HashMap<String, Any>, mfaBody: HashMap<String, String>, onSuccess: ((GetTransactions) -> Unit), onFailure: ((DapiError) -> Unit)) {
        getDisposablesFor(component).add(sessionStore.getTransactions(configurations.dapiEndPoints.getTransactions, body, configurations.extraHeaders, configurations.extraParams)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io()).subscribe(GetTransactionsConsumer<GetTransactions>(configurations.dapiEndPoints.getTransactions, body, mfaBody, onSuccess, onFailure), {
                activeUserSecrets.remove(body["userSecret"])
                pendingRequests.listen()
                handleError(it, onFailure)
            }))
    }

    /**
     * The response goes to BeneficiariesConsumer, which is given this repository along with the
     * body, the endpoint path and the branding map. The error lambda releases the secret in the
     * same way as the other request methods.
     */
    private fun requestBeneficiaries(
        body: HashMap<String, Any>,
        mfaBody: HashMap<String, String>,
        onSuccess: ((GetBeneficiaries) -> Unit), onFailure: ((DapiError) -> Unit)
    ) {
        getDisposablesFor(component).add(sessionStore.getBeneficiaries(configurations.dapiEndPoints.getBeneficiaries, body, configurations.extraHeaders, configurations.extraParams)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io()).subscribe(BeneficiariesConsumer(this, body, configurations.dapiEndPoints.getBeneficiaries, mfaBody, onSuccess, onFailure), {
                activeUserSecrets.remove(body["userSecret"])
                pendingRequests.listen()
                handleError(it, onFailure)
            }))
    }

    /**
     * Called directly by fetchAllBalances and by the queue subscriber for GET_ALL_BALANCES, which
     * takes the accounts from the subAccounts of the queued connection. The same body and mfaBody
     * maps are handed to fetchBalanceForAccount for every account.
     */
    private fun requestAllBalances(body: HashMap<String, Any>, mfaBody: HashMap<String, String>, accounts: MutableList<AccountsItem>, onNext: ((Pair<GetBalance, AccountsItem>) -> Unit), onSuccess: ((MutableList<GetBalance>) -> Unit), onFailure: ((DapiError) -> Unit)) {
        // Each account becomes its own balance request, and concatMap sends each once the one
        // before has its answer, as the MFA screen serves one balance request at a time. The list
        // given to onSuccess is therefore in account order. An empty account list gives onSuccess
        // an empty list without sending any request.
        // An error that reaches the merged stream fails the whole batch, and the balances already
        // collected are not delivered.
        getDisposablesFor(component).add(Observable.fromIterable(accounts)
            .concatMap(sessionStore.fetchBalanceForAccount(this, configurations.dapiEndPoints.getBalance, body, configurations.extraHeaders, configurations.extraParams, mfaBody ,onNext, onFailure))
            .toList()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ balances ->
                onSuccess.invoke(balances)
            }, { throwable ->
                activeUserSecrets.remove(body["userSecret"])
                pendingRequests.listen()
                handleError(throwable, onFailure)
            }))
    }

    /**
     * Sends to a fixed path rather than one from configurations.dapiEndPoints, and passes no extra
     * headers or params.
     */
    private fun postExchangeToken(
        body: HashMap<String, Any>,
        onSuccess: ((ExchangeToken) -> Unit),
        onFailure: ((DapiError) -> Unit)
    ) {
        getDisposablesFor(component).add(
            sessionStore.exchangeToken("v1/auth/ExchangeToken", body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    onSuccess.invoke(it)
                }, {
                    handleError(it, onFailure)
                })
        )
    }

    /**
     * Adds configurations.extraBody to the caller's own map under UserExtraBody before sending, so
     * the map given to request is changed by this call and any earlier UserExtraBody entry is
     * replaced. The ResponseBody is passed on unread, and it can be read only once, so reading it
     * is up to the caller.
     */
    private fun postRequest(
        url: String,
        body: HashMap<String, Any>,
        onSuccess: ((ResponseBody) -> Unit),
        onFailure: ((DapiError) -> Unit)
    ) {
        val extraDataBody = configurations.extraBody
        val extraHeaders = configurations.extraHeaders
        val extraParams = configurations.extraParams
        body["UserExtraBody"] = extraDataBody
        getDisposablesFor(component).add(
            sessionStore.fetchRawResponse(url, body, extraHeaders, extraParams)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    onSuccess.invoke(it)
                }, {
                    handleError(it, onFailure)
                })
        )
    }

    // Maps known API error types to readable titles and messages
    fun <T> handleError(error: T, onFailure: (DapiError) -> Unit) {
        // Dispatch goes by the runtime type of error, because T has no bound. An HttpException is
        // parsed for a typed error, a DapiError passes through, and anything else becomes a
        // generic UNKNOWN_ERROR.
        when (error) {
            is HttpException -> {
                // The error body can be read only once, so it is kept here for both the log line
                // and the parse. A response without a body leaves null.
                val errorBody = error.response()?.errorBody()?.string()
                Log.e("DapiError", errorBody.toString())
                // Any failure while parsing, such as a body that is not a JSON object, lands in
                // the catch and gives an UNKNOWN_ERROR with no title and no jobID.
                try {
                    val jsonObject = JSONObject(errorBody)
                    // Example: {"type":"ACCOUNT_LOCKED","jobID":"j1"} gives
                    // DapiError(ACCOUNT_LOCKED, the locked-account message, packageName, j1,
                    // Account Locked). A body {"msg":"Card expired"} has no type, so type becomes
                    // UNKNOWN_ERROR, the else branch leaves the title empty and the message is
                    // Card expired.
                    val type = if (jsonObject.has("type")) jsonObject.getString("type") else "UNKNOWN_ERROR"
                    val jobID = if (jsonObject.has("jobID")) jsonObject.getString("jobID") else null
                    val title: String
                    val message: String
                    // Some types share their text. SESSION_INVALIDATED and SESSION_EXPIRED get the
                    // same message, and INSUFFICIENT_FUNDS and INSUFFICIENT_BALANCE get the same
                    // message with different titles. type itself is passed on unchanged, so
                    // callers can still tell them apart.
                    when (type) {
                        "INVALID_CREDENTIALS" -> {
                            title = "Invalid credentials"
                            message = "Oops! It looks like you entered invalid credentials"
                        }
                        "INSUFFICIENT_FUNDS" -> {
                            title = "Insufficient Fund"
                            message = "Oops! It looks the amount is greater than your balance"
                        }
                        "SESSION_INVALIDATED" -> {
                            title = "Session invalidated"
                            message = "Looks like you signed in to your banking portal somewhere else. Please try again so that we can continue the process"
                        }
                        "ACCOUNT_LOCKED" -> {
                            title = "Account Locked"
                            message = "Your account has been locked due to many failed attempts, please go to the internet banking portal and reset your password."
                        }
                        "SESSION_EXPIRED" -> {
                            title = "Session Expired"
                            message = "Looks like you signed in to your banking portal somewhere else. Please try again so that we can continue the process"
                        }
                        "BENEFICIARY_NOT_ACTIVATED" -> {
                            title = "Beneficiary not activated"
                            message = "You need to activate this beneficiary before you can transfer money"
                        }
                        "INSUFFICIENT_BALANCE" -> {
                            title = "Insufficient balance"
                            message = "Oops! It looks the amount is greater than your balance"
                        }
                        "USER_ALREADY_LOGGED_IN" -> {
                            title = "You are already logged in"
                            message = "Please log out of all apps where you used bank details to log in"
                        }
                        "USER_DELINKED" -> {
                            title = "You were logged out"
                            message = "Oops! It looks like you changed your password, please login again."
                        }
                        else -> {
                            title = ""
                            message = if (jsonObject.has("msg")) jsonObject.getString("msg") else "Something went wrong while performing your request"
                        }
                    }
                    // jobID is null when the body has none.
                    failWith(DapiError(type, message, packageName, jobID, title), onFailure)
                } catch (e: Exception) {
                    failWith(DapiError("UNKNOWN_ERROR", "Something went wrong while performing your request", packageName), onFailure)
                }
            }
            is DapiError -> {
                // A DapiError that an upstream step emitted, or that the MFA callback passed in,
                // is forwarded as is and keeps its type, message and title.
                failWith(error, onFailure)
            }
            is Exception -> {
                // The message of any other exception is only logged. The caller always gets the
                // same UNKNOWN_ERROR text from this branch.
                Log.e("DapiError", error.message.toString())

                val dapiError = DapiError(
                    "UNKNOWN_ERROR",
                    "Something went wrong while performing the request",
                    packageName
                )
                failWith(dapiError, onFailure)
            }
            else -> {
                // Reached for throwables that are not Exceptions and for any other value. The
                // result is the same as in the Exception branch, without the log line.
                val dapiError = DapiError(
                    "UNKNOWN_ERROR",
                    "Something went wrong while performing the request",
                    packageName
                )
                failWith(dapiError, onFailure)
            }
        }
    }

    /**
     * Changes the error it is given when msg is null, so the same object held elsewhere also
     * carries the default text afterwards. Most errors built in this class pass through here. The
     * LOCAL_STORE_ERROR built for a missing secret calls onFailure directly, so it skips this log
     * and this default.
     */
    fun failWith(error: DapiError, onFailure: (DapiError) -> Unit) {
        if (error.msg == null)
            error.msg = "Something went wrong while performing your request"

        logError(error)
        onFailure(error)
    }

    /**
     * failWith calls this for each error it delivers. The log line shows whatever
     * DapiError.toString produces.
     */
    fun logError(error: DapiError) {
        Log.e("DapiError", error.toString())
    }

    /**
     * Builds the body from the three identifiers and maps the configured environment: PRODUCTION
     * sends production, and every other value sends sandbox. No stored secret or connection is
     * read, so nothing needs to have been saved by createConnection first.
     */
    fun exchangeToken(
        connectionID: String,
        accessCode: String,
        tokenID: String,
        onSuccess: ((ExchangeToken) -> Unit),
        onFailure: ((DapiError) -> Unit)
    ) {
        val body = HashMap<String, Any>()

        body["connectionID"] = connectionID
        body["accessCode"] = accessCode
        body["tokenID"] = tokenID

        body["environment"] =
            if (configurations.environment == DapiEnvironment.PRODUCTION)
                "production"
            else "sandbox"

        postExchangeToken(body, { onSuccess.invoke(it) }, { onFailure.invoke(it) })
    }

    /**
     * The pattern shared by the public fetch and create methods is: load the connections once,
     * keep those whose userID matches, use the first, and read the stored secret for that userID.
     * Decryption reverses createConnection: decryptUserSecret with a key built from the
     * connection's access code, user, bank and connection IDs, then decryptToken with the
     * application. The request goes to requestIdentity directly, not through the queue, so no
     * secret is marked active first.
     */
    fun fetchIdentity(userID: String, onSuccess: ((GetIdentity) -> Unit), onFailure: ((DapiError) -> Unit)) {
        // Read before the asynchronous load of the connections, so the body uses the extraBody of
        // the configurations in force when the method was called, even if configurations is
        // replaced in the meantime.
        val extraDataBody = configurations.extraBody
        fetchConnectionsSingle({ connections ->
            val filtered = connections.filter { connection -> connection.userID == userID }.toMutableList()
            // No connection for the user gives INVALID_USER_ID_ERROR. A missing secret or tokenID
            // gives LOCAL_STORE_ERROR through runIfSecretsPresent.
            if (filtered.isNotEmpty()) {
                val userSecret = getStoredSecret(userID)
                // tokenID is read from the first match before the secret check. Only the first
                // connection is used, even when several share the userID.
                val tokenID = filtered[0].tokenID
                runIfSecretsPresent(userSecret, tokenID, {
                    val connection = filtered.first()
                    val key = DapiKeyBuilder.buildKey(connection.accessCode, connection.userID, connection.bankID, connection.connectionID)
                    // userSecret!! holds because runIfSecretsPresent runs this block only when the
                    // secret is present. application!! requires that the repository has an
                    // application set.
                    val unlockedSecret = UserSecretCodec.decryptUserSecret(key!!, userSecret!!)
                    val map = hashMapOf<String, Any>(
                        "userSecret" to UserSecretCodec.decryptToken(application!!, unlockedSecret)!!,
                        "tokenID" to tokenID,
                        "sync" to true,
                        "UserExtraBody" to extraDataBody
                    )
                    // The branding values are copied from the connection here and are only read if
                    // the bank asks for user input, when launchMfaActivity needs them.
                    val mfaMap = hashMapOf(
                        "fullLogo" to connection.fullLogo,
                        "primaryColor" to connection.primaryColor,
                        "secondaryColor" to connection.secondaryColor,
                        "shortBankName" to connection.shortBankName
                    )
                    requestIdentity(map, mfaMap, { onSuccess.invoke(it) }, { onFailure.invoke(it) })
                }, { message ->
                    onFailure.invoke(DapiError("LOCAL_STORE_ERROR", message, packageName))
                })
            } else {
                failWith(DapiError("INVALID_USER_ID_ERROR", "Wrong userID", packageName), onFailure)
            }
        }, { failWith(DapiError("LOCAL_STORE_ERROR", "Database Error", packageName), onFailure) })
    }

    /**
     * Delinks on the server first and deletes the local connections only after that succeeds.
     * onSuccess is called from the local delete callback, so it fires after both steps. A failed
     * delink leaves the local connections in place and reports the error.
     */
    fun deleteConnectionsFor(
        userID: String,
        onSuccess: ((DelinkUser) -> Unit),
        onFailure: ((DapiError) -> Unit)
    ) {
        val extraDataBody = configurations.extraBody
        fetchConnectionsSingle({ connections ->

            val filtered = connections.filter { connection ->
                connection.userID == userID
            }.toMutableList()

            if (filtered.isNotEmpty()){
                val userSecret = getStoredSecret(userID)
                val tokenID = filtered[0].tokenID
                this@AutoflowRepository.runIfSecretsPresent(userSecret, tokenID, {
                    val key = DapiKeyBuilder.buildKey(
                        filtered.first().accessCode,
                        filtered.first().userID,
                        filtered.first().bankID,
                        filtered.first().connectionID
                    )
                    val unlockedSecret = UserSecretCodec.decryptUserSecret(key!!, userSecret!!)
                val map = hashMapOf<String, Any>(
                        "userSecret" to UserSecretCodec.decryptToken(application!!, unlockedSecret)!!,
                        "tokenID" to tokenID,
                        "sync" to true,
                        "UserExtraBody" to extraDataBody
                    )
                    this@AutoflowRepository.requestDelinkUser(
                        map,
                        {
                            // Local deletion is keyed by userID, matching how the connections were
                            // filtered above, and uses the application's base context.
                            this@AutoflowRepository.sessionStore.deleteUserConnectionsAsync(
                                filtered.first().userID,
                                application!!.baseContext
                            ) {
                                onSuccess.invoke(it)
                            }
                        }
                        , { delinkError -> onFailure.invoke(delinkError) }
                    )
                }, { message ->
                    onFailure.invoke(DapiError("LOCAL_STORE_ERROR", message, packageName))
                })
            }
            else{
                failWith(DapiError("INVALID_USER_ID_ERROR", "Wrong userID", packageName), onFailure)
            }
            }, { failWith(DapiError("LOCAL_STORE_ERROR", "Database Error", packageName), onFailure) })
    }

    /**
     * Same flow as fetchIdentity, sending to requestAccounts with no account-specific fields.
     */
    fun fetchAccounts(userID: String, onSuccess: ((GetAccounts) -> Unit), onFailure: ((DapiError) -> Unit)) {
        val extraDataBody = configurations.extraBody
        fetchConnectionsSingle({ connections ->
            val filtered = connections.filter { connection -> connection.userID == userID }.toMutableList()
            if (filtered.isNotEmpty()) {
                val userSecret = getStoredSecret(userID)
                val tokenID = filtered[0].tokenID
                runIfSecretsPresent(userSecret, tokenID, {
                    val connection = filtered.first()
                    val key = DapiKeyBuilder.buildKey(connection.accessCode, connection.userID, connection.bankID, connection.connectionID)
                    val unlockedSecret = UserSecretCodec.decryptUserSecret(key!!, userSecret!!)
                    val map = hashMapOf<String, Any>(
                        "userSecret" to UserSecretCodec.decryptToken(application!!, unlockedSecret)!!,
                        "tokenID" to tokenID,
                        "sync" to true,
                        "UserExtraBody" to extraDataBody
                    )
                    val mfaMap = hashMapOf(
                        "fullLogo" to connection.fullLogo,
                        "primaryColor" to connection.primaryColor,
                        "secondaryColor" to connection.secondaryColor,
                        "shortBankName" to connection.shortBankName
                    )
                    requestAccounts(map, mfaMap, { onSuccess.invoke(it) }, { onFailure.invoke(it) })
                }, { message ->
                    onFailure.invoke(DapiError("LOCAL_STORE_ERROR", message, packageName))
                })
            } else {
                failWith(DapiError("INVALID_USER_ID_ERROR", "Wrong userID", packageName), onFailure)
            }
        }, { failWith(DapiError("LOCAL_STORE_ERROR", "Database Error", packageName), onFailure) })
    }

    /**
     * accountID is added to the body as given. It is not checked against the connection's
     * subAccounts before sending.
     */
    fun fetchBalance(userID: String, accountID: String, onSuccess: ((GetBalance) -> Unit), onFailure: ((DapiError) -> Unit)) {
        val extraDataBody = configurations.extraBody
        fetchConnectionsSingle({ connections ->
            val filtered = connections.filter { connection -> connection.userID == userID }.toMutableList()
            if (filtered.isNotEmpty()) {
                val userSecret = getStoredSecret(userID)
                val tokenID = filtered[0].tokenID
                runIfSecretsPresent(userSecret, tokenID, {
                    val connection = filtered.first()
                    val key = DapiKeyBuilder.buildKey(connection.accessCode, connection.userID, connection.bankID, connection.connectionID)
                    val unlockedSecret = UserSecretCodec.decryptUserSecret(key!!, userSecret!!)
                    val map = hashMapOf<String, Any>(
                        "userSecret" to UserSecretCodec.decryptToken(application!!, unlockedSecret)!!,
                        "tokenID" to tokenID,
                        "accountID" to accountID,
                        "sync" to true,
                        "UserExtraBody" to extraDataBody
                    )
                    val mfaMap = hashMapOf(
                        "fullLogo" to connection.fullLogo,
                        "primaryColor" to connection.primaryColor,
                        "secondaryColor" to connection.secondaryColor,
                        "shortBankName" to connection.shortBankName
                    )
                    requestBalance(map, mfaMap, { onSuccess.invoke(it) }, { onFailure.invoke(it) })
                }, { message ->
                    onFailure.invoke(DapiError("LOCAL_STORE_ERROR", message, packageName))
                })
            } else {
                failWith(DapiError("INVALID_USER_ID_ERROR", "Wrong userID", packageName), onFailure)
            }
        }, { failWith(DapiError("LOCAL_STORE_ERROR", "Database Error", packageName), onFailure) })
    }

    /**
     * Sends one balance request per subAccount of the first matching connection, in order. onNext
     * is passed through unchanged, while onSuccess and onFailure are wrapped.
     */
    fun fetchAllBalances(userID: String, onNext: ((Pair<GetBalance, AccountsItem>) -> Unit), onSuccess: ((MutableList<GetBalance>) -> Unit), onFailure: ((DapiError) -> Unit)) {
        val extraDataBody = configurations.extraBody
        fetchConnectionsSingle({ connections ->
            val filtered = connections.filter { connection -> connection.userID == userID }.toMutableList()
            if (filtered.isNotEmpty()) {
                val userSecret = getStoredSecret(userID)
                val tokenID = filtered[0].tokenID
                runIfSecretsPresent(userSecret, tokenID, {
                    val connection = filtered.first()
                    val key = DapiKeyBuilder.buildKey(connection.accessCode, connection.userID, connection.bankID, connection.connectionID)
                    val unlockedSecret = UserSecretCodec.decryptUserSecret(key!!, userSecret!!)
                    val map = hashMapOf<String, Any>(
                        "userSecret" to UserSecretCodec.decryptToken(application!!, unlockedSecret)!!,
                        "tokenID" to tokenID,
                        "sync" to true,
                        "UserExtraBody" to extraDataBody
                    )
                    val mfaMap = hashMapOf(
                        "fullLogo" to connection.fullLogo,
                        "primaryColor" to connection.primaryColor,
                        "secondaryColor" to connection.secondaryColor,
                        "shortBankName" to connection.shortBankName
                    )
                    requestAllBalances(map, mfaMap, connection.subAccounts.toMutableList(), onNext, { onSuccess.invoke(it) }, { onFailure.invoke(it) })
                }, { message ->
                    onFailure.invoke(DapiError("LOCAL_STORE_ERROR", message, packageName))
                })
            } else {
                failWith(DapiError("INVALID_USER_ID_ERROR", "Wrong userID", packageName), onFailure)
            }
        }, { failWith(DapiError("LOCAL_STORE_ERROR", "Database Error", packageName), onFailure) })
    }

    /**
     * fromDate and toDate go into the body as given, and their format is not checked here.
     */
    fun fetchTransactions(
        userID: String,
        accountID: String,
        fromDate: String,
        toDate: String,
        onSuccess: ((GetTransactions) -> Unit),
        onFailure: ((DapiError) -> Unit)
    ) {
        val extraDataBody = configurations.extraBody
        fetchConnectionsSingle({ connections ->
            val filtered = connections.filter { connection -> connection.userID == userID }.toMutableList()
            if (filtered.isNotEmpty()) {
                val userSecret = getStoredSecret(userID)
                val tokenID = filtered[0].tokenID
                runIfSecretsPresent(userSecret, tokenID, {
                    val connection = filtered.first()
                    val key = DapiKeyBuilder.buildKey(connection.accessCode, connection.userID, connection.bankID, connection.connectionID)
                    val unlockedSecret = UserSecretCodec.decryptUserSecret(key!!, userSecret!!)
                    val map = hashMapOf<String, Any>(
                        "userSecret" to UserSecretCodec.decryptToken(application!!, unlockedSecret)!!,
                        "tokenID" to tokenID,
                        "accountID" to accountID,
                        "fromDate" to fromDate,
                        "toDate" to toDate,
                        "sync" to true,
                        "UserExtraBody" to extraDataBody
                    )
                    val mfaMap = hashMapOf(
                        "fullLogo" to connection.fullLogo,
                        "primaryColor" to connection.primaryColor,
                        "secondaryColor" to connection.secondaryColor,
                        "shortBankName" to connection.shortBankName
                    )
                    requestTransactions(map, mfaMap, { onSuccess.invoke(it) }, { onFailure.invoke(it) })
                }, { message ->
                    onFailure.invoke(DapiError("LOCAL_STORE_ERROR", message, packageName))
                })
            } else {
                failWith(DapiError("INVALID_USER_ID_ERROR", "Wrong userID", packageName), onFailure)
            }
        }, { failWith(DapiError("LOCAL_STORE_ERROR", "Database Error", packageName), onFailure) })
    }

    /**
     * Same flow as fetchAccounts. fetchBeneficiaryItem also calls it to look up a beneficiary by
     * account number or IBAN.
     */
    fun fetchBeneficiaries(
        userID: String,
        onSuccess: ((GetBeneficiaries) -> Unit),
        onFailure: ((DapiError) -> Unit)
    ) {
        val extraDataBody = configurations.extraBody
        fetchConnectionsSingle({ connections ->
            val filtered = connections.filter { connection -> connection.userID == userID }.toMutableList()
            if (filtered.isNotEmpty()) {
                val userSecret = getStoredSecret(userID)
                val tokenID = filtered[0].tokenID
                runIfSecretsPresent(userSecret, tokenID, {
                    val connection = filtered.first()
                    val key = DapiKeyBuilder.buildKey(connection.accessCode, connection.userID, connection.bankID, connection.connectionID)
                    val unlockedSecret = UserSecretCodec.decryptUserSecret(key!!, userSecret!!)
                    val map = hashMapOf<String, Any>(
                        "userSecret" to UserSecretCodec.decryptToken(application!!, unlockedSecret)!!,
                        "tokenID" to tokenID,
                        "sync" to true,
                        "UserExtraBody" to extraDataBody
                    )
                    val mfaMap = hashMapOf(
                        "fullLogo" to connection.fullLogo,
                        "primaryColor" to connection.primaryColor,
                        "secondaryColor" to connection.secondaryColor,
                        "shortBankName" to connection.shortBankName
                    )
                    requestBeneficiaries(map, mfaMap, { onSuccess.invoke(it) }, { onFailure.invoke(it) })
                }, { message ->
                    onFailure.invoke(DapiError("LOCAL_STORE_ERROR", message, packageName))
                })
            } else {
                failWith(DapiError("INVALID_USER_ID_ERROR", "Wrong userID", packageName), onFailure)
            }
        }, { failWith(DapiError("LOCAL_STORE_ERROR", "Database Error", packageName), onFailure) })
    }

    /**
     * receiverID and senderID are sent as given. Unlike the IBAN and account variants, remark is
     * not passed through RequestValidator: a non-null remark is sent unchanged, and a null remark
     * leaves the key out of the body.
     */
    fun createTransfer(
        userID: String,
        receiverID: String,
        senderID: String,
        amount: Double,
        remark: String?,
        onSuccess: ((CreateTransfer) -> Unit),
        onFailure: ((DapiError) -> Unit)
    ) {
        val extraDataBody = configurations.extraBody
        fetchConnectionsSingle({ connections ->
            val filtered = connections.filter { connection -> connection.userID == userID }.toMutableList()
            if (filtered.isNotEmpty()) {
                val userSecret = getStoredSecret(userID)
                val tokenID = filtered[0].tokenID
                runIfSecretsPresent(userSecret, tokenID, {
                    val connection = filtered.first()
                    val key = DapiKeyBuilder.buildKey(connection.accessCode, connection.userID, connection.bankID, connection.connectionID)
                    val unlockedSecret = UserSecretCodec.decryptUserSecret(key!!, userSecret!!)
                    val map = hashMapOf<String, Any>(
                        "userSecret" to UserSecretCodec.decryptToken(application!!, unlockedSecret)!!,
                        "tokenID" to tokenID,
                        "receiverID" to receiverID,
                        "senderID" to senderID,
                        "amount" to amount,
                        "sync" to true,
                        "UserExtraBody" to extraDataBody
                    )
                    if (remark != null) map["remark"] = remark
                    val mfaMap = hashMapOf(
                        "fullLogo" to connection.fullLogo,
                        "primaryColor" to connection.primaryColor,
                        "secondaryColor" to connection.secondaryColor,
                        "shortBankName" to connection.shortBankName
                    )
                    requestCreateTransfer(map, mfaMap, { onSuccess.invoke(it) }, { onFailure.invoke(it) })
                }, { message ->
                    onFailure.invoke(DapiError("LOCAL_STORE_ERROR", message, packageName))
                })
            } else {
                failWith(DapiError("INVALID_USER_ID_ERROR", "Wrong userID", packageName), onFailure)
            }
        }, { failWith(DapiError("LOCAL_STORE_ERROR", "Database Error", packageName), onFailure) })
    }

    /**
     * Sends to the same createTransfer endpoint as createTransfer, naming the receiver by iban and
     * name instead of a beneficiary ID.
     */
    fun createTransferToIban(
        userID: String,
        iban: String,
        name: String,
        senderID: String,
        amount: Double,
        remark: String?,
        onSuccess: ((CreateTransfer) -> Unit),
        onFailure: ((DapiError) -> Unit)
    ) {
        val extraDataBody = configurations.extraBody
        fetchConnectionsSingle({ connections ->
            val filtered = connections.filter { connection -> connection.userID == userID }.toMutableList()
            if (filtered.isNotEmpty()) {
                val userSecret = getStoredSecret(userID)
                val tokenID = filtered[0].tokenID
                runIfSecretsPresent(userSecret, tokenID, {
                    val connection = filtered.first()
                    val key = DapiKeyBuilder.buildKey(connection.accessCode, connection.userID, connection.bankID, connection.connectionID)
                    val unlockedSecret = UserSecretCodec.decryptUserSecret(key!!, userSecret!!)
                    val map = hashMapOf<String, Any>(
                        "userSecret" to UserSecretCodec.decryptToken(application!!, unlockedSecret)!!,
                        "tokenID" to tokenID,
                        "iban" to iban,
                        "name" to name,
                        "senderID" to senderID,
                        "amount" to amount,
                        "sync" to true,
                        "UserExtraBody" to extraDataBody
                    )
                    // The remark is checked against the connection's local createTransfer
                    // validators with the autoTruncate setting. Only the second element of the
                    // result is sent, cast to String.
                    if (remark != null) map["remark"] = RequestValidator.validateTransfer(remark, connection.validators?.createTransfer?.local, configurations.autoTruncate).second as String
                    val mfaMap = hashMapOf(
                        "fullLogo" to connection.fullLogo,
                        "primaryColor" to connection.primaryColor,
                        "secondaryColor" to connection.secondaryColor,
                        "shortBankName" to connection.shortBankName
                    )
                    requestCreateTransfer(map, mfaMap, { onSuccess.invoke(it) }, { onFailure.invoke(it) })
                }, { message ->
                    onFailure.invoke(DapiError("LOCAL_STORE_ERROR", message, packageName))
                })
            } else {
                failWith(DapiError("INVALID_USER_ID_ERROR", "Wrong userID", packageName), onFailure)
            }
        }, { failWith(DapiError("LOCAL_STORE_ERROR", "Database Error", packageName), onFailure) })
    }

    /**
     * amount comes before senderID in this signature, unlike createTransferToIban. The body is the
     * same except that accountNumber takes the place of iban.
     */
    fun createTransferToAccount(
        userID: String,
        accountNumber: String,
        name: String,
        amount: Double,
        senderID: String,
        remark: String?,
        onSuccess: ((CreateTransfer) -> Unit),
        onFailure: ((DapiError) -> Unit)
    ) {
        val extraDataBody = configurations.extraBody
        fetchConnectionsSingle({ connections ->
            val filtered = connections.filter { connection -> connection.userID == userID }.toMutableList()
            if (filtered.isNotEmpty()) {
                val userSecret = getStoredSecret(userID)
                val tokenID = filtered[0].tokenID
                runIfSecretsPresent(userSecret, tokenID, {
                    val connection = filtered.first()
                    val key = DapiKeyBuilder.buildKey(connection.accessCode, connection.userID, connection.bankID, connection.connectionID)
                    val unlockedSecret = UserSecretCodec.decryptUserSecret(key!!, userSecret!!)
                    val map = hashMapOf<String, Any>(
                        "userSecret" to UserSecretCodec.decryptToken(application!!, unlockedSecret)!!,
                        "tokenID" to tokenID,
                        "accountNumber" to accountNumber,
                        "name" to name,
                        "senderID" to senderID,
                        "amount" to amount,
                        "sync" to true,
                        "UserExtraBody" to extraDataBody
                    )
                    if (remark != null) map["remark"] = RequestValidator.validateTransfer(remark, connection.validators?.createTransfer?.local, configurations.autoTruncate).second as String
                    val mfaMap = hashMapOf(
                        "fullLogo" to connection.fullLogo,
                        "primaryColor" to connection.primaryColor,
                        "secondaryColor" to connection.secondaryColor,
                        "shortBankName" to connection.shortBankName
                    )
                    requestCreateTransfer(map, mfaMap, { onSuccess.invoke(it) }, { onFailure.invoke(it) })
                }, { message ->
                    onFailure.invoke(DapiError("LOCAL_STORE_ERROR", message, packageName))
                })
            } else {
                failWith(DapiError("INVALID_USER_ID_ERROR", "Wrong userID", packageName), onFailure)
            }
        }, { failWith(DapiError("LOCAL_STORE_ERROR", "Database Error", packageName), onFailure) })
    }

    /**
     * Public, unlike the other request methods, and shared by the three transfer entry points and
     * the queue subscriber. The final MFA JSON is parsed as CreateTransfer and passed to onSuccess
     * without its success flag being checked again.
     */
    fun requestCreateTransfer(
        body: HashMap<String, Any>,
        mfaBody: HashMap<String, String>,
        onSuccess: ((CreateTransfer) -> Unit),
        onFailure: ((DapiError) -> Unit)
    ) {
        getDisposablesFor(component).add(sessionStore.createTransfer(configurations.dapiEndPoints.createTransfer, body, configurations.extraHeaders, configurations.extraParams)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io()).subscribe({
                // Input asked for goes to the MFA screen; its final answer is parsed as CreateTransfer.
                if (it.success && it.status == "user_input_required")
                    launchMfaActivity(configurations.dapiEndPoints.createTransfer, body, mfaBody["fullLogo"]!!, mfaBody["primaryColor"]!!,
                        mfaBody["secondaryColor"]!!, ApiOperation.CREATE_TRANSFER.name, mfaBody["shortBankName"]!!, it.userInputs as Serializable,
                        it.jobID, { onSuccess.invoke(Gson().fromJson(it, CreateTransfer::class.java)) }, { failWith(it, onFailure) })
                else onSuccess.invoke(it)
            }, {
                activeUserSecrets.remove(body["userSecret"])
                pendingRequests.listen()
                handleError(it, onFailure)
            }))
    }

    /**
     * Same lookup and decryption as the other fetch methods. The body goes to
     * fetchAccountMetaDataWithBody.
     */
    fun fetchAccountMetaData(
        userID: String,
        onSuccess: ((AccountMetaData) -> Unit),
        onFailure: ((DapiError) -> Unit)
    ) {
        val extraDataBody = configurations.extraBody
        fetchConnectionsSingle({ connections ->
            val filtered = connections.filter { connection ->
                connection.userID == userID
            }.toMutableList()

            if (filtered.isNotEmpty()) {
                val userSecret = getStoredSecret(userID)
                val tokenID = filtered[0].tokenID
                runIfSecretsPresent(userSecret, tokenID, {
                    val key = DapiKeyBuilder.buildKey(
                        filtered.first().accessCode,
                        filtered.first().userID,
                        filtered.first().bankID,
                        filtered.first().connectionID
                    )
                    val unlockedSecret = UserSecretCodec.decryptUserSecret(key!!, userSecret!!)
                    val map = hashMapOf<String, Any>(
                        "userSecret" to UserSecretCodec.decryptToken(application!!, unlockedSecret)!!,
                        "tokenID" to tokenID,
                        "sync" to true,
                        "UserExtraBody" to extraDataBody
                    )
                    val mfaMap = hashMapOf(
                        "fullLogo" to filtered.first().fullLogo,
                        "primaryColor" to filtered.first().primaryColor,
                        "secondaryColor" to filtered.first().secondaryColor,
                        "shortBankName" to filtered.first().shortBankName
                    )
                    fetchAccountMetaDataWithBody(map, mfaMap, { onSuccess.invoke(it) }, { onFailure.invoke(it) })
                }, { message ->
                    onFailure.invoke(DapiError("LOCAL_STORE_ERROR", message, packageName))
                })
            } else {
                failWith(DapiError("INVALID_USER_ID_ERROR", "Wrong userID", packageName), onFailure)
            }
        }, { failWith(DapiError("LOCAL_STORE_ERROR", "Database Error", packageName), onFailure) })
    }

    /**
     * Every response, whatever its status, reaches onSuccess, because there is no success check
     * and no MFA branch. Errors go through handleError.
     */
    fun fetchAccountMetaDataWithBody(
        body: HashMap<String, Any>, mfaBody: HashMap<String, String>,
        onSuccess: ((AccountMetaData) -> Unit),
        onFailure: ((DapiError) -> Unit)
    ) {
        getDisposablesFor(component).add(sessionStore.getAccountMetaData(configurations.dapiEndPoints.accountMetaData, body, configurations.extraHeaders, configurations.extraParams)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                onSuccess.invoke(it)
            }, {
                handleError(it, onFailure)
            }))
    }

    /**
     * Validation runs before any secret is read, so invalid info fails without touching storage.
     * classifyTransfer compares the beneficiary's SWIFT code and country with those of the first
     * connection. A result of same selects the connection's same-type validators, and any other
     * result selects the local ones.
     */
    fun createBeneficiary(
        userID: String,
        beneficiaryInfo: DapiBeneficiaryInfo,
        onSuccess: ((CreateBeneficiary) -> Unit),
        onFailure: ((DapiError) -> Unit)
    ) {
        val extraDataBody = configurations.extraBody
        fetchConnectionsSingle({ connections ->
            val filtered = connections.filter { connection -> connection.userID == userID }.toMutableList()
            if (filtered.isNotEmpty()) {
                val type =
                    classifyTransfer(
                        beneficiaryInfo.swiftCode,
                        filtered[0].swiftCode,
                        beneficiaryInfo.country,
                        filtered[0].country,
                    )

                // validation.second is used below with !!, which relies on it being set whenever
                // validation.first is true.
                val validation =
                    RequestValidator.validateBeneficiary(
                        beneficiaryInfo,
                        if (type == "same") {
                            filtered.first().validators?.createBeneficiary?.same
                        } else {
                            filtered.first().validators?.createBeneficiary?.local
                        },
                        configurations.autoTruncate,
                    )

                if (!validation.first) {
                    // validation.first says whether the info passed. validation.second is the copy
                    // sent below, built with the autoTruncate setting.
                    failWith(
                        DapiError("INVALID_BENEFICIARY_INFO", "Invalid beneficiary info", null),
                        onFailure,
                    )
                } else {
                    val userSecret = getStoredSecret(userID)
                    val tokenID = filtered[0].tokenID
                    runIfSecretsPresent(userSecret, tokenID, {
                        val connection = filtered.first()
                        val key = DapiKeyBuilder.buildKey(connection.accessCode, connection.userID, connection.bankID, connection.connectionID)
                        val unlockedSecret = UserSecretCodec.decryptUserSecret(key!!, userSecret!!)
                        val map = hashMapOf<String, Any>(
                            "userSecret" to UserSecretCodec.decryptToken(application!!, unlockedSecret)!!,
                            "tokenID" to tokenID,
                            "beneficiaryInfo" to validation.second!!,
                            "sync" to true,
                            "UserExtraBody" to extraDataBody
                        )
                        val mfaMap = hashMapOf(
                            "fullLogo" to connection.fullLogo,
                            "primaryColor" to connection.primaryColor,
                            "secondaryColor" to connection.secondaryColor,
                            "shortBankName" to connection.shortBankName
                        )
                        requestCreateBeneficiary(map, mfaMap, { onSuccess.invoke(it) }, { onFailure.invoke(it) })
                    }, { message ->
                        onFailure.invoke(DapiError("LOCAL_STORE_ERROR", message, packageName))
                    })
                }
            } else {
                failWith(DapiError("INVALID_USER_ID_ERROR", "Wrong userID", packageName), onFailure)
            }
        }, { failWith(DapiError("LOCAL_STORE_ERROR", "Database Error", packageName), onFailure) })
    }

    /**
     * Entry point for an arbitrary endpoint path. postRequest adds UserExtraBody to the caller's
     * map and returns the raw body.
     */
    fun request(
        url: String,
        body: HashMap<String, Any>,
        onSuccess: ((ResponseBody) -> Unit),
        onFailure: ((DapiError) -> Unit)
    ) {
        postRequest(url, body, { onSuccess.invoke(it) }, { onFailure.invoke(it) })
    }

    fun fetchBeneficiaryItem(
        info: DapiBeneficiaryInfo?,
        connection: InternalDapiConnection,
        userSecret: String,
        onSuccess: ((BeneficiariesItem?) -> Unit),
        onFailure: ((DapiError) -> Unit)
    ) {
        // Runs a full beneficiaries request for connection.userID, which reads the secret from
        // storage, and reduces the returned list to a single match.
        fetchBeneficiaries(connection.userID, { beneficiariesResponse ->
                onSuccess.invoke(
                    beneficiariesResponse.beneficiaries?.firstOrNull {
                        // The first beneficiary whose account number or IBAN equals info's is
                        // returned. A field that info lacks does not match, so if info has only an
                        // IBAN, only a beneficiary with that IBAN is returned. A null list or no
                        // match gives onSuccess(null).
                        (info?.accountNumber != null && it.accountNumber == info.accountNumber) || (info?.iban != null && it.iban == info.iban)
                    }
                )
            },
            {
                onFailure.invoke(it)
            }
        )
    }

    fun createBeneficiaryItem(
        info: DapiBeneficiaryInfo?,
        connection: InternalDapiConnection,
        userSecret: String,
        onSuccess: ((BeneficiariesItem?) -> Unit),
        onFailure: ((DapiError) -> Unit)
    ) {
        // Creates the beneficiary, then reads the list back to return the stored item. onSuccess
        // can therefore get null when the new entry is missing from the list returned. info must
        // not be null, or the !! throws before any request is sent.
        createBeneficiary(connection.userID, info!!, {
            fetchBeneficiaryItem(info, connection, userSecret, { item ->
                onSuccess.invoke(item)
            }, { error ->
                onFailure.invoke(error)
            })
        }, { onFailure.invoke(it) })
    }

    /**
     * Observes the stored connections and delivers every change, not only the first load. With
     * debounce, a burst of emissions less than 200 ms apart reaches onSuccess only as its last
     * list: updates at 0, 100 and 150 ms give one callback at about 350 ms. A null observable from
     * the store fails at once with LOCAL_STORE_ERROR.
     */
    fun fetchConnections(onSuccess: ((List<InternalDapiConnection>) -> Unit), onFailure: ((DapiError) -> Unit)) {
        val connectionsObservable = sessionStore.observeConnections(clientUserID, application!!)
        if (connectionsObservable != null) {
            getDisposablesFor(component).add(connectionsObservable
                .subscribeOn(Schedulers.io())
                .debounce(200, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ connections ->
                onSuccess.invoke(
                    connections
                )
            }, {
                failWith(DapiError("LOCAL_STORE_ERROR", "Database Error", packageName), onFailure)
            }))
        } else {
            failWith(DapiError("LOCAL_STORE_ERROR", "Database Error", packageName), onFailure)
        }
    }

    /**
     * One-shot load used by every fetch and create method. A null result or an error from the
     * store becomes LOCAL_STORE_ERROR with a fixed message, so the store's own error detail is not
     * passed on.
     */
    fun fetchConnectionsSingle(onSuccess: ((List<InternalDapiConnection>) -> Unit), onFailure: ((DapiError) -> Unit)) {
        val connectionsSingle = sessionStore.getConnections(clientUserID, application!!)
        if (connectionsSingle != null) {
            getDisposablesFor(component).add(connectionsSingle
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ connections ->
                onSuccess.invoke(
                    connections
                )
            }, { failWith(DapiError("LOCAL_STORE_ERROR", "Database Error", packageName), onFailure) }))
        } else {
            failWith(DapiError("LOCAL_STORE_ERROR", "Database Error", packageName), onFailure)
        }
    }

    /**
     * Secrets are kept in the main shared preferences with the userID as key, as createConnection
     * writes them. A result of null means nothing was saved for that user.
     */
    fun getStoredSecret(userID: String) : String? {
        return this@AutoflowRepository.application!!.getMainSharedPreferences().getString(userID, null)
    }

    /**
     * Gate for every path that decrypts a stored secret. If either value is null, the fixed text
     * is logged and sent to onSecretsMissing, and dataAction never runs. This gate is what makes
     * userSecret!! inside dataAction hold.
     */
    fun runIfSecretsPresent(userSecret: String?, tokenID: String?, dataAction: () -> Unit, onSecretsMissing: (String) -> Unit) {
        if (userSecret == null || tokenID == null){
            Log.e("DapiError", "Missing userSecret or tokenID. This case only occurs after a migration to newer version of the SDK in staging only. Production code will not be affected.")
            onSecretsMissing("Missing userSecret or tokenID. This case only occurs after a migration to newer version of the SDK in staging only. Production code will not be affected.")
        }else{
            dataAction.invoke()
        }
    }

    /**
     * Stores the user secret in two layers: encryptToken with the context, then encryptUserSecret
     * with a key built from the connection's access code, userID, bankID and connectionID. The
     * fetch methods undo these layers in reverse order. If the key or the first encryption is
     * null, nothing is saved, not even the connection, and action is never called.
     */
    fun createConnection(connection: InternalDapiConnection, userSecret: String, context: Context, action: () -> Unit) {
        val encodedSecret = UserSecretCodec.encryptToken(context, userSecret)
        val key = DapiKeyBuilder.buildKey(connection.accessCode, connection.userID, connection.bankID, connection.connectionID)
        if (key != null && encodedSecret != null) {
            val secret = UserSecretCodec.encryptUserSecret(key, encodedSecret)
            // apply returns without waiting for the disk write, and the in-memory preferences
            // already hold the new value for getStoredSecret.
            val editor = context.getMainSharedPreferences().edit()
            editor.putString(connection.userID, secret)
            editor.apply()
        } else {
            Log.e("DapiError", "Encryption failed, operation aborted.")
            return
        }
        // The connection is saved only after the secret has been put into preferences, and action
        // runs from the store's completion callback.
        this@AutoflowRepository.sessionStore.saveConnectionAsync(connection, context) { action() }
    }

    fun deleteConnection(connection: InternalDapiConnection, context: Context, action: () -> Unit) {
        // Local connections are removed by userID, and action runs when the store reports
        // completion.
        this@AutoflowRepository.sessionStore.deleteUserConnectionsAsync(connection.userID, context) { action() }
    }

    /**
     * Builds a new list from the connection's current pending entries plus one entry stamped with
     * the current time in milliseconds, and saves it under the userID. A null beneficiary still
     * adds an entry, with a null account number and IBAN. dapiConnection itself is not updated, so
     * its pendingBeneficiaries still holds the old list after this call.
     */
    fun addPendingBeneficiary(beneficiary: BeneficiariesItem?, dapiConnection: InternalDapiConnection, context: Context) {
        val currentBeneficiaries = dapiConnection.pendingBeneficiaries.toMutableList()

        currentBeneficiaries.add(
                InternalDapiConnection.PendingBeneficiary (
                        beneficiary ?.accountNumber,
                        beneficiary ?.iban,
                        System.currentTimeMillis()
                )
        )

        savePendingBeneficiaries(dapiConnection.userID, currentBeneficiaries, context)
    }

    /**
     * remove drops the first entry that equals existentBeneficiaryInfo by equals. If none is
     * equal, the unchanged list is saved again. The application context is used because no context
     * is passed in.
     */
    fun removePendingBeneficiary(existentBeneficiaryInfo: InternalDapiConnection.PendingBeneficiary, dapiConnection: InternalDapiConnection) {
        val currentBeneficiaries = dapiConnection.pendingBeneficiaries.toMutableList()
        currentBeneficiaries.remove(existentBeneficiaryInfo)
        savePendingBeneficiaries(
                dapiConnection.userID,
                currentBeneficiaries,
                this@AutoflowRepository.application!!.applicationContext
        )
    }

    fun findPendingBeneficiary(
        info: DapiBeneficiaryInfo?,
        dapiConnection: InternalDapiConnection
    ): InternalDapiConnection.PendingBeneficiary? {
        // Returns the first pending entry whose account number or IBAN equals info's, using the
        // same matching as fetchBeneficiaryItem: a field that info lacks does not match. No match
        // gives null.
        return dapiConnection.pendingBeneficiaries.filter {
            ((info?.accountNumber != null && it.accountNumber == info.accountNumber) || (info?.iban != null && it.iban == info.iban))
        }.toMutableList().run {
            if(this.isEmpty()) null
            else this[0]
        }
    }

    /**
     * Callers pass the userID as connectionId, so pending entries are stored per user.
     */
    private fun savePendingBeneficiaries(
            connectionId: String,
            pendingBeneficiaries: MutableList<InternalDapiConnection.PendingBeneficiary>,
            context: Context
    ) {
        this@AutoflowRepository.sessionStore.savePendingBeneficiaries(connectionId, pendingBeneficiaries, context)
    }

    /**
     * Hands the accounts straight to the session store under the userID with the given context.
     */
    fun saveAccounts(userID: String, accounts: List<AccountsItem>, context: Context) {
        this@AutoflowRepository.sessionStore.saveAccounts(userID, accounts, context)
    }

    /**
     * Saves with an empty completion action, unlike createConnection, and does not touch the
     * stored secret.
     */
    fun saveConnection(connection: InternalDapiConnection, context: Context) {
        this@AutoflowRepository.sessionStore.saveConnectionAsync(connection, context) {}
    }

    /**
     * Opens ActivityMFA for a job that needs user input and registers a callback through which
     * ActivityMFA reports back. requestBodyMap is changed in place: jobID is set before the map is
     * bundled, so the caller's body then carries the job to resume.
     */
    fun launchMfaActivity(
            endPointPath: String,
            requestBodyMap: HashMap<String, Any>,
            bankFullLogo: String,
            bankPrimaryColor: String,
            bankSecondaryColor: String,
            jobName: String,
            bankName: String,
            mfaSteps: Serializable?,
            jobID: String,
            onSuccess: ((String) -> Unit),
            onFailure: ((DapiError) -> Unit)
    ) {
        // The intent is started from the application context, which is not an activity, so
        // FLAG_ACTIVITY_NEW_TASK is required for startActivity.
        val intent = Intent(application, ActivityMFA::class.java)

        // The user inputs, configurations, component and body travel as Serializable extras inside
        // one bundle under RESUME_JOB_BUNDLE, so each of them must stay serializable.
        val bundle = Bundle()

        requestBodyMap["jobID"] = jobID

        bundle.putString("ENDPOINT_PATH", endPointPath)
        bundle.putString("JOB_NAME", jobName)
        bundle.putString("BANK_NAME", bankName)
        bundle.putString("FULL_LOGO", bankFullLogo)
        bundle.putString("BANK_PRIMARY_COLOR", bankPrimaryColor)
        bundle.putString("BANK_SECONDARY_COLOR", bankSecondaryColor)
        bundle.putSerializable("MFA_USER_INPUTS", mfaSteps)
        // These values are copied into the bundle at launch. A later change to clientUserID or
        // configurations does not reach a screen that is already open.
        bundle.putString("CLIENT_USER_ID", clientUserID)
        bundle.putSerializable("CONFIG", configurations)
        bundle.putSerializable("COMPONENT", component)
        bundle.putSerializable("REQUEST_BODY_MAP", requestBodyMap)

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra("RESUME_JOB_BUNDLE", bundle)

        application!!.startActivity(intent)

        // Opens the MFA screen again while the bank keeps asking for user input
        val callback = object : ResponseCallback {
            override fun onResponse(response: ResponseBody, jobName: String) {
                // string() consumes the body, so it is read once here, and the same text is both
                // parsed and handed on.
                val callbackResponse = response.string()
                val jsonObject = JSONObject(callbackResponse)
                //Mfa is not needed anymore
                if (jsonObject.getString("status") != "user_input_required") {
                    // onSuccess gets the raw JSON text, and each caller parses it into its own
                    // result type, for example GetIdentity or CreateTransfer.
                    onSuccess.invoke(callbackResponse)
                } else {
                    // This is another round of input. The next jobID replaces the previous one in
                    // requestBodyMap, and the new userInputs array is parsed for the next screen,
                    // which gets the same branding and context extras.
                    val mfaIntent = Intent(application, ActivityMFA::class.java)

                    val bundle = Bundle()

                    requestBodyMap["jobID"] = jsonObject.getString("jobID")
                    val listType = object : TypeToken<ArrayList<UserInputsItem>>() {}.type
                    // The element type is lost at runtime, so the array is read through its JSON
                    // text with a TypeToken that keeps ArrayList<UserInputsItem>.
                    val nextMfaSteps: ArrayList<UserInputsItem> = Gson().fromJson(jsonObject.get("userInputs").toString(), listType)

                    bundle.putString("ENDPOINT_PATH", endPointPath)
                    bundle.putString("JOB_NAME", jobName)
                    bundle.putString("BANK_NAME", bankName)
                    bundle.putString("FULL_LOGO", bankFullLogo)
                    bundle.putString("BANK_PRIMARY_COLOR", bankPrimaryColor)
                    bundle.putString("BANK_SECONDARY_COLOR", bankSecondaryColor)

                    bundle.putSerializable("MFA_USER_INPUTS", nextMfaSteps as Serializable)
                    bundle.putSerializable("REQUEST_BODY_MAP", requestBodyMap)
                    bundle.putString("CLIENT_USER_ID", clientUserID)
                    bundle.putSerializable("CONFIG", configurations)
                    bundle.putSerializable("COMPONENT", component)
                    mfaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    mfaIntent.putExtra("RESUME_JOB_BUNDLE", bundle)
                    application!!.startActivity(mfaIntent)
                }
            }

            // An error reported by the MFA screen goes through handleError, where a DapiError is
            // forwarded as is.
            override fun onError(dapiError: DapiError) {
                handleError(dapiError, onFailure)
            }
        }
        // ActivityMFA keeps the callback per job type. A jobName outside these eight registers
        // nothing, so no callback is set for it.
        when (jobName) {
            ApiOperation.GET_IDENTITY.name -> ActivityMFA.registerIdentityCallback(callback)
            ApiOperation.GET_BALANCE.name -> ActivityMFA.registerBalanceCallback(callback)
            ApiOperation.GET_ACCOUNTS.name -> ActivityMFA.registerAccountsCallback(callback)
            ApiOperation.CREATE_TRANSFER.name -> ActivityMFA.registerTransferCallback(callback)
            ApiOperation.GET_BENEFICIARIES.name -> ActivityMFA.registerBeneficiariesCallback(callback)
            ApiOperation.GET_TRANSACTIONS.name -> ActivityMFA.registerTransactionsCallback(callback)
            ApiOperation.ACCOUNT_META_DATA.name -> ActivityMFA.registerAccountMetaDataCallback(callback)
            ApiOperation.CREATE_BENEFICIARY.name -> ActivityMFA.registerCreateBeneficiaryCallback(callback)
        }
    }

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


        /**
         * Lets an instance be passed wherever a callback taking the connection list is expected,
         * such as the onSuccess of fetchConnectionsSingle.
         */
        override fun invoke(result: List<InternalDapiConnection>) {
            handleConnections(result)
        }

        /**
         * Unlike fetchTransactions, nothing is sent here. The request is added to the shared
         * queue, and the queue subscriber of an EXTERNAL instance sends it once no other queued
         * call for the same secret is active. onSuccess and onError travel inside the DapiRequest
         * to the request method the subscriber picks.
         */
        fun handleConnections(result: List<InternalDapiConnection>) {

            val connections = result.filter { userID == it.userID }.toMutableList()

            if (connections.isNotEmpty()) {

                // The stored secret may be null. It is only force-unwrapped inside the block
                // handed to runIfSecretsPresent.
                val userSecret = repository.getStoredSecret(userID)
                // Only the first matching connection supplies the tokenID, the key material and
                // the branding.
                val tokenID = connections[0].tokenID


                // A missing secret is reported through TransactionStoreErrorHandler, which calls
                // onError directly rather than failWith.
                val errorHandler = TransactionStoreErrorHandler()

                repository.runIfSecretsPresent(
                    userSecret,
                    tokenID,
                    {

                        var secretKey = DapiKeyBuilder.buildKey(
                            connections.first().accessCode,
                            connections.first().userID,
                            connections.first().bankID,
                            connections.first().connectionID
                        )
                        val decryptedSecret = UserSecretCodec.decryptUserSecret(secretKey!!, userSecret!!)

                        val requestMap = HashMap<String, Any>()
                        val requestSecret =
                            UserSecretCodec.decryptToken(repository.application!!, decryptedSecret)
                        // The decrypted token becomes both the body's userSecret and the
                        // DapiRequest's userSecret. The queue dedupes on that value, and the
                        // consumers later remove it from activeUserSecrets.
                        requestMap["userSecret"] = requestSecret!!
                        requestMap["tokenID"] = tokenID
                        requestMap["accountID"] = accountID
                        requestMap["fromDate"] = fromDate
                        requestMap["toDate"] = toDate
                        requestMap["sync"] = true
                        // mapExtraBody comes from the caller, not from configurations.extraBody as
                        // in the direct fetch methods.
                        requestMap["UserExtraBody"] = mapExtraBody

                        // These branding fields are read back with !! when the bank asks
                        // for user input. A null field there throws instead of opening the MFA
                        // screen.
                        val mfaBody = HashMap<String, String>()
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

                        // Adding to the queue is all this handler does. The result and any error
                        // arrive later through the callbacks stored in the request.
                        pendingRequests.add(request)

                    },
                    errorHandler
                )

            } else {

                // Only the no-match case goes through failWith and is logged. The store error
                // below is not.
                val error = DapiError("INVALID_USER_ID_ERROR", "Wrong userID", repository.packageName)
                repository.failWith(error, onError)
            }
        }



        private inner class TransactionStoreErrorHandler : (String) -> Unit {
            /**
             * Wraps the message from runIfSecretsPresent in LOCAL_STORE_ERROR and hands it
             * straight to onError.
             */
            override fun invoke(err: String) {
                val error = DapiError("LOCAL_STORE_ERROR", err, repository.packageName)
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

        /**
         * Same flow as TransactionsHandler without the account and date fields. It queues a
         * GET_ACCOUNTS request, whose response later reaches GetAccountsConsumer through
         * requestAccounts.
         */
        fun handleConnections(result: List<InternalDapiConnection>) {

            val connections = result.filter { userID == it.userID }.toMutableList()

            if (connections.isNotEmpty()) {

                var userSecret = repository.getStoredSecret(userID)
                var tokenID = connections[0].tokenID


                val errorHandler = AccountsStoreErrorHandler()

                repository.runIfSecretsPresent(
                    userSecret,
                    tokenID,
                    {

                        var secretKey = DapiKeyBuilder.buildKey(
                            connections.first().accessCode,
                            connections.first().userID,
                            connections.first().bankID,
                            connections.first().connectionID
                        )
                        val decryptedSecret = UserSecretCodec.decryptUserSecret(secretKey!!, userSecret!!)

                        val requestMap = HashMap<String, Any>()
                        val requestSecret =
                            UserSecretCodec.decryptToken(repository.application!!, decryptedSecret)
                        // The same decrypted token is used as the queue key below, so dedupe and
                        // release in activeUserSecrets match on this value.
                        requestMap["userSecret"] = requestSecret!!
                        requestMap["tokenID"] = tokenID
                        requestMap["sync"] = true
                        requestMap["UserExtraBody"] = mapExtraBody

                        val mfaBody = HashMap<String, String>()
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

                        // Adding is the last step. Nothing is sent until the queue subscriber
                        // picks this request.
                        pendingRequests.add(request)

                    },
                    errorHandler
                )

            } else {

                // An empty match is logged through failWith. A missing secret goes to
                // AccountsStoreErrorHandler, which skips the log.
                val error = DapiError("INVALID_USER_ID_ERROR", "Wrong userID", repository.packageName)
                repository.failWith(error, onError)
            }
        }



        private inner class AccountsStoreErrorHandler : (String) -> Unit {
            /**
             * Wraps the message from runIfSecretsPresent in LOCAL_STORE_ERROR and calls onError
             * directly.
             */
            override fun invoke(err: String) {
                val error = DapiError("LOCAL_STORE_ERROR", err, repository.packageName)
                onError.invoke(error)
            }
        }
    }


    /**
     * An inner class, so it reaches the companion state and the enclosing repository's
     * packageName, failWith and launchMfaActivity without a reference being passed in.
     */
    inner class GetAccountsConsumer<T>(
        private val endPointPath: String,
        private val requestMap: HashMap<String, Any>,
        private val mfaBody: HashMap<String, String>,
        private val onSuccess: (GetAccounts) -> Unit,
        private val onError: (DapiError) -> Unit
    ) : Consumer<GetAccounts> {

        override fun accept(it: GetAccounts) {

            // The secret is released and the queue notified before the result is checked. The next
            // queued request for this secret is then unblocked whether this response succeeded,
            // failed or needs input.
            activeUserSecrets.remove(requestMap["userSecret"])

            pendingRequests.listen()

            // A success flag of false becomes API_ERROR with the response msg, and failWith fills
            // in the default text when msg is null.
            if (it.success) {

                when (it.status) {

                    "user_input_required" -> {
                        // Launch the MFA activity

                        val fullLogo = mfaBody["fullLogo"]!!
                        val primaryColor = mfaBody["primaryColor"]!!
                        val secondaryColor = mfaBody["secondaryColor"]!!
                        val serviceType = ApiOperation.GET_ACCOUNTS.name
                        val shortBankName = mfaBody["shortBankName"]!!
                        val userInputs = it.userInputs

                        val mfaErrorHandler = { err: DapiError ->

                            failWith(err, onError)
                        }

                        // The final MFA JSON is parsed as GetAccounts and passed to onSuccess
                        // without its success flag being checked, unlike BalanceResponseConsumer,
                        // which runs the parsed result through accept again.
                        launchMfaActivity(
                            endPointPath, requestMap, fullLogo, primaryColor, secondaryColor,
                            serviceType, shortBankName, userInputs as Serializable,
                            it.jobID, {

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

                val error = DapiError("API_ERROR", it.msg, packageName)
                failWith(error, onError)
            }
        }
    }

    /**
     * Same rules as GetAccountsConsumer, applied to GetTransactions responses.
     */
    inner class GetTransactionsConsumer<T>(
        private val endPointPath: String,
        private val requestMap: HashMap<String, Any>,
        private val mfaBody: HashMap<String, String>,
        private val onSuccess: (GetTransactions) -> Unit,
        private val onError: (DapiError) -> Unit
    ) : Consumer<GetTransactions> {

        override fun accept(it: GetTransactions) {

            // Released first, so a transactions call that fails or needs input still frees the
            // secret for the next queued request.
            activeUserSecrets.remove(requestMap["userSecret"])

            pendingRequests.listen()

            if (it.success) {

                when (it.status) {

                    "user_input_required" -> {
                        // Launch the MFA activity

                        val fullLogo = mfaBody["fullLogo"]!!
                        val primaryColor = mfaBody["primaryColor"]!!
                        val secondaryColor = mfaBody["secondaryColor"]!!
                        val serviceType = ApiOperation.GET_TRANSACTIONS.name
                        val shortBankName = mfaBody["shortBankName"]!!
                        val userInputs = it.userInputs

                        val mfaErrorHandler = { err: DapiError ->

                            failWith(err, onError)
                        }

                        // The job is resumed as GET_TRANSACTIONS, so ActivityMFA reports to the
                        // transactions callback slot.
                        launchMfaActivity(
                            endPointPath, requestMap, fullLogo, primaryColor, secondaryColor,
                            serviceType, shortBankName, userInputs as Serializable,
                            it.jobID, {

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

                val error = DapiError("API_ERROR", it.msg, packageName)
                failWith(error, onError)
            }
        }
    }

    /**
     * Same rules as GetAccountsConsumer, applied to CreateBeneficiary responses from
     * requestCreateBeneficiary.
     */
    inner class CreateBeneficiaryConsumer<T>(
        private val endPointPath: String,
        private val requestMap: HashMap<String, Any>,
        private val mfaBody: HashMap<String, String>,
        private val onSuccess: (CreateBeneficiary) -> Unit,
        private val onError: (DapiError) -> Unit
    ) : Consumer<CreateBeneficiary> {

        override fun accept(it: CreateBeneficiary) {

            activeUserSecrets.remove(requestMap["userSecret"])

            pendingRequests.listen()

            if (it.success) {

                when (it.status) {

                    "user_input_required" -> {
                        // Launch the MFA activity

                        val fullLogo = mfaBody["fullLogo"]!!
                        val primaryColor = mfaBody["primaryColor"]!!
                        val secondaryColor = mfaBody["secondaryColor"]!!
                        val serviceType = ApiOperation.CREATE_BENEFICIARY.name
                        val shortBankName = mfaBody["shortBankName"]!!
                        val userInputs = it.userInputs

                        val mfaErrorHandler = { err: DapiError ->

                            failWith(err, onError)
                        }

                        // The job is resumed as CREATE_BENEFICIARY, and the parsed final JSON goes
                        // to onSuccess without its success flag being checked again.
                        launchMfaActivity(
                            endPointPath, requestMap, fullLogo, primaryColor, secondaryColor,
                            serviceType, shortBankName, userInputs as Serializable,
                            it.jobID, {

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

                val error = DapiError("API_ERROR", it.msg, packageName)
                failWith(error, onError)
            }
        }
    }

    /**
     * Wraps a lambda with no arguments in a named Function0 whose invoke just calls it.
     */
    internal class ThunkAdapter(private val callback: () -> Unit) : Function0<Unit> {
        override fun invoke() = invokeWrapped()
        private fun invokeWrapped() { callback() }
    }

    /**
     * Wraps a ResponseBody callback in a named Function1 that forwards the body unchanged.
     */
    internal class ResponseBodyAdapter(private val callback: (ResponseBody) -> Unit) : Function1<ResponseBody, Unit> {
        override fun invoke(body: ResponseBody) = forwardBody(body)
        private fun forwardBody(body: ResponseBody) { callback(body) }
    }

    /**
     * A nested class, so it reaches the companion state through Companion and the repository's
     * members through the repository field.
     */
    internal class BalanceResponseConsumer<T>(
        private val repository: AutoflowRepository,
        private val requestBody: HashMap<String, Any>,
        private val endPointPath: String,
        private val mfaBody: HashMap<String, String>,
        private val onSuccess: (GetBalance) -> Unit,
        private val onError: (DapiError) -> Unit
    ) : Consumer<GetBalance> {
        /**
         * This method is also re-entered from the MFA callback. The parsed final JSON goes through
         * accept again, which releases the secret and notifies the queue a second time, then
         * applies the same checks. Example: a final JSON with success false and msg Timeout gives
         * API_ERROR Timeout, where the other consumers would pass it to onSuccess.
         */
        override fun accept(balance: GetBalance) {
            Companion.activeUserSecrets.remove(requestBody["userSecret"])
            Companion.pendingRequests.listen()
            if (balance.success) {
                // A successful response can still need user input. The four mfaBody entries are
                // force-unwrapped here, so a missing value throws instead of reaching onError.
                if (balance.status == "user_input_required") {
                    repository.launchMfaActivity(
                        endPointPath,
                        requestBody,
                        mfaBody["fullLogo"]!!,
                        mfaBody["primaryColor"]!!,
                        mfaBody["secondaryColor"]!!,
                        ApiOperation.GET_BALANCE.name,
                        mfaBody["shortBankName"]!!,
                        balance.userInputs as Serializable,
                        balance.jobID,
                        { accept(Gson().fromJson(it, GetBalance::class.java)) },
                        { dapiError -> repository.failWith(dapiError, onError) }
                    )
                } else {
                    onSuccess(balance)
                }
            } else {
                val dapiError = DapiError("API_ERROR", balance.msg, repository.packageName)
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
         * Queues a GET_ALL_BALANCES request. The queue subscriber later sends one balance request
         * per subAccount of the connection stored in the request.
         */
        override fun invoke(internalConnections: List<InternalDapiConnection>) {
            handleConnections(internalConnections)
        }

        private fun handleConnections(internalConnections: List<InternalDapiConnection>) {
            val userConnections: MutableList<InternalDapiConnection> = internalConnections.filter {
                userId == it.userID
            }.toMutableList()
            // With no connection for userId, the result is INVALID_USER_ID_ERROR through failWith,
            // and nothing is read from preferences.
            if (userConnections.isNotEmpty()) {
                // May be null. It is checked only through runIfSecretsPresent below.
                val userSecret: String? = repository.getStoredSecret(userId)
                val tokenId: String = userConnections[0].tokenID
                // Deferred so that nothing is decrypted unless runIfSecretsPresent calls it. It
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
                    val requestBody = HashMap<String, Any>()
                    val decryptedToken = UserSecretCodec.decryptToken(
                        context = repository.application!!,
                        token = encryptedUserSecret
                    )
                    requestBody["userSecret"] = decryptedToken!!
                    requestBody["tokenID"] = tokenId
                    requestBody["sync"] = true
                    requestBody["UserExtraBody"] = extraBody

                    val mfaBody = HashMap<String, String>()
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
                // runIfSecretsPresent calls sendRequest synchronously, so the request is queued
                // before this call returns. A missing secret reaches onError directly as
                // LOCAL_STORE_ERROR.
                repository.runIfSecretsPresent(userSecret, tokenId, sendRequest) {
                    val error = DapiError("LOCAL_STORE_ERROR", it, repository.packageName)
                    onError(error)
                }
            } else {
                val error =
                    DapiError("INVALID_USER_ID_ERROR", "Wrong userID", repository.packageName)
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

        override fun invoke(internalConnections: List<InternalDapiConnection>) {
            handleConnections(internalConnections)
        }

        /**
         * remark is non-null here and always passes through validateTransfer, so the body always
         * has a remark key, unlike createTransfer, where a null remark is left out.
         */
        private fun handleConnections(internalConnections: List<InternalDapiConnection>) {
            val userConnections: MutableList<InternalDapiConnection> = internalConnections.filter {
                userId == it.userID
            }.toMutableList()
            if (userConnections.isNotEmpty()) {
                // May be null. It is checked only through runIfSecretsPresent below.
                val userSecret: String? = repository.getStoredSecret(userId)
                val tokenId: String = userConnections[0].tokenID
                // Deferred so that nothing is validated or decrypted unless runIfSecretsPresent
                // finds both values. The remark sent is the second element of validateTransfer's
                // result, checked against the connection's local validators with autoTruncate.
                val sendRequest: () -> Unit = {
                    val key = DapiKeyBuilder.buildKey(
                        userConnections.first().accessCode, // App Access Code
                        userConnections.first().userID, // User ID
                        userConnections.first().bankID, // Bank ID
                        userConnections.first().connectionID // Connection ID
                    )
                    val truncatedRemark = RequestValidator.validateTransfer(
                        remark, userConnections.first().validators?.createTransfer?.local,
                        repository.configurations.autoTruncate
                    ).second as String
                    val encryptedUserSecret = UserSecretCodec.decryptUserSecret(key!!, userSecret!!)
                    val requestBody = HashMap<String, Any>()
                    val decryptedToken = UserSecretCodec.decryptToken(
                        context = repository.application!!,
                        token = encryptedUserSecret
                    )
                    requestBody["userSecret"] = decryptedToken!!
                    requestBody["tokenID"] = tokenId
                    requestBody["accountNumber"] = accountNumber
                    requestBody["name"] = name
                    requestBody["senderID"] = senderID
                    requestBody["amount"] = amount
                    requestBody["remark"] = truncatedRemark
                    requestBody["sync"] = true
                    requestBody["UserExtraBody"] = extraBody

                    val mfaBody = HashMap<String, String>()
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
                // Runs sendRequest synchronously when both values are present. Otherwise it
                // reports LOCAL_STORE_ERROR to onError without logging.
                repository.runIfSecretsPresent(userSecret, tokenId, sendRequest) {
                    val error = DapiError("LOCAL_STORE_ERROR", it, repository.packageName)
                    onError(error)
                }
            } else {
                val error =
                    DapiError("INVALID_USER_ID_ERROR", "Wrong userID", repository.packageName)
                repository.failWith(error, onError)
            }
        }
    }

    // To handle connections for Create Transfer By IBAN
    private class CreateTransferByIbanHandler(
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

        override fun invoke(internalConnections: List<InternalDapiConnection>) {
            handleConnections(internalConnections)
        }

        /**
         * Same as CreateTransferByAccountHandler, with iban in place of accountNumber. The request
         * is queued as CREATE_TRANSFER and reaches requestCreateTransfer through the queue
         * subscriber.
         */
        private fun handleConnections(internalConnections: List<InternalDapiConnection>) {
            val userConnections: MutableList<InternalDapiConnection> = internalConnections.filter {
                userId == it.userID
            }.toMutableList()
            if (userConnections.isNotEmpty()) {
                // May be null. It is checked only through runIfSecretsPresent below.
                val userSecret: String? = repository.getStoredSecret(userId)
                val tokenId: String = userConnections[0].tokenID
                val sendRequest: () -> Unit = {
                    val key = DapiKeyBuilder.buildKey(
                        userConnections.first().accessCode, // App Access Code
                        userConnections.first().userID, // User ID
                        userConnections.first().bankID, // Bank ID
                        userConnections.first().connectionID // Connection ID
                    )
                    val truncatedRemark = RequestValidator.validateTransfer(
                        remark, userConnections.first().validators?.createTransfer?.local,
                        repository.configurations.autoTruncate
                    ).second as String
                    val encryptedUserSecret = UserSecretCodec.decryptUserSecret(key!!, userSecret!!)
                    val requestBody = HashMap<String, Any>()
                    val decryptedToken = UserSecretCodec.decryptToken(
                        context = repository.application!!,
                        token = encryptedUserSecret
                    )
                    requestBody["userSecret"] = decryptedToken!!
                    requestBody["tokenID"] = tokenId
                    requestBody["iban"] = iban
                    requestBody["name"] = name
                    requestBody["senderID"] = senderID
                    requestBody["amount"] = amount
                    requestBody["remark"] = truncatedRemark
                    requestBody["sync"] = true
                    requestBody["UserExtraBody"] = extraBody

                    val mfaBody = HashMap<String, String>()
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
                // Runs sendRequest synchronously when both values are present. Otherwise it
                // reports LOCAL_STORE_ERROR to onError without logging.
                repository.runIfSecretsPresent(userSecret, tokenId, sendRequest) {
                    val error = DapiError("LOCAL_STORE_ERROR", it, repository.packageName)
                    onError(error)
                }
            } else {
                val error =
                    DapiError("INVALID_USER_ID_ERROR", "Wrong userID", repository.packageName)
                repository.failWith(error, onError)
            }
        }
    }

    /**
     * Shared by every instance in the process, so the queue, the active secrets and the disposable
     * buckets outlive any single repository.
     */
    companion object : KoinHost {
        /**
         * Calls started by each flow are added to that flow's bucket, so clearing one bucket
         * disposes all of that flow's calls together.
         */
        private val connectDisposables = CompositeDisposable()
        private val autoflowDisposables = CompositeDisposable()
        private val externalDisposables = CompositeDisposable()

        /**
         * Holds the queue subscriptions made in init, kept apart from the flow buckets.
         */
        val externalSubscriptions = CompositeDisposable()

        /**
         * User secrets with a queued call in flight. The init subscriber adds them, and the
         * consumers and error lambdas remove them. Removing a secret that was never added, as
         * happens after the direct fetch methods, leaves the list unchanged.
         */
        val activeUserSecrets = mutableListOf<String>()

        /**
         * Requests waiting to be sent. The handler classes fill it, and the init subscriber of an
         * EXTERNAL instance drains it.
         */
        internal val pendingRequests = ObservableRxList<DapiRequest<*>>()

        /**
         * Set on the first getInstance call and reused afterwards.
         */
        private var instance: AutoflowRepository? = null

        /**
         * CONNECT and AUTOFLOW each have their own bucket. EXTERNAL and any other value share
         * externalDisposables, so clearing one flow's bucket leaves the other flows' calls
         * running.
         */
        fun getDisposablesFor(component: FlowType): CompositeDisposable = when (component) {
            FlowType.CONNECT -> {
                connectDisposables
            }
            FlowType.AUTOFLOW -> {
                autoflowDisposables
            }
            else -> {
                externalDisposables
            }
        }

        /**
         * The first call builds the instance through Koin with parametersFor, which always uses
         * FlowType.EXTERNAL, so the shared instance subscribes to the queue; application must be
         * non-null on that call. Later calls overwrite clientUserID, configurations and
         * application on the same object, and application may be set to null there. A sessionStore
         * that has already been resolved keeps the configurations it was built with.
         */
        fun getInstance(clientUserID: String, configurations: DapiConfigurations, application: Application?): AutoflowRepository {
            if (instance == null) {
                instance = get<AutoflowRepository>(parameters = parametersFor(clientUserID, configurations, application!!))
            } else {
                instance!!.clientUserID = clientUserID
                instance!!.configurations = configurations
                instance!!.application = application
            }
            return instance!!
        }

        /**
         * The order must match the constructor: component, clientUserID, configurations,
         * application.
         */
        fun parametersFor(
            clientUserID: String,
            configurations: DapiConfigurations,
            application: Application,
        ): ParametersDefinition = {
            parametersOf(FlowType.EXTERNAL, clientUserID, configurations, application)
        }
    }

}
