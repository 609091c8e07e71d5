/*
 * ListItem subtype used as the item class of ShoppingList; each constructor passes its arguments
 * straight to ListItem, so it adds no fields or behavior of its own.
 */
package com.cyrazo.androidsony.model;

import org.json.JSONObject;

public class ShoppingListItem extends ListItem {
    
    public ShoppingListItem(JSONObject json) {
        super(json);
    }

    public ShoppingListItem(Model parent, JSONObject json) {
        super(parent, json);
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
