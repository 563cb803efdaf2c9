/*
 * Maps one beneficiary entry from JSON through Gson, where iban and accountNumber are nullable, so
 * either may be missing.
 */
package com.selnotix.connect.data.endpoint_models

import com.google.gson.annotations.SerializedName

data class BeneficiariesItem(
    @SerializedName("iban") val iban: String? = "",
    @SerializedName("name") val name: String = "",
    @SerializedName("id") val id: String = "",
    @SerializedName("accountNumber") val accountNumber: String? = null,
    @SerializedName("type") val type: String = "",
    @SerializedName("status") val status: String = ""
)
