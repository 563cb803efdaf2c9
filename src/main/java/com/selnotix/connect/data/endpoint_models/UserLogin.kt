/*
 * Gson-mapped record of job, user, token and connection identifiers, user inputs, and a success
 * flag with message.
 */
package com.selnotix.connect.data.endpoint_models

import com.google.gson.annotations.SerializedName

/**
 * Only jobID and success have defaults, so Kotlin callers must pass every other field, and msg is
 * non-nullable.
 */
data class UserLogin(
    @SerializedName("jobID")
    val jobID: String? = "",
    @SerializedName("userInputs")
    val userInputs: List<UserInputsItem>?,
    @SerializedName("accessCode")
    val accessCode: String?,
    @SerializedName("userSecret")
    val userSecret: String?,
    @SerializedName("userID")
    val userID: String?,
    @SerializedName("tokenID")
    val tokenID: String?,
    @SerializedName("connectionID")
    val connectionID: String?,
    @SerializedName("success")
    val success: Boolean? = false,
    @SerializedName("msg")
    val msg: String
)
