package com.cyrazo.androidsony.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cyrazo.androidsony.cache.ResourceState.ChangeType;
import com.cyrazo.androidsony.cache.ResourceState.CoziDataType;
import com.cyrazo.androidsony.cache.ResourceState.ErrorStatus;
import com.cyrazo.androidsony.util.LogUtils;
import com.cyrazo.androidsony.util.StringUtils;

import java.util.LinkedList;
import java.util.List;

/**
 * Backend database management for storing resources locally on the device.
 */
class TransactionDB {
    /**
     * Everything lives in the single rest_data table, one row per resource, keyed by id.
     */
    private static final String DATABASE_NAME = "cozi_rest.db";
    /**
     * Raising this number runs onUpgrade, which drops every row, including unsynced local changes.
     */
    private static final int DATABASE_VERSION = 11;
    private static final String REST_TABLE_NAME = "rest_data";

    private DatabaseHelper mOpenHelper;
    private Context mContext;
    private SQLiteDatabase mDB;
    
    public TransactionDB( Context context ) {
        mContext = context;
        mOpenHelper = new DatabaseHelper( mContext );
        // The writable database is opened once and held for the object's lifetime. The first open
        // creates or upgrades the schema.
        mDB = mOpenHelper.getWritableDatabase();
    }
    
    /**
     * Used to make updates faster in a batch.
     */
    public void beginTransaction() {
        // Changes are committed only if setTransactionSuccessful is called before the matching
        // endTransaction. Otherwise they are rolled back.
        mDB.beginTransaction();
    }

    public void endTransaction() {
        mDB.endTransaction();
    }

    public void setTransactionSuccessful() {
        mDB.setTransactionSuccessful();
    }

    /**
     * Deletes all data from the database.
     */
    public void clearAll() {
        // Removes every row, including pending local changes. The table itself is kept.
        final String DELETE_CMD = "DELETE FROM rest_data";
        mDB.execSQL(DELETE_CMD);
    }
    
    /**
     * Helper for storing a row in the local database.
     * 
     * @param values
     *            the column values of the row
     * @return the replaced row id
     */
    public long replaceRow(ContentValues values) {
        // This is SQLite INSERT OR REPLACE: a row with the same primary key is deleted first, and
        // columns missing from values become NULL. It returns the new row id, or -1 on error.
        return mDB.replace("rest_data", Rest.ITEM_ID, values);
    }

    /**
     * Updates a subset of values of a row
     * 
     * @param values
     *            the content values
     * @param id
     *            the id of the item to update
     * @return the rows updated
     */
    public long updateRow(ContentValues values, String id) {
        String whereClause = Rest.ITEM_ID + "=?";
        String[] whereArgs = { id };

        // Returns the number of rows changed. This is 0 when no row has the id.
        return mDB.update("rest_data", values, whereClause, whereArgs);
    }
    
    /**
     * Helper call to delete rows.
     * 
     * @param columnToMatch
     *            the column to match against
     * @param id
     *            the value to match
     * @return the delete result
     */
    protected long deleteRowInternal( String columnToMatch, String id ) {
        // columnToMatch goes straight into the SQL text, so it must be one of the Rest column
        // constants. Only the value is bound as an argument.
        String whereClause = columnToMatch + "=?";
        String[] whereArgs = { id };

        return mDB.delete( REST_TABLE_NAME, whereClause, whereArgs );
    }

    
    /**
     * Helper call to delete a row.
     * 
     * @param id
     *            the id of the row to delete
     * @return the delete result
     */
    public long deleteRow( String id ) {
        return deleteRowInternal( TransactionDB.Rest.ITEM_ID, id );
    }
    
    /**
     * Helper call to delete child rows.
     * 
     * @param id
     *            the parent id of the rows to delete
     * @return the delete result
     */
    public long deleteChildRows( String id ) {
        // Deletes only rows whose parent_id equals id. Grandchildren are not touched.
        return deleteRowInternal( TransactionDB.Rest.PARENT_ID, id );
    }
    
    /**
     * Helper call to get the stored change type of a row.
     * 
     * @param itemId
     *            the id of the item
     * @return the change type, or null if the row does not exist
     */
    public String getChangeTypeString(String itemId) {
        String whereClause = TransactionDB.Rest.ITEM_ID + "=?";
        String[] whereArgs = { itemId };

        String changeType = null;
        
        Cursor c = mDB.query( REST_TABLE_NAME, 
                new String[]{ TransactionDB.Rest.CHANGE_TYPE }, 
                whereClause, whereArgs, null, null, null );
        // id is the primary key, so at most one row matches.
        if( c.moveToFirst() == true ) {
            changeType = c.getString( 0 );
        }
        c.close();
        
        return changeType;
    }
    
    /**
     * Deletes all rows for this datatype
     * 
     * @param dataType
     */
    public void deleteAll( CoziDataType dataType ) {
        String whereClause = TransactionDB.Rest.DATA_TYPE + "=?";
        String[] whereArgs = { dataType.toString() };

        mDB.delete( REST_TABLE_NAME, whereClause, whereArgs );
    }


