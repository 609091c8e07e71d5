/*
 * Generic base for lists whose items are stored as a JSON child array. Each subclass's init sets
 * CHILD_KEY to that array's key and getItemClass names the item type. Every item method passes
 * that key to the base Model child methods. Every constructor runs init; the ListInfo constructor
 * runs it before copying id, title and version.
 */
package com.cyrazo.androidtmobile.model;

import com.cyrazo.androidtmobile.cache.ResourceState;

import java.util.List;

import org.json.JSONObject;

public abstract class ListModel<S extends ListItem> extends Model {
	/**
	 * Null until a subclass's init assigns it; item methods rely on it being set.
	 */
	protected String CHILD_KEY;
	
	private static final String LIST_ID = "listId";
	private static final String TITLE = "title";
	private static final String VERSION = "version";
	
	public ListModel(JSONObject obj) {
		super(obj);
		init();
	}

	public ListModel(String json) {
		super(json);
		init();
	}
	
	public ListModel() {
		init();
	}
	
	/**
	 * init runs first, so CHILD_KEY is in place before any state is copied.
	 */
	public ListModel(ListInfo info) {
		init();
		setId(info.getId());
		setTitle(info.getTitle());
		set(VERSION, info.getVersion());
	}
	
	abstract void init();
	
	@Override
	public String getIdFieldName() {
		return LIST_ID;
	}
	
	public String getChildKey() {
		return CHILD_KEY;
	}
	
	public void setTitle(String title) {
		set(TITLE, title);
	}
	
	public String getTitle() {
		return getString(TITLE);
	}
	
	public int getVersion() {
		return getInt(VERSION);
	}
	
	public List<Model> getItems() {
		return getChildren(CHILD_KEY, getItemClass());
	}

	public String getOwnerId() {
		return null;
	}
	
	abstract Class<S> getItemClass();
	abstract public int getListTypeId();
	
	public abstract S addItem(String label, int position);

	public void addItem(S item) {
		addChild(CHILD_KEY, item);
	}

	public void addItem(S item, int position) {
		addChild(CHILD_KEY, item, position);
	}

	public S getItem(int position) {
		// The cast is unchecked; the item class from getItemClass is handed to getChild so the
		// result matches S.
		return (S) getChild(CHILD_KEY, getItemClass(), position);
	}
	
	public S getItem(String id) {
		return (S) getChild(CHILD_KEY, getItemClass(), id);
	}
	
	public abstract ResourceState.CoziDataType getChildType();
	
	@Override
	public String toString() {
		return getTitle();
	}
	
	public void removeItem(int position) {
		removeChild(CHILD_KEY, position);
	}
	
	public void clearItems() {
		clearChildren(CHILD_KEY);
	}
}
