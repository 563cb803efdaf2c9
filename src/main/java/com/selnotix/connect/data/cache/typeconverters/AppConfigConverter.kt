/*
 * Room converters that turn an AppConfig into JSON text with Gson for storage and parse it back
 * when read.
 */
package com.selnotix.connect.data.cache.typeconverters

import androidx.room.TypeConverter
import com.selnotix.connect.data.endpoint_models.SdkVariables.AppConfig
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object AppConfigConverter {

    @TypeConverter
    @JvmStatic
    fun fromJson(value: String): AppConfig {

        val type = object : TypeToken<AppConfig>() {

        }.type

        return Gson().fromJson(value, type)
    }

    @TypeConverter
    @JvmStatic
    fun toJson(appConfig: AppConfig): String {

        // A new Gson instance is built on each call, so no state is kept between conversions.
        return Gson().toJson(appConfig)
    }

}
