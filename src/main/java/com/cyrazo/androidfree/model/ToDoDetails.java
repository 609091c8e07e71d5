/*
 * Wraps a to-do record's JSON and keeps a reference to the calendar item it belongs to. That
 * parent reference is held only in Java and is not stored in the JSON.
 */
package com.cyrazo.androidfree.model;

import com.cyrazo.androidfree.util.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ToDoDetails extends Model {
	
	private static final String ID = "id";
	private static final String COMPLETED = "completed";
	private static final String TEXT_HTML = "textHtml";
	private static final String PARENTS = "parents";
	private CalendarItem mParent;
	
	public ToDoDetails(final JSONObject jsonObject, final CalendarItem parent) {
		super(jsonObject);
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
	 * Example: parents [{"id":"L1"},{"id":"L2"}] gives "L1". An empty array gives null. A missing
	 * array or a missing first id throws a JSONException, which is logged, and null is returned.
	 */
	public String getListId() {
		// the list id is the id of the first parent
		try {
			JSONArray parents = getJSONObject().getJSONArray(PARENTS);
			if (parents != null && parents.length() > 0)
				return parents.getJSONObject(0).getString(ID);
		} catch (JSONException e) {
			LogUtils.log("JSON", e.getMessage(), e);
		}
		
		return null;
	}
}
