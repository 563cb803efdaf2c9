/*
 * Gson-based Room converters that store a list of DapiAccount as one JSON string column and
 * rebuild the list on read.
 */
package com.selnotix.connect.data.cache.typeconverters

import androidx.room.TypeConverter
import com.selnotix.connect.data.endpoint_models.Accounts
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object AccountsConverter {

    @TypeConverter
    @JvmStatic
    fun fromJson(value: String): List<Accounts.DapiAccount> {

        // The anonymous TypeToken subclass keeps the element type that erasure would drop, so Gson
        // builds DapiAccount objects rather than maps.
        val type = object : TypeToken<List<Accounts.DapiAccount>>() {

        }.type

        return Gson().fromJson(value, type)
    }

    @TypeConverter
    @JvmStatic
    fun toJson(accounts: List<Accounts.DapiAccount>): String {

        return Gson().toJson(accounts)
    }

}
