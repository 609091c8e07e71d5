package com.cyrazo.androidtmobile.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cyrazo.androidtmobile.cache.ResourceState.ChangeType;
import com.cyrazo.androidtmobile.cache.ResourceState.CoziDataType;
import com.cyrazo.androidtmobile.cache.ResourceState.ErrorStatus;
import com.cyrazo.androidtmobile.util.LogUtils;
import com.cyrazo.androidtmobile.util.StringUtils;

import java.util.LinkedList;
import java.util.List;

/**
 *  This is the database class used for caching data fetched from the server.
 */
class TransactionDB {

  /** Name of the table used for storing the data */
  private static final String REST_TABLE_NAME = "rest_data";
  
  /** The database helper class */
  private DatabaseHelper mOpenHelper;
  
  /** The database name */
  private static final String DATABASE_NAME = "cozi_rest.db";
  
  /** The database version -- to delete if there is a schema change */
  private static final int DATABASE_VERSION = 11;
  
  /** The database, used here for quick access */
  private SQLiteDatabase mDB;
  
  /** The application's context */
  private Context mContext;

  /**
   * Method Constructor.
   * 
   * @param context
   *          of the parent.
   */
  public TransactionDB(Context context) {
    mContext = context;
    mOpenHelper = new DatabaseHelper(mContext);
    // The database is opened once here. On first open or after a version change, this call runs
    // onCreate or onUpgrade.
    mDB = mOpenHelper.getWritableDatabase();
  }
  
  /**
   * Start a sqlite transaction
   */
  public void beginTransaction() {
    mDB.beginTransaction();
  }
  
  /**
   * Ends a sqlite transaction
   */
  public void endTransaction() {
    mDB.endTransaction();
  }

  /**
   * Marks the current sqlite transaction as successful
   */
  public void setTransactionSuccessful() {
    mDB.setTransactionSuccessful();
  }

  /**
   * Clear all contents from database
   */
  public void clearAll() {
    // Removes every row but keeps the table.
    mDB.execSQL("DELETE FROM " + REST_TABLE_NAME);
  }
  
  /**
   * Inserts or replaces a row

   * @param values
   *          the values to be inserted.
   * @return the row id, or -1 on error.
   */
  public long replaceRow(ContentValues values) {
    // ITEM_ID is the primary key, so a row with the same id is deleted and the new one inserted.
    // Columns not in values end up NULL. Returns -1 on error.
    long rst = mDB.replace(REST_TABLE_NAME, Rest.ITEM_ID, values);
    return rst;
  }

  /**
   * Updates a row
   * 
   * @param values
   *          the values to be updated.
   * @return the number of rows affected.
   */
  public long updateRow(ContentValues values, String id) {
    String where = Rest.ITEM_ID + "=?";
    String[] selectionArgs = { id };
    // Returns 0 when no row has this id.
    long rst = mDB.update(REST_TABLE_NAME, values, where, selectionArgs);
    return rst;

  }
  
  /**
  *
  * Deletes a row based off a column and value 
  * @param columnToMatch The column of the item to match
  * @param id
  *          the id of the row item.
  * @return the number of rows affected.
  */

  protected long deleteRowInternal(String columnToMatch, String id) {
    long rst;
    // The column name is concatenated into the SQL, so it must be one of the Rest constants. Only
    // the value is bound as an argument.
    String where = columnToMatch + "=?";
    String[] selectionArgs = { id };
    rst = mDB.delete(REST_TABLE_NAME, where, selectionArgs);
    return rst;
  }
  
  /**
   * Method deleteRow.
   * 
   * @param id
   *          the id of the row item.
   * @return the number of rows affected.
   */
  public long deleteRow(String id) {
    return deleteRowInternal(Rest.ITEM_ID, id);
  }

  /**
   * Method deleteChildRows.
   * 
   * @param id
   *          Parent ID
   * @return the number of rows affected.
   */
  public long deleteChildRows(String id) {
    return deleteRowInternal(Rest.PARENT_ID, id);
  }
  
  /**
   * Gets the stored change type of an item.
   * 
   * @param itemId The id of the item
   * @return The change type, or null if the item is not stored
   */
  public String getChangeTypeString(String itemId) {
    String where = Rest.ITEM_ID + "=?";
    String[] selectionArgs = { itemId };
    String[] columns = { Rest.CHANGE_TYPE };
    Cursor c = null;
    String changeType = null;
    // ITEM_ID is the primary key, so the query returns at most one row.
    c = mDB.query(REST_TABLE_NAME, columns, where, selectionArgs, null, null, 
                  null);
    if (c.moveToFirst()) {
      changeType = c.getString(0);
    }
    c.close();
    return changeType;
  }

  /**
   * Removes all entries from the database belonging to a given data type
   * @param dataType The data type of the items to be deleted
   */
  public void deleteAll(CoziDataType dataType) {
    String where = Rest.DATA_TYPE + "=?";
    String[] selectionArgs = { dataType.toString() };
    mDB.delete(REST_TABLE_NAME, where, selectionArgs);
  }
  
