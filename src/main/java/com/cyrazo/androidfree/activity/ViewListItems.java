package com.cyrazo.androidfree.activity;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.cyrazo.androidfree.CoziAndroid;
import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.data.CobrandProvider;
import com.cyrazo.androidfree.model.ListItem;
import com.cyrazo.androidfree.model.ListModel;
import com.cyrazo.androidfree.widget.ListWindow;
import com.cyrazo.androidfree.widget.ListWindowItem;
import com.cyrazo.androidfree.widget.QuickActionWindow;

/**
 * This is the base class to use for implementing any particular item listing activity.
 */
public abstract class ViewListItems<T extends ListModel<S>, S extends ListItem> extends CoziListItemsActivity<T, S> {

    /**
     * Consecutive IDs from Menu.FIRST. Subclasses adding their own items must not reuse them.
     */
    protected static final int DELETE_CHECKED_ITEM_ID = Menu.FIRST;
    protected static final int ADD_ITEM_ID = Menu.FIRST + 1;
    protected static final int REFRESH_ITEM_ID = Menu.FIRST + 2;
    protected static final int HOME_ITEM_ID = Menu.FIRST + 3;
    /**
     * Label resources are protected fields so subclasses can swap the menu text.
     */
    protected int menuAddItemId = R.string.menu_add_list_item;
    protected int menuDeleteCheckedId = R.string.menu_delete_checked;
    protected int menuRefreshId = R.string.menu_refresh;
    protected int menuHomeId = R.string.menu_home;
    protected int mMenuLayoutId = R.layout.list_window_item;

