/*
 * Gson-parsed rule with allowed characters, length and required flag, matching the BranchAddress
 * and BranchName shape.
 */
package com.selnotix.connect.data.endpoint_models

import com.google.gson.annotations.SerializedName

data class CountrySettings(
    @SerializedName("allowedCharacters")
    val allowedCharacters: String = "",
    @SerializedName("length")
    val length: Int = 0,
    @SerializedName("required")
    val required: Boolean = false
)
