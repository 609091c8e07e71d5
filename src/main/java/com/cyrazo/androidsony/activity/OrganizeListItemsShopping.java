/*
 * Shopping-list version of the item organizer. It sets the organize layouts, the shopping list
 * provider, the edit screen class and the "Shopping" analytics prefix, and hides the owner icon.
 */
package com.cyrazo.androidsony.activity;

import android.view.View;

import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.data.ListProvider;
import com.cyrazo.androidsony.model.ShoppingList;
import com.cyrazo.androidsony.model.ShoppingListItem;

public class OrganizeListItemsShopping extends OrganizeListItems<ShoppingList, ShoppingListItem> {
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
        // The icon may be missing from the layout, so a null value is ignored.
        View icon = findViewById(R.id.icon);
        if (icon != null) {
            icon.setVisibility(View.GONE);
        }
    }

    @Override
    protected String getAnalyticsBase() {
        return "Shopping";
    }
}
