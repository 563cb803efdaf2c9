/*
 * Pairs a type string with its value, as mapped from JSON by Gson.
 */
package com.selnotix.connect.data.endpoint_models

import com.google.gson.annotations.SerializedName

data class IdentificationItem(
    @SerializedName("type")
    val type: String = "",
    @SerializedName("value")
    val value: String = ""
)
