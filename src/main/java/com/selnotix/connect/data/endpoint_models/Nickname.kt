/*
 * Nickname rule parsed by Gson; unlike the other rules it carries an optional flag, not required.
 */
package com.selnotix.connect.data.endpoint_models

import com.google.gson.annotations.SerializedName

data class Nickname(
    @SerializedName("allowedCharacters")
    val allowedCharacters: String = "",
    @SerializedName("length")
    val length: Int = 0,
    @SerializedName("optional")
    val optional: Boolean = false
)
