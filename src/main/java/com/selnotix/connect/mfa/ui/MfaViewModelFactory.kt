/*
 * Builds MfaViewModel from the constructor arguments it holds, which a default no-argument factory
 * could not supply.
 */
package com.selnotix.connect.mfa.ui

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.selnotix.connect.data.models.DapiConfigurations
import com.selnotix.connect.utils.FlowType

class MfaViewModelFactory(
    private val application: Application,
    private val clientUserID: String,
    private val configurations: DapiConfigurations,
    private val component: FlowType
) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Ignores modelClass and always returns an MfaViewModel, cast to T.
        return MfaViewModel(application, clientUserID, configurations, component) as T
    }
}
