/*
 * Stores a cooldown period in a Room column as JSON text and rebuilds it on read, with a new Gson
 * for each call.
 */
package com.selnotix.connect.data.cache.converters

import androidx.room.TypeConverter
import com.selnotix.connect.data.endpoint_models.BeneficiaryCoolDownPeriod
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object CoolDownPeriodConverter {

    @TypeConverter
    @JvmStatic
    fun toBeneficiaryCoolDownPeriod(value: String): BeneficiaryCoolDownPeriod {
        // Stored JSON is mapped back through the class's current field names.
        return Gson().fromJson(value, object : TypeToken<BeneficiaryCoolDownPeriod>() {}.type)
    }

    @TypeConverter
    @JvmStatic
    fun fromBeneficiaryCoolDownPeriod(value: BeneficiaryCoolDownPeriod): String {
        return Gson().toJson(value)
    }
}
