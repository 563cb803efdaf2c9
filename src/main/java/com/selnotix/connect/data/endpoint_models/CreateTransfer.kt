/*
 * Gson maps a create-transfer JSON reply onto these fields: the job ID, message, payment
 * beneficiaries and any requested user inputs.
 */
package com.selnotix.connect.data.endpoint_models

import com.google.gson.annotations.SerializedName

/**
 * Success, status, type and user inputs are internal, so only code inside this module can read
 * them.
 */
data class CreateTransfer(
    @SerializedName("jobID")val jobID: String = "",
    @SerializedName("success")internal val success: Boolean = false,
    @SerializedName("beneficiaries")val beneficiaries: List<PaymentBeneficiariesItem?>?,
    @SerializedName("userInputs") internal val userInputs: List<UserInputsItem?>?,
    @SerializedName("status")internal val status: String = "",
    @SerializedName("msg")val msg: String,
    @SerializedName("type")internal val type: String? = null,
    @SerializedName("operationID")val operationID: String? = null,
    @SerializedName("reference")val reference: String? = null
)
