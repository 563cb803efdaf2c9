/*
 * Implements SdkVariablesDao over a RoomDatabase. The constructor builds three statement holders
 * once, and insert, delete and deleteAll each use one of them inside a transaction. Each
 * transaction is committed only when setTransactionSuccessful is reached and is ended in finally,
 * so an exception rolls the write back. getSdkVariables returns a Single whose Callable reads
 * every row and maps it to an SdkVariables. AppConfigConverter turns appConfig into JSON text when
 * it is written and back when it is read.
 */
package com.selnotix.connect.data.cache;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.selnotix.connect.data.cache.typeconverters.AppConfigConverter;
import com.selnotix.connect.data.endpoint_models.SdkVariables;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room-backed store for rows of the dapi_sdk_variables table, keyed by appKey. Each write runs in
 * its own transaction; the read runs its query when the Single is subscribed.
 */
public final class SdkVariablesDaoImpl implements SdkVariablesDao {

    /**
     * Shared with the database that created this DAO; every statement and query below runs against
     * it.
     */
    private final RoomDatabase database;

    private final EntityInsertionAdapter<SdkVariables> insertionAdapter;

    private final EntityDeletionOrUpdateAdapter<SdkVariables> deletionAdapter;

    private final SharedSQLiteStatement deleteAllStatement;

    public SdkVariablesDaoImpl(RoomDatabase roomDatabase) {
        database = roomDatabase;

        // INSERT OR REPLACE makes insert an upsert on the primary key: inserting an SdkVariables
        // whose appKey already exists replaces the old row rather than failing.
        insertionAdapter = new EntityInsertionAdapter<SdkVariables>(roomDatabase) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `dapi_sdk_variables`" +
                        " (`appKey`,`appConfig`,`success`,`status`,`operationID`,`msg`) VALUES (?,?,?,?,?,?)";
            }

            // Positions 1 to 6 follow the column order in createQuery. Each nullable field binds
            // SQL NULL when it is null.
            @Override
            public void bind(SupportSQLiteStatement statement, SdkVariables value) {
                // The table declares appKey NOT NULL, so a null bound here would make the insert
                // fail with a constraint error.
                if (value.getAppKey() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, value.getAppKey());
                }

                if (value.getAppConfig() == null) {
                    statement.bindNull(2);
                } else {
                    // Stored as JSON text from AppConfigConverter.toJson, which getSdkVariables
                    // reverses with fromJson.
                    statement.bindString(2, AppConfigConverter.toJson(value.getAppConfig()));
                }

                // The Boolean is stored as 1 or 0, and the read maps any non-zero value back to
                // true.
                statement.bindLong(3, value.getSuccess() ? 1L : 0L);

                if (value.getStatus() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.getStatus());
                }

                if (value.getOperationID() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, value.getOperationID());
                }

                if (value.getMsg() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, value.getMsg());
                }
            }
        };

        // Deletion matches on appKey alone, so any SdkVariables with the same appKey removes the
        // stored row, whatever its other fields hold.
        deletionAdapter = new EntityDeletionOrUpdateAdapter<SdkVariables>(roomDatabase) {
            @Override
            public String createQuery() {
                return "DELETE FROM `dapi_sdk_variables` WHERE `appKey` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, SdkVariables value) {
                if (value.getAppKey() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, value.getAppKey());
                }
            }
        };

        // SharedSQLiteStatement compiles the statement once and hands it out through acquire and
        // release, so repeated deleteAll calls reuse it.
        deleteAllStatement = new SharedSQLiteStatement(roomDatabase) {
            @Override
            public String createQuery() {
                return "DELETE FROM dapi_sdk_variables";
            }
        };
    }

    @Override
    public void insert(final SdkVariables sdkVariables) {
        // Room's check that this blocking write is not made from inside a suspending transaction.
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            insertionAdapter.insert(sdkVariables);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void delete(final SdkVariables sdkVariables) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            deletionAdapter.handle(sdkVariables);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void deleteAll() {
        database.assertNotSuspendingTransaction();
        // Acquired before the transaction and released in finally after endTransaction, so the
        // statement returns to its holder even when the delete throws.
        SupportSQLiteStatement statement = deleteAllStatement.acquire();
        database.beginTransaction();
        try {
            statement.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            deleteAllStatement.release(statement);
        }
    }

    @Override
    public Single<List<SdkVariables>> getSdkVariables() {
        // Has no bind arguments, hence the count of 0. The query is acquired once per
        // getSdkVariables call, not once per subscription, so each subscription to the same Single
        // reuses it.
        final RoomSQLiteQuery _internalQuery = RoomSQLiteQuery.acquire("SELECT * FROM dapi_sdk_variables", 0);

        // RxRoom.createSingle runs call when the Single is subscribed. An empty table yields an
        // empty list, never a null result or an error.
        return RxRoom.createSingle(new Callable<List<SdkVariables>>() {
            @Override
            public List<SdkVariables> call() {
                final Cursor _cursor = DBUtil.query(database, _internalQuery, false, null);
                try {
                    // Column indices are looked up by name once before the loop, so the mapping
                    // does not depend on the column order of SELECT *. A missing column throws
                    // instead.
                    final int _cursorIndexOfAppKey = CursorUtil.getColumnIndexOrThrow(_cursor, "appKey");
                    final int _cursorIndexOfAppConfig = CursorUtil.getColumnIndexOrThrow(_cursor, "appConfig");
                    final int _cursorIndexOfSuccess = CursorUtil.getColumnIndexOrThrow(_cursor, "success");
                    final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
                    final int _cursorIndexOfOperationID = CursorUtil.getColumnIndexOrThrow(_cursor, "operationID");
                    final int _cursorIndexOfMsg = CursorUtil.getColumnIndexOrThrow(_cursor, "msg");
                    // getCount sizes the list, so adding every row needs no regrowth.
                    final List<SdkVariables> _result = new ArrayList<SdkVariables>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        // getString returns null for SQL NULL in the nullable text columns.
                        final String _tmpAppKey = _cursor.getString(_cursorIndexOfAppKey);
                        final SdkVariables.AppConfig _tmpAppConfig;
                        // Checked for NULL first, so the converter only ever receives stored text.
                        if (_cursor.isNull(_cursorIndexOfAppConfig)) {
                            _tmpAppConfig = null;
                        } else {
                            _tmpAppConfig = AppConfigConverter.fromJson(_cursor.getString(_cursorIndexOfAppConfig));
                        }
                        // success is NOT NULL; 1 reads as true and 0 as false, matching what
                        // insert binds.
                        final boolean _tmpSuccess = _cursor.getInt(_cursorIndexOfSuccess) != 0;
                        final String _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
                        final String _tmpOperationID = _cursor.getString(_cursorIndexOfOperationID);
                        final String _tmpMsg = _cursor.getString(_cursorIndexOfMsg);
                        _result.add(new SdkVariables(_tmpAppKey, _tmpAppConfig, _tmpSuccess, _tmpStatus, _tmpOperationID, _tmpMsg));
                    }
                    return _result;
                } finally {
                    // Closed in finally even when a row's conversion throws.
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // The query is released only when the Callable is garbage-collected, not when the
                // Single completes.
                _internalQuery.release();
            }
        });
    }
}
