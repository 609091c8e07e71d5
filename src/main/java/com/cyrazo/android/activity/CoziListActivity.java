/*
 * Shows the lists from a ListProvider as rows with a single-choice radio button, tap-to-edit, a
 * long-press edit/delete popup and keyboard reordering by a grab handle. Subclasses set mProvider,
 * mEditListClass, mRowLayoutId and optionally mToolbarLayoutId in setupVars. setupData rebuilds
 * the adapter from the provider on create, when data updates, after an edit returns, after a
 * confirmed delete and after the error dialog closes. Each rebuild carries the checked list across
 * by its id, and that id is also saved in the instance state so a recreated activity restores the
 * choice.
 */
package com.cyrazo.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cyrazo.android.R;
import com.cyrazo.android.cache.ResourceState;
import com.cyrazo.android.data.ListProvider;
import com.cyrazo.android.model.ListInfo;
import com.cyrazo.android.model.ListItem;
import com.cyrazo.android.model.ListModel;
import com.cyrazo.android.util.ActivityUtils;
import com.cyrazo.android.util.StringUtils;
import com.cyrazo.android.widget.CoziAlertDialog;
import com.cyrazo.android.widget.QuickActionWindow;

import java.util.ArrayList;
import java.util.List;

public abstract class CoziListActivity<T extends ListModel<S>, S extends ListItem> extends
		CoziBaseListActivity {
	/**
	 * Bundle key for the id of the list whose radio button is checked.
	 */
	private static final String SELECTED_LIST_KEY = "selected_list_key";
	protected Class<? extends EditList<T, S>> mEditListClass;
	protected ListProvider<T, S> mProvider;
	protected int mRowLayoutId;
	protected ArrayAdapter<SelectedListInfo> mAdapter;
	/**
	 * Id of the list to check on the next setupData; null or empty leaves every row unchecked.
	 */
	private String mPreviouslySelectedList = null;
	protected int mToolbarLayoutId = 0;
	/**
	 * mIsSelected is true while a row is picked up for keyboard moving, and mMovePosition is that
	 * row's adapter position, -1 before any move.
	 */
	protected boolean mIsSelected = false;
	protected int mMovePosition = -1;

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		ActivityUtils.verifyAuthentication(this, true);

		// Only a state saved with a checked row holds the key, so a fresh start keeps
		// mPreviouslySelectedList null.
		if (icicle != null && icicle.containsKey(SELECTED_LIST_KEY)) {
			mPreviouslySelectedList = icicle.getString(SELECTED_LIST_KEY);
		}

		// Order matters: setupVars supplies the provider, row layout and toolbar id that
		// setupViews and setupData read.
		setupVars();
		setupViews();
		setupTitleBar();
		setupData();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves only the first checked row and stops there; with none checked nothing is written.
		for (int ii = 0; ii < mAdapter.getCount(); ii++) {
			if (mAdapter.getItem(ii).getSelected()) {
				outState.putString(SELECTED_LIST_KEY, mAdapter.getItem(ii)
						.getListInfo().getId());
				break;
			}
		}
	}

	protected abstract void setupVars();

	protected void setupViews() {
		// A zero toolbar id means no toolbar: the two-layout form is used and any toolbar view in
		// it is hidden.
		if (mToolbarLayoutId != 0) {
			setContentView(R.layout.organize_lists,
					R.layout.organize_lists_content, mToolbarLayoutId);
		} else {
			setContentView(R.layout.organize_lists,
					R.layout.organize_lists_content);

			View btnView = findViewById(R.id.toolbar);
			if (btnView != null) {
				btnView.setVisibility(View.GONE);
			}
		}

		// set up the adapter
		mAdapter = new ArrayAdapter<SelectedListInfo>(this, 0,
				new ArrayList<SelectedListInfo>()) {
			// Rows are recycled through convertView, so populateRow resets the radio check and
			// background on every call.
			public View getView(int position, View convertView, ViewGroup parent) {
				SelectedListInfo list = getItem(position);
				View row = convertView;

				if (row == null) {
					LayoutInflater coziInflater = getLayoutInflater();
					row = coziInflater.inflate(mRowLayoutId, parent, false);
				}

				populateRow(row, list, position);
				return row;
			}
		};

		setListAdapter(mAdapter);
		// Lets focusable widgets inside a row, such as the radio button and grab handle, take
		// focus and key events.
		getListView().setItemsCanFocus(true);
	}

	protected void setupData() {
		// When rows already exist, the currently checked row wins over any id restored in
		// onCreate.
		List<ListInfo> lists = mProvider.getLists();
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

		// A null result means the lists are not loaded yet: the adapter stays empty and the page
		// shows its reloading state.
		if (lists == null) {
			mPageLayout.setReloading(true);
		} else {
			for (ListInfo mod : lists) {
				boolean selected = false;
				// Example: with a saved id "7", only the list whose getId equals "7" is added
				// checked; an id matching nothing leaves all rows unchecked.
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

	/**
	 * Pairs a list with its radio state, kept in the adapter so the choice survives view
	 * recycling.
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

	public void populateRow(View row, final SelectedListInfo list,
			final int position) {
		TextView text = (TextView) row.findViewById(R.id.title);
		text.setText(list.getListInfo().getTitle());

		View touchArea = row.findViewById(R.id.list_item_touch_area);
		if (touchArea != null) {
			ListClickListener listener = new ListClickListener(this, list);

			// add custom listener to the row for tap to edit
			touchArea.setOnClickListener(listener);

			// add custom listener to the row for long press
			touchArea.setOnLongClickListener(listener);
		}

		RadioButton radioButton = (RadioButton) row.findViewById(R.id.select);
		if (radioButton != null) {
			CompoundButton.OnCheckedChangeListener radioButtonListener = new RadioButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					list.setSelected(isChecked);
					if (isChecked) {
						// if we're checked, make sure the others aren't
						for (int ii = 0; ii < mAdapter.getCount(); ii++) {
							SelectedListInfo item = mAdapter.getItem(ii);
							// equals is not overridden here, so this compares identity and skips
							// only the row just checked.
							if (!item.equals(list)) {
								item.setSelected(false);
							}
						}
						mAdapter.notifyDataSetChanged();
					}
				}
			};
			// The listener is attached before setChecked, so restoring a recycled row's check runs
			// it for this row's list and clears the others.
			radioButton.setOnCheckedChangeListener(radioButtonListener);
			radioButton.setChecked(list.getSelected());
		}

		View grabber = row.findViewById(R.id.grab_handle);
		if (grabber != null) {
			// Only the row at mMovePosition shows the picked-up background during a move; every
			// other row is reset to transparent.
			if (mMovePosition == position && mIsSelected) {
				row.setBackgroundResource(R.drawable.dialog_bg_selected);
			} else {
				row.setBackgroundColor(getResources().getColor(
						android.R.color.transparent));
			}
			grabber.setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean handled = false;

					// Enter or centre on key release toggles pick-up: picking up highlights the
					// row, dropping calls updateLists on the activity as an OrganizeLists and
					// clears the highlight.
					if (((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_ENTER))
							&& (event.getAction() == KeyEvent.ACTION_UP)) {
						if (mIsSelected) {
							((OrganizeLists) CoziListActivity.this).updateLists();
							row.setBackgroundColor(getResources().getColor(
									android.R.color.transparent));
						} else {
							row.setBackgroundResource(R.drawable.dialog_bg_selected);
						}
						mIsSelected = !mIsSelected;
						handled = true;
					} else if (mIsSelected && (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
							&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
						// Down moves the row one place by remove and insert; at position 2 of 5 it
						// goes to 3 and mMovePosition follows. On the last row the move ends
						// instead and updateLists is called.
						if (mAdapter.getCount() > position + 1) {
							SelectedListInfo item = mAdapter
									.getItem(position);
							mAdapter.remove(item);
							mAdapter.insert(item,
									position + 1);
							mMovePosition = position + 1;
						} else {
							((OrganizeLists) CoziListActivity.this).updateLists();
							mIsSelected = false;
							row.setBackgroundColor(getResources().getColor(android.R.color.transparent));
						}
					} else if (mIsSelected && (keyCode == KeyEvent.KEYCODE_DPAD_UP)
							&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
						// Up mirrors down; at position 0 the move ends instead.
						if (position > 0) {
							SelectedListInfo item = mAdapter
									.getItem(position);
							mAdapter.remove(item);
							mAdapter.insert(item,
									position - 1);
							mMovePosition = position - 1;
						} else {
							((OrganizeLists) CoziListActivity.this).updateLists();
							mIsSelected = false;
							row.setBackgroundColor(getResources().getColor(android.R.color.transparent));
						}
					} else if (mIsSelected
							&& (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
							&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
					    ((OrganizeLists) CoziListActivity.this).updateLists();
						// Left or right also ends the move and calls updateLists.
						mIsSelected = false;
						row.setBackgroundColor(getResources().getColor(android.R.color.transparent));
					}
					// Only Enter or centre report handled; arrow keys return false and are not
					// consumed.
					return handled;
				}
			});
		}
	}

	protected static class ListClickListener implements View.OnClickListener,
			View.OnLongClickListener {
		private SelectedListInfo mList;

		private CoziListActivity<?, ?> mActivity;

		public ListClickListener(CoziListActivity<?, ?> activity,
				SelectedListInfo list) {
			this.mList = list;
			this.mActivity = activity;
		}

		public boolean onLongClick(View v) {
			final QuickActionWindow qa = new QuickActionWindow(mActivity, v,
					false);

			qa.addEditItem(new View.OnClickListener() {
				public void onClick(View v) {
					mActivity.editList(mList.getListInfo());
					qa.delayedDismiss(200);
				}
			});

			qa.addDeleteItem(new View.OnClickListener() {
				public void onClick(View v) {
					mActivity.deleteList(mList.getListInfo());
					qa.delayedDismiss(200);
				}
			});
			qa.show();
			// Consuming the long press keeps a click from following it.
			return true;
		}

		public void onClick(View v) {
			mActivity.editList(mList.getListInfo());
		}
	}

	public void createList(String creationContext) {
		createList(mEditListClass, creationContext);
	}

	public void editList(ListInfo list) {
		Intent intent = new Intent(this, mEditListClass);
		intent.putExtra("listId", list.getId());
		// Request code 2 is never checked; onActivityResult reloads for any result, including
		// cancel.
		startActivityForResult(intent, 2);
	}

	protected void deleteList(final ListInfo list) {
		CoziAlertDialog dialog = new CoziAlertDialog(this, true);
		dialog.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {
			public void onButtonClick() {
				// Runs only on OK, reloading right after the provider delete.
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
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		setupData();
	}

	@Override
	public ResourceState.CoziDataType[] getDataTypes() {
		return new ResourceState.CoziDataType[] { mProvider.getListType() };
	}

	@Override
	public void dataUpdated() {
		setupData();
	}

	@Override
	public void checkForErrors() {
		// Failures are kept in mUpdateErrors for the dialog; nothing is shown when the list is
		// null or empty.
		mUpdateErrors = mProvider.getFailedListUpdates();
		if (mUpdateErrors != null && mUpdateErrors.size() > 0) {
			doDialogShow(DIALOG_UPDATE_ERROR_ID);
		}
	}

	@Override
	protected void updateErrorDialogDismissed() {
		mProvider.clearFailedListUpdates();
		setupData();
	}
}
