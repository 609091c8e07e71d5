package com.cyrazo.androidtmobile.data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.cyrazo.androidtmobile.cache.ResourceState;
import com.cyrazo.androidtmobile.cache.ResourceState.ChangeType;
import com.cyrazo.androidtmobile.cache.ResourceState.CoziDataType;
import com.cyrazo.androidtmobile.cache.TransactionCache;
import com.cyrazo.androidtmobile.model.JsonUtils;
import com.cyrazo.androidtmobile.model.ListInfo;
import com.cyrazo.androidtmobile.model.ListItem;
import com.cyrazo.androidtmobile.model.ListModel;
import com.cyrazo.androidtmobile.model.Model;
import com.cyrazo.androidtmobile.model.ShoppingList;
import com.cyrazo.androidtmobile.model.ShoppingListItem;
import com.cyrazo.androidtmobile.model.ToDoList;
import com.cyrazo.androidtmobile.model.ToDoListItem;
import com.cyrazo.androidtmobile.service.CoziRestService;
import com.cyrazo.androidtmobile.util.LogUtils;
import com.cyrazo.androidtmobile.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides access for the local data store for shopping and to-do lists.
 */
public final class ListProvider<T extends ListModel<S>, S extends ListItem> {
	/**
	 * One provider per list type, shopping or to-do. The type fixes the model classes, the item
	 * data type and the action used to reload lists.
	 */
	private static final String LOG = "listProvider";

	private static final String DEFAULT_LIST_ID = "defaultListId";

	public static final String ACTION_DEFAULT_LIST_UPDATED = "com.cyrazo.androidtmobile.actions.DEFAULT_LIST_UPDATED";

	/**
	 * Each provider is created on first request. Later calls return the same instance whatever
	 * context they pass.
	 */
	private static ListProvider<ShoppingList, ShoppingListItem> shoppingProvider = null;
	private static ListProvider<ToDoList, ToDoListItem> todoProvider = null;

	/**
	 * Minimum time between refreshes when the cache already has data, in milliseconds (60 s).
	 */
	private static long REFRESH_FREQUENCY = 60 * 1000;
	/**
	 * Shorter retry interval, in milliseconds (20 s), used when the cache holds nothing for the
	 * requested lists.
	 */
	private static long NULL_REFRESH_FREQUENCY = 20 * 1000;

	public static ListProvider<ShoppingList, ShoppingListItem> getShoppingListProvider(Context context) {
		if (shoppingProvider == null) {
			shoppingProvider = new ListProvider<ShoppingList, ShoppingListItem>(CoziDataType.SHOPPING_LIST, context);
		}
		return shoppingProvider;
	}

	public static ListProvider<ToDoList, ToDoListItem> getToDoListProvider(Context context) {
		if (todoProvider == null) {
			todoProvider = new ListProvider<ToDoList, ToDoListItem>(CoziDataType.TODO_LIST, context);
		}
		return todoProvider;
	}

	private final Context mContext;
	private final CoziDataType mListType;
	private final CoziDataType mListItemType;
	private final Class<T> mClass;
	private final Class<S> mItemClass;
	private final String mLoadDataAction;
	private long mLastUpdate = 0;

