/*
 * Room database of InternalDapiConnection rows whose list and object fields are stored as JSON
 * text through the registered converters; connectionDao, implemented by Room, is its access point.
 */
package com.selnotix.connect.data.cache

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.selnotix.connect.data.cache.converters.AccountsItemListConverter
import com.selnotix.connect.data.cache.converters.CoolDownPeriodConverter
import com.selnotix.connect.data.cache.converters.PendingBeneficiariesConverter
import com.selnotix.connect.data.cache.converters.ValidatorsConverter
import com.selnotix.connect.data.models.InternalDapiConnection

/**
 * Any change to the entity's schema needs this version raised; exportSchema false means no schema
 * file is written.
 */
@Database(entities = [InternalDapiConnection::class], version = 5, exportSchema = false)
@TypeConverters(
    AccountsItemListConverter::class,
    CoolDownPeriodConverter::class,
    PendingBeneficiariesConverter::class,
    ValidatorsConverter::class
)
abstract class DapiConnectionsRoomDatabase : RoomDatabase() {
    abstract fun connectionDao(): DapiConnectionDao
}
