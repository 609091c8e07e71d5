/*
 * Abstract base for screens that edit the items of one list: reordering by drag, check or uncheck
 * all, deleting checked items, turning items into headers or back, and deleting the whole list.
 * Subclasses supply the layouts, the provider, the edit class and the analytics prefix. After a
 * drop, the item is moved in the adapter, mList is rebuilt in adapter order and the order is sent
 * to the provider. mAllChecked drives both the check-all button caption and what the button does
 * next, and it is recomputed on setup and after every item check.
 */
package com.cyrazo.androidsony.activity;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.model.ListItem;
import com.cyrazo.androidsony.model.ListModel;
import com.cyrazo.androidsony.util.AnalyticsUtils;
import com.cyrazo.androidsony.widget.CoziAlertDialog;
import com.cyrazo.androidsony.widget.CoziListTextView;
import com.cyrazo.androidsony.widget.QuickActionWindow;
import com.cyrazo.androidsony.widget.TouchListView;

public abstract class OrganizeListItems<T extends ListModel<S>, S extends ListItem> extends
        CoziListItemsActivity<T, S> {
    /**
     * Menu item ids; they only need to be unique within this menu.
     */
    protected static final int DELETE_LIST_ID = 1;
    protected static final int REFRESH_ITEM_ID = 2;

    protected int menuDeleteListItemId = R.string.menu_delete_list;
    protected int menuRefreshItemId = R.string.menu_refresh;
    /**
     * True only when every adapter item is completed. It is also true for an empty list, because
     * the check loop never runs.
     */
    protected boolean mAllChecked = false;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, DELETE_LIST_ID, 0, menuDeleteListItemId);
        menu.add(0, REFRESH_ITEM_ID, 0, menuRefreshItemId);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // While mWindowShadeEnabled is set, every selection, including delete and refresh, is left
        // to the superclass.
        boolean result = true;

        if( mWindowShadeEnabled ){
            result = super.onMenuItemSelected(featureId, item);
        } else{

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

    @Override
    protected void updateListHeaderElements() {
        super.updateListHeaderElements();

        mPageLayout.setTitle(getResources().getString(R.string.header_edit_list));
    }

    @Override
    protected void setupData(String listId, String owningUserId) {
        super.setupData(listId, owningUserId);

        // The drop listener and updateCheckAllCaption read mAdapter, so they run after
        // super.setupData.
        TouchListView tlv = (TouchListView) getListView();
        TouchListView.DropListener onDrop = new TouchListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                // The item is removed first and then inserted at the target index of the shortened
                // list. For example, with from=0 and to=2 in A,B,C, the result is B,C,A.
                CoziListItemsActivity<T, S>.ModelWrapper item = mAdapter.getItem(from);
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
     * For each adapter item, sets its completed state, calls onItemChecked (which recomputes the
     * caption every time), updates the row view if it is on screen, and saves the item with the
     * provider. Row index is the position minus the first visible position; for example, position
     * 7 with the first visible at 5 maps to child 2. Off-screen rows give null and are skipped.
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
            onItemChecked();

            View row = getListView().getChildAt(i - getListView().getFirstVisiblePosition());

            if (row != null) {
                CheckBox cb = (CheckBox) row.findViewById(R.id.checkbox);
                cb.setChecked(checked);

                (((CoziListTextView) row.findViewById(R.id.textview)))
                .setItemText(item, null);
            }

            mProviderWrapper.updateListItem(item, false);
        }

    }

    @Override
    protected void onItemChecked() {
        super.onItemChecked();

        updateCheckAllCaption();
    }

    protected void updateCheckAllCaption() {
        mAllChecked = true;
        // Stops at the first item that is not completed.
        for (int i = 0; i < mAdapter.getCount(); i++) {
            S item = mAdapter.getItem(i).getModel();
            if (!item.isCompleted()) {
                mAllChecked = false;
                break;
            }
        }

        if (mAllChecked) {
            ((Button) findViewById(R.id.button_check_all)).setText(R.string.button_uncheck_all);
        } else {
            ((Button) findViewById(R.id.button_check_all)).setText(R.string.button_check_all);
        }
    }

    void updateSequence() {
        // The adapter order is the source of truth: mList is emptied and refilled in adapter
        // order, then the whole order is sent to the provider.
        mList.clearItems();

        for (int i = 0; i < mAdapter.getCount(); i++) {
            mList.addItem(mAdapter.getItem(i).getModel());
        }

        mProviderWrapper.updateListItemOrder(mList);
    }

    public void buttonDeleteChecked(View v) {
        deleteChecked("Clean Up View");
    }

    public void buttonCheckAll(View v) {
        // Toggles: when everything is checked, this unchecks all; otherwise it checks all.
        checkUncheckAll(!mAllChecked);
    }

    protected void deleteList() {
        // The list is deleted and the screen closed only from the OK handler; Cancel leaves
        // everything unchanged.
        CoziAlertDialog dialog = new CoziAlertDialog(this, true);
        dialog.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {

            @Override
            public void onButtonClick() {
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

    @Override
    protected void addListsToFrameHeader() {
        // Do nothing.
    }

    @Override
    protected void populateQuickActions(final CoziListItemsActivity<T, S>.ModelWrapper item, final int position,
            final QuickActionWindow qa) {
        // Headers get a remove-header action and other items get a make-header action; every item
        // gets a delete action. The window closes after a delay of 500 ms or 200 ms.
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
        TextView listName = (TextView) findViewById(R.id.label_list_name);
        if (listName != null) {
            String title = mList.getTitle();
            // On large screens the title gets an "Edit " prefix and a fixed text color.
            if (mPageLayout.isLargeScreenDevice()) {
                title = "Edit " + title;
                listName.setTextColor(getResources().getColor(R.color.color_0));
            }
            listName.setText(title);
        }
    }

    @Override
    protected int[] getButtonsToCobrand() {
        return new int[] { R.id.button_check_all, R.id.button_delete_checked, R.id.change_button } ;
    }

    @Override
    public boolean isEditActivity() {
        return true;
    }

}
