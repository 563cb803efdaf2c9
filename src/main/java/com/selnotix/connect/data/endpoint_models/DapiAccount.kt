/*
 * Models one account read from JSON keys number, iban, name, currency, id, type and isFavourite,
 * while balance, refresh date and selection are mutable, module-internal state.
 */
package com.selnotix.connect.data.endpoint_models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Defaults may be skipped when Gson builds instances, which leaves those fields null.
 */
data class DapiAccount(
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
    val isFavourite: Boolean = false,
    internal var balance: Balance?,
    internal var lastRefreshedDate: String? = "",
    internal var isSelected: Boolean?
): Serializable
