/*
 * To-do version of the item organizer. It uses the same layouts as the shopping version, but with
 * the to-do provider and edit screen, analytics under "To Do", and colors taken from the list and
 * its owner.
 */
package com.cyrazo.androidtmobile.activity;

import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.data.HouseholdProvider;
import com.cyrazo.androidtmobile.data.ListProvider;
import com.cyrazo.androidtmobile.model.Household;
import com.cyrazo.androidtmobile.model.ToDoList;
import com.cyrazo.androidtmobile.model.ToDoListItem;
import com.cyrazo.androidtmobile.util.ActivityUtils;

public class OrganizeListItemsToDo extends OrganizeListItems<ToDoList, ToDoListItem> 
{	
	
	@Override
	protected void setupVars() 
	{
		mListItemsLayoutId = R.layout.organize_list_items;
		mListContentLayoutId = R.layout.organize_list_items_content;
		mToolbarLayoutId = R.layout.organize_list_items_toolbar;
		mRowLayoutId = R.layout.organize_list_item_row;
		
		setProvider(ListProvider.getToDoListProvider(this));
		mEditClass = EditListToDo.class;
	}
	
	@Override
	protected String getAnalyticsBase() 
	{
		return "To Do";
	}
	
	/***
	 * Color the page background with the list owner's gradient.
	 */
	@Override
	protected void updateListHeaderElements() 
	{
		super.updateListHeaderElements();
		
		// The owner is looked up by id in the household, and the gradient runs from the owner's
		// normal color to the variant requested with true.
		Household household = HouseholdProvider.getInstance(this).getHousehold();
		String id = mList.getOwnerId();
		
		mPageLayout.setBackgroundColorGradient(household.getColorForMember(id, this),
											   household.getColorForMember(id, this, true));
	}
	
	/***
	 * Fill attendee dot based on color index.
	 */
	@Override
	protected void setOwnerDot() 
	{
		// The header dot is colored from the list's own color index.
		ActivityUtils.fillAttendeeDot(this, mList.getColorIndex(this), findViewById(R.id.list_header_parent));
	}
	
	@Override
	protected int getListColor(boolean alt) 
	{
		// Row colors come from the list itself, and alt selects its alternate color.
		return mList.getColor(this, alt);
	}
}
