/*
 * Shopping list whose items are ShoppingListItem objects stored under the "items" array; init
 * wires that key into the ListModel base. Colour and palette index are read-only strings taken
 * from the JSON.
 */
package com.cyrazo.androidtmobile.model;

import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.cache.ResourceState;

import org.json.JSONObject;

public class ShoppingList extends ListModel<ShoppingListItem> {
	private static final String ITEMS = "items";
	private static final String COLOR = "color";
	private static final String PALETTE_INDEX = "paletteIndex";
	
	public ShoppingList(JSONObject obj) {
		super(obj);
	}
	public ShoppingList(String json) {
		super(json);
	}
	public ShoppingList(){}
	public ShoppingList(ListInfo info) {
		super(info);
	}
	
	@Override
	void init() {
		// Runs from every ListModel constructor, including the empty one reached by this class's
		// no-argument constructor.
		CHILD_KEY = ITEMS;
	}

	public String getColor(){
		return getString(COLOR);
	}
	public String getPaletteIndex() {
		return getString(PALETTE_INDEX);
	}
	@Override
	Class<ShoppingListItem> getItemClass() {
		return ShoppingListItem.class;
	}

	@Override
	public int getListTypeId() {
		return R.string.label_list_type_shopping;
	}
	@Override
	public ShoppingListItem addItem(String label, int position) {
		ShoppingListItem item = new ShoppingListItem(this, label);
		// A negative position appends the item at the end; zero or more inserts it at that index.
		if(position >= 0) {
			super.addItem(item, position); 
		} else {
			super.addItem(item);
		}
		return item;
	}
	
	@Override
	public ResourceState.CoziDataType getChildType() {
		return ResourceState.CoziDataType.SHOPPING_LIST_ITEM;
	}
}
