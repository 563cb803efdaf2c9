/*
 * Holds a currency code and name read from JSON by Gson; being Serializable, instances can go
 * through Java serialization.
 */
package com.selnotix.connect.data.endpoint_models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class Currency(
    @SerializedName("code") val code: String = "",
    @SerializedName("name") val name: String = "",
) : Serializable
