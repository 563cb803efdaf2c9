/*
 * One beneficiary entry parsed by Gson: only accountNumber is nullable and defaults to null, while
 * other fields default to empty strings.
 */
package com.selnotix.connect.data.endpoint_models

import com.google.gson.annotations.SerializedName

data class PaymentBeneficiariesItem(
    @SerializedName("iban")
    val iban: String = "",
    @SerializedName("name")
    val name: String = "",
    @SerializedName("id")
    val id: String = "",
    @SerializedName("accountNumber")
    val accountNumber: String? = null,
    @SerializedName("type")
    val type: String = "",
    @SerializedName("status")
    val status: String = ""
)
