package com.selnotix.connect.domain

import com.selnotix.connect.data.endpoint_models.ExchangeToken
import io.reactivex.functions.Consumer

/**
 * A [Consumer] implementation that receives an [ExchangeToken] object from RxJava and delegates
 * it to a provided callback lambda for further processing.
 *
 * @property onExchangeToken A lambda function to be invoked with the `ExchangeToken` object upon success.
 */
class ExchangeTokenConsumer(
    private val onExchangeToken: ((ExchangeToken) -> Unit)
) : Consumer<ExchangeToken> {
    /**
     * Forwards the token unchanged. Any handling beyond that belongs to the supplied lambda.
     */
    override fun accept(token: ExchangeToken) {
        onExchangeToken(token)
    }
}
