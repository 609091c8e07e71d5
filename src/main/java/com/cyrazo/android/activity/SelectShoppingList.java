/*
 * Configures the list picker for shopping lists: shopping rows, the shopping provider, and the
 * shopping item view opened after items are added.
 */
package com.cyrazo.android.activity;

import com.cyrazo.android.R;
import com.cyrazo.android.data.ListProvider;
import com.cyrazo.android.model.ShoppingList;
import com.cyrazo.android.model.ShoppingListItem;

public class SelectShoppingList extends SelectList<ShoppingList, ShoppingListItem> {
    
    @Override
    protected void setupVars() {
        this.mRowLayoutId = R.layout.select_shopping_row;
        this.mProvider = ListProvider.getShoppingListProvider(this);
        this.mViewItemsClass = ViewListItemsShopping.class;
        this.mToolbarLayoutId = R.layout.done_cancel_toolbar;
        this.mHeaderTextId = R.string.header_add_to_shopping_list;
    }

    @Override
    protected String getAnalyticsBase() {
        return "Shopping";
    }
}
