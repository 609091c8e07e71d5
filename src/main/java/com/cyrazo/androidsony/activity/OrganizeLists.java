/*
 * Abstract base for screens that reorder whole lists of one kind. After a drop, the entry moves in
 * the adapter and the full list order, as ListInfo values in adapter order, is sent to the
 * provider. The menu offers add and refresh. Subclasses set the row layout, the provider, the edit
 * class and mTitleBarTextId, which setupData uses for the page title and, on large screens, for a
 * header pane.
 */
package com.cyrazo.androidsony.activity;

import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.model.ListInfo;
import com.cyrazo.androidsony.model.ListItem;
import com.cyrazo.androidsony.model.ListModel;
import com.cyrazo.androidsony.widget.TouchListView;

import java.util.LinkedList;
import java.util.List;

public abstract class OrganizeLists<T extends ListModel<S>, S extends ListItem> extends
        CoziListActivity<T, S> {
    protected static final int ADD_ITEM_ID = 1;
    protected static final int REFRESH_ITEM_ID = 2;

    protected int menuRefreshId = R.string.menu_refresh;
    protected int menuAddId = R.string.menu_add;
    /**
     * String resource id set by subclasses; used both as the page title and as the large-screen
     * header text.
     */
    protected int mTitleBarTextId;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, ADD_ITEM_ID, 0, menuAddId);
        menu.add(0, REFRESH_ITEM_ID, 0, menuRefreshId);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Unlike OrganizeListItems, no window-shade check is made here.
        boolean result = true;
        switch (item.getItemId()) {
            case ADD_ITEM_ID:
                createList("Organize Menu");
                break;
            case REFRESH_ITEM_ID:
                refreshList();
                break;
            default:
                result = super.onMenuItemSelected(featureId, item);
                break;
        }
        return result;
    }

    protected void refreshList() {
        this.mProvider.refreshList();
    }

    @Override
    public void setupData() {
        super.setupData();

        TouchListView tlv = (TouchListView) getListView();
        TouchListView.DropListener onDrop = new TouchListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                // Same remove-then-insert move as in the item organizer, with the full order sent
                // after every drop.
                CoziListActivity.SelectedListInfo item = mAdapter.getItem(from);
                mAdapter.remove(item);
                mAdapter.insert(item, to);
                updateLists();
            }
        };
        tlv.setDropListener(onDrop);

        mPageLayout.enableAddButton();
        mPageLayout.setTitle(getResources().getString(mTitleBarTextId));

        // Large screens also get a header pane whose edit_header text is set to the title, when
        // that view exists.
        if (mPageLayout.isLargeScreenDevice()) {
            TextView name = (TextView)mPageLayout.setWhitePaneHeaderView(
                    R.layout.organize_lists_header, true).findViewById(R.id.edit_header);
            if (name != null) {
                name.setText(mTitleBarTextId);
            }
        }

    }

    void updateLists() {
        // Every list is sent on each move, not just the one that moved.
        List<ListInfo> lists = new LinkedList<ListInfo>();

        for (int i = 0; i < mAdapter.getCount(); i++) {
            lists.add(mAdapter.getItem(i).getListInfo());
        }

        mProvider.updateListOrder(lists);
    }

    @Override
    protected int[] getButtonsToCobrand() {
        // Both the new-list button and the plus button are cobranded.
        return new int[] {R.id.button_new_list, R.id.plus_button};
    }

    @Override
    public boolean isEditActivity() {
        return true;
    }
}
