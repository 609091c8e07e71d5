/*
 * Keeps shopping or to-do lists and their items as ResourceState records in the TransactionCache,
 * with one lazily created provider per list kind. Reads rebuild list models from the cached JSON
 * and skip records marked DELETE. They also ask CoziRestService to reload when the last request is
 * over a minute old, or over 20 seconds old while nothing is cached yet. Writes store a record
 * with a change type and then start the service action that processes local changes; to-do changes
 * also clear CalendarProvider's last-update times. Default and per-widget list ids live in a
 * preferences file named after the list class, and each change to them is announced by broadcast.
 */
package com.cyrazo.android.data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.cyrazo.android.cache.ResourceState;
import com.cyrazo.android.cache.ResourceState.ChangeType;
import com.cyrazo.android.cache.ResourceState.CoziDataType;
import com.cyrazo.android.cache.TransactionCache;
import com.cyrazo.android.model.JsonUtils;
import com.cyrazo.android.model.ListInfo;
import com.cyrazo.android.model.ListItem;
import com.cyrazo.android.model.ListModel;
import com.cyrazo.android.model.Model;
import com.cyrazo.android.model.ShoppingList;
import com.cyrazo.android.model.ShoppingListItem;
import com.cyrazo.android.model.ToDoList;
import com.cyrazo.android.model.ToDoListItem;
import com.cyrazo.android.service.CoziRestService;
import com.cyrazo.android.util.LogUtils;
import com.cyrazo.android.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides methods for updating shopping and to-do lists.
 */
public final class ListProvider<T extends ListModel<S>, S extends ListItem> {

	/**
	 * Name of action broadcast when default list changes.
	 */
	public static final String ACTION_DEFAULT_LIST_UPDATED = "com.cyrazo.android.actions.DEFAULT_LIST_UPDATED";
	/**
	 * Name of log tag.
	 */
	private static final String LOG = "listProvider";
	/**
	 * Instance of shopping list provider.
	 */
	private static ListProvider<ShoppingList, ShoppingListItem> shoppingProvider = null;
	/**
	 * Instance of todo list provider.
	 */
	private static ListProvider<ToDoList, ToDoListItem> todoProvider = null;
	/**
	 * Name of shared preference storing default list id.
	 */
	private static final String DEFAULT_LIST_ID = "defaultListId";
	/**
	 * Data provider refresh frequency.
	 */
	private static long REFRESH_FREQUENCY = 1 * 60000; // 1 minute
	/**
	 * Shorter retry interval used only while the cache holds no record for the requested data, so
	 * a missing first load is retried after 20 seconds instead of a full minute.
	 */
	private static long NULL_REFRESH_FREQUENCY = 20 * 1000; // 20 seconds
	/**
	 * Time of last data provider update.
	 */
	private long mLastUpdate = 0;
	/**
	 * Android context.
	 */
	private final Context mContext;

	/**
	 * List type for this provider.
	 */
	private final CoziDataType mListType;

	/**
	 * List item type for this provider.
	 */
	private final CoziDataType mListItemType;

	/**
	 * Intent action that loads the list data for this provider.
	 */
	private final String mLoadDataAction;

	/**
	 * Class of the data type.
	 */
	private final Class<T> mClass;

	/**
	 * Class item of the data type.
	 */
	private final Class<S> mItemClass;

	/**
	 * Gets the shopping list provider.
	 * 
	 * @param context
	 *            The android platform provided context
	 * 
	 * @return the provider
	 */
	public static ListProvider<ShoppingList, ShoppingListItem> getShoppingListProvider(Context context) {
		// Only the first caller's context is used, reduced to its application context; contexts
		// passed on later calls are ignored.
		if (shoppingProvider == null) {
			shoppingProvider = new ListProvider<ShoppingList, ShoppingListItem>(CoziDataType.SHOPPING_LIST, context);
		}

		return shoppingProvider;
	}
	
	/**
	 * Gets the todo list provider.
	 * 
	 * @param context
	 *            The android platform provided context
	 * 
	 * @return the provider
	 */
	public static ListProvider<ToDoList, ToDoListItem> getToDoListProvider(Context context) {
		if (todoProvider == null) {
			todoProvider = new ListProvider<ToDoList, ToDoListItem>(CoziDataType.TODO_LIST, context);
		}

		return todoProvider;
	}

