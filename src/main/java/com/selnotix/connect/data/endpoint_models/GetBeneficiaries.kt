/*
 * Gson fills these properties from a beneficiaries response by their @SerializedName keys;
 * internal members are hidden outside this module, while jobID, beneficiaries, msg and operationID
 * are public.
 */
package com.selnotix.connect.data.endpoint_models

import com.google.gson.annotations.SerializedName

/**
 * beneficiaries and userInputs are nullable lists that must be null-checked before iterating.
 */
data class GetBeneficiaries(
    @SerializedName("jobID") public val jobID: String = "",
    @SerializedName("success") internal val success: Boolean = false,
    @SerializedName("beneficiaries") public val beneficiaries: List<BeneficiariesItem>?,
    @SerializedName("userInputs") internal val userInputs: List<UserInputsItem>?,
    @SerializedName("status") internal val status: String = "",
    @SerializedName("msg") public val msg: String,
    @SerializedName("type") internal val type: String? = null,
    @SerializedName("operationID") public val operationID: String? = null
)
