/*
 * Adapts the generic list widget to to-do lists. The constructor sets the activity class, adds
 * three action strings to the base collection and picks the list_widget layout. Each
 * updateAppWidget call first fetches the to-do list provider from the given context, so mProvider
 * holds it by the time the base method runs.
 */
package com.cyrazo.androidsony.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.activity.ViewListItemsToDo;
import com.cyrazo.androidsony.data.ListProvider;
import com.cyrazo.androidsony.model.ToDoList;
import com.cyrazo.androidsony.model.ToDoListItem;

public abstract class ToDoAppWidgetProvider extends ListAppWidgetProvider<ToDoList, ToDoListItem> {

    public ToDoAppWidgetProvider() {
        super();
        mViewListClass = ViewListItemsToDo.class;
        mUpdateActions.add("com.cyrazo.androidsony.actions.TODO_LIST_ITEM_UPDATED");
        mUpdateActions.add("com.cyrazo.androidsony.actions.TODO_LISTS_UPDATED");
        mUpdateActions.add("com.cyrazo.androidsony.actions.DEFAULT_LIST_UPDATED");
        // The shopping provider sets no layout of its own, so only to-do widgets assign mLayout in
        // their constructor.
        mLayout = R.layout.list_widget;
    }

    @Override
    protected String getTypeString() {
        return "To Do";
    }

    @Override
    protected void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        mProvider = ListProvider.getToDoListProvider(context);
        super.updateAppWidget(context, appWidgetManager, appWidgetId);
    }
}
