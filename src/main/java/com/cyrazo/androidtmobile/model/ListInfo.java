/*
 * Summarises a list as id, title, version and owner, built from JSON, from explicit values or
 * copied from a full ListModel. It resolves the owner's colour through the household held by
 * HouseholdProvider, read fresh on each call. When no household is loaded it falls back to index 0
 * or the first palette colour.
 */
package com.cyrazo.androidtmobile.model;

import android.content.Context;

import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.data.HouseholdProvider;

import org.json.JSONObject;

/**
 * Represents a ToDoList or a ShoppingList
 */
public class ListInfo extends Model {

	private static final String LIST_ID = "listId";
	private static final String TITLE = "title";
	private static final String VERSION = "version";
	private static final String OWNER = "owner";

	public ListInfo(JSONObject obj) {
		super(obj);
	}

	public ListInfo(String json) {
		super(json);
	}

	/**
	 * A null owner is not written, so the owner field stays absent.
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

	public int getColorIndex(Context context) {
		Household household = HouseholdProvider.getInstance(context).getHousehold();
		// Returns colour index 0 when no household is available.
		return household != null ? household.getColorIndexForMember(getOwnerId()) : 0;
	}

	public int getColor(Context context, boolean getAlt) {
		Household household = HouseholdProvider.getInstance(context).getHousehold();
		// getAlt only reaches the household lookup; the fallback resource colour ignores it.
		return household != null ?
			household.getColorForMember(getOwnerId(), context, getAlt) : context.getResources().getColor(R.color.color_0);
	}
}
