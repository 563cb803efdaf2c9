/*
 * Gson-mapped query and id pair that implements Serializable; both fields default to empty
 * strings.
 */
package com.selnotix.connect.data.endpoint_models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class UserInputsItem(
    @SerializedName("query")
    val query: String? = "",
    @SerializedName("id")
    val id: String? = ""
) : Serializable
