/*
 * Wraps one SQLite table, rest_data, keyed by item id, that stores each resource's JSON, parent
 * id, sort key, pending change type and last server error. A writable connection is opened once in
 * the constructor, and the class exposes row-level replace, update and delete along with query
 * helpers. Queries filter on a single column with bound parameters, and the returned Cursors must
 * be closed by the caller; the id-list methods read and close their own cursors. A schema version
 * bump drops and recreates the table and clears the loaded-data flags, discarding every cached row
 * and local change.
 */
package com.cyrazo.androidfree.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cyrazo.androidfree.cache.ResourceState.ChangeType;
import com.cyrazo.androidfree.cache.ResourceState.CoziDataType;
import com.cyrazo.androidfree.cache.ResourceState.ErrorStatus;
import com.cyrazo.androidfree.util.LogUtils;
import com.cyrazo.androidfree.util.StringUtils;

import java.util.LinkedList;
import java.util.List;

class TransactionDB {

    private static final String DATABASE_NAME = "cozi_rest.db";
    /**
     * Raising this makes onUpgrade run on next open, which deletes all stored rows.
     */
    private static final int DATABASE_VERSION = 11;
    private static final String REST_TABLE_NAME = "rest_data";

    private Context mContext;

    private DatabaseHelper mOpenHelper;
    private SQLiteDatabase mDB;

    public TransactionDB(Context context) {
        mContext = context;
        mOpenHelper = new DatabaseHelper(mContext);
        // Opening here creates or upgrades the table if needed, so onCreate or onUpgrade may run
        // inside this constructor.
        mDB = mOpenHelper.getWritableDatabase();
    }

    public void beginTransaction() {
        mDB.beginTransaction();
    }

    public void endTransaction() {
        mDB.endTransaction();
    }

    public void setTransactionSuccessful() {
        mDB.setTransactionSuccessful();
    }

    public void clearAll() {
        mDB.execSQL("DELETE FROM " + REST_TABLE_NAME);
    }

    public long replaceRow(ContentValues values) {
        // An insert-or-replace keyed on the id primary key: a conflicting row is deleted and
        // reinserted, so any column missing from values becomes NULL. Returns the new row id, or
        // -1 on error.
        return mDB.replace(REST_TABLE_NAME, Rest.ITEM_ID, values);
    }

    /**
     * Only the columns present in values change; returns the number of rows affected, which is 0
     * when no row has that id.
     */
    public long updateRow(ContentValues values, String id) {
        String whereClause = Rest.ITEM_ID + "=?";
        String[] whereArgs = new String[]{id};
        return mDB.update(REST_TABLE_NAME, values, whereClause, whereArgs);
    }

    /**
     * columnToMatch is concatenated into the SQL, so it must be one of the Rest column names; only
     * the value is bound as a parameter.
     */
    protected long deleteRowInternal(String columnToMatch, String id) {
        String whereClause = columnToMatch + "=?";
        String[] whereArgs = new String[]{id};
        return mDB.delete(REST_TABLE_NAME, whereClause, whereArgs);
    }

    public long deleteRow(String id) {
        return deleteRowInternal(Rest.ITEM_ID, id);
    }

    public long deleteChildRows(String id) {
        return deleteRowInternal(Rest.PARENT_ID, id);

    }

    /**
     * Returns null both when no row matches and when the stored change type is NULL.
     */
    public String getChangeTypeString(String itemId) {
        String whereClause = Rest.ITEM_ID + "=?";
        String[] whereArgs = new String[]{itemId};
        String changeType = null;

        Cursor c = mDB.query(REST_TABLE_NAME, new String[] {Rest.CHANGE_TYPE},
                whereClause, whereArgs, null, null, null);

        if(c.moveToFirst()) {
            changeType = c.getString(0);
        }
        c.close();
        return changeType;
    }

    public void deleteAll(CoziDataType dataType) {
        String whereClause = Rest.DATA_TYPE + "=?";
        String[] whereArgs = new String[]{dataType.toString()};

        mDB.delete(REST_TABLE_NAME, whereClause, whereArgs);

    }

