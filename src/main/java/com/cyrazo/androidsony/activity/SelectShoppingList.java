/*
 * Configures the list picker for shopping lists: the shopping provider, its row and Done/Cancel
 * toolbar layouts, the shopping items screen as the success target, and the shopping header text.
 */
package com.cyrazo.androidsony.activity;

import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.data.ListProvider;
import com.cyrazo.androidsony.model.ShoppingList;
import com.cyrazo.androidsony.model.ShoppingListItem;

public class SelectShoppingList extends SelectList<ShoppingList, ShoppingListItem> {

    @Override
    protected void setupVars() {
        mRowLayoutId = R.layout.select_shopping_row;
        mProvider = ListProvider.getShoppingListProvider(this);
        mViewItemsClass = ViewListItemsShopping.class;
        mToolbarLayoutId = R.layout.done_cancel_toolbar;
        mHeaderTextId = R.string.header_add_to_shopping_list;
    }

    @Override
    protected String getAnalyticsBase() {
        // Base name handed to the shared analytics code for this screen.
        return "Shopping";
    }
}
