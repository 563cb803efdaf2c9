package com.selnotix.connect.domain

import com.selnotix.connect.data.models.DapiError

/**
 * A function wrapper that forwards a [DapiError] to the wrapped lambda.
 */
class DapiErrorCallback(val callback: ((DapiError) -> Unit)) : (DapiError) -> Unit {
    /**
     * Invokes the wrapped callback with the given error.
     *
     * @param error The [DapiError] to be passed to the callback.
     */
    override fun invoke(error: DapiError) {
        // Forwards the error unchanged, so this type can stand in for a (DapiError) -> Unit.
        callback(error)
    }
}
