/*
 * Forwards each DapiError it is invoked with to the wrapped failure callback.
 */
package com.selnotix.connect.data

import com.selnotix.connect.data.models.DapiError

internal class SdkInitFailureHandler(
    private val onFailure: (DapiError) -> Unit
) : (DapiError) -> Unit {
    override fun invoke(error: DapiError) {
        onFailure(error)
    }
}
