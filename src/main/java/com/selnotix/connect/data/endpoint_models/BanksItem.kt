/*
 * Holds one bank's record as Gson reads it from JSON, with each property bound to its key by
 * @SerializedName; colour and input names come as nested Color and InputNamesItem objects.
 */
package com.selnotix.connect.data.endpoint_models

import com.google.gson.annotations.SerializedName

/**
 * Only bankId is var, so it can be reassigned after parsing; inputNames and countries are nullable
 * for absent lists.
 */
data class BanksItem(
    @SerializedName("inputNames") val inputNames: List<InputNamesItem>?,
    @SerializedName("bankId") var bankId: String = "",
    @SerializedName("isProduction") val isProduction: Boolean = false,
    @SerializedName("color") val color: Color,
    @SerializedName("fullLogo") val fullLogo: String = "",
    @SerializedName("name") val name: String = "",
    @SerializedName("fullName") val fullName: String = "",
    @SerializedName("countries") val countries: List<String>?,
    @SerializedName("miniLogo") val miniLogo: String = "",
    @SerializedName("halfLogo") val halfLogo: String = "",
    @SerializedName("miniLogoPng") val miniLogoPng: String = "",
    @SerializedName("halfLogoPng") val halfLogoPng: String = "",
    @SerializedName("fullLogoPng") val fullLogoPng: String = "",
)
