/*
 * Holds a cool-down period that Gson reads from the unit and value keys. The class is Serializable
 * so it can go through Java serialization.
 */
package com.selnotix.connect.data.endpoint_models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class BeneficiaryCoolDownPeriod(
    @SerializedName("unit")
    val unit: String = "",
    @SerializedName("value")
    val value: Int = 0
) : Serializable
