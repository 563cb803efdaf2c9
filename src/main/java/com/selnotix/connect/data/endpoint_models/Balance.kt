/*
 * Account balance read by Gson from JSON.
 */
package com.selnotix.connect.data.endpoint_models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Serializable, so Java serialization of a Balance also requires Currency to be serializable.
 */
data class Balance(
    @SerializedName("amount") val amount: Double = 0.0,
    @SerializedName("currency") val currency: Currency,
    @SerializedName("accountNumber") val accountNumber: String = ""
) : Serializable
