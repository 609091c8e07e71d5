/*
 * Abstract screen that shows the provider's lists as rows and lets the user edit, delete,
 * single-select and keyboard-reorder them. A subclass's setupVars must set mProvider,
 * mEditListClass and mRowLayoutId, because setupViews and setupData use them right after it in
 * onCreate. setupData reloads the provider's lists into an adapter of SelectedListInfo wrappers
 * and carries the selected id across each reload. It runs again after a delete, after an edit
 * screen returns, on data updates and when the error dialog is dismissed. Each rebuilt row gets
 * fresh click, radio and key listeners in populateRow.
 */
package com.cyrazo.androidsony.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.cache.ResourceState;
import com.cyrazo.androidsony.data.ListProvider;
import com.cyrazo.androidsony.model.ListInfo;
import com.cyrazo.androidsony.model.ListItem;
import com.cyrazo.androidsony.model.ListModel;
import com.cyrazo.androidsony.util.ActivityUtils;
import com.cyrazo.androidsony.util.StringUtils;
import com.cyrazo.androidsony.widget.CoziAlertDialog;
import com.cyrazo.androidsony.widget.QuickActionWindow;

import java.util.ArrayList;
import java.util.List;

public abstract class CoziListActivity<T extends ListModel<S>, S extends ListItem> extends
		CoziBaseListActivity {
	/**
	 * Bundle key under which onSaveInstanceState stores the selected list's id and onCreate reads
	 * it back.
	 */
	private static final String SELECTED_LIST_KEY = "selected_list_key";

	/**
	 * Data source for the lists; subclasses must set it in setupVars, since setupData calls it
	 * right away.
	 */
	protected ListProvider<T, S> mProvider;
	protected ArrayAdapter<SelectedListInfo> mAdapter;
	/**
	 * Edit screen started for both new and existing lists.
	 */
	protected Class<? extends EditList<T,S>> mEditListClass;
	/**
	 * Row layout inflated by the adapter; expected to hold a title view and may hold a touch area,
	 * a radio button and a grab handle.
	 */
	protected int					mRowLayoutId;

	/**
	 * Id restored from saved state, and on a rebuild the id of the row selected before it. setupData
	 * marks the matching row as selected. It stays null on a fresh start, so no row is preselected.
	 */
	private String mPreviouslySelectedList = null;
	protected int mToolbarLayoutId = 0;

	// used for keyboard
	protected boolean mIsSelected = false;
	/**
	 * Adapter index of the row being moved by keyboard; -1 until a move happens, and read with
	 * mIsSelected to highlight that row.
	 */
	protected int mMovePosition = -1;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		ActivityUtils.verifyAuthentication(this, true);

		// Restores the selection before setupData runs, so the matching row comes up checked.
		if (icicle != null && icicle.containsKey(SELECTED_LIST_KEY)) {
			mPreviouslySelectedList = icicle.getString(SELECTED_LIST_KEY);
		}

		// Order matters: setupVars supplies the provider, classes and layout ids that the later
		// steps read.
		setupVars();
		setupViews();
		setupTitleBar();
		setupData();
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves only the first selected row; if nothing is selected the key is left out and no row
		// is preselected on restore.
		for (int ii = 0; ii < mAdapter.getCount(); ii++) {
			if (mAdapter.getItem(ii).getSelected())	{
				outState.putString(SELECTED_LIST_KEY, mAdapter.getItem(ii).getListInfo().getId());
				break;
			}
		}
	}

	abstract protected void setupVars();

	protected void setupViews() {

		// A nonzero toolbar id from setupVars adds that toolbar; otherwise any toolbar view in the
		// base layout is hidden.
		if (mToolbarLayoutId != 0) {
			setContentView(R.layout.organize_lists, R.layout.organize_lists_content, mToolbarLayoutId);
		} else {
			setContentView(R.layout.organize_lists, R.layout.organize_lists_content);

			View toolbar = findViewById(R.id.toolbar);
			if (toolbar != null) {
				toolbar.setVisibility(View.GONE);
			}
		}

		// Resource id 0 is unused, because getView inflates mRowLayoutId itself and reuses
		// convertView when given one.
		mAdapter = new ArrayAdapter<SelectedListInfo>(this, 0, new ArrayList<SelectedListInfo>()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				SelectedListInfo list = getItem(position);
				View row = convertView;

				if (row == null) {
					row = getLayoutInflater().inflate(mRowLayoutId, parent, false);
				}
				populateRow(row, list, position);
				return row;
			}
		};

		setListAdapter(mAdapter);
		// Lets touch areas, radio buttons and grab handles inside rows take focus, which the
		// keyboard handling needs.
		getListView().setItemsCanFocus(true);
	}

	protected void setupData() {
		List<ListInfo> lists = mProvider.getLists();
		// On a rebuild the current selection overrides the id restored from saved state; on first
		// load the adapter is empty and the restored id is kept.
		if (mAdapter.getCount() > 0) {
			mPreviouslySelectedList = null;
			for (int ii = 0; ii < mAdapter.getCount(); ii++) {
				if (mAdapter.getItem(ii).getSelected()) {
					mPreviouslySelectedList = mAdapter.getItem(ii).getListInfo().getId();
					break;
				}
			}
		}
		mAdapter.clear();
		// A null result means the provider has no data yet, so the page shows its reloading state
		// with an empty list.
		if (lists == null) {
			mPageLayout.setReloading(true);
		} else {
			for (ListInfo mod : lists) {
				boolean selected = false;
				// Marks only the row whose id equals the remembered id; with a null or empty id
				// nothing is selected.
				if (!StringUtils.isNullOrEmpty(mPreviouslySelectedList)
						&& mPreviouslySelectedList.equals(mod.getId())) {
					selected = true;
				}
				mAdapter.add(new SelectedListInfo(mod, selected));
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	public void onAddClick(View v) {
		createList("Add Button");
	}

	public void populateRow(final View row, final SelectedListInfo list, final int position) {
		TextView text = (TextView) row.findViewById(R.id.title);
		text.setText(list.getListInfo().getTitle());

		View touchArea = row.findViewById(R.id.list_item_touch_area);
		if (touchArea != null) {
			// One listener handles both tap (edit) and long press (quick actions) for this row.
			ListClickListener listener = new ListClickListener(this, list);

			touchArea.setOnClickListener(listener);
			touchArea.setOnLongClickListener(listener);
		}

		RadioButton radioButton = (RadioButton) row.findViewById(R.id.select);

		if (radioButton != null) {
			// Keeps at most one row selected: checking row B clears every other wrapper's flag,
			// and the redraw then unchecks their radio buttons.
			radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					list.setSelected(isChecked);

					if (isChecked) {
						for (int ii = 0; ii < mAdapter.getCount(); ii++) {
							SelectedListInfo item = mAdapter.getItem(ii);
							// Compares wrapper identity, since SelectedListInfo does not override
							// equals.
							if (!item.equals(list)) {
								item.setSelected(false);
							}
						}

						mAdapter.notifyDataSetChanged();
					}
				}
			});

			radioButton.setChecked(list.getSelected());
		}

		//
		// KEYBOARD INTERACTION
		//
		final View grabber = row.findViewById(R.id.grab_handle);
		if (grabber != null) {

			// Toggle the rows background if we are selecting/deselecting
			// and handle keys for moving an item
			if (mMovePosition == position && mIsSelected) {
				row.setBackgroundResource(R.drawable.dialog_bg_selected);
			} else {
				row.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			}

			// Keyboard move mode: Enter or D-pad center toggles it, up and down move the row, left
			// or right ends it. Leaving the mode calls updateLists on the activity cast to
			// OrganizeLists.
			grabber.setOnKeyListener(new View.OnKeyListener() {

				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean sinkEvent = false;
					// Acts on key release so one press toggles the mode once.
					if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
							&& event.getAction() == KeyEvent.ACTION_UP) {

						if (mIsSelected) {
							((OrganizeLists) CoziListActivity.this).updateLists();
							row.setBackgroundColor(getResources().getColor(
									android.R.color.transparent));
						} else {
							row.setBackgroundResource(R.drawable.dialog_bg_selected);
						}

						mIsSelected = !mIsSelected;
						sinkEvent = true;
					}

					// Example: with 5 rows, the row at 2 moves to 3 since 5 > 3; the row at 4
					// cannot move down, because 5 > 5 is false, so move mode ends instead.
					if (mIsSelected && keyCode == KeyEvent.KEYCODE_DPAD_DOWN
							&& event.getAction() == KeyEvent.ACTION_DOWN) {
						if (mAdapter.getCount() > position + 1) {
							SelectedListInfo item = mAdapter.getItem(position);
							mAdapter.remove(item);
							// ArrayAdapter remove and insert refresh the list, and the redrawn row
							// at mMovePosition gets the highlight.
							mAdapter.insert(item, position + 1);
							mMovePosition = position + 1;
						} else {
							((OrganizeLists) CoziListActivity.this).updateLists();
							mIsSelected = false;
							row.setBackgroundColor(getResources().getColor(
									android.R.color.transparent));
						}
					} else if (mIsSelected && keyCode == KeyEvent.KEYCODE_DPAD_UP
							&& event.getAction() == KeyEvent.ACTION_DOWN) {
						// The top row cannot move up, so pressing up there ends move mode as well.
						if (position > 0) {
							SelectedListInfo item = mAdapter.getItem(position);
							mAdapter.remove(item);
							mAdapter.insert(item, position - 1);
							mMovePosition = position - 1;
						} else {
							((OrganizeLists) CoziListActivity.this).updateLists();
							mIsSelected = false;
							row.setBackgroundColor(getResources().getColor(
									android.R.color.transparent));
						}
					} else if (mIsSelected
							&& (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
							&& event.getAction() == KeyEvent.ACTION_DOWN) {
						((OrganizeLists) CoziListActivity.this).updateLists();
						mIsSelected = false;
						row.setBackgroundColor(getResources()
								.getColor(android.R.color.transparent));
					}

					// Only the Enter or center toggle reports the key as consumed; arrow keys
					// still reach the list after moving the item.
					return sinkEvent;
				}
			});
			
		}
	}

	public void createList(String creationContext) {
		createList(mEditListClass, creationContext);
	}
	
	public void editList(ListInfo list) {
		Intent i = new Intent(this, mEditListClass);
		// The list id switches the edit screen into edit mode; with no id it creates a new list.
		i.putExtra("listId", list.getId()); // edit mode
		// The request code is not checked, because onActivityResult reloads the data for any
		// result.
		startActivityForResult(i, 2);
	}

	/**
	 * Deletes only after the user confirms, then rebuilds the rows from the provider.
	 */
	protected void deleteList(final ListInfo list) {
		CoziAlertDialog dialog = new CoziAlertDialog(this, true);
		dialog.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {
			public void onButtonClick() {
				mProvider.deleteList(list);
				setupData();
			}
		});

		dialog.setTitle(R.string.label_confirm_delete_list);
		dialog.setMessage(R.string.message_confirm_delete_list);
		dialog.setOkButtonText(R.string.button_delete);
		dialog.setCancelButtonText(R.string.button_cancel);

		dialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		setupData();
	}

	/**
	 * Pairs a list with a selection flag that lives only in this screen and is carried across
	 * reloads by id.
	 */
	protected static class SelectedListInfo {
		private ListInfo mListInfo;
		private boolean mSelected;

		protected SelectedListInfo(ListInfo listInfo, boolean selected) {
			mListInfo = listInfo;
			mSelected = selected;
		}

		protected ListInfo getListInfo() {
			return mListInfo;
		}

		protected boolean getSelected() {
			return mSelected;
		}

		protected void setSelected(boolean newSelected) {
			mSelected = newSelected;
		}
	}

	/**
	 * Holds the activity and row wrapper so that row gestures can call its edit and delete
	 * methods.
	 */
	protected static class ListClickListener implements View.OnClickListener, View.OnLongClickListener {
		private SelectedListInfo mList;
		private CoziListActivity<?, ?> mActivity;

		public ListClickListener(CoziListActivity<?, ?> activity, SelectedListInfo list) {
			mList = list;
			mActivity = activity;
		}

		public boolean onLongClick(View v) {
			final QuickActionWindow qa = new QuickActionWindow(mActivity, v, false);
			qa.addEditItem(new View.OnClickListener() {
				public void onClick(View v) {
					mActivity.editList(mList.getListInfo());
					// The 200 ms delay dismisses the popup after the edit or delete action has
					// started.
					qa.delayedDismiss(200L);
				}
			});
			qa.addDeleteItem(new View.OnClickListener() {
				public void onClick(View v) {
					mActivity.deleteList(mList.getListInfo());
					qa.delayedDismiss(200L);
				}
			});

			qa.show();
			// Returning true consumes the long press, so a tap's edit does not also fire.
			return true;
		}

		public void onClick(View v) {
			mActivity.editList(mList.getListInfo());
		}
	}

	@Override
	public ResourceState.CoziDataType[] getDataTypes() {
		// Reports the provider's list type so updates of that data reach dataUpdated.
		return new ResourceState.CoziDataType[] { mProvider.getListType() };
	}

	@Override
	public void dataUpdated() {
		setupData();
	}

	@Override
	public void checkForErrors() {
		// Failed updates from the provider show dialog 101; on dismissal they are cleared and the
		// rows are reloaded.
		mUpdateErrors = mProvider.getFailedListUpdates();
        if (mUpdateErrors != null && mUpdateErrors.size() > 0) {
            doDialogShow(101);
        }
	}


	@Override
	protected void updateErrorDialogDismissed() {
		mProvider.clearFailedListUpdates();
        setupData();
	}

}
