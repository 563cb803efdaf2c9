/*
 * Room database implementation that owns the single dapi_connections table. createOpenHelper wires
 * a RoomOpenHelper delegate that creates, validates, drops and opens the version 5 schema, then
 * builds the platform helper from the supplied configuration. The invalidation tracker watches the
 * same table so that observable DAO queries refresh after writes. clearAllTables empties the table
 * off the main thread, and connectionDao lazily hands out one shared ConnectionDaoImpl bound to
 * this database.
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

@SuppressWarnings("unchecked")
public final class DapiConnectionsRoomDatabase_Impl extends DapiConnectionsRoomDatabase {

  /**
   * Volatile so that the unsynchronized fast-path read in connectionDao sees a fully built
   * instance published by another thread.
   */
  private volatile DapiConnectionDao _connectionDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 5 is the schema version; the identity hashes passed after the delegate are compared with
    // the one stored in room_master_table when an existing file is opened.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(5) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // order is the only key column and is a nullable INTEGER primary key, so SQLite treats it
        // as a rowid alias and assigns a value when an insert leaves it null; list-like fields
        // such as subAccounts and pendingBeneficiaries are TEXT columns.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `dapi_connections` (`order` INTEGER, `clientUserID` TEXT NOT NULL, `userID` TEXT NOT NULL, `tokenID` TEXT NOT NULL, `accessCode` TEXT NOT NULL, `connectionID` TEXT NOT NULL, `bankID` TEXT NOT NULL, `swiftCode` TEXT NOT NULL, `country` TEXT NOT NULL, `fullLogo` TEXT NOT NULL, `halfLogo` TEXT NOT NULL, `miniLogo` TEXT NOT NULL, `shortBankName` TEXT NOT NULL, `fullBankName` TEXT NOT NULL, `primaryColor` TEXT NOT NULL, `secondaryColor` TEXT NOT NULL, `isDemo` INTEGER NOT NULL, `subAccounts` TEXT NOT NULL, `coolDownPeriod` TEXT NOT NULL, `isCreateBeneficiaryRequired` INTEGER NOT NULL, `pendingBeneficiaries` TEXT NOT NULL, `validators` TEXT, `isSuccessful` INTEGER NOT NULL, PRIMARY KEY(`order`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Records the schema identity in row 42 so that a later open can detect a file created
        // from a different schema.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '7979e60117582c01f3d031ea3ec032bb')");
      }

      // Runs during destructive migration: the table is dropped first, then each registered
      // callback is told through onDestructiveMigration.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `dapi_connections`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      // Forwards the fresh-database event to each registered callback; the tables themselves come
      // from createAllTables.
      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database reference and invalidation tracker are set before user callbacks run, so a
        // callback that queries through this database already has a live connection.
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
        // Removes FTS sync triggers before migrations run; this schema declares no FTS tables.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      // Rebuilds the expected shape of dapi_connections and compares it with what TableInfo.read
      // finds on disk. Any difference in column name, type, nullability, key position, foreign
      // keys or indices fails validation.
      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsDapiConnections = new HashMap<String, TableInfo.Column>(23);
        // order is the one column with primaryKeyPosition 1 and notNull false; every other column
        // has position 0, meaning it is not part of the key.
        _columnsDapiConnections.put("order", new TableInfo.Column("order", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDapiConnections.put("clientUserID", new TableInfo.Column("clientUserID", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDapiConnections.put("userID", new TableInfo.Column("userID", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDapiConnections.put("tokenID", new TableInfo.Column("tokenID", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDapiConnections.put("accessCode", new TableInfo.Column("accessCode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDapiConnections.put("connectionID", new TableInfo.Column("connectionID", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDapiConnections.put("bankID", new TableInfo.Column("bankID", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDapiConnections.put("swiftCode", new TableInfo.Column("swiftCode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDapiConnections.put("country", new TableInfo.Column("country", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDapiConnections.put("fullLogo", new TableInfo.Column("fullLogo", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDapiConnections.put("halfLogo", new TableInfo.Column("halfLogo", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDapiConnections.put("miniLogo", new TableInfo.Column("miniLogo", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDapiConnections.put("shortBankName", new TableInfo.Column("shortBankName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDapiConnections.put("fullBankName", new TableInfo.Column("fullBankName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDapiConnections.put("primaryColor", new TableInfo.Column("primaryColor", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDapiConnections.put("secondaryColor", new TableInfo.Column("secondaryColor", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDapiConnections.put("isDemo", new TableInfo.Column("isDemo", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDapiConnections.put("subAccounts", new TableInfo.Column("subAccounts", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDapiConnections.put("coolDownPeriod", new TableInfo.Column("coolDownPeriod", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDapiConnections.put("isCreateBeneficiaryRequired", new TableInfo.Column("isCreateBeneficiaryRequired", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDapiConnections.put("pendingBeneficiaries", new TableInfo.Column("pendingBeneficiaries", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // validators is the only column besides order that may be null, matching the CREATE TABLE
        // statement above.
        _columnsDapiConnections.put("validators", new TableInfo.Column("validators", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDapiConnections.put("isSuccessful", new TableInfo.Column("isSuccessful", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDapiConnections = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDapiConnections = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDapiConnections = new TableInfo("dapi_connections", _columnsDapiConnections, _foreignKeysDapiConnections, _indicesDapiConnections);
        final TableInfo _existingDapiConnections = TableInfo.read(_db, "dapi_connections");
        if (! _infoDapiConnections.equals(_existingDapiConnections)) {
          // The message names the table and entity and prints both the expected and the found
          // layouts, so a mismatch can be diagnosed from the log.
          return new RoomOpenHelper.ValidationResult(false, "dapi_connections(com.selnotix.connect.data.models.InternalDapiConnection).\n"
                  + " Expected:\n" + _infoDapiConnections + "\n"
                  + " Found:\n" + _existingDapiConnections);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "7979e60117582c01f3d031ea3ec032bb", "671f8cbbcc903dd60046247e7690c2dd");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory from the configuration decides which concrete SQLite helper is used; this class
    // only supplies the name and the callback.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only dapi_connections is tracked, with no shadow tables or views, so any write to it
    // invalidates every observed query on it.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "dapi_connections");
  }

  @Override
  public void clearAllTables() {
    // Refuses main-thread calls unless the builder allowed them, since the delete, checkpoint and
    // vacuum below block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The delete commits only if setTransactionSuccessful is reached; otherwise endTransaction
      // in the finally block rolls it back.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `dapi_connections`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint moves pending pages into the main file
      // and VACUUM then shrinks it. VACUUM is skipped while an enclosing transaction is still
      // open, because SQLite cannot vacuum inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public DapiConnectionDao connectionDao() {
    // Double-checked locking: the common case returns without locking, and the second null check
    // inside synchronized keeps two threads from each creating a ConnectionDaoImpl.
    if (_connectionDao != null) {
      return _connectionDao;
    } else {
      synchronized(this) {
        if(_connectionDao == null) {
          _connectionDao = new ConnectionDaoImpl(this);
        }
        return _connectionDao;
      }
    }
  }
}
