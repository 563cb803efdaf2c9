/*
 * Holds a Gson-parsed field rule: allowed characters, length and required flag, defaulting to
 * empty, zero and false.
 */
package com.selnotix.connect.data.endpoint_models

import com.google.gson.annotations.SerializedName

data class BranchAddress(
    @SerializedName("allowedCharacters")
    val allowedCharacters: String = "",
    @SerializedName("length")
    val length: Int = 0,
    @SerializedName("required")
    val required: Boolean = false
)
