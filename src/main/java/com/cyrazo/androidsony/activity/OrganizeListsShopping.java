/*
 * Shopping version of the list organizer: sets the shopping row layout, the shopping list
 * provider, the edit screen class, the title and the "Shopping" analytics prefix.
 */
package com.cyrazo.androidsony.activity;

import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.data.ListProvider;
import com.cyrazo.androidsony.model.ShoppingList;
import com.cyrazo.androidsony.model.ShoppingListItem;

public class OrganizeListsShopping extends OrganizeLists<ShoppingList, ShoppingListItem> {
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
