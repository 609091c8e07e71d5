/*
 * Shopping-list version of the list item editor. It picks the organize layouts, the shopping list
 * provider and the shopping edit screen, hides the owner dot and reports analytics under
 * 'Shopping'.
 */
package com.cyrazo.android.activity;

import android.view.View;

import com.cyrazo.android.R;
import com.cyrazo.android.data.ListProvider;
import com.cyrazo.android.model.ShoppingList;
import com.cyrazo.android.model.ShoppingListItem;

public class OrganizeListItemsShopping extends OrganizeListItems<ShoppingList, ShoppingListItem> {

    @Override
    protected void setupVars() {
        // All four layouts are the shared organize layouts; only the provider and the edit class
        // are shopping-specific.
        mListItemsLayoutId = R.layout.organize_list_items;
        mListContentLayoutId = R.layout.organize_list_items_content;
        mToolbarLayoutId = R.layout.organize_list_items_toolbar;
        mRowLayoutId = R.layout.organize_list_item_row;
        setProvider(ListProvider.getShoppingListProvider(this));
        mEditClass = EditListShopping.class;
    }

    /**
     * Hides the owner dot icon.
     */
    @Override
    protected void setOwnerDot() {
        // Does nothing when the layout has no icon view.
        final View dot = findViewById(R.id.icon);
        if (dot != null) {
            dot.setVisibility(View.GONE);
        }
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
