package com.selnotix.connect.data

import com.selnotix.connect.data.cache.DapiConnectionsRoomDatabase
import com.selnotix.connect.data.cache.SdkVariablesRoomDatabase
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
import com.selnotix.connect.data.models.InternalDapiConnection
import com.selnotix.connect.data.networking.ConnectAPI
import com.selnotix.connect.data.networking.DataAPI
import com.selnotix.connect.data.networking.PaymentAPI
import com.selnotix.connect.di.DapiKoinComponent
import com.selnotix.connect.di.getDapiConnectionsDatabase
import com.selnotix.connect.di.getSdkVariablesDatabase
import io.reactivex.Observable
import io.reactivex.Single
import okhttp3.ResponseBody
import org.jetbrains.anko.doAsync
import org.koin.core.component.inject

/**
 * DapiConnect Repository
 * Repository to handle data flow between Network and Room Database
 */
@Suppress("LateinitUsage")
class Repository() : DapiKoinComponent {

    /**
     * The no-argument constructor leaves these unset, so any network method called on an instance
     * built that way throws UninitializedPropertyAccessException.
     */
    private lateinit var connectAPI: ConnectAPI
    private lateinit var paymentAPI: PaymentAPI
    private lateinit var dataAPI: DataAPI

    /**
     * Use this constructor whenever a network method will be called. The Room helpers below
     * resolve their databases through Koin and use none of these fields.
     */
    constructor(connectAPI: ConnectAPI,
                paymentAPI: PaymentAPI,
                dataAPI: DataAPI) : this() {
        this.connectAPI = connectAPI
        this.paymentAPI = paymentAPI
        this.dataAPI = dataAPI
    }

    //region - Dapi Data API

    /**
     * Exchange Token
     */
    fun exchangeToken(body: HashMap<String, Any>): Observable<ExchangeToken> {
        return dataAPI.exchangeToken(body)
    }

    //endregion

    //region - Dapi Connect API

    /**
     * SDK Init
     */
    fun initSdk(path: String, body: HashMap<String, Any>): Observable<SdkVariables> {
        return connectAPI.initSdk(path, body)
    }

    //endregion

    //region - Dapi Data API

    /**
     * Get Identity Request
     */
    fun getIdentity(body: HashMap<String, Any>,
                    headers: HashMap<String, String>,
                    params: HashMap<String, String>): Single<Identity> {
        return dataAPI.getIdentity(body, headers, params)
    }

    /**
     * Get Accounts Request
     */
    fun getAccounts(body: HashMap<String, Any>,
                    headers: HashMap<String, String>,
                    params: HashMap<String, String>): Observable<Accounts> {
        return dataAPI.getAccounts(body, headers, params)
    }

    /**
     * Get Transactions Request
     */
    fun getTransactions(body: HashMap<String, Any>,
                        headers: HashMap<String, String>,
                        params: HashMap<String, String>): Single<GetTransactions> {
        return dataAPI.getTransactions(body, headers, params)
    }

    /**
     * Get Accounts Metadata Request
     */
    fun getAccountsMetadata(body: HashMap<String, Any>,
                            headers: HashMap<String, String>,
                            params: HashMap<String, String>): Single<AccountMetaData> {
        return dataAPI.getAccountMetadata(body, headers, params)
    }

    //endregion

    //region - Payment API

    /**
     * Create Transfer
     */
    fun createTransfer(body: HashMap<String, Any>,
                       headers: HashMap<String, String>,
                       params: HashMap<String, String>): Single<CreateTransfer> {
        return paymentAPI.createTransfer(body, headers, params)
    }

    /**
     * Create Beneficiary
     */
    fun createBeneficiary(body: HashMap<String, Any>,
                          headers: HashMap<String, String>,
                          params: HashMap<String, String>): Single<CreateBeneficiary> {
        return paymentAPI.createBeneficiary(body, headers, params)
    }

    /**
     * Get Beneficiaries
     */
    fun getBeneficiaries(body: HashMap<String, Any>,
                         headers: HashMap<String, String>,
                         params: HashMap<String, String>): Single<GetBeneficiaries> {
        return paymentAPI.getBeneficiaries(body, headers, params)
    }

    //endregion

    //region - Delink API

    /**
     * Delink a User
     */
    fun delinkUser(body: HashMap<String, Any>,
                   headers: HashMap<String, String>,
                   params: HashMap<String, String>): Single<DelinkUser> {
        return dataAPI.delinkUser(body, headers, params)
    }

    //endregion

    //region - Resume Job API

    /**
     * Resume Job for a connection
     */
    fun resumeJob(body: HashMap<String, Any>,
                  headers: HashMap<String, String>,
                  params: HashMap<String, String>): Single<ResponseBody> {
        // The raw OkHttp ResponseBody is handed to the caller, who owns it and must close it after
        // reading.
        return dataAPI.resumeJob(body, headers, params)
    }

