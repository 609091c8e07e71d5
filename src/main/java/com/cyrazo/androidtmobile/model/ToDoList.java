package com.cyrazo.androidtmobile.model;

import android.content.Context;

import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.cache.ResourceState;
import com.cyrazo.androidtmobile.data.HouseholdProvider;

import org.json.JSONObject;

public class ToDoList extends ListModel<ToDoListItem> {
    private static final String OWNER = "owner";
    private static final String CHILDREN = "children";

    public ToDoList(JSONObject list) {
        super(list);
    }

    public ToDoList(String listJson) {
        super(listJson);
    }

    public ToDoList() {
        super();
    }

    /**
     * init sets CHILD_KEY to the children key before the owner id is copied from the ListInfo into
     * the JSON.
     */
    public ToDoList(ListInfo listInfo) {
        super(listInfo);
        init();
        setOwner(listInfo.getOwnerId());
    }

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

    /**
     * Falls back to colour index 0 when no household is loaded, as getColor falls back to the
     * color_0 resource, so both still return a value before household data is available.
     */
    public int getColorIndex(Context context) {
        Household household = HouseholdProvider.getInstance(context).getHousehold();
        return (household != null ? household.getColorIndexForMember(getOwnerId()) : 0);
    }

    public int getColor(Context context, boolean isHeader) {
        Household household = HouseholdProvider.getInstance(context).getHousehold();
        return (household != null ? household.getColorForMember(getOwnerId(), context, isHeader)
                    : context.getResources().getColor(R.color.color_0));
    }

    @Override
    public ToDoListItem addItem(String description, int positionToAdd) {
        ToDoListItem item = new ToDoListItem(this, description);
        if (positionToAdd >= 0)
            super.addItem(item, positionToAdd);
        else
            super.addItem(item);
        return item;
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
