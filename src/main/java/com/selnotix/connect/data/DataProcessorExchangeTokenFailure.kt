/*
 * Forwards a DapiError unchanged to the wrapped failure callback each time it is invoked.
 */
package com.selnotix.connect.data

import com.selnotix.connect.data.models.DapiError

internal class DataProcessorExchangeTokenFailure(private val onFailure: (DapiError) -> Unit) : ((DapiError) -> Unit) {

    override fun invoke(error: DapiError) {
        onFailure(error)
    }
}
