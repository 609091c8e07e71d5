/*
 * Sets up the organize-lists screen for shopping lists: row layout, shopping provider, edit
 * screen, title and "Shopping" analytics prefix.
 */
package com.cyrazo.androidfree.activity;

import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.data.ListProvider;
import com.cyrazo.androidfree.model.ShoppingList;
import com.cyrazo.androidfree.model.ShoppingListItem;

public class OrganizeListsShopping extends
		OrganizeLists<ShoppingList, ShoppingListItem> {

	@Override
	protected void setupVars() {
		mRowLayoutId = R.layout.shopping_list_row;
		mProvider = ListProvider.getShoppingListProvider(this);
		mEditListClass = EditListShopping.class;
		mTitleBarTextId = R.string.header_organize_lists;
	}

	@Override
	protected String getAnalyticsBase() {
		return "Shopping";
	}
}
