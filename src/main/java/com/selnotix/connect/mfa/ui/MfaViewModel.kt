/*
 * Sends MFA requests through an AutoflowRepository and reports each outcome on responseEvent for
 * the screen to observe. The repository is resolved from Koin and built with the flow type, client
 * user id, configurations and application passed to the constructor.
 */
package com.selnotix.connect.mfa.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.selnotix.connect.data.models.DapiConfigurations
import com.selnotix.connect.di.KoinHost
import com.selnotix.connect.domain.AutoflowRepository
import com.selnotix.connect.utils.FlowType
import com.selnotix.connect.utils.resource.EventLiveData
import io.reactivex.disposables.CompositeDisposable
import okhttp3.ResponseBody
import org.koin.core.parameter.parametersOf

class MfaViewModel(
    application: Application,
    clientUserID: String,
    configurations: DapiConfigurations,
    component: FlowType
) : AndroidViewModel(application), KoinHost {

    /**
     * The inject delegate is lazy, so the Koin lookup and its parameters are used on the first
     * request, not when the view model is constructed.
     */
    private val repository: AutoflowRepository by getKoin().inject {
        parametersOf(
            component,
            clientUserID,
            configurations,
            application
        )
    }

    private val disposables = CompositeDisposable()

    val responseEvent = EventLiveData<ResponseBody>()

    /**
     * Observers get the response body on success. On failure they get the DapiError.
     */
    fun postMfaRequest(url: String, body: HashMap<String, Any>) {
        repository.request(url, body, {
            responseEvent.postSuccess(it)
        }, {
            responseEvent.postDapiFailure(it)
        })
    }

    override fun onCleared() {
        super.onCleared()
        // Clears any disposables added to the composite when the view model is discarded.
        disposables.clear()
    }

}
