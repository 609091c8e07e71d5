/*
 * Item type for ShoppingList that adds nothing to ListItem; its constructors only forward, giving
 * ShoppingList a concrete item class to name.
 */
package com.cyrazo.androidtmobile.model;

import org.json.JSONObject;

/**
 * Represents an item of a ShoppingList.
 *
 */
public class ShoppingListItem extends ListItem {

	public ShoppingListItem(JSONObject obj) {
		super(obj);
	}
	public ShoppingListItem(Model parent, JSONObject obj) {
		super(parent, obj);
	}
	public ShoppingListItem(String json) {
		super(json);
	}
	public ShoppingListItem(Model parent) {
		super(parent);
	}
	public ShoppingListItem(Model parent, String text) {
		super(parent, text);
	}
}
