/*
 * Models one account that Gson reads from JSON and that Java serialization can write; balance,
 * lastRefreshedDate and isChecked are matched by field name and can be reassigned.
 */
package com.selnotix.connect.data.endpoint_models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * With no no-arg constructor, Gson bypasses these defaults, so an absent key leaves null or false
 * rather than an empty string.
 */
data class AccountsItem (
    @SerializedName("number")
    val number: String? = "",

    @SerializedName("iban")
    val iban: String? = "",

    @SerializedName("name")
    val name: String? = "",

    @SerializedName("currency")
    val currency: AccountCurrency?,

    @SerializedName("id")
    val id: String? = "",

    @SerializedName("type")
    val type: String? = "",

    @SerializedName("isFavourite")
    val isFavourite : Boolean = false,
    internal var balance: Balance?,
    internal var lastRefreshedDate: String? = "",
    internal var isChecked: Boolean?) : Serializable {
}
