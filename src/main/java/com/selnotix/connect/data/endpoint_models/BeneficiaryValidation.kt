/*
 * Maps the same nine JSON keys as BeneficiaryLocal to validation rules for a beneficiary, read by
 * Gson through the SerializedName annotations.
 */
package com.selnotix.connect.data.endpoint_models

import com.google.gson.annotations.SerializedName

/**
 * Only the address key differs from BeneficiaryLocal: it is parsed into AddressInfo instead of a
 * single ValidationRequirement.
 */
data class BeneficiaryValidation(
    @SerializedName("country")
    val country: ValidationRequirement,
    @SerializedName("address")
    val address: AddressInfo,
    @SerializedName("phoneNumber")
    val phoneNumber: ValidationRequirement,
    @SerializedName("name")
    val name: ValidationRequirement,
    @SerializedName("nickname")
    val nickname: ValidationRequirement,
    @SerializedName("swiftCode")
    val swiftCode: ValidationRequirement,
    @SerializedName("branchAddress")
    val branchAddress: ValidationRequirement,
    @SerializedName("branchName")
    val branchName: ValidationRequirement,
    @SerializedName("sortCode")
    val sortCode: ValidationRequirement
)
