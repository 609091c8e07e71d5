/*
 * Shopping list entry that adds nothing to ListItem; ShoppingList creates and looks up its items
 * through this class.
 */
package com.cyrazo.android.model;

import org.json.JSONObject;

public class ShoppingListItem extends ListItem
{

  public ShoppingListItem(JSONObject json)
  {
    super(json);
  }

  public ShoppingListItem(Model parent, JSONObject json)
  {
    super(parent, json);
  }

  public ShoppingListItem(Model parent, String list)
  {
    super(parent, list);
  }

  public ShoppingListItem(Model parent)
  {
    super(parent);
  }

  public ShoppingListItem(String json)
  {
    super(json);
  }
  
}
