package com.selnotix.connect.domain

import com.selnotix.connect.data.endpoint_models.ExchangeToken

/**
 * A function wrapper that forwards an [ExchangeToken] to the wrapped lambda.
 *
 * @property callback The lambda function to be executed when the token exchange is complete.
 */
class ExchangeTokenCallback(
    val callback: ((ExchangeToken) -> Unit)
) : (ExchangeToken) -> Unit {
    /**
     * Invokes the wrapped callback with the given token.
     *
     * @param token The [ExchangeToken] to be passed to the callback.
     */
    override fun invoke(token: ExchangeToken) {
        // Forwards the token unchanged, so this type can be passed wherever an (ExchangeToken) ->
        // Unit is expected.
        callback(token)
    }
}
