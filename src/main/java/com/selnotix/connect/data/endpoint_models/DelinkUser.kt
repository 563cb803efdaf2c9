/*
 * Gson maps a user-delink reply here: message, success flag and operation ID are public, while
 * status and type stay internal to the module.
 */
package com.selnotix.connect.data.endpoint_models

import com.google.gson.annotations.SerializedName

data class DelinkUser(
        @SerializedName("msg")val msg: String? = "",
        @SerializedName("success")val success: Boolean? = false,
        @SerializedName("status")internal val status: String? = null,
        @SerializedName("type")internal val type: String? = null,
        @SerializedName("operationID")val operationID: String? = null,
    )
