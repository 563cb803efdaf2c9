package com.selnotix.connect.data

import com.selnotix.connect.data.endpoint_models.CreateTransfer
import com.selnotix.connect.data.models.DapiRequest

internal class TransferSuccessHandler2(
    private val dapiRequest: DapiRequest
) : (CreateTransfer) -> Unit {
    override fun invoke(transfer: CreateTransfer) {
        // Needs onTransferSuccess, account and amount set on the request, or this throws
        // NullPointerException.
        dapiRequest.onTransferSuccess!!(
            dapiRequest.account!!,
            dapiRequest.amount!!,
            transfer
        )
    }
}
