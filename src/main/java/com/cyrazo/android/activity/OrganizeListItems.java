/*
 * Abstract editor for the items of one list, generic over the list and item types. It adds
 * delete-list and refresh to the menu and supports drag-and-drop reordering, which rebuilds the
 * list's item order and saves it through the provider wrapper. A check-all button switches its
 * caption between check and uncheck depending on whether every item is completed. Quick actions
 * let the user make or remove a header, or delete an item. Subclasses supply the layouts, the
 * provider and the analytics name.
 */
package com.cyrazo.android.activity;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cyrazo.android.R;
import com.cyrazo.android.model.ListItem;
import com.cyrazo.android.model.ListModel;
import com.cyrazo.android.util.AnalyticsUtils;
import com.cyrazo.android.widget.CoziAlertDialog;
import com.cyrazo.android.widget.CoziListTextView;
import com.cyrazo.android.widget.QuickActionWindow;
import com.cyrazo.android.widget.TouchListView;

/**
 * The class is an abstraction of the list items editor. It essentially provides the 
 * same sort of functionality as the viewing list items, but with the following changes;
 *  
 *  - delete list and refresh menu options;
 *  - a delete button for deleting all items that are checked.
 *  - ability to "clean up" a list by making certain items headers
 *  
 */
public abstract class OrganizeListItems <T extends ListModel<S>, S extends ListItem>
    extends CoziListItemsActivity<T, S> {

    /**
     * Menu title resources; they are protected and non-final, so a subclass can change them before
     * the menu is built.
     */
    protected int menuDeleteListItemId = R.string.menu_delete_list;
    protected int menuRefreshItemId = R.string.menu_refresh;

    /**
     * True when every adapter item is completed. updateCheckAllCaption recomputes it, and
     * buttonCheckAll uses it to choose the next action.
     */
    protected boolean mAllChecked = false;

    /**
     * Menu ids start at Menu.FIRST; any other id falls to the superclass in the default branch.
     */
    protected static final int DELETE_LIST_ID = Menu.FIRST;
    protected static final int REFRESH_ITEM_ID = Menu.FIRST + 1;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        menu.add(Menu.NONE, DELETE_LIST_ID, Menu.NONE, menuDeleteListItemId);
        menu.add(Menu.NONE, REFRESH_ITEM_ID, Menu.NONE, menuRefreshItemId);

        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean result = true;

        // While the window shade is enabled, every selection, including these two ids, goes to the
        // superclass.
        if (mWindowShadeEnabled) {
            // Let the superclass handle the menu selection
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
            }
        }

        return result;
    }

    @Override
    protected void updateListHeaderElements() {
        super.updateListHeaderElements();

        mPageLayout.setTitle(getResources().getString(R.string.header_edit_list));
    }

    /**
     * After the base data setup, installs the drop listener and sets the check-all caption from
     * the loaded items.
     */
    @Override
    protected void setupData(String listId, String itemId) {
        super.setupData(listId, itemId);

        final TouchListView tlv = (TouchListView) getListView();
        TouchListView.DropListener onDrop = new TouchListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                // Moves the wrapper from 'from' to 'to' in the adapter. For example, dragging row
                // 0 to 2 shifts old rows 1 and 2 up by one. The whole order is then rewritten and
                // saved.
                CoziListItemsActivity<T, S>.ModelWrapper item = mAdapter.getItem(from);
                mAdapter.remove(item);
                mAdapter.insert(item, to);
                updateSequence();
            }
        };
        tlv.setDropListener(onDrop);

        updateCheckAllCaption();
    }

    /**
     * Nothing to do in this implementation.
     */
    @Override
    protected void setupTitleBar() {
    }

    /**
     * Sets completion on every adapter item, updates the checkbox and text of rows that currently
     * have a child view, and saves each item through the provider wrapper. When getChildAt returns
     * null, only the model and the provider are updated.
     */
    private void checkUncheckAll(boolean check) {
        if (check) {
            AnalyticsUtils.trackEvent(OrganizeListItems.this, getAnalyticsBase() + " Check All");
        } else {
            AnalyticsUtils.trackEvent(OrganizeListItems.this, getAnalyticsBase() + " Uncheck All");
        }
        for (int position = 0; position < mAdapter.getCount(); position++) {
            final S item = mAdapter.getItem(position).getModel();
            item.setCompleted(check);
            onItemChecked();
            // Adapter positions map to child views by subtracting the first visible position; with
            // first visible 5, position 7 is child 2.
            View row = getListView().getChildAt(position - getListView().getFirstVisiblePosition());
            if (row != null) {
                final CheckBox cb = (CheckBox) row.findViewById(R.id.checkbox);
                cb.setChecked(check);

                final CoziListTextView tv = (CoziListTextView) row.findViewById(R.id.textview);
                tv.setItemText(item, null);
            }
            mProviderWrapper.updateListItem(item, false);
        }
    }

    @Override
    protected void onItemChecked() {
        super.onItemChecked();
        updateCheckAllCaption();
    }

    /**
     * Stops at the first item that is not completed. An empty adapter leaves mAllChecked true, so
     * the caption reads uncheck-all.
     */
    protected void updateCheckAllCaption() {
        mAllChecked = true;
        for (int position = 0; position < mAdapter.getCount(); position++) {
            S item = mAdapter.getItem(position).getModel();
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

    /**
     * Replaces the model list's items with the adapter order, then saves that order through the
     * provider wrapper.
     */
    void updateSequence() {
        mList.clearItems();
        for (int position = 0; position < mAdapter.getCount(); position++) {
            mList.addItem(mAdapter.getItem(position).getModel());
        }
        mProviderWrapper.updateListItemOrder(mList);
    }

    /**
     * Deletes the checked items through the inherited deleteChecked, tagged with the 'Clean Up
     * View' label.
     */
    public void buttonDeleteChecked(View v) {
        deleteChecked("Clean Up View");
    }

    /**
     * When all items are checked this unchecks everything; otherwise it checks everything.
     */
    public void buttonCheckAll(View v) {
        checkUncheckAll(!mAllChecked);
    }

    /**
     * Asks for confirmation first; only the OK handler deletes the list through the provider
     * wrapper and closes the screen.
     */
    protected void deleteList() {
        final CoziAlertDialog dialog = new CoziAlertDialog(this, true);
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

    /**
     * Nothing to do in this implementation.
     */
    @Override
    protected void addListsToFrameHeader() {
    }

    /**
     * Populates the quick actions popup for the given item.
     */
    @Override
    protected void populateQuickActions(final CoziListItemsActivity<T, S>.ModelWrapper item,
            final int position, final QuickActionWindow qa) {
        // Headers get a remove-header action and other items a make-header action, and every item
        // gets a delete action. The header actions dismiss the popup after 500 ms, and delete
        // after 200 ms.
        if (item.getModel().isHeader()) {
            qa.addRemoveHeader(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    makeHeader(item.getModel(), OrganizeListItems.this, false, "Clean Up View");
                    qa.delayedDismiss(500L);
                }
            });
        } else {
            qa.addMakeHeader(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    makeHeader(item.getModel(), OrganizeListItems.this, true, "Clean Up View");
                    qa.delayedDismiss(500L);
                }
            });
        }
        qa.addDeleteItem(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteItem(item.getModel(), position);
                qa.delayedDismiss(200L);
            }
        });

    }

    @Override
    void setTitle() {
        final TextView listName = (TextView) findViewById(R.id.label_list_name);
        // Skips when the layout has no list-name label. On large screens the title is prefixed and
        // recolored, so a list titled 'Groceries' shows 'Edit Groceries'.
        if (listName != null) {
            String title = mList.getTitle();
            if (mPageLayout.isLargeScreenDevice()) {
                title = "Edit " + title;
                listName.setTextColor(getResources().getColor(R.color.color_0));
            }
            listName.setText(title);
        }
    }

    @Override
    protected int[] getButtonsToCobrand() {
        // Buttons given cobrand styling: check-all, delete-checked and change.
        return new int[] { R.id.button_check_all, R.id.button_delete_checked, R.id.change_button };
    }

    @Override
    public boolean isEditActivity() {
        return true;
    }

}
