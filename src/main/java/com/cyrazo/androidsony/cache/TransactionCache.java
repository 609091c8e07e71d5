package com.cyrazo.androidsony.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.cyrazo.androidsony.cache.ResourceState.ChangeType;
import com.cyrazo.androidsony.cache.ResourceState.CoziDataType;
import com.cyrazo.androidsony.cache.ResourceState.ErrorStatus;
import com.cyrazo.androidsony.data.UpdateError;
import com.cyrazo.androidsony.util.LogUtils;
import com.cyrazo.androidsony.util.PreferencesUtils;
import com.cyrazo.androidsony.util.StringUtils;

import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-memory LRU front for the rest_data rows in TransactionDB. A row whose change type is anything
 * but NONE is a local change that still has to be sent to the server.
 */
public class TransactionCache {

    private static final String LOG = "cache";

    private static TransactionCache mInstance = null;

    private Context mContext;

    protected TransactionDB mDB = null;

    private Map<String, ResourceState> mCache;

    /**
     * The most entries held in memory at once. Adding the 601st entry evicts the least recently
     * used one.
     */
    private static final int CACHE_MAX_SIZE = 600;

    /**
     * Create our singleton instance.
     */
    protected TransactionCache(Context context) {
        // The singleton keeps the application context, so it never holds on to the activity that
        // first created it.
        mContext = context.getApplicationContext();
        mDB = createNewTransactionDB();
        // The access-order flag (true) makes get() move an entry to the end. Eviction therefore
        // drops the least recently read entry, not the oldest inserted one. The synchronized
        // wrapper guards single calls only, not sequences of calls.
        mCache = Collections.synchronizedMap(new LinkedHashMap<String, ResourceState>(CACHE_MAX_SIZE, 0.75f, true) {
            private static final long serialVersionUID = -2766927273504768818L;

            // This runs after every put. Returning true removes the eldest entry, so the map never
            // grows past CACHE_MAX_SIZE.
            @Override protected boolean removeEldestEntry(Map.Entry<String, ResourceState> eldest) {
                return size() > CACHE_MAX_SIZE;
            }
        });
    }

    /**
     * Get the singleton instance of the cozi cache.
     * 
     * @param c
     *            the context
     * @return the singleton object.
     */
    public static final TransactionCache getInstance(Context c) {
        TransactionCache cache;
        // Only the first call uses the context argument. Every later call returns the existing
        // instance and ignores it.
        if (mInstance != null) {
            cache = mInstance;
        } else {
            cache = new TransactionCache(c);
            mInstance = cache;
        }
        return cache;
    }

    /**
     * Creates the backing database; subclasses may override this.
     */
    protected TransactionDB createNewTransactionDB() {
        return new TransactionDB(mContext);
    }

    /**
     * Erase all locally cached data and initialization information
     */
    public void clearCache() {
        // Rows go first, including unsynced local changes. Then memory and the loaded flags are
        // cleared, so hasLoadedData reports false for every type.
        mDB.clearAll();
        clearCacheOnly();
    }
    
    /**
     * Clear cache but don't clear the user's pending local changes
     */
    public void clearCacheOnly() {
        // Rows stay in the database. Clearing the loaded flags still makes hasLoadedData return
        // false until setHasLoadedData is called again.
        mCache.clear();
        clearLoadedDataFlags(mContext);
    }

    public static void clearLoadedDataFlags(Context context) {
        PreferencesUtils.clearPreferenceFile(context, PreferencesUtils.CoziPreferenceFile.TRANSACTION_CACHE);
    }

    /**
     * This should be called before a major processing block. This MUST be followed by a call to
     * endTransaction().
     */
    public void startTransaction() {
        // Calls must be paired. endTransaction always marks the block successful, so nothing done
        // between the two calls is rolled back by this pair.
        mDB.beginTransaction();
    }

    /**
     * End a major processing block. This marks the end of the block that started with startTransaction().
     */
    public void endTransaction() {
        mDB.setTransactionSuccessful();
        mDB.endTransaction();
    }

    public boolean hasLoadedData(CoziDataType dataType) {
        // Flags are keyed by the data type's enum name in the TRANSACTION_CACHE preference file. A
        // type never set reads as false.
        return PreferencesUtils.getBoolean(mContext, PreferencesUtils.CoziPreferenceFile.TRANSACTION_CACHE,
                dataType.toString(), false);
    }

