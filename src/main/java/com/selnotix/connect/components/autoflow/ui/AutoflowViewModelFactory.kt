/*
 * Lets a ViewModelProvider build AutoflowViewModel with the application, client user id and
 * configurations the default factory cannot supply.
 */
package com.selnotix.connect.components.autoflow.ui

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.selnotix.connect.data.models.DapiConfigurations

internal class AutoflowViewModelFactory(
    private val application: Application,
    private val clientUserID: String, private val configurations: DapiConfigurations
) :
    ViewModelProvider.Factory {

    /**
     * modelClass is not consulted; the result is always an AutoflowViewModel cast to T.
     */
    override fun <T : ViewModel?> create(modelClass: Class<T>): T {

        return AutoflowViewModel(application, clientUserID, configurations) as T

    }

}
