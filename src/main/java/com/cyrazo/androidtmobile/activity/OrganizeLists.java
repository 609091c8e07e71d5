/*
 * Base screen for reordering whole lists of one kind, extended by the shopping and to-do versions,
 * which set the row layout, provider, edit class and title. Dragging a row reorders the adapter,
 * then the list infos are collected in adapter order and saved through the provider. The options
 * menu adds creating a list and refreshing, and on large screens the title is also shown in a
 * header pane.
 */
package com.cyrazo.androidtmobile.activity;

import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.model.ListInfo;
import com.cyrazo.androidtmobile.model.ListItem;
import com.cyrazo.androidtmobile.model.ListModel;
import com.cyrazo.androidtmobile.widget.TouchListView;

import java.util.LinkedList;
import java.util.List;

public abstract class OrganizeLists<T extends ListModel<S>, S extends ListItem> extends CoziListActivity<T, S> 
{
	protected final static int ADD_ITEM_ID = 1;
	protected final static int REFRESH_ITEM_ID = 2;
		
	protected int mTitleBarTextId;
	protected int menuRefreshId = R.string.menu_refresh;
	protected int menuAddId = R.string.menu_add;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		super.onCreateOptionsMenu(menu);
		menu.add(0, ADD_ITEM_ID, 0, menuAddId);
		menu.add(0, REFRESH_ITEM_ID, 0, menuRefreshId);
		
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item){
	    boolean result = true;
		switch (item.getItemId()) 
		{
			case ADD_ITEM_ID:
				createList("Organize Menu");
				break;
				
			case REFRESH_ITEM_ID:
				refreshList();
				break;
				
			default:
				result = super.onMenuItemSelected(featureId, item);
		}
		
		return result;
	}
	
	protected void refreshList()
	{
		mProvider.refreshList();
	}
	
	@Override
    protected int[] getButtonsToCobrand()
    {
        return new int[] { R.id.button_new_list, R.id.plus_button };
    }
	
	@Override
    public boolean isEditActivity()
    {
        return true;
    }

	@SuppressWarnings("unchecked")
	@Override
	public void setupData()
	{
		super.setupData();
		
		TouchListView tlv = (TouchListView) getListView();
		TouchListView.DropListener onDrop = new TouchListView.DropListener() 
		{
			@Override
			public void drop(int from, int to) 
			{
                // Removing and then inserting puts the dragged list exactly at the drop position
                // before the new order is saved.
                SelectedListInfo item = mAdapter.getItem(from);
                mAdapter.remove(item);
                mAdapter.insert(item, to);
                updateLists();
			}
		};
		
		tlv.setDropListener(onDrop);
		mPageLayout.enableAddButton();
		
		mPageLayout.setTitle(getResources().getString(mTitleBarTextId));
		
		// On large screens the title also goes into the white pane header, but only when that
		// header contains the edit_header view.
		if(mPageLayout.isLargeScreenDevice())
		{
			TextView name = (TextView)mPageLayout.setWhitePaneHeaderView(R.layout.organize_lists_header, true).findViewById(R.id.edit_header);
			
			if(name != null)
			{
				name.setText(mTitleBarTextId);
			}
		}
	}
	
	void updateLists()
	{
	    // The provider receives the lists' infos in the order they appear on screen.
	    List<ListInfo> lists = new LinkedList<ListInfo>();
	    for (int i = 0;i < mAdapter.getCount();i++)
	    {
	    	lists.add(mAdapter.getItem(i).getListInfo());
	    }
	    
	    mProvider.updateListOrder(lists);
	}
}
