/*
 * Declares the Retrofit endpoints for account data. Each one POSTs a body map to a full URL passed
 * per call through @Url, with per-call header and query maps added to two fixed platform headers.
 * Parsed models come back as RxJava Single or Observable streams. The statement call returns the
 * raw response body instead of a model.
 */
package com.selnotix.connect.network.api

import com.selnotix.connect.data.endpoint_models.AccountMetaData
import com.selnotix.connect.data.endpoint_models.DelinkUser
import com.selnotix.connect.data.endpoint_models.GetAccounts
import com.selnotix.connect.data.endpoint_models.GetBalance
import com.selnotix.connect.data.endpoint_models.GetIdentity
import com.selnotix.connect.data.endpoint_models.GetTransactions
import io.reactivex.Observable
import io.reactivex.Single
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.HeaderMap
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.QueryMap
import retrofit2.http.Url

internal interface ConnectApi {

    @Headers("Platform: Android-SDK", "SDKVersion: 1.0.0")
    @POST
    fun getIdentity(
        @Url url: String,
        @Body params: HashMap<String, Any>,
        @HeaderMap headers: HashMap<String, String>,
        @QueryMap queryParams: HashMap<String, String>
    ): Single<GetIdentity>

    /**
     * Returns an Observable rather than a Single, so callers subscribe to a stream even though a
     * single HTTP response is expected.
     */
    @Headers("Platform: Android-SDK", "SDKVersion: 1.0.0")
    @POST
    fun getAccounts(
        @Url accountsUrl: String,
        @Body params: HashMap<String, Any>,
        @HeaderMap headers: HashMap<String, String>,
        @QueryMap queryParams: HashMap<String, String>
    ): Observable<GetAccounts>

    @Headers("Platform: Android-SDK", "SDKVersion: 1.0.0")
    @POST
    fun getBalance(
        @Url balanceUrl: String,
        @Body params: HashMap<String, Any>,
        @HeaderMap headers: HashMap<String, String>,
        @QueryMap queryParams: HashMap<String, String>
    ): Observable<GetBalance>

    @Headers("Platform: Android-SDK", "SDKVersion: 1.0.0")
    @POST
    fun getTransactions(
        @Url getTransactionsUrl: String,
        @Body params: HashMap<String, Any>,
        @HeaderMap headers: HashMap<String, String>,
        @QueryMap queryParams: HashMap<String, String>
    ): Single<GetTransactions>

    @Headers("Platform: Android-SDK", "SDKVersion: 1.0.0")
    @POST
    fun getAccountMetaData(
        @Url getAccountMetaDataUrl: String,
        @Body params: HashMap<String, Any>,
        @HeaderMap headers: HashMap<String, String>,
        @QueryMap queryParams: HashMap<String, String>
    ): Single<AccountMetaData>

    /**
     * Returns the undecoded ResponseBody, leaving the caller to read the content itself.
     */
    @Headers("Platform: Android-SDK", "SDKVersion: 1.0.0")
    @POST
    fun getStatement(
        @Url statementUrl: String,
        @Body params: HashMap<String, Any>,
        @HeaderMap headers: HashMap<String, String>,
        @QueryMap queryParams: HashMap<String, String>
    ): Single<ResponseBody>

    /**
     * The statementUrl parameter here is simply the target URL for this request.
     */
    @Headers("Platform: Android-SDK", "SDKVersion: 1.0.0")
    @POST
    fun delinkUser(
        @Url statementUrl: String,
        @Body params: HashMap<String, Any>,
        @HeaderMap headers: HashMap<String, String>,
        @QueryMap queryParams: HashMap<String, String>
    ): Single<DelinkUser>

}
