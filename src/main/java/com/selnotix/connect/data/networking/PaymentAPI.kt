/*
 * Retrofit interface for payment calls, each returning an RxJava Single that emits one parsed
 * response or an error. Every method sends the same fixed Platform and SDKVersion headers. It also
 * adds the caller's headers, query map and JSON-style body map. All three post to the relative
 * path ".", which resolves to the base URL itself, so requests differ only by what the caller
 * passes and the expected response model.
 */
package com.selnotix.connect.data.networking

import com.selnotix.connect.data.endpoint_models.CreateBeneficiary
import com.selnotix.connect.data.endpoint_models.CreateTransfer
import com.selnotix.connect.data.endpoint_models.GetBeneficiaries
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.HeaderMap
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.QueryMap

/**
 *    Endpoints
 *    createTransfer
 *    createBeneficiary
 *    getBeneficiaries
 */

interface PaymentAPI {

    /**
     * Use this api to create a transfer to a beneficiary
     */
    @Headers(
        "Platform: Android-SDK",
        "SDKVersion: 2.4.0"
    )
    /**
     * The reply is parsed as CreateTransfer; body keys and headers come entirely from the caller.
     */
    @POST(".")
    fun createTransfer(
        @Body body: HashMap<String,Any>,
        @HeaderMap headers: HashMap<String,String>,
        @QueryMap params: HashMap<String, String>
    ): Single<CreateTransfer>

    /**
     * Use this endpoint to create a new beneficiary
     */
    @Headers(
        "Platform: Android-SDK",
        "SDKVersion: 2.4.0"
    )
    /**
     * The reply is parsed as CreateBeneficiary; the beneficiary fields must already be placed in
     * the body map by the caller.
     */
    @POST(".")
    fun createBeneficiary(
        @Body body: HashMap<String, Any>,
        @HeaderMap headers: HashMap<String,String>,
        @QueryMap params: HashMap<String, String>
    ): Single<CreateBeneficiary>

    /**
     * Use this api to get all beneficiaries
     */
    @Headers(
        "Platform: Android-SDK",
        "SDKVersion: 2.4.0"
    )
    /**
     * The reply is parsed as GetBeneficiaries; even this read is sent as a POST with a body.
     */
    @POST(".")
    fun getBeneficiaries(
        @Body body: HashMap<String, Any>,
        @HeaderMap headers: HashMap<String,String>,
        @QueryMap params: HashMap<String, String>
    ): Single<GetBeneficiaries>
}
