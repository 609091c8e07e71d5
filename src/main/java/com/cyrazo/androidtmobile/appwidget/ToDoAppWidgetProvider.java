/*
 * Abstract base for the to-do list widgets. The constructor sets the list-items activity, the
 * three broadcast actions that trigger a refresh and the list_widget layout. updateAppWidget
 * points mProvider at the to-do ListProvider for the given context before the inherited update
 * runs, and size subclasses supply the dimensions and logo choices.
 */
package com.cyrazo.androidtmobile.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.activity.ViewListItemsToDo;
import com.cyrazo.androidtmobile.data.ListProvider;
import com.cyrazo.androidtmobile.model.ToDoList;
import com.cyrazo.androidtmobile.model.ToDoListItem;

public abstract class ToDoAppWidgetProvider extends ListAppWidgetProvider<ToDoList, ToDoListItem>
{
	public ToDoAppWidgetProvider()
	{
		super();
		mViewListClass = ViewListItemsToDo.class;
		mUpdateActions.add("com.cyrazo.androidtmobile.actions.TODO_LIST_ITEM_UPDATED");
		mUpdateActions.add("com.cyrazo.androidtmobile.actions.TODO_LISTS_UPDATED");
		mUpdateActions.add("com.cyrazo.androidtmobile.actions.DEFAULT_LIST_UPDATED");
		mLayout = R.layout.list_widget;
	}

	@Override
	protected void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId)
	{
		mProvider = ListProvider.getToDoListProvider(context);
		super.updateAppWidget(context, appWidgetManager, appWidgetId);
	}

	@Override
	protected String getTypeString()
	{
		return "To Do";
	}
}
