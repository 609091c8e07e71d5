/*
 * To-do version of the list organizer. It sets the to-do row layout, provider, edit class and
 * title, reports analytics as 'To Do', and adds a colored dot to each row.
 */
package com.cyrazo.android.activity;

import android.view.View;

import com.cyrazo.android.R;
import com.cyrazo.android.data.ListProvider;
import com.cyrazo.android.model.ToDoList;
import com.cyrazo.android.model.ToDoListItem;
import com.cyrazo.android.util.ActivityUtils;

public class OrganizeListsToDo extends OrganizeLists<ToDoList, ToDoListItem> {

    @Override
    protected void setupVars() {
        mRowLayoutId = R.layout.to_do_list_row;
        mProvider = ListProvider.getToDoListProvider(this);
        mEditListClass = EditListToDo.class;
        mTitleBarTextId = R.string.header_organize_lists;
    }

    /**
     * Return the base analytics name for this subclass.
     * @return the base analytics name for this subclass
     */
    @Override
    protected String getAnalyticsBase() {
        return "To Do";
    }

    @Override
    public void populateRow(View row, CoziListActivity.SelectedListInfo listInfo, int position) {
        // The base row content is filled first, then the dot is drawn in that row from the list's
        // color index.
        super.populateRow(row, listInfo, position);

        ActivityUtils.fillAttendeeDot(this, listInfo.getListInfo().getColorIndex(this), row);
    }

}
