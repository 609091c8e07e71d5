package com.cyrazo.android.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cyrazo.android.cache.ResourceState.ChangeType;
import com.cyrazo.android.cache.ResourceState.CoziDataType;
import com.cyrazo.android.cache.ResourceState.ErrorStatus;
import com.cyrazo.android.util.LogUtils;
import com.cyrazo.android.util.StringUtils;

import java.util.LinkedList;
import java.util.List;

/**
 * SQLite access for the single rest_data table. One writable connection is opened per instance.
 */
class TransactionDB {
    private static final String REST_TABLE_NAME = "rest_data";

    private static final String DATABASE_NAME = "cozi_rest.db";
    /**
     * Any change here wipes the table through onUpgrade, including unsent local changes.
     */
    private static final int DATABASE_VERSION = 11;

    private Context mContext;

    private DatabaseHelper mOpenHelper;
    private SQLiteDatabase mDB;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        private Context mContext;

        /**
         * Constructor - takes the context to allow the database to be opened/created
         *
         * @param c - the context
         */
        DatabaseHelper(Context c) {
            super(c, DATABASE_NAME, null, DATABASE_VERSION);
            mContext = c;
        }

        /**
         * Called when the database is created for the first time.
         * This is where the creation of tables and the initial population of the tables should happen.
         *
         * @param db - The database
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // ITEM_ID is the primary key, which is the conflict column replaceRow relies on.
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
                    + Rest.ERROR_MESSAGE + " TEXT"
                    + ");");
        }

        /**
         * Called when the database needs to be upgraded.
         * The implementation should use this method to drop tables, add tables, or do anything else it needs to upgrade
         * to the new schema version.
         *
         * @param db - The database
         * @param oldVersion - The old database version
         * @param newVersion - The new database version
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            LogUtils.w(mContext, "Processor", "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            // There is no migration: every upgrade drops all rows.
            db.execSQL("DROP TABLE IF EXISTS " + REST_TABLE_NAME);
            // Cleared so each data type is loaded again from scratch after the table is recreated.
            TransactionCache.clearLoadedDataFlags(mContext);
            onCreate(db);
        }
    }

    /**
     * DB Constructor - see DatabaseHelper for meanings of params
     */
    public TransactionDB (Context context) {
        mContext = context;
        mOpenHelper = new DatabaseHelper(mContext);
        // Opening here may run onCreate or onUpgrade during construction.
        mDB = mOpenHelper.getWritableDatabase();
    }

    /**
     * SQLite allows nesting. Only the outermost end commits, and only if every level was marked
     * successful.
     */
    public void beginTransaction() {
        mDB.beginTransaction();
    }

    public void endTransaction() {
        mDB.endTransaction();
    }

    public void setTransactionSuccessful() {
        mDB.setTransactionSuccessful();
    }

    /**
     * Touches neither the memory map nor the loaded-data flags. TransactionCache.clearCache clears
     * those separately.
     */
    public void clearAll(){
        mDB.execSQL("DELETE FROM " + REST_TABLE_NAME);
    }

    /**
     * Replaces a row and returns the row ID
     *
     * @param values - Values of the row from the column names for the DB to the data to save
     * @return - Row ID inserted
     */
    public long replaceRow(ContentValues values) {
        // Returns -1 on error. Unlisted columns are reset to NULL because the old row is deleted
        // first.
        return mDB.replace(REST_TABLE_NAME, Rest.ITEM_ID, values);
    }

    /**
     * Updates a row and returns the number of rows affected
     *
     * @param values - Values of the row from the column names for the DB to the data to save
     * @param itemId - The item id to update
     * @return - The number of rows updated.
     */
    public long updateRow(ContentValues values, String itemId) {
        String where = Rest.ITEM_ID + "=?";
        String[] whereArgs = new String[] {itemId};
        // Returns 0 when no row has itemId. Only the columns in values change.
        return mDB.update(REST_TABLE_NAME, values, where, whereArgs);
    }

    /**
     * Deletes a row and returns the number of rows affected
     *
     * @param columnToMatch - Column used to delete the row(s)
     * @param match - Value matched to delete the row(s)
     * @return - The number of rows deleted
     */
    protected long deleteRowInternal(String columnToMatch, String match) {
        // The column name is concatenated into SQL, so it must be one of the Rest constants. Only
        // the value is bound.
        String where = columnToMatch + "=?";
        String[] whereArgs = new String[] {match};
        return mDB.delete(REST_TABLE_NAME, where, whereArgs);
    }

    /**
     * Deletes a row and returns the number of rows affected
     *
     * @param itemId - The item id to delete
     * @return - The number of rows deleted
     */
    public long deleteRow(String itemId) {
        return deleteRowInternal(Rest.ITEM_ID, itemId);
    }

