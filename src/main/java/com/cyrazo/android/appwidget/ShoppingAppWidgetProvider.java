/*
 * Adapts the generic list widget to shopping lists: the constructor sets the shopping item screen
 * and the broadcast actions to watch. Every update loads the shopping list provider before the
 * inherited update runs.
 */
package com.cyrazo.android.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import com.cyrazo.android.activity.ViewListItemsShopping;
import com.cyrazo.android.data.ListProvider;
import com.cyrazo.android.model.ShoppingList;
import com.cyrazo.android.model.ShoppingListItem;

public abstract class ShoppingAppWidgetProvider extends ListAppWidgetProvider<ShoppingList, ShoppingListItem> {
    public ShoppingAppWidgetProvider() {
        mViewListClass = ViewListItemsShopping.class;
        
        // Two of these strings match the broadcast actions of SHOPPING_LIST_ITEM and SHOPPING_LIST
        // in ResourceState.CoziDataType.
        mUpdateActions.add("com.cyrazo.android.actions.SHOPPING_LIST_ITEM_UPDATED");
        mUpdateActions.add("com.cyrazo.android.actions.SHOPPING_LISTS_UPDATED");
        mUpdateActions.add("com.cyrazo.android.actions.DEFAULT_LIST_UPDATED");
    }
    
    protected void updateAppWidget(Context context,
            AppWidgetManager appWidgetManager, int appWidgetId) {
        mProvider = ListProvider.getShoppingListProvider(context);
        super.updateAppWidget(context, appWidgetManager, appWidgetId);
    }
    
    protected String getTypeString() {
        return "Shopping";
    }
}
