/*
 * Room data-access interface for cached bank connections in the dapi_connections table. Reads
 * filter on clientUserID and sort by the order column. Single-row deletes and account updates
 * match on userID instead.
 */
package com.selnotix.connect.data.cache

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.selnotix.connect.data.endpoint_models.Accounts
import com.selnotix.connect.data.models.InternalDapiConnection
import io.reactivex.Observable
import io.reactivex.Single

@Dao
interface DapiConnectionsDao {

    /**
     * REPLACE removes any row with the same primary key before inserting, so saving a connection
     * twice leaves one row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(connections: InternalDapiConnection)

    @Query("DELETE FROM dapi_connections")
    fun deleteAll()

    /**
     * The Single emits the list as it stands at subscription, then completes; order is back-quoted
     * because it is an SQL keyword.
     */
    @Query("SELECT * FROM dapi_connections WHERE clientUserID=:id ORDER BY `order` ASC")
    fun getConnectionsOnce(id: String): Single<List<InternalDapiConnection>>

    /**
     * Room re-runs this query and emits a fresh list whenever the table changes, so the stream
     * stays open until disposed.
     */
    @Query("SELECT * FROM dapi_connections WHERE clientUserID=:id ORDER BY `order` ASC")
    fun getConnections(id: String): Observable<List<InternalDapiConnection>>

    @Update
    fun updateConnection(connection : InternalDapiConnection)

    @Query("DELETE FROM dapi_connections WHERE userID=:userID")
    fun delete(userID: String)

    /**
     * The list is bound as one column value, so Room needs a type converter to turn it into text,
     * as AccountsConverter.toJson does.
     */
    @Query("UPDATE dapi_connections SET accounts=:accounts WHERE userID=:userID")
    fun updateAccounts(userID: String, accounts: List<Accounts.DapiAccount>)
}