	/**
	 * The unchecked casts below tie T and S to the concrete list classes by listType, and the two
	 * static factories pass matching types. Any other data type throws IllegalArgumentException.
	 * The application context is kept so the singleton does not hold on to an Activity.
	 */
	private ListProvider(CoziDataType listType, Context context) {
		mListType = listType;
		mContext = context.getApplicationContext();
		if (CoziDataType.TODO_LIST.equals(mListType)) {
			mClass = (Class<T>) ToDoList.class;
			mItemClass = (Class<S>) ToDoListItem.class;
			mLoadDataAction = "com.cyrazo.android.actions.UPDATE_TODO_LISTS";
			mListItemType = CoziDataType.TODO_LIST_ITEM;
		} else if (CoziDataType.SHOPPING_LIST.equals(mListType)) {
			mClass = (Class<T>) ShoppingList.class;
			mItemClass = (Class<S>) ShoppingListItem.class;
			mLoadDataAction = "com.cyrazo.android.actions.UPDATE_SHOPPING_LISTS";
			mListItemType = CoziDataType.SHOPPING_LIST_ITEM;
		} else {
			throw new IllegalArgumentException();
		}
	}
	
	public CoziDataType getListType() {
		return mListType;
	}
	
	public CoziDataType getListItemType() {
		return mListItemType;
	}

	public void setWidgetListId(int widgetId, String listId) {
		// Uses the same preferences file as the default list id, keyed by the widget id as text
		// (widget 7 is stored under "7"). The synchronous commit finishes before the broadcast, so
		// receivers that read the preference see the new value.
		Editor edit = mContext.getSharedPreferences(mClass.getName(), Context.MODE_PRIVATE).edit();
		edit.putString(String.valueOf(widgetId), listId);
		edit.commit();

		Intent intent = new Intent();
		intent.setAction(ACTION_DEFAULT_LIST_UPDATED);
		mContext.sendBroadcast(intent);
	}

	/**
	 * Returns null when no list has been assigned to this widget id.
	 */
	public String getWidgetListId(int widgetId) {
		String result = null;

		SharedPreferences sp = mContext.getSharedPreferences(mClass.getName(), Context.MODE_PRIVATE);
		result = sp.getString(String.valueOf(widgetId), null);

		return result;
	}

	/**
	 * Sets the id for the user's default list id.
	 * 
	 * @param id the id of the user's default list or null if not set
	 */
	public void setDefaultListId(String id) {
		Editor edit = mContext.getSharedPreferences(mClass.getName(), Context.MODE_PRIVATE).edit();
		edit.putString(DEFAULT_LIST_ID, id);
		edit.commit();

		Intent intent = new Intent();
		intent.setAction(ACTION_DEFAULT_LIST_UPDATED);
		mContext.sendBroadcast(intent);
	}
	
	public String getDefaultListId() {
		SharedPreferences sp = mContext.getSharedPreferences(mClass.getName(), Context.MODE_PRIVATE);
		return sp.getString(DEFAULT_LIST_ID, null);
	}

	/**
	 * Reorders the cache at once so local reads reflect the new order, then queues an UPDATE whose
	 * JSON is an array of id-only objects in the same order.
	 */
	public void updateListOrder(List<ListInfo> lists) {
		TransactionCache cache = TransactionCache.getInstance(mContext);
		
		String[] listIds = new String[lists.size()];
		JSONArray data = new JSONArray();
		for (int i = 0; i < lists.size(); i++) {
			ListInfo list = lists.get(i);
			listIds[i] = list.getId();
			data.put(list.getIdJSONObject()); // Only need the ids
		}
		cache.updateListsOrder(listIds);

		// A random id makes each reorder its own pending change rather than overwriting an earlier
		// cached record.
		ResourceState update = new ResourceState(UUID.randomUUID().toString());
		update.setChangeType(ChangeType.UPDATE);
		CoziDataType type = CoziDataType.TODO_LISTS_ORDER;
		if (mListType.equals(CoziDataType.SHOPPING_LIST)) {
			type = CoziDataType.SHOPPING_LISTS_ORDER;
		}
		update.setDataType(type);
		update.setJson(data.toString());

		TransactionCache.getInstance(mContext).updateResource(update);
		startIntentService("com.cyrazo.android.actions.PROCESS_LOCAL_CHANGES");
	}

	protected void startIntentService(String action) {
		Intent intent = new Intent();
		intent.setAction(action);
		// An explicit component, so the intent reaches CoziRestService in this app package
		// whatever other apps declare for the action.
		intent.setClassName("com.cyrazo.android", CoziRestService.class.getName());
		mContext.startService(intent);
	}

	@SuppressWarnings("unchecked")
	private T getList(ListInfo listInfo) {
		
		T list = null;
		// Returns null for any other list type, which the constructor already rejects.
		if (CoziDataType.TODO_LIST.equals(mListType)) {
			list = (T) new ToDoList(listInfo);
		} else if (CoziDataType.SHOPPING_LIST.equals(mListType)) {
			list = (T) new ShoppingList(listInfo);
		} 
		return list;
	}
	
