/*
 * Gson maps an accounts-fetch reply here, carrying the job ID, message and account list.
 */
package com.selnotix.connect.data.endpoint_models

import com.google.gson.annotations.SerializedName

/**
 * Success, status and user inputs are internal, so only code inside this module can read them.
 */
data class GetAccounts(
        @SerializedName("jobID")val jobID: String = "",
        @SerializedName("success")internal val success: Boolean = false,
        @SerializedName("accounts")val accounts: List<AccountsItem?>?,
        @SerializedName("userInputs")internal val userInputs: List<UserInputsItem?>?,
        @SerializedName("status")internal val status: String = "",
        @SerializedName("msg")val msg: String
    )
