/*
 * Describes one input field by id, placeholder and type, and implements Serializable so Java
 * serialization can write it.
 */
package com.selnotix.connect.data.endpoint_models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class InputNamesItem(
    @SerializedName("id")
    val id: String = "",
    @SerializedName("placeholder")
    val placeholder: String = "",
    @SerializedName("type")
    val type: String = ""
):Serializable
