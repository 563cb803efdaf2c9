/*
 * Makes each implementing class resolve Koin dependencies from the container in Dapi.koin instead
 * of the global Koin context.
 */
package com.selnotix.connect.di

import com.selnotix.connect.core.base.Dapi
import org.koin.core.Koin
import org.koin.core.component.KoinComponent

internal interface DapiKoinComponent : KoinComponent {
    override fun getKoin(): Koin = Dapi.koin
}
