/*
 * Shopping-list form of SelectList. setupVars supplies the shopping row layout, the shopping list
 * provider, ViewListItemsShopping as the screen opened after items are added, the done/cancel
 * toolbar and the header text. Analytics use the base name "Shopping".
 */
package com.cyrazo.androidtmobile.activity;

import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.data.ListProvider;
import com.cyrazo.androidtmobile.model.ShoppingList;
import com.cyrazo.androidtmobile.model.ShoppingListItem;

/** Activity that selects a list and goes to the ViewListItems screen for that list. */
public class SelectShoppingList extends SelectList<ShoppingList, ShoppingListItem> {

   /**
    * @see com.cyrazo.androidtmobile.activity.CoziListActivity#setupVars()
    */
   @Override
   protected void setupVars() {
      mRowLayoutId = R.layout.select_shopping_row;
      mProvider = ListProvider.getShoppingListProvider(this);
      mViewItemsClass = ViewListItemsShopping.class;
      mToolbarLayoutId = R.layout.done_cancel_toolbar;
      mHeaderTextId = R.string.header_add_to_shopping_list;
   }

   @Override
   protected String getAnalyticsBase() {
      return "Shopping";
   }
}