    /**
     * Returns the cursor for the rows matching columnToMatch == match.
     * 
     * Ordering is by Sort column
     * 
     * @param columnToMatch
     *            which column to search on for a match
     * @param match
     *            the string to search for
     * @param reverse
     *            true to sort in descending order
     * @return returns a cursor over the matching rows
     */
    protected Cursor getResourceRowsInternal( String columnToMatch, String match, boolean reverse ) {
        String whereClause = columnToMatch + "=?";
        String[] whereArgs = { match };

        // These are the columns parseResource reads. The version column is not included.
        Cursor cursor =
                mDB.query( "rest_data",
                        new String[] { "id", "change_type", "change_data", "sort", "data_type", "data",
                                    "last_local_update", "parent_id", "status_code", "error_status", "error_message"  },
                                    whereClause, whereArgs, null, null, reverse ? "sort DESC" : "sort" );

        return cursor;
    }
    
    /**
     * Returns the cursor for this local change.
     * 
     * Ordering is by Sort column
     * 
     * @return return the local change cursor.
     */
    public Cursor getResourceRow( String id ) {
        Cursor cursor = getResourceRowsInternal( Rest.ITEM_ID, id, false );
        return cursor;
    }
    
    /**
     * Returns the cursor for the rows with this parent id.
     * 
     * Ordering is by Sort column
     * 
     * @param parentId
     *            the parent id to search for
     * @return returns a cursor over the child rows
     */
    public Cursor getChildResourceRows( String parentId ) {
        Cursor cursor = getResourceRowsInternal( Rest.PARENT_ID, parentId, false );
        return cursor;
    }
    
    /**
     * Return all resource rows for this data type.
     * 
     * @param dataType
     * @return
     */
    public Cursor getDataTypeResourceRows( CoziDataType dataType, boolean reverse ) {
        return getResourceRowsInternal( Rest.DATA_TYPE, dataType.toString(), reverse );
    }

    /**
     * Return all failed or retrying rows, optionally restricted to the given data types.
     */
    public Cursor getUpdateErrorRows( CoziDataType[] dataType ) {
    	// Builds, for example, "(error_status=? OR error_status=?) AND (data_type=? OR
    	// data_type=?)" for two types. The parentheses are needed because AND binds tighter than
    	// OR. Arguments are added in placeholder order.
    	String whereClause = "";
        StringBuilder whereClauseSB = new StringBuilder();
    	
    	whereClauseSB.append( "(" );
    	whereClauseSB.append( Rest.ERROR_STATUS ).append( "=? OR " );
    	whereClauseSB.append( Rest.ERROR_STATUS ).append( "=?" );
    	whereClauseSB.append( ")" );

    	List<String> whereArgs = new LinkedList<String>();
    	
    	whereArgs.add( ErrorStatus.FAILED.toString() );
    	whereArgs.add( ErrorStatus.RETRY.toString() );
    	
    	// A null or empty array adds no data type filter.
    	if( dataType != null && dataType.length > 0 ) {
	    	whereClauseSB.append( " AND " );
	    	whereClauseSB.append( "(" );
	    	for( int i = 0; i < dataType.length; i++ ) {
	    		if( i != 0 ) {
	    			whereClauseSB.append( " OR " );
	    		}
	    		whereClauseSB.append( Rest.DATA_TYPE ).append( "=?" );
	    		whereArgs.add( dataType[i].toString() );
	    	}
	    	whereClauseSB.append( ")" );
    	}
    	
    	whereClause = whereClauseSB.toString();
    	
    	String[] columns = new String[] { Rest.ITEM_ID, Rest.CHANGE_TYPE, Rest.DATA_TYPE, Rest.STATUS_CODE, Rest.ERROR_STATUS, Rest.ERROR_MESSAGE };
    	String orderBy = Rest.SORT;

    	Cursor cursor = mDB.query( REST_TABLE_NAME, 
                                   columns,
                                   whereClause,
                                   whereArgs.toArray( new String[ whereArgs.size() ] ),
                                   null,
                                   null,
                                   orderBy );

        return cursor;
    }
    
    /**
     * Returns the resource ids matching columnToMatch == match.
     * 
     * Ordering is by Sort column
     * 
     * @param columnToMatch
     *            which column to search on for a match
     * @param match
     *            the string to search for
     * @return returns a list of ids
     */
    public List<String> getResourceIds( String columnToMatch, String match ) {
        String whereClause = columnToMatch + "=?";
        String[] whereArgs = { match };
        String[] columns = new String[] { Rest.ITEM_ID };
        String orderBy = Rest.SORT;

        Cursor cursor = mDB.query( REST_TABLE_NAME, 
                                   columns,
                                   whereClause,
                                   whereArgs,
                                   null,
                                   null,
                                   orderBy );

        int rowCount = cursor.getCount();
        List<String> ids = new LinkedList<String>(); 
        
        if( rowCount > 0 ) {
            for(int i = 0; i < rowCount; i++) {
                cursor.moveToPosition(i);
                ids.add( cursor.getString( cursor.getColumnIndex( Rest.ITEM_ID ) ) );
            }
        }
        cursor.close();

        return ids;
    }
    
