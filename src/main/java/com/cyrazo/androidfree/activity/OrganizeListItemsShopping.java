/*
 * Sets up the generic organize-list-items screen for shopping lists: the shared organize layouts,
 * the shopping list provider and the shopping edit screen. It hides the owner icon, and it uses
 * "Shopping" as the analytics prefix, so check-all events are recorded as "Shopping Check All" or
 * "Shopping Uncheck All".
 */
package com.cyrazo.androidfree.activity;

import android.view.View;

import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.data.ListProvider;
import com.cyrazo.androidfree.model.ShoppingList;
import com.cyrazo.androidfree.model.ShoppingListItem;

public class OrganizeListItemsShopping extends
		OrganizeListItems<ShoppingList, ShoppingListItem> {

	@Override
	protected void setupVars() {
		mListItemsLayoutId = R.layout.organize_list_items;
		mListContentLayoutId = R.layout.organize_list_items_content;
		mToolbarLayoutId = R.layout.organize_list_items_toolbar;
		mRowLayoutId = R.layout.organize_list_item_row;

		setProvider(ListProvider.getShoppingListProvider(this));
		mEditClass = EditListShopping.class;
	}

	@Override
	protected void setOwnerDot() {
		//no owner dot for shopping
		View icon = findViewById(R.id.icon);
		// The icon view may be missing from the layout, so it is hidden only when it is found.
		if (icon != null) {
			icon.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected String getAnalyticsBase() {
		return "Shopping";
	}
}
