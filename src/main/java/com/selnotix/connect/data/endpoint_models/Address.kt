/*
 * Postal address parsed by Gson, each property bound to the JSON key of the same name.
 */
package com.selnotix.connect.data.endpoint_models

import com.google.gson.annotations.SerializedName

/**
 * Missing keys keep the defaults: empty strings, or null for flat and building.
 */
data class Address(
    @SerializedName("area") val area: String = "",
    @SerializedName("country") val country: String = "",
    @SerializedName("poBox") val poBox: String = "",
    @SerializedName("city") val city: String = "",
    @SerializedName("flat") val flat: String? = null,
    @SerializedName("state") val state: String = "",
    @SerializedName("building") val building: String? = null,
    @SerializedName("full") val full: String = ""
)
