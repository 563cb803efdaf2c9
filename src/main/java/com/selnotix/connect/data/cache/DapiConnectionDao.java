/*
 * Room data-access interface for the dapi_connections table. It writes whole
 * InternalDapiConnection rows and reads one client user's rows in ascending order, either as a
 * live Observable or as a one-shot Single. It also deletes rows by userID or patches their
 * list-valued columns.
 */
package com.selnotix.connect.data.cache;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.selnotix.connect.data.endpoint_models.AccountsItem;
import com.selnotix.connect.data.models.InternalDapiConnection;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.List;

import org.jetbrains.annotations.NotNull;

@Dao
public interface DapiConnectionDao {

  /**
   * REPLACE means that when a row with the same primary key (order, per the generated schema)
   * already exists, that row is deleted and rewritten instead of the insert failing.
   */
  @Insert(onConflict = OnConflictStrategy.REPLACE)
  void insert(
      @NotNull final InternalDapiConnection dapiConnection
  );

  /**
   * Matches the stored row by primary key; nothing changes if no row matches.
   */
  @Update()
  void update(
      @NotNull final InternalDapiConnection dapiConnectionNew
  );

  /**
   * Room re-runs this query and emits a fresh list each time a write invalidates dapi_connections;
   * the Single variant below emits once.
   */
  @Query("SELECT * FROM dapi_connections WHERE clientUserID=:userID ORDER BY `order` ASC")
  @NotNull
  Observable<List<InternalDapiConnection>> getConnectionsObservable(
      @NotNull final String userID
  );

  @Query("SELECT * FROM dapi_connections WHERE clientUserID=:userID ORDER BY `order` ASC")
  @NotNull
  Single<List<InternalDapiConnection>> getConnectionsSingle(
      @NotNull final String userID
  );

  /**
   * Filters on userID, whereas both reads filter on clientUserID.
   */
  @Query("DELETE FROM dapi_connections WHERE userID=:userID")
  void deleteByUserId(
      @NotNull final String userID
  );

  @Query("UPDATE dapi_connections SET pendingBeneficiaries=:pendingBeneficiary WHERE userID=:userID")
  void updatePendingBeneficiaries(
      @NotNull String userID,
      @NotNull List<InternalDapiConnection.PendingBeneficiary> pendingBeneficiary
  );

  @Query("UPDATE dapi_connections SET subAccounts=:accounts WHERE userID=:userID")
  void updateSubAccounts(
      @NotNull String userID,
      @NotNull List<AccountsItem> accounts
  );

}
