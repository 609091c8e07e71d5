package com.cyrazo.android.activity;

import com.cyrazo.android.R;
import com.cyrazo.android.data.HouseholdProvider;
import com.cyrazo.android.data.ListProvider;
import com.cyrazo.android.model.Household;
import com.cyrazo.android.model.ToDoList;
import com.cyrazo.android.model.ToDoListItem;
import com.cyrazo.android.util.ActivityUtils;
import com.cyrazo.android.widget.PageLayout;

/**
 * The To Do area: shows one to-do list's items in the owner's colors, and opens the to-do list
 * editor and organizers.
 */
public class ViewListItemsToDo extends ViewListItems<ToDoList, ToDoListItem> {

    @Override
    protected void setupVars() {
        mCurrentPage = PageLayout.CurrentPage.ToDo;
        mListItemsLayoutId = R.layout.to_do;
        mListContentLayoutId = R.layout.list_content;
        mToolbarLayoutId = R.layout.list_items_toolbar;
        mRowLayoutId = R.layout.view_list_item_row;
        mFooterLayoutId = R.layout.list_items_footer;
        mNoListLabel = R.string.label_no_list_to_do;
        mNoListButtonCaption = R.string.button_no_list_to_do;
        setProvider(ListProvider.getToDoListProvider(this));
        mEditClass = EditListToDo.class;
        mOrganizeClass = OrganizeListItemsToDo.class;
        mOrganizeListsClass = OrganizeListsToDo.class;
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
    public String getAdvertisingProductArea() {
        return "todo";
    }

    @Override
    protected void updateListHeaderElements() {
        super.updateListHeaderElements();

        // The header gradient runs from the list owner's color to its alternate color.
        final Household household = HouseholdProvider.getInstance(this).getHousehold();
        final String id = mList.getOwnerId();
        mPageLayout.setBackgroundColorGradient(household.getColorForMember(id, this),
                household.getColorForMember(id, this, true));
    }

    @Override
    protected void setOwnerDot() {
        ActivityUtils.fillAttendeeDot(this, mList.getColorIndex(this),
                findViewById(R.id.list_header_parent));
    }

    @Override
    protected int getListColor(boolean backgroundColor) {
        return mList.getColor(this, backgroundColor);
    }

}
