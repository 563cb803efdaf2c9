package com.selnotix.connect.di

import android.app.Application
import androidx.room.Room
import com.selnotix.connect.BuildConfig
import com.selnotix.connect.core.base.Dapi
import com.selnotix.connect.data.cache.DapiConnectionsRoomDatabase
import com.selnotix.connect.data.cache.SdkVariablesRoomDatabase
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.net.URI
import java.util.concurrent.TimeUnit

/**
 * A simple manual dependency injector
 */
internal object Injector {

    @Volatile
    private var connectionsDatabase: DapiConnectionsRoomDatabase? = null
    @Volatile
    private var sdkVariablesDatabase: SdkVariablesRoomDatabase? = null

    /**
     * Lazily initializes and returns the Room database instance
     */
    internal fun getConnectionsDatabase(): DapiConnectionsRoomDatabase {
        if (connectionsDatabase == null) {
            synchronized(DapiConnectionsRoomDatabase::class) {
                // Dapi.application must be set before the first call, or this throws
                // NullPointerException. On a schema change with no migration, Room drops and
                // recreates the tables. Checked again here, so only the first caller builds it.
                if (connectionsDatabase == null) connectionsDatabase = Room.databaseBuilder(
                    Dapi.application!!, DapiConnectionsRoomDatabase::class.java, "dapi_connections.db"
                ).fallbackToDestructiveMigration().build()
            }
        }
        return connectionsDatabase!!
    }

    /**
     * Lazily initializes and returns the Room database instance
     */
    internal fun getSdkVariablesDatabase(): SdkVariablesRoomDatabase {
        if (sdkVariablesDatabase == null) {
            synchronized(SdkVariablesRoomDatabase::class) {
                if (sdkVariablesDatabase == null) sdkVariablesDatabase = Room.databaseBuilder(
                    Dapi.application!!, SdkVariablesRoomDatabase::class.java, "dapi_sdk_variables.db"
                ).fallbackToDestructiveMigration().build()
            }
        }
        return sdkVariablesDatabase!!
    }

    /**
     * Intercepts outgoing requests and sets the base URL depending on the case
     */
    private class HostSelectionInterceptor internal constructor(private val isConnect: Boolean) : Interceptor {

        override fun intercept(chain: Interceptor.Chain): Response {
            var request = chain.request()

            // Connect requests keep their URL. Other requests are rewritten on every call, so a
            // server URL set after the service was built still applies.
            if (isConnect.not()) {
                // Replace the scheme and host with those of the server URL from the SDK variables, if one is set
                val variables = Dapi.sdkVariables
                if (variables != null) {
                    variables.appConfig?.serverURL?.let {
                        // URI.create throws IllegalArgumentException if serverURL is malformed.
                        val uri = URI.create(it)
                        val newUrl = request.url.newBuilder().scheme(uri.scheme).host(uri.host).build()
                        request = request.newBuilder().url(newUrl).build()
                    }
                }
            }

            return chain.proceed(request)
        }
    }

    internal inline fun <reified T> createWebService(isConnect: Boolean): T {
        // Base urls are set up to the following:
        // - when requests are connect requests: the base url of the configurations, else the connect API url
        // - otherwise: the server URL from the SDK variables, falling back to localhost
        val baseUrl = if (isConnect) {
                Dapi.configurations.baseUrl.ifBlank { "https://api.provider.example" }
            } else {
                // This is read once, when the service is built. The localhost fallback keeps
                // Retrofit from failing when no server URL is set yet. A server URL whose path
                // does not end in "/" makes baseUrl throw.
                Dapi.sdkVariables?.appConfig?.serverURL ?: "http://localhost"
            }
        val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(createOkHttpClient(isConnect))
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
        return retrofit.create(T::class.java)
    }

    fun createOkHttpClient(isConnect: Boolean): OkHttpClient {
        val okHttpClientBuilder: OkHttpClient.Builder = OkHttpClient.Builder()
            .writeTimeout(2, TimeUnit.MINUTES)
            .connectTimeout(2, TimeUnit.MINUTES)
            .readTimeout(2, TimeUnit.MINUTES)
            .addInterceptor(HostSelectionInterceptor(isConnect))

        // BODY logging prints full headers and bodies, so it is limited to debug builds.
        if (BuildConfig.DEBUG) {
            val loggingInterceptor = HttpLoggingInterceptor()
            loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
            okHttpClientBuilder.addInterceptor(loggingInterceptor)
                .addNetworkInterceptor(object : Interceptor {
                    override fun intercept(chain: Interceptor.Chain): Response {
                        val request: Request = chain.request().newBuilder().build()
                        return chain.proceed(request)
                    }
                })
        }

        return okHttpClientBuilder.build()
    }
}