	public T createNewList(String title, String ownerID) {
		
		// Only to-do lists record the owner; for shopping lists ownerID is ignored.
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
		// Queued as CREATE, so the list-level doUpdate gives it a sort value equal to the number
		// of lists already cached.
		doUpdate(listInfo.getId(), listInfo.getJSONString(), ChangeType.CREATE);
		return list;
	}

	public void updateList(String listId, String title, String ownerId) {
		ListInfo list = new ListInfo(listId, title, ownerId);
		updateList(list);
	}

	public void updateList(ListInfo list) {
		doUpdate(list.getId(), list.getJSONString(), ChangeType.UPDATE);
	}

	/**
	 * There are three outcomes. Cached records give a list without DELETE-marked or unparseable
	 * entries. No records but a completed load gives an empty list. No load yet gives null and
	 * forces a refresh once 20 seconds have passed since the last request.
	 */
	public List<ListInfo> getLists() {
		boolean forceUpdate = false;

		List<ListInfo> lists = null;
		TransactionCache cache = TransactionCache.getInstance(mContext);
		ResourceState[] resources = cache.getAllResources(mListType);
		if (resources != null) {

			lists = new ArrayList<ListInfo>();

			for (int i = 0; i < resources.length; i++) {
				ResourceState r = resources[i];
				if (!ChangeType.DELETE.equals(r.getChangeType())) {
					ListInfo list = JsonUtils.jsonStringToModel(r.getJson(), ListInfo.class);
					if (list != null) {
						lists.add(list);
					}
				}
			}

		}else if(cache.hasLoadedData(mListType)){
			//NULL meant no data that really means no lists
			lists = new ArrayList<ListInfo>();
		}else{
			//If we have not recieved a response we probably have a problem. Retry every 20 seconds.
			if(mLastUpdate + NULL_REFRESH_FREQUENCY < System.currentTimeMillis()){
				forceUpdate = true;
			}
		}

		// mLastUpdate starts at 0, so the first call on a new provider always requests a reload.
		if (forceUpdate || mLastUpdate + REFRESH_FREQUENCY < System
				.currentTimeMillis()) {
			refreshList();
		}

		return lists;
	}

	/**
	 * Gets a list by id.
	 * 
	 * @param id
	 *            The list id
	 * 
	 * @return the list or null if not available locally
	 */
	@SuppressWarnings("unchecked")
	public T getList(String id) {
		// Returns null when the record is missing or is not valid list JSON. Child items are added
		// only if they are not marked DELETE, parse as the item class and have non-empty text.
		boolean forceUpdate = false;
		TransactionCache cache = TransactionCache.getInstance(mContext);

		T list = null;
		ResourceState r = cache.getResource(id);
		if (r != null) {
			ListInfo listInfo = r.getModel(ListInfo.class);
			if (listInfo != null) {
				list = getList(listInfo);
				
				ResourceState[] kids = cache.getAllChildren(listInfo.getId());
				if (kids != null && kids.length > 0) {
					for (int i = 0; i < kids.length; i++) {
						ResourceState k = kids[i];
						if (!ChangeType.DELETE.equals(k.getChangeType())) {
							S item = JsonUtils.jsonStringToModel(k.getJson(), mItemClass);
							if (item != null) {
								if (!StringUtils.isNullOrEmpty(item
										.getText())) {
									list.addItem(item);
								}
							}
						}

					}
				}
			}
		}
		
		// Refresh only if old
		if( r == null && mLastUpdate + NULL_REFRESH_FREQUENCY < System.currentTimeMillis()){
			// A missing record means the list may not have loaded yet, so a reload is forced once
			// 20 seconds have passed since the last request.
			forceUpdate = true;
		}
		
		if (forceUpdate || mLastUpdate + REFRESH_FREQUENCY < System
				.currentTimeMillis()) {
			refreshList();
		}

		return list;
	}

	/**
	 * Gets the list item parent or null if not found
	 * 
	 * @param itemId the list item id
	 * @return the parent list id or null
	 */
	public String getListItemParent(String itemId) {
		TransactionCache cache = TransactionCache.getInstance(mContext);

		String parentId = null;
		ResourceState r = cache.getResource(itemId);
		if (r != null) {
			parentId = r.getParentId();
		}

		return parentId;
	}

