package com.cyrazo.androidsony.data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.cyrazo.androidsony.cache.ResourceState;
import com.cyrazo.androidsony.cache.ResourceState.ChangeType;
import com.cyrazo.androidsony.cache.ResourceState.CoziDataType;
import com.cyrazo.androidsony.cache.TransactionCache;
import com.cyrazo.androidsony.model.JsonUtils;
import com.cyrazo.androidsony.model.ListInfo;
import com.cyrazo.androidsony.model.ListItem;
import com.cyrazo.androidsony.model.ListModel;
import com.cyrazo.androidsony.model.Model;
import com.cyrazo.androidsony.model.ShoppingList;
import com.cyrazo.androidsony.model.ShoppingListItem;
import com.cyrazo.androidsony.model.ToDoList;
import com.cyrazo.androidsony.model.ToDoListItem;
import com.cyrazo.androidsony.service.CoziRestService;
import com.cyrazo.androidsony.util.LogUtils;
import com.cyrazo.androidsony.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to provide shopping list and todo data locally. If the data is not loaded (i.e. not in the DB) it will
 * make the call to the service to retrieve the data which will result in a broadcast back to the View to be
 * notified that it needs to refresh the data.
 */
public final class ListProvider<T extends ListModel<S>, S extends ListItem> {
    private final static String LOG = "listProvider";
    public final static String ACTION_DEFAULT_LIST_UPDATED = "com.cyrazo.androidsony.actions.DEFAULT_LIST_UPDATED";


    /**
     * Lazily created singletons, one per list type. Each keeps only the application context, so it
     * can outlive the component that first asked for it.
     */
    private static ListProvider<ShoppingList, ShoppingListItem> shoppingProvider = null;
    private static ListProvider<ToDoList, ToDoListItem> todoProvider = null;
    private static final String DEFAULT_LIST_ID = "defaultListId";

    /**
     * We will use a slightly lower refresh for null values than
     * for real values.
     */
    private static long REFRESH_FREQUENCY = 60 * 1000;
    /**
     * Values are milliseconds. A refresh is requested every 60 s when data is cached, and every 20
     * s when nothing is cached yet.
     */
    private static long NULL_REFRESH_FREQUENCY = 20 * 1000;

    private final Context mContext;
    private final CoziDataType mListType;
    private final CoziDataType mListItemType;
    private final Class<S> mItemClass;
    private final Class<T> mClass;
    private final String mLoadDataAction;

    /**
     * Time of the last refresh request.
     */
    private long mLastUpdate = 0;

    /**
     * Retrieve a static instance of the list provider
     * 
     * @param context
     * @return
     */
    public static ListProvider<ShoppingList, ShoppingListItem> getShoppingListProvider(Context context) {
        if (shoppingProvider == null) {
            shoppingProvider = new ListProvider<ShoppingList, ShoppingListItem>(CoziDataType.SHOPPING_LIST, context);
        }
        return shoppingProvider;
    }

    /**
     * Retrieve a static instance of the list provider
     * 
     * @param context
     * @return
     */
    public static ListProvider<ToDoList, ToDoListItem> getToDoListProvider(Context context) {
        if (todoProvider == null) {
            todoProvider = new ListProvider<ToDoList, ToDoListItem>(CoziDataType.TODO_LIST, context);
        }
        return todoProvider;
    }

