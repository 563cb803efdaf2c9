/*
 * Maps a transaction's currency JSON object to its code and name.
 */
package com.selnotix.connect.data.endpoint_models

import com.google.gson.annotations.SerializedName

data class TransactionCurrency(
    @SerializedName("code")
    val code: String = "",
    @SerializedName("name")
    val name: String = ""
)
