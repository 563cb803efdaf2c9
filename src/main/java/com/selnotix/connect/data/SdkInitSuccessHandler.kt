/*
 * Forwards the SdkVariables it is invoked with to the wrapped success callback, adding no logic.
 */
package com.selnotix.connect.data

import com.selnotix.connect.data.endpoint_models.SdkVariables

internal class SdkInitSuccessHandler(
    private val onSuccess: (SdkVariables) -> Unit
) : (SdkVariables) -> Unit {
    override fun invoke(sdkVariables: SdkVariables) {
        onSuccess(sdkVariables)
    }
}
