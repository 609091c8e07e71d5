/*
 * Adapts the generic list widget to to-do lists: the constructor sets the to-do item screen, the
 * broadcast actions to watch and the list_widget layout. Every update loads the to-do list
 * provider before the inherited update runs.
 */
package com.cyrazo.android.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import com.cyrazo.android.R;
import com.cyrazo.android.activity.ViewListItemsToDo;
import com.cyrazo.android.data.ListProvider;
import com.cyrazo.android.model.ToDoList;
import com.cyrazo.android.model.ToDoListItem;

public abstract class ToDoAppWidgetProvider extends ListAppWidgetProvider<ToDoList, ToDoListItem> {
    public ToDoAppWidgetProvider() {
        mViewListClass = ViewListItemsToDo.class;
        
        mUpdateActions.add("com.cyrazo.android.actions.TODO_LIST_ITEM_UPDATED");
        mUpdateActions.add("com.cyrazo.android.actions.TODO_LISTS_UPDATED");
        mUpdateActions.add("com.cyrazo.android.actions.DEFAULT_LIST_UPDATED");

        mLayout = R.layout.list_widget;
    }
    
    protected void updateAppWidget(Context context,
            AppWidgetManager appWidgetManager, int appWidgetId) {
        mProvider = ListProvider.getToDoListProvider(context);
        super.updateAppWidget(context, appWidgetManager, appWidgetId);
    }
    
    protected String getTypeString() {
        return "To Do";
    }
}
