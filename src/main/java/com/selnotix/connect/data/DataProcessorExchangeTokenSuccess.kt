/*
 * Passes each ExchangeToken it receives unchanged to the wrapped success callback when invoked.
 */
package com.selnotix.connect.data

import com.selnotix.connect.data.endpoint_models.ExchangeToken

internal class DataProcessorExchangeTokenSuccess(private val onSuccess: (ExchangeToken) -> Unit) : ((ExchangeToken) -> Unit) {

    override fun invoke(token: ExchangeToken) {
        onSuccess(token)
    }
}