    /**
     * Options menu for list items
     * @param menu - the menu to add the items to
     *
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, DELETE_CHECKED_ITEM_ID, 0, menuDeleteCheckedId);
        menu.add(0, ADD_ITEM_ID, 0, menuAddItemId);
        menu.add(0, REFRESH_ITEM_ID, 0, menuRefreshId);
        menu.add(0, HOME_ITEM_ID, 0, menuHomeId);
        return true;
    }

    /**
     * prepare the menu options, that is disable the delete checked if no items are checked
     *
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem delete = menu.findItem(DELETE_CHECKED_ITEM_ID);
        boolean deleteEnabled = false;
        // Delete Checked is enabled only when at least one item's model is completed. An empty or
        // null adapter leaves it disabled.
        if (mAdapter != null && mAdapter.getCount() > 0) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                S model = mAdapter.getItem(i).getModel();
                if (model.isCompleted()) {
                    deleteEnabled = true;
                    break;
                }
            }
        }
        delete.setEnabled(deleteEnabled);

        MenuItem addItem = menu.findItem(ADD_ITEM_ID);
        // With no current list, the add item becomes "create new list", matching the ADD_ITEM_ID
        // branch in onMenuItemSelected.
        if (mList == null) {
            addItem.setTitle(R.string.menu_create_new_list);
        } else {
            addItem.setTitle(menuAddItemId);
        }
        return true;
    }

    /**
     * Process the user's menu selection by calling others methods.
     * Actual user's actions are delegated to other methods.
     * @param featureId - the ID of the panel for which this selection is being processed
     * @param item - the menu item that was selected
     * @return the status of the action to determine if other processing is necessary.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean returnCode = true;
        // While the window shade is on, every selection goes to the superclass, and none of the
        // items below are handled here.
        if (mWindowShadeEnabled) {
            returnCode = super.onMenuItemSelected(featureId, item);
        } else {
            switch (item.getItemId()) {
                case (DELETE_CHECKED_ITEM_ID):
                    deleteChecked("List View");
                    break;
                case (ADD_ITEM_ID):
                    // ADD_ITEM_ID creates a list when none exists. Otherwise it opens the footer
                    // for entering an item.
                    if (mList == null) {
                        createList("No List Experience");
                    } else {
                        enableFooter();
                    }
                    break;
                case (REFRESH_ITEM_ID):
                    refreshList();
                    break;
                case (HOME_ITEM_ID):
                    Intent i = new Intent(getApplication(), CoziAndroid.class);
                    startActivity(i);
                    break;
                default:
                    returnCode = super.onMenuItemSelected(featureId, item);
            }
        }
        return returnCode;
    }

    /**
     * Populate the quick actions with any specific actions
     * @param modelWrapper
     * @param position
     * @param qa
     */
    @Override
    protected void populateQuickActions(final ModelWrapper modelWrapper, final int position, final QuickActionWindow qa) {
        // Header items get only "remove header" and other items only "make header", so the toggle
        // always fits the item's current state.
        if (modelWrapper.getModel().isHeader()) {
            qa.addRemoveHeader(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    makeHeader(modelWrapper.getModel(), ViewListItems.this, false, "List View");
                    qa.delayedDismiss(500);
                }
            });
        } else {
            qa.addMakeHeader(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    makeHeader(modelWrapper.getModel(), ViewListItems.this, true, "List View");
                    qa.delayedDismiss(500);
                }
            });
        }
        qa.addEditItem(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editItem(position);
                qa.delayedDismiss(500);
            }
        });
        qa.addDeleteItem(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteItem(modelWrapper.getModel(), position);
                qa.delayedDismiss(200);
            }
        });

    }

    /**
     * Add a menu item to the highlight menu
     * @param listWindow - the list window menu
     * @param onClickListener - the action to perform
     * @param labelId
     */

    protected void addMenuItem(ListWindow listWindow, View.OnClickListener onClickListener, View.OnKeyListener onKeyListener,
                               int labelId) {
        // Inflated against the list root for layout parameters but not attached.
        // listWindow.addItem adds it.
        ListWindowItem listItem = (ListWindowItem) getLayoutInflater().inflate(mMenuLayoutId, listWindow
                .getListItemRoot(), false);
        CobrandProvider cp = CobrandProvider.getInstance(this);
        // The gray background is used only when the cobrand asks for gray nav icons. Otherwise the
        // layout's own background is kept.
        if (cp.useGrayNavIcons()) {
            listItem.setBackgroundResource(R.drawable.menu_btn_gray);
        }
        listItem.setText(getResources().getString(labelId));
        listItem.setOnClickListener(onClickListener);
        listItem.setOnKeyListener(onKeyListener);
        listWindow.addItem(listItem);
    }

    /**
     * Add the new list and organize lists items to the highlight menu
     * @param listWindow - the list window menu
     */

    @Override
    protected void addAdditionalListWindowItems(ListWindow listWindow) {
        // The rule separates these two entries from the items added before them.
        listWindow.addOrangeRule();

        SubmenuNewClickHandler newClick = new SubmenuNewClickHandler(listWindow);
        addMenuItem(listWindow, newClick, newClick, R.string.menu_new_list);

        SubmenuOrganizeClickHandler orgClick = new SubmenuOrganizeClickHandler(listWindow);
        addMenuItem(listWindow, orgClick, orgClick, R.string.menu_organize_lists);
    }

    @Override
    protected int[] getButtonsToCobrand() {
        return new int[]{R.id.button_edit_list, R.id.button_email_list,
                R.id.plus_button, R.id.no_list_button};
    }

    @Override
    public boolean isEditActivity() {
        return false;
    }

    /**
     * This is the action to execute when the list highlight new is clicked.
     */
    protected class SubmenuNewClickHandler implements View.OnClickListener, View.OnKeyListener {
        ListWindow mListWindow;

        public SubmenuNewClickHandler(ListWindow listWindow) {
            mListWindow = listWindow;
        }

        @Override
        public void onClick(View v) {
            // The list is created first, then the window is dismissed after a short delay.
            createList("Sub Nav");
            mListWindow.delayedDismiss(200);
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean result = false;
            // Left or right on key-down closes the submenu. Other keys return false and keep their
            // default handling.
            if ((KeyEvent.KEYCODE_DPAD_LEFT == keyCode || KeyEvent.KEYCODE_DPAD_RIGHT == keyCode) && event.getAction() == KeyEvent.ACTION_DOWN) {
                mListWindow.dismiss();
                result = true;
            }

            return result;
        }

    }

    /**
     * This is the action to execute when the list highlight Organize is clicked.
     */
    protected class SubmenuOrganizeClickHandler implements View.OnClickListener, View.OnKeyListener {
        ListWindow mListWindow;

        public SubmenuOrganizeClickHandler(ListWindow listWindow) {
            mListWindow = listWindow;
        }

        public void onClick(View v) {
            organizeLists();
            mListWindow.delayedDismiss(200);
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean result = false;
            // Same key handling as SubmenuNewClickHandler: left or right closes the window, and
            // other keys pass through.
            if ((KeyEvent.KEYCODE_DPAD_LEFT == keyCode || KeyEvent.KEYCODE_DPAD_RIGHT == keyCode) && event.getAction() == KeyEvent.ACTION_DOWN) {
                mListWindow.dismiss();
                result = true;
            }

            return result;
        }

    }

}
