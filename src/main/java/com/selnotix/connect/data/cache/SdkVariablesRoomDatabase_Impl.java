/*
 * Supplies the open helper for a single-table database. A RoomOpenHelper delegate at version 2
 * creates the table and Room's master table, checks the stored table's shape when the database
 * opens, and forwards lifecycle events to the registered callbacks. The invalidation tracker
 * watches only dapi_sdk_variables. clearAllTables empties that table, and sdkVariablesDao creates
 * one SdkVariablesDaoImpl lazily and shares it.
 */
package com.selnotix.connect.data.cache;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Room implementation of SdkVariablesRoomDatabase, written in the form Room's annotation processor
 * generates (no processor runs in this build). Room.databaseBuilder finds it by its name.
 */
@SuppressWarnings("unchecked")
public final class SdkVariablesRoomDatabase_Impl extends SdkVariablesRoomDatabase {

  /**
   * volatile lets the double-checked locking in sdkVariablesDao hand a fully constructed DAO to
   * other threads.
   */
  private volatile SdkVariablesDao _sdkVariablesDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Schema version 2, as declared on SdkVariablesRoomDatabase.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The columns, NOT NULL flags and primary key here must match onValidateSchema below and
        // the columns SdkVariablesDaoImpl binds. Changing one without the others fails validation
        // when the database opens.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `dapi_sdk_variables` (`appKey` TEXT NOT NULL, `appConfig` TEXT, `success` INTEGER NOT NULL, `status` TEXT, `operationID` TEXT, `msg` TEXT, PRIMARY KEY(`appKey`))");
        // Room's master table holds the schema's identity hash, which RoomOpenHelper compares with
        // the hash passed below to catch a schema changed at the same version.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'ab2e0f193960c0ae0c34d28925f4a151')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Runs on a destructive migration, and each registered callback is told once the table is
        // gone.
        _db.execSQL("DROP TABLE IF EXISTS `dapi_sdk_variables`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Runs only when the database file is first created, after createAllTables.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set and the tracker initialised before the callbacks' onOpen, so those
        // callbacks can already use the database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Called before any migration runs, with onPostMigrate after it.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsDapiSdkVariables = new HashMap<String, TableInfo.Column>(6);
        // The Column arguments are name, type, notNull, primary-key position, default and origin.
        // For example, appKey is TEXT, not null and at position 1 of the key, while every other
        // column has position 0 because it is not part of the key.
        _columnsDapiSdkVariables.put("appKey", new TableInfo.Column("appKey", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDapiSdkVariables.put("appConfig", new TableInfo.Column("appConfig", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDapiSdkVariables.put("success", new TableInfo.Column("success", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDapiSdkVariables.put("status", new TableInfo.Column("status", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDapiSdkVariables.put("operationID", new TableInfo.Column("operationID", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDapiSdkVariables.put("msg", new TableInfo.Column("msg", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDapiSdkVariables = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDapiSdkVariables = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDapiSdkVariables = new TableInfo("dapi_sdk_variables", _columnsDapiSdkVariables, _foreignKeysDapiSdkVariables, _indicesDapiSdkVariables);
        // TableInfo.read reads the table as it exists in the file. equals compares columns,
        // foreign keys and indices, so a stored table missing a column fails with both
        // descriptions in the message.
        final TableInfo _existingDapiSdkVariables = TableInfo.read(_db, "dapi_sdk_variables");
        if (! _infoDapiSdkVariables.equals(_existingDapiSdkVariables)) {
          return new RoomOpenHelper.ValidationResult(false, "dapi_sdk_variables(com.selnotix.connect.data.endpoint_models.SdkVariables).\n"
                  + " Expected:\n" + _infoDapiSdkVariables + "\n"
                  + " Found:\n" + _existingDapiSdkVariables);
        }
        // A true result lets the open proceed.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "ab2e0f193960c0ae0c34d28925f4a151", "8eb6372704b7ff1f20ff8820b3388fd1");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory from the configuration creates the helper, so the builder decides which SQLite
    // implementation backs the database.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no shadow tables or views, so only dapi_sdk_variables is tracked for changes.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "dapi_sdk_variables");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless the database was configured to allow main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `dapi_sdk_variables`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the delete commits, a full WAL checkpoint and then VACUUM shrink the file. VACUUM
      // cannot run inside a transaction, so it is skipped while an outer transaction is still
      // open.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public SdkVariablesDao sdkVariablesDao() {
    // A fast path without the lock; the second check inside the lock makes threads that race here
    // all get the same instance.
    if (_sdkVariablesDao != null) {
      return _sdkVariablesDao;
    } else {
      synchronized(this) {
        if(_sdkVariablesDao == null) {
          _sdkVariablesDao = new SdkVariablesDaoImpl(this);
        }
        return _sdkVariablesDao;
      }
    }
  }
}
