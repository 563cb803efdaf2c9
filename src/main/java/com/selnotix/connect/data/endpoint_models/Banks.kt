/*
 * Gson response holding a list of BanksItem entries plus msg and type strings, all nullable.
 */
package com.selnotix.connect.data.endpoint_models

import com.google.gson.annotations.SerializedName

data class Banks(
    @SerializedName("banks")
    val banks: List<BanksItem>?,
    @SerializedName("msg")
    val msg: String?,
    @SerializedName("type")
    val type: String?
)
