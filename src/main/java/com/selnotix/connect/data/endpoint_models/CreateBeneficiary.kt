/*
 * Gson-parsed beneficiary creation data: IDs, status, success flag, message, type and a nullable
 * UserInputsItem list.
 */
package com.selnotix.connect.data.endpoint_models

import com.google.gson.annotations.SerializedName

/**
 * Only jobID, msg and operationID are visible outside this module; the rest are internal.
 */
data class CreateBeneficiary(
    @SerializedName("jobID")
    val jobID: String = "",
    @SerializedName("status")
    internal val status: String = "",
    @SerializedName("userInputs")
    internal val userInputs: List<UserInputsItem>?,
    @SerializedName("success")
    internal val success: Boolean = false,
    @SerializedName("msg")
    val msg: String,
    @SerializedName("type")
    internal val type: String? = null,
    @SerializedName("operationID")
    val operationID: String? = null
)
