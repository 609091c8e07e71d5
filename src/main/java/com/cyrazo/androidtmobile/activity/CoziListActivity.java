/*
 * Shows the household's lists of one kind as rows, using settings a subclass provides. The user
 * can mark one row as selected with a radio button, open a list's editor, delete a list, and
 * reorder rows with the keyboard. Subclasses set the provider, editor class, row layout and
 * optional toolbar in setupVars, which onCreate runs before building views and loading data.
 * setupData rebuilds the adapter from the provider after a data change, an editor's return, a
 * delete or an error dialog closing. It carries the selected list over by id, and the selection
 * also survives process death through the saved instance state.
 */
package com.cyrazo.androidtmobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.cache.ResourceState;
import com.cyrazo.androidtmobile.data.ListProvider;
import com.cyrazo.androidtmobile.model.ListInfo;
import com.cyrazo.androidtmobile.model.ListItem;
import com.cyrazo.androidtmobile.model.ListModel;
import com.cyrazo.androidtmobile.util.ActivityUtils;
import com.cyrazo.androidtmobile.util.StringUtils;
import com.cyrazo.androidtmobile.widget.CoziAlertDialog;
import com.cyrazo.androidtmobile.widget.QuickActionWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * CoziListActivity
 * 
 * Base implementation for the organize lists of lists type of activities
 * 
 */
public abstract class CoziListActivity<T extends ListModel<S>, S extends ListItem> extends CoziBaseListActivity {
    /**
     * Bundle key under which the selected list's id is saved and later restored.
     */
    private static final String SELECTED_LIST_KEY = "selected_list_key";

    /**
     * One row per list from the provider; setupData clears and refills it in full on every
     * rebuild.
     */
    protected ArrayAdapter<SelectedListInfo> mAdapter;
    /**
     * Layout inflated for each row; the subclass sets it in setupVars, and it is read only when
     * getView runs.
     */
    protected int mRowLayoutId;
    protected ListProvider<T, S> mProvider;
    protected Class<? extends EditList<T, S>> mEditListClass;
    /**
     * Id of the list to mark selected on the next rebuild, filled from saved state or from the
     * current rows; null means no row is selected.
     */
    private String mPreviouslySelectedList = null;
    /**
     * Zero means the subclass supplies no toolbar, so the no-toolbar layout is used.
     */
    protected int mToolbarLayoutId = 0;

    /**
     * True while keyboard move mode is on; it is shared by every row, so only one row can be
     * moving at a time.
     */
    protected boolean mIsSelected = false;
    /**
     * Adapter index of the row being moved, which populateRow uses to paint that row highlighted;
     * it stays -1 until a move happens.
     */
    protected int mMovePosition = -1;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        ActivityUtils.verifyAuthentication(this, true);

        // initialize previously selected list (if saved)
        if (icicle != null && icicle.containsKey(SELECTED_LIST_KEY)) {
            mPreviouslySelectedList = icicle.getString(SELECTED_LIST_KEY);
        }

        // setupVars must run first, because setupViews reads the toolbar and row layout ids and
        // setupData reads the provider.
        setupVars();
        setupViews();
        setupTitleBar();

