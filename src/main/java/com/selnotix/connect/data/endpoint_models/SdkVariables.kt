package com.selnotix.connect.data.endpoint_models

import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import com.selnotix.connect.data.cache.typeconverters.AppConfigConverter
import com.google.gson.annotations.SerializedName

/**
 * The app config that initSdk (v2/apps/GetAppConfig) returns, stored as one row per appKey in the
 * dapi_sdk_variables table. appConfig is kept as JSON text through AppConfigConverter.
 */
@Entity(tableName = "dapi_sdk_variables")
data class SdkVariables(
    @PrimaryKey
    @SerializedName("appKey")
    val appKey: String,

    @TypeConverters(AppConfigConverter::class)
    @SerializedName("appConfig")
    val appConfig: AppConfig?,

    @SerializedName("success")
    val success: Boolean = false,

    @SerializedName("status")
    val status: String?,

    @SerializedName("operationID")
    val operationID: String?,

    @SerializedName("msg")
    val msg: String?
) {

    /**
     * serverURL is where the data and payment calls go; the transfer amounts bound the number pad.
     */
    data class AppConfig(
        @SerializedName("serverURL")
        val serverURL: String?,

        @SerializedName("minTransferAmount")
        val minTransferAmount: Int = 0,

        @SerializedName("maxTransferAmount")
        val maxTransferAmount: Int = 0
    )
}