  /**
   * Fetches all rows from the database based off a column :: value criteria 
   * @param columnToMatch The column of the item to match
   * @param match The value of the column to match
   * @param descendingSort True for descending, otherwise false for ascending
   * @return The resource row based on the column and the matched id 
   */
  protected Cursor getResourceRowsInternal(String columnToMatch,
      String match, boolean descendingSort) {
    String where = columnToMatch + "=?";
    String[] selectionArgs = { match };
    String[] columns = { Rest.ITEM_ID, Rest.CHANGE_TYPE, Rest.CHANGE_DATA, 
        Rest.SORT, Rest.DATA_TYPE, Rest.DATA, Rest.LAST_LOCAL_UPDATE,
        Rest.PARENT_ID, Rest.STATUS_CODE, Rest.ERROR_STATUS,
        Rest.ERROR_MESSAGE };
    // Rows with equal sort values come back in no defined order.
    String sort = Rest.SORT + (descendingSort ? " DESC" : "");
    Cursor c = mDB
        .query(REST_TABLE_NAME, columns, where, selectionArgs, null, null, sort);
    return c;
  }
  
  /**
   * Fetches a row from the database based off the id
   * @param id The value of the item id
   * @return The resource row based on the id
   */
  public Cursor getResourceRow(String id) {
    return getResourceRowsInternal(Rest.ITEM_ID, id, false);
  }
  
  /**
   * Fetches all child rows from the database based off the parent id
   * @param parentId The parent id of the items
   * @return The resource rows of the child items
   */
  public Cursor getChildResourceRows(String parentId) {
    return getResourceRowsInternal(Rest.PARENT_ID, parentId, false);
  }
  
  /**
   * Fetches all entries from the database based off the specified datatype
   * @param dataType The data type
   * @param applySort True for descending sort on the SORT column,
   *          false for ascending
   * @return The resource rows of the data type
   */
  public Cursor getDataTypeResourceRows(CoziDataType dataType, 
      boolean applySort) {
    return getResourceRowsInternal(Rest.DATA_TYPE, dataType.toString(), 
        applySort);
  }
  
  /**
   * Fetches all entries from the database that are in FAILED or RETRY state
   * @param dataType The data type of items that need to be filtered
   * @return The resource rows for the failed items
   */
  public Cursor getUpdateErrorRows(CoziDataType[] dataType) {
    // For data types {A, B}, this builds "(error_status=? OR error_status=?) AND (data_type=? OR
    // data_type=?)" with arguments FAILED, RETRY, A, B. The placeholders and whereArgs must stay
    // in the same order. A null or empty array applies no data type filter.
    StringBuilder whereClube = new StringBuilder();
    whereClube.append("(" + Rest.ERROR_STATUS + "=? OR " +
    	Rest.ERROR_STATUS + "=?)");
    List<String> whereArgs = new LinkedList<String>();
    whereArgs.add(ErrorStatus.FAILED.toString());
    whereArgs.add(ErrorStatus.RETRY.toString());
    
    if (dataType != null && dataType.length > 0) {
      whereClube.append(" AND ");
      whereClube.append("(");
      for (int i = 0; i < dataType.length; i++) {
        if (i != 0) {
          whereClube.append(" OR ");
        }
        whereClube.append(Rest.DATA_TYPE + "=?");
        whereArgs.add(dataType[i].toString());
      }
      whereClube.append(")");
    }
    String[] columns = { Rest.ITEM_ID, Rest.CHANGE_TYPE, Rest.DATA_TYPE, 
        Rest.STATUS_CODE, Rest.ERROR_STATUS, Rest.ERROR_MESSAGE };
    String sort = Rest.SORT;
    Cursor c = mDB.query(REST_TABLE_NAME, columns, whereClube.toString(),
           whereArgs.toArray(new String[whereArgs.size()]), null, null, sort);
    return c;
  }
  
  /**
   * Returns IDs of all resources matching the sepcificed columnToMatch = 
   * match critera in the cache.
   * @param columnToMatch The name of the column to match.
   * @param match The string match criteria.
   * @return The resource ids
   */
  public List<String> getResourceIds(String columnToMatch,
      String match) {
    String where = columnToMatch + "=?";
    String[] selectionArgs = { match };
    String[] columns = { Rest.ITEM_ID };
    String sort = Rest.SORT;
    Cursor c = mDB
        .query(REST_TABLE_NAME, columns, where, selectionArgs, null, null, sort);
    int rowCount = c.getCount();
    List<String> ids = new LinkedList<String>();
    if (rowCount > 0) {
      for (int i = 0; i < rowCount; i++) {
        c.moveToPosition(i);
        ids.add(c.getString(c.getColumnIndex(Rest.ITEM_ID)));
      }
    }
    c.close();
    return ids;
  }
  