    /**
     * Create the data provider. For use by the static getMethods.
     * @param listType
     * @param context
     */
    @SuppressWarnings("unchecked")
    private ListProvider(CoziDataType listType, Context context) {
        super();
        mListType = listType;
        // The application context is kept so the long-lived singleton does not hold on to an
        // Activity or Service.
        mContext = context.getApplicationContext();
        if (CoziDataType.TODO_LIST.equals(mListType)) {
            mClass = (Class<T>) ToDoList.class;
            mItemClass = (Class<S>) ToDoListItem.class;
            mLoadDataAction = "com.cyrazo.androidsony.actions.UPDATE_TODO_LISTS";
            mListItemType = CoziDataType.TODO_LIST_ITEM;
        } else if (CoziDataType.SHOPPING_LIST.equals(mListType)) {
            mClass = (Class<T>) ShoppingList.class;
            mItemClass = (Class<S>) ShoppingListItem.class;
            mLoadDataAction = "com.cyrazo.androidsony.actions.UPDATE_SHOPPING_LISTS";
            mListItemType = CoziDataType.SHOPPING_LIST_ITEM;
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Get the type of list (i.e. TODO_LIST, SHOPPING_LIST)
     * @return
     */
    public CoziDataType getListType() {
        return mListType;
    }

    /**
     * Get the type of list item (i.e. TODO_LIST_ITEM, SHOPPING_LIST_ITEM)
     * @return
     */
    public CoziDataType getListItemType() {
        return mListItemType;
    }

    /**
     * Override the default list that will show up this widget.
     * 
     * This is used by the app widgets to be sure that we can have more than one widget on the screen
     * and each list will come up in the widget as the user chose.
     * 
     * @param widgetId
     * @param listId
     */
    public void setWidgetListId(int widgetId, String listId) {
        SharedPreferences s = mContext.getSharedPreferences(mClass.getName(), Context.MODE_PRIVATE);
        Editor editor = s.edit();
        editor.putString(String.valueOf(widgetId), listId);
        // commit writes synchronously, so receivers of the broadcast below already read the new
        // value.
        editor.commit();
        Intent intent = new Intent();
        intent.setAction(ACTION_DEFAULT_LIST_UPDATED);
        // This is the same action that setDefaultListId sends. Receivers cannot tell a widget
        // change from a default change.
        mContext.sendBroadcast(intent);
    }
    
    public String getWidgetListId(int widgetId) {
        SharedPreferences s = mContext.getSharedPreferences(mClass.getName(), Context.MODE_PRIVATE);
        // Returns null when no list has been assigned to this widget.
        return s.getString(String.valueOf(widgetId), null);
    }
    

    /**
     * Set the default list for this type and broadcast that it changed.
     * 
     * @param listId list id
     */
    public void setDefaultListId(String listId) {
        SharedPreferences s = mContext.getSharedPreferences(mClass.getName(), Context.MODE_PRIVATE);
        Editor editor = s.edit();
        editor.putString(DEFAULT_LIST_ID, listId);
        editor.commit();
        Intent intent = new Intent();
        intent.setAction(ACTION_DEFAULT_LIST_UPDATED);
        mContext.sendBroadcast(intent);
    }

    /**
     * Get the default list details for this type.
     * 
     * @return the default list id.
     */
    public String getDefaultListId() {
        SharedPreferences s = mContext.getSharedPreferences(mClass.getName(), Context.MODE_PRIVATE);
        return s.getString(DEFAULT_LIST_ID, null);
    }

    /**
     * Update the list order with the given lists.
     * @param lists
     */
    public void updateListOrder(List<ListInfo> lists) {
        TransactionCache cache = TransactionCache.getInstance(mContext);

        // listIds and data are filled in the same order, so index i is the list's new position.
        String[] listIds = new String[lists.size()];
        JSONArray data = new JSONArray();
        for (int i = 0; i < lists.size(); i++) {
            ListInfo list = lists.get(i);
            listIds[i] = list.getId();
            data.put(list.getIdJSONObject());
        }
        // The local cache is reordered first, so reads show the new order before the server has
        // it.
        cache.updateListsOrder(listIds);

        // The key is a fresh random UUID, so each order change is queued as its own resource and
        // not merged into a list's entry.
        ResourceState u = new ResourceState(UUID.randomUUID().toString());
        u.setChangeType(ChangeType.UPDATE);
        CoziDataType type = CoziDataType.TODO_LISTS_ORDER;
        if (mListType.equals(CoziDataType.SHOPPING_LIST)) {
            type = CoziDataType.SHOPPING_LISTS_ORDER;
        }
        u.setDataType(type);
        u.setJson(data.toString());
        TransactionCache.getInstance(mContext).updateResource(u);

        // tell the background thread to update this data on the server
        startIntentService("com.cyrazo.androidsony.actions.PROCESS_LOCAL_CHANGES");
    }

    /**
     * Throw an intent out to the rest API to make a call
     * @param action
     */
    protected void startIntentService(String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.setClassName("com.cyrazo.androidsony", CoziRestService.class.getName());
        mContext.startService(intent);
    }

    /**
     * Put the ListInfo into a full blown list of the appropriate type.
     * 
     * @param listInfo
     * @return
     */
    private T getList(ListInfo listInfo) {
        T list = null;
        if (CoziDataType.TODO_LIST.equals(mListType)) {
            // This unchecked cast matches mClass. The method returns null only for other types,
            // which the constructor rejects.
            list = (T) new ToDoList(listInfo);
        } else if (CoziDataType.SHOPPING_LIST.equals(mListType)) {
            list = (T) new ShoppingList(listInfo);
        }
        return list;
    }

    /**
     * Create a new list and send it off to the update service. The 
     * ListProvider will be responsible for sending the list to the 
     * server.
     * 
     * @param listName
     * @param ownerId
     * @return
     */
    public T createNewList(String listName, String ownerId) {
        T list = null;
        if (CoziDataType.TODO_LIST.equals(mListType)) {
            ToDoList d = new ToDoList();
            d.setOwner(ownerId);
            list = (T) d;
        } else if (CoziDataType.SHOPPING_LIST.equals(mListType)) {
            // A shopping list gets no owner, so ownerId is ignored for this type.
            list = (T) new ShoppingList();
        }
        // list is never null here because the constructor admits only these two types.
        list.setTitle(listName);
        ListInfo listInfo = new ListInfo(list);
        // Queued as a CREATE, which gives the list a sort value equal to the current number of
        // cached lists.
        doUpdate(listInfo.getId(), listInfo.getJSONString(), ChangeType.CREATE);
        return list;
    }

    /**
     * Update an existing list and stick the change in the change queue
     * @param id
     * @param name
     * @param ownerId
     */
    public void updateList(String id, String name, String ownerId) {
        ListInfo list = new ListInfo(id, name, ownerId);
        updateList(list);
    }

    /**
     * Update an existing list.
     * @param listInfo
     */
    public void updateList(ListInfo listInfo) {
        doUpdate(listInfo.getId(), listInfo.getJSONString(), ChangeType.UPDATE);
    }

    /**
     * Get the lists.  This will not return the children of the list. Only the list information like title, and
     * owner.
     * 
     * The list may be empty or it may be null if the data has not been loaded.
     * 
     * @return null to indicate the data has not been loaded. 
     */
    public List<ListInfo> getLists() {
        List<ListInfo> retList = null;
        TransactionCache cache = TransactionCache.getInstance(mContext);
        // A null result means nothing of this type is cached. That may mean the data was never
        // loaded or the user has no lists.
        ResourceState[] lists = cache.getAllResources(mListType);
        boolean forceUpdate = false;

        if (lists != null) {
            retList = new ArrayList<ListInfo>();
            for (int i = 0; i < lists.length; i++) {
                ResourceState l = lists[i];
                // Lists marked for deletion are hidden, and entries whose JSON yields no ListInfo
                // are skipped.
                if (!ChangeType.DELETE.equals(l.getChangeType())) {
                    ListInfo list = JsonUtils.jsonStringToModel(l.getJson(), ListInfo.class);
                    if (list != null) {
                        retList.add(list);
                    }
                }
            }
        } else {
            // the fact that we have no data could be that the data is not
            // loaded or that the user has no lists.
            if (cache.hasLoadedData(mListType)) {
                retList = new ArrayList<ListInfo>();
            } else {
                // Example: a refresh is sent at t and still nothing is cached. Another refresh is
                // forced once t + 20 s has passed, not t + 60 s.
                if (mLastUpdate + NULL_REFRESH_FREQUENCY < System.currentTimeMillis()) {
                    forceUpdate = true;
                } else {
                    forceUpdate = false;
                }
            }
        }

        // every X seconds go ahead and ask the data service to refresh the data
	if(forceUpdate || mLastUpdate + REFRESH_FREQUENCY < System.currentTimeMillis()){
	    // Both checks measure from mLastUpdate, so any refresh restarts both intervals.
	    refreshList();
	}
        return retList;
    }

    /**
     * Load the list details with the given id. If null is returned, no list details
     * were found.
     * @param id
     * @return the list details or NULL to show that no data was found.
     */
    public T getList(String id) {
        TransactionCache cache = TransactionCache.getInstance(mContext);
        // The resource is looked up by id alone. If the entry does not parse as a ListInfo, the
        // method returns null.
        ResourceState l = cache.getResource(id);
        ListInfo listInfo = null;
        T list = null;
        if (l != null) {
            listInfo = l.getModel(ListInfo.class);
            if (listInfo != null) {
                list = getList(listInfo);
                ResourceState[] items = cache.getAllChildren(listInfo.getId());
                // Children marked DELETE, children that don't parse, and children with null or
                // empty text are left out of the returned list.
                if (items != null && items.length > 0) {
                    for (int i = 0; i < items.length; i++) {
                        ResourceState item = items[i];
                        if (!ChangeType.DELETE.equals(item.getChangeType())) {
                            S listItem = JsonUtils.jsonStringToModel(item.getJson(), mItemClass);
                            if (listItem != null) {
                                if (!StringUtils.isNullOrEmpty(listItem.getText())) {
                                    list.addItem(listItem);
                                }
                            }
                        }
                    }
                }
            }
        }
    
        // every X seconds go ahead and ask the data service to refresh the data
        if (l == null && mLastUpdate + NULL_REFRESH_FREQUENCY < System.currentTimeMillis()
                || mLastUpdate + REFRESH_FREQUENCY < System.currentTimeMillis()) {
            // && binds tighter than ||. The condition reads as (nothing cached and 20 s passed) or
            // (60 s passed).
            refreshList();
        }
        return list;
    }

    /**
     * Get the parent list id for a list item with the given id 
     * 
     * @param itemId
     * @return the parent list id or NULL to indiciate the item id
     * doesn't have a parent.
     */
    public String getListItemParent(String itemId) {
        String parentId = null;
        TransactionCache cache = TransactionCache.getInstance(mContext);
        ResourceState item = cache.getResource(itemId);
        if (item != null) {
            // Returns null both when the item is not cached and when it has no parent id.
            parentId = item.getParentId();
        }
        return parentId;
    }

    /**
     * Update the sort order for the list items in the given list.
     * @param list
     */
    public void updateListItemOrder(T list) {
        TransactionCache cache = TransactionCache.getInstance(mContext);
        List<Model> items = list.getItems();
        // itemIds and data follow the order of list.getItems(), so index i becomes each item's
        // sort position.
        String[] itemIds = new String[items.size()];
        JSONArray data = new JSONArray();
        for (int i = 0; i < items.size(); i++) {
            Model itemModel = items.get(i);
            itemIds[i] = itemModel.getId();
            data.put(itemModel.getIdJSONObject());
        }
        // Item ids are reordered with the same cache call that is used for list ids.
        cache.updateListsOrder(itemIds);

        ListInfo listInfo = new ListInfo(list);
        JSONObject jo = listInfo.getJSONObject();
        try {
            // If the put fails, the error is only logged and the list update below is still
            // queued.
            jo.put(list.getChildKey(), data);
        } catch (JSONException e) {
            LogUtils.log(LOG, "Error updating list item order", e);
        }
        doUpdate(listInfo.getId(), listInfo.getJSONString(), ChangeType.UPDATE);
    }

    /**
     * Get the data that has failed to update for the list and list item types.
     * 
     * @return list of model classes that failed updates previously.
     */
    public List<UpdateError> getFailedListUpdates() {
        TransactionCache cache = TransactionCache.getInstance(mContext);
        // Failures for both the lists and their items are returned together.
        return cache.getUpdateErrors(new CoziDataType[] { mListType, mListItemType });
    }

    /**
     * Clear error flags for this failed update
     */
    public void clearFailedListUpdates() {
        TransactionCache cache = TransactionCache.getInstance(mContext);
        cache.clearFailedErrorStatus(new CoziDataType[] { mListType, mListItemType });
    }

    /**
     * Add a new item to the list and queue the change.
     * 
     * @param list parent list
     * @param text text of the new item
     * @param position index to insert at, or negative to append
     * @return the added item
     */
    public S addListItem(T list, String text, int position) {
        // A negative position appends the item. In that case the CREATE starts queue processing at
        // once. When inserting at a position, processing is left to the list-order update, which
        // queues the new sort and starts the service.
        boolean reorder = position >= 0;
        // update the object
        S item = (S) list.addItem(text, position);
        // save the change
        doUpdate(item, ChangeType.CREATE, !reorder);
        // update the sort order
        if (reorder) {
            updateListItemOrder(list);
        }
        return item;
    }

    /**
     * Update the list item
     * @param item to update
     */
    public void updateListItem(S item) {
        // The service is always started for item updates. For deletes, a caller that passes
        // updateNow false must later call updateComplete.
        doUpdate(item, ChangeType.UPDATE, true);
    }

    /**
     * Delete a list item
     * @param item to delete
     */
    public void deleteListItem(S item, boolean updateNow) {
        doUpdate(item, ChangeType.DELETE, updateNow);
    }

    /**
     * Delete a list and add the delete to the update queue
     * @param list to delete
     */
    public void deleteList(ListInfo list) {
        // The list keeps its JSON with change type DELETE. getLists and getList hide such entries
        // until the server handles them.
        doUpdate(list.getId(), list.getJSONString(), ChangeType.DELETE);
    }

    /**
     * Delete a list and add the delete to the update queue
     * @param list to delete
     */
    public void deleteList(ListModel<S> list) {
        doUpdate(list.getId(), list.getJSONString(), ChangeType.DELETE);
    }

    /**
     * Calling this method will cause the change queue to get processed at least once. Be aware,
     * in this case, that the queue may be processed multiple times. This method is to be used when
     * you update more than one data item but only want the change queue to be processed after all
     * the items have been added to the change queue.
     */
    public void updateComplete() {
        startIntentService("com.cyrazo.androidsony.actions.PROCESS_LOCAL_CHANGES");
    }

    /**
     * Request to refresh the list
     */
    public void refreshList() {
        startIntentService(mLoadDataAction);
        // The time is recorded when the request is sent, not when data arrives, so the throttle
        // counts from the request.
        mLastUpdate = System.currentTimeMillis();
    }

    /**
     * private method to simplify the update process. this will handle updating or creating the change that
     * updates the list item.
     * 
     * @param listItem
     * @param changeType
     * @param updateNow
     */
    private void doUpdate(S listItem, ChangeType changeType, boolean updateNow) {
        TransactionCache cache = TransactionCache.getInstance(mContext);
        ResourceState updateObj;
        if (changeType.equals(ChangeType.CREATE)) {
            // From addListItem the item is already in its parent. For example, a list that had 3
            // items gets sort 4 for the new one.
            updateObj = new ResourceState(listItem.getId());
            updateObj.setDataType(mListItemType);
            updateObj.setParentId(listItem.getParentId());
            // set the sort order
            updateObj.setSort(((ListModel) listItem.getParent()).getItems().size());
        } else {
            // For UPDATE and DELETE only cached items are changed. An unknown id queues nothing
            // and starts no service.
            updateObj = cache.getResource(listItem.getId());
        }
        if (updateObj != null) {
            updateObj.setChangeType(changeType);
            updateObj.setJson(listItem.getJSONString());
            TransactionCache.getInstance(mContext).updateResource(updateObj);

            // tell the background thread to update this data on the server
            if (updateNow) {
                startIntentService("com.cyrazo.androidsony.actions.PROCESS_LOCAL_CHANGES");
            }

            // The phone calendar needs to be updated if this is a ToDo list
            if (CoziDataType.TODO_LIST.equals(mListType)) {
                CalendarProvider.getInstance(mContext).clearLastUpdateTimes();
            }
        }
    }

    /**
     * private method to simplify the update process. this will handle updating or creating the change that
     * updates the list.
     * 
     * @param listId
     * @param listJSON
     * @param changeType
     */
    private void doUpdate(String listId, String listJSON, ChangeType changeType) {
        TransactionCache cache = TransactionCache.getInstance(mContext);
        // An existing entry is reused so it keeps its stored fields. When none exists one is
        // created, so a change to an uncached list is still queued.
        ResourceState updateRes = cache.getResource(listId);
        if (updateRes == null) {
            updateRes = new ResourceState(listId);
        }
        updateRes.setChangeType(changeType);
        updateRes.setDataType(mListType);
        updateRes.setJson(listJSON);
        if (ChangeType.CREATE.equals(changeType)) {
            // The count includes lists marked DELETE but not the one being created. Example: 2
            // cached lists gives sort 2. When nothing is cached, sort stays unset.
            ResourceState[] allRes = cache.getAllResources(mListType);
            if(allRes != null)
                updateRes.setSort(allRes.length);
        }
        TransactionCache.getInstance(mContext).updateResource(updateRes);

        // tell the background thread to update this data on the server
        startIntentService("com.cyrazo.androidsony.actions.PROCESS_LOCAL_CHANGES");

        // The phone calendar needs to be updated if this is a ToDo list
        if (CoziDataType.TODO_LIST.equals(mListType)) {
            CalendarProvider.getInstance(mContext).clearLastUpdateTimes();
        }
    }
}
