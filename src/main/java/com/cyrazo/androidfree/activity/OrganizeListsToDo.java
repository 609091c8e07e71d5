/*
 * Sets up the organize-lists screen for to-do lists, with the to-do provider, row layout and edit
 * screen, and it adds an owner-colored dot to each row.
 */
package com.cyrazo.androidfree.activity;

import android.view.View;

import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.data.ListProvider;
import com.cyrazo.androidfree.model.ToDoList;
import com.cyrazo.androidfree.model.ToDoListItem;
import com.cyrazo.androidfree.util.ActivityUtils;

public class OrganizeListsToDo extends
		OrganizeLists<ToDoList, ToDoListItem> {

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
		// The base row is filled first, and then the dot is colored from that row's list color
		// index.
		super.populateRow(row, list, position);
		
		ActivityUtils.fillAttendeeDot(this, list.getListInfo().getColorIndex(this), 
				row); 

	}

}
