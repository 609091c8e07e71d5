package com.cyrazo.android.activity;

import com.cyrazo.android.R;
import com.cyrazo.android.data.ListProvider;
import com.cyrazo.android.model.ShoppingList;
import com.cyrazo.android.model.ShoppingListItem;

/**
 * Shopping variant: shopping_list_row rows, the shopping provider, and the shared organize-lists
 * title.
 */
public class OrganizeListsShopping extends OrganizeLists<ShoppingList, ShoppingListItem> {

    @Override
    protected void setupVars() {
        mRowLayoutId = R.layout.shopping_list_row;
        mProvider = ListProvider.getShoppingListProvider(this);
        mEditListClass = EditListShopping.class;
        mTitleBarTextId = R.string.header_organize_lists;
    }

    /**
     * Return the base analytics name for this subclass.
     * @return the base analytics name for this subclass
     */
    @Override
    protected String getAnalyticsBase() {
        return "Shopping";
    }

}
