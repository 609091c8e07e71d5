package com.cyrazo.androidtmobile.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.cyrazo.androidtmobile.cache.ResourceState.ChangeType;
import com.cyrazo.androidtmobile.cache.ResourceState.CoziDataType;
import com.cyrazo.androidtmobile.cache.ResourceState.ErrorStatus;
import com.cyrazo.androidtmobile.cache.TransactionDB.DBErrorStatus;
import com.cyrazo.androidtmobile.cache.TransactionDB.Rest;
import com.cyrazo.androidtmobile.data.UpdateError;
import com.cyrazo.androidtmobile.util.LogUtils;
import com.cyrazo.androidtmobile.util.PreferencesUtils;
import com.cyrazo.androidtmobile.util.StringUtils;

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
 * Caches server resources in a local database, with an in-memory LRU cache
 * in front of it.
 */
public class TransactionCache {
  
  /** The singleton instance */
  private static TransactionCache mInstance;
  
  /** The database used for persisting the transactions */
  protected TransactionDB mDB = null;
  
  /** The current context */
  private Context mContext;
  
  /** 600 items cached in memory */
  private static final int CACHE_MAX_SIZE = 600; 
  
  /** 
   * LRU cache to hold ResourceState objects to avoid parsing them
   * from the database each time.
   */
  private Map<String, ResourceState> mCache = null;
  
  /** The logging tag */
  private static final String LOG = "cache";
  
  /**
   * Constructor. 
   * @param context The current context
   */
  protected TransactionCache(Context context) {
    // The application context is kept so that this singleton does not hold on to an Activity or
    // other short-lived context.
    mContext = context.getApplicationContext();
    mDB = createNewTransactionDB();
    // With accessOrder set to true, every get and put moves the entry to the end of the order, so
    // the eldest entry is always the least recently used one. The synchronized wrapper makes
    // single calls thread safe, but iterating the map would still need a manual lock on it.
    mCache = Collections.synchronizedMap(
        new LinkedHashMap<String, ResourceState>(CACHE_MAX_SIZE, 0.75f, true) {
      
          /** Serialization id */
          private static final long serialVersionUID = -2766927273504768818L;

          @Override
          protected boolean removeEldestEntry(
              Map.Entry<String, ResourceState> eldest) {
          // This check runs after each insert, so adding the 601st entry evicts the least recently
          // used one and the map never holds more than 600.
          return (size() > CACHE_MAX_SIZE);
        }
    });
  }
  
  /**
   * Singleton accessor
   * @param c Context
   * @return The singleton
   */
  public final static TransactionCache getInstance(Context c) {
    // Only the first call creates the instance. Later calls return that instance and ignore the
    // context they pass.
    TransactionCache instance;
    if (mInstance != null) {
      instance = mInstance;
    } else {
      instance = new TransactionCache(c);
      mInstance = instance;
    }
    return instance;
  }
  
  /**
   * Creates a new TransactionDB
   * @return New instance of a TransactionDB
   */
  protected TransactionDB createNewTransactionDB() {
    return new TransactionDB(mContext);
  }
  
  /**
   * Clears the cache and database completely
   */
  public void clearCache() {
    // The database is cleared first, then the in-memory copies of its rows and the loaded flags.
    mDB.clearAll();
    clearCacheOnly();
  }
  
  /**
   * Clears the in-memory cache and the loaded data flags
   */
  public void clearCacheOnly() {
    mCache.clear();
    // Removing the flags makes hasLoadedData return false for every data type, so all data is
    // fetched again.
    clearLoadedDataFlags(mContext);
  }
  
  /**
   * Clears the flags for all data that has been loaded, so that the data
   * is loaded again.
   * @param context The current context
   */
  public static void clearLoadedDataFlags(Context context) {
    // Clear the whole preference file holding the flags
    PreferencesUtils.clearPreferenceFile(context, 
        PreferencesUtils.CoziPreferenceFile.TRANSACTION_CACHE);
  }
  
  /**
   * Start a sqlite transaction
   */
  public void startTransaction() {
    mDB.beginTransaction();
  }
  
