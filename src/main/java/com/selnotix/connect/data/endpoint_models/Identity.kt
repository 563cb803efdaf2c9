/*
 * Holds a person's identity as read from JSON: email, address, nationality, name, birth date and
 * two optional lists of typed entries.
 */
package com.selnotix.connect.data.endpoint_models

import com.google.gson.annotations.SerializedName

/**
 * The four internal nullable fields at the end carry reply metadata such as status and message,
 * and are visible only inside this module.
 */
data class Identity(
    @SerializedName("emailAddress")
    val emailAddress: String = "",
    @SerializedName("address")
    val address: Address,
    @SerializedName("identification")
    val identification: List<IdentificationItem>?,
    @SerializedName("nationality")
    val nationality: String = "",
    @SerializedName("name")
    val name: String = "",
    @SerializedName("numbers")
    val numbers: List<IdentificationItem>? = null,
    @SerializedName("dateOfBirth")
    val dateOfBirth: String = "",
    @SerializedName("status")
    internal val status: String? = null,
    @SerializedName("type")
    internal val type: String? = null,
    @SerializedName("msg")
    internal val msg: String? = null,
    @SerializedName("operationID")
    internal val operationID: String? = null
)
