/*
 * Keeps a local store of resource records in one SQLite table reached through TransactionDB, with
 * an access-ordered in-memory map of up to 600 parsed ResourceState objects in front of it. Each
 * record holds a JSON payload, parent id, sort key, change type and server error state. Local
 * edits are written through updateResource. Server data comes in through updateIfNoLocalChanges
 * and deleteIfNoLocalChanges, which leave rows with pending local changes alone, and
 * serverUpdateComplete records the result of sending a change. Write paths drop the affected ids,
 * or the whole map, before touching the table, so the next getResource reads the row again.
 * Loaded-data flags and the journal count live in preferences, not in the table.
 */
package com.cyrazo.android.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.cyrazo.android.cache.ResourceState.ChangeType;
import com.cyrazo.android.cache.ResourceState.CoziDataType;
import com.cyrazo.android.cache.ResourceState.ErrorStatus;
import com.cyrazo.android.cache.TransactionDB.DBErrorStatus;
import com.cyrazo.android.cache.TransactionDB.Rest;
import com.cyrazo.android.data.UpdateError;
import com.cyrazo.android.util.LogUtils;
import com.cyrazo.android.util.PreferencesUtils;
import com.cyrazo.android.util.PreferencesUtils.CoziPreference;
import com.cyrazo.android.util.PreferencesUtils.CoziPreferenceFile;
import com.cyrazo.android.util.StringUtils;

import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONException;
import org.json.JSONObject;

public class TransactionCache {
    private static final String LOG = "cache";
    /**
     * Bounds the in-memory map; when a put makes it hold 601 entries, the least recently accessed
     * entry is evicted.
     */
    private static final int CACHE_MAX_SIZE = 600;
    /**
     * Shared instance built on the first getInstance call; Context arguments passed on later calls
     * are ignored.
     */
    private static TransactionCache mInstance = null;
    private Context mContext;
    protected TransactionDB mDB = null;
    /**
     * Keyed by resource id; values may be null, because getResource stores its result even when no
     * row was found.
     */
    private Map<String,ResourceState> mCache;

    protected TransactionCache(Context context){
        // The application context is kept rather than the caller's, since this object lives for
        // the whole process.
        mContext = context.getApplicationContext();
        // TransactionDB opens the database for writing in its constructor, so building the cache
        // does disk work.
        mDB = createNewTransactionDB();

        // access-ordered map that drops the least recently used entry once it grows past the max size
        mCache = Collections.synchronizedMap( new LinkedHashMap<String,ResourceState>(CACHE_MAX_SIZE, .75F, true) {
            private static final long serialVersionUID = -2766927273504768818L;

            @Override
            protected boolean removeEldestEntry(Entry<String,ResourceState> eldest) {
                // Runs after each put; with access order turned on, get also moves an entry to the
                // young end, so ids that are read often survive eviction.
                return (size() > CACHE_MAX_SIZE);
            }

        });


    }

    /**
     * Returns the shared instance, creating it from c only when none exists yet.
     */
    public static final TransactionCache getInstance(Context c) {
        if (mInstance!=null) {
            return(mInstance);
        }

        mInstance = new TransactionCache(c);

        return(mInstance);
    }

    /**
     * Factory hook for the database layer, overridable by subclasses.
     */
    protected TransactionDB createNewTransactionDB() {
        return new TransactionDB(mContext);
    }

    /**
     * Empties the table as well; clearCacheOnly clears only the map and the loaded-data flags and
     * leaves the rows in place.
     */
    public void clearCache() {
        mDB.clearAll();
        clearCacheOnly();
    }

    public void clearCacheOnly() {
        mCache.clear();
        clearLoadedDataFlags(mContext);
    }

    /**
     * Static so that TransactionDB can call it on a schema upgrade; the flags are wiped whenever
     * the table is dropped, so hasLoadedData does not report data that is gone.
     */
    public static void clearLoadedDataFlags(Context context) {
        PreferencesUtils.clearPreferenceFile(context, CoziPreferenceFile.TRANSACTION_CACHE);
    }

    /**
     * Must be paired with endTransaction; endTransaction always marks the transaction successful,
     * so every write between the two calls is committed together.
     */
    public void startTransaction() {
        mDB.beginTransaction();
    }

    public void endTransaction() {
        mDB.setTransactionSuccessful();
        mDB.endTransaction();
    }