  /**
   * Used to return only change type and error status from database.
   * Used expressly when clearing error status.
   *
   */
  public class DBErrorStatus {
    public ChangeType mChangeType = null;
    public ErrorStatus mErrorStatus = null;    
  }
  
  /**
   * Gets the change type and error status of an item.
   * 
   * @param id The id of the item
   * @return The change type and error status, null fields if not found
   */
  public DBErrorStatus getErrorStatus(String id) {
    String where = Rest.ITEM_ID + "=?";
    String[] selectionArgs = { id };
    String[] columns = { Rest.CHANGE_TYPE, Rest.ERROR_STATUS };
    DBErrorStatus dbErrorStatus = new DBErrorStatus();
    Cursor c = mDB.query(REST_TABLE_NAME, columns, where, selectionArgs, null,
                         null, null);
    if (c.moveToFirst()) {
      // mErrorStatus stays null when the column is NULL or empty.
      dbErrorStatus.mChangeType = ChangeType.valueOf(c.getString(0));
      String status = c.getString(1);
      if (!StringUtils.isNullOrEmpty(status)) {
        dbErrorStatus.mErrorStatus = ErrorStatus.valueOf(status);
      }
    }
    c.close();
    return dbErrorStatus;
  }
  
  /**
   * Returns an array of resource IDs with change_type != NONE and 
   * error_status != FAILED. These represent resources with locally 
   * pending changes.
   */
  public String[] getLocalChanges(CoziDataType dataType) {
    // In SQL, NULL != 'FAILED' is not true. The IS NULL check is what includes rows that have
    // never had an error status, such as rows written by replaceRow. Rows whose change type is
    // NULL are left out.
    String where = Rest.CHANGE_TYPE + "!=? AND (" + Rest.ERROR_STATUS 
            + "!=? OR " + Rest.ERROR_STATUS + " IS NULL)";
    String[] selectionArgs = { ChangeType.NONE.toString(), ErrorStatus.FAILED.toString()};
    if (dataType != null) {
      where += " AND " + Rest.DATA_TYPE + "=?";
      // The data type argument goes last to match the order of the placeholders.
      selectionArgs = new String[] {selectionArgs[0], selectionArgs[1], dataType.toString()};
    }
    String[] columns = { Rest.ITEM_ID };
    String sort = Rest.SORT;
    Cursor c = mDB
        .query(REST_TABLE_NAME, columns, where, selectionArgs, null, null, sort);
    int rowCount = c.getCount();
    String[] localChangeIds = null;
    if (rowCount > 0) {
      localChangeIds = new String[rowCount];
      for (int i = 0; i < rowCount; i++) {
        c.moveToPosition(i);
        localChangeIds[i] = c.getString(c.getColumnIndex(Rest.ITEM_ID));
      }
    }
    c.close();
    return localChangeIds;
  }
  
  /**
   * This class creates the database.
   * 
   */
  private static class DatabaseHelper extends SQLiteOpenHelper {
    private Context mContext;

    /**
     * Method DatabaseHelper.
     */
    DatabaseHelper(Context context) {
      // Raising DATABASE_VERSION makes the next open call onUpgrade.
      super(context, DATABASE_NAME, null, DATABASE_VERSION);
      mContext = context;
    }

    /**
     * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.
     *      database.sqlite.SQLiteDatabase)
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
      // The primary key on ITEM_ID is what lets replaceRow overwrite an existing item.
      db
          .execSQL("CREATE TABLE " 
              + REST_TABLE_NAME + " ("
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
     * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.
     *      database.sqlite.SQLiteDatabase, int, int)
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      LogUtils.w(mContext, "Processor", "Upgrading database from version "
          + oldVersion + " to " + newVersion
          + ", which will destroy all old data");
      // Every upgrade drops all cached rows, including pending local changes, and recreates the
      // table.
      db.execSQL("DROP TABLE IF EXISTS " + REST_TABLE_NAME);
      // the data is dropped, so all loaded data flags have to be reset
      TransactionCache.clearLoadedDataFlags(mContext);
      onCreate(db);
    }
  }

  /**
   * This class implements the DB columns for the table.
   * 
   */
  public static final class Rest {

    /**
     * onCreate builds the schema from these names, so renaming one needs a DATABASE_VERSION
     * change.
     */
    public static final String ITEM_ID = "id";

    public static final String PARENT_ID = "parent_id";
    
    public static final String VERSION = "version";

    public static final String CHANGE_TYPE = "change_type";

    public static final String CHANGE_DATA = "change_data";

    public static final String SORT = "sort";
    
    public static final String LAST_LOCAL_UPDATE = "last_local_update";

    public static final String DATA_TYPE = "data_type";
    
    public static final String DATA = "data";
    
    /* Update error status fields */

    public static final String STATUS_CODE = "status_code";
    
    public static final String ERROR_STATUS = "error_status";
    
    public static final String ERROR_MESSAGE = "error_message";

    /**
     * Not instantiable.
     */
    private Rest() {
      super();
    }
  }

}
