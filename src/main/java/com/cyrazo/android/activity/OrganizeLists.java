/*
 * Abstract screen for reordering whole lists by drag and drop, with add and refresh menu options.
 * Dragging moves an entry in the adapter, then sends the full new order of list infos to the
 * provider. Subclasses set the provider, the row layout, the edit class and the title resource,
 * which setupData shows in the page title and, on large screens, in a header pane.
 */
package com.cyrazo.android.activity;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.cyrazo.android.R;
import com.cyrazo.android.model.ListInfo;
import com.cyrazo.android.model.ListItem;
import com.cyrazo.android.model.ListModel;
import com.cyrazo.android.widget.TouchListView;

import java.util.LinkedList;
import java.util.List;

/**
 * Lets the user reorder lists by dragging them, and add or refresh lists.
 *
 */
public abstract class OrganizeLists<T extends ListModel<S>, S extends ListItem> extends
        CoziListActivity<T, S> {

    protected int menuRefreshId = R.string.menu_refresh;
    protected int menuAddId = R.string.menu_add;
    /**
     * String resource id for the title; subclasses set it, and setupData reads it.
     */
    protected int mTitleBarTextId;

    protected static final int ADD_ITEM_ID = Menu.FIRST;
    protected static final int REFRESH_ITEM_ID = Menu.FIRST + 1;




    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        menu.add(Menu.NONE, ADD_ITEM_ID, Menu.NONE, menuAddId);
        menu.add(Menu.NONE, REFRESH_ITEM_ID, Menu.NONE, menuRefreshId);

        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Both handled ids return true; any other id returns the superclass's result.
        boolean refresh = true;

        switch (item.getItemId()) {

        case ADD_ITEM_ID:
            // The 'Organize Menu' label is passed to createList with the request.
            createList("Organize Menu");
            break;

        case REFRESH_ITEM_ID:
            refreshList();
            break;

        default:
            refresh = super.onMenuItemSelected(featureId, item);
        }

        return refresh;
    }

    protected void refreshList() {
        mProvider.refreshList();
    }

    @Override
    public void setupData() {
        super.setupData();

        final TouchListView tlv = (TouchListView) getListView();
        TouchListView.DropListener onDrop = new TouchListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                // Removes at 'from' and inserts at 'to', then saves the full order.
                CoziListActivity.SelectedListInfo item = mAdapter.getItem(from);
                mAdapter.remove(item);
                mAdapter.insert(item, to);
                updateLists();
            }
        };
        tlv.setDropListener(onDrop);

        mPageLayout.enableAddButton();

        mPageLayout.setTitle(getResources().getString(mTitleBarTextId));

        // Large screens also show the title in a separate header pane.
        if (mPageLayout.isLargeScreenDevice()) {
            // large screens show the title in a separate header pane
            final View header = mPageLayout.setWhitePaneHeaderView(R.layout.organize_lists_header,
                    true);
            final TextView name = (TextView)header.findViewById(R.id.edit_header);
            if (name != null) {
                name.setText(mTitleBarTextId);
            }
        }
    }

    /**
     * Collects list infos in adapter order, so the provider receives the whole order, not just the
     * moved entry.
     */
    void updateLists() {
        List<ListInfo> lists = new LinkedList<ListInfo>();
        for (int position = 0; position < mAdapter.getCount(); position++) {
            lists.add(mAdapter.getItem(position).getListInfo());
        }
        mProvider.updateListOrder(lists);
    }

    @Override
    protected int[] getButtonsToCobrand() {
        return new int[] { R.id.button_new_list, R.id.plus_button };
    }

    @Override
    public boolean isEditActivity() {
        return true;
    }


}