    /**
     * Deletes a rows and returns the number of rows affected
     *
     * @param parentId - The parent id to match
     * @return - The number of rows deleted
     */
    public long deleteChildRows(String parentId) {
        return deleteRowInternal(Rest.PARENT_ID, parentId);
    }

    /**
     * Gets the change type string of the itemId
     *
     * @param itemId - The item id
     * @return The change type string
     */
    public String getChangeTypeString(String itemId) {
        String where = Rest.ITEM_ID + "=?";
        String[] whereArgs = new String[] {itemId};
        String[] columns = new String[] {Rest.CHANGE_TYPE};
        String changeType = null;
        Cursor c = mDB.query(REST_TABLE_NAME, columns, where, whereArgs, null, null, null);
        // Null when no row has itemId.
        if (c.moveToFirst()) {
            changeType = c.getString(0);
        }

        c.close();
        return changeType;
    }

    /**
     * Deletes all rows of the passed in data type
     *
     * @param dataType - Data type to delete
     */
    public void deleteAll(CoziDataType dataType) {
        String where = Rest.DATA_TYPE + "=?";
        String[] whereArgs = new String[] {dataType.toString()};
        // Does not touch TransactionCache's memory map.
        mDB.delete(REST_TABLE_NAME, where, whereArgs);
    }

    /**
     * Creates a cursor of all the rows where they match the value of a column
     *
     * @param columnToMatch - Column to match
     * @param match - Value of the column to match
     * @param descendingSort - Whether to sort it in descending order
     * @return - Cursor of all the rows that matched the column and it's value
     */
    protected Cursor getResourceRowsInternal(String columnToMatch, String match, boolean descendingSort) {
        String where = columnToMatch + "=?";
        String[] whereArgs = new String[] {match};
        // Must list every column parseResource reads. A missing one makes getColumnIndex return
        // -1.
        String[] columns = new String[] {Rest.ITEM_ID, Rest.CHANGE_TYPE, Rest.CHANGE_DATA, Rest.SORT,
                Rest.DATA_TYPE, Rest.DATA, Rest.LAST_LOCAL_UPDATE, Rest.PARENT_ID, Rest.STATUS_CODE,
                Rest.ERROR_STATUS, Rest.ERROR_MESSAGE};

        String sortOrder;
        if (descendingSort) {
            sortOrder = Rest.SORT + " DESC"; //asc by default
        } else {
            sortOrder = Rest.SORT;
        }

        return mDB.query(REST_TABLE_NAME, columns, where, whereArgs, null, null, sortOrder);
    }

    /**
     * @param itemId - ID of the resource row
     * @return Cursor of the resource item
     */
    public Cursor getResourceRow(String itemId) {
        return getResourceRowsInternal(Rest.ITEM_ID, itemId, false);
    }

    /**
     * @param parentId - Parent ID of all resource items
     * @return Cursor of all child resource items
     */
    public Cursor getChildResourceRows(String parentId) {
        return getResourceRowsInternal(Rest.PARENT_ID, parentId, false);
    }

    /**
     * @param dataType - Data type of resource items
     * @return Cursor of all resource items
     */
    public Cursor getDataTypeResourceRows(CoziDataType dataType, boolean descendingSort) {
        return getResourceRowsInternal(Rest.DATA_TYPE, dataType.toString(), descendingSort);
    }

    /**
     * @param dataTypes - Data type of resource items
     * @return Cursor of all error resource items
     */
    public Cursor getUpdateErrorRows(CoziDataType[] dataTypes) {
        // With two data types the clause is "(error_status=? OR error_status=?) AND (data_type=?
        // OR data_type=?)", with args FAILED, RETRY, type1, type2.
        StringBuilder where = new StringBuilder();

        // We want to get all the updates with failed error_status or retry error_status
        where.append("(");
        // Failed Error Status
        where.append(Rest.ERROR_STATUS + "=?");
        // Retry Error Status
        where.append(" OR " + Rest.ERROR_STATUS + "=?");
        where.append(")");

        List<String> whereArgs = new LinkedList<String>();
        whereArgs.add(ErrorStatus.FAILED.toString());
        whereArgs.add(ErrorStatus.RETRY.toString());

        // A null or empty array matches every data type.
        if(dataTypes != null && dataTypes.length > 0) {
            where.append(" AND ");
            where.append("(");
            for(int i = 0; i < dataTypes.length; i++) {
                if(i != 0) {
                    where.append(" OR ");
                }
                where.append(Rest.DATA_TYPE + "=?");
                // Arguments are appended in the same order as their placeholders.
                whereArgs.add(dataTypes[i].toString());
            }
            where.append(")");
        }

        String[] columns = new String[] {Rest.ITEM_ID, Rest.CHANGE_TYPE, Rest.DATA_TYPE, Rest.STATUS_CODE,
                Rest.ERROR_STATUS, Rest.ERROR_MESSAGE};

        String sortOrder = Rest.SORT;

        return mDB.query(REST_TABLE_NAME, columns, where.toString(),
                whereArgs.toArray(new String[whereArgs.size()]), null, null, sortOrder);
    }

