/*
 * Summary of a list (its id, title, version and owner) kept as keyed fields on the Model base,
 * without the list's items. It can be built from JSON, from explicit values, or copied from a full
 * ListModel. Owner-based colors are then looked up in the household held by HouseholdProvider.
 */
package com.cyrazo.androidsony.model;

import android.content.Context;

import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.data.HouseholdProvider;

import org.json.JSONObject;

/**
 * Basic list information
 */
public class ListInfo extends Model {

    private static final String LIST_ID = "listId";
    private static final String VERSION = "version";
    private static final String TITLE = "title";
    private static final String OWNER = "owner";

    public ListInfo(JSONObject json) {
        super(json);
    }

    public ListInfo(String json) {
        super(json);
    }

    /**
     * A null ownerId is skipped, so the owner field is never written instead of being written as
     * null.
     */
    public ListInfo(String listId, String title, String ownerId) {
        setId(listId);
        setTitle(title);
        if (ownerId != null) {
            setOwnerId(ownerId);
        }
    }

    public ListInfo(ListModel<?> model) {
        setId(model.getId());
        setTitle(model.getTitle());
        setVersion(model.getVersion());
        
        if (model instanceof ToDoList) {
            setOwnerId(((ToDoList) model).getOwnerId());
        }
    }
    
    @Override
    public String getIdFieldName() {
        return LIST_ID;
    }
    
    public void setTitle(String title) {
        set(TITLE, title);
        
    }
    
    public String getTitle() {
        return getString(TITLE);
    }
    
    public void setVersion(int version) {
        set(VERSION, version);
    }
    
    public int getVersion() {
        return getInt(VERSION);
    }
    
    public void setOwnerId(String id) {
        set(OWNER, id);
    }
    
    public String getOwnerId() {
        return getString(OWNER);
    }
    
    /**
     * Falls back to index 0 when no household is loaded yet.
     */
    public int getColorIndex(Context context) {
      
        Household h = HouseholdProvider.getInstance(context).getHousehold();
        return (h != null) ? h.getColorIndexForMember(getOwnerId())  : 0;
    }

    /**
     * Without a household, returns the color_0 resource whatever getAlt is.
     */
    public int getColor(Context context, boolean getAlt) {
        Household h = HouseholdProvider.getInstance(context).getHousehold();
        return (h != null) ? h.getColorForMember(getOwnerId(), context, getAlt) : context.getResources().getColor(R.color.color_0);
    }

}
