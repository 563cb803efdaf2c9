/*
 * Groups the validation rules for the "same" and "local" transfer kinds.
 */
package com.selnotix.connect.data.endpoint_models

import com.google.gson.annotations.SerializedName

data class Transfer(
    @SerializedName("same")
    val same: TransferValidation,
    @SerializedName("local")
    val local: TransferValidation
)