    /**
     * One flag per data type name, false until setHasLoadedData stores one.
     */
    public boolean hasLoadedData(CoziDataType dataType) {
        return PreferencesUtils.getBoolean(mContext, CoziPreferenceFile.TRANSACTION_CACHE, dataType.toString(), false);
    }

    public void setHasLoadedData(CoziDataType dataType, boolean hasLoaded) {
        PreferencesUtils.putBoolean(mContext, CoziPreferenceFile.TRANSACTION_CACHE, dataType.toString(), hasLoaded);
    }

    public void setTotalJournalPostCount(int totalCount) {
        PreferencesUtils.putInt(mContext, CoziPreference.TRANSACTION_CACHE_JOURNAL_COUNT, totalCount);
    }

    /**
     * -1 means no count has been stored yet.
     */
    public int getTotalJournalPostCount() {
        return PreferencesUtils.getInt(mContext, CoziPreference.TRANSACTION_CACHE_JOURNAL_COUNT, -1);
    }

    public boolean isPurchasePending() {
        return PreferencesUtils.getBoolean(mContext, CoziPreference.TRANSACTION_CACHE_PURCHASE_PENDING, false);
    }

    public void setIsPurchasePending(boolean isPurchasePending) {
        PreferencesUtils.putBoolean(mContext, CoziPreference.TRANSACTION_CACHE_PURCHASE_PENDING, isPurchasePending);
    }

    /**
     * Writes a local change as a full row. If the stored row is a CREATE and this is an UPDATE, it
     * is kept as CREATE so the item stays a pending create. replaceRow replaces the whole row, so
     * status code, error status and error message are left null.
     */
    public void updateResource(ResourceState update) {
        String changeTypeStr = update.mChangeType.toString();

        String cachedChangeType = mDB.getChangeTypeString(update.mId);
        if(cachedChangeType != null && ChangeType.CREATE.toString().equals(cachedChangeType) && ChangeType.UPDATE.equals(update.mChangeType) ) {
            changeTypeStr = ChangeType.CREATE.toString(); //leave as a create
        }

        // Evicted before the write so that the next getResource reads the new row instead of the
        // stale object.
        mCache.remove(update.mId);
        ContentValues values = new ContentValues();
        values.put(Rest.ITEM_ID, update.mId);
        values.put(Rest.PARENT_ID, update.mParentId);
        values.put(Rest.CHANGE_TYPE, changeTypeStr);

        // Params are stored as one JSON object string; null or empty params store null. A pair
        // that fails to go in is logged and skipped, and the rest are still saved.
        if (update.getParams()!=null && update.getParams().size()>0){
            JSONObject jsonObject = new JSONObject();
            for (Entry<String, String> entry : update.getParams().entrySet()) {
                try {
                    jsonObject.put(entry.getKey(), entry.getValue());
                }
                catch (JSONException e)
                {
                    LogUtils.log(LOG, "Error storing resource update params", e);
                }
            }
            values.put(Rest.CHANGE_DATA, jsonObject.toString());
        } else {
            values.put(Rest.CHANGE_DATA, (String)null);
        }

        values.put(Rest.SORT, update.getSort());
        // The timestamp is this write's wall-clock time, not a value from update;
        // serverUpdateComplete compares against it.
        values.put(Rest.LAST_LOCAL_UPDATE, System.currentTimeMillis());
        values.put(Rest.DATA_TYPE, update.mDataType.toString());
        values.put(Rest.DATA, update.mJson);

        mDB.replaceRow(values);
    }

    /**
     * A missing row (null) or NONE means no local change; any other stored change type, DELETE
     * included, counts as pending.
     */
    protected boolean checkLocalChanges(String id) {
        String changeType = mDB.getChangeTypeString(id);
        return (changeType!=null && !ChangeType.NONE.toString().equals(changeType));
    }

