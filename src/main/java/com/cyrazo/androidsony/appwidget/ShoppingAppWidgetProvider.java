/*
 * Adapts the generic list widget to shopping lists. The constructor sets the activity class and
 * adds three action strings to the base collection. Each updateAppWidget call first fetches the
 * shopping list provider from the given context, so mProvider holds it by the time the base method
 * runs.
 */
package com.cyrazo.androidsony.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import com.cyrazo.androidsony.activity.ViewListItemsShopping;
import com.cyrazo.androidsony.data.ListProvider;
import com.cyrazo.androidsony.model.ShoppingList;
import com.cyrazo.androidsony.model.ShoppingListItem;

public abstract class ShoppingAppWidgetProvider extends ListAppWidgetProvider<ShoppingList, ShoppingListItem> {

    public ShoppingAppWidgetProvider() {
        super();
        mViewListClass = ViewListItemsShopping.class;
        // The first two strings equal the broadcast actions of ResourceState.CoziDataType
        // SHOPPING_LIST_ITEM and SHOPPING_LIST.
        mUpdateActions.add("com.cyrazo.androidsony.actions.SHOPPING_LIST_ITEM_UPDATED");
        mUpdateActions.add("com.cyrazo.androidsony.actions.SHOPPING_LISTS_UPDATED");
        mUpdateActions.add("com.cyrazo.androidsony.actions.DEFAULT_LIST_UPDATED");
    }

    @Override
    protected String getTypeString() {
        return "Shopping";
    }

    @Override
    protected void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        mProvider = ListProvider.getShoppingListProvider(context);
        super.updateAppWidget(context, appWidgetManager, appWidgetId);
    }
}
