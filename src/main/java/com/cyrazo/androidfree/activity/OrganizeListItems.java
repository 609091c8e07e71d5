package com.cyrazo.androidfree.activity;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.model.ListItem;
import com.cyrazo.androidfree.model.ListModel;
import com.cyrazo.androidfree.util.AnalyticsUtils;
import com.cyrazo.androidfree.widget.CoziAlertDialog;
import com.cyrazo.androidfree.widget.CoziListTextView;
import com.cyrazo.androidfree.widget.QuickActionWindow;
import com.cyrazo.androidfree.widget.TouchListView;

/**
 * Edit list items activity class
 */
public abstract class OrganizeListItems<T extends ListModel<S>, S extends ListItem> extends CoziListItemsActivity<T, S> {
	protected static final int DELETE_LIST_ID = 1;
	protected static final int REFRESH_ITEM_ID = 2;

	protected int menuDeleteListItemId = R.string.menu_delete_list;
	protected int menuRefreshItemId = R.string.menu_refresh;

	/**
	 * Derived by updateCheckAllCaption; buttonCheckAll applies its opposite.
	 */
	protected boolean mAllChecked = false;	//flag to toggle the check/uncheck all state

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// NOTE: order of menu entry determines order of display
		menu.add(Menu.NONE, DELETE_LIST_ID, Menu.NONE, menuDeleteListItemId);
		menu.add(Menu.NONE, REFRESH_ITEM_ID, Menu.NONE, menuRefreshItemId);
		return true;
	}

	@Override
	protected void updateListHeaderElements() {
		super.updateListHeaderElements();
		mPageLayout.setTitle(getResources().getString(R.string.header_edit_list));

	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result = true;
		// While the window shade is enabled, every item, including delete and refresh, is left to
		// the superclass.
		if (mWindowShadeEnabled) {
			result = super.onMenuItemSelected(featureId, item);
		} else {
			switch (item.getItemId()) {
				case DELETE_LIST_ID:
					deleteList();
					break;
				case REFRESH_ITEM_ID:
					refreshList();
					break;
				default:
					result = super.onMenuItemSelected(featureId, item);
					break;
			}
		}
		return result;
	}

	// Initialize the screen with the selected entry.
	@Override
	protected void setupData(String listId, String itemId) {
		super.setupData(listId, itemId);
		TouchListView tlv = (TouchListView) getListView();
        TouchListView.DropListener onDrop = new TouchListView.DropListener() {
                @Override
                public void drop(int from, int to) {
                        // The adapter is reordered first, because updateSequence rebuilds the
                        // stored order from the adapter.
                        ModelWrapper item = mAdapter.getItem(from);
                        mAdapter.remove(item);
                        mAdapter.insert(item, to);
                        updateSequence();
                }
        };
        tlv.setDropListener(onDrop);
		updateCheckAllCaption();
	}

	@Override
	protected void setupTitleBar() {
	}
	
	/**
	 * Method to check/uncheck all list items
	 * @param checked true to check all items, false to uncheck them
	 */
	private void checkUncheckAll(boolean checked) {

		if (checked) {
			AnalyticsUtils.trackEvent(this, getAnalyticsBase() + " Check All");
		} else {
			AnalyticsUtils.trackEvent(this, getAnalyticsBase() + " Uncheck All");
		}


		for (int i = 0; i < mAdapter.getCount(); i++) {
			S item = mAdapter.getItem(i).getModel();
			item.setCompleted(checked);

			// Called once per item, so the caption is recomputed n times; only the result after
			// the last item matters.
			onItemChecked();

			// Rows not currently laid out return null and are skipped; the model is still updated
			// and saved below.
			View row = getListView().getChildAt(i + getListView().getHeaderViewsCount()
					- getListView().getFirstVisiblePosition());
			if (row != null) {
				CheckBox cb = (CheckBox) row.findViewById(R.id.checkbox);
				cb.setChecked(checked);
				((CoziListTextView)row.findViewById(R.id.textview)).setItemText(item, null);
			}

			mProviderWrapper.updateListItem(item, false);
		}
	}
	
	@Override
	protected void onItemChecked(){
		super.onItemChecked();
		updateCheckAllCaption();
	}

	/**
	 * Method to update the status of the check all function based on user interaction
	 * Changes the check all caption as well.
	 */
	protected void updateCheckAllCaption() {
		// An empty list leaves mAllChecked true, so the button reads "uncheck all".
		mAllChecked = true;

		// The loop stops at the first incomplete item.
		for (int i=0; i < mAdapter.getCount() && mAllChecked; i++) {
			S item = mAdapter.getItem(i).getModel();
			if (!item.isCompleted()) {
				mAllChecked = false;
			}
		}

		if (mAllChecked) {
			((Button)findViewById(R.id.button_check_all)).
				setText(R.string.button_uncheck_all);

		} else {
			((Button)findViewById(R.id.button_check_all)).
				setText(R.string.button_check_all);
		}
	}

	void updateSequence(){
		// Rewrite the whole list's sequence order
		mList.clearItems();
		for (int i = 0; i < mAdapter.getCount(); i++) {
			mList.addItem(mAdapter.getItem(i).getModel());
		}
		mProviderWrapper.updateListItemOrder(mList);
        
	}

    /**
     * Click listener for the button that deletes newly checked items
     * @param v the target of the event
     */
    public void buttonDeleteChecked(View v) {
    	deleteChecked("Clean Up View");
    }

    /**
     * Click listener for the button that checks/unchecks all
     * list items
     * @param v the target of the event
     */
    public void buttonCheckAll(View v) {
    	checkUncheckAll(!mAllChecked);
    }

	// Handle clicking menu option "delete"
	protected void deleteList() {
		CoziAlertDialog dialog = new CoziAlertDialog(this, true);
		dialog.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {
			@Override
			public void onButtonClick() {
				// Deletion only happens on confirmation, and the screen closes afterwards because
				// the list no longer exists.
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

	// You can't add lists from this activity
	@Override
	protected void addListsToFrameHeader() {
	}

	@Override
	protected void populateQuickActions(final ModelWrapper item, final int position, final QuickActionWindow qa) {
		// Add the appropriate Quick Action buttons

		if (item.getModel().isHeader()) {
			qa.addRemoveHeader(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					makeHeader(item.getModel(), OrganizeListItems.this, false, "Clean Up View");
					qa.delayedDismiss(500);
				}
			});
		} else {
			qa.addMakeHeader(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					makeHeader(item.getModel(), OrganizeListItems.this, true, "Clean Up View");
					qa.delayedDismiss(500);
				}
			});
		}
		qa.addDeleteItem(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteItem(item.getModel(), position);
				qa.delayedDismiss(200);
			}
		});
	}

	@Override
	void setTitle() {
		// we put the list name in the edit header
		TextView listName = (TextView)findViewById(R.id.label_list_name);
		if (listName != null) {
			String title = mList.getTitle();
			// On large screens the name is prefixed with "Edit " and recolored; other screens show
			// the plain list title.
			if (mPageLayout.isLargeScreenDevice()) {
				// large screens show "Edit" in front of the list name
				title = "Edit " + title;
				listName.setTextColor(getResources().getColor(R.color.color_0));
			}
			listName.setText(title);
		}
	}

	@Override
    protected int[] getButtonsToCobrand() {
        return new int[]{R.id.button_check_all, R.id.button_delete_checked, R.id.change_button};
    }

	@Override
	public boolean isEditActivity() {
		return true;
	}
}
