/*
 * A country's code and name as Gson-parsed strings, both empty by default.
 */
package com.selnotix.connect.data.endpoint_models

import com.google.gson.annotations.SerializedName

data class CountryInfo(
    @SerializedName("code")
    val code: String = "",
    @SerializedName("name")
    val name: String = ""
)
