/*
 * Base screen for rearranging and bulk-editing the items of one list, shared by the shopping and
 * to-do variants, which supply the layouts and the provider. Dragging a row reorders the adapter,
 * then the list model is rebuilt in adapter order and the new order is saved through the provider
 * wrapper. A single button toggles every item's completed state, and its caption is recomputed
 * whenever an item is checked. The options menu and quick actions add deleting the list,
 * refreshing, turning items into headers and deleting items.
 */
package com.cyrazo.androidtmobile.activity;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.model.ListItem;
import com.cyrazo.androidtmobile.model.ListModel;
import com.cyrazo.androidtmobile.util.AnalyticsUtils;
import com.cyrazo.androidtmobile.widget.CoziAlertDialog;
import com.cyrazo.androidtmobile.widget.CoziListTextView;
import com.cyrazo.androidtmobile.widget.QuickActionWindow;
import com.cyrazo.androidtmobile.widget.TouchListView;

public abstract class OrganizeListItems<T extends ListModel<S>, S extends ListItem> extends CoziListItemsActivity<T, S>
{
	protected final static int DELETE_LIST_ID = 1;
	protected final static int REFRESH_ITEM_ID = 2;

	protected int menuDeleteListItemId = R.string.menu_delete_list;
	protected int menuRefreshItemId = R.string.menu_refresh;
	/**
	 * True only when every adapter item is completed; updateCheckAllCaption recomputes it, and
	 * buttonCheckAll uses it to decide which way to toggle.
	 */
	protected boolean mAllChecked = false;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		super.onCreateOptionsMenu(menu);
		menu.add(0, DELETE_LIST_ID, 0, menuDeleteListItemId);
		menu.add(0, REFRESH_ITEM_ID, 0, menuRefreshItemId);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		boolean result = true;
		
		// While the window shade is enabled, every menu selection, including delete and refresh,
		// goes to the base class.
		if(mWindowShadeEnabled)
		{
			result = super.onMenuItemSelected(featureId, item);
		}
		else
		{
			switch (item.getItemId()) 
			{
				case DELETE_LIST_ID:
					deleteList();
					break;
					
				case REFRESH_ITEM_ID:
					refreshList();
					break;
					
				default:
					 result = super.onMenuItemSelected(featureId, item);
			}
		}
		
