/*
 * Forwards each DapiError it is invoked with to the wrapped failure callback, unchanged.
 */
package com.selnotix.connect.data

import com.selnotix.connect.data.models.DapiError

internal class ResumeJobFailureHandler(
    private val onFailure: (error: DapiError) -> Unit
) : (DapiError) -> Unit {
    override fun invoke(error: DapiError) {
        onFailure(error)
    }
}
