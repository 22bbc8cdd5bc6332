/*
 * Manages one SQLite database that holds a message table and an icon table, creating both from the
 * DBItem prototypes in initializeTableList when the database is first created. Callers get the one
 * shared instance through getInstance. They write rows with insert or insertMassive, read them
 * back as fresh DBItem subclass instances filled from cursor rows, and update, trim or delete
 * rows. Most data methods are synchronized on that instance, and each transactional write commits
 * only if no SQLException escapes before setTransactionSuccessful. arrangeTable caps the message
 * table's size and then removes icon rows that no message still refers to.
 */
package com.draravan.NotiCenter.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;

import com.draravan.NotiCenter.Constants;
import com.draravan.NotiCenter.utils.Log;

import java.util.ArrayList;

public class NotiCenterDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Padded with spaces so they can be concatenated straight into SQL strings, as select and
     * arrangeTable do.
     */
    public static final String ASC = " ASC ";
    public static final String DESC = " DESC ";

    public static final String IS_NULL = " IS NULL ";
    public static final String IS_NOT_NULL = " IS NOT NULL ";
    private static final String TAG = NotiCenterDatabaseHelper.class.getSimpleName();
    private static NotiCenterDatabaseHelper mInstance;
    /**
     * Table prototypes used only by createTable; list order is the order in which the tables are
     * created.
     */
    private ArrayList<DBItem> mDBItems;
    private Context mContext;

    private NotiCenterDatabaseHelper(Context context) {
        super(context, NotiCenterDatabase.DATABASE_NAME, null, NotiCenterDatabase.DATABASE_VERSION);
        Log.d(TAG, "NotiCenterDatabaseHelper");
        this.mContext = context;
        initializeTableList();
    }

    public void initializeTableList() {
        this.mDBItems = new ArrayList<DBItem>();
        this.mDBItems.add(new MessageDBItem());
        this.mDBItems.add(new NotiIconDBItem());
    }

    /**
     * Builds the helper on the first call and keeps the context from that call; contexts passed on
     * later calls are ignored.
     */
    public static NotiCenterDatabaseHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new NotiCenterDatabaseHelper(context);
        }
        return mInstance;
    }

    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "onCreate");
        createTable(db);
    }

    /**
     * All CREATE statements share one transaction, so if any of them throws SQLException none are
     * committed; the exception is printed, not rethrown.
     */
    private void createTable(SQLiteDatabase db) {
        try {
            db.beginTransaction();
            String createSql;
            for (DBItem table : mDBItems) {
                createSql = table.getCreateTableSQL();
                db.execSQL(createSql);
                Log.d(TAG, "createTable - " + createSql);
            }
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    public synchronized void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns the row id from SQLiteDatabase.insert, which is -1 when that call fails, or 0 if an
     * SQLException is thrown before the insert returns.
     */
    public synchronized long insert(DBItem item) {
        long result = 0;
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            db.beginTransaction();
            ContentValues values = item.getContentValues();
            result = db.insert(item.getTableName(), null, values);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
        return result;
    }

    /**
     * Inserts a mixed batch in one transaction, each item into its own table. The return value is
     * the size of the list passed in, not a count of rows stored. An empty list returns 0 without
     * opening the database.
     */
    public synchronized int insertMassive(ArrayList<DBItem> items) {
        if (items.size() < 1) {
            return 0;
        }
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            db.beginTransaction();
            for (DBItem item : items) {
                ContentValues values = item.getContentValues();
                db.insert(item.getTableName(), null, values);
            }
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
        return items.size();
    }

    /**
     * Reads every row and column of the item's table in the default order.
     */
    public ArrayList<DBItem> select(DBItem item) {
        return select(item, null, null, null, null, null, null, null);
    }

    /**
     * Reads one page of messages joined with their icons. The inner subquery picks message ids
     * whose FILTER is non-null when isMessageList is true and null otherwise, sorts them
     * descending and cuts them with LIMIT and OFFSET; for example, limit 20 and offset 40 yield
     * the third page of 20. The INNER JOIN then keeps only messages that have an icon row matching
     * sender, package and icon size, adding its bytes as column icon. A page can therefore hold
     * fewer rows than the limit.
     */
    public synchronized ArrayList<DBItem> select(DeFactoMessageDBItem item, String orderBy, int query_limit, int query_offset, boolean isMessageList) {
        String order_to_use = orderBy;
        // Sorting by package alone leaves ties unordered, so _ID is appended as a tiebreaker.
        // Because DESC is added afterwards, the clause reads package_name , _id DESC: packages
        // sort ascending and ids descending within each package.
        if (MessageDBItem.PACKAGE_NAME.equals(orderBy)) {
            order_to_use = orderBy + " , " + BaseColumns._ID;
        }

        String SQL = "SELECT m.* ," + " n." + NotiIconDBItem.ICON +
                " icon FROM " +
                "  (SELECT * "
                + " FROM " + MessageDBItem.MESSAGE_TABLE_NAME
                + " where"
                + " _id IN "
                + " (" + " SELECT " + BaseColumns._ID + " FROM " + MessageDBItem.MESSAGE_TABLE_NAME + " WHERE " + MessageDBItem.FILTER + (isMessageList ? IS_NOT_NULL : IS_NULL) + " ORDER BY " + order_to_use + DESC
                + " LIMIT " + query_limit + " OFFSET " + query_offset + ")"
                + ")"
                + " AS m"
                + " INNER JOIN "
                + NotiIconDBItem.NOTIICON_TABLE_NAME + " AS n"
                + " ON"
                + " n." + NotiIconDBItem.SENDER + " = m." + MessageDBItem.SENDER
                + " AND n." + NotiIconDBItem.PACKAGE_NAME + " = m." + MessageDBItem.PACKAGE_NAME
                + " AND n." + NotiIconDBItem.ICON_SIZE + " = m." + MessageDBItem.ICON_SIZE
                + " ORDER BY " + order_to_use
                + " desc"
                ;
        Log.d(TAG, "query = " + SQL);
        ArrayList<DBItem> result = new ArrayList<DBItem>();
        Cursor c = null;
        try {
            c = this.getReadableDatabase().rawQuery(SQL, null);
            if (c == null) {
                android.util.Log.e(TAG, "select " + item.getTableName() + " is NULL");
                return null;
            }
            while (c.moveToNext()) {
                DBItem newItem = null;
                try {
                    // Needs an accessible no-argument constructor on the item's runtime class; if
                    // reflection fails, that row is skipped instead of aborting the read.
                    newItem = item.getClass().newInstance();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                if (newItem != null) {
                    newItem.composeDBItemWithCursor(c);
                    result.add(newItem);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // An empty result is reported as null, the same as a null cursor, so callers must check
        // for null rather than for an empty list.
        if (result.size() == 0) {
            result = null;
        }
        return result;
    }

    /**
     * Runs a plain query on the item's own table with the standard SQLiteDatabase.query arguments,
     * any of which may be null to use its default. Each row becomes a new instance of the item's
     * runtime class, filled by composeDBItemWithCursor.
     */
    public synchronized ArrayList<DBItem> select(DBItem item, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        if (item == null) {
            android.util.Log.e(TAG, "select: null item");
            return null;
        }
        ArrayList<DBItem> result = new ArrayList<DBItem>();
        SQLiteDatabase db;
        Cursor c = null;
        try {
            db = this.getReadableDatabase();
            c = db.query(item.getTableName(), columns, selection, selectionArgs, groupBy, having, orderBy, limit);
            if (c == null) {
                android.util.Log.e(TAG, "select " + item.getTableName() + " is NULL");
                return null;
            }
            while (c.moveToNext()) {
                DBItem newItem = null;
                try {
                    newItem = item.getClass().newInstance();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                if (newItem != null) {
                    newItem.composeDBItemWithCursor(c);
                    result.add(newItem);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        if (result.size() == 0) {
            result = null;
        }
        return result;
    }

    /**
     * Returns true only when exactly one row with that _id was removed; an unknown id or an
     * SQLException gives false.
     */
    public synchronized boolean deleteSingleMessage(int _id) {
        int result = 0;
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            db.beginTransaction();
            result = db.delete(MessageDBItem.MESSAGE_TABLE_NAME, BaseColumns._ID + "=?", new String[]{String.valueOf(_id)});
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
        return 1 == result;
    }

    /**
     * Empties both tables in one transaction, so either both are cleared or, on SQLException,
     * neither is.
     */
    public synchronized void deleteAll() {
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            db.beginTransaction();
            int cnt = db.delete(MessageDBItem.MESSAGE_TABLE_NAME, null, null);
            Log.d(TAG, "Count of deleted rows in message table = " + cnt);
            cnt = db.delete(NotiIconDBItem.NOTIICON_TABLE_NAME, null, null);
            Log.d(TAG, "Count of deleted rows in notiicon table= " + cnt);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
    }

    /**
     * Counts messages whose FILTER column is not null, the same rows the paged select draws from
     * when isMessageList is true. getInstance(mContext) returns this same object, because it
     * already exists.
     */
    public synchronized int getFilteredMessgeCnt() {
        int result = 0;
        SQLiteDatabase db = NotiCenterDatabaseHelper.getInstance(mContext).getReadableDatabase();
        String sql = "SELECT COUNT(*) FROM " + MessageDBItem.MESSAGE_TABLE_NAME + " WHERE " + MessageDBItem.FILTER + IS_NOT_NULL;
        SQLiteStatement statement = db.compileStatement(sql);
        try {
            result = (int) statement.simpleQueryForLong();
        } catch (SQLiteDoneException e) {
            e.printStackTrace();
        } finally {
            statement.close();
        }
        return result;
    }

    /**
     * Counts every message row, whatever its FILTER value.
     */
    public synchronized int getTotalMessgeCntInDB() {
        int result = 0;
        SQLiteDatabase db = NotiCenterDatabaseHelper.getInstance(mContext).getReadableDatabase();
        String sql = "SELECT COUNT(*) FROM " + MessageDBItem.MESSAGE_TABLE_NAME;
        SQLiteStatement statement = db.compileStatement(sql);
        try {
            result = (int) statement.simpleQueryForLong();
        } catch (SQLiteDoneException e) {
            e.printStackTrace();
        } finally {
            statement.close();
        }
        return result;
    }

    /**
     * Writes only the TIME value taken from msgDBItem, into the row with the given _id in
     * msgDBItem's table. Returns the number of rows changed: 0 if no row matched or an
     * SQLException occurred.
     */
    public synchronized long updateTime(int _id, MessageDBItem msgDBItem) {
        long result = 0;
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put(MessageDBItem.TIME, msgDBItem.getTime());
            result = db.update(msgDBItem.getTableName(), values, BaseColumns._ID + "=?", new String[]{String.valueOf(_id)});
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
        return result;
    }

    /**
     * Trims the message table in two phases: a count on a readable handle, then a delete on a
     * writable handle. Icon cleanup follows only when the delete phase runs.
     */
    public synchronized void arrangeTable() {
        String queryCount = "SELECT count(_id) FROM " + MessageDBItem.MESSAGE_TABLE_NAME;
        SQLiteDatabase db = null;
        boolean willDelete = false;
        Cursor c = null;
        try {
            db = this.getReadableDatabase();
            c = db.rawQuery(queryCount, null);
            if (c == null) {
                return;
            }
            c.moveToNext();
            int cnt = c.getInt(0);
            // Trimming waits until the table reaches the cap plus the delta, so it does not run on
            // every insert. For example, if MAX_COUNT were 100 and DELTA 20, it would start at 120
            // rows.
            willDelete = cnt >= Constants.MESSAGE_TABLE_MAX_COUNT + Constants.MESSAGE_TABLE_DELTA;
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                db.close();
            }
        }

        if (willDelete) {
            // Takes the TIME of the row just past the newest MAX_COUNT rows (OFFSET MAX_COUNT in
            // descending time order) and deletes that row and all rows at or before that time.
            // With 120 rows and a MAX_COUNT of 100, the 101st newest time is the bound, leaving
            // 100 rows, or fewer if other rows share that exact time.
            String query = "DELETE FROM " + MessageDBItem.MESSAGE_TABLE_NAME
                    + " WHERE "
                    + MessageDBItem.TIME + "<= "
                    + "(SELECT " + MessageDBItem.TIME + " FROM " + MessageDBItem.MESSAGE_TABLE_NAME
                    + " ORDER BY " + MessageDBItem.TIME + DESC + " LIMIT 1 OFFSET " + Constants.MESSAGE_TABLE_MAX_COUNT + ")";
            Log.d(TAG, "query = " + query);
            db = null;
            try {
                db = this.getWritableDatabase();
                db.execSQL(query);
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.close();
                }
            }
            deleteUnUsedIcon();
        }
    }

    /**
     * Icons are matched to messages by package name only, so an icon row stays while any message
     * of its package remains, whatever that message's sender or icon size.
     */
    private synchronized void deleteUnUsedIcon() {
        // Removes every icon whose package no longer has any message
        String query = "DELETE FROM " + NotiIconDBItem.NOTIICON_TABLE_NAME
                + " WHERE "
                + BaseColumns._ID + " IN "
                + "(SELECT " +
                "DISTINCT m." + BaseColumns._ID
                + " FROM " + NotiIconDBItem.NOTIICON_TABLE_NAME + " AS m "
                + "OUTER LEFT JOIN " + MessageDBItem.MESSAGE_TABLE_NAME + " AS n"
                + " ON "
                + "m." + NotiIconDBItem.PACKAGE_NAME + " == " + "n." + MessageDBItem.PACKAGE_NAME
                + " where"
                + " n." + MessageDBItem.PACKAGE_NAME + " IS NULL "
                + ")";

        Log.d(TAG, "query = " + query);
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            db.execSQL(query);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }
}
