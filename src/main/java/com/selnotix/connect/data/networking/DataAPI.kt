package com.selnotix.connect.data.networking

import com.selnotix.connect.data.endpoint_models.Accounts
import com.selnotix.connect.data.endpoint_models.AccountMetaData
import com.selnotix.connect.data.endpoint_models.DelinkUser
import com.selnotix.connect.data.endpoint_models.ExchangeToken
import com.selnotix.connect.data.endpoint_models.GetTransactions
import com.selnotix.connect.data.endpoint_models.Identity
import io.reactivex.Observable
import io.reactivex.Single
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.HeaderMap
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.QueryMap

/**
 *    Endpoints
 *    exchangeToken
 *    getIdentity
 *    getAccounts
 *    getTransactions
 *    getAccountMetadata
 *    resumeJob
 *    delinkUser
 */

interface DataAPI {

    /**
     * Exchanges a token for the connection
     */
    @Headers(
        "Platform: Android-SDK",
        "SDKVersion: 2.4.0"
    )
    /**
     * "." resolves to the Retrofit base URL itself, so every method in this interface posts to the
     * same address. Calls differ only in body, headers and query. Unlike the others, this call
     * takes no header or query map.
     */
    @POST(".")
    fun exchangeToken(
        @Body body: HashMap<String,Any>
    ): Observable<ExchangeToken>

    /**
     * Use this api to get user's identity data
     */
    @Headers(
        "Platform: Android-SDK",
        "SDKVersion: 2.4.0"
    )
    /**
     * The per-call header map is sent alongside the fixed Platform and SDKVersion headers declared
     * above.
     */
    @POST(".")
    fun getIdentity(
        @Body body: HashMap<String,Any>,
        @HeaderMap headers: HashMap<String,String>,
        @QueryMap params: HashMap<String, String>
    ): Single<Identity>

    /**
     * Use this api to get user's accounts
     */
    @Headers(
        "Platform: Android-SDK",
        "SDKVersion: 2.4.0"
    )
    /**
     * Returns an Observable, while most other calls here return a Single that emits one value or
     * one error.
     */
    @POST(".")
    fun getAccounts(
        @Body body: HashMap<String,Any>,
        @HeaderMap headers: HashMap<String,String>,
        @QueryMap params: HashMap<String, String>
    ): Observable<Accounts>

    /**
     * Use this api to get user's transactions
     */
    @Headers(
        "Platform: Android-SDK",
        "SDKVersion: 2.4.0"
    )
    @POST(".")
    fun getTransactions(
        @Body body: HashMap<String,Any>,
        @HeaderMap headers: HashMap<String,String>,
        @QueryMap params: HashMap<String, String>
    ): Single<GetTransactions>

    /**
     * Use this api to get account metadata
     */
    @Headers(
        "Platform: Android-SDK",
        "SDKVersion: 2.4.0"
    )
    @POST(".")
    fun getAccountMetadata(
        @Body body: HashMap<String,Any>,
        @HeaderMap headers: HashMap<String,String>,
        @QueryMap params: HashMap<String, String>
    ): Single<AccountMetaData>

    /**
     * Resumes a job, e.g. with the user's MFA answers
     */
    @Headers(
        "Platform: Android-SDK",
        "SDKVersion: 2.4.0"
    )
    /**
     * Returns the raw ResponseBody unparsed, leaving interpretation to the caller. An OkHttp body
     * can be read only once and must be closed after reading.
     */
    @POST(".")
    fun resumeJob(
        @Body body: HashMap<String,Any>,
        @HeaderMap headers: HashMap<String,String>,
        @QueryMap params: HashMap<String, String>
    ): Single<ResponseBody>

    /**
     * Use this api to delink the user
     */
    @Headers(
        "Platform: Android-SDK",
        "SDKVersion: 2.4.0"
    )
    /**
     * Same address as the other calls, so only the body and maps distinguish a delink from any
     * other request.
     */
    @POST(".")
    fun delinkUser(
        @Body body: HashMap<String,Any>,
        @HeaderMap headers: HashMap<String,String>,
        @QueryMap params: HashMap<String, String>
    ): Single<DelinkUser>

}
