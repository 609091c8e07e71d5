/*
 * Shopping-list edit screen that only supplies the provider, layouts, new-list header and
 * analytics prefix that EditList needs.
 */
package com.cyrazo.androidsony.activity;

import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.data.ListProvider;
import com.cyrazo.androidsony.model.ShoppingList;
import com.cyrazo.androidsony.model.ShoppingListItem;

public class EditListShopping extends EditList<ShoppingList, ShoppingListItem>
{
  @Override
  public void setupVars()
  {
    mDataProvider = ListProvider.getShoppingListProvider(this);
    mViewLayout = R.layout.edit_shopping_list;
    mViewContentLayout = R.layout.edit_shopping_list_content;
    mHeaderNewText = R.string.header_new_shopping_list;
    // -1 stays unless the extras supply a position for a new list.
    mPosition = -1;
  }

  @Override
  protected String getAnalyticsBase()
  {
    return "Shopping";
  }
}
