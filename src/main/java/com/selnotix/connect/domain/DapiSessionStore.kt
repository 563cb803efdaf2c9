/*
 * Gives callers one place to reach the remote API and the local connection database. Three service
 * clients are injected lazily through Koin with the store's configurations, and each network
 * method hands its arguments straight to one of them, returning the RxJava stream unchanged.
 * fetchBalanceForAccount builds a per-account step for a batch of balance requests and routes each
 * answer through AutoflowRepository's balance handling before passing it on. The persistence
 * methods resolve the Room database from Koin with a Context on every call. The write methods run
 * on a background thread via doAsync, while the read methods return the DAO's streams for the
 * caller to subscribe to.
 */
package com.selnotix.connect.domain

import android.content.Context

import com.selnotix.connect.data.cache.DapiConnectionsRoomDatabase
import com.selnotix.connect.data.endpoint_models.AccountMetaData
import com.selnotix.connect.data.endpoint_models.AccountsItem
import com.selnotix.connect.data.endpoint_models.CreateBeneficiary
import com.selnotix.connect.data.endpoint_models.CreateTransfer
import com.selnotix.connect.data.endpoint_models.DelinkUser
import com.selnotix.connect.data.endpoint_models.ExchangeToken
import com.selnotix.connect.data.endpoint_models.GetAccounts
import com.selnotix.connect.data.endpoint_models.GetBalance
import com.selnotix.connect.data.endpoint_models.GetBeneficiaries
import com.selnotix.connect.data.endpoint_models.GetIdentity
import com.selnotix.connect.data.endpoint_models.GetTransactions
import com.selnotix.connect.data.models.DapiConfigurations
import com.selnotix.connect.data.models.DapiError
import com.selnotix.connect.data.models.InternalDapiConnection
import com.selnotix.connect.di.KoinHost
import com.selnotix.connect.network.api.AuthApi
import com.selnotix.connect.network.api.ConnectApi
import com.selnotix.connect.network.api.MfaApi

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function

import okhttp3.ResponseBody

import org.jetbrains.anko.doAsync
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

/**
 * Holds no state beyond the configurations and the three lazy clients; every call that needs the
 * database takes a Context to resolve it.
 */
