/*
 * Wires the view models, data layer and networking into one Koin module. The view models,
 * repository, service and session store are built from arguments the caller passes at lookup time,
 * so each one is tied to that user and configuration. The database, its DAO, the HTTP client and
 * the three Retrofit APIs are singletons, fixed by the first lookup, and all three API clients
 * share the one OkHttpClient. The database must be resolved with a Context before the DAO, which
 * fetches it without arguments.
 */
package com.selnotix.connect.di

import android.app.Application
import android.content.Context
import androidx.room.Room
import com.selnotix.connect.components.autoflow.ui.AutoflowViewModel
import com.selnotix.connect.components.connect.ui.ConnectViewModel
import com.selnotix.connect.data.cache.DapiConnectionsRoomDatabase
import com.selnotix.connect.data.models.DapiConfigurations
import com.selnotix.connect.domain.AutoflowRepository
import com.selnotix.connect.domain.AutoflowService
import com.selnotix.connect.domain.DapiSessionStore
import com.selnotix.connect.network.api.AuthApi
import com.selnotix.connect.network.api.ConnectApi
import com.selnotix.connect.network.api.MfaApi
import com.selnotix.connect.mfa.ui.MfaViewModel
import com.selnotix.connect.utils.FlowType
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

val dapiModule = module {
    // Destructured parameters are matched by position, so callers must pass the application, user
    // ID and configurations in this order.
    viewModel { (application: Application, userId: String, dapiConfigurations: DapiConfigurations) ->
        ConnectViewModel(
            application = application,
            clientUserID = userId,
            configurations = dapiConfigurations,
        )
    }

    viewModel { (application: Application, userId: String, dapiConfigurations: DapiConfigurations) ->
        AutoflowViewModel(
            application = application,
            clientUserID = userId,
            configurations = dapiConfigurations,
        )
    }

    viewModel { (application: Application, userId: String, dapiConfigurations: DapiConfigurations, flowType: FlowType) ->
        MfaViewModel(
            application = application,
            clientUserID = userId,
            configurations = dapiConfigurations,
            component = flowType,
        )
    }

    // Unlike the view models, this takes the flow type first and the application last, so a lookup
    // in the view-model order fails on type.
    factory { (flowType: FlowType, userId: String, dapiConfigurations: DapiConfigurations, application: Application) ->
        AutoflowRepository(
            component = flowType,
            clientUserID = userId,
            configurations = dapiConfigurations,
            application = application,
        )
    }

    // A new service is built on each lookup around whatever repository the caller passes.
    factory { (autoflowRepository: AutoflowRepository) ->
        AutoflowService(dataManager = autoflowRepository)
    }

    factory { (dapiConfigurations: DapiConfigurations) ->
        DapiSessionStore(dapiConfigurations)
    }

    // Built once, so a Context passed on later lookups is ignored.
    single() { (context: Context) ->
        createDatabase(context)
    }

    single {
        // Resolves the database without parameters, so it only works after the database has
        // already been created with a Context.
        get<DapiConnectionsRoomDatabase>().connectionDao()
    }

    single() { createOkHttpClient() }

    // Each API gets its own Retrofit, but its base URL comes from the configuration passed on the
    // first lookup and stays for the app's life.
    single { (config: DapiConfigurations)->
        Retrofit.Builder().baseUrl(config.baseUrl).client(get())
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build().create(AuthApi::class.java)
    }

    single() { (config: DapiConfigurations)->
        Retrofit.Builder().baseUrl(config.baseUrl).client(get())
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build().create(ConnectApi::class.java)
    }

    single() { (config: DapiConfigurations)->
        Retrofit.Builder().baseUrl(config.baseUrl).client(get())
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build().create(MfaApi::class.java)
    }
}

fun createDatabase(context: Context): DapiConnectionsRoomDatabase? {
    // The class lock serializes concurrent builds, and each call still opens a new database
    // instance.
    synchronized(DapiConnectionsRoomDatabase::class) {
        // The application context keeps the database from holding an Activity, and destructive
        // migration drops and recreates the tables whenever the schema version changes without a
        // migration.
        return Room.databaseBuilder(
            context.applicationContext,
            DapiConnectionsRoomDatabase::class.java,
            "dapi_connections.db"
        )
            .fallbackToDestructiveMigration()
            .build()
    }
}

/**
 * The same two-minute limit applies separately to connecting, reading and writing.
 */
fun createOkHttpClient() : OkHttpClient {
    return OkHttpClient.Builder()
        .writeTimeout(2, TimeUnit.MINUTES)
        .connectTimeout(2, TimeUnit.MINUTES)
        .readTimeout(2, TimeUnit.MINUTES)
        .build()
}