  /**
   * Ends a sqlite transaction
   */
  public void endTransaction() {
    // The transaction is always marked successful before it ends, so ending it through this method
    // commits everything and never rolls back.
    mDB.setTransactionSuccessful();
    mDB.endTransaction();    
  }
  
  /**
   * Returns true if the given data type was loaded from the server 
   * and false if otherwise. 
   * 
   * @param dataType The data type
   * @return True for yes and false for no.
   */
  public boolean hasLoadedData(CoziDataType dataType) {
    // The default of false covers data types that were never loaded and flags removed by
    // clearLoadedDataFlags.
    boolean hasLoadedData = false;
    hasLoadedData = PreferencesUtils.getBoolean(
        mContext, 
        PreferencesUtils.CoziPreferenceFile.TRANSACTION_CACHE, 
        dataType.toString(), hasLoadedData);
    return hasLoadedData;
  }
  
  /**
   * Sets the flag to indicate the successful load of data from the server
   * @param datatype The data type
   * @param hasLoaded Set to true for success load, false otherwise.
   */
  public void setHasLoadedData(CoziDataType datatype, boolean hasLoaded) {
    PreferencesUtils.putBoolean(mContext,  
        PreferencesUtils.CoziPreferenceFile.TRANSACTION_CACHE, 
        datatype.toString(), hasLoaded);
  }
  
  /**
   * Store and retrieve total journal post count so we can display the
   * correct number
   * @param count total journal post count
   */
  public void setTotalJournalPostCount(int count) {
    PreferencesUtils.putInt(mContext,
        PreferencesUtils.CoziPreference.TRANSACTION_CACHE_JOURNAL_COUNT, 
        count);
  }
  
  /**
   * Gets the total journal post count
   * @return the total journal post count
   */
  public int getTotalJournalPostCount() {
    // Returns -1 when no count has been stored yet.
    int count = PreferencesUtils.getInt(mContext, 
        PreferencesUtils.CoziPreference.TRANSACTION_CACHE_JOURNAL_COUNT, -1);
    return count;
  }
  
  /**
   * Returns true if there is a pending purchase
   * @return True if pending purchase
   */
  public boolean isPurchasePending() {
    return PreferencesUtils.getBoolean(mContext, 
        PreferencesUtils.CoziPreference.TRANSACTION_CACHE_PURCHASE_PENDING, 
        false);
  }
  
  /**
   * Sets the purchase pending flag
   * @param purchasePending True/False to indicate the purchase state
   */
  public void setIsPurchasePending(boolean purchasePending) {
    PreferencesUtils.putBoolean(mContext, 
        PreferencesUtils.CoziPreference.TRANSACTION_CACHE_PURCHASE_PENDING, 
        purchasePending);
  }
  
  /**
   * Stores a resource together with its local change type.
   * @param update The resource to store
   */
  public void updateResource(ResourceState update) {
    String newChangeType = update.mChangeType.toString();
    // The old change type has to be read before replaceRow overwrites the row.
    String oldChangeType = mDB.getChangeTypeString(update.mId);
    
    // if it's been created but not updated to server, keep created
    if (oldChangeType != null && ChangeType.CREATE.toString().equals(oldChangeType)
        && ChangeType.UPDATE.equals(update.mChangeType)) {
      newChangeType = ChangeType.CREATE.toString();
    }
    // The cached object no longer matches the row being written, so it is evicted and the next
    // getResource reloads it.
    mCache.remove(update.mId);
    ContentValues values = new ContentValues();
    values.put(Rest.ITEM_ID, update.mId);
    values.put(Rest.PARENT_ID, update.mParentId);
    values.put(Rest.CHANGE_TYPE, newChangeType);
    // Params are stored as a JSON object of string values. A null or empty map is stored as NULL,
    // and parseResource then leaves mParams unset.
    if (update.getParams() != null && update.getParams().size() > 0) {
      JSONObject p = new JSONObject();
      for (Map.Entry<String, String> e : update.getParams().entrySet()) {
        try {
          p.put(e.getKey(), e.getValue());
        } catch (JSONException e1) {
          LogUtils.log(LOG, "Error storing resource update params", e1);
        }
      }
      values.put(Rest.CHANGE_DATA, p.toString());
    } else {
      values.put(Rest.CHANGE_DATA, (String) null);
    }
    values.put(Rest.SORT, update.getSort());
    // serverUpdateComplete compares this timestamp to decide whether a server result may overwrite
    // the row.
    values.put(Rest.LAST_LOCAL_UPDATE, System.currentTimeMillis());
    values.put(Rest.DATA_TYPE, update.mDataType.toString());
    values.put(Rest.DATA, update.mJson);
    // replaceRow replaces the whole row, so STATUS_CODE, ERROR_STATUS and ERROR_MESSAGE become
    // NULL. A resource written here reads back as SUCCESS with status code 0.
    long id = mDB.replaceRow(values);
    if (id == -1) {
    }
  }
  