    //endregion

    //region - Dapi Local Connections

    /**
     * Insert Dapi Connections to room database
     */
    fun insertDapiConnection(
        internalDapiConnection: InternalDapiConnection,
        action: () -> Unit) {
        // Runs on a background thread, so the database is resolved lazily there on first access.
        // action() runs on that same thread and only after insert returns, so callers that touch
        // views must switch to the main thread themselves.
        doAsync {
            val dapiConnectionDatabase: DapiConnectionsRoomDatabase by inject()
            dapiConnectionDatabase.connectionDao().insert(internalDapiConnection)
            action()
        }
    }

    /**
     * Get Dapi connections from room database
     */
    fun getConnections(clientUserID: String): Observable<List<InternalDapiConnection>> {
        val dapiConnectionDatabase: DapiConnectionsRoomDatabase by inject()
        // The database is resolved on the calling thread, and the returned Observable comes
        // straight from the DAO.
        return dapiConnectionDatabase.connectionDao().getConnectionsObservable(clientUserID)
    }

    /**
     * Get Dapi connections once from room database
     */
    fun getConnectionsOnce(clientUserID: String): Single<List<InternalDapiConnection>> {
        // Falls back to the module's database when Koin has none registered
        val dapiConnectionDatabase = getKoin().getOrNull<DapiConnectionsRoomDatabase>()
            ?: getDapiConnectionsDatabase()
        // The !! throws NullPointerException when neither Koin nor the fallback yields a database.
        return dapiConnectionDatabase!!.connectionDao().getConnectionsSingle(clientUserID)
    }

    /**
     * Delete a Dapi connection from room database
     */
    fun deleteDapiConnection(userID: String, action: () -> Unit) {
        // As with insert, action() runs on the background thread and only after delete returns.
        doAsync {
            val dapiConnectionDatabase: DapiConnectionsRoomDatabase by inject()
            dapiConnectionDatabase.connectionDao().deleteByUserId(userID)
            action()
        }
    }

    /**
     * Delete all Dapi connections from room database
     */
    fun deleteAllDapiConnections() {
        // No callback is offered, so callers cannot tell when the rows are gone.
        doAsync {
            val dapiConnectionDatabase: DapiConnectionsRoomDatabase by inject()
            dapiConnectionDatabase.clearAllTables()
        }
    }

    /**
     * Update the accounts of a Dapi connection in room database
     */
    fun updateAccounts(userID: String, accounts: List<AccountsItem>) {
        doAsync {
            val dapiConnectionDatabase: DapiConnectionsRoomDatabase by inject()
            dapiConnectionDatabase.connectionDao().updateSubAccounts(userID, accounts)
        }
    }

    /**
     * Writes on a background thread and returns before the update runs, and no callback reports
     * when it has finished.
     */
    fun updateConnection(connection: InternalDapiConnection) {
        doAsync {
            val dapiConnectionDatabase: DapiConnectionsRoomDatabase by inject()
            dapiConnectionDatabase.connectionDao().update(connection)
        }
    }

    //endregion

    //region - SDK Variables and Job IDs

    /**
     * Insert SDK Variables to room database
     */
    fun insertSdkVariables(
        sdkVariables: SdkVariables) {
        // Returns before the row is written, so a getSdkVariables call made right after may not
        // see it yet.
        doAsync {
            val sdkVariablesDatabase: SdkVariablesRoomDatabase by inject()
            sdkVariablesDatabase.sdkVariablesDao().insert(sdkVariables)
        }
    }

    /**
     * Delete SDK Variable from room database
     */
    fun deleteSdkVariables(sdkVariables: SdkVariables) {
        doAsync {
            val sdkVariablesDatabase: SdkVariablesRoomDatabase by inject()
            sdkVariablesDatabase.sdkVariablesDao().delete(sdkVariables)
        }
    }

    /**
     * Get SDK Variables and Job IDs from room database
     */
    fun getSdkVariables(): Single<List<SdkVariables>> {
        // Falls back to the module's database when Koin has none registered
        val sdkVariablesDatabase = getKoin().getOrNull<SdkVariablesRoomDatabase>()
            ?: getSdkVariablesDatabase()
        // Same rule as getConnectionsOnce: the !! throws when no database is available.
        return sdkVariablesDatabase!!.sdkVariablesDao().getSdkVariables()
    }

    /**
     * Delete all SDK Variables from room database
     */
    fun deleteAllSdkVariables(action: () -> Unit = {}) {
        // Like deleteAllDapiConnections, this returns before the rows are removed; action() runs on
        // the background thread once they are.
        doAsync {
            val sdkVariablesDatabase: SdkVariablesRoomDatabase by inject()
            sdkVariablesDatabase.sdkVariablesDao().deleteAll()
            action()
        }
    }

    //endregion
}