    public void setHasLoadedData(CoziDataType dataType, boolean hasLoaded) {
        PreferencesUtils.putBoolean(mContext, PreferencesUtils.CoziPreferenceFile.TRANSACTION_CACHE,
                dataType.toString(), hasLoaded);
    }

    /**
     * Store the total Journal post count
     *
     * @param count
     */
    public void setTotalJournalPostCount(int count) {
        PreferencesUtils.putInt(mContext, PreferencesUtils.CoziPreference.TRANSACTION_CACHE_JOURNAL_COUNT, count);
    }

    /**
     * Retrieve the total Journal post count
     *
     * Returns -1 if setTotalJournalPostCount has not been previously called.
     *
     * @return
     */
    public int getTotalJournalPostCount() {
        return PreferencesUtils.getInt(mContext,
                                       PreferencesUtils.CoziPreference.TRANSACTION_CACHE_JOURNAL_COUNT,
                                       -1);
    }

    /**
     * Retrieve if a purchase is in progress.
     */
    public boolean isPurchasePending() {
        return PreferencesUtils.getBoolean(mContext, PreferencesUtils.CoziPreference.TRANSACTION_CACHE_PURCHASE_PENDING,
                false);
    }

    /**
     * Store if a purchase is in progress.
     * 
     * @param purchasePending
     */
    public void setIsPurchasePending(boolean purchasePending) {
        PreferencesUtils.putBoolean(mContext, PreferencesUtils.CoziPreference.TRANSACTION_CACHE_PURCHASE_PENDING,
                purchasePending);
    }

    /**
     * Modifies a resource. The update is stored in the reasource database, with the necessary bookkeeping information
     * to replay it. An UPDATE of a resource whose stored change is still a CREATE is kept as a CREATE.
     * 
     * @param update
     *            The resource to update in the database.
     */
    public void updateResource( ResourceState update ) {
        // An UPDATE on a row still marked CREATE keeps CREATE, so the pending change still replays
        // as a create.
        String newChangeTypeString = update.mChangeType.toString();
        String oldChangeTypeString = mDB.getChangeTypeString( update.mId );
        if( oldChangeTypeString != null ) {
            if( ChangeType.CREATE.toString().equals( oldChangeTypeString ) && ChangeType.UPDATE.equals( update.mChangeType ) ) {
                // update of a newly created resource
                newChangeTypeString = ChangeType.CREATE.toString();
            }
        }

        // The memory copy is dropped before the write, so the next getResource rereads the new
        // row.
        mCache.remove( update.mId );

        ContentValues values = new ContentValues();
        values.put( TransactionDB.Rest.ITEM_ID, update.mId);
        values.put( TransactionDB.Rest.PARENT_ID, update.mParentId);
        values.put( TransactionDB.Rest.CHANGE_TYPE, newChangeTypeString );

        // Params are stored as a JSON object of strings. A null or empty map is stored as SQL
        // NULL, which parseResource reads back as no params.
        if( update.getParams() != null && update.getParams().size() > 0 ) {
            JSONObject jsonObject = new JSONObject();
            Map<String, String> p = update.getParams();
            Iterator<Map.Entry<String, String>> iter = p.entrySet().iterator();
            while( iter.hasNext() ) {
                Map.Entry<String, String> e = iter.next();
                try {
                    jsonObject.put( e.getKey(), e.getValue() );
                } catch (JSONException e1) {
                    // A failed put is logged and skips that single entry. The remaining params are
                    // still stored.
                    LogUtils.log( LOG, "Error storing resource update params", e1 );
                }
            }
            values.put( TransactionDB.Rest.CHANGE_DATA, jsonObject.toString() );
        } else {
            values.put( TransactionDB.Rest.CHANGE_DATA, (String)null );
        }

        values.put( TransactionDB.Rest.SORT, update.getSort() );
        // serverUpdateComplete compares this timestamp to tell whether the resource was edited
        // again after it was sent.
        values.put( TransactionDB.Rest.LAST_LOCAL_UPDATE, System.currentTimeMillis() );
        values.put( TransactionDB.Rest.DATA_TYPE, update.mDataType.toString() );
        values.put( TransactionDB.Rest.DATA, update.mJson);

        // replace deletes any row with the same id and inserts a new one. status_code,
        // error_status and error_message are not set here, so they end up NULL, and any earlier
        // error on this id is cleared.
        long result = mDB.replaceRow( values );
        if( result == -1 ) {
            // TODO: Handle update errors
        }
    }
    
