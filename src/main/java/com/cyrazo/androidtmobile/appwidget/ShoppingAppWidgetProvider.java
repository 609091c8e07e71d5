/*
 * Abstract base for the shopping-list widgets. The constructor sets the list-items activity and
 * the three broadcast actions that trigger a refresh; mLayout is not set here. updateAppWidget
 * points mProvider at the shopping ListProvider before the inherited update runs, and size
 * subclasses supply the dimensions and logo choices.
 */
package com.cyrazo.androidtmobile.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import com.cyrazo.androidtmobile.activity.ViewListItemsShopping;
import com.cyrazo.androidtmobile.data.ListProvider;
import com.cyrazo.androidtmobile.model.ShoppingList;
import com.cyrazo.androidtmobile.model.ShoppingListItem;

public abstract class ShoppingAppWidgetProvider extends ListAppWidgetProvider <ShoppingList, ShoppingListItem>
{
	public ShoppingAppWidgetProvider()
	{
		super();
		mViewListClass = ViewListItemsShopping.class;
		mUpdateActions.add("com.cyrazo.androidtmobile.actions.SHOPPING_LIST_ITEM_UPDATED");
		mUpdateActions.add("com.cyrazo.androidtmobile.actions.SHOPPING_LISTS_UPDATED");
		mUpdateActions.add("com.cyrazo.androidtmobile.actions.DEFAULT_LIST_UPDATED");
	}

	@Override
	protected void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId)
	{
		mProvider = ListProvider.getShoppingListProvider(context);
		super.updateAppWidget(context, appWidgetManager, appWidgetId);
	}

	@Override
	protected String getTypeString()
	{
		return "Shopping";
	}
}