class DapiSessionStore(
    private val configurations: DapiConfigurations
) : KoinHost {

    /**
     * Koin's inject returns a Lazy, so no client is built until its first .value, and parametersOf
     * passes this store's configurations to each definition. tokenService serves only
     * exchangeToken; beneficiaryService serves getBeneficiaries, createTransfer and
     * createBeneficiary; accountService serves every other network call.
     */
    private val tokenService: Lazy<AuthApi> = inject<AuthApi> { parametersOf(configurations) }
    private val beneficiaryService: Lazy<MfaApi> = inject<MfaApi> { parametersOf(configurations) }
    private val accountService: Lazy<ConnectApi> = inject<ConnectApi> { parametersOf(configurations) }

    /**
     * Unlike the other network calls, it takes no headers or params and returns an Observable.
     */
    fun exchangeToken(
        path: String,
        body: HashMap<String, Any>
    ): Observable<ExchangeToken> = tokenService.value.exchangeToken(path, body)

    /**
     * Like the calls below, forwards its arguments unchanged; the store adds no headers, body
     * fields or error handling, so callers build the full request.
     */
    fun delinkUser(
        path: String,
        body: HashMap<String, Any>,
        headers: HashMap<String, String>,
        params: HashMap<String, String>
    ): Single<DelinkUser> = accountService.value.delinkUser(path, body, headers, params)

    fun getIdentity(
        path: String,
        body: HashMap<String, Any>,
        headers: HashMap<String, String>,
        params: HashMap<String, String>
    ): Single<GetIdentity> = accountService.value.getIdentity(path, body, headers, params)

    /**
     * getAccounts and getBalance return Observable rather than Single like most calls here;
     * fetchBalanceForAccount chains getBalance's Observable through flatMap.
     */
    fun getAccounts(
        path: String,
        body: HashMap<String, Any>,
        headers: HashMap<String, String>,
        params: HashMap<String, String>
    ): Observable<GetAccounts> = accountService.value.getAccounts(path, body, headers, params)

    fun getBalance(
        path: String,
        body: HashMap<String, Any>,
        headers: HashMap<String, String>,
        params: HashMap<String, String>
    ): Observable<GetBalance> = accountService.value.getBalance(path, body, headers, params)

    /**
     * The concatMap step of AutoflowRepository.requestAllBalances: one balance request per account,
     * with the account's id as accountID. Each answer goes through autoflow's
     * BalanceResponseConsumer, on the main thread, as a single balance does: input required opens
     * the MFA screen with mfaBody and its final answer goes on as the balance; success = false goes
     * to onFailure, and the batch then sends no more requests and never reaches onSuccess (its
     * flow's disposables end it). Each balance goes to onNext with its account; an error ends the
     * merged stream.
     */
    fun fetchBalanceForAccount(
        autoflow: AutoflowRepository,
        path: String,
        body: HashMap<String, Any>,
        headers: HashMap<String, String>,
        params: HashMap<String, String>,
        mfaBody: HashMap<String, String>,
        onNext: (Pair<GetBalance, AccountsItem>) -> Unit,
        onFailure: (DapiError) -> Unit
    ): Function<AccountsItem, Observable<GetBalance>> = Function { account ->
        val accountBody = HashMap(body)
        // accountBody is a shallow copy, so writing accountID here leaves the caller's body
        // untouched for the next account in the concatMap. The consumer also receives this copy,
        // so an MFA follow-up carries this account's id. A null account id is sent as an empty
        // string.
        accountBody["accountID"] = account.id ?: ""
        accountService.value.getBalance(path, accountBody, headers, params)
            .observeOn(AndroidSchedulers.mainThread())
            .flatMap { answer ->
                Observable.create<GetBalance> { emitter ->
                    AutoflowRepository.BalanceResponseConsumer<GetBalance>(autoflow, accountBody, path, mfaBody, {
                        // Emitting once and then completing lets the inner stream finish, which
                        // concatMap waits for before subscribing to the next account's request.
                        emitter.onNext(it)
                        emitter.onComplete()
                    }, onFailure).accept(answer)
                }
            }
            .doOnNext { onNext(Pair(it, account)) }
    }

    fun getTransactions(
        path: String,
        body: HashMap<String, Any>,
        headers: HashMap<String, String>,
        params: HashMap<String, String>
    ): Single<GetTransactions> = accountService.value.getTransactions(path, body, headers, params)

    fun getBeneficiaries(
        path: String,
        body: HashMap<String, Any>,
        headers: HashMap<String, String>,
        params: HashMap<String, String>
    ): Single<GetBeneficiaries> = beneficiaryService.value.getBeneficiaries(path, body, headers, params)

    fun createTransfer(
        path: String,
        body: HashMap<String, Any>,
        headers: HashMap<String, String>,
        params: HashMap<String, String>
    ): Single<CreateTransfer> = beneficiaryService.value.createTransfer(path, body, headers, params)

    fun getAccountMetaData(
        path: String,
        body: HashMap<String, Any>,
        headers: HashMap<String, String>,
        params: HashMap<String, String>
    ): Single<AccountMetaData> = accountService.value.getAccountMetaData(path, body, headers, params)

    fun createBeneficiary(
        path: String,
        body: HashMap<String, Any>,
        headers: HashMap<String, String>,
        params: HashMap<String, String>
    ): Single<CreateBeneficiary> = beneficiaryService.value.createBeneficiary(path, body, headers, params)

    /**
     * Returns the raw ResponseBody from ConnectApi.getStatement without parsing, so the caller
     * reads the bytes and, as OkHttp requires, closes the body.
     */
    fun fetchRawResponse(
        path: String,
        body: HashMap<String, Any>,
        headers: HashMap<String, String>,
        params: HashMap<String, String>
    ): Single<ResponseBody> = accountService.value.getStatement(path, body, headers, params)

    /**
     * The insert and action run on Anko's background executor, so action is called off the main
     * thread and only after the insert returns; if the insert throws, action is not reached.
     */
    fun saveConnectionAsync(internalDapiConnection: InternalDapiConnection, context: Context, action: () -> Unit) {
        doAsync {
            // Resolving the database inside doAsync keeps the lookup off the calling thread; the
            // Context goes to the Koin definition as its parameter.
            val database :DapiConnectionsRoomDatabase =  inject<DapiConnectionsRoomDatabase>(parameters = { parametersOf(context) }).value
            database.connectionDao().insert(internalDapiConnection)
            action()
        }
    }

    /**
     * Unlike the write methods, this resolves the database on the calling thread and only returns
     * the DAO stream for clientUserID, leaving threading to the subscriber.
     */
    fun observeConnections(clientUserID: String, context: Context) : Observable<List<InternalDapiConnection>> {
        val database :DapiConnectionsRoomDatabase =  inject<DapiConnectionsRoomDatabase>(parameters = { parametersOf(context) }).value
        return database.connectionDao().getConnectionsObservable(clientUserID)
    }

    /**
     * One-shot counterpart of observeConnections for the same clientUserID.
     */
    fun getConnections(clientUserID: String, context: Context) : Single<List<InternalDapiConnection>> {
        val database :DapiConnectionsRoomDatabase =  inject<DapiConnectionsRoomDatabase>(parameters = { parametersOf(context) }).value
        return database.connectionDao().getConnectionsSingle(clientUserID)
    }

    /**
     * Removes the rows the DAO matches by userID, then calls action on the background thread, as
     * saveConnectionAsync does.
     */
    fun deleteUserConnectionsAsync(userID: String, context: Context, action: () -> Unit) {
        doAsync {
            val database: DapiConnectionsRoomDatabase =
                inject<DapiConnectionsRoomDatabase>(parameters = { parametersOf(context) }).value
            database.connectionDao().deleteByUserId(userID)
            action()
        }
    }

    /**
     * Fire-and-forget: there is no callback, so a caller cannot tell when the update has been
     * written or whether it failed.
     */
    fun savePendingBeneficiaries(userID: String,
                                 pendingBeneficiaries: List<InternalDapiConnection.PendingBeneficiary>,
                                 context: Context) {
        doAsync {
            val database :DapiConnectionsRoomDatabase =  inject<DapiConnectionsRoomDatabase>(parameters = { parametersOf(context) }).value
            database.connectionDao().updatePendingBeneficiaries(userID, pendingBeneficiaries)
        }
    }

    /**
     * Same pattern as savePendingBeneficiaries, writing accounts through updateSubAccounts for
     * userID with no completion signal.
     */
    fun saveAccounts(userID: String,
                                 accounts: List<AccountsItem>,
                                 context: Context) {
        doAsync {
            val database :DapiConnectionsRoomDatabase =  inject<DapiConnectionsRoomDatabase>(parameters = { parametersOf(context) }).value
            database.connectionDao().updateSubAccounts(userID, accounts)
        }
    }

    /**
     * Deletes through deleteByUserId with the connection's userID, the same DAO call as
     * deleteUserConnectionsAsync, so the match is by user rather than by this object; there is no
     * completion callback.
     */
    fun deleteConnection(connection: InternalDapiConnection,
                                 context: Context) {
        doAsync {
            val database :DapiConnectionsRoomDatabase =  inject<DapiConnectionsRoomDatabase>(parameters = { parametersOf(context) }).value
            database.connectionDao().deleteByUserId(connection.userID)
        }
    }
}