    /**
     * Selects exactly the columns that TransactionCache.parseResource reads, ordered by SORT
     * ascending unless descendingSort is set.
     */
    protected Cursor getResourceRowsInternal(String columnToMatch, String match, boolean descendingSort) {
        String whereClause = columnToMatch + "=?";
        String[] whereArgs = new String[]{match};
        String[] columns = new String[] { Rest.ITEM_ID, Rest.CHANGE_TYPE, Rest.CHANGE_DATA, Rest.SORT, Rest.DATA_TYPE, Rest.DATA, Rest.LAST_LOCAL_UPDATE, Rest.PARENT_ID, Rest.STATUS_CODE, Rest.ERROR_STATUS, Rest.ERROR_MESSAGE };
        String orderBy;
        if(descendingSort) {
            orderBy = Rest.SORT + " DESC";
        } else {
            orderBy = Rest.SORT;
        }
        return mDB.query(REST_TABLE_NAME, columns, whereClause, whereArgs, null, null, orderBy);

    }

    /**
     * Matches at most one row because id is the primary key.
     */
    public Cursor getResourceRow(String id) {
        return getResourceRowsInternal(Rest.ITEM_ID, id, false);
    }

    public Cursor getChildResourceRows(String parentId) {
        return getResourceRowsInternal(Rest.PARENT_ID, parentId, false);
    }

    public Cursor getDataTypeResourceRows(CoziDataType dataType, boolean descendingSort) {
        return getResourceRowsInternal(Rest.DATA_TYPE, dataType.toString(), descendingSort);
    }

    /**
     * For two types this builds "(error_status=? OR error_status=?) AND (data_type=? OR
     * data_type=?)" with arguments FAILED, RETRY, type1 and type2. A null or empty array adds no
     * type filter.
     */
    public Cursor getUpdateErrorRows(CoziDataType [] dataType) {
        StringBuilder whereClause = new StringBuilder();
        whereClause.append("(").append(Rest.ERROR_STATUS).append("=? OR ").append(Rest.ERROR_STATUS).append("=?)");
        List<String> whereArgs = new LinkedList<String>();
        whereArgs.add(ErrorStatus.FAILED.toString());
        whereArgs.add(ErrorStatus.RETRY.toString());
        if (dataType != null && dataType.length > 0) {
            whereClause.append(" AND ").append("(");
            for (int i=0; i<dataType.length; i++) {
                if (i != 0) { // not first
                    whereClause.append(" OR ");
                }
                whereClause.append(Rest.DATA_TYPE).append("=?");
                whereArgs.add(dataType[i].toString());
            }
            whereClause.append(")");
        }
        String[] columns = new String[] { Rest.ITEM_ID, Rest.CHANGE_TYPE, Rest.DATA_TYPE, Rest.STATUS_CODE, Rest.ERROR_STATUS, Rest.ERROR_MESSAGE };
        String orderBy = Rest.SORT;

        return mDB.query(REST_TABLE_NAME, columns, whereClause.toString(), whereArgs.toArray(new String[whereArgs.size()]), null, null, orderBy);
    }

    public List<String> getResourceIds(String columnToMatch, String match) {
        String whereClause = columnToMatch + "=?";
        String[] whereArgs = new String[]{match};
        String[] columns = new String[] { Rest.ITEM_ID };
        String orderBy = Rest.SORT;

        Cursor cursor = mDB.query(REST_TABLE_NAME, columns, whereClause, whereArgs, null, null, orderBy);

        int rowCount = cursor.getCount();
        List<String> ids = new LinkedList<String>();

        if (rowCount > 0) {
            for(int i = 0; i < rowCount; i++) {
                cursor.moveToPosition(i);
                ids.add(cursor.getString(cursor.getColumnIndex(Rest.ITEM_ID)));
            }
        }
        cursor.close();
        return ids;
    }

    /**
     * Both fields stay null when no row matches; mErrorStatus also stays null when the stored
     * status is empty.
     */
    public class DBErrorStatus {
        public ChangeType mChangeType = null;
        public ErrorStatus mErrorStatus = null;
    }

