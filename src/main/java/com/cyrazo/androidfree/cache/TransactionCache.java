/*
 * Keeps a local copy of server resources and their pending local edits. The rows live in a SQLite
 * table owned by TransactionDB, and an access-ordered in-memory map of up to 600 parsed
 * ResourceState objects sits in front of reads by id. Every write goes to the database and evicts
 * the matching map entry, so the next getResource re-reads and re-caches the row. Each row carries
 * a change type (CREATE, UPDATE, DELETE or NONE) marking an unsent local edit. Server data only
 * overwrites rows without one, and serverUpdateComplete clears the change type or records the
 * error once the server answers.
 */
package com.cyrazo.androidfree.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.cyrazo.androidfree.cache.ResourceState.ChangeType;
import com.cyrazo.androidfree.cache.ResourceState.CoziDataType;
import com.cyrazo.androidfree.cache.ResourceState.ErrorStatus;
import com.cyrazo.androidfree.cache.TransactionDB.DBErrorStatus;
import com.cyrazo.androidfree.cache.TransactionDB.Rest;
import com.cyrazo.androidfree.data.UpdateError;
import com.cyrazo.androidfree.util.LogUtils;
import com.cyrazo.androidfree.util.PreferencesUtils;
import com.cyrazo.androidfree.util.PreferencesUtils.CoziPreference;
import com.cyrazo.androidfree.util.PreferencesUtils.CoziPreferenceFile;
import com.cyrazo.androidfree.util.StringUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TransactionCache {
    private static final String LOG = "cache";

    /**
     * Upper bound on mCache entries; once a put makes the map larger than this, removeEldestEntry
     * drops the least recently accessed entry, so the 601st distinct id evicts the entry untouched
     * for longest.
     */
    private static final int CACHE_MAX_SIZE = 600;

    private Context mContext;

    protected TransactionDB mDB = null;
    /**
     * Read-through cache keyed by item id; any method that changes a row must remove that id here
     * first, or later reads return the stale parsed object.
     */
    private Map<String, ResourceState> mCache;
    private static TransactionCache mInstance;

    protected TransactionCache(Context context) {
        // The application context is kept so the long-lived shared instance does not hold on to an
        // activity.
        mContext = context.getApplicationContext();
        // Goes through the overridable factory so a subclass can supply its own TransactionDB.
        mDB = createNewTransactionDB();
        // The third argument (accessOrder=true) makes get() move an entry to the tail, so eviction
        // is least-recently-used rather than insertion order; the synchronized wrapper serializes
        // individual map calls, not sequences of them.
        mCache =  Collections.synchronizedMap(new LinkedHashMap<String, ResourceState>(CACHE_MAX_SIZE, .75F, true) {
            private static final long serialVersionUID = -2766927273504768818L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<String, ResourceState> eldest) {
                return size() > CACHE_MAX_SIZE;
            }
        });
    }

    /**
     * Returns the shared instance, building it from the given context on the first call; later
     * calls ignore their argument.
     */
    public final static TransactionCache getInstance(Context c) {
        TransactionCache mInstance;

        if(TransactionCache.mInstance != null) mInstance = TransactionCache.mInstance;
        else {
            mInstance = new TransactionCache(c);
            TransactionCache.mInstance = mInstance;
        }

        return mInstance;
    }

    protected TransactionDB createNewTransactionDB(){
        return new TransactionDB(mContext);
    }

    /**
     * Unlike clearCacheOnly, this also deletes every database row, including unsent local changes.
     */
    public void clearCache() {
        mDB.clearAll();
        clearCacheOnly();
    }

    /**
     * Leaves database rows in place but resets every loaded-data flag, so hasLoadedData returns
     * false for every type afterwards.
     */
    public void clearCacheOnly() {
        mCache.clear();
        clearLoadedDataFlags(mContext);
    }

    /**
     * Static so DatabaseHelper.onUpgrade can reset the flags when it drops the table, keeping them
     * consistent with the empty table.
     */
    public static void clearLoadedDataFlags(Context context) {
        PreferencesUtils.clearPreferenceFile(context, CoziPreferenceFile.TRANSACTION_CACHE);
    }

    /**
     * Must be paired with endTransaction, which always marks the transaction successful before
     * ending it, so every write in between is committed.
     */
    public void startTransaction() {
        mDB.beginTransaction();
    }

    public void endTransaction() {
        mDB.setTransactionSuccessful();
        mDB.endTransaction();
    }

    /**
     * The flag is stored under the data type's enum name in the transaction-cache preference file
     * and defaults to false.
     */
    public boolean hasLoadedData(CoziDataType dataType) {
        return PreferencesUtils.getBoolean(mContext, CoziPreferenceFile.TRANSACTION_CACHE, dataType.toString(), false);
    }

    public void setHasLoadedData(CoziDataType dataType, boolean hasLoaded) {
        PreferencesUtils.putBoolean(mContext, CoziPreferenceFile.TRANSACTION_CACHE, dataType.toString(), hasLoaded);
    }

    public void setTotalJournalPostCount(int count) {
        PreferencesUtils.putInt(mContext, CoziPreference.TRANSACTION_CACHE_JOURNAL_COUNT, count);
    }

    /**
     * Returns -1 when no count has been stored.
     */
    public int getTotalJournalPostCount() {
        return PreferencesUtils.getInt(mContext, CoziPreference.TRANSACTION_CACHE_JOURNAL_COUNT, -1);
    }

    public boolean isPurchasePending() {
        return PreferencesUtils.getBoolean(mContext, CoziPreference.TRANSACTION_CACHE_PURCHASE_PENDING, false);
    }

    public void setIsPurchasePending(boolean purchasePending) {
        PreferencesUtils.putBoolean(mContext, CoziPreference.TRANSACTION_CACHE_PURCHASE_PENDING, purchasePending);
    }

    /**
     * Records a local change by replacing the whole row for update.mId.
     */
    public void updateResource(ResourceState update) {
        String newChangeTypeString = update.mChangeType.toString();
        String oldChangeTypeString = mDB.getChangeTypeString(update.mId);
        // A row still marked CREATE stays CREATE when it is updated again, so the pending change
        // remains a create: stored CREATE plus incoming UPDATE is written as CREATE, while stored
        // NONE plus UPDATE is written as UPDATE.
        if ((oldChangeTypeString != null) && ChangeType.CREATE.toString().equals(oldChangeTypeString) && (ChangeType.UPDATE.equals(update.mChangeType))) {
            newChangeTypeString = ChangeType.CREATE.toString();
        }

        // Evicts before writing so the next getResource reads the new row rather than the old
        // object.
        mCache.remove(update.mId);

        ContentValues values = new ContentValues();
        values.put(Rest.ITEM_ID, update.mId);
        values.put(Rest.PARENT_ID, update.mParentId);
        values.put(Rest.CHANGE_TYPE, newChangeTypeString);

        // Params are serialized as a flat JSON object of strings; a key that fails is logged and
        // skipped while the rest are kept. Null or empty params store NULL, which parseResource
        // reads as no params.
        if(update.getParams() != null && update.getParams().size() > 0) {
            JSONObject jsonObject = new JSONObject();

            for(Map.Entry<String,String> entry : update.getParams().entrySet()) {
                try {
                    jsonObject.put(entry.getKey(), entry.getValue());
                } catch (JSONException e) {
                    LogUtils.log(LOG, "Error storing resource update params", e);
                }
            }
            values.put(Rest.CHANGE_DATA, jsonObject.toString());
        } else {
            values.put(Rest.CHANGE_DATA, (String)null);
        }

        values.put(Rest.SORT, update.getSort());
        // serverUpdateComplete compares this time against the update's own time to tell whether a
        // newer local edit exists.
        values.put(Rest.LAST_LOCAL_UPDATE, System.currentTimeMillis());
        values.put(Rest.DATA_TYPE, update.mDataType.toString());
        values.put(Rest.DATA, update.mJson);

        // Because replaceRow is an SQLite REPLACE on the id key, columns not set here (status
        // code, error status, error message) come back NULL in the new row.
        if(mDB.replaceRow(values) == -1) {
        }
    }

    /**
     * True only when a row exists and its change type is something other than NONE.
     */
    protected boolean checkLocalChanges(String id) {
        String changeType = mDB.getChangeTypeString(id);
        return changeType != null && !ChangeType.NONE.toString().equals(changeType); //if its null or none then no local changes
    }

    /**
     * Writes server data unless the row holds a pending local change; returns true only when the
     * row was written.
     */
    public boolean updateIfNoLocalChanges(ResourceState update) {
        boolean result;
        //if there are local changes, we'll ignore the update since the currently cached local change will eventually get sent to the server
        if(checkLocalChanges(update.mId)) {
            String oldChangeTypeString = mDB.getChangeTypeString(update.mId);
            // A pending CREATE is turned into UPDATE while the row's data and params stay as they
            // are; any other pending change is left untouched.
            if ((oldChangeTypeString != null) && ChangeType.CREATE.toString().equals(oldChangeTypeString)) {
                ContentValues values = new ContentValues();
                values.put(Rest.CHANGE_TYPE, ChangeType.UPDATE.toString());
                mCache.remove(update.mId);
                mDB.updateRow(values, update.mId);
            }
            result = false;
        } else {
            //remove the cached item to force a read from the database the next time it is accessed
            mCache.remove(update.mId);
            
            ContentValues values = new ContentValues();
            values.put(Rest.ITEM_ID, update.mId);
            values.put(Rest.PARENT_ID, update.mParentId);
            // Written as NONE so getLocalChanges does not report the row as needing to be sent.
            values.put(Rest.CHANGE_TYPE, ChangeType.NONE.toString());
            
            if(update.getParams() != null && update.getParams().size() > 0) {
                JSONObject p = new JSONObject();
                for(Map.Entry<String,String> e : update.getParams().entrySet()) {
                    try {
                        p.put(e.getKey(), e.getValue());
                    } catch (JSONException e1) {
                        LogUtils.log(LOG, "Error storing resource update prams", e1);
                    }
                    
                }
                values.put(Rest.CHANGE_DATA, p.toString());
            } else {
                values.put(Rest.CHANGE_DATA, (String)null);
            }
            
            values.put(Rest.SORT, update.getSort());
            values.put(Rest.LAST_LOCAL_UPDATE, System.currentTimeMillis());
            values.put(Rest.DATA_TYPE, update.mDataType.toString());
            values.put(Rest.DATA, update.mJson.toString());
            
            if(mDB.replaceRow(values) == -1) {
            }
            result = true;
        }
        return result;
    }

    /**
     * The whole map is cleared because it is keyed by id and cannot be filtered by type cheaply.
     */
    public void deleteAll(CoziDataType dataType) {
        mDB.deleteAll(dataType);
        mCache.clear();
    }

    /**
     * Does nothing when the row has a pending local change, so unsent edits are never discarded
     * here.
     */
    public void deleteIfNoLocalChanges(String id, boolean deleteChildren) {
        if(!checkLocalChanges(id)) {
            //remove the cached item to force a read from the database the next time it is accessed, 
            // or if deleteChilden is true then just clear the whole cache to avoid iterating the entire map 
            // and deleting based on parentId column - the cost of a few extra round trips to the database should be negligible in this case 
            if(deleteChildren) {
                mCache.clear();
            } else {
                mCache.remove(id);
            }
            if(mDB.deleteRow(id) == -1) {
            }
            if(deleteChildren) {
                // Only rows whose parent_id equals id are removed; children of those children stay
                // in the table.
                mDB.deleteChildRows(id);
            }
        }
    }

    /**
     * Writes each id's array position into SORT, so ["a","b","c"] get 0, 1 and 2. If any update
     * throws, the finally block ends the transaction without marking it successful, and none of
     * the new positions are kept.
     */
    public void updateListsOrder(String[] ids) {
        if (ids != null) {
            mDB.beginTransaction();
            try {
                for (int i = 0; i < ids.length; i++) {
                    ContentValues values = new ContentValues();
                    values.put(Rest.SORT, i);
                    mCache.remove(ids[i]);
                    mDB.updateRow(values, ids[i]);
                }
                mDB.setTransactionSuccessful();
            } finally {
                mDB.endTransaction();
            }
        }
    }

    /**
     * Builds a ResourceState from the cursor's current row, which must contain every column
     * selected by getResourceRowsInternal; an unknown change type or data type name makes valueOf
     * throw.
     */
    private ResourceState parseResource(Cursor c) {
        ResourceState item = new ResourceState(c.getString(c.getColumnIndex(Rest.ITEM_ID)));
        item.mChangeType = ChangeType.valueOf(c.getString(c.getColumnIndex(Rest.CHANGE_TYPE)));

        String cd = c.getString(c.getColumnIndex(Rest.CHANGE_DATA));

        if(cd != null && !"".equals(cd)) {
            JSONObject jo;
            try {
                jo = new JSONObject(cd);
                Map<String, String> params = new HashMap<String, String>();
                Iterator<String> iter = jo.keys();
                while(iter.hasNext()) {
                    String key = iter.next();
                    params.put(key, jo.getString(key));
                }
                item.mParams = params;
            } catch (JSONException e) {
                LogUtils.log(LOG, "Error retrieving resource update prams", e);
            }
        }
        
        item.mSort = c.getLong(c.getColumnIndex(Rest.SORT));
        item.mDataType = CoziDataType.valueOf(c.getString(c.getColumnIndex(Rest.DATA_TYPE)));
        item.mJson = c.getString(c.getColumnIndex(Rest.DATA));
        item.mLastLocalChange = c.getLong(c.getColumnIndex(Rest.LAST_LOCAL_UPDATE));
        item.mParentId = c.getString(c.getColumnIndex(Rest.PARENT_ID));
        item.mStatusCode = c.getInt(c.getColumnIndex(Rest.STATUS_CODE));
        String status = c.getString(c.getColumnIndex(Rest.ERROR_STATUS));

        // A null or empty error status column is read as SUCCESS.
        if(!StringUtils.isNullOrEmpty(status))
            item.mErrorStatus = ErrorStatus.valueOf(status);
        else
            item.mErrorStatus = ErrorStatus.SUCCESS;
        item.mErrorMsg= c.getString(c.getColumnIndex(Rest.ERROR_MESSAGE));
        return item;
    }

    /**
     * Returns the cached object when present; otherwise it queries the row and caches the result,
     * which is null when no row matches.
     */
    public ResourceState getResource(String id) {
        // first look in the cache
        ResourceState item = mCache.get(id);
        if (item == null) {
            Cursor c = mDB.getResourceRow(id);

            if(c.moveToFirst()) {
                item = parseResource(c);
            } // don't throw error since we may have checked to see if it exists

            c.close();

            // add to cache, even if null so that lookup of non-existent items don't become expensive
            mCache.put(id, item);
        }
        return item;
    }

    /**
     * Collects rows whose error status is FAILED or RETRY, limited to the given types when the
     * array is non-empty, in ascending sort order.
     */
    public List<UpdateError> getUpdateErrors(CoziDataType[] dataType) {
        Cursor c = mDB.getUpdateErrorRows(dataType);

        int rowCount = c.getCount();

        List<UpdateError> updateErrors = new LinkedList<UpdateError>();
        if (rowCount > 0) {
            for(int i = 0; i < rowCount; i++) {
                c.moveToPosition(i);

                String itemId = c.getString(c.getColumnIndex(Rest.ITEM_ID));
                ChangeType changeType = ChangeType.valueOf(c.getString(c.getColumnIndex(Rest.CHANGE_TYPE)));
                CoziDataType itemType = CoziDataType.valueOf(c.getString(c.getColumnIndex(Rest.DATA_TYPE)));
                int statusCode = c.getInt(c.getColumnIndex(Rest.STATUS_CODE));
                // Safe to parse without a null check because the query only matches FAILED or
                // RETRY values.
                ErrorStatus errorStatus = ErrorStatus.valueOf(c.getString(c.getColumnIndex(Rest.ERROR_STATUS)));
                String errorMsg= c.getString(c.getColumnIndex(Rest.ERROR_MESSAGE));
                updateErrors.add(new UpdateError(itemId, itemType, changeType, errorStatus, statusCode, errorMsg));
            }
        }

        c.close();
        return updateErrors;
    }

    /**
     * Resolves each reported error in turn; each id is handled by the private overload.
     */
    public void clearFailedErrorStatus(CoziDataType[] dataTypes) {
        List<UpdateError> errors = getUpdateErrors(dataTypes);
        if(errors != null) {
            for(UpdateError ue : errors) {
                clearFailedErrorStatus(ue.getId());
            }
        }
    }

    /**
     * A FAILED CREATE row is deleted outright. Any other FAILED row reverts to NONE with status
     * 200 and SUCCESS, dropping its local change. A RETRY row is only marked USER_NOTIFIED and
     * keeps its pending change.
     */
    private void clearFailedErrorStatus(String id) {
        //remove cached item
        mCache.remove(id);

        //update database row
        DBErrorStatus dbErrorStatus = mDB.getErrorStatus(id);
        // For a missing row both fields are null, so neither branch runs.
        if(ErrorStatus.FAILED.equals(dbErrorStatus.mErrorStatus)) {
            if(ChangeType.CREATE.equals(dbErrorStatus.mChangeType)) {
                mDB.deleteRow(id);
            } else {
                ContentValues values = new ContentValues();
                values.put(Rest.STATUS_CODE, 200);
                values.put(Rest.ERROR_STATUS, ErrorStatus.SUCCESS.toString());
                values.put(Rest.ERROR_MESSAGE, "");
                values.put(Rest.CHANGE_TYPE, ChangeType.NONE.toString());
                mDB.updateRow(values, id);
            }
        } else if(ErrorStatus.RETRY.equals(dbErrorStatus.mErrorStatus)) {
            ContentValues values = new ContentValues();
            values.put(Rest.ERROR_STATUS, ErrorStatus.USER_NOTIFIED.toString());
            mDB.updateRow(values, id);
        }
    }

    /**
     * Returns children in ascending sort order, or null when there are none.
     */
    public ResourceState [] getAllChildren(String parentId) {
        Cursor cursor = mDB.getChildResourceRows(parentId);
        ResourceState [] resources = parseAllResources(cursor, cursor.getCount(), 0);
        cursor.close();
        return resources;

    }

    public ResourceState [] getAllResources(CoziDataType dataType) {
        Cursor cursor = mDB.getDataTypeResourceRows(dataType, false);
        ResourceState [] resources = parseAllResources(cursor, cursor.getCount(), 0);
        cursor.close();
        return resources;

    }

    /**
     * Reads count rows starting at offset into an array; the caller must ensure offset + count
     * does not exceed the cursor's row count. Returns null rather than an empty array when count
     * is 0.
     */
    protected ResourceState[] parseAllResources(Cursor cursor, int count, int offset) {
        ResourceState[] resources = null;
        if (count > 0) {
            resources = new ResourceState[count];
            for(int i = 0; i < count; i++) {
                cursor.moveToPosition(i + offset);
                resources[i] = parseResource(cursor);
            }
        }
        return resources;
    }

    /**
     * Pages through rows in descending sort order: with 10 rows, offset 8 and count 5, returnCount
     * is min(5, 2) = 2 and rows 8 and 9 are returned. An offset at or past the row count returns
     * null.
     */
    public ResourceState[] getResources(CoziDataType dataType, int offset, int count){
        Cursor cursor = mDB.getDataTypeResourceRows(dataType, true);
        int rowCount = cursor.getCount();
        ResourceState[] rs = null;
        if(rowCount > offset) {
            int returnCount = Math.min(count, rowCount-offset);
            rs = parseAllResources(cursor, returnCount, offset);
        }
        cursor.close();
        return rs;
    }

    public List<String> getAllResourceIds(CoziDataType dataType) {
        return mDB.getResourceIds(Rest.DATA_TYPE, dataType.toString());
    }

    public List<String> getAllChildrenIds(String parentId) {
        return mDB.getResourceIds(Rest.PARENT_ID, parentId);
    }

    /**
     * Applies the server's reply to a previously sent change.
     */
    public void serverUpdateComplete(ResourceState update, int statusCode, ErrorStatus errorStatus, String errorMsg) {
        if(ErrorStatus.SUCCESS.equals(errorStatus)) {
            if(ChangeType.DELETE.equals(update.mChangeType)) {
                mCache.remove(update.mId);
                if(mDB.deleteRow(update.mId) < 1) {
                }
            } else {
                // Only overwrites when there is no local copy, or when the local copy is not newer
                // than the update that was sent. For a local edit at time 200 and an update
                // carrying time 100, the row keeps its pending change.
                ResourceState curCacheResource = getResource(update.getId());
                if(curCacheResource == null || curCacheResource.getTimeLastLocalChange() <= update.getTimeLastLocalChange()) { 
                    //clear the change type
                    update.mChangeType = ChangeType.NONE;
                    // updateResource only promotes UPDATE to CREATE, so NONE is written as given
                    // and the row stops counting as a local change.
                    updateResource(update);
                }
            }
        } else {
            // Stores the update unchanged, keeping its change type, then overlays the error
            // columns on the row that was just replaced.
            updateResource(update);
            ContentValues values = new ContentValues();
            values.put(Rest.STATUS_CODE, statusCode);
            // A USER_NOTIFIED status already on the update is kept in place of the new error
            // status.
            if(ErrorStatus.USER_NOTIFIED.equals(update.mErrorStatus)) {
                values.put(Rest.ERROR_STATUS, update.mErrorStatus.toString());
            } else {
                values.put(Rest.ERROR_STATUS, errorStatus.toString());
            }
            values.put(Rest.ERROR_MESSAGE, errorMsg);
            if(mDB.updateRow(values, update.mId) < 1) {
            }
        }
    }

    /**
     * Ids of rows with a pending change that has not FAILED, for one type or for all types when
     * null; returns null when there are none.
     */
    public String[] getLocalChanges(CoziDataType dataType) {
        return mDB.getLocalChanges(dataType);
    }
}
