/*
 * To-do version of the list organizer. It sets the to-do row layout, the provider, the edit screen
 * class and the title, and adds a color dot to each row.
 */
package com.cyrazo.androidsony.activity;

import android.view.View;

import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.data.ListProvider;
import com.cyrazo.androidsony.model.ToDoList;
import com.cyrazo.androidsony.model.ToDoListItem;
import com.cyrazo.androidsony.util.ActivityUtils;

public class OrganizeListsToDo extends OrganizeLists<ToDoList, ToDoListItem> {
    @Override
    protected void setupVars() {
        mRowLayoutId = R.layout.to_do_list_row;
        mProvider = ListProvider.getToDoListProvider(this);
        mEditListClass = EditListToDo.class;
        mTitleBarTextId = R.string.header_organize_lists;
    }

    @Override
    protected String getAnalyticsBase() {
        return "To Do";
    }

    @Override
    public void populateRow(View row, CoziListActivity.SelectedListInfo list, int position) {
        // The base row content is filled first, then the dot is colored from the list's color
        // index.
        super.populateRow(row, list, position);
        ActivityUtils.fillAttendeeDot(this, list.getListInfo().getColorIndex(this), row);
    }
}
