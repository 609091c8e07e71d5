/*
 * Sets up the generic organize-list-items screen for to-do lists, using the same layouts as
 * shopping but the to-do provider and edit screen. Unlike shopping, it colors the page and the
 * owner dot from the list owner's household color and supplies the list's own color.
 */
package com.cyrazo.androidfree.activity;

import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.data.HouseholdProvider;
import com.cyrazo.androidfree.data.ListProvider;
import com.cyrazo.androidfree.model.Household;
import com.cyrazo.androidfree.model.ToDoList;
import com.cyrazo.androidfree.model.ToDoListItem;
import com.cyrazo.androidfree.util.ActivityUtils;

public class OrganizeListItemsToDo extends
		OrganizeListItems<ToDoList, ToDoListItem> {
	
	@Override
	protected void setupVars() {
		mListItemsLayoutId = R.layout.organize_list_items;
		mListContentLayoutId = R.layout.organize_list_items_content;
		mToolbarLayoutId = R.layout.organize_list_items_toolbar;
		mRowLayoutId = R.layout.organize_list_item_row;

		setProvider(ListProvider.getToDoListProvider(this));
		mEditClass = EditListToDo.class;
	}

	@Override
	protected String getAnalyticsBase() {
		return "To Do";
	}

	@Override
	protected void updateListHeaderElements() {
		super.updateListHeaderElements();
		// The page gradient runs between the owner's normal color and its alternate color, picked
		// by the third argument, for the list's owner id.
		Household household = HouseholdProvider.getInstance(this).getHousehold();
		String id = mList.getOwnerId();
		mPageLayout
				.setBackgroundColorGradient(
						household.getColorForMember(id, this),
						household.getColorForMember(id, this,
								true));
	}
	
	@Override
	protected void setOwnerDot() {
		//fill in owner dot
        ActivityUtils.fillAttendeeDot(this, mList.getColorIndex(this), findViewById(R.id.list_header_parent));
	}
	
	@Override
	protected int getListColor(boolean alt) {
		// Delegates to the list model, so rows use the owner-based color and not a default one.
		return mList.getColor(this, alt);
	}
}
