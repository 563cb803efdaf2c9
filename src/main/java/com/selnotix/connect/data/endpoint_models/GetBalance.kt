/*
 * Gson fills these properties from a balance response by their @SerializedName keys, so a Kotlin
 * property can be renamed without changing the JSON format.
 */
package com.selnotix.connect.data.endpoint_models

import com.google.gson.annotations.SerializedName

data class GetBalance(
    @SerializedName("jobID") public val jobID: String = "",
    @SerializedName("balance") public val balance: Balance,
    @SerializedName("success") internal val success: Boolean = false,
    @SerializedName("userInputs") internal val userInputs: List<UserInputsItem>?,
    @SerializedName("status") internal val status: String = "",
    @SerializedName("msg") public val msg: String
)
