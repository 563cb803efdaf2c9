/*
 * Stores bank connection records in the SQLite table dapi_connections through Room and reads them
 * back as RxJava streams. The constructor builds one insertion adapter, one update adapter and
 * several reusable statements. Each write method binds its arguments, runs its statement inside
 * its own transaction and then returns any shared statement to its pool. List and object fields
 * pass through the converter classes as strings in both directions, and booleans are stored as 1
 * or 0. Both readers run the same filtered, ordered query: the Observable reruns whenever the
 * table changes, while the Single runs once per subscription.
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

import com.selnotix.connect.data.cache.converters.AccountsItemListConverter;
import com.selnotix.connect.data.cache.converters.CoolDownPeriodConverter;
import com.selnotix.connect.data.cache.converters.PendingBeneficiariesConverter;
import com.selnotix.connect.data.cache.converters.ValidatorsConverter;
import com.selnotix.connect.data.endpoint_models.AccountsItem;
import com.selnotix.connect.data.endpoint_models.BeneficiaryCoolDownPeriod;
import com.selnotix.connect.data.endpoint_models.Validators;
import com.selnotix.connect.data.models.InternalDapiConnection;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Every adapter and statement held here is tied to the RoomDatabase passed to the constructor, so
 * an instance only works against that database.
 */
public final class ConnectionDaoImpl implements DapiConnectionDao {

    /**
     * Supplies the transactions, compiled statements and cursors that every method below uses.
     */
    private final RoomDatabase database;

    /**
     * Writes a whole connection with INSERT OR REPLACE; only insert uses it.
     */
    private final EntityInsertionAdapter<InternalDapiConnection> insertionAdapter;

    /**
     * Rewrites every column of the row whose `order` equals the entity's order; only update uses
     * it.
     */
    private final EntityDeletionOrUpdateAdapter<InternalDapiConnection> updateAdapter;

    /**
     * Compiled statement reused across deleteByUserId calls through an acquire/release pair.
     */
    private final SharedSQLiteStatement deleteByUserIdStatement;

    /**
     * Shared statement for updatePendingBeneficiaries; it changes one column and leaves the rest
     * of the row as it was.
     */
    private final SharedSQLiteStatement updatePendingBeneficiariesStatement;

    /**
     * Shared statement for updateSubAccounts; like the one above, it touches a single column.
     */
    private final SharedSQLiteStatement updateSubAccountsStatement;

    /**
     * Only builds the adapters and statements. In each adapter, the column order in createQuery
     * must match the placeholder positions that bind fills, or values land in the wrong columns.
     */
    public ConnectionDaoImpl(RoomDatabase roomDatabase) {
        database = roomDatabase;

        // The adapter holds its SQL and binding logic; insert below drives it inside a
        // transaction.
        insertionAdapter = new EntityInsertionAdapter<InternalDapiConnection>(roomDatabase) {

            @Override
            public String createQuery() {
                // The 23 column names pair by position with the 23 placeholders. With INSERT OR
                // REPLACE, a row that conflicts on a unique or primary key is removed and the new
                // row written, so inserting the same key twice replaces the row instead of
                // failing.
                return "INSERT OR REPLACE INTO `dapi_connections`" +
                        " (`order`,`clientUserID`,`userID`,`tokenID`,`accessCode`,`connectionID`," +
                        "`bankID`,`swiftCode`,`country`,`fullLogo`,`halfLogo`,`miniLogo`,`shortBankName`," +
                        "`fullBankName`,`primaryColor`,`secondaryColor`," +
                        "`isDemo`,`subAccounts`,`coolDownPeriod`," +
                        "`isCreateBeneficiaryRequired`,`pendingBeneficiaries`,`validators`,`isSuccessful`" +
                        ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            // Placeholders are 1-based and follow the column list: 1 is order, 2 to 16 are plain
            // strings, 17 is isDemo, 18 subAccounts, 19 coolDownPeriod, 20
            // isCreateBeneficiaryRequired, 21 pendingBeneficiaries, 22 validators and 23
            // isSuccessful. Many neighbours are same-typed strings, so a swap would compile and
            // silently store data in the wrong column.
            @Override
            public void bind(SupportSQLiteStatement statement, InternalDapiConnection value) {
                {
                    // order is a boxed Integer, so null is bound as SQL NULL; unboxing it for
                    // bindLong would throw a NullPointerException.
                    if (value.getOrder() == null) {
                        statement.bindNull(1);
                    } else {
                        statement.bindLong(1, value.getOrder());
                    }
                }

                // bindString does not accept null, so every nullable string is checked first and a
                // null field is stored as SQL NULL.
                if (value.getClientUserID() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.getClientUserID());
                }

                if (value.getUserID() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.getUserID());
                }

                if (value.getTokenID() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.getTokenID());
                }

                if (value.getAccessCode() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, value.getAccessCode());
                }

