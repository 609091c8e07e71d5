/*
 * To-do version of the list item editor. Besides the shared organize layouts and the to-do
 * provider, it colors the header with a gradient built from the list owner's household colors. It
 * also fills the owner dot from the list's color index and takes the list color from the list
 * itself.
 */
package com.cyrazo.android.activity;

import com.cyrazo.android.R;
import com.cyrazo.android.data.HouseholdProvider;
import com.cyrazo.android.data.ListProvider;
import com.cyrazo.android.model.Household;
import com.cyrazo.android.model.ToDoList;
import com.cyrazo.android.model.ToDoListItem;
import com.cyrazo.android.util.ActivityUtils;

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

    /**
     * Return the base analytics name for this subclass.
     * @return the base analytics name for this subclass
     */
    @Override
    protected String getAnalyticsBase() {
        return "To Do";
    }

    @Override
    protected void updateListHeaderElements() {
        super.updateListHeaderElements();

        // Both gradient colors are looked up for the list's owner id; the second lookup passes
        // true.
        final Household household = HouseholdProvider.getInstance(this).getHousehold();
        final String id = mList.getOwnerId();
        mPageLayout.setBackgroundColorGradient(((household.getColorForMember(id, this))),
                ((household.getColorForMember(id, this, true))));
    }

    @Override
    protected void setOwnerDot() {
        // The dot is filled inside the list_header_parent view.
        ActivityUtils.fillAttendeeDot(this, mList.getColorIndex(this),
                findViewById(R.id.list_header_parent));
    }

    @Override
    protected int getListColor(boolean backgroundColor) {
        // The boolean is passed straight through to the list's own color lookup.
        return mList.getColor(this, backgroundColor);
    }

}
