/*
 * Gson fills these properties from an identity response by their @SerializedName keys; jobID,
 * identity and msg are public, and the other members are visible only within this module.
 */
package com.selnotix.connect.data.endpoint_models

import com.google.gson.annotations.SerializedName

data class GetIdentity(
    @SerializedName("jobID") public val jobID: String = "",
    @SerializedName("success") internal val success: Boolean = false,
    @SerializedName("userInputs") internal val userInputs: List<UserInputsItem>?,
    @SerializedName("identity") public val identity: Identity,
    @SerializedName("status") internal val status: String = "",
    @SerializedName("msg") public val msg: String
)
