/*
 * Configures the list picker for to-do lists with the to-do provider, layouts, items screen and
 * header, and also draws a colored dot on each row.
 */
package com.cyrazo.androidsony.activity;

import android.view.View;

import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.data.ListProvider;
import com.cyrazo.androidsony.model.ToDoList;
import com.cyrazo.androidsony.model.ToDoListItem;
import com.cyrazo.androidsony.util.ActivityUtils;

public class SelectToDoList extends SelectList<ToDoList, ToDoListItem> {

    @Override
    protected void setupVars() {
        mRowLayoutId = R.layout.select_todo_row;
        mProvider = ListProvider.getToDoListProvider(this);
        mViewItemsClass = ViewListItemsToDo.class;
        mToolbarLayoutId = R.layout.done_cancel_toolbar;
        mHeaderTextId = R.string.header_add_to_todo_list;
    }

    @Override
    protected String getAnalyticsBase() {
        return "To Do";
    }

    @Override
    public void populateRow(View row, SelectedListInfo list, int index) {
        // Runs the base row binding first, then adds a dot colored from the list's color index.
        super.populateRow(row, list, index);
        ActivityUtils.fillAttendeeDot(this, list.getListInfo().getColorIndex(this), row);
    }
}