    /**
     * Returns true only when the server copy was written. A stored CREATE becomes UPDATE with its
     * data untouched and returns false. A stored UPDATE or DELETE is left as it is and also
     * returns false.
     */
    public boolean updateIfNoLocalChanges(ResourceState update) {
        boolean updated = false;
        if (checkLocalChanges(update.mId))
        {
            String changeType = mDB.getChangeTypeString(update.mId);
            if(changeType != null && ChangeType.CREATE.toString().equals(changeType)) {
                // keep the local change, but as an update
                ContentValues values = new ContentValues();
                values.put(Rest.CHANGE_TYPE, ChangeType.UPDATE.toString());
                mCache.remove(update.mId);
                // Only CHANGE_TYPE changes; the local data, params and error columns stay.
                mDB.updateRow(values, update.mId);
            }
        }
        else
        {
            mCache.remove(update.mId);
            ContentValues values = new ContentValues();
            values.put(Rest.ITEM_ID, update.mId);
            values.put(Rest.PARENT_ID, update.mParentId);
            // Stored as NONE, so a later server copy can overwrite this row again.
            values.put(Rest.CHANGE_TYPE, ChangeType.NONE.toString());

            if (update.getParams()!=null && update.getParams().size()>0){
                JSONObject p = new JSONObject();
                for (Entry<String, String> e : update.getParams().entrySet()) {
                    try {
                        p.put(e.getKey(), e.getValue());
                    }
                    catch (JSONException e1)
                    {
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

            mDB.replaceRow(values);

            updated = true;
        }

        return updated;
    }

    /**
     * Clears the whole map, not just entries of dataType, because the map is not indexed by type.
     */
    public void deleteAll(CoziDataType dataType) {
        mDB.deleteAll(dataType);
        mCache.clear();
    }

    /**
     * Does nothing when id has a pending local change. With delChildren the whole map is cleared,
     * since child ids are not known here. Children are deleted by PARENT_ID match without checking
     * their own change types.
     */
    public void deleteIfNoLocalChanges(String id, boolean delChildren) {
        if (!checkLocalChanges(id)) {
            if(delChildren) {
                mCache.clear();
            } else {
                mCache.remove(id);
            }
            mDB.deleteRow(id);
            if(delChildren) {
                mDB.deleteChildRows(id);
            }
        }
    }

    /**
     * The array index becomes SORT: ["a","b","c"] gets 0, 1, 2. The writes share one transaction,
     * so an exception partway rolls all of them back. Ids with no row match nothing in updateRow
     * and are skipped.
     */
    public void updateListsOrder(String[] itemIds) {
        if(itemIds != null) {
            mDB.beginTransaction();
            try {
                for(int i = 0; i < itemIds.length; i++) {
                    ContentValues values = new ContentValues();
                    values.put(Rest.SORT, i);
                    mCache.remove(itemIds[i]);
                    mDB.updateRow(values, itemIds[i]);
                }
                mDB.setTransactionSuccessful();
            } finally {
                mDB.endTransaction();
            }
        }
    }

    /**
     * Parses a resource item
     *
     * @param c - Cursor to read resource
     * @return the resource state object read from the column
     */
    private ResourceState parseResource(Cursor c) {
        // Columns are looked up by name, so the cursor must be positioned on a row that has every
        // column this reads.
        ResourceState item = new ResourceState(c.getString(c.getColumnIndex(TransactionDB.Rest.ITEM_ID)));

        // Change and data types are stored as enum constant names; valueOf throws if the text does
        // not match one.
        item.mChangeType = ChangeType.valueOf(c.getString(c.getColumnIndex(TransactionDB.Rest.CHANGE_TYPE)));
        String cd = c.getString(c.getColumnIndex(TransactionDB.Rest.CHANGE_DATA));
        // Null, empty or malformed change data leaves mParams unset; a JSON parse failure is only
        // logged.
        if (cd!=null && !"".equals(cd)) {
            try
            {
                JSONObject jo = new JSONObject(cd);
                Map<String, String> params = new HashMap<String, String>();

                Iterator<String> iter = jo.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    params.put(key, jo.getString(key));
                }

                item.mParams = params;
            }
            catch (JSONException e)
            {
                LogUtils.log(LOG, "Error retrieving resource update prams", e);
            }
        }

        item.mSort = c.getLong(c.getColumnIndex(TransactionDB.Rest.SORT));

        item.mDataType = CoziDataType.valueOf(c.getString(c.getColumnIndex(TransactionDB.Rest.DATA_TYPE)));
        item.mJson = c.getString(c.getColumnIndex(TransactionDB.Rest.DATA));

        item.mLastLocalChange = c.getLong(c.getColumnIndex(TransactionDB.Rest.LAST_LOCAL_UPDATE));
        item.mParentId = c.getString(c.getColumnIndex(TransactionDB.Rest.PARENT_ID));

        item.mStatusCode = c.getInt(c.getColumnIndex(TransactionDB.Rest.STATUS_CODE));
        String status = c.getString(c.getColumnIndex(TransactionDB.Rest.ERROR_STATUS));
        // A null or empty error status, as left by updateResource's row replace, is read as
        // SUCCESS.
        if(!StringUtils.isNullOrEmpty(status)) {
            item.mErrorStatus = ErrorStatus.valueOf(status);
        } else {
            item.mErrorStatus = ErrorStatus.SUCCESS;
        }

        item.mErrorMsg = c.getString(c.getColumnIndex(TransactionDB.Rest.ERROR_MESSAGE));

        return item;
    }

    public ResourceState getResource(String id) {
        // A cached null and an absent key both return null here, so both fall through to a query.
        ResourceState item = mCache.get(id);
        if(item==null) {
            Cursor c = mDB.getResourceRow(id);
            // Only the first row is parsed; ITEM_ID is the primary key, so at most one row
            // matches.
            if (c.moveToFirst()) {
                item = parseResource(c);
            }
            c.close();

            // The result is stored even when null; that entry takes a map slot but does not spare
            // a query on the next call.
            mCache.put(id, item);
        }

        return item;
    }

    /**
     * Returns rows whose error status is FAILED or RETRY, restricted to dataType when it is
     * non-null and non-empty, in ascending SORT order. The list is empty, not null, when there are
     * none.
     */
    public List<UpdateError> getUpdateErrors(CoziDataType[] dataType) {
        Cursor c = mDB.getUpdateErrorRows(dataType);
        int rowCount = c.getCount();
        List<UpdateError> updateErrors = new LinkedList<UpdateError>();

        if (rowCount > 0) {
            for (int i = 0; i < rowCount; i++) {
                c.moveToPosition(i);

                String itemId = c.getString(c.getColumnIndex(TransactionDB.Rest.ITEM_ID));
                ChangeType changeType = ChangeType.valueOf(c.getString(c.getColumnIndex(TransactionDB.Rest.CHANGE_TYPE)));
                CoziDataType itemType = CoziDataType.valueOf(c.getString(c.getColumnIndex(TransactionDB.Rest.DATA_TYPE)));
                int statusCode = c.getInt(c.getColumnIndex(TransactionDB.Rest.STATUS_CODE));
                ErrorStatus errorStatus = ErrorStatus.valueOf(c.getString(c.getColumnIndex(TransactionDB.Rest.ERROR_STATUS)));
                String errorMsg = c.getString(c.getColumnIndex(TransactionDB.Rest.ERROR_MESSAGE));

                updateErrors.add(new UpdateError(itemId, itemType, changeType, errorStatus, statusCode, errorMsg));
            }
        }
        c.close();
        return updateErrors;
    }

    /**
     * Handles each listed error one id at a time; every call re-reads that row's status before
     * changing it.
     */
    public void clearFailedErrorStatus(CoziDataType[] dataTypes) {
        List<UpdateError> ues = getUpdateErrors(dataTypes);
        if(ues != null) {
            for(UpdateError ue : ues) {
                clearFailedErrorStatus(ue.getId());
            }
        }
    }

    /**
     * Clears a failed error status depending on the change type the user tried to create.
     * If the change was a create, it removes the resource row. If it was anything else,
     * it clears the error status, change type, and error message.
     * A retry error status is marked as user notified.
     *
     * @param id - ID of the resource failed error status
     */
    private void clearFailedErrorStatus(String id) {
        // For a missing row both fields are null and neither branch runs. Example: a FAILED UPDATE
        // becomes status 200, SUCCESS, empty message and NONE, keeping the local data but no
        // longer marking it to send.
        mCache.remove(id);
        DBErrorStatus dbErrorStatus = mDB.getErrorStatus(id);
        if(ErrorStatus.FAILED.equals(dbErrorStatus.mErrorStatus)) {
            if(ChangeType.CREATE.equals(dbErrorStatus.mChangeType)) {
                mDB.deleteRow(id);
            } else {
                ContentValues values = new ContentValues();
                values.put(Rest.STATUS_CODE, HttpURLConnection.HTTP_OK);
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
     * Ascending SORT order; returns null, not an empty array, when there are no children.
     */
    public ResourceState[] getAllChildren(String parentId) {
        Cursor c = mDB.getChildResourceRows(parentId);

        ResourceState[] rs = parseAllResources(c, c.getCount(), 0);
        c.close();

        return rs;
    }

    /**
     * Ascending SORT order; null when the type has no rows.
     */
    public ResourceState[] getAllResources(CoziDataType dataType) {
        Cursor c = mDB.getDataTypeResourceRows(dataType, false);

        ResourceState[] rs = parseAllResources(c, c.getCount(), 0);
        c.close();

        return rs;
    }

    /**
     * Parses all resources found in a cursor
     *
     * @param c - Cursor with resource
     * @param rowCountParam - Expected number of rows
     * @param offset - Cursor offset
     * @return - Array of resource states
     */
    protected ResourceState[] parseAllResources(Cursor c, int rowCountParam, int offset) {
        // Reads rowCountParam rows starting at cursor position offset; callers must keep offset +
        // rowCountParam within the cursor's count. Returns null for a count of zero or less.
        int rowCount = rowCountParam;

        ResourceState[] rs = null;
        if (rowCount > 0) {
            rs = new ResourceState[rowCount];

            for (int i = 0; i < rowCount; i++) {
                c.moveToPosition(i + offset);
                rs[i] = parseResource(c);
            }
        }

        return rs;
    }

    /**
     * Pages over rows in descending SORT order. With 10 rows, start 8 and count 5, min(5, 2) gives
     * 2 rows from positions 8 and 9. A start of 10 or more, or a count of 0, returns null.
     */
    public ResourceState[] getResources(CoziDataType dataType, int start, int count) {
        Cursor c = mDB.getDataTypeResourceRows(dataType, true);

        ResourceState[] rs = null;

        if (c.getCount()>start)
        {
            int negativeOffset = Math.min(count, c.getCount()-start);
            rs = parseAllResources(c, negativeOffset, start);
        }
        c.close();

        return rs;
    }

    /**
     * Ascending SORT order; an empty list when the type has no rows.
     */
    public List<String> getAllResourceIds(ResourceState.CoziDataType dataType) {
        return mDB.getResourceIds(Rest.DATA_TYPE, dataType.toString());
    }

    public List<String> getAllChildrenIds(String parentId) {
        return mDB.getResourceIds(Rest.PARENT_ID, parentId);
    }

    /**
     * On success a DELETE removes the row. Any other change is marked NONE only when no newer
     * local edit exists. Example: a stored time of 2000 against an update time of 1500 skips the
     * write, so the newer edit stays pending. On failure the change is kept and the error columns
     * are set.
     */
    public void serverUpdateComplete(ResourceState update, int statusCode, ErrorStatus errorStatus,
                                            String errorMessage) {
        if(ErrorStatus.SUCCESS.equals(errorStatus)) {
            if(ChangeType.DELETE.equals(update.mChangeType)) {
                mCache.remove(update.mId);
                mDB.deleteRow(update.mId);
            } else {
                // May load the row into the map; updateResource evicts it again.
                ResourceState curCacheResource = getResource(update.getId());
                if (curCacheResource == null || curCacheResource.getTimeLastLocalChange() <= update.getTimeLastLocalChange())
                {
                    update.mChangeType = ChangeType.NONE;
                    // updateResource restamps LAST_LOCAL_UPDATE with the current time, not the
                    // update's time.
                    updateResource(update);
                }
            }
        } else {
            // The row replace clears the error columns, so they can only be set afterwards with
            // updateRow.
            updateResource(update);

            //if the user was already notified, keep that error status
            ContentValues values = new ContentValues();
            values.put(Rest.STATUS_CODE, statusCode);
            // This reads the status from the caller's update object, not from the stored row.
            if(ErrorStatus.USER_NOTIFIED.equals(update.mErrorStatus)) {
                values.put(Rest.ERROR_STATUS, update.mErrorStatus.toString());
            } else {
                values.put(Rest.ERROR_STATUS, errorStatus.toString());
            }
            values.put(Rest.ERROR_MESSAGE, errorMessage);
            mDB.updateRow(values, update.mId);
        }
    }

    /**
     * Ids whose change type is not NONE and whose error status is not FAILED (NULL counts as not
     * FAILED), limited to dataType when it is non-null. Returns null rather than an empty array
     * when none match.
     */
    public String[] getLocalChanges(CoziDataType dataType) {
        return mDB.getLocalChanges(dataType);
    }
}
