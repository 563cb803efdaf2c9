/*
 * Gson fills these properties from a transactions response by their @SerializedName keys; it has
 * the same fields as GetBeneficiaries, with a transactions list in place of beneficiaries.
 */
package com.selnotix.connect.data.endpoint_models

import com.google.gson.annotations.SerializedName

/**
 * transactions and userInputs are nullable lists that must be null-checked before iterating.
 */
data class GetTransactions(
    @SerializedName("jobID") public val jobID: String = "",
    @SerializedName("success") internal val success: Boolean = false,
    @SerializedName("transactions") public val transactions: List<TransactionsItem>?,
    @SerializedName("userInputs") internal val userInputs: List<UserInputsItem>?,
    @SerializedName("status") internal val status: String = "",
    @SerializedName("msg") public val msg: String,
    @SerializedName("type") internal val type: String? = null,
    @SerializedName("operationID") public val operationID: String? = null
)
