/*
 * Wraps the JSON details of a to-do and pairs them with the CalendarItem given at construction,
 * which is kept in a field rather than in the JSON.
 */
package com.cyrazo.androidtmobile.model;

import com.cyrazo.androidtmobile.util.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ToDoDetails extends Model {
    private static final String ID = "id";
    private static final String COMPLETED = "completed";
    private static final String TEXT_HTML = "textHtml";
    private static final String PARENTS = "parents";

    private CalendarItem mParent;

    public ToDoDetails(JSONObject todoDetailsModel, CalendarItem parent) {
        super(todoDetailsModel);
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

    /**
     * Returns the id of the first entry in the parents array. It returns null when that array is
     * empty, or when the array key or the id is absent, because getJSONArray and getString throw
     * JSONException in those cases and the exception is logged here.
     */
    public String getListId() {
        try {
            JSONArray parents = getJSONObject().getJSONArray(PARENTS);
            if ((parents != null) && (parents.length() > 0)) {
                JSONObject parent = parents.getJSONObject(0);
                return parent.getString("id");
            }
        } catch (JSONException e) {
            LogUtils.log("JSON", e.getMessage(), e);
        }
        return null;
    }
}
