/*
 * Room database whose only table holds SdkVariables, with AppConfigConverter registered so
 * AppConfig values are stored as JSON text.
 */
package com.selnotix.connect.data.cache

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.selnotix.connect.data.cache.typeconverters.AppConfigConverter
import com.selnotix.connect.data.endpoint_models.SdkVariables

@Database(entities = arrayOf(SdkVariables::class), version = 2, exportSchema = false)
@TypeConverters(AppConfigConverter::class)
abstract class
SdkVariablesRoomDatabase : RoomDatabase() {

    // Room generates the body and returns the DAO bound to this database.
    abstract fun sdkVariablesDao(): SdkVariablesDao

}
