/*
 * Pairs two BeneficiaryValidation results, read from the JSON keys same and local.
 */
package com.selnotix.connect.data.endpoint_models

import com.google.gson.annotations.SerializedName

data class Beneficiary(
    @SerializedName("same") val same : BeneficiaryValidation,
    @SerializedName("local") val local : BeneficiaryValidation
)
