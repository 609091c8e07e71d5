/*
 * Specializes the list model for shopping lists. Items live under the "items" key as
 * ShoppingListItem objects, and the list reports the shopping list type label and child data type.
 * Color and palette index are read as strings.
 */
package com.cyrazo.android.model;

import com.cyrazo.android.R;
import com.cyrazo.android.cache.ResourceState;

import org.json.JSONObject;

public class ShoppingList extends ListModel<ShoppingListItem>
{
  private static final String ITEMS = "items";
  private static final String COLOR = "color";
  private static final String PALETTE_INDEX = "paletteIndex";
  
  public ShoppingList(JSONObject json)
  {
    super(json);
  }

  public ShoppingList(String json)
  {
    super(json);
  }

  public ShoppingList()
  {
    super();
  }
  
  public ShoppingList(ListInfo info)
  {
    super(info);
  }

  @Override
  void init()
  {
    // ListModel's constructors call init before any item access, so CHILD_KEY is set before
    // getItems or addItem use it.
    CHILD_KEY = ITEMS;
  }

 
  public String getColor()
  {
    return getString(COLOR);
  }

  public String getPaletteIndex()
  {
    return getString(PALETTE_INDEX);
  }

  @Override
  Class<ShoppingListItem> getItemClass()
  {
    return ShoppingListItem.class;
  }
  
  @Override
  public int getListTypeId()
  {
    return R.string.label_list_type_shopping;
  }

  @Override
  public ShoppingListItem addItem(String text, int position)
  {
    ShoppingListItem item = new ShoppingListItem(this, text);
    // A negative position appends the item; zero or above inserts it at that index. The new item
    // has this list as its parent.
    if (position >= 0)
    {
      super.addItem(item, position);
    }
    else
    {
      super.addItem(item);
    }
    
    return item;
  }

  @Override
  public ResourceState.CoziDataType getChildType()
  {
    return ResourceState.CoziDataType.SHOPPING_LIST_ITEM;
  }
  
}
