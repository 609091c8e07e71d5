/*
 * Wraps a to-do entry's JSON and keeps the CalendarItem passed in beside it; getters read the
 * completed flag, the HTML text and the first parent's id through the base Model accessors.
 */
package com.cyrazo.androidsony.model;

import com.cyrazo.androidsony.util.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ToDoDetails extends Model {

    private static final String COMPLETED = "completed";
    private static final String PARENTS = "parents";
    private static final String TEXT_HTML = "textHtml";
    private static final String ID = "id";
    
    private CalendarItem mParent;

    public ToDoDetails(JSONObject obj, CalendarItem parent) {
        super(obj);
        mParent = parent;
    }
   
    @Override
    protected String getIdFieldName() {
        return ID;
    }
    
    public CalendarItem getParent() {
        return mParent;
    }
    
    public boolean isCompleted() {
        return getBoolean(COMPLETED);
    }
    
    public String getTextHTML() {
        return getString(TEXT_HTML);
    }

    public String getListId() {
        try {
            // Only the first parent's id is read; an absent parents array or a first entry without
            // an id throws JSONException, which is logged before null is returned, just as for an
            // empty array.
            JSONArray parents = getJSONObject().getJSONArray(PARENTS);
            if (parents != null && parents.length() > 0) {
                return parents.getJSONObject(0).getString(ID);
            }
        } catch (JSONException e) {
            LogUtils.log("JSON", e.getMessage(), e);
        }
        return null;
    }
}
