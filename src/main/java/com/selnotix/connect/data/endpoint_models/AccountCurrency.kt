package com.selnotix.connect.data.endpoint_models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Data Model for the Account Currency details.
 *
 * @param code The Currency Code, for example: "USD".
 * @param name The Currency Name, for example: "US Dollar".
 */
data class AccountCurrency(
    @SerializedName("code")
    val code: String = "",
    @SerializedName("name")
    val name: String = ""
): Serializable
