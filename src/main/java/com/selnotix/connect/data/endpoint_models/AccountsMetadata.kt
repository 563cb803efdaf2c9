/*
 * Carries an account metadata response that Gson fills from JSON, grouping nested bank, country,
 * address, validation and limit objects with flags about beneficiary creation and its cool-down
 * period.
 */
package com.selnotix.connect.data.endpoint_models

import com.selnotix.connect.data.models.LinesAddress
import com.google.gson.annotations.SerializedName

/**
 * Gson does not enforce Kotlin nullability, so a missing country, address, validators,
 * transactionRange or beneficiaryCoolDownPeriod key arrives as null, and string defaults are
 * skipped without a no-arg constructor.
 */
data class AccountsMetadata  //Response object
    (
    @SerializedName("willNewlyAddedBeneficiaryExistBeforeCoolDownPeriod")
    val willNewlyAddedBeneficiaryExistBeforeCoolDownPeriod: Boolean = false,

    @SerializedName("country")
    val country: CountryInfo,

    @SerializedName("address")
    val address: LinesAddress,

    @SerializedName("validators")
    val validators: Validators,

    @SerializedName("transactionRange")
    val transactionRange: TransactionRange,

    @SerializedName("swiftCode")
    val swiftCode: String = "",

    @SerializedName("branchName")
    val branchName: String = "",

    @SerializedName("branchAddress")
    val branchAddress: String = "",

    @SerializedName("bankName")
    val bankName: String = "",

    @SerializedName("isCreateBeneficiaryEndpointRequired")
    val isCreateBeneficiaryEndpointRequired: Boolean = false,

    @SerializedName("transferBounds")
    val transferBounds: List<TransferBoundsItem>?,

    @SerializedName("beneficiaryCoolDownPeriod")
    val beneficiaryCoolDownPeriod: BeneficiaryCoolDownPeriod)