    public List<String> getResourceIds(String columnToMatch, String match) {
        //Create cursor
        String where = columnToMatch + "=?";
        String[] whereArgs = new String[] {match};
        String[] columns = new String[] {Rest.ITEM_ID};
        // Ascending by sort. The list is empty, never null, when nothing matches.
        String sortOrder = Rest.SORT;
        Cursor c = mDB.query(REST_TABLE_NAME, columns, where, whereArgs, null, null, sortOrder);
        int rowCount = c.getCount();

        List<String> ids = new LinkedList<String>();
        if (rowCount > 0) {
            for (int i=0; i<rowCount; i++) {
                c.moveToPosition(i);

                ids.add(c.getString(c.getColumnIndex(Rest.ITEM_ID)));
            }
        }

        c.close();
        return ids;
    }

    /**
     * Class that represents the change type and error status of an DB resource item
     */
    public class DBErrorStatus {
        /**
         * Both stay null when the row does not exist. mErrorStatus also stays null when the column
         * is empty.
         */
        public ChangeType mChangeType = null;
        public ErrorStatus mErrorStatus = null;
    }

    public DBErrorStatus getErrorStatus(String itemId) {
        String where = Rest.ITEM_ID + "=?";
        String[] whereArgs = new String[] {itemId};
        String[] columns = new String[] {Rest.CHANGE_TYPE, Rest.ERROR_STATUS};
        DBErrorStatus dbErrorStatus = new DBErrorStatus();
        Cursor c = mDB.query(REST_TABLE_NAME, columns, where, whereArgs, null, null, null);
        if (c.moveToFirst()) {
            // Expects every row to hold a ChangeType name. updateResource always writes one.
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
        // In SQL, NULL != 'FAILED' is not true, so rows with no error status need the explicit IS
        // NULL test to be included.
        String where = Rest.CHANGE_TYPE + "!=? AND (" + Rest.ERROR_STATUS + "!=? "
                + "OR " + Rest.ERROR_STATUS + " IS NULL)"; // skip items whose update failed

        String[] whereArgs = new String[] {ChangeType.NONE.toString(), ErrorStatus.FAILED.toString()};

        if(dataType != null) {
            where += " AND " + Rest.DATA_TYPE + "=?";
            // The data type argument goes last to match the appended "AND data_type=?".
            whereArgs = new String[] {whereArgs[0], whereArgs[1], dataType.toString()};
        }

        String[] columns = new String[] {Rest.ITEM_ID};
        String sortOrder = Rest.SORT;

        //Create cursor
        Cursor c = mDB.query(REST_TABLE_NAME, columns, where, whereArgs, null, null, sortOrder);
        int rowCount = c.getCount();

        // Null, not an empty array, when there are no pending changes.
        String[] ids = null;
        if (rowCount > 0) {
            ids = new String[rowCount];
            for (int i=0; i<rowCount; i++) {
                c.moveToPosition(i);

                ids[i] = c.getString(c.getColumnIndex(Rest.ITEM_ID));
            }
        }

        c.close();
        return ids;
    }

    /**
     * Column mappings on the REST database
     */
    public static final class Rest {
        // Cannot instantiate the class
        private Rest() { }

        /** ID column name */
        public static final String ITEM_ID = "id";
        /** Parent ID column name */
        public static final String PARENT_ID = "parent_id";
        /** Version column name */
        public static final String VERSION = "version";
        /** Change type column name */
        public static final String CHANGE_TYPE = "change_type";
        /** Change data column name */
        public static final String CHANGE_DATA = "change_data";
        /** Sort column name */
        public static final String SORT = "sort";
        /** Last time data last modified locally column */
        public static final String LAST_LOCAL_UPDATE = "last_local_update";
        /** Data type column name */
        public static final String DATA_TYPE = "data_type";
        /** Data column name */
        public static final String DATA = "data";
        /** Status code column name */
        public static final String STATUS_CODE = "status_code";
        /** Error status column name */
        public static final String ERROR_STATUS = "error_status";
        /** Error message column name */
        public static final String ERROR_MESSAGE = "error_message";
    }
}