  /**
   * Checks whether a resource has a stored local change.
   * @param itemId The id of the resource
   * @return True if the change type is set and not NONE
   */
  protected boolean checkLocalChanges(String itemId) {
    boolean foundChanges = false;
    String changeType = mDB.getChangeTypeString(itemId);
    if (changeType != null && !ChangeType.NONE.toString().equals(changeType)) {
      foundChanges = true; 
    }
    return foundChanges;
  }
  
  /**
   * Stores the resource as unchanged unless it has local changes.
   * @param update The resource from the server
   * @return True if the resource was stored
   */
  public boolean updateIfNoLocalChanges(ResourceState update) {
    boolean processingComplete = true; 
    // A pending local change wins over the server copy, so the server data is not written and
    // false is returned.
    if (this.checkLocalChanges(update.mId)) {
      processingComplete = false;
      String oldChangeType = mDB.getChangeTypeString(update.mId);
      
      // a locally created item that the server already has becomes an update
      if (oldChangeType != null && ChangeType.CREATE.toString().equals(oldChangeType)) {
        ContentValues values = new ContentValues();
        values.put(Rest.CHANGE_TYPE, ChangeType.UPDATE.toString());
        mDB.updateRow(values, update.mId);
        mCache.remove(update.mId);
      }
    } else {
      // With no local change, the server copy replaces the row and is marked NONE, which also
      // clears the error columns.
      mCache.remove(update.mId);
      ContentValues values = new ContentValues();
      values.put(Rest.ITEM_ID, update.mId);
      values.put(Rest.PARENT_ID, update.mParentId);
      values.put(Rest.CHANGE_TYPE, ChangeType.NONE.toString());
      if (update.getParams() != null && update.getParams().size() > 0) {
        JSONObject p = new JSONObject();
        for (Map.Entry<String, String> e : update.getParams().entrySet()) {
          try {
            p.put(e.getKey(), e.getValue());
          } catch (JSONException e1) {
            LogUtils.log(LOG, "Error storing resource update prams", e1);
          }
        }
        values.put(Rest.CHANGE_DATA, p.toString());
      } else {
        values.put(Rest.CHANGE_DATA, (String) null);
      }
      values.put(Rest.SORT, update.getSort());
      values.put(Rest.LAST_LOCAL_UPDATE, System.currentTimeMillis());
      values.put(Rest.DATA_TYPE, update.mDataType.toString());
      values.put(Rest.DATA, update.mJson.toString());
      long id = mDB.replaceRow(values);
      if (id == -1) {
      }
    }
    return processingComplete;
  }
  
  /**
   * Deletes all resources of a data type and clears the in-memory cache.
   * @param dataType The data type
   */
  public void deleteAll(CoziDataType dataType) {
    mDB.deleteAll(dataType);
    mCache.clear();
  }
  
  /**
   * Deletes cached data for a given item and optionally all if its children.
   * @param id The id of the resource deleted
   * @param children True to delete all children and False if otherwise
   */
  public void deleteIfNoLocalChanges(String id, boolean children) {
    if (!checkLocalChanges(id)) {
      if (children) {
        // Children of this item cannot be picked out of the in-memory cache, so the whole cache is
        // cleared.
        mCache.clear();
      } else {
        mCache.remove(id);
      }
      long count = mDB.deleteRow(id);
      if (count == -1) {
      }
      if (children) {
        // Only rows whose parent id is this id are removed. Their own children stay in the
        // database.
        mDB.deleteChildRows(id);
      }
    }
  }
  
