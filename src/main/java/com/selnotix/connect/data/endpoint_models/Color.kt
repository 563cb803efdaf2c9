/*
 * Gson reads primaryColor and secondaryColor strings; an absent key leaves that color empty.
 */
package com.selnotix.connect.data.endpoint_models

import com.google.gson.annotations.SerializedName

data class Color(
    @SerializedName("primaryColor")
    val primaryColor: String = "",
    @SerializedName("secondaryColor")
    val secondaryColor: String = ""
)
