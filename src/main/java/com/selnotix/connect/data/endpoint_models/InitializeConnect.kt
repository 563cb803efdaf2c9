/*
 * Holds the reply that starts a connection: a success flag, a message, the app name, a connection
 * ID and an encryption key.
 */
package com.selnotix.connect.data.endpoint_models

import com.google.gson.annotations.SerializedName

data class InitializeConnect(
    @SerializedName("msg")
    val msg: String? = "",
    @SerializedName("encKey")
    val encKey: String? = "",
    @SerializedName("success")
    val success: Boolean? = false,
    @SerializedName("appName")
    val appName: String? = "",
    @SerializedName("connectionID")
    val connectionID: String? ="",
)