  /**
   * Sets the sort value of each resource to its index in the array.
   * @param ids The resource ids in the new order
   */
  public void updateListsOrder(String[] ids) {
    if (ids != null) {
      // All sort values are written in one transaction. If an exception is thrown partway, none of
      // them are applied.
      mDB.beginTransaction();
      try {
        for (int i = 0; i < ids.length; i++) {
          ContentValues values = new ContentValues();
          // The array index becomes the sort value, so {"a", "b", "c"} gives sort values 0, 1 and
          // 2. Ids that have no row match nothing and are skipped.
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
   * Builds a resource from the current cursor row.
   * @param c The cursor
   * @return The resource
   */
  private ResourceState parseResource(Cursor c) {
    ResourceState item = new ResourceState(
        c.getString(c.getColumnIndex(Rest.ITEM_ID)));
    // valueOf needs the exact constant name. Any other string in the column throws
    // IllegalArgumentException.
    item.mChangeType = ChangeType.valueOf(
        c.getString(c.getColumnIndex(Rest.CHANGE_TYPE)));
    String cd = c.getString(c.getColumnIndex(Rest.CHANGE_DATA));
    if (cd != null && !"".equals(cd)) {
      try {
        JSONObject jo = new JSONObject(cd);
        Map<String, String> params = new HashMap<String, String>();
        for (Iterator<String> iter = jo.keys(); iter.hasNext(); ) {
          String key = iter.next();
          // Every param comes back as a string, whatever JSON type it was stored as.
          params.put(key, jo.getString(key));
        }
        item.mParams = params;
      } catch (JSONException e) {
        LogUtils.log(LOG, "Error retrieving resource update prams", e);
      } 
    }
    item.mSort = c.getLong(c.getColumnIndex(Rest.SORT));
    item.mDataType = CoziDataType.valueOf(
        c.getString(c.getColumnIndex(Rest.DATA_TYPE)));
    item.mJson = c.getString(c.getColumnIndex(Rest.DATA));
    item.mLastLocalChange = c.getLong(
        c.getColumnIndex(Rest.LAST_LOCAL_UPDATE));
    item.mParentId = c.getString(
        c.getColumnIndex(Rest.PARENT_ID));
    // A NULL STATUS_CODE, as left by replaceRow, is read as 0.
    item.mStatusCode = c.getInt(
        c.getColumnIndex(Rest.STATUS_CODE));
    String status = c.getString(c.getColumnIndex(Rest.ERROR_STATUS)); 
    // A missing or empty error status counts as SUCCESS.
    if (!StringUtils.isNullOrEmpty(status)) {
      item.mErrorStatus = ErrorStatus.valueOf(status);
    } else {
      item.mErrorStatus = ErrorStatus.SUCCESS;
    }
    item.mErrorMsg = c.getString(c.getColumnIndex(Rest.ERROR_MESSAGE));
    return item;
  }
  
  /**
   * Gets a resource from the in-memory cache, or else from the database.
   * @param id The id of the resource
   * @return The resource, or null if not found
   */
  public ResourceState getResource(String id) {
    // A hit also marks the entry as most recently used.
    ResourceState item = (ResourceState) mCache.get(id);
    if (item == null) {
      Cursor c = mDB.getResourceRow(id);
      if (c.moveToFirst()) {
        item = parseResource(c);
      }
      c.close();
      // A miss stores null. The next get still treats null as a miss and queries the database
      // again.
      mCache.put(id, item);
    }
    return item;
  }
  
  /**
   * Gets a list of update errors.
   * 
   * @param dataType The data types to filter by
   * @return A list of items that failed.
   */
  public List<UpdateError> getUpdateErrors(CoziDataType[] dataType) {
    Cursor c = mDB.getUpdateErrorRows(dataType);
    
    int rowCount = c.getCount();
    List<UpdateError> updateErrors = new LinkedList<UpdateError>();
    
    if (rowCount > 0) {
      String itemId;
      ChangeType changeType;
      CoziDataType itemType;
      int statusCode;
      ErrorStatus errorStatus;
      String errorMsg;
      for (int i = 0; i < rowCount; i++) {
        c.moveToPosition(i);
        itemId = c.getString(c.getColumnIndex(Rest.ITEM_ID));
        changeType = ChangeType.valueOf(
            c.getString(c.getColumnIndex(Rest.CHANGE_TYPE)));
        itemType = CoziDataType.valueOf(
            c.getString(c.getColumnIndex(Rest.DATA_TYPE)));
        statusCode = c.getInt(c.getColumnIndex(Rest.STATUS_CODE));
        // The query only returns FAILED or RETRY rows, so the error status here is never empty.
        errorStatus = ErrorStatus.valueOf(
            c.getString(c.getColumnIndex(Rest.ERROR_STATUS)));
        errorMsg = c.getString(c.getColumnIndex(Rest.ERROR_MESSAGE));
        updateErrors.add(new UpdateError(itemId, itemType, changeType, 
            errorStatus, statusCode, errorMsg));
        
      }
    }
    c.close();
    return updateErrors;
  }
  
  /**
   * Clears the error status of all failed or retrying items.
   * @param dataTypes The data types to filter by
   */
  public void clearFailedErrorStatus(CoziDataType[] dataTypes) {
    List<UpdateError> errors = getUpdateErrors(dataTypes);
    if (errors != null) {
      for (UpdateError ue : errors) {
        // Each item is cleared on its own and is evicted from the in-memory cache first.
        clearFailedErrorStatus(ue.getId());
      }
    }
  }
  
  /**
   * Deletes a failed create, resets other failed changes and marks
   * retrying items as user notified.
   * @param id The id of the resource
   */
  private void clearFailedErrorStatus(String id) {
    mCache.remove(id);
    // If the row is missing, both fields are null and neither branch runs.
    DBErrorStatus dbErrorStatus = mDB.getErrorStatus(id);
    if (ErrorStatus.FAILED.equals(dbErrorStatus.mErrorStatus)) {
      // The server never received a failed create, so the local row is simply deleted.
      if (ChangeType.CREATE.equals(dbErrorStatus.mChangeType)) {
        mDB.deleteRow(id);
      } else {
        // Any other failed change is discarded: the row goes back to NONE with status 200 and no
        // error.
        ContentValues values = new ContentValues();
        values.put(Rest.STATUS_CODE, 200);
        values.put(Rest.ERROR_STATUS, ErrorStatus.SUCCESS.toString());
        values.put(Rest.ERROR_MESSAGE, "");
        values.put(Rest.CHANGE_TYPE, ChangeType.NONE.toString());
        mDB.updateRow(values, id);
      }
    } else if (ErrorStatus.RETRY.equals(dbErrorStatus.mErrorStatus)) {
      // USER_NOTIFIED removes the item from getUpdateErrors, which only returns FAILED and RETRY.
      // getLocalChanges still includes it, because that query only leaves out FAILED.
      ContentValues values = new ContentValues();
      values.put(Rest.ERROR_STATUS, ErrorStatus.USER_NOTIFIED.toString());
      mDB.updateRow(values, id);
    }
  }
  
  /**
   * Gets the direct child resources of a parent resource
   * @param parentId The id of the parent resource
   * @return The child resources of the parent resource
   */
  public ResourceState[] getAllChildren(String parentId) {
    Cursor c = mDB.getChildResourceRows(parentId);
    // Returns null, not an empty array, when the parent has no children.
    ResourceState[] rst = parseAllResources(c, c.getCount(), 0);
    c.close();
    return rst;
  }
  
  /**
   * Gets all resources for a given data type
   * @param dataType The data type of the resource
   * @return All resources of the same data type
   */
  public ResourceState[] getAllResources(CoziDataType dataType) {
    Cursor c = mDB.getDataTypeResourceRows(dataType, false);
    ResourceState[] rst = parseAllResources(c, c.getCount(), 0);
    c.close();
    return rst;
  }
  
  /**
   * Reads count rows starting at cursor position offset. The caller must ensure offset + count is
   * no more than the row count. Returns null when count is 0 or less.
   */
  protected ResourceState[] parseAllResources(Cursor c, int count, int offset) {
    ResourceState[] rst = null;
    if (count > 0) {
      rst = new ResourceState[count];
      for (int i = 0; i < count; i++) {
        c.moveToPosition(i + offset);
        rst[i] = parseResource(c);
      }
    }
    return rst;
  }
  
  /**
   * Gets up to count resources of a data type in descending sort order.
   * @param dataType The data type
   * @param fromIndex The index of the first resource
   * @param count The maximum number of resources
   * @return The resources, or null if there are none
   */
  public ResourceState[] getResources(CoziDataType dataType, 
      int fromIndex, int count) {
    ResourceState rs[] = null;
    Cursor c = mDB.getDataTypeResourceRows(dataType, true);
    int rowCount = c.getCount();
    // For example, 25 rows with fromIndex 20 and count 10 return min(10, 5) = 5 resources, at
    // positions 20 to 24. If fromIndex is 25 or more, the result is null.
    if (rowCount > fromIndex) {
      int returnCount = Math.min(count, rowCount - fromIndex);
      rs = parseAllResources(c, returnCount, fromIndex);
    }
    c.close();
    return rs;
  }
  
  /**
   * Returns IDs of all resources with the given data type in the cache.
   * @param dataType The data type
   * @return The resource ids
   */
  public List<String> getAllResourceIds(CoziDataType dataType) {
    return mDB.getResourceIds(Rest.DATA_TYPE, dataType.toString());
  }
  
  /**
   * Returns IDs of all resources with the given parentId in the cache.
   * @return The resource ids
   */
  public List<String> getAllChildrenIds(String parentId) {
    return mDB.getResourceIds(Rest.PARENT_ID, parentId);
  }
  
  /**
   * Stores the result of sending a local change to the server.
   * @param update The resource that was sent
   * @param statusCode The status code
   * @param status The error status
   * @param errorMsg The error message
   */
  public void serverUpdateComplete(ResourceState update, int statusCode, 
      ErrorStatus status, String errorMsg) {
    if (ErrorStatus.SUCCESS.equals(status)) {
      // A delete the server confirmed removes the row completely.
      if (ChangeType.DELETE.equals(update.mChangeType)) {
        mCache.remove(update.mId);
        long count = mDB.deleteRow(update.mId);
        if (count < 1) {
        }
      } else {
        // A local change made while this request was in flight has a later timestamp. In that case
        // the stored row stays pending and is not overwritten.
        ResourceState curCacheResource = getResource(update.getId());
        // If there is an update or creation if the last local change
        // is after the one being processed, then we can't override 
        if (curCacheResource == null || 
           curCacheResource.getTimeLastLocalChange() 
           <= update.getTimeLastLocalChange()) {
          // This changes the caller's object. Since the old type may be CREATE, passing NONE keeps
          // NONE, because updateResource only keeps CREATE for UPDATE.
          update.mChangeType = ChangeType.NONE;
          updateResource(update);
        }
      }
    } else {
      // updateResource has to run first. Its replaceRow clears the error columns, which the
      // updateRow below then sets.
      updateResource(update);
      ContentValues values = new ContentValues();
      values.put(Rest.STATUS_CODE, statusCode);
      // A USER_NOTIFIED status is kept, so an item the user was already told about is not reported
      // again.
      if (ErrorStatus.USER_NOTIFIED.equals(update.mErrorStatus)) {
        values.put(Rest.ERROR_STATUS, update.mErrorStatus.toString());
      } else {
        values.put(Rest.ERROR_STATUS, status.toString());
      }
      values.put(Rest.ERROR_MESSAGE, errorMsg);
      long count = mDB.updateRow(values, update.mId);
      if (count < 1) {
      }
    }
  }
  
  /**
   * Gets the ids of resources with pending local changes.
   * @param dataType The data type, or null for all
   * @return The resource ids, or null if there are none
   */
  public String[] getLocalChanges(CoziDataType dataType) {
    // Returns null, not an empty array, when nothing is pending.
    return mDB.getLocalChanges(dataType);
  }

  
}
