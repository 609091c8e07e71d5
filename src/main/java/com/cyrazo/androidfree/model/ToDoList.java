package com.cyrazo.androidfree.model;

import android.content.Context;

import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.cache.ResourceState;
import com.cyrazo.androidfree.data.HouseholdProvider;

import org.json.JSONObject;

public class ToDoList extends ListModel<ToDoListItem> {
	private static final String OWNER = "owner";
	private static final String CHILDREN = "children";

	public ToDoList(JSONObject obj) {
		super(obj);
	}

	public ToDoList(String jsonString) {
		super(jsonString);
	}

	public ToDoList() {
		super();
	}
	
	public ToDoList(ListInfo info) {
		super(info);
		init();
		setOwner(info.getOwnerId());
	}
	
	@Override
	void init() {
		CHILD_KEY = CHILDREN;
	}

	public void setOwner(String id) {
		set(OWNER, id);
	}
	
	@Override
	public String getOwnerId() {
		return getString(OWNER);
	}
	
	public int getColorIndex(Context context) {
		Household household = HouseholdProvider.getInstance(context).getHousehold();
		// Without a household, every list gets color index 0, whoever owns it.
		return household != null ? household.getColorIndexForMember(getOwnerId()) : 0;
	}
	
	public int getColor(Context context, boolean getAlt) {
		Household household = HouseholdProvider.getInstance(context).getHousehold();
		return household != null ? household.getColorForMember(getOwnerId(), context, getAlt) : 
			context.getResources().getColor(R.color.color_0);
	}

	@Override
	public ToDoListItem addItem(String contents, int position) {
		ToDoListItem item = new ToDoListItem(this,contents);
		// A negative position appends the item at the end. Zero or a larger value inserts it at
		// that position.
		if (position >= 0) super.addItem(item, position);
		else super.addItem(item);
		return item;
		
	}

	@Override
	Class<ToDoListItem> getItemClass() {
		return ToDoListItem.class;
	}

	/**
	 * Returns a string resource id for the list type's label, not a type code.
	 */
	@Override
	public int getListTypeId() {
		return R.string.label_list_type_to_do;
	}

	@Override
	public ResourceState.CoziDataType getChildType() {
		return ResourceState.CoziDataType.TODO_LIST_ITEM;
	}
}
