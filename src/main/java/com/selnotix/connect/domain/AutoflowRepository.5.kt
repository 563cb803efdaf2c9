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
import com.selnotix.connect.utils.crypto.DapiKeyBuilder
import com.selnotix.connect.utils.crypto.UserSecretCodec
import com.selnotix.connect.utils.getMainSharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody
import org.json.JSONObject
import org.koin.core.get
import org.koin.core.inject
import org.koin.core.parameter.parametersOf
import retrofit2.HttpException
import java.io.Serializable
import java.util.Hashtable
import java.util.concurrent.TimeUnit

class AutoflowRepository(private val component: FlowType, var clientUserID: String, var configurations: DapiConfigurations, var application: Application?) : KoinHost {

    /**
     * The store is resolved lazily, on first access, with configurations as it is at that moment.
     * Assigning a new configurations later, as getInstance does, doesn't reach the
     * already-resolved store. The request methods, however, always read endpoints, headers and
     * params from the current configurations.
     */
    private val repository: DapiSessionStore by inject { parametersOf(configurations) }

    var packageName: String = "com.selnotix.external"
        private set

    init {
        // packageName follows the flow type and is stamped on every DapiError built in this class.
        // Values other than CONNECT and MSDK keep the external name.
        packageName = when (component) {
            FlowType.CONNECT -> "com.selnotix.connect"
            FlowType.MSDK -> "com.selnotix.autoflow"
            else -> "com.selnotix.external"
        }
        // Runs each queued request once per user secret
        if (component.name == FlowType.EXTERNAL.name) {
            // Every EXTERNAL instance adds its own subscriber to the shared pendingRequests list.
            // On each emission only the first request per userSecret, in list order, is picked,
            // and a picked request whose secret is already in activeUserSecrets waits for a later
            // emission. For example, a queue of [identity for A, accounts for A, balance for B]
            // with nothing active starts identity for A and balance for B, while accounts for A
            // stays queued.
            externalSubscriptions.add(pendingRequests.observable.subscribe {
                val identityList = mutableListOf<DapiRequest<*>>()
                val userSecrets = HashSet<String?>()
                for (dapiRequest in it) {
                    if (userSecrets.add(dapiRequest.userSecret)) identityList.add(dapiRequest)
                }

                for (dapiRequest in identityList) {
                    if (!activeUserSecrets.contains(dapiRequest.userSecret)) {
                        // The secret is marked active before the call starts. Any emission that
                        // arrives while this request runs therefore skips every other queued
                        // request for the same user.
                        activeUserSecrets.add(dapiRequest.userSecret)
                        when (dapiRequest.jobName) {
                            ApiOperation.GET_IDENTITY -> {
                                // The onSuccess stored with a request is cast without a check. It
                                // must accept the response type that matches its jobName,
                                // otherwise the mismatch only surfaces when the result is
                                // delivered.
                                this.requestIdentity(
                                    dapiRequest.body,
                                    dapiRequest.mfaBody,
                                    dapiRequest.onSuccess as (GetIdentity) -> Unit,
                                    dapiRequest.onFailure
                                )
                                // The request leaves the queue as soon as its call has been
                                // started, not when the call finishes.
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
                                // A queued GET_ALL_BALANCES request must carry onNext, because the
                                // !! throws here otherwise. The sub-account list is copied before
                                // it is handed to the stream.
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

    private fun requestCreateBeneficiary(
        body: HashMap<String, Any>,
        mfaBody: HashMap<String, String>,
        onSuccess: ((CreateBeneficiary) -> Unit),
        onFailure: ((DapiError) -> Unit)
    ) {
        // Each call is added to its flow's disposable bucket, so clearing that bucket cancels the
        // call and its callbacks.
        getDisposablesFor(component).add(repository.createBeneficiary(configurations.dapiEndPoints.createBeneficiary, body, configurations.extraHeaders, configurations.extraParams)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                onSuccess.invoke(it)
            }, {
                // On failure the secret is released before listen() runs. Any pass over the queue
                // started from there then no longer sees this user as busy and can pick the next
                // request for it. Every request method below keeps the same order: release,
                // listen, then report.
                activeUserSecrets.remove(body["userSecret"])
                pendingRequests.listen()
                handleError(it, onFailure)
            }))
    }

    private fun requestDelinkUser(
        body: HashMap<String, Any>,
        onSuccess: ((DelinkUser) -> Unit),
        onFailure: ((DapiError) -> Unit)
    ) {
        getDisposablesFor(component).add(repository.delinkUser(configurations.dapiEndPoints.delinkUser, body, configurations.extraHeaders, configurations.extraParams)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io()).subscribe({ list ->
                if (list.success != null && list.success == true)
                    onSuccess.invoke(list)
                else {
                    val error = DapiError("API_ERROR", list.msg, packageName)
                    failWith(error, onFailure)
                }
            }, {
                handleError(it, onFailure)
            }))
    }

    private fun requestIdentity(body: HashMap<String, Any>, mfaBody: HashMap<String, String>, onSuccess: ((GetIdentity) -> Unit), onFailure: ((DapiError) -> Unit)) {
        getDisposablesFor(component).add(repository.getIdentity(configurations.dapiEndPoints.getIdentity, body, configurations.extraHeaders, configurations.extraParams)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io()).subscribe({
                onSuccess.invoke(it)
            }, {
                activeUserSecrets.remove(body["userSecret"])
                pendingRequests.listen()
                handleError(it, onFailure)
            }))
    }

    private fun requestAccounts(body: HashMap<String, Any>, mfaBody: HashMap<String, String>, onSuccess: ((GetAccounts) -> Unit), onFailure: ((DapiError) -> Unit)) {
        getDisposablesFor(component).add(repository.getAccounts(configurations.dapiEndPoints.getAccounts, body, configurations.extraHeaders, configurations.extraParams)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io()).subscribe({
                onSuccess.invoke(it)
            }, {
                activeUserSecrets.remove(body["userSecret"])
                pendingRequests.listen()
                handleError(it, onFailure)
            }))
    }

    private fun requestBalance(body: HashMap<String, Any>, mfaBody: HashMap<String, String>, onSuccess: ((GetBalance) -> Unit), onFailure: ((DapiError) -> Unit)) {
        getDisposablesFor(component).add(repository.getBalance(configurations.dapiEndPoints.getBalance, body, configurations.extraHeaders, configurations.extraParams)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io()).subscribe({
                onSuccess.invoke(it)
            }, {
                activeUserSecrets.remove(body["userSecret"])
                pendingRequests.listen()
                handleError(it, onFailure)
            }))
    }

    private fun requestTransactions(body: HashMap<String, Any>, mfaBody: HashMap<String, String>, onSuccess: ((GetTransactions) -> Unit), onFailure: ((DapiError) -> Unit)) {
        getDisposablesFor(component).add(repository.getTransactions(configurations.dapiEndPoints.getTransactions, body, configurations.extraHeaders, configurations.extraParams)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io()).subscribe({
                onSuccess.invoke(it)
            }, {
                activeUserSecrets.remove(body["userSecret"])
                pendingRequests.listen()
                handleError(it, onFailure)
            }))
    }

    private fun requestBeneficiaries(
        body: HashMap<String, Any>,
        mfaBody: HashMap<String, String>,
        onSuccess: ((GetBeneficiaries) -> Unit), onFailure: ((DapiError) -> Unit)
    ) {
        getDisposablesFor(component).add(repository.getBeneficiaries(configurations.dapiEndPoints.getBeneficiaries, body, configurations.extraHeaders, configurations.extraParams)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io()).subscribe({

                onSuccess.invoke(it)

            }, {
                activeUserSecrets.remove(body["userSecret"])
                pendingRequests.listen()
                handleError(it, onFailure)
            }))
    }

