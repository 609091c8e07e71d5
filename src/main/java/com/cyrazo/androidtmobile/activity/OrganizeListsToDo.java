/*
 * To-do version of the list organizer, with the to-do row layout, provider, edit screen and title,
 * and analytics under "To Do".
 */
package com.cyrazo.androidtmobile.activity;

import android.view.View;

import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.data.ListProvider;
import com.cyrazo.androidtmobile.model.ToDoList;
import com.cyrazo.androidtmobile.model.ToDoListItem;
import com.cyrazo.androidtmobile.util.ActivityUtils;

public class OrganizeListsToDo extends OrganizeLists<ToDoList, ToDoListItem> 
{	
	@Override
	protected void setupVars()
	{
		mRowLayoutId = R.layout.to_do_list_row;
		mProvider = ListProvider.getToDoListProvider(this);
		mEditListClass = EditListToDo.class;
		mTitleBarTextId = R.string.header_organize_lists;
	}
	
	protected String getAnalyticsBase() 
	{
		return "To Do";
	}
	
	@Override
	public void populateRow(View row, SelectedListInfo list, int position)
    {
		super.populateRow(row, list, position);
        // After the base class fills the row, each row also gets a dot colored from its list's
        // color index.
        ActivityUtils.fillAttendeeDot(this, list.getListInfo().getColorIndex(this), row);
    }
}
