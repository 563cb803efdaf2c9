/*
 * Holds up to three address lines, read and written by Gson under the keys line1, line2 and line3.
 */
package com.selnotix.connect.data.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Each line defaults to an empty string but can still be null.
 */
data class LinesAddress(
    @SerializedName("line1") var line1: String? = "",
    @SerializedName("line2") var line2: String? = "",
    @SerializedName("line3") var line3: String? = ""
):Serializable
