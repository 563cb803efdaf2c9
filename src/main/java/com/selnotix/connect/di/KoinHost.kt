package com.selnotix.connect.di

import com.selnotix.connect.core.base.DapiClient
import org.koin.core.Koin
import org.koin.core.component.KoinComponent

/**
 * KoinComponent that resolves its dependencies from the SDK's own Koin instance.
 */
interface KoinHost : KoinComponent {

    /**
     * Throws if DapiClient.koin is still null when a dependency is resolved.
     */
    override fun getKoin(): Koin = DapiClient.koin!!
}
