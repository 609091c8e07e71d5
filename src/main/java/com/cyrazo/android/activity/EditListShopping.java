/*
 * Shopping list variant of EditList: setupVars binds the shopping ListProvider and layouts and
 * starts mPosition at ListView.INVALID_POSITION until setupData reads one. Analytics events use
 * the "Shopping" prefix.
 */
package com.cyrazo.android.activity;

import android.widget.ListView;

import com.cyrazo.android.R;
import com.cyrazo.android.data.ListProvider;
import com.cyrazo.android.model.ShoppingList;
import com.cyrazo.android.model.ShoppingListItem;

public class EditListShopping extends EditList<ShoppingList, ShoppingListItem> {
	
	/* (non-Javadoc)
	 * @see com.cyrazo.android.activity.EditList#setupVars()
	 */
	@Override
	public void setupVars() {
		mDataProvider = ListProvider.getShoppingListProvider(this);
		mViewLayout = R.layout.edit_shopping_list;
		mViewContentLayout = R.layout.edit_shopping_list_content;
		mHeaderNewText = R.string.header_new_shopping_list;
		mPosition = ListView.INVALID_POSITION;
	}

	@Override
	protected String getAnalyticsBase() {
		return "Shopping";
	}
}