	/**
	 * The order is taken from list.getItems() and applied to the cache at once through
	 * updateListsOrder. The ordered id array is put under the list's child key in the JSON object
	 * from info. A JSONException is only logged, and the UPDATE is still queued.
	 */
	public void updateListItemOrder(T list) {
		TransactionCache cache = TransactionCache.getInstance(mContext);
		List<Model> items = list.getItems();
		String ids[] = new String[items.size()];
		JSONArray data = new JSONArray();

		for (int i = 0; i < items.size(); i++) {
			Model item = items.get(i);
			ids[i] = item.getId();
			data.put(item.getIdJSONObject());
		}

		cache.updateListsOrder(ids);

		ListInfo info = new ListInfo(list);
		JSONObject jo = info.getJSONObject();
		try {
			jo.put(((ListModel<?>) list).getChildKey(), data);
		} catch (JSONException e) {
			LogUtils.log(LOG, "Error updating list item order", e);
		}

		doUpdate(info.getId(), info.getJSONString(), ChangeType.UPDATE);
	}

	public List<UpdateError> getFailedListUpdates() {
		TransactionCache cache = TransactionCache.getInstance(mContext);
		// Covers both the list type and its item type, so item failures are reported together with
		// list failures.
		return cache.getUpdateErrors(new CoziDataType[]{mListType,mListItemType});
	}

	public void clearFailedListUpdates() {
		TransactionCache cache = TransactionCache.getInstance(mContext);
		cache.clearFailedErrorStatus(new CoziDataType[]{mListType,mListItemType});
	}

	/**
	 * A non-negative index inserts at that position and a negative one appends. For example, index
	 * 2 queues the CREATE without starting the service, and updateListItemOrder then queues the
	 * new order and starts it. Index -1 starts the service from the CREATE itself.
	 */
	public S addListItem(T list, String label, int index) {
		boolean isInsert = (index >= 0);
		S item = list.addItem(label, index);
		doUpdate(item, ChangeType.CREATE, isInsert ? false : true);

		if (isInsert) {
			updateListItemOrder(list);
		}

		return item;
	}

	public void updateListItem(S item) {
		doUpdate(item, ChangeType.UPDATE, true);
	}

	/**
	 * Passing false lets a caller queue several deletions and then call updateComplete once to
	 * process them.
	 */
	public void deleteListItem(S item, boolean startService) {
		doUpdate(item, ChangeType.DELETE, startService);
	}

	public void deleteList(ListInfo list) {
		doUpdate(list.getId(), list.getJSONString(), ChangeType.DELETE);
	}
	
	public void deleteList(ListModel<S> list) {
		doUpdate(list.getId(), list.getJSONString(), ChangeType.DELETE);
	}

	public void updateComplete() {
		startIntentService("com.cyrazo.android.actions.PROCESS_LOCAL_CHANGES");
	}

	/**
	 * The time is recorded when the reload is requested, not when it finishes, so both refresh
	 * intervals are measured from the last request.
	 */
	public void refreshList() {
		startIntentService(mLoadDataAction);
		mLastUpdate = System.currentTimeMillis();
	}

	private void doUpdate(S listItem, ChangeType changeType, boolean startService) {
		TransactionCache cache = TransactionCache.getInstance(mContext);

		ResourceState update;
		// A CREATE builds a fresh record whose sort value is the parent's item count read at this
		// moment. Other change types reuse the cached record.
		if (changeType.equals(ChangeType.CREATE)) {
			// New items are sorted to the bottom of the list
			update = new ResourceState(listItem.getId());
			update.setDataType(mListItemType);
			update.setParentId(listItem.getParentId());
			@SuppressWarnings("unchecked")
			T parent = (T) listItem.getParent();
			update.setSort(parent.getItems().size());
		} else {
			// If no cached record exists for an UPDATE or DELETE, update is null, so nothing is
			// stored and the service is not started.
			update = cache.getResource(listItem.getId());
		}

		if (update != null) {
			update.setChangeType(changeType);
			update.setJson(listItem.getJSONString());
			TransactionCache.getInstance(mContext).updateResource(update);

			if (startService) {
				startIntentService("com.cyrazo.android.actions.PROCESS_LOCAL_CHANGES");
			}
			if (CoziDataType.TODO_LIST.equals(mListType)) {
				CalendarProvider.getInstance(mContext).clearLastUpdateTimes();
			}
		}
	}

	private void doUpdate(String listId, String listJSONString, ChangeType changeType) {
		TransactionCache cache = TransactionCache.getInstance(mContext);
		// Updates the cached record, or creates one if none exists. The sort value is set only on
		// CREATE, as the number of cached lists of this type: with three cached lists the new one
		// gets sort 3. If the cache returns null, the sort is left unset.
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
				update.setSort(resources.length);
			}
		}

		TransactionCache.getInstance(mContext).updateResource(update);

		startIntentService("com.cyrazo.android.actions.PROCESS_LOCAL_CHANGES");
		if (CoziDataType.TODO_LIST.equals(mListType)) {
			CalendarProvider.getInstance(mContext).clearLastUpdateTimes();
		}
	}

}
