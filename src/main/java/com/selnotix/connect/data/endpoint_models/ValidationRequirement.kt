/*
 * Gson-mapped rule for allowed characters, a length, and optional and required flags, defaulting
 * to empty, zero or false.
 */
package com.selnotix.connect.data.endpoint_models

import com.google.gson.annotations.SerializedName

data class ValidationRequirement(
    @SerializedName("allowedCharacters")
    val allowedCharacters: String = "",
    @SerializedName("length")
    val length: Int = 0,
    @SerializedName("optional")
    val optional: Boolean = false,
    @SerializedName("required")
    val required: Boolean = false
)
