/*
 * Sets up the list editor for shopping lists: the shopping provider, the shopping layouts and
 * header, a starting position of -1, and "Shopping" as the analytics prefix.
 */
package com.cyrazo.androidfree.activity;

import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.data.ListProvider;
import com.cyrazo.androidfree.model.ShoppingList;
import com.cyrazo.androidfree.model.ShoppingListItem;

public class EditListShopping extends EditList<ShoppingList, ShoppingListItem>
{
   /*
    * (non-Javadoc)
    * 
    * @see com.cyrazo.androidfree.activity.EditList#setupVars()
    */
   @Override
   public void setupVars()
   {
      mDataProvider = ListProvider.getShoppingListProvider(this);
      mViewLayout = R.layout.edit_shopping_list;
      mViewContentLayout = R.layout.edit_shopping_list_content;
      mHeaderNewText = R.string.header_new_shopping_list;
      mPosition = -1;
   }

   @Override
   protected String getAnalyticsBase()
   {
      return "Shopping";
   }
}
