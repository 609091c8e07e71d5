/*
 * Configures the list picker for to-do lists, and marks each row with the list's colour dot as
 * well as the shared row content.
 */
package com.cyrazo.android.activity;

import android.view.View;

import com.cyrazo.android.R;
import com.cyrazo.android.data.ListProvider;
import com.cyrazo.android.model.ToDoList;
import com.cyrazo.android.model.ToDoListItem;
import com.cyrazo.android.util.ActivityUtils;

public class SelectToDoList extends SelectList<ToDoList, ToDoListItem> {
    
    @Override
    protected void setupVars() {
        this.mRowLayoutId = R.layout.select_todo_row;
        this.mProvider = ListProvider.getToDoListProvider(this);
        this.mViewItemsClass = ViewListItemsToDo.class;
        this.mToolbarLayoutId = R.layout.done_cancel_toolbar;
        this.mHeaderTextId = R.string.header_add_to_todo_list;
    }

    @Override
    protected String getAnalyticsBase() {
        return "To Do";
    }
    
    @Override
    public void populateRow(View view, SelectedListInfo info, int position) {
        super.populateRow(view, info, position);
    
        ActivityUtils.fillAttendeeDot(this, info.getListInfo().getColorIndex(this), view);
    }
}
