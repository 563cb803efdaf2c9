/*
 * Declares the Retrofit POST endpoints for beneficiaries and transfers. Each one takes a full URL,
 * a body map, and per-call header and query maps alongside fixed platform headers, and emits one
 * parsed result as an RxJava Single.
 */
package com.selnotix.connect.network.api

import com.selnotix.connect.data.endpoint_models.CreateBeneficiary
import com.selnotix.connect.data.endpoint_models.CreateTransfer
import com.selnotix.connect.data.endpoint_models.GetBeneficiaries
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.HeaderMap
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.QueryMap
import retrofit2.http.Url

internal interface MfaApi {

    @Headers("Platform: Android-SDK", "SDKVersion: 1.0.0")
    @POST
    fun getBeneficiaries(
        @Url getBeneficiariesUrl: String,
        @Body params: HashMap<String, Any>,
        @HeaderMap headers: HashMap<String, String>,
        @QueryMap queryParams: HashMap<String, String>
    ): Single<GetBeneficiaries>

    /**
     * Emits the parsed CreateTransfer once, or an error if the request or the parsing fails.
     */
    @Headers("Platform: Android-SDK", "SDKVersion: 1.0.0")
    @POST
    fun createTransfer(
        @Url getCreateTransferUrl: String,
        @Body params: HashMap<String, Any>,
        @HeaderMap headers: HashMap<String, String>,
        @QueryMap queryParams: HashMap<String, String>
    ): Single<CreateTransfer>

    /**
     * Follows the same request shape as the other two calls: only the URL and payload differ.
     */
    @Headers("Platform: Android-SDK", "SDKVersion: 1.0.0")
    @POST
    fun createBeneficiary(
        @Url getCreateBeneficiariesUrl: String,
        @Body params: HashMap<String, Any>,
        @HeaderMap headers: HashMap<String, String>,
        @QueryMap queryParams: HashMap<String, String>
    ): Single<CreateBeneficiary>
}
