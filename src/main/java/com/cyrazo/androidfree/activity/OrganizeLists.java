/*
 * Base screen for reordering and managing the lists themselves, shared by shopping and to-do.
 * Subclasses fill in the provider, row layout, edit class and title string in setupVars. Dragging
 * a row reorders the adapter and then sends the full new order to the provider. The options menu
 * offers add and refresh.
 */
package com.cyrazo.androidfree.activity;

import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.model.ListInfo;
import com.cyrazo.androidfree.model.ListItem;
import com.cyrazo.androidfree.model.ListModel;
import com.cyrazo.androidfree.widget.TouchListView;

import java.util.LinkedList;
import java.util.List;

/**
 * Base class for Shopping/ToDo organize lists activities
 */
public abstract class OrganizeLists<T extends ListModel<S>, S extends ListItem> extends CoziListActivity<T, S> {
	/**
	 * Menu item ids; the order of the menu.add calls decides the display order, not these values.
	 */
	protected static final int ADD_ITEM_ID = 1;
	protected static final int REFRESH_ITEM_ID = 2;
	protected int menuRefreshId = R.string.menu_refresh;
	protected int menuAddId = R.string.menu_add;
	protected int mTitleBarTextId;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// NOTE: order of menu entry determines order of display
		menu.add(Menu.NONE, ADD_ITEM_ID, Menu.NONE, menuAddId);
		menu.add(Menu.NONE, REFRESH_ITEM_ID, Menu.NONE, menuRefreshId);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		// Any id other than add or refresh falls through to the base handler, and its result is
		// returned.
		case ADD_ITEM_ID:
			createList("Organize Menu");
			break;
		case REFRESH_ITEM_ID:
			refreshList();
			break;
		default:
			result =  super.onMenuItemSelected(featureId, item);
			break;
		}
		return result;
	}

	protected void refreshList() {
		mProvider.refreshList();
	}

	@Override
	public void setupData() {
		super.setupData();
		TouchListView tlv = (TouchListView) getListView();
        TouchListView.DropListener onDrop = new TouchListView.DropListener() {
                @Override
                public void drop(int from, int to) {
					// The adapter is changed first, by removing the row and inserting it at its
					// new position, and only then is the order read back from it. For example,
					// dragging from 0 to 2 in A,B,C gives B,C,A.
					CoziListActivity.SelectedListInfo item = mAdapter.getItem(from);
                    mAdapter.remove(item);
                    mAdapter.insert(item, to);
                    updateLists();
                }
        };
        tlv.setDropListener(onDrop);
		// mTitleBarTextId must already be set by the subclass's setupVars for this title lookup.
		mPageLayout.enableAddButton();
		mPageLayout.setTitle(getResources().getString(mTitleBarTextId));
		// On large screens, the title also appears in a header inflated into the white pane, if
		// that header has an edit_header view.
		if (mPageLayout.isLargeScreenDevice()) {
			TextView name = (TextView)mPageLayout.setWhitePaneHeaderView(R.layout.organize_lists_header, true).
				findViewById(R.id.edit_header);
			if (name != null) {
				name.setText(mTitleBarTextId);
			}
		}
	}
	
	void updateLists(){
		// Sends the list infos in the adapter's current order, so the provider receives the whole
		// sequence, not just the moved item.
		List<ListInfo> lists = new LinkedList<ListInfo>();
		for (int i = 0; i < mAdapter.getCount(); i++) {
			lists.add(mAdapter.getItem(i).getListInfo());
		}
		mProvider.updateListOrder(lists);
	}
	
	@Override
	protected int[] getButtonsToCobrand() {
		return new int[]{R.id.button_new_list, R.id.plus_button};
	}
	
	@Override
	public boolean isEditActivity() {
		return true;
	}
}
