/*
 * Passes each emitted list of SDK variables unchanged to onSuccess, acting as the RxJava Consumer
 * end of that stream.
 */
package com.selnotix.connect.data

import com.selnotix.connect.data.endpoint_models.SdkVariables
import io.reactivex.functions.Consumer

internal class SdkVariablesConsumer (private val onSuccess: (connectionsResponse: List<SdkVariables>) -> Unit): Consumer<List<SdkVariables>> {
    override fun accept(sdkVariables: List<SdkVariables>) {
        onSuccess(sdkVariables)
    }
}
