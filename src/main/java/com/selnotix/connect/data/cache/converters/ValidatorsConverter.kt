/*
 * Stores nullable Validators as JSON text for Room and reads them back.
 */
package com.selnotix.connect.data.cache.converters

import androidx.room.TypeConverter
import com.selnotix.connect.data.endpoint_models.Validators
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object ValidatorsConverter {

    @TypeConverter
    @JvmStatic
    fun toValidators(value: String): Validators? {
        return Gson().fromJson(value, object : TypeToken<Validators>() {}.type)
    }

    @TypeConverter
    @JvmStatic
    fun fromValidators(validators: Validators?): String {
        // A null value is written as the text null, which toValidators reads back as null.
        return Gson().toJson(validators)
    }
}
