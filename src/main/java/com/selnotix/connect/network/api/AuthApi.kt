/*
 * Declares a Retrofit POST that sends a body map to a URL given by the caller and emits the parsed
 * ExchangeToken through an RxJava Observable.
 */
package com.selnotix.connect.network.api

import com.selnotix.connect.data.endpoint_models.ExchangeToken
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Url

internal interface AuthApi {

    @Headers("Platform: Android-SDK", "SDKVersion: 1.0.0")
    @POST
    fun exchangeToken(
        @Url clientUserTokenUrl: String,
        @Body params: HashMap<String, Any>
    ): Observable<ExchangeToken>

}