        // Draw data
        setupData();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the selected list in case we get killed by OS due to memory
        // conditions
        for (int ii = 0; ii < mAdapter.getCount(); ii++) {
            if (mAdapter.getItem(ii).getSelected()) {
                outState.putString(SELECTED_LIST_KEY, mAdapter.getItem(ii).getListInfo().getId());
                break;
            }
        }
    }

    /**
     * Initialize non-View objects, like Provider and Edit class
     */
    protected abstract void setupVars();

    protected void setupViews() {
        // Set content and toolbar
        if (mToolbarLayoutId != 0) {
            setContentView(R.layout.organize_lists, R.layout.organize_lists_content, mToolbarLayoutId);
        } else {
            // Use the no toolbar version which will barely allocate any space
            // for one
            setContentView(R.layout.organize_lists, R.layout.organize_lists_content);

            // No use showing an empty toolbar when there isn't one
            View toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                toolbar.setVisibility(View.GONE);
            }
        }

        // Setup adapter
        mAdapter = new ArrayAdapter<SelectedListInfo>(this, 0, new ArrayList<SelectedListInfo>()) {
            public View getView(int position, View convertView, ViewGroup parent) {
                final SelectedListInfo list = getItem(position);

                View row = convertView;
                if (row == null) {
                    row = getLayoutInflater().inflate(mRowLayoutId, parent, false);
                }
                populateRow(row, list, position);
                return row;
            }
        };
        setListAdapter(mAdapter);
        // Lets focusable children of a row, such as the radio button and grab handle, take focus
        // so their listeners receive events.
        getListView().setItemsCanFocus(true);
    }

    protected void setupData() {
        List<ListInfo> lists = mProvider.getLists();
        // When rows already exist, their current selection wins over any restored id; if none of
        // them is selected the remembered id is cleared, so nothing is reselected.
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
        // and the adapter is left empty.
        if (lists == null) {
            mPageLayout.setReloading(true);
        } else {
            // If a previous list was selected on last pause then restore its
            // selected state
            for (ListInfo mod : lists) {
                boolean selected = false;
                // Rows are matched by id; for example, a remembered id "a" with lists "a" and "b"
                // marks only the "a" row selected.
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

        // Set click handler
        View touchArea = row.findViewById(R.id.list_item_touch_area);
        // Tapping the row opens the editor, while a long press opens a quick action window.
        if (touchArea != null) {
            ListClickListener listener = new ListClickListener(this, list);
            touchArea.setOnClickListener(listener);
            touchArea.setOnLongClickListener(listener);
        }

        // Radio button marks the selected list; only one may be selected
        RadioButton radioButton = (RadioButton) row.findViewById(R.id.select);
        if (radioButton != null) {
            // The listener is attached before setChecked below, so checking a recycled row updates
            // this row's item and not the item the view showed before.
            radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    list.setSelected(isChecked);
                    if (isChecked) {
                        for (int ii = 0; ii < mAdapter.getCount(); ii++) {
                            SelectedListInfo item = mAdapter.getItem(ii);
                            // SelectedListInfo does not override equals, so this compares identity
                            // and clears every other item; notifyDataSetChanged then redraws their
                            // radio buttons unchecked.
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

        View grabber = row.findViewById(R.id.grab_handle);
        if (grabber != null) {
            // Only the row at the move position is highlighted, and only while move mode is on;
            // every other row is reset to transparent because row views are reused.
            if (mMovePosition == position && mIsSelected)
                row.setBackgroundResource(R.drawable.dialog_bg_selected);
            else
                row.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            grabber.setOnKeyListener(new View.OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean ret = false;
                    // Enter or d-pad centre on key release toggles move mode, and leaving it saves
                    // the order through updateLists and clears the highlight; this handler needs
                    // the activity to be an OrganizeLists.
                    if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
                            && event.getAction() == KeyEvent.ACTION_UP) {
                        if (mIsSelected) {
                            ((OrganizeLists) CoziListActivity.this).updateLists();
                            row.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                        } else
                            row.setBackgroundResource(R.drawable.dialog_bg_selected);
                        mIsSelected = !mIsSelected;
                        ret = true;
                    } else if (mIsSelected && keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                            && event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (mAdapter.getCount() > position + 1) {
                            SelectedListInfo currentItem = mAdapter.getItem(position);
                            mAdapter.remove(currentItem);
                            mAdapter.insert(currentItem, position + 1);
                            mMovePosition = position + 1;
                        } else {
                            ((OrganizeLists) CoziListActivity.this).updateLists();
                            mIsSelected = false;
                            row.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                        }
                    } else if (mIsSelected && keyCode == KeyEvent.KEYCODE_DPAD_UP
                            && event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (position > 0) {
                            SelectedListInfo currentItem = mAdapter.getItem(position);
                            mAdapter.remove(currentItem);
                            mAdapter.insert(currentItem, position - 1);
                            mMovePosition = position - 1;
                        } else {
                            ((OrganizeLists) CoziListActivity.this).updateLists();
                            mIsSelected = false;
                            row.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                        }
                    } else if (mIsSelected
                            && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
                            && event.getAction() == KeyEvent.ACTION_DOWN) {
                        ((OrganizeLists) CoziListActivity.this).updateLists();
                        mIsSelected = false;
                        row.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                    }
                    return ret;
                }
            });
        }
    }

    /**
     * Opens the subclass's editor class for a new list, passing the creation details along.
     */
    public void createList(String creationDetails) {
        // Open edit name page
        createList(mEditListClass, creationDetails);
    }

    /**
     * Opens the editor for an existing list by its id; any result leads to a reload in
     * onActivityResult.
     */
    public void editList(ListInfo list) {
        // Open edit name page
        Intent intent = new Intent(CoziListActivity.this, mEditListClass);
        intent.putExtra("listId", list.getId());
        startActivityForResult(intent, 2);
    }

    /**
     * Deletes only after the user confirms, then rebuilds the rows from the provider.
     */
    protected void deleteList(final ListInfo list) {
        // Display delete confirmation
        CoziAlertDialog dialog = new CoziAlertDialog(this, true);
        dialog.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {

            @Override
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

        // We can't easily determine what page we were on when an edit/new list
        // page was activated so to be safe we just
        // re-request the data.
        setupData();
    }

    @Override
    public ResourceState.CoziDataType[] getDataTypes() {
        // The single data type this screen is tied to, taken from the provider.
        return new ResourceState.CoziDataType[] { mProvider.getListType() };
    }

    @Override
    public void dataUpdated() {
        setupData();
    }

    @Override
    public void checkForErrors() {
        // The provider keeps failed list updates, and a non-empty set shows dialog 101;
        // updateErrorDialogDismissed then clears them and reloads.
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

    /**
     * Handles taps and long presses on one row's touch area: a tap opens the editor, and a long
     * press offers edit and delete.
     */
    protected static class ListClickListener implements View.OnClickListener, View.OnLongClickListener {
        private SelectedListInfo mList;
        private CoziListActivity<?, ?> mActivity;

        public ListClickListener(CoziListActivity<?, ?> activity, SelectedListInfo list) {
            mList = list;
            mActivity = activity;
        }

        @Override
        public boolean onLongClick(View v) {
            // Each quick action item runs its action first and then dismisses the window after a
            // delay.
            final QuickActionWindow qa = new QuickActionWindow(mActivity, v, false);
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
            return true;
        }

        @Override
        public void onClick(View v) {
            mActivity.editList(mList.getListInfo());
        }
    }

    /**
     * Class definition
     * 
     * Wraps a ListInfo object together with a bool indicating whether it is
     * the selected one in the list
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

        /**
         * Changes only this item; the radio listener in populateRow clears the other rows.
         */
        protected void setSelected(boolean newSelected) {
            mSelected = newSelected;
        }
    }
}