    /**
     * A missing row, or a row marked NONE, counts as having no local changes.
     */
    protected boolean checkLocalChanges( String id ) {
        String changeTypeString = mDB.getChangeTypeString( id );
        return changeTypeString != null 
                && !ChangeType.NONE.toString().equals( changeTypeString );
    }
    
    /**
     * Applies server data only when nothing is pending locally, and returns true only when it
     * wrote the row. Pending local edits win, and in that case the server copy is not stored.
     */
    public boolean updateIfNoLocalChanges( ResourceState update ) {
        boolean success = false;
        
        if( checkLocalChanges( update.mId ) ) {
            // If the change type is create, we must update the change type to an update
            String oldChangeTypeString = mDB.getChangeTypeString( update.mId );
            if( oldChangeTypeString != null ) {
                if( ChangeType.CREATE.toString().equals( oldChangeTypeString ) ) {
                    ContentValues values = new ContentValues();
                    values.put( TransactionDB.Rest.CHANGE_TYPE, ChangeType.UPDATE.toString() );
                    mDB.updateRow(values, update.mId);
                    mCache.remove( update.mId );
                }
            }
        } else {
            mCache.remove( update.mId );
    
            ContentValues values = new ContentValues();
            values.put( TransactionDB.Rest.ITEM_ID, update.mId);
            values.put( TransactionDB.Rest.PARENT_ID, update.mParentId);
            // Stored as NONE, because the row now matches the server copy.
            values.put( TransactionDB.Rest.CHANGE_TYPE, ChangeType.NONE.toString() );

            if( update.getParams() != null && update.getParams().size() > 0 ) {
                JSONObject p = new JSONObject();
                Iterator<Map.Entry<String,String>> iter = update.getParams().entrySet().iterator();
                while( iter.hasNext() ) {
                    Map.Entry<String,String> e = iter.next();
                    try {
                        p.put( e.getKey(), e.getValue() );
                    } catch (JSONException e1) {
                        LogUtils.log( LOG, "Error storing resource update prams", e1 );
                    }
                }
                values.put( TransactionDB.Rest.CHANGE_DATA, p.toString() );
            } else {
                values.put( TransactionDB.Rest.CHANGE_DATA, (String)null );
            }

            values.put( TransactionDB.Rest.SORT, update.getSort() );
            values.put( TransactionDB.Rest.LAST_LOCAL_UPDATE, System.currentTimeMillis() );
            values.put( TransactionDB.Rest.DATA_TYPE, update.mDataType.toString() );
            values.put( TransactionDB.Rest.DATA, update.mJson.toString() );

            long result = mDB.replaceRow( values );
            if( result == -1 ) {
                // TODO: Handle update errors
            }

            success = true;
        }
        
        return success;
    }
    
    public void deleteAll( CoziDataType dataType ) {
        mDB.deleteAll( dataType );
        // The whole memory cache is cleared, because its entries are not indexed by data type.
        mCache.clear();
    }

    /**
     * Deletes a resource if it has no pending local changes.
     * 
     * @param id
     *            the id of the resource
     * @param deleteChildren
     *            true if child rows should be deleted too, false if only the resource itself should be
     *            deleted. This is only neccessary for tree hierarchies. Other data types can pass false.
     */
    public void deleteIfNoLocalChanges( String id, boolean deleteChildren ) {
        // Rows with pending local changes are kept so they can still be synced.
        if( checkLocalChanges( id ) == false ) {
            if( deleteChildren ) {
                // Child ids are not known here, so the whole memory cache is dropped instead of
                // individual entries.
                mCache.clear();
            } else {
                mCache.remove( id );
            }
            
            long result = mDB.deleteRow( id );
            if( result == -1 ) {
                // TODO: Handle update errors
            }
    
            if( deleteChildren ) {
                mDB.deleteChildRows( id );
            }
        }
    }
    