    public DBErrorStatus getErrorStatus(String id) {
        String whereClause = Rest.ITEM_ID + "=?";
        String[] whereArgs = new String[]{id};
        String[] columns = new String[] { Rest.CHANGE_TYPE, Rest.ERROR_STATUS };
        DBErrorStatus dbErrorStatus = new DBErrorStatus();
        Cursor c = mDB.query(REST_TABLE_NAME, columns, whereClause, whereArgs, null, null, null);

        if(c.moveToFirst()) {
            dbErrorStatus.mChangeType = ChangeType.valueOf(c.getString(0));
            String errorStatus = c.getString(1);
            if(!StringUtils.isNullOrEmpty(errorStatus)) {
                dbErrorStatus.mErrorStatus = ErrorStatus.valueOf(errorStatus);
            }
        }
        c.close();
        return dbErrorStatus;
    }

    public String[] getLocalChanges(CoziDataType dataType) {
        // The IS NULL branch is needed because in SQL a NULL error status never satisfies !=, so
        // rows that never received a status would otherwise be skipped.
        String whereClause = Rest.CHANGE_TYPE + "!=? AND (" + Rest.ERROR_STATUS + "!=?" + " OR " + Rest.ERROR_STATUS + " IS NULL)";
        String[] whereArgs = new String[]{ChangeType.NONE.toString(), ErrorStatus.FAILED.toString()};
        if(dataType != null) {
            whereClause += " AND " + Rest.DATA_TYPE + "=?";
            // The array is rebuilt so the third argument lines up with the appended data_type
            // placeholder.
            whereArgs = new String[] {whereArgs[0], whereArgs[1], dataType.toString()};
        }

        String[] columns = new String[] { Rest.ITEM_ID };
        String orderBy = Rest.SORT;
        Cursor cursor = mDB.query(REST_TABLE_NAME, columns, whereClause, whereArgs, null, null, orderBy);

        int rowCount = cursor.getCount();
        String[] ids = null;

        if (rowCount > 0) {
            ids = new String[rowCount];
            for(int i = 0; i < rowCount; i++) {
                cursor.moveToPosition(i);
                ids[i] = cursor.getString(cursor.getColumnIndex(Rest.ITEM_ID));
            }
        }
        cursor.close();
        return ids;
    }

    /**
     * Column names shared by the schema, the queries and TransactionCache's ContentValues keys.
     */
    public static final class Rest {
        private Rest() {
        }

        public static final String ITEM_ID = "id";
        public static final String PARENT_ID = "parent_id";
        public static final String VERSION = "version";
        public static final String CHANGE_TYPE = "change_type";
        public static final String CHANGE_DATA = "change_data";
        public static final String SORT = "sort";
        public static final String LAST_LOCAL_UPDATE = "last_local_update";
        public static final String DATA_TYPE = "data_type";
        public static final String DATA = "data";
        public static final String STATUS_CODE = "status_code";
        public static final String ERROR_STATUS = "error_status";
        public static final String ERROR_MESSAGE = "error_message";
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        private Context mContext;
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mContext = context;
        }

        /**
         * Runs only when the database file does not exist yet; id is TEXT PRIMARY KEY, which is
         * what makes replaceRow overwrite by id.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + REST_TABLE_NAME + " ("
                    + Rest.ITEM_ID + " TEXT PRIMARY KEY,"
                    + Rest.PARENT_ID + " TEXT,"
                    + Rest.VERSION + " TEXT,"
                    + Rest.CHANGE_TYPE + " TEXT,"
                    + Rest.CHANGE_DATA + " TEXT,"
                    + Rest.SORT + " INTEGER,"
                    + Rest.LAST_LOCAL_UPDATE + " INTEGER,"
                    + Rest.DATA_TYPE + " TEXT,"
                    + Rest.DATA + " TEXT,"
                    + Rest.STATUS_CODE + " INTEGER,"
                    + Rest.ERROR_STATUS + " TEXT,"
                    + Rest.ERROR_MESSAGE + " TEXT" + ");");
        }

        /**
         * Any version change discards the table rather than migrating it, including unsent local
         * changes.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            LogUtils.w(mContext, "Processor", "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS " + REST_TABLE_NAME);
            // The flags are reset so hasLoadedData reports false for the types whose rows were
            // just dropped.
            TransactionCache.clearLoadedDataFlags(mContext);
            onCreate(db);
        }
    }
}
