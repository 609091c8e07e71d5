/*
 * To-do variant of the list picker, configured in setupVars like the shopping one but opening
 * ViewListItemsToDo after items are added.
 */
package com.cyrazo.androidfree.activity;

import android.view.View;

import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.data.ListProvider;
import com.cyrazo.androidfree.model.ToDoList;
import com.cyrazo.androidfree.model.ToDoListItem;
import com.cyrazo.androidfree.util.ActivityUtils;

public class SelectToDoList extends SelectList<ToDoList, ToDoListItem> {

	@Override
	protected void setupVars() {
		mRowLayoutId = R.layout.select_todo_row;
		mProvider = ListProvider.getToDoListProvider(this);
		mViewItemsClass = ViewListItemsToDo.class;
		mToolbarLayoutId = R.layout.done_cancel_toolbar;

		mHeaderTextId = R.string.header_add_to_todo_list;
	}
	
    protected String getAnalyticsBase() {
        return "To Do";
    }

	/**
	 * After the base row setup, adds a colored dot to each row using the list's color index.
	 */
	@Override
	public void populateRow(View convertView, CoziListActivity.SelectedListInfo tagged, int position) {
		super.populateRow(convertView, tagged, position);
		
		ActivityUtils.fillAttendeeDot(this, tagged.getListInfo().getColorIndex(this), convertView);
	}
}
