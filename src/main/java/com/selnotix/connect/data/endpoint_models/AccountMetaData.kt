package com.selnotix.connect.data.endpoint_models

import com.google.gson.annotations.SerializedName

/**
 * Data Model for Account Metadata API.
 *
 * @param jobID DAPI Job ID for the current Refresh Activity.
 * @param accountsMetadata JSON Object containing Account fields for a given Country/BankUTN
 * @param success Boolean indicating whether or not the process was successful.
 * @param status The Status of the Account Metadata job, for example: "ok".
 * @param userInputs The Corporate Inputs of the Account Metadata, for example: "username or password".
 * @param msg A message related to the status or result of an Account Metadata job.
 *
 * @see AccountsMetadata
 */
data class AccountMetaData(
    @SerializedName("jobID")
    val jobID: String = "",
    @SerializedName("accountsMetadata")
    val accountsMetadata: AccountsMetadata,
    @SerializedName("success")
    internal val success: Boolean = false,
    @SerializedName("status")
    internal val status: String = "",
    @SerializedName("userInputs")
    internal val userInputs: List<UserInputsItem>?,
    @SerializedName("msg")
    val msg: String,
    @SerializedName("type")
    internal val type: String? = null,
    @SerializedName("operationID")
    val operationID: String? = null
)