	@SuppressWarnings("unchecked")
	private ListProvider(CoziDataType listType, Context context) {
		mListType = listType;
		// The application context is kept so the long-lived singleton does not hold on to the
		// caller's activity.
		mContext = context.getApplicationContext();
		if (CoziDataType.TODO_LIST.equals(mListType)) {
			mClass = (Class<T>) ToDoList.class;
			mItemClass = (Class<S>) ToDoListItem.class;
			mLoadDataAction = "com.cyrazo.androidtmobile.actions.UPDATE_TODO_LISTS";
			mListItemType = CoziDataType.TODO_LIST_ITEM;

		} else if (CoziDataType.SHOPPING_LIST.equals(mListType)) {
			mClass = (Class<T>) ShoppingList.class;
			mItemClass = (Class<S>) ShoppingListItem.class;
			mLoadDataAction = "com.cyrazo.androidtmobile.actions.UPDATE_SHOPPING_LISTS";
			mListItemType = CoziDataType.SHOPPING_LIST_ITEM;

		} else {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Get the type of list -- shopping, to-do
	 */
	public CoziDataType getListType() {
		return mListType;
	}

	/**
	 * Get the data type used for the list items
	 */
	public CoziDataType getListItemType() {
		return mListItemType;
	}

	/**
	 * Set the default list id for a given widget. 
	 */
	public void setWidgetListId(int widgetId, String listId) {
		// Store the ID of the list per widget
		SharedPreferences wp = mContext.getSharedPreferences(mClass.getName(), Context.MODE_PRIVATE);
		// The preference file is named after the list class, so shopping and to-do widgets keep
		// separate entries. The key is the widget id written as a decimal string.
		Editor e = wp.edit();
		e.putString(String.valueOf(widgetId), listId);
		// commit() writes synchronously, so the new id is stored before listeners hear about it.
		e.commit();

		// Notify listeners that the default list changed.
		Intent listLoaded = new Intent();
		listLoaded.setAction(ACTION_DEFAULT_LIST_UPDATED);
		mContext.sendBroadcast(listLoaded);
	}

	/**
	 * Get the default list id for a given widget id.
	 */
	public String getWidgetListId(int widgetId) {
		SharedPreferences sp = mContext.getSharedPreferences(mClass.getName(), Context.MODE_PRIVATE);
		// Returns null when no list was ever set for this widget.
		return sp.getString(String.valueOf(widgetId), null);
	}

	/**
	 * Set the default list id
	 */
	public void setDefaultListId(String id) {
		SharedPreferences sp = mContext.getSharedPreferences(mClass.getName(), Context.MODE_PRIVATE);
		Editor e = sp.edit();
		// Shares the widget preference file. This key is not numeric, so it cannot collide with a
		// widget id.
		e.putString(DEFAULT_LIST_ID, id);
		e.commit();
		
		Intent listLoaded = new Intent();
		listLoaded.setAction(ACTION_DEFAULT_LIST_UPDATED);
		mContext.sendBroadcast(listLoaded);
	}
	
	/**
	 * Get the default list id
	 */
	public String getDefaultListId() {
		SharedPreferences sp = mContext.getSharedPreferences(mClass.getName(), Context.MODE_PRIVATE);
		return sp.getString(DEFAULT_LIST_ID, null);
	}

	/**
	 * Save the new list order
	 */
	public void updateListOrder(List<ListInfo> lists) {
		TransactionCache tc = TransactionCache.getInstance(mContext);

		// get the new order
		String[] ids = new String[lists.size()];
		JSONArray orderJSON = new JSONArray();
		// ids[i] and orderJSON entry i come from the same list, so both keep the caller's order.
		for (int i = 0; i < lists.size(); i++) {
			ListInfo l = lists.get(i);
			ids[i] = l.getId();
			orderJSON.put(l.getIdJSONObject());
		}

		// save the new sort order
		tc.updateListsOrder(ids);

		// update the data being sent to the server
		ResourceState update = new ResourceState(UUID.randomUUID().toString());
		update.setChangeType(ChangeType.UPDATE);
		// Any type other than SHOPPING_LIST is sent as a to-do order change.
		CoziDataType type = CoziDataType.TODO_LISTS_ORDER;
		if (mListType.equals(CoziDataType.SHOPPING_LIST)) {
			type = CoziDataType.SHOPPING_LISTS_ORDER;
		}
		update.setDataType(type);
		update.setJson(orderJSON.toString());

		TransactionCache.getInstance(mContext).updateResource(update);
		startIntentService("com.cyrazo.androidtmobile.actions.PROCESS_LOCAL_CHANGES");
	}

	/**
	 * Start the Intent Service with the action supplied
	 */
	protected void startIntentService(String action) {
		Intent intent = new Intent();
		intent.setAction(action);
		intent.setClassName("com.cyrazo.androidtmobile", CoziRestService.class.getName());
		mContext.startService(intent);
	}

	/*
	 * Get the specific list from a more general ListInfo object
	 */
	private T getList(ListInfo info) {
		// Returns null for any other type, but the constructor admits only these two.
		T list = null;
		if (CoziDataType.TODO_LIST.equals(mListType)) {
			list = (T) new ToDoList(info);
		} else if (CoziDataType.SHOPPING_LIST.equals(mListType)) {
			list = (T) new ShoppingList(info);
		}
		return list;
	}

	/**
	 * Create a new list from the title passed in
	 */
	public T createNewList(String title, String ownerID) {
		// Only to-do lists record ownerID; it is ignored for shopping lists.
		T list = null;
		if (CoziDataType.TODO_LIST.equals(mListType)) {
			ToDoList todo = new ToDoList();
			todo.setOwner(ownerID);
			list = (T) todo;
		} else if (CoziDataType.SHOPPING_LIST.equals(mListType)) {
			list = (T) new ShoppingList();
		}

		list.setTitle(title);

		ListInfo listInfo = new ListInfo(list);
		doUpdate(listInfo.getId(), listInfo.getJSONString(), ChangeType.CREATE);
		return list;
	}

	/**
	 * Update the list with the given id, title and owner.
	 */
	public void updateList(String listId, String title, String ownerId) {
		ListInfo list = new ListInfo(listId, title, ownerId);
		updateList(list);
	}

	/**
	 * Update the list passed in.
	 */
	public void updateList(ListInfo list) {
		doUpdate(list.getId(), list.getJSONString(), ChangeType.UPDATE);
	}

	/**
	 * Get all available lists (e.g., for the List view)
	 */
	public List<ListInfo> getLists() {
		// Returns null when nothing is cached and no data has loaded yet. It returns an empty list
		// when data has loaded but no lists exist. Lists marked DELETE and JSON that fails to
		// parse are skipped.
		List<ListInfo> lists = null;
		boolean forceUpdate = false;
		TransactionCache cache = TransactionCache.getInstance(mContext);
		ResourceState[] resources = cache.getAllResources(mListType);
		if (resources != null) {
			lists = new ArrayList<ListInfo>();
			for (int i = 0; i < resources.length; i++) {
				ResourceState r = resources[i];
				if (!ChangeType.DELETE.equals(r.getChangeType())) {
					ListInfo list = (ListInfo) JsonUtils.jsonStringToModel(r.getJson(), ListInfo.class);
					if (list != null) {
						lists.add(list);
					}
				}
			}
		} else if (cache.hasLoadedData(mListType)) {
			lists = new ArrayList<ListInfo>();
		} else if (mLastUpdate + NULL_REFRESH_FREQUENCY < System.currentTimeMillis()){
			forceUpdate = true;
		}
		if (forceUpdate || mLastUpdate + REFRESH_FREQUENCY < System.currentTimeMillis()) {
			refreshList();
		}
		return lists;
	}

	/**
	 * Get the list with the given id, including its items
	 */
	public T getList(String id) {
		TransactionCache cache = TransactionCache.getInstance(mContext);
		ResourceState r = cache.getResource(id);
		T list = null;
		if (r != null) {
			ListInfo listInfo = r.getModel(ListInfo.class);
			if (listInfo != null) {
				list = getList(listInfo);
				ResourceState[] kids = cache.getAllChildren(listInfo.getId());
				if (kids != null && kids.length > 0) {
					for (int i = 0; i < kids.length; i++) {
						ResourceState k = kids[i];
						if (!ChangeType.DELETE.equals(k.getChangeType())) {
							S item = (S) JsonUtils.jsonStringToModel(k.getJson(), mItemClass);
							if (item != null && !StringUtils.isNullOrEmpty(item.getText())) {
								list.addItem(item);
							}
						}
					}
				}
			}
		}
		// If no list was returned, we might not have any data for this list.
		if ((r == null && (mLastUpdate + NULL_REFRESH_FREQUENCY < System.currentTimeMillis())) || (mLastUpdate + REFRESH_FREQUENCY < System.currentTimeMillis())) {
			refreshList();
		}
		return list;
	}
	
	/** 
	 * Get the parent id of a list item
	 */
	public String getListItemParent(String itemId) {
		String parentId = null;
		TransactionCache cache = TransactionCache.getInstance(mContext);
		ResourceState r = cache.getResource(itemId);
		if (r != null) {
			parentId = r.getParentId();
		}
		return parentId;
	}

	/**
	 * Update the list item order.
	 */
	public void updateListItemOrder(T list) {
		TransactionCache cache = TransactionCache.getInstance(mContext);
		List<Model> items = list.getItems();
		String[] itemIds = new String[items.size()];
		JSONArray data = new JSONArray();
		for (int i = 0; i < items.size(); i++) {
			Model m = items.get(i);
			itemIds[i] = m.getId();
			data.put(m.getIdJSONObject());
		}
		cache.updateListsOrder(itemIds);
		ListInfo info = new ListInfo(list);
		JSONObject jo = info.getJSONObject();
		try {
			jo.put(list.getChildKey(), data);
		} catch (JSONException e) {
			LogUtils.log(LOG, "Error updating list item order", e);
		}
		doUpdate(info.getId(), info.getJSONString(), ChangeType.UPDATE);
	}

	/**
	 * Get failed list and list item updates
	 */
	public List<UpdateError> getFailedListUpdates() {
		TransactionCache cache = TransactionCache.getInstance(mContext);
		return cache.getUpdateErrors(new CoziDataType[] { mListType, mListItemType });
	}

	/**
	 * Clear failed list and list item updates
	 */
	public void clearFailedListUpdates() {
		TransactionCache cache = TransactionCache.getInstance(mContext);
		cache.clearFailedErrorStatus(new CoziDataType[] { mListType, mListItemType });
	}

	/**
	 * Add an item to the list
	 */
	public S addListItem(T list, String label, int index) {
		// A negative index appends; zero or more inserts at that position. On insert, the item
		// create does not start the service itself; the order update that follows does.
		boolean isInsert = (index >= 0);
		S item = list.addItem(label, index);
		doUpdate(item, ChangeType.CREATE, !isInsert);
		if (isInsert) {
			updateListItemOrder(list);
		}
		return item;
	}

	/**
	 * Update the list item
	 */
	public void updateListItem(S item) {
		doUpdate(item, ChangeType.UPDATE, true);
	}

	/**
	 * Delete the list item
	 */
	public void deleteListItem(S item, boolean startService) {
		// Passing false lets callers delete a batch and then call updateComplete() to process the
		// changes once.
		doUpdate(item, ChangeType.DELETE, startService);
	}

	/**
	 * Delete a list
	 */
	public void deleteList(ListInfo list) {
		doUpdate(list.getId(), list.getJSONString(), ChangeType.DELETE);
	}

	/**
	 * Delete a list
	 */
	public void deleteList(ListModel<S> listModel) {
		doUpdate(listModel.getId(), listModel.getJSONString(), ChangeType.DELETE);
	}
	
	/**
	 * Done updating a batch of items.
	 */
	public void updateComplete() {
		startIntentService("com.cyrazo.androidtmobile.actions.PROCESS_LOCAL_CHANGES");
	}

	/**
	 * Force a refresh of the list data
	 */
	public void refreshList() {
		startIntentService(mLoadDataAction);
		// The time is recorded when the refresh is requested, not when it finishes.
		mLastUpdate = System.currentTimeMillis();
	}

	/*
	 * Perform the create, update, or delete on the item specified.
	 */
	@SuppressWarnings({ "unchecked" })
	private void doUpdate(S listItem, ChangeType changeType, boolean startService) {
		TransactionCache cache = TransactionCache.getInstance(mContext);
		ResourceState update = null;
		if (changeType.equals(ChangeType.CREATE)) {
			update = new ResourceState(listItem.getId());
			update.setDataType(mListItemType);
			update.setParentId(listItem.getParentId());
			// The item is already in its parent, so the sort equals the new count. For example,
			// the third item gets sort 3.
			update.setSort(((ListModel<S>) listItem.getParent()).getItems().size());
		} else {
			// Update and delete act only on items already cached; otherwise nothing is stored and
			// no service starts.
			update = cache.getResource(listItem.getId());
		}
		if (update != null) {
			update.setChangeType(changeType);
			update.setJson(listItem.getJSONString());
	
			TransactionCache.getInstance(mContext).updateResource(update);
			if (startService) {
				startIntentService("com.cyrazo.androidtmobile.actions.PROCESS_LOCAL_CHANGES");
			}
			
			if (CoziDataType.TODO_LIST.equals(mListType)) {
				// Clear the calendar's last update times
				CalendarProvider.getInstance(mContext).clearLastUpdateTimes();
			}
		}
	}

	/*
	 * Perform the create, update, or delete on the ListInfo specified.
	 */
	private void doUpdate(String listId, String listJSONString, ChangeType changeType) {
		TransactionCache cache = TransactionCache.getInstance(mContext);
		// A list missing from the cache gets a new resource even for UPDATE or DELETE.
		ResourceState update = cache.getResource(listId);
		if (update == null) {
			update = new ResourceState(listId);
		}
		update.setChangeType(changeType);
		update.setDataType(mListType);
		update.setJson(listJSONString);

		if (ChangeType.CREATE.equals(changeType)) {
			ResourceState[] resources = cache.getAllResources(mListType);
			if (resources != null) {
				// A new list sorts after all cached list resources, including ones marked DELETE.
				// For example, 3 cached lists give sort 3. The sort is left unset when none are
				// cached.
				update.setSort(resources.length);
			}
		}
		TransactionCache.getInstance(mContext).updateResource(update);
		startIntentService("com.cyrazo.androidtmobile.actions.PROCESS_LOCAL_CHANGES");
		
		if (CoziDataType.TODO_LIST.equals(mListType)) {
			// Clear the calendar's last update times
			CalendarProvider.getInstance(mContext).clearLastUpdateTimes();
		}
	}
}
