/*
 * Shopping version of the list organizer: it sets the shopping row layout, provider, edit screen
 * and title, and reports analytics under "Shopping".
 */
package com.cyrazo.androidtmobile.activity;

import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.data.ListProvider;
import com.cyrazo.androidtmobile.model.ShoppingList;
import com.cyrazo.androidtmobile.model.ShoppingListItem;

public class OrganizeListsShopping extends OrganizeLists<ShoppingList, ShoppingListItem> 
{
	@Override
	protected void setupVars()
	{
		mRowLayoutId = R.layout.shopping_list_row;
		mProvider = ListProvider.getShoppingListProvider(this);
		mEditListClass = EditListShopping.class;
		mTitleBarTextId = R.string.header_organize_lists;
	}
	
	protected String getAnalyticsBase() 
	{
		return "Shopping";
	}
}
