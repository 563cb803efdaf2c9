/*
 * Koin module that wires the SDK's singletons, two Room databases, three Retrofit services and the
 * view models. The Repository pulls in ConnectAPI, PaymentAPI and DataAPI. Each API is built by
 * createWebService over an OkHttpClient from the parameterised factory, and the same Boolean picks
 * both the client's host interceptor and the service's base URL. Both database builders
 * dereference Dapi.application, so it must be set before any DAO or database is first resolved.
 * Services and databases are singles, so whatever Dapi state exists at first resolution stays
 * fixed for the container's lifetime.
 */
package com.selnotix.connect.di

import android.app.Application
import androidx.room.Room
import com.selnotix.connect.BuildConfig
import com.selnotix.connect.components.autoflow.accounts.ui.DapiAccountsViewModel
import com.selnotix.connect.components.autoflow.numpad.ui.DapiNumPadViewModel
import com.selnotix.connect.components.connect.ui.DapiConnectViewModel
import com.selnotix.connect.core.base.Dapi
import com.selnotix.connect.data.DataFlowProcessor
import com.selnotix.connect.data.DataProcessor
import com.selnotix.connect.data.Repository
import com.selnotix.connect.data.cache.DapiConnectionDao
import com.selnotix.connect.data.cache.DapiConnectionsRoomDatabase
import com.selnotix.connect.data.cache.SdkVariablesDao
import com.selnotix.connect.data.cache.SdkVariablesRoomDatabase
import com.selnotix.connect.data.networking.ConnectAPI
import com.selnotix.connect.data.networking.DataAPI
import com.selnotix.connect.data.networking.PaymentAPI
import com.selnotix.connect.data.models.DapiConfigurations
import com.selnotix.connect.mfa.ui.MfaViewModel
import com.selnotix.connect.utils.FlowType
import com.selnotix.connect.utils.helpers.ErrorProcessor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

val sdkModule: Module = module {
    /* SINGLES */

    // DataProcessor
    single { DataProcessor(get<Repository>(), get<ErrorProcessor>()) }

    // Data flow processor
    single { DataFlowProcessor() }

    // Error processor
    single { ErrorProcessor() }

    // Repository
    single { Repository(get<ConnectAPI>(), get<PaymentAPI>(), get<DataAPI>()) }

    // Database Dao
    single { getDapiConnectionsDatabase() }
    // Each DAO comes from its database single, so every DAO lookup shares one database instance.
    single<DapiConnectionDao> { get<DapiConnectionsRoomDatabase>().connectionDao() }

    single { getSdkVariablesDatabase() }
    single<SdkVariablesDao> { get<SdkVariablesRoomDatabase>().sdkVariablesDao() }

    // Retrofit
    factory { (isConnect: Boolean) -> createOkHttpClient(isConnect) }

    // The client factory takes its Boolean through parametersOf. Each service passes the same flag
    // to its client and to createWebService so the host interceptor and base URL agree. Being
    // singles, each service builds its client once.
    single { createWebService<ConnectAPI>(okHttpClient = get { parametersOf(true) }, isConnect = true) }
    single { createWebService<DataAPI>(okHttpClient = get { parametersOf(false) }, isConnect = false) }
    single { createWebService<PaymentAPI>(okHttpClient = get { parametersOf(false) }, isConnect = false) }

    /* VIEW MODELS */
    viewModel { DapiConnectViewModel() }
    viewModel { DapiAccountsViewModel() }
    viewModel { DapiNumPadViewModel() }
    // These parameters are matched by position, so callers must pass them to parametersOf in
    // exactly this order.
    viewModel { (application: Application, clientUserID: String, configurations: DapiConfigurations, component: FlowType) -> MfaViewModel(application, clientUserID, configurations, component) }
}

/**
 * The lock serialises concurrent builds, but each call still creates a new database; only the
 * single above keeps it to one instance. fallbackToDestructiveMigration drops and recreates the
 * tables on a schema version change without a migration, losing cached data.
 */
fun getDapiConnectionsDatabase(): DapiConnectionsRoomDatabase? = synchronized(DapiConnectionsRoomDatabase::class) {
    Room.databaseBuilder(Dapi.application!!, DapiConnectionsRoomDatabase::class.java, "dapi_connections.db")
        .fallbackToDestructiveMigration()
        .build()
}

fun getSdkVariablesDatabase(): SdkVariablesRoomDatabase? = synchronized(SdkVariablesRoomDatabase::class) {
    Room.databaseBuilder(Dapi.application!!, SdkVariablesRoomDatabase::class.java, "dapi_sdk_variables.db")
        .fallbackToDestructiveMigration()
        .build()
}

/**
 * Interpreted in minutes, giving 2-minute write, connect and read timeouts.
 */
private const val CONNECTION_TIMEOUT = 2L

fun createOkHttpClient(isConnect: Boolean): OkHttpClient {
    val httpClient = OkHttpClient.Builder()
        .writeTimeout(CONNECTION_TIMEOUT, TimeUnit.MINUTES)
        .connectTimeout(CONNECTION_TIMEOUT, TimeUnit.MINUTES)
        .readTimeout(CONNECTION_TIMEOUT, TimeUnit.MINUTES)
        .addInterceptor(HostSelectionInterceptor(isConnect))

    // BODY level logs full request and response bodies, so it is added only in debug builds.
    if (BuildConfig.DEBUG) {

        val loggingInterceptor = HttpLoggingInterceptor()
        loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
        httpClient.addInterceptor(loggingInterceptor)

        httpClient.addNetworkInterceptor { chain ->
            val request = chain.request().newBuilder().build()
            chain.proceed(request)
        }
    }

    return httpClient.build()
}

/**
 * The function must be inline with a reified T so that T::class.java is available at runtime.
 */
internal inline fun <reified T> createWebService(okHttpClient: OkHttpClient, isConnect: Boolean): T {
    val retrofit = Retrofit.Builder()
        .baseUrl(when (isConnect) {
            true -> Dapi.configurations.baseUrl.ifBlank { "https://api.dapi.co" } // connection endpoints go to the configurations' base url, else the connect API url
            else -> if (Dapi.sdkVariables?.appConfig?.serverURL == null) "http://localhost/" else Dapi.sdkVariables!!.appConfig?.serverURL // we hit either server url or local url for all other endpoints
        })
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()

    // Retrofit returns a generated implementation of interface T bound to this base URL and
    // client.
    return retrofit.create(T::class.java)
}