    /**
     * Update the order of the lists
     * 
     * @param ids The ids to be updated
     */
    public void updateListsOrder( String [] ids ) {
        if (ids != null) {
            // All sort updates run in one database transaction. The sort value becomes the array
            // index; for example, {"a", "b"} gives a sort 0 and b sort 1.
            mDB.beginTransaction();
            try {
                for (int i = 0; i < ids.length; i++) {
                    ContentValues values = new ContentValues();
                    values.put(TransactionDB.Rest.SORT, i);
                    mDB.updateRow(values, ids[i]);
                    mCache.remove(ids[i]);
                }
                
                mDB.setTransactionSuccessful();
            } finally {
                // This sits in finally, so if updateRow throws, setTransactionSuccessful is
                // skipped and every sort change in the batch is rolled back.
                mDB.endTransaction();
            }
         }
    }

    /**
     * Helper to parse a resource out of the database into the {@link ResourceState} format.
     * 
     * @param c
     *            the cursor to get data from
     * @return the parsed rest resource
     */
    private ResourceState parseResource( Cursor c ) {
        ResourceState item = new ResourceState(c.getString(c.getColumnIndex(TransactionDB.Rest.ITEM_ID)));
        // valueOf throws IllegalArgumentException when the column holds a name that is not an enum
        // constant.
        item.mChangeType = ChangeType.valueOf(c.getString(c.getColumnIndex(TransactionDB.Rest.CHANGE_TYPE)));
        String cd = c.getString(c.getColumnIndex(TransactionDB.Rest.CHANGE_DATA));
        if( cd != null && !"".equals(cd) ) {
            try {
                JSONObject jo = new JSONObject(cd);
                Map<String, String> params = new HashMap<String, String>();
                Iterator<String> iter = jo.keys();
                while( iter.hasNext() ) {
                    String key = iter.next();
                    params.put(key, jo.getString(key));
                }
                item.mParams = params;
            } catch (JSONException e) {
                LogUtils.log( LOG, "Error retrieving resource update prams", e );
            }
        }
        item.mSort = c.getLong(c.getColumnIndex(TransactionDB.Rest.SORT));
        item.mDataType = CoziDataType.valueOf(c.getString(c.getColumnIndex(TransactionDB.Rest.DATA_TYPE)));
        item.mJson = c.getString(c.getColumnIndex(TransactionDB.Rest.DATA));
        item.mLastLocalChange =c.getLong(c.getColumnIndex(TransactionDB.Rest.LAST_LOCAL_UPDATE));
        item.mParentId = c.getString(c.getColumnIndex(TransactionDB.Rest.PARENT_ID));
        item.mStatusCode = c.getInt(c.getColumnIndex(TransactionDB.Rest.STATUS_CODE));
        String status = c.getString(c.getColumnIndex(TransactionDB.Rest.ERROR_STATUS));
        // An empty or NULL error_status, as left by replaceRow, is read as SUCCESS.
        if (!StringUtils.isNullOrEmpty(status)) {
        	item.mErrorStatus = ErrorStatus.valueOf(status );
        } else {
        	item.mErrorStatus = ErrorStatus.SUCCESS;
        }
        
        item.mErrorMsg = c.getString(c.getColumnIndex(TransactionDB.Rest.ERROR_MESSAGE));
        return item;
    }
    
    public ResourceState getResource( String id ) {
        // On a miss the row is read and the result is put in the cache. When no row exists the
        // item stays null, so a later call queries the database again.
        ResourceState item = mCache.get( id );
        
        if( item == null ) {
            Cursor c = mDB.getResourceRow( id );
            if( c.moveToFirst() == true ) {
                item = parseResource( c );
            }
            c.close();
            mCache.put( id, item );
        }

        return item;
    }
    
