/*
 * Maps one transaction JSON object to its date, amount, before and after amounts, type,
 * description and nested currency.
 */
package com.selnotix.connect.data.endpoint_models

import com.google.gson.annotations.SerializedName

data class TransactionsItem(
    @SerializedName("date")
    val date: String = "",
    @SerializedName("amount")
    val amount: Double = 0.0,
    @SerializedName("beforeAmount")
    val beforeAmount: Double = 0.0,
    @SerializedName("description")
    val description: String = "",
    @SerializedName("currency")
    val currency: TransactionCurrency,
    @SerializedName("details")
    val details: String? = null,
    @SerializedName("type")
    val type: String = "",
    @SerializedName("afterAmount")
    val afterAmount: Double = 0.0
)
