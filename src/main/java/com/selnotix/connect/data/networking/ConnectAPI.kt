/*
 * Retrofit interface for the SDK initialization call: it POSTs a body map to a URL given at call
 * time and parses the reply as SdkVariables. It sends fixed Platform and SDKVersion headers each
 * time.
 */
package com.selnotix.connect.data.networking

import com.selnotix.connect.data.endpoint_models.SdkVariables
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Url

/**
 *    Endpoints
 *    initSdk
 */

interface ConnectAPI {
    /**
     * InitSdk
     */
    @Headers(
        "Platform: Android-SDK",
        "SDKVersion: 2.4.0"
    )
    @POST
    fun initSdk(
        @Url path: String,
        @Body body: HashMap<String,Any>
    ): Observable<SdkVariables>
}
