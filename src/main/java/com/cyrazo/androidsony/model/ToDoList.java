package com.cyrazo.androidsony.model;

import android.content.Context;

import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.cache.ResourceState;
import com.cyrazo.androidsony.data.HouseholdProvider;

import org.json.JSONObject;

public class ToDoList extends ListModel<ToDoListItem> {

    private static final String CHILDREN = "children";
    private static final String OWNER = "owner";
    
    //// Constructors ////
    
    public ToDoList(JSONObject obj) {
        super(obj);
    }

    public ToDoList(String input) {
        super(input);
    }
    
    public ToDoList() {     
    }
    
    /**
     * Calls init and then copies the owner id from the ListInfo into the owner field.
     */
    public ToDoList(ListInfo info) {
    	super(info);
    	init();
    	setOwner(info.getOwnerId());
    }

    //// Other methods ////
    
    @Override
    void init() {
        CHILD_KEY = CHILDREN;
    }

    public void setOwner(String ownerId) {
    	set(OWNER, ownerId);
    }
    
    @Override
	public String getOwnerId() {
		return getString(OWNER);
	}

	public int getColorIndex(Context context) {
    	int index = 0;
    	Household h = HouseholdProvider.getInstance(context).getHousehold();
    	// Without a household the index stays 0.
    	if (h != null)
    		index = h.getColorIndexForMember(getOwnerId());
    	return index;
    }
    
    public int getColor(Context context, boolean useHouseHoldColors) { 
    	int color;
    	Household h = HouseholdProvider.getInstance(context).getHousehold();
    	if(h != null)
    		color = h.getColorForMember(getOwnerId(), context, useHouseHoldColors);
    	else
    		color = context.getResources().getColor(R.color.color_0);
    	return color;
    }
    
    @Override
    public ToDoListItem addItem(String text, int index) {  
    	ToDoListItem listItem = new ToDoListItem(this, text);
    	// Any negative index, such as -1, appends the item at the end instead of inserting it at a
    	// position.
    	if (index >= 0)
    		super.addItem(listItem, index);
    	else
    		super.addItem(listItem);
    	return listItem;
    }
    
    @Override
    Class<ToDoListItem> getItemClass() {
    	return ToDoListItem.class;
    }
    
	@Override
	public int getListTypeId() {
		return R.string.label_list_type_to_do;	
	}
	
	@Override
	public ResourceState.CoziDataType getChildType() {
		return ResourceState.CoziDataType.TODO_LIST_ITEM;		
	}
}
