/*
 * Wraps a Remarks object read from the JSON key "remarks".
 */
package com.selnotix.connect.data.endpoint_models

import com.google.gson.annotations.SerializedName

data class TransferLocal(
    @SerializedName("remarks")
    val remarks: Remarks
)
