/*
 * To-do version of the item organizer. On top of the layouts, provider and analytics prefix, it
 * colors the page header with a gradient from the list owner's member colors and fills the owner
 * dot from the list's color index.
 */
package com.cyrazo.androidsony.activity;

import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.data.HouseholdProvider;
import com.cyrazo.androidsony.data.ListProvider;
import com.cyrazo.androidsony.model.Household;
import com.cyrazo.androidsony.model.ToDoList;
import com.cyrazo.androidsony.model.ToDoListItem;
import com.cyrazo.androidsony.util.ActivityUtils;

public class OrganizeListItemsToDo extends OrganizeListItems<ToDoList, ToDoListItem> {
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

        // The gradient runs from the owner's member color to the alternate color for the same
        // member, the form that passes true.
        Household h = HouseholdProvider.getInstance(this).getHousehold();
        String id = mList.getOwnerId();
        mPageLayout.setBackgroundColorGradient(h.getColorForMember(id, this), h.getColorForMember(id, this, true));

    }

    @Override
    protected void setOwnerDot() {
        ActivityUtils.fillAttendeeDot(this, mList.getColorIndex(this), findViewById(R.id.list_header_parent));
    }

    @Override
    protected int getListColor(boolean alt) {
        // Delegates to the list model, so the color follows the list rather than the screen.
        return mList.getColor(this, alt);
    }
}
