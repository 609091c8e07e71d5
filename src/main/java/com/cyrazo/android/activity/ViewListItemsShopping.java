package com.cyrazo.android.activity;

import android.view.View;

import com.cyrazo.android.R;
import com.cyrazo.android.data.ListProvider;
import com.cyrazo.android.model.ShoppingList;
import com.cyrazo.android.model.ShoppingListItem;
import com.cyrazo.android.widget.PageLayout;

/**
 * The Shopping area: shows one shopping list's items, and opens the shopping list editor and
 * organizers.
 */
public class ViewListItemsShopping extends ViewListItems<ShoppingList, ShoppingListItem> {

    @Override
    protected void setupVars() {
        mCurrentPage = PageLayout.CurrentPage.Shopping;
        mListItemsLayoutId = R.layout.shopping;
        mListContentLayoutId = R.layout.list_content;
        mToolbarLayoutId = R.layout.list_items_toolbar;
        mRowLayoutId = R.layout.view_list_item_row;
        mFooterLayoutId = R.layout.list_items_footer;
        mNoListLabel = R.string.label_no_list_shopping;
        mNoListButtonCaption = R.string.button_no_list_shopping;
        setProvider(ListProvider.getShoppingListProvider(this));
        mEditClass = EditListShopping.class;
        mOrganizeClass = OrganizeListItemsShopping.class;
        mOrganizeListsClass = OrganizeListsShopping.class;
    }

    /**
     * Hides the owner dot icon: shopping lists have no owner.
     */
    @Override
    protected void setOwnerDot() {
        // The list content layout is shared with the to-do screen, so the icon may be there.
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

    @Override
    public String getAdvertisingProductArea() {
        return "shopping";
    }
}