                if (value.getConnectionID() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, value.getConnectionID());
                }

                if (value.getBankID() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, value.getBankID());
                }

                if (value.getSwiftCode() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, value.getSwiftCode());
                }

                if (value.getCountry() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, value.getCountry());
                }

                if (value.getFullLogo() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, value.getFullLogo());
                }

                if (value.getHalfLogo() == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, value.getHalfLogo());
                }

                if (value.getMiniLogo() == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, value.getMiniLogo());
                }

                if (value.getShortBankName() == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindString(13, value.getShortBankName());
                }

                if (value.getFullBankName() == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindString(14, value.getFullBankName());
                }

                if (value.getPrimaryColor() == null) {
                    statement.bindNull(15);
                } else {
                    statement.bindString(15, value.getPrimaryColor());
                }

                if (value.getSecondaryColor() == null) {
                    statement.bindNull(16);
                } else {
                    statement.bindString(16, value.getSecondaryColor());
                }

                // Boolean flags become integers: true is stored as 1 and false as 0. The readers
                // reverse this by testing for nonzero.
                statement.bindLong(17, value.isDemo() ? 1L : 0L);

                // The sub-account list is flattened to one string by the converter. A null
                // converter result is stored as NULL. The readers turn the text back with
                // toAccountsItems.
                final String __tmp_AccountsItemList = AccountsItemListConverter.fromAccountsItems(value.getSubAccounts());
                if (__tmp_AccountsItemList == null) {
                    statement.bindNull(18);
                } else {
                    statement.bindString(18, __tmp_AccountsItemList);
                }

                // The cooldown object is stored as text the same way;
                // CoolDownPeriodConverter.toBeneficiaryCoolDownPeriod reverses it when reading.
                final String __tmp_BeneficiaryCoolDownPeriod = CoolDownPeriodConverter.fromBeneficiaryCoolDownPeriod(value.getCoolDownPeriod());
                if (__tmp_BeneficiaryCoolDownPeriod == null) {
                    statement.bindNull(19);
                } else {
                    statement.bindString(19, __tmp_BeneficiaryCoolDownPeriod);
                }

                // Same 1-or-0 encoding as isDemo.
                statement.bindLong(20, value.isCreateBeneficiaryRequired() ? 1L : 0L);

                // Uses the same converter as updatePendingBeneficiaries, so a full insert and a
                // single-column update write this column in one shared format.
                final String __tmp_PendingBeneficiaries = PendingBeneficiariesConverter.fromPendingBeneficiaries(value.getPendingBeneficiaries());
                if (__tmp_PendingBeneficiaries == null) {
                    statement.bindNull(21);
                } else {
                    statement.bindString(21, __tmp_PendingBeneficiaries);
                }

                // Validators are stored as converter text, and ValidatorsConverter.toValidators
                // reads them back.
                final String __tmp_Validators = ValidatorsConverter.fromValidators(value.getValidators());
                if (__tmp_Validators == null) {
                    statement.bindNull(22);
                } else {
                    statement.bindString(22, __tmp_Validators);
                }

                // Placeholder 23 is the last one; the count must stay equal to the 23 question
                // marks in createQuery.
                statement.bindLong(23, value.isSuccessful() ? 1L : 0L);
            }
        };

        // The adapter's handle method binds one entity and runs the UPDATE below; update wraps
        // that call in a transaction.
        updateAdapter = new EntityDeletionOrUpdateAdapter<InternalDapiConnection>(roomDatabase) {
            @Override
            public String createQuery() {
                // UPDATE OR ABORT stops the statement if it would break a constraint. The row is
                // chosen by `order` in the WHERE clause, and SET writes the same order back, so
                // the key keeps its value. There are 23 SET placeholders plus one WHERE
                // placeholder, 24 in all.
                return "UPDATE OR ABORT `dapi_connections` " +
                        "SET `order` = ?,`clientUserID` = ?,`userID` = ?,`tokenID` = ?,`accessCode` = ?," +
                        "`connectionID` = ?,`bankID` = ?,`swiftCode` = ?,`country` = ?,`fullLogo` = ?," +
                        "`halfLogo` = ?,`miniLogo` = ?,`shortBankName` = ?,`fullBankName` = ?,`primaryColor` = ?," +
                        "`secondaryColor` = ?,`isDemo` = ?,`subAccounts` = ?,`coolDownPeriod` = ?," +
                        "`isCreateBeneficiaryRequired` = ?,`pendingBeneficiaries` = ?,`validators` = ?,`isSuccessful` = ? " +
                        "WHERE `order` = ?";
            }

            // Binds the same 23 values in the same positions as the insertion adapter, then binds
            // order again as placeholder 24 for the WHERE clause.
            @Override
            public void bind(SupportSQLiteStatement statement, InternalDapiConnection value) {
                {
                    // A null order binds NULL here and again at placeholder 24 below.
                    if (value.getOrder() == null) {
                        statement.bindNull(1);
                    } else {
                        statement.bindLong(1, value.getOrder());
                    }
                }

                if (value.getClientUserID() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.getClientUserID());
                }
                if (value.getUserID() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.getUserID());
                }

                if (value.getTokenID() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.getTokenID());
                }

                if (value.getAccessCode() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, value.getAccessCode());
                }

                if (value.getConnectionID() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, value.getConnectionID());
                }

                if (value.getBankID() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, value.getBankID());
                }

                if (value.getSwiftCode() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, value.getSwiftCode());
                }

                if (value.getCountry() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, value.getCountry());
                }

                if (value.getFullLogo() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, value.getFullLogo());
                }

                if (value.getHalfLogo() == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, value.getHalfLogo());
                }

                if (value.getMiniLogo() == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, value.getMiniLogo());
                }

                if (value.getShortBankName() == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindString(13, value.getShortBankName());
                }

                if (value.getFullBankName() == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindString(14, value.getFullBankName());
                }

                if (value.getPrimaryColor() == null) {
                    statement.bindNull(15);
                } else {
                    statement.bindString(15, value.getPrimaryColor());
                }

                if (value.getSecondaryColor() == null) {
                    statement.bindNull(16);
                } else {
                    statement.bindString(16, value.getSecondaryColor());
                }

                // The flag encoding matches the insert path so updated rows read back identically.
                statement.bindLong(17, value.isDemo() ? 1L : 0L);

                // Same conversion as the insert path, so a row written by either adapter decodes
                // through the same reader.
                final String __tmp_AccountsItemList = AccountsItemListConverter.fromAccountsItems(value.getSubAccounts());
                if (__tmp_AccountsItemList == null) {
                    statement.bindNull(18);
                } else {
                    statement.bindString(18, __tmp_AccountsItemList);
                }

                final String __tmp_BeneficiaryCoolDownPeriod = CoolDownPeriodConverter.fromBeneficiaryCoolDownPeriod(value.getCoolDownPeriod());
                if (__tmp_BeneficiaryCoolDownPeriod == null) {
                    statement.bindNull(19);
                } else {
                    statement.bindString(19, __tmp_BeneficiaryCoolDownPeriod);
                }

                statement.bindLong(20, value.isCreateBeneficiaryRequired() ? 1L : 0L);

                // Shares its format with the insert adapter and with updatePendingBeneficiaries.
                final String __tmp_PendingBeneficiaries = PendingBeneficiariesConverter.fromPendingBeneficiaries(value.getPendingBeneficiaries());
                if (__tmp_PendingBeneficiaries == null) {
                    statement.bindNull(21);
                } else {
                    statement.bindString(21, __tmp_PendingBeneficiaries);
                }

                final String __tmp_Validators = ValidatorsConverter.fromValidators(value.getValidators());
                if (__tmp_Validators == null) {
                    statement.bindNull(22);
                } else {
                    statement.bindString(22, __tmp_Validators);
                }

                // The last SET value; the WHERE key follows as placeholder 24.
                statement.bindLong(23, value.isSuccessful() ? 1L : 0L);

                {
                    // When order is null, the WHERE clause compares against NULL, which SQL never
                    // treats as equal, so no row is updated and no error is raised.
                    if (value.getOrder() == null) {
                        statement.bindNull(24);
                    } else {
                        statement.bindLong(24, value.getOrder());
                    }
                }
            }
        };

        new SharedSQLiteStatement(roomDatabase) {
            @Override
            public String createQuery() {
                return "DELETE FROM dapi_connections";
            }
        };

        // Removes every row whose userID equals the bound value, whether that is none, one or
        // several.
        deleteByUserIdStatement = new SharedSQLiteStatement(roomDatabase) {
            @Override
            public String createQuery() {
                return "DELETE FROM dapi_connections WHERE userID=?";
            }
        };

        // Sets the pendingBeneficiaries column on every row with the given userID; other columns
        // keep their values.
        updatePendingBeneficiariesStatement = new SharedSQLiteStatement(roomDatabase) {
            @Override
            public String createQuery() {
                return "UPDATE dapi_connections SET pendingBeneficiaries=? WHERE userID=?";
            }
        };

        // Sets only the subAccounts column on every row matching userID, the same way as the
        // statement above.
        updateSubAccountsStatement = new SharedSQLiteStatement(roomDatabase) {
            @Override
            public String createQuery() {
                return "UPDATE dapi_connections SET subAccounts=? WHERE userID=?";
            }
        };
    }

    /**
     * Runs the insert in its own transaction. setTransactionSuccessful is reached only if the
     * insert returns, so an exception leaves the transaction unmarked and endTransaction rolls it
     * back.
     */
    @Override
    public void insert(final InternalDapiConnection connection) {
        // Room check that fails fast when this blocking write is called from inside a suspending
        // Room transaction.
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            insertionAdapter.insert(connection);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Writes through the update adapter inside a transaction. If no row has the entity's order,
     * nothing changes, and handle's affected-row count is not returned to the caller.
     */
    @Override
    public void update(final InternalDapiConnection connection) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            updateAdapter.handle(connection);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Binds the id before opening the transaction. The statement is released in finally, after
     * endTransaction, so a failed delete still frees it for the next caller.
     */
    @Override
    public void deleteByUserId(String userId) {
        database.assertNotSuspendingTransaction();

        SupportSQLiteStatement statement = deleteByUserIdStatement.acquire();

        // A null id binds NULL. Since userID=NULL is never true, a null id deletes nothing.
        if (userId == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, userId);
        }

        // The transaction wraps one statement, so a failure rolls back a partial delete across
        // several matching rows.
        database.beginTransaction();
        try {
            statement.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            // Returning the statement to the shared slot lets the next call reuse it instead of
            // compiling a new one.
            deleteByUserIdStatement.release(statement);
        }
    }


    /**
     * Serializes the list with the same converter the adapters use, so the column stays readable
     * by toPendingBeneficiaries. For example, if two rows share userId "u1", both receive the same
     * new list.
     */
    @Override
    public void updatePendingBeneficiaries(
            String userId,
            List<InternalDapiConnection.PendingBeneficiary> pendingBeneficiary) {
        // The same blocking-call guard as the other write methods.
        database.assertNotSuspendingTransaction();

        // Acquired before binding; the finally below is the only place it is released.
        SupportSQLiteStatement _stmt = updatePendingBeneficiariesStatement.acquire();

        // The list is converted before binding. A null converter result is stored as NULL, like in
        // the adapters.
        final String __tmp = PendingBeneficiariesConverter.fromPendingBeneficiaries(pendingBeneficiary);
        if (__tmp == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, __tmp);
        }

        // Placeholder 2 is the WHERE value. A null userId matches no rows, so the call changes
        // nothing.
        if (userId == null) {
            _stmt.bindNull(2);
        } else {
            _stmt.bindString(2, userId);
        }

        // Commit happens only when executeUpdateDelete returns normally.
        database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            // Released after endTransaction so the statement is freed even when the update throws.
            updatePendingBeneficiariesStatement.release(_stmt);
        }
    }


    /**
     * Replaces the stored sub-account list for every row of userId, using the same converter as
     * the adapters so the readers can decode it.
     */
    @Override
    public void updateSubAccounts(String userId, List<AccountsItem> subAccounts) {
        database.assertNotSuspendingTransaction();

        // Acquire, bind, execute in a transaction, release in finally: the same sequence as the
        // other single-column writes.
        SupportSQLiteStatement _stmt = updateSubAccountsStatement.acquire();

        // A null list, or a null converter result, ends up as SQL NULL in subAccounts.
        final String __tmp = AccountsItemListConverter.fromAccountsItems(subAccounts);
        if (__tmp == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, __tmp);
        }

        // A null userId binds NULL and so matches no row.
        if (userId == null) {
            _stmt.bindNull(2);
        } else {
            _stmt.bindString(2, userId);
        }

        // Runs in a transaction, so a failure rolls the column back on all matching rows together.
        database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            // Frees the shared statement even on failure.
            updateSubAccountsStatement.release(_stmt);
        }
    }


    /**
     * Builds and binds the query once. RxRoom runs the callable on subscription and again each
     * time dapi_connections is invalidated by a write, emitting a fresh list every time. The query
     * must outlive any single run, so it is released in finalize rather than after each call.
     */
    @Override
    public Observable<List<InternalDapiConnection>> getConnectionsObservable(
            String clientUserId) {
        // `order` is quoted because ORDER is an SQL keyword. An ascending sort puts rows whose
        // order is NULL first under SQLite rules. The 1 is the number of bind arguments.
        final RoomSQLiteQuery _internalQuery =
                RoomSQLiteQuery.acquire("SELECT * FROM dapi_connections" +
                        " WHERE clientUserID=? ORDER BY `order` ASC", 1);

        // A null clientUserId binds NULL. Because clientUserID=NULL never matches, the stream then
        // emits empty lists.
        if (clientUserId == null) {
            _internalQuery.bindNull(1);
        } else {
            _internalQuery.bindString(1, clientUserId);
        }

        // The table array names what invalidation is watched; a write to any other table does not
        // trigger a rerun.
        return RxRoom.createObservable(database,
                false, new String[]{"dapi_connections"}, new Callable<List<InternalDapiConnection>>() {
                    @Override
                    public List<InternalDapiConnection> call() {
                        // Opens a cursor over the bound query; it is closed in finally so an
                        // exception while mapping rows does not leak it.
                        final Cursor _cursor = DBUtil.query(database, _internalQuery, false, null);
                        try {
                            // Column positions are looked up by name once per run, not per row.
                            // getColumnIndexOrThrow throws when a column is absent, and that
                            // exception reaches the subscriber as an error.
                            final int _cursorIndexOfOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "order");
                            final int _cursorIndexOfClientUserID = CursorUtil.getColumnIndexOrThrow(_cursor, "clientUserID");
                            final int _cursorIndexOfUserID = CursorUtil.getColumnIndexOrThrow(_cursor, "userID");
                            final int _cursorIndexOfTokenID = CursorUtil.getColumnIndexOrThrow(_cursor, "tokenID");
                            final int _cursorIndexOfAccessCode = CursorUtil.getColumnIndexOrThrow(_cursor, "accessCode");
                            final int _cursorIndexOfConnectionID = CursorUtil.getColumnIndexOrThrow(_cursor, "connectionID");
                            final int _cursorIndexOfBankID = CursorUtil.getColumnIndexOrThrow(_cursor, "bankID");
                            final int _cursorIndexOfSwiftCode = CursorUtil.getColumnIndexOrThrow(_cursor, "swiftCode");
                            final int _cursorIndexOfCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "country");
                            final int _cursorIndexOfFullLogo = CursorUtil.getColumnIndexOrThrow(_cursor, "fullLogo");
                            final int _cursorIndexOfHalfLogo = CursorUtil.getColumnIndexOrThrow(_cursor, "halfLogo");
                            final int _cursorIndexOfMiniLogo = CursorUtil.getColumnIndexOrThrow(_cursor, "miniLogo");
                            final int _cursorIndexOfShortBankName = CursorUtil.getColumnIndexOrThrow(_cursor, "shortBankName");
                            final int _cursorIndexOfFullBankName = CursorUtil.getColumnIndexOrThrow(_cursor, "fullBankName");
                            final int _cursorIndexOfPrimaryColor = CursorUtil.getColumnIndexOrThrow(_cursor, "primaryColor");
                            final int _cursorIndexOfSecondaryColor = CursorUtil.getColumnIndexOrThrow(_cursor, "secondaryColor");
                            final int _cursorIndexOfIsDemo = CursorUtil.getColumnIndexOrThrow(_cursor, "isDemo");
                            final int _cursorIndexOfSubAccounts = CursorUtil.getColumnIndexOrThrow(_cursor, "subAccounts");
                            final int _cursorIndexOfCoolDownPeriod = CursorUtil.getColumnIndexOrThrow(_cursor, "coolDownPeriod");
                            final int _cursorIndexOfIsCreateBeneficiaryRequired = CursorUtil.getColumnIndexOrThrow(_cursor, "isCreateBeneficiaryRequired");
                            final int _cursorIndexOfPendingBeneficiaries = CursorUtil.getColumnIndexOrThrow(_cursor, "pendingBeneficiaries");
                            final int _cursorIndexOfValidators = CursorUtil.getColumnIndexOrThrow(_cursor, "validators");
                            final int _cursorIndexOfIsSuccessful = CursorUtil.getColumnIndexOrThrow(_cursor, "isSuccessful");
                            // Capacity is preset to the row count, so the list does not grow while
                            // rows are added.
                            final List<InternalDapiConnection> _result = new ArrayList<InternalDapiConnection>(_cursor.getCount());
                            while (_cursor.moveToNext()) {
                                final InternalDapiConnection _item;
                                final Integer _tmpOrder;
                                // order is checked for NULL first, because getInt cannot report
                                // NULL. Without the check, a missing order would read as an
                                // ordinary number.
                                if (_cursor.isNull(_cursorIndexOfOrder)) {
                                    _tmpOrder = null;
                                } else {
                                    _tmpOrder = _cursor.getInt(_cursorIndexOfOrder);
                                }
                                final String _tmpClientUserID;
                                // getString returns null for a NULL column, so nullable string
                                // fields need no separate check.
                                _tmpClientUserID = _cursor.getString(_cursorIndexOfClientUserID);
                                final String _tmpUserID;
                                _tmpUserID = _cursor.getString(_cursorIndexOfUserID);
                                final String _tmpTokenID;
                                _tmpTokenID = _cursor.getString(_cursorIndexOfTokenID);
                                final String _tmpAccessCode;
                                _tmpAccessCode = _cursor.getString(_cursorIndexOfAccessCode);
                                final String _tmpConnectionID;
                                _tmpConnectionID = _cursor.getString(_cursorIndexOfConnectionID);
                                final String _tmpBankID;
                                _tmpBankID = _cursor.getString(_cursorIndexOfBankID);
                                final String _tmpSwiftCode;
                                _tmpSwiftCode = _cursor.getString(_cursorIndexOfSwiftCode);
                                final String _tmpCountry;
                                _tmpCountry = _cursor.getString(_cursorIndexOfCountry);
                                final String _tmpFullLogo;
                                _tmpFullLogo = _cursor.getString(_cursorIndexOfFullLogo);
                                final String _tmpHalfLogo;
                                _tmpHalfLogo = _cursor.getString(_cursorIndexOfHalfLogo);
                                final String _tmpMiniLogo;
                                _tmpMiniLogo = _cursor.getString(_cursorIndexOfMiniLogo);
                                final String _tmpShortBankName;
                                _tmpShortBankName = _cursor.getString(_cursorIndexOfShortBankName);
                                final String _tmpFullBankName;
                                _tmpFullBankName = _cursor.getString(_cursorIndexOfFullBankName);
                                final String _tmpPrimaryColor;
                                _tmpPrimaryColor = _cursor.getString(_cursorIndexOfPrimaryColor);
                                final String _tmpSecondaryColor;
                                _tmpSecondaryColor = _cursor.getString(_cursorIndexOfSecondaryColor);
                                final boolean _tmpIsDemo;
                                final int _tmp;
                                _tmp = _cursor.getInt(_cursorIndexOfIsDemo);
                                // Any nonzero stored value reads as true. The writers only store 1
                                // or 0, so 1 gives true and 0 gives false.
                                _tmpIsDemo = _tmp != 0;
                                final List<AccountsItem> _tmpSubAccounts;
                                // The converters turn stored text back into objects. These are the
                                // reverse of what both adapters and the single-column updates
                                // write.
                                _tmpSubAccounts = AccountsItemListConverter.toAccountsItems(_cursor.getString(_cursorIndexOfSubAccounts));
                                final BeneficiaryCoolDownPeriod _tmpCoolDownPeriod;
                                _tmpCoolDownPeriod = CoolDownPeriodConverter.toBeneficiaryCoolDownPeriod(_cursor.getString(_cursorIndexOfCoolDownPeriod));
                                final boolean _tmpIsCreateBeneficiaryRequired;
                                final int _tmp_1;
                                _tmp_1 = _cursor.getInt(_cursorIndexOfIsCreateBeneficiaryRequired);
                                _tmpIsCreateBeneficiaryRequired = _tmp_1 != 0;
                                final List<InternalDapiConnection.PendingBeneficiary> _tmpPendingBeneficiaries;
                                _tmpPendingBeneficiaries = PendingBeneficiariesConverter.toPendingBeneficiaries(_cursor.getString(_cursorIndexOfPendingBeneficiaries));
                                final Validators _tmpValidators;
                                _tmpValidators = ValidatorsConverter.toValidators(_cursor.getString(_cursorIndexOfValidators));
                                final boolean _tmpIsSuccessful;
                                final int _tmp_2;
                                _tmp_2 = _cursor.getInt(_cursorIndexOfIsSuccessful);
                                _tmpIsSuccessful = _tmp_2 != 0;
                                // Arguments follow the table's column order. Swapping two
                                // same-typed strings would compile and silently mix fields, so
                                // this must stay in step with the bind methods.
                                _item = new InternalDapiConnection(_tmpOrder, _tmpClientUserID, _tmpUserID, _tmpTokenID, _tmpAccessCode, _tmpConnectionID, _tmpBankID, _tmpSwiftCode, _tmpCountry, _tmpFullLogo, _tmpHalfLogo, _tmpMiniLogo, _tmpShortBankName, _tmpFullBankName, _tmpPrimaryColor, _tmpSecondaryColor, _tmpIsDemo, _tmpSubAccounts, _tmpCoolDownPeriod, _tmpIsCreateBeneficiaryRequired, _tmpPendingBeneficiaries, _tmpValidators, _tmpIsSuccessful);
                                _result.add(_item);
                            }
                            return _result;
                        } finally {
                            _cursor.close();
                        }
                    }

                    // Returns the pooled query when the callable is garbage collected. The
                    // Observable may call the callable many times, so releasing inside call would
                    // break later reruns.
                    @Override
                    protected void finalize() {
                        _internalQuery.release();
                    }
                });
    }


    /**
     * Runs the same query and row mapping as getConnectionsObservable, but the Single runs once
     * per subscription and does not watch the table. A later write is seen only by a new
     * subscription.
     */
    @Override
    public Single<List<InternalDapiConnection>> getConnectionsSingle(String clientUserId) {
        // The query is bound here, not inside call, so every subscription to the returned Single
        // reuses the same bound arguments.
        final RoomSQLiteQuery _internalQuery =
                RoomSQLiteQuery.acquire("SELECT * FROM dapi_connections" +
                        " WHERE clientUserID=? ORDER BY `order` ASC", 1);

        // A null clientUserId matches no rows and the Single succeeds with an empty list.
        if (clientUserId == null) {
            _internalQuery.bindNull(1);
        } else {
            _internalQuery.bindString(1, clientUserId);
        }

        // createSingle takes no table list, because nothing is observed for changes.
        return RxRoom.createSingle(new Callable<List<InternalDapiConnection>>() {
            @Override
            public List<InternalDapiConnection> call() {
                // The cursor is closed in finally whether mapping finishes or throws.
                final Cursor _cursor = DBUtil.query(database, _internalQuery, false, null);
                try {
                    // The name-to-index lookups throw if a column is missing, which fails the
                    // Single.
                    final int _cursorIndexOfOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "order");
                    final int _cursorIndexOfClientUserID = CursorUtil.getColumnIndexOrThrow(_cursor, "clientUserID");
                    final int _cursorIndexOfUserID = CursorUtil.getColumnIndexOrThrow(_cursor, "userID");
                    final int _cursorIndexOfTokenID = CursorUtil.getColumnIndexOrThrow(_cursor, "tokenID");
                    final int _cursorIndexOfAccessCode = CursorUtil.getColumnIndexOrThrow(_cursor, "accessCode");
                    final int _cursorIndexOfConnectionID = CursorUtil.getColumnIndexOrThrow(_cursor, "connectionID");
                    final int _cursorIndexOfBankID = CursorUtil.getColumnIndexOrThrow(_cursor, "bankID");
                    final int _cursorIndexOfSwiftCode = CursorUtil.getColumnIndexOrThrow(_cursor, "swiftCode");
                    final int _cursorIndexOfCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "country");
                    final int _cursorIndexOfFullLogo = CursorUtil.getColumnIndexOrThrow(_cursor, "fullLogo");
                    final int _cursorIndexOfHalfLogo = CursorUtil.getColumnIndexOrThrow(_cursor, "halfLogo");
                    final int _cursorIndexOfMiniLogo = CursorUtil.getColumnIndexOrThrow(_cursor, "miniLogo");
                    final int _cursorIndexOfShortBankName = CursorUtil.getColumnIndexOrThrow(_cursor, "shortBankName");
                    final int _cursorIndexOfFullBankName = CursorUtil.getColumnIndexOrThrow(_cursor, "fullBankName");
                    final int _cursorIndexOfPrimaryColor = CursorUtil.getColumnIndexOrThrow(_cursor, "primaryColor");
                    final int _cursorIndexOfSecondaryColor = CursorUtil.getColumnIndexOrThrow(_cursor, "secondaryColor");
                    final int _cursorIndexOfIsDemo = CursorUtil.getColumnIndexOrThrow(_cursor, "isDemo");
                    final int _cursorIndexOfSubAccounts = CursorUtil.getColumnIndexOrThrow(_cursor, "subAccounts");
                    final int _cursorIndexOfCoolDownPeriod = CursorUtil.getColumnIndexOrThrow(_cursor, "coolDownPeriod");
                    final int _cursorIndexOfIsCreateBeneficiaryRequired = CursorUtil.getColumnIndexOrThrow(_cursor, "isCreateBeneficiaryRequired");
                    final int _cursorIndexOfPendingBeneficiaries = CursorUtil.getColumnIndexOrThrow(_cursor, "pendingBeneficiaries");
                    final int _cursorIndexOfValidators = CursorUtil.getColumnIndexOrThrow(_cursor, "validators");
                    final int _cursorIndexOfIsSuccessful = CursorUtil.getColumnIndexOrThrow(_cursor, "isSuccessful");
                    // Capacity is preset from the cursor's row count.
                    final List<InternalDapiConnection> _result = new ArrayList<InternalDapiConnection>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final InternalDapiConnection _item;
                        final Integer _tmpOrder;
                        // The NULL check keeps a missing order as null instead of a number read by
                        // getInt.
                        if (_cursor.isNull(_cursorIndexOfOrder)) {
                            _tmpOrder = null;
                        } else {
                            _tmpOrder = _cursor.getInt(_cursorIndexOfOrder);
                        }
                        final String _tmpClientUserID;
                        _tmpClientUserID = _cursor.getString(_cursorIndexOfClientUserID);
                        final String _tmpUserID;
                        _tmpUserID = _cursor.getString(_cursorIndexOfUserID);
                        final String _tmpTokenID;
                        _tmpTokenID = _cursor.getString(_cursorIndexOfTokenID);
                        final String _tmpAccessCode;
                        _tmpAccessCode = _cursor.getString(_cursorIndexOfAccessCode);
                        final String _tmpConnectionID;
                        _tmpConnectionID = _cursor.getString(_cursorIndexOfConnectionID);
                        final String _tmpBankID;
                        _tmpBankID = _cursor.getString(_cursorIndexOfBankID);
                        final String _tmpSwiftCode;
                        _tmpSwiftCode = _cursor.getString(_cursorIndexOfSwiftCode);
                        final String _tmpCountry;
                        _tmpCountry = _cursor.getString(_cursorIndexOfCountry);
                        final String _tmpFullLogo;
                        _tmpFullLogo = _cursor.getString(_cursorIndexOfFullLogo);
                        final String _tmpHalfLogo;
                        _tmpHalfLogo = _cursor.getString(_cursorIndexOfHalfLogo);
                        final String _tmpMiniLogo;
                        _tmpMiniLogo = _cursor.getString(_cursorIndexOfMiniLogo);
                        final String _tmpShortBankName;
                        _tmpShortBankName = _cursor.getString(_cursorIndexOfShortBankName);
                        final String _tmpFullBankName;
                        _tmpFullBankName = _cursor.getString(_cursorIndexOfFullBankName);
                        final String _tmpPrimaryColor;
                        _tmpPrimaryColor = _cursor.getString(_cursorIndexOfPrimaryColor);
                        final String _tmpSecondaryColor;
                        _tmpSecondaryColor = _cursor.getString(_cursorIndexOfSecondaryColor);
                        final boolean _tmpIsDemo;
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfIsDemo);
                        // Nonzero means true, matching the 1-or-0 encoding used by both adapters.
                        _tmpIsDemo = _tmp != 0;
                        final List<AccountsItem> _tmpSubAccounts;
                        // These converter reads mirror the from* calls in the adapters and the
                        // single-column updates.
                        _tmpSubAccounts = AccountsItemListConverter.toAccountsItems(_cursor.getString(_cursorIndexOfSubAccounts));
                        final BeneficiaryCoolDownPeriod _tmpCoolDownPeriod;
                        _tmpCoolDownPeriod = CoolDownPeriodConverter.toBeneficiaryCoolDownPeriod(_cursor.getString(_cursorIndexOfCoolDownPeriod));
                        final boolean _tmpIsCreateBeneficiaryRequired;
                        final int _tmp_1;
                        _tmp_1 = _cursor.getInt(_cursorIndexOfIsCreateBeneficiaryRequired);
                        _tmpIsCreateBeneficiaryRequired = _tmp_1 != 0;
                        final List<InternalDapiConnection.PendingBeneficiary> _tmpPendingBeneficiaries;
                        _tmpPendingBeneficiaries = PendingBeneficiariesConverter.toPendingBeneficiaries(_cursor.getString(_cursorIndexOfPendingBeneficiaries));
                        final Validators _tmpValidators;
                        _tmpValidators = ValidatorsConverter.toValidators(_cursor.getString(_cursorIndexOfValidators));
                        final boolean _tmpIsSuccessful;
                        final int _tmp_2;
                        _tmp_2 = _cursor.getInt(_cursorIndexOfIsSuccessful);
                        _tmpIsSuccessful = _tmp_2 != 0;
                        // Argument order must stay identical to the Observable reader and to the
                        // entity's constructor.
                        _item = new InternalDapiConnection(_tmpOrder, _tmpClientUserID, _tmpUserID, _tmpTokenID, _tmpAccessCode, _tmpConnectionID, _tmpBankID, _tmpSwiftCode, _tmpCountry, _tmpFullLogo, _tmpHalfLogo, _tmpMiniLogo, _tmpShortBankName, _tmpFullBankName, _tmpPrimaryColor, _tmpSecondaryColor, _tmpIsDemo, _tmpSubAccounts, _tmpCoolDownPeriod, _tmpIsCreateBeneficiaryRequired, _tmpPendingBeneficiaries, _tmpValidators, _tmpIsSuccessful);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            // Released in finalize so every resubscription of the Single can rerun the callable
            // with the same bound query.
            @Override
            protected void finalize() {
                _internalQuery.release();
            }
        });
    }

}