    private fun requestAllBalances(body: HashMap<String, Any>, mfaBody: HashMap<String, String>, accounts: MutableList<AccountsItem>, onNext: ((Pair<GetBalance, AccountsItem>) -> Unit), onSuccess: ((MutableList<GetBalance>) -> Unit), onFailure: ((DapiError) -> Unit)) {
        // Each account becomes its own balance request, and flatMap merges the results as they
        // complete. The list given to onSuccess is therefore in completion order, not account
        // order. An empty account list gives onSuccess an empty list without sending any request.
        // An error that reaches the merged stream fails the whole batch, and the balances already
        // collected are not delivered.
        getDisposablesFor(component).add(Observable.fromIterable(accounts)
            .flatMap(repository.fetchBalanceForAccount(configurations.dapiEndPoints.getBalance, body, configurations.extraHeaders, configurations.extraParams, mfaBody ,onNext, onFailure))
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

    private fun postExchangeToken(
        body: HashMap<String, Any>,
        onSuccess: ((ExchangeToken) -> Unit),
        onFailure: ((DapiError) -> Unit)
    ) {
        getDisposablesFor(component).add(
            repository.exchangeToken("v1/auth/ExchangeToken", body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    onSuccess.invoke(it)
                }, {
                    handleError(it, onFailure)
                })
        )
    }

    private fun postRequest(
        url: String,
        body: HashMap<String, Any>,
        onSuccess: ((ResponseBody) -> Unit),
        onFailure: ((DapiError) -> Unit)
    ) {
        val extraDataBody = configurations.extraBody
        val extraHeaders = configurations.extraHeaders
        val extraParams = configurations.extraParams
        // This writes into the caller's map, so the body passed to request() comes back changed.
        // Any UserExtraBody key it already had is replaced.
        body["UserExtraBody"] = extraDataBody
        getDisposablesFor(component).add(
            repository.performRequest(url, body, extraHeaders, extraParams)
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
        when (error) {
            is HttpException -> {
                // An OkHttp response body can be read only once. It is kept in a local so that
                // both the log and the parse use the same text.
                val errorBody = error.response()?.errorBody()?.string()
                Log.e("DapiError", errorBody.toString())
                try {
                    // A null or non-JSON body makes this throw. It then ends in the catch below as
                    // UNKNOWN_ERROR, with no title and no jobID.
                    val jsonObject = JSONObject(errorBody)
                    // A missing "type" falls back to UNKNOWN_ERROR, which takes the else branch
                    // below. "jobID" stays null when the body doesn't have it.
                    val type = if (jsonObject.has("type")) jsonObject.getString("type") else "UNKNOWN_ERROR"
                    val jobID = if (jsonObject.has("jobID")) jsonObject.getString("jobID") else null
                    val title: String
                    val message: String
                    // Known types get a fixed title and message, and the server's own "msg" is
                    // ignored for them. Only unrecognised types use "msg", and they get an empty
                    // title.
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
                    failWith(DapiError(type, message, packageName, jobID, title), onFailure)
                } catch (e: Exception) {
                    failWith(DapiError("UNKNOWN_ERROR", "Something went wrong while performing your request", packageName), onFailure)
                }
            }
            is DapiError -> {
                // A DapiError is passed on as the same object. failWith only fills in msg when it
                // is null.
                failWith(error, onFailure)
            }
            is Exception -> {
                Log.e("DapiError", error.message.toString())

                val dapiError = DapiError(
                    "UNKNOWN_ERROR",
                    "Something went wrong while performing the request",
                    packageName
                )
                failWith(dapiError, onFailure)
            }
            else -> {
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
     * Every failure path in this class goes through here, so each error is logged once before
     * onFailure runs. The default message is written into the error object itself, which means the
     * caller's DapiError instance changes too.
     */
    private fun failWith(error: DapiError, onFailure: (DapiError) -> Unit) {
        if (error.msg == null)
            error.msg = "Something went wrong while performing your request"

        logError(error)
        onFailure(error)
    }

    fun logError(error: DapiError) {
        Log.e("DapiError", error.toString())
    }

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

        // Any environment other than PRODUCTION is sent as "sandbox".
        body["environment"] =
            if (configurations.environment == DapiEnvironment.PRODUCTION)
                "production"
            else "sandbox"

        postExchangeToken(body, { onSuccess.invoke(it) }, { onFailure.invoke(it) })
    }

    fun fetchIdentity(userID: String, onSuccess: ((GetIdentity) -> Unit), onFailure: ((DapiError) -> Unit)) {
        val extraDataBody = configurations.extraBody
        fetchConnectionsSingle({ connections ->
            val filtered = connections.filter { connection -> connection.userID == userID }.toMutableList()
            if (filtered.isNotEmpty()) {
                // The stored secret is keyed by userID in the main shared preferences, where
                // createConnection writes it.
                val userSecret = getStoredSecret(userID)
                val tokenID = filtered[0].tokenID
                // Only the stored secret and tokenID are checked here. The key built below must
                // also be non-null, and application must be set, or the !! operators throw.
                runIfSecretsPresent(userSecret, tokenID, {
                    val connection = filtered.first()
                    val key = DapiKeyBuilder.buildKey(connection.accessCode, connection.userID, connection.bankID, connection.connectionID)
                    // The two decryption steps run in the reverse order of createConnection. The
                    // connection-keyed layer is removed first, then decryptToken is applied with
                    // the application.
                    val unlockedSecret = UserSecretCodec.decryptUserSecret(key!!, userSecret!!)
                    val map = hashMapOf<String, Any>(
                        "userSecret" to UserSecretCodec.decryptToken(application!!, unlockedSecret),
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
                    requestIdentity(map, mfaMap, { onSuccess.invoke(it) }, { onFailure.invoke(it) })
                }, { message ->
                    onFailure.invoke(DapiError("LOCAL_STORE_ERROR", message, packageName))
                })
            } else {
                failWith(DapiError("INVALID_USER_ID_ERROR", "Wrong userID", packageName), onFailure)
            }
        }, { failWith(DapiError("LOCAL_STORE_ERROR", "Database Error", packageName), onFailure) })
    }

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
                        "userSecret" to UserSecretCodec.decryptToken(application!!, unlockedSecret),
                        "tokenID" to tokenID,
                        "sync" to true,
                        "UserExtraBody" to extraDataBody
                    )
                    // Local connections for the user are deleted only after the server delink
                    // succeeds, so a failed delink leaves them stored. onSuccess runs from the
                    // local deletion callback, after that deletion.
                    this@AutoflowRepository.requestDelinkUser(
                        map,
                        {
                            this@AutoflowRepository.repository.deleteUserConnectionsAsync(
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
                        "userSecret" to UserSecretCodec.decryptToken(application!!, unlockedSecret),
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
                        "userSecret" to UserSecretCodec.decryptToken(application!!, unlockedSecret),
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
                        "userSecret" to UserSecretCodec.decryptToken(application!!, unlockedSecret),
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
                        "userSecret" to UserSecretCodec.decryptToken(application!!, unlockedSecret),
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
                        "userSecret" to UserSecretCodec.decryptToken(application!!, unlockedSecret),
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
                        "userSecret" to UserSecretCodec.decryptToken(application!!, unlockedSecret),
                        "tokenID" to tokenID,
                        "receiverID" to receiverID,
                        "senderID" to senderID,
                        "amount" to amount,
                        "sync" to true,
                        "UserExtraBody" to extraDataBody
                    )
                    // The remark key is left out rather than sent as null; the map's value type
                    // cannot hold null anyway.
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
                        "userSecret" to UserSecretCodec.decryptToken(application!!, unlockedSecret),
                        "tokenID" to tokenID,
                        "iban" to iban,
                        "name" to name,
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
                        "userSecret" to UserSecretCodec.decryptToken(application!!, unlockedSecret),
                        "tokenID" to tokenID,
                        "accountNumber" to accountNumber,
                        "name" to name,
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

    fun requestCreateTransfer(
        body: HashMap<String, Any>,
        mfaBody: HashMap<String, String>,
        onSuccess: ((CreateTransfer) -> Unit),
        onFailure: ((DapiError) -> Unit)
    ) {
        getDisposablesFor(component).add(repository.createTransfer(configurations.dapiEndPoints.createTransfer, body, configurations.extraHeaders, configurations.extraParams)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io()).subscribe({
                onSuccess.invoke(it)
            }, {
                activeUserSecrets.remove(body["userSecret"])
                pendingRequests.listen()
                handleError(it, onFailure)
            }))
    }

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
                        "userSecret" to UserSecretCodec.decryptToken(application!!, unlockedSecret),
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

    fun fetchAccountMetaDataWithBody(
        body: HashMap<String, Any>, mfaBody: HashMap<String, String>,
        onSuccess: ((AccountMetaData) -> Unit),
        onFailure: ((DapiError) -> Unit)
    ) {
        // ACCOUNT_META_DATA isn't dispatched from the queue in init, so this error path has no
        // busy secret to release.
        getDisposablesFor(component).add(repository.getAccountMetaData(configurations.dapiEndPoints.accountMetaData, body, configurations.extraHeaders, configurations.extraParams)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                onSuccess.invoke(it)
            }, {
                handleError(it, onFailure)
            }))
    }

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
                val userSecret = getStoredSecret(userID)
                val tokenID = filtered[0].tokenID
                runIfSecretsPresent(userSecret, tokenID, {
                    val connection = filtered.first()
                    val key = DapiKeyBuilder.buildKey(connection.accessCode, connection.userID, connection.bankID, connection.connectionID)
                    val unlockedSecret = UserSecretCodec.decryptUserSecret(key!!, userSecret!!)
                    val map = hashMapOf<String, Any>(
                        "userSecret" to UserSecretCodec.decryptToken(application!!, unlockedSecret),
                        "tokenID" to tokenID,
                        "beneficiaryInfo" to beneficiaryInfo,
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
            } else {
                failWith(DapiError("INVALID_USER_ID_ERROR", "Wrong userID", packageName), onFailure)
            }
        }, { failWith(DapiError("LOCAL_STORE_ERROR", "Database Error", packageName), onFailure) })
    }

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
        fetchBeneficiaries(connection.userID, { beneficiariesResponse ->
                onSuccess.invoke(
                    beneficiariesResponse.beneficiaries?.firstOrNull {
                        // The first beneficiary whose account number or IBAN equals info's is
                        // returned. Both sides may be null, and null equals null, so a missing
                        // field also matches. For example, if info has only an IBAN, any
                        // beneficiary with a null accountNumber is returned. A null list or no
                        // match gives onSuccess(null).
                        it.accountNumber == info?.accountNumber || it.iban == info?.iban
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
        // info must be non-null. After the beneficiary is created, the list is fetched again and
        // matched as in fetchBeneficiaryItem. onSuccess can therefore still receive null when no
        // listed beneficiary matches.
        createBeneficiary(connection.userID, info!!, {
            fetchBeneficiaryItem(info, connection, userSecret, { item ->
                onSuccess.invoke(item)
            }, { error ->
                onFailure.invoke(error)
            })
        }, { onFailure.invoke(it) })
    }

    fun fetchConnections(onSuccess: ((List<InternalDapiConnection>) -> Unit), onFailure: ((DapiError) -> Unit)) {
        // A null source is reported as LOCAL_STORE_ERROR at once, and no subscription is made.
        val connectionsObservable = repository.observeConnections(clientUserID, application!!)
        if (connectionsObservable != null) {
            // The subscription stays open, so onSuccess can run for each list the source emits.
            // debounce passes on only the last list of any burst that arrives within 200 ms.
            getDisposablesFor(component).add(connectionsObservable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .debounce(200, TimeUnit.MILLISECONDS)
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

    fun fetchConnectionsSingle(onSuccess: ((List<InternalDapiConnection>) -> Unit), onFailure: ((DapiError) -> Unit)) {
        // Every user-scoped method starts here. A null source or a store error reaches the
        // caller's onFailure as LOCAL_STORE_ERROR "Database Error".
        val connectionsSingle = repository.getConnections(clientUserID, application!!)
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

    fun getStoredSecret(userID: String) : String? {
        return this@AutoflowRepository.application!!.getMainSharedPreferences().getString(userID, null)
    }

    /**
     * Exactly one of the two callbacks runs. Only null is checked here; failures while building
     * the key or decrypting happen inside dataAction.
     */
    private fun runIfSecretsPresent(userSecret: String?, tokenID: String?, dataAction: () -> Unit, onSecretsMissing: (String) -> Unit) {
        if (userSecret == null || tokenID == null){
            Log.e("DapiError", "Missing userSecret or tokenID. This case only occurs after a migration to newer version of the SDK in staging only. Production code will not be affected.")
            onSecretsMissing("Missing userSecret or tokenID. This case only occurs after a migration to newer version of the SDK in staging only. Production code will not be affected.")
        }else{
            dataAction.invoke()
        }
    }

    fun createConnection(connection: InternalDapiConnection, userSecret: String, context: Context, action: () -> Unit) {
        // The secret is protected in two layers. encryptToken with the context runs first, then
        // encryptUserSecret with the key built from the connection's accessCode, userID, bankID
        // and connectionID. The read paths rebuild that key from the same four fields.
        val useableKey = UserSecretCodec.encryptToken(context, userSecret)
        val dpk = DapiKeyBuilder.buildKey(connection.accessCode, connection.userID, connection.bankID, connection.connectionID)
        val encodedKey = useableKey
        // If either layer yields null, nothing is stored and action never runs. The caller gets no
        // callback for this failure, only the log line.
        if (dpk != null && encodedKey != null) {
            val secret = UserSecretCodec.encryptUserSecret(dpk, encodedKey)
            val editor = context.getMainSharedPreferences().edit()
            editor.putString(connection.userID, secret)
            // apply() writes to disk in the background, but later reads through the same
            // SharedPreferences see the new value at once.
            editor.apply()
        } else {
            Log.e("DapiError", "Encryption failed, operation aborted.")
            return
        }
        // The connection is saved only after its secret has been stored, so every connection saved
        // through here has its secret written first.
        this@AutoflowRepository.repository.saveConnectionAsync(connection, context) { action() }
    }

    fun deleteConnection(connection: InternalDapiConnection, context: Context, action: () -> Unit) {
        this@AutoflowRepository.repository.deleteUserConnectionsAsync(connection.userID, context) { action() }
    }

    fun addPendingBeneficiary(beneficiary: BeneficiariesItem?, dapiConnection: InternalDapiConnection, context: Context) {
        // The list is copied, so the connection object passed in keeps its old
        // pendingBeneficiaries; only the list handed to the store gains the new entry. A null
        // beneficiary still adds an entry, with null accountNumber and IBAN, stamped with the
        // current time in milliseconds.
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

    fun removePendingBeneficiary(existentBeneficiaryInfo: InternalDapiConnection.PendingBeneficiary, dapiConnection: InternalDapiConnection) {
        val currentBeneficiaries = dapiConnection.pendingBeneficiaries.toMutableList()
        // remove drops only the first entry equal to the given one. The save uses the application
        // context, not one supplied by the caller.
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
        // same null matching as fetchBeneficiaryItem. No match gives null.
        return dapiConnection.pendingBeneficiaries.filter {
            ((it.accountNumber == info ?.accountNumber) || (it.iban == info?.iban))
        }.toMutableList().run {
            if(this.isEmpty()) null
            else this[0]
        }
    }

    private fun savePendingBeneficiaries(
            connectionId: String,
            pendingBeneficiaries: MutableList<InternalDapiConnection.PendingBeneficiary>,
            context: Context
    ) {
        // Callers pass the userID as connectionId.
        this@AutoflowRepository.repository.savePendingBeneficiaries(connectionId, pendingBeneficiaries, context)
    }

    fun saveAccounts(userID: String, accounts: List<AccountsItem>, context: Context) {
        this@AutoflowRepository.repository.saveAccounts(userID, accounts, context)
    }

    fun saveConnection(connection: InternalDapiConnection, context: Context) {
        this@AutoflowRepository.repository.saveConnection(connection, context)
    }

    private fun launchMfaActivity(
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
        val intent = Intent(application, ActivityMFA::class.java)

        val bundle = Bundle()

        requestBodyMap["jobID"] = jobID

        bundle.putString("ENDPOINT_PATH", endPointPath)
        bundle.putString("JOB_NAME", jobName)
        bundle.putString("BANK_NAME", bankName)
        bundle.putString("FULL_LOGO", bankFullLogo)
        bundle.putString("BANK_PRIMARY_COLOR", bankPrimaryColor)
        bundle.putString("BANK_SECONDARY_COLOR", bankSecondaryColor)
        bundle.putSerializable("MFA_USER_INPUTS", mfaSteps)
        bundle.putString("CLIENT_USER_ID", clientUserID)
        bundle.putSerializable("CONFIG", configurations)
        bundle.putSerializable("COMPONENT", component)
        bundle.putSerializable("REQUEST_BODY_MAP", requestBodyMap)

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra("RESUME_JOB_BUNDLE", bundle)

        application!!.startActivity(intent)

        // Opens the MFA screen again while the bank keeps asking for user input
        val callback = object : ResponseCallback() {
            override fun onResponse(response: ResponseBody, jobName: String) {
                val callbackResponse = response.string()
                val jsonObject = JSONObject(callbackResponse)
                //Mfa is not needed anymore
                if (jsonObject.getString("status") != "user_input_required") {
                    onSuccess.invoke(callbackResponse)
                } else {
                    val MfaIntent = Intent(application, ActivityMFA::class.java)

                    val bundle = Bundle()

                    requestBodyMap["jobID"] = jsonObject.getString("jobID")
                    val listType = object : TypeToken<List<Hashtable<String, String>>>() {}.type
                    val nextMfaSteps: List<Hashtable<String, String>> = Gson().fromJson(jsonObject.get("userInputs").toString(), listType)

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
                    MfaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    MfaIntent.putExtra("RESUME_JOB_BUNDLE", bundle)
                    application!!.startActivity(MfaIntent)
                }
            }

            override fun onError(dapiError: DapiError) {
                handleError(dapiError, onFailure)
            }
        }
        when (jobName) {
            ApiOperation.GET_IDENTITY.name -> ActivityMFA.setIdentityCallback(callback)
            ApiOperation.GET_BALANCE.name -> ActivityMFA.setBalanceCallback(callback)
            ApiOperation.GET_ACCOUNTS.name -> ActivityMFA.setAccountsCallback(callback)
            ApiOperation.CREATE_TRANSFER.name -> ActivityMFA.setTransferCallback(callback)
            ApiOperation.GET_BENEFICIARIES.name -> ActivityMFA.setBeneficiariesCallback(callback)
            ApiOperation.GET_TRANSACTIONS.name -> ActivityMFA.setTransactionsCallback(callback)
            ApiOperation.ACCOUNT_META_DATA.name -> ActivityMFA.setAccountMetaDataCallback(callback)
            ApiOperation.CREATE_BENEFICIARY.name -> ActivityMFA.setCreateBeneficiaryCallback(callback)
        }
    }

    /**
     * Everything here is shared by all instances: the disposable buckets, the request queue and
     * the list of busy secrets outlive any single repository.
     */
    companion object : KoinHost {
        private val connectDisposables = CompositeDisposable()
        private val autoflowDisposables = CompositeDisposable()
        private val externalDisposables = CompositeDisposable()

        val externalSubscriptions = CompositeDisposable()

        /**
         * Holds the secrets whose queued request has been started. A secret is added at most once
         * per start, because the dispatcher checks contains before adding it.
         */
        val activeUserSecrets = mutableListOf<String>()

        val pendingRequests = ObservableRxList<DapiRequest<*>>()

        private var instance: AutoflowRepository? = null

        /**
         * CONNECT and MSDK each have their own bucket. EXTERNAL and any other value share
         * externalDisposables, so clearing one flow's bucket leaves the other flows' calls
         * running.
         */
        fun getDisposablesFor(component: FlowType): CompositeDisposable = when (component) {
            FlowType.CONNECT -> {
                connectDisposables
            }
            FlowType.MSDK -> {
                autoflowDisposables
            }
            else -> {
                externalDisposables
            }
        }

        /**
         * The first call creates the instance through Koin. Later calls reuse it and only
         * overwrite clientUserID, configurations and application. The component, packageName and
         * the already-resolved store keep their first values.
         */
        fun getInstance(clientUserID: String, configurations: DapiConfigurations, application: Application?): AutoflowRepository {
            if (instance == null) {
                instance = get<AutoflowRepository> { parametersOf(clientUserID, configurations, application) }
            } else {
                instance!!.clientUserID = clientUserID
                instance!!.configurations = configurations
                instance!!.application = application
            }
            return instance!!
        }
    }

}
