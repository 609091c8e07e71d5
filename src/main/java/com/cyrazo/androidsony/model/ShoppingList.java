/*
 * List model for shopping items: init sets the child key to the items array, items are
 * ShoppingListItem instances, and the list reports its type label resource and SHOPPING_LIST_ITEM
 * as its child data type. Color and palette index are exposed as stored strings.
 */
package com.cyrazo.androidsony.model;

import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.cache.ResourceState;

import org.json.JSONObject;

/**
 * A single shopping list
 * 
 */
public class ShoppingList extends ListModel<ShoppingListItem> {

    private static final String COLOR = "color";
    private static final String ITEMS = "items";
    private static final String PALETTE_INDEX = "paletteIndex";
    
    public ShoppingList(JSONObject obj) {
        super(obj);
    }
    
    public ShoppingList(String json) {
        super(json);
    }
    
    public ShoppingList() {
        super();
    }
    public ShoppingList(ListInfo listinfo) {
        super(listinfo);
    }

    @Override
    void init() {
        CHILD_KEY = ITEMS;
    }
    
    public String getColor() {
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
    
    /**
     * A negative position appends the new item at the end; otherwise the position is passed on as
     * the insert index, e.g. -1 appends. The item is built with this list as parent and returned
     * so callers can keep editing it.
     */
    @Override
    public ShoppingListItem addItem(String label, int position) {
        ShoppingListItem newItem = new ShoppingListItem(this, label);
        if (position >= 0) {
            super.addItem(newItem, position);
        } else {
            super.addItem(newItem);
        }

        return newItem;

    }
    
    @Override
    public ResourceState.CoziDataType getChildType() {
        return ResourceState.CoziDataType.SHOPPING_LIST_ITEM;
    }
    
}