		return result;
	}
	
	@Override
	protected void updateListHeaderElements()
	{
		super.updateListHeaderElements();
		mPageLayout.setTitle(getResources().getString(R.string.header_edit_list));
	}
	
	@Override
    protected void setupData(String listId, String itemId)
    {
		super.setupData(listId, itemId);
		TouchListView tlv = (TouchListView) getListView();
		TouchListView.DropListener listener = new TouchListView.DropListener() 
		{
			@Override
			public void drop(int from, int to) 
			{
				// Removing and then inserting shifts the rows in between; for example, moving A
				// from 0 to 2 in [A, B, C] gives [B, C] and then [B, C, A].
				ModelWrapper item = mAdapter.getItem(from);
                mAdapter.remove(item);
                mAdapter.insert(item, to);
                updateSequence();
			}
		};
		
		tlv.setDropListener(listener);

		// Sets the caption from the loaded items, so a list that is already fully checked starts
		// on "Uncheck All".
		updateCheckAllCaption();
    }
	
	@Override
	protected void setupTitleBar() 
	{
		// The edit view sets up no title bar
	}

	/***
	 * Check or uncheck every item in the list
	 * @param checked - if true, check all items; otherwise, uncheck all items
	 */
	private void checkUncheckAll(boolean checked)
    {
		if(checked)
        	AnalyticsUtils.trackEvent(this, getAnalyticsBase() + " Check All");
		else
        	AnalyticsUtils.trackEvent(this, getAnalyticsBase() + " Uncheck All");
		
		// Every item is changed in the model and saved, whether or not its row is on screen.
		for (int i = 0;i < mAdapter.getCount();i++)
        {
            S item = mAdapter.getItem(i).getModel();
            item.setCompleted(checked);
            // Called inside the loop, so the caption is recomputed after each item; once the loop
            // ends, all items match and the caption reflects that.
            onItemChecked();
            
            // Converts the adapter position to a child index among the visible rows; for example,
            // item 5 with one header and first visible position 3 is child 3. Rows that are off
            // screen give null and are skipped here.
            View row = getListView().getChildAt(i + getListView().getHeaderViewsCount() - getListView().getFirstVisiblePosition());
            if (row != null)
            {
            	CheckBox cb = (CheckBox)row.findViewById(R.id.checkbox);
				cb.setChecked(checked);
				((CoziListTextView) row.findViewById(R.id.textview)).setItemText(item, null);
            }
            
            // Each item is saved on its own through the provider wrapper.
            mProviderWrapper.updateListItem(item, false);
        }
    }
	
	@Override
	protected void onItemChecked()
    {
        super.onItemChecked();
        updateCheckAllCaption();
    }
	
	/***
	 * If every item in the list is checked, set mAllChecked=true and set the text to "Uncheck All";
	 * otherwise, set mAllChecked=false and set the text to "Check All"
	 */
	protected void updateCheckAllCaption()
    {
    	// Starts true and is cleared by the first incomplete item, so an empty list counts as all
    	// checked and shows "Uncheck All".
    	mAllChecked = true;
		for (int i = 0;i < mAdapter.getCount();i++)
		{
			S item = mAdapter.getItem(i).getModel();
			if (!item.isCompleted())
			{
				mAllChecked = false;
				break;
			}
		}
		
		if (mAllChecked)
        {
			((Button)findViewById(R.id.button_check_all)).setText(R.string.button_uncheck_all);
        }
        else
        {
        	((Button)findViewById(R.id.button_check_all)).setText(R.string.button_check_all);
        }
		
    }
	
	void updateSequence()
	{
		// Rebuilds the list model from scratch in the adapter's order, so the order sent to the
		// provider is the order shown on screen.
		mList.clearItems();
	    for (int i = 0;i < mAdapter.getCount();i++)
	    {
	    	mList.addItem(mAdapter.getItem(i).getModel());
	    }
	    
	    mProviderWrapper.updateListItemOrder(mList);
	}

	public void buttonDeleteChecked(View v)
	{
		deleteChecked("Clean Up View");
	}
	
	public void buttonCheckAll(View v)
	{
		// When every item is checked this unchecks them all; otherwise it checks them all,
		// including those already checked.
		checkUncheckAll(!mAllChecked);
	}
	
	protected void deleteList()
	{
		CoziAlertDialog dialog = new CoziAlertDialog(this, true);
		dialog.setOkHandler( new CoziAlertDialog.AlertButtonHandler()
		{	
			@Override
			public void onButtonClick() 
			{
				// The list is deleted only after the user confirms, and the activity then closes.
				mProviderWrapper.deleteList(mList);
				finish();
			}
		});
		
		dialog.setTitle(R.string.label_confirm_delete_list);
		dialog.setMessage(R.string.message_confirm_delete_list);
		dialog.setOkButtonText(R.string.button_delete);
		dialog.setCancelButtonText(R.string.button_cancel);
		dialog.show();
	}

	
	protected void addListsToFrameHeader() {}
	
	@Override
    protected void populateQuickActions(final ModelWrapper item, final int position, final QuickActionWindow qa) 
    {
		// Header items get the action that turns them back into ordinary items, and other items
		// get the action that makes them headers; every item also gets delete.
		if(item.getModel().isHeader())
		{
			qa.addRemoveHeader(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						makeHeader(item.getModel(), OrganizeListItems.this, false, "Clean Up View");
						qa.delayedDismiss(500l);
					}
				});
		}
		else
		{
			qa.addMakeHeader(new View.OnClickListener() {
				@Override
				public void onClick(View v) 
				{
					makeHeader(item.getModel(), OrganizeListItems.this, true, "Clean Up View");
					qa.delayedDismiss(500l);
				}
			});
		}
		
		qa.addDeleteItem(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					deleteItem(item.getModel(), position);
					qa.delayedDismiss(200l);
				}
			});
    }
	
	/* (non-Javadoc)
	 * @see com.cyrazo.androidtmobile.activity.CoziListItemsActivity#setTitle()
	 */
	@Override
	void setTitle()
	{
		TextView listName = ((TextView) findViewById(R.id.label_list_name));
		
		// Nothing is set when the layout has no label view.
		if (listName != null)
		{
			String title = mList.getTitle();
			
			// On large screens the title is prefixed, so a list titled "Groceries" shows "Edit
			// Groceries", and the label is recolored.
			if (mPageLayout.isLargeScreenDevice())
			{
				title = "Edit " + title;
				listName.setTextColor(getResources().getColor(R.color.color_0));
			}
			
			listName.setText(title);
		}
	}
	
    @Override
    protected int[] getButtonsToCobrand()
    {
        return new int[] { R.id.button_check_all, R.id.button_delete_checked, R.id.change_button };
    }

    @Override
    public boolean isEditActivity()
    {
        return true;
    }
}
