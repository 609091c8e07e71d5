package com.cyrazo.androidtmobile.activity;

import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.data.ListProvider;
import com.cyrazo.androidtmobile.model.ShoppingList;
import com.cyrazo.androidtmobile.model.ShoppingListItem;

/**
 * The shopping list editing activity.  Used to edit the title of the list.
 */
public class EditListShopping extends EditList<ShoppingList, ShoppingListItem> {

    /**
     * Set up variables
     */
    @Override
    public void setupVars() {
        mDataProvider = ListProvider.getShoppingListProvider(this);
        mViewLayout = R.layout.edit_shopping_list;
        mViewContentLayout = R.layout.edit_shopping_list_content;
        mHeaderNewText = R.string.header_new_shopping_list;
        // -1 is the start value; restore overwrites it, and so does an intent without a listId.
        mPosition = -1;		
    }

	@Override
	protected String getAnalyticsBase() {
		return "Shopping";
	}
}