    /**
     * Both fields stay null when no row has the id.
     */
    public class DBErrorStatus {
    	public ChangeType mChangeType = null;
    	public ErrorStatus mErrorStatus = null;
    }

    public DBErrorStatus getErrorStatus(String id) {
    	
        String whereClause = Rest.ITEM_ID + "=?";
        String[] whereArgs = { id };
        
        String[] columns = new String[] { Rest.CHANGE_TYPE, Rest.ERROR_STATUS };
        
        DBErrorStatus dbErrorStatus = new DBErrorStatus();
        
        Cursor c = mDB.query( REST_TABLE_NAME, 
                columns,
                whereClause,
                whereArgs,
                null,
                null,
                null );

        if( c.moveToFirst() == true ) {
        	// change_type must hold a ChangeType name, or valueOf throws.
        	dbErrorStatus.mChangeType = ChangeType.valueOf(c.getString(0));
        	String status = c.getString(1);
            if (!StringUtils.isNullOrEmpty(status)) {
            	dbErrorStatus.mErrorStatus = ErrorStatus.valueOf( status );
            }
        }
        c.close();
        
        return dbErrorStatus;
    }
    
    /**
     * @return an array of ids with local changes that need to be synced
     * @param dataType -- set type for which to retrieve resources that need to be updated
     */
    public String[] getLocalChanges(CoziDataType dataType) { 
    	// build select query
    	StringBuilder whereClauseSB = new StringBuilder();
    	// In SQL, != against NULL yields NULL, not true. The IS NULL branch is what keeps rows
    	// with no error status, such as those just written by replaceRow. Rows whose change_type
    	// is NULL are never returned.
    	whereClauseSB.append( Rest.CHANGE_TYPE ).append( "!=? AND ");
        whereClauseSB.append("(").append(Rest.ERROR_STATUS).append("!=? OR ").append(Rest.ERROR_STATUS).append(" IS NULL").append(")");
    	
    	String[] whereArgs = new String[] {ChangeType.NONE.toString(), ErrorStatus.FAILED.toString()};
    	if (dataType !=  null) {
    		whereClauseSB.append(" AND ");
    		whereClauseSB.append(Rest.DATA_TYPE).append("=?");
    		// The data type is appended as the third argument to match its placeholder.
    		whereArgs = new String[]{ whereArgs[0], whereArgs[1], dataType.toString()};
    	}
    	String whereClause = whereClauseSB.toString();

 
        String[] columns = new String[] { Rest.ITEM_ID };
        String orderBy = Rest.SORT;

        Cursor cursor = mDB.query( REST_TABLE_NAME, 
                                   columns,
                                   whereClause,
                                   whereArgs,
                                   null,
                                   null,
                                   orderBy );

        int rowCount = cursor.getCount();
        // Stays null, not an empty array, when no row matches.
        String ids[] = null; 
        
        if( rowCount > 0 ) {
            ids = new String[rowCount];
            
            for(int i = 0; i < rowCount; i++) {
                cursor.moveToPosition(i);
                ids[i] = cursor.getString( cursor.getColumnIndex( Rest.ITEM_ID ) );
            }
        }
        cursor.close();

        return ids;
    }

    /**
     * Database Helper Class.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        private Context mContext;
        
        /**
         * Constructor.
         * 
         * @param context
         */
        DatabaseHelper(Context context) {
            super( context, DATABASE_NAME, null, DATABASE_VERSION );
            mContext = context;
        }

        /**
         * Creates database table.
         * 
         * @param db
         *            SQLiteDatabase
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // The primary key on id is what makes replaceRow overwrite an existing resource
            // instead of adding a duplicate.
            db.execSQL( "CREATE TABLE rest_data ("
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
                    + Rest.ERROR_MESSAGE + " TEXT" + ");" );

        }

        /**
         * Upgrading database clears all the stored data.
         * 
         * It also clears the loaded data flags so it can be refilled.
         * 
         * @param db
         *            SQLiteDatabase
         * @param oldVersion
         *            Int
         * @param newVersion
         *            Int
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                int newVersion) {
            LogUtils.w(mContext, "Processor", "Upgrading database from version " + oldVersion + " to " + newVersion
                    + ", which will destroy all old data");
            // All rows are dropped, pending changes included. The loaded flags are then cleared so
            // hasLoadedData reports false and the data gets loaded again.
            db.execSQL("DROP TABLE IF EXISTS rest_data");
            TransactionCache.clearLoadedDataFlags(mContext);
            onCreate(db);
        }
    }

    /**
     * Resources table columns.
     */
    public static final class Rest {
        /**
         * Holds column name constants only; it cannot be instantiated.
         */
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
}
