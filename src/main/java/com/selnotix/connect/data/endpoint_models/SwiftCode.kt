/*
 * Maps the JSON rules for a SWIFT code field: allowed characters, expected length and whether it
 * is required.
 */
package com.selnotix.connect.data.endpoint_models

import com.google.gson.annotations.SerializedName

data class SwiftCode(
    @SerializedName("allowedCharacters")
    val allowedCharacters: String = "",
    @SerializedName("length")
    val length: Int = 0,
    @SerializedName("required")
    val required: Boolean = false
)
