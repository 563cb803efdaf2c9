/*
 * Maps a JSON range object holding a unit string and an integer value.
 */
package com.selnotix.connect.data.endpoint_models

import com.google.gson.annotations.SerializedName

data class TransactionRange(
    @SerializedName("unit")
    val unit: String = "",
    @SerializedName("value")
    val value: Int = 0
)