    /**
     * @param ds array of datatypes of resources to search for (null = all)
     * @return a list of all the resources that failed to update to the server
     */
    public List<UpdateError> getUpdateErrors(CoziDataType[] ds) {
        // Only rows marked FAILED or RETRY are returned, so error_status is never empty here. The
        // result is an empty list, never null, when no row matches.
        Cursor c = mDB.getUpdateErrorRows( ds );
        int rowCount = c.getCount();
        
        List<UpdateError> updateErrors = new LinkedList<UpdateError>(); 
        
        if( rowCount > 0 ) {
            for(int i = 0; i < rowCount; i++) {
	            c.moveToPosition(i);
	            String itemId = c.getString(c.getColumnIndex(TransactionDB.Rest.ITEM_ID));
	            ChangeType changeType = ChangeType.valueOf(c.getString(c.getColumnIndex(TransactionDB.Rest.CHANGE_TYPE)));
	            CoziDataType itemType = CoziDataType.valueOf(c.getString(c.getColumnIndex(TransactionDB.Rest.DATA_TYPE)));
	            int statusCode = c.getInt(c.getColumnIndex(TransactionDB.Rest.STATUS_CODE));
	            ErrorStatus errorStatus = ErrorStatus.valueOf(c.getString(c.getColumnIndex(TransactionDB.Rest.ERROR_STATUS)));
	            String errorMsg = c.getString(c.getColumnIndex(TransactionDB.Rest.ERROR_MESSAGE));	            
	            updateErrors.add( new UpdateError(itemId, itemType, changeType, errorStatus, statusCode, errorMsg));
            }
        }
        
        c.close();

        return updateErrors;
    }
    
    public void clearFailedErrorStatus(CoziDataType[] ds) {
    	// A null ds means errors of every data type.
    	List<UpdateError> errors = getUpdateErrors(ds);
    	if (errors != null) {
    		for(UpdateError ue : errors) {
    			clearFailedErrorStatus(ue.getId());
    		}
    	}
    }
    
    /**
     * A FAILED CREATE is deleted, because the resource never reached the server. Any other FAILED
     * change is marked synced (200, SUCCESS, NONE), which discards the local edit. A RETRY row
     * becomes USER_NOTIFIED and stays pending, because getLocalChanges excludes only FAILED rows.
     */
    private void clearFailedErrorStatus(String id) {
        mCache.remove( id );
        TransactionDB.DBErrorStatus dbErrorStatus = mDB.getErrorStatus(id);
        // mErrorStatus is null when the row is missing or its status is empty. Calling equals on
        // the constant avoids a NullPointerException.
        if (ErrorStatus.FAILED.equals(dbErrorStatus.mErrorStatus)) {
	        if (ChangeType.CREATE.equals(dbErrorStatus.mChangeType)) {
	            // delete it if it's a create
	        	mDB.deleteRow(id);
	        } else {
	        	// clear it like we successfully updated it
	            ContentValues values = new ContentValues();
	            values.put(TransactionDB.Rest.STATUS_CODE, HttpURLConnection.HTTP_OK);
	            values.put(TransactionDB.Rest.ERROR_STATUS, ErrorStatus.SUCCESS.toString());
	            values.put(TransactionDB.Rest.ERROR_MESSAGE, "");
	            values.put(TransactionDB.Rest.CHANGE_TYPE, ChangeType.NONE.toString());
	            mDB.updateRow(values, id);
	        }
        } else if (ErrorStatus.RETRY.equals(dbErrorStatus.mErrorStatus)) {
        	ContentValues values = new ContentValues();
            values.put(TransactionDB.Rest.ERROR_STATUS, ErrorStatus.USER_NOTIFIED.toString());
            mDB.updateRow(values, id);        	
        }        
    }
    
    /**
     * Retrieves all child resources of this parent. Calling this method is expensive do not use
     * this unless you really need it.
     * 
     * @param parentId
     *            the parent id to filter for
     * @return all child resources sorted by sort field, or null if there are none
     */
    public ResourceState[] getAllChildren( String parentId ) {
        Cursor cursor = mDB.getChildResourceRows( parentId );

        ResourceState[] resources = parseAllResources( cursor, cursor.getCount(), 0 );
        
        cursor.close();

        return resources;
    }

    /**
     * Retrieves all resources for this dataType Calling this method is expensive do not use
     * this unless you really need it.
     * 
     * @param dataType
     *            the datatype to filter for
     * @return all resources of this type sorted by sort field, or null if there are none
     */
    public ResourceState[] getAllResources( CoziDataType dataType ) {
        Cursor cursor = mDB.getDataTypeResourceRows( dataType, false );
        
        ResourceState[] resources = parseAllResources( cursor, cursor.getCount(), 0 );
        
        cursor.close();

        return resources;
    }

