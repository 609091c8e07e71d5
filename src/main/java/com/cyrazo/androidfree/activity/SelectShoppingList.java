/*
 * Shopping variant of the list picker: setupVars wires in the shopping provider, row and toolbar
 * layouts, header text, and ViewListItemsShopping as the screen opened after items are added.
 */
package com.cyrazo.androidfree.activity;

import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.data.ListProvider;
import com.cyrazo.androidfree.model.ShoppingList;
import com.cyrazo.androidfree.model.ShoppingListItem;

public class SelectShoppingList extends SelectList<ShoppingList, ShoppingListItem> {

	@Override
	protected void setupVars() {
		mRowLayoutId = R.layout.select_shopping_row;
		mProvider = ListProvider.getShoppingListProvider(this);
		mViewItemsClass = ViewListItemsShopping.class;
		mToolbarLayoutId = R.layout.done_cancel_toolbar;

		mHeaderTextId = R.string.header_add_to_shopping_list;
	}
	
    protected String getAnalyticsBase() {
        return "Shopping";
    }
}
