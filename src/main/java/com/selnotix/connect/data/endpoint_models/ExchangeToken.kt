/*
 * Gson maps a token-exchange reply here, chiefly the access token; success, message and operation
 * ID are public, while status and type stay internal to the module.
 */
package com.selnotix.connect.data.endpoint_models

import com.google.gson.annotations.SerializedName

data class ExchangeToken(
        @SerializedName("success")val success: Boolean? = false,
        @SerializedName("accessToken")val accessToken: String? = "",
        @SerializedName("status")internal val status: String? = null,
        @SerializedName("type")internal val type: String? = null,
        @SerializedName("msg")val msg: String? = null,
        @SerializedName("operationID")val operationID: String? = null,
    )