	/**
	 * Reads rowCount consecutive rows starting at cursor position startIndex. Returns null when
	 * rowCount is 0. startIndex + rowCount must not exceed the cursor's row count.
	 */
	protected ResourceState[] parseAllResources(Cursor cursor, int rowCount, int startIndex) {
		ResourceState[] resources = null;

        if( rowCount > 0 ) {
            resources = new ResourceState[rowCount];

            for(int i = 0; i < rowCount; i++) {
                cursor.moveToPosition(i + startIndex);
                resources[i] = parseResource(cursor);
            }
        }
		return resources;
	}

    /**
     * Retrieves a subset of resources of the given type, in descending sort order.
     * 
     * @param dataType
     *            the data type to find
     * @param offset
     *            the index of the first item to return
     * @param numItems
     *            the maximum number of items to return
     * @return the requested items, or null if offset is past the end
     */
     public ResourceState[] getResources(CoziDataType dataType, int offset, int numItems) {
        // Rows come in descending sort order, so offset counts from the highest sort value.
        Cursor cursor = mDB.getDataTypeResourceRows( dataType, true );

        int rowCount = cursor.getCount();
        ResourceState[] rs = null;
        
        if (rowCount > offset) {
        	// we need to return less than the requested number of items
            // if there are fewer than the requested number left
        	int resultsReturning = Math.min(numItems, rowCount - offset);
            rs = parseAllResources(cursor, resultsReturning, offset);
        }

        cursor.close();

        return rs;
    }

    /**
     * Returns all resource ids of this type.
     * 
     * Ordering is by sort column
     * 
     * @param dataType
     * @return
     */
    public List<String> getAllResourceIds( CoziDataType dataType ) {
        return mDB.getResourceIds( TransactionDB.Rest.DATA_TYPE, dataType.toString() );
    }
    
    /**
     * Returns all resource ids of this parent id.
     * 
     * Ordering is by sort column
     * 
     * @param parentId
     * @return
     */
    public List<String> getAllChildrenIds( String parentId ) {
        return mDB.getResourceIds( TransactionDB.Rest.PARENT_ID, parentId );
    }

    /**
     * Records the server result for a change that was sent. On success a DELETE removes the row.
     * Other successful changes are stored as NONE unless the resource was edited again locally.
     */
    public void serverUpdateComplete(ResourceState update, int statusCode, ErrorStatus errorStatus, String errorMsg) {
        if( ErrorStatus.SUCCESS.equals( errorStatus ) ) {
            if( ChangeType.DELETE.equals( update.mChangeType ) ) {
                mCache.remove( update.mId );

                long result = mDB.deleteRow( update.mId );
                if( result < 1 ) {
                    // TODO: Handle update errors
                }
            } else {
                // Get the current cached copy of the resource
                ResourceState curCacheResource = getResource(update.getId());
                // A newer local edit wins. For example, a cached change at 2000 against a sent
                // change at 1000 keeps the row and its pending change.
                if (curCacheResource == null ||
                        curCacheResource.getTimeLastLocalChange() <= update.getTimeLastLocalChange()) {
                	update.mChangeType = ChangeType.NONE;
                    updateResource(update);
                }
            }
        } else {
        	// updateResource rewrites the row and clears its error columns, so the error fields
        	// are set afterwards on the new row.
        	updateResource(update);
            ContentValues values = new ContentValues();
            values.put(TransactionDB.Rest.STATUS_CODE, statusCode);
            // An error the user has already been notified about keeps USER_NOTIFIED instead of
            // taking the new status.
            if (ErrorStatus.USER_NOTIFIED.equals(update.mErrorStatus)) {
                values.put(TransactionDB.Rest.ERROR_STATUS, update.mErrorStatus.toString());
            } else {
                values.put(TransactionDB.Rest.ERROR_STATUS, errorStatus.toString());
            }
            values.put(TransactionDB.Rest.ERROR_MESSAGE, errorMsg);
            long result = mDB.updateRow(values, update.mId);
            if (result < 1) {
                // TODO: Handle update errors
            }
        }
    }
    
    /**
     * @return an array of ids with local changes that need to be synced
     */
    public String[] getLocalChanges(CoziDataType dataType) {    	
    	// Returns null, not an empty array, when nothing is pending.
    	return mDB.getLocalChanges(dataType);
    }
}
