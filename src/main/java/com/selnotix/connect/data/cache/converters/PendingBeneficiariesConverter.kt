/*
 * Turns a connection's pending beneficiaries into JSON text for Room and back, with a new Gson for
 * each call.
 */
package com.selnotix.connect.data.cache.converters

import androidx.room.TypeConverter
import com.selnotix.connect.data.models.InternalDapiConnection
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object PendingBeneficiariesConverter {

    @TypeConverter
    @JvmStatic
    fun toPendingBeneficiaries(value: String): List<InternalDapiConnection.PendingBeneficiary> {
        // The TypeToken keeps the element type, so Gson builds PendingBeneficiary objects rather
        // than generic maps.
        return Gson().fromJson(value, object : TypeToken<List<InternalDapiConnection.PendingBeneficiary>>() {}.type)
    }

    @TypeConverter
    @JvmStatic
    fun fromPendingBeneficiaries(pendingBeneficiaries: List<InternalDapiConnection.PendingBeneficiary>): String {
        return Gson().toJson(pendingBeneficiaries)
    }
}
