/*
 * Adapts a DapiRequest's transfer-failure callback so it takes only a DapiError and supplies the
 * request's account itself. Throws if onTransferFailure or account is null.
 */
package com.selnotix.connect.data

import com.selnotix.connect.data.models.DapiError
import com.selnotix.connect.data.models.DapiRequest

internal class TransferFailureHandler(
    private val dapiRequest: DapiRequest
) : (DapiError) -> Unit {
    override fun invoke(error: DapiError) {
        dapiRequest.onTransferFailure!!(dapiRequest.account!!, error)
    }
}
