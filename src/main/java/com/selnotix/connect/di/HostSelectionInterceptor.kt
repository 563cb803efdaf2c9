package com.selnotix.connect.di

import com.selnotix.connect.core.base.Dapi
import java.net.URI
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Response

/**
 * When isConnect is true, requests pass through unchanged.
 */
internal class HostSelectionInterceptor(private val isConnect: Boolean): Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()
        val response = if (isConnect) {
            chain.proceed(request)
        } else {
            // Redirect the request to the configured server's scheme, host and port
            val url = Dapi.sdkVariables?.appConfig?.serverURL ?: run { return chain.proceed(request) }
            val serverUri = URI.create(url)
            // Only scheme, host and port are replaced; the path and query of the original request
            // are kept.
            val newUrl = request.url.newBuilder()
                .scheme(serverUri.scheme)
                .host(serverUri.host)
                .port(if (serverUri.port == -1) HttpUrl.defaultPort(serverUri.scheme) else serverUri.port)
                .build()
            request = request.newBuilder().url(newUrl).build()
            chain.proceed(request)
        }
        return response
    }
}
