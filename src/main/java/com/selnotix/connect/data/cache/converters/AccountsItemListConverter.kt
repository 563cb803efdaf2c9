/*
 * Converts accounts lists to and from the JSON text that Room stores.
 */
package com.selnotix.connect.data.cache.converters

import androidx.room.TypeConverter
import com.selnotix.connect.data.endpoint_models.AccountsItem
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object AccountsItemListConverter {

    @TypeConverter
    @JvmStatic
    fun toAccountsItems(value: String): List<AccountsItem> {
        // Without the TypeToken subclass the element type would be erased, and Gson would return
        // maps instead of AccountsItem objects.
        return Gson().fromJson(value, object : TypeToken<List<AccountsItem>>() {}.type)
    }

    @TypeConverter
    @JvmStatic
    fun fromAccountsItems(accountsItems: List<AccountsItem>): String {
        return Gson().toJson(accountsItems)
    }
}
