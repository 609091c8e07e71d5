/*
 * Shopping-list version of the item organizer. It plugs the shared organizer layouts, the shopping
 * list provider and the shopping edit screen into the base class, hides the owner icon, and
 * reports analytics under "Shopping".
 */
package com.cyrazo.androidtmobile.activity;

import android.view.View;

import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.data.ListProvider;
import com.cyrazo.androidtmobile.model.ShoppingList;
import com.cyrazo.androidtmobile.model.ShoppingListItem;

public class OrganizeListItemsShopping extends OrganizeListItems<ShoppingList, ShoppingListItem> 
{
	@Override
	protected void setupVars() 
	{
		mListItemsLayoutId = R.layout.organize_list_items;
		mListContentLayoutId = R.layout.organize_list_items_content;
		mToolbarLayoutId = R.layout.organize_list_items_toolbar;
		mRowLayoutId = R.layout.organize_list_item_row;
		
		setProvider(ListProvider.getShoppingListProvider(this));
		mEditClass = EditListShopping.class;
	}
	
	@Override
	protected void setOwnerDot() 
	{
		// Shopping lists show no owner dot
		View icon = findViewById(R.id.icon);
		// The icon is hidden only when the layout has one.
		if (icon != null)
		{
			icon.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected String getAnalyticsBase() 
	{
		return "Shopping";
	}
	
}
