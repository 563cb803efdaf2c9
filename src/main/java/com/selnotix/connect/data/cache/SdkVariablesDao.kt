/*
 * Room access to the dapi_sdk_variables table, with a replace-on-conflict insert, a delete of one
 * entity or of every row, and a one-shot read of all rows.
 */
package com.selnotix.connect.data.cache

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.selnotix.connect.data.endpoint_models.SdkVariables
import io.reactivex.Single

@Dao
interface SdkVariablesDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(sdkVariables: SdkVariables)

    @Delete
    fun delete(sdkVariables: SdkVariables)

    @Query("SELECT * FROM dapi_sdk_variables")
    fun getSdkVariables(): Single<List<SdkVariables>>

    @Query("DELETE FROM dapi_sdk_variables")
    fun deleteAll()


}
