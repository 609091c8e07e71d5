/*
 * Base screen for item lists. On top of CoziListItemsActivity it adds options-menu entries,
 * per-item quick actions and extra sub-navigation entries. Delete-completed is enabled only when
 * some item is completed, and "add" becomes "create list" when no list is loaded. While the window
 * shade is enabled, every menu selection goes to the base class. Quick actions toggle header
 * state, edit or delete one item. Two submenu handlers create or organize lists and close their
 * window on left or right.
 */
package com.cyrazo.androidtmobile.activity;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.cyrazo.androidtmobile.CoziAndroid;
import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.data.CobrandProvider;
import com.cyrazo.androidtmobile.model.ListItem;
import com.cyrazo.androidtmobile.model.ListModel;
import com.cyrazo.androidtmobile.widget.ListWindow;
import com.cyrazo.androidtmobile.widget.ListWindowItem;
import com.cyrazo.androidtmobile.widget.QuickActionWindow;

public abstract class ViewListItems<T extends ListModel<S>, S extends ListItem> extends
        CoziListItemsActivity<T, S> {

    // Menu IDs
    protected static final int DELETE_CHECKED_ITEM_ID = Menu.FIRST;
    /**
     * The IDs run from Menu.FIRST in order, so a subclass adding its own entries must avoid
     * Menu.FIRST through Menu.FIRST + 3.
     */
    protected static final int ADD_ITEM_ID = Menu.FIRST + 1;
    protected static final int REFRESH_ITEM_ID = Menu.FIRST + 2;
    protected static final int HOME_ITEM_ID = Menu.FIRST + 3;
    
    //Menu Strings
    protected int menuAddItemId = R.string.menu_add_list_item;
    /**
     * String resource IDs used as menu titles; they are protected and non-final, so a subclass can
     * assign its own labels.
     */
    protected int menuDeleteCheckedId = R.string.menu_delete_checked;
    protected int menuRefreshId = R.string.menu_refresh;
    protected int menuHomeId = R.string.menu_home;
    //Menu Resources
    protected int mMenuLayoutId = R.layout.list_window_item;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        menu.add(0, DELETE_CHECKED_ITEM_ID, 0, menuDeleteCheckedId);
        menu.add(0, ADD_ITEM_ID, 0, menuAddItemId);
        menu.add(0, REFRESH_ITEM_ID, 0, menuRefreshId);
        menu.add(0, HOME_ITEM_ID, 0, menuHomeId);
        
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem removeCheckedItem = menu.findItem(DELETE_CHECKED_ITEM_ID);

        boolean hasChecked = false;

        // Checks the adapter items and stops at the first completed one; an empty or absent
        // adapter leaves delete-completed disabled.
        if (mAdapter != null && mAdapter.getCount() > 0) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                S item = mAdapter.getItem(i).getModel();
                if (item.isCompleted()) {
                    hasChecked = true;
                    break;
                }
            }
        }

        removeCheckedItem.setEnabled(hasChecked);
        
        MenuItem addItem = menu.findItem(ADD_ITEM_ID);
        // Without a list the add entry reads as creating a list, matching the branch in
        // onMenuItemSelected.
        if (mList == null) {
            addItem.setTitle(R.string.menu_create_new_list);
        } else {
            addItem.setTitle(menuAddItemId);
        }

        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean handled = false;
        
        // While the window shade is up, none of these entries are handled here.
        if (mWindowShadeEnabled) {
            handled = super.onMenuItemSelected(featureId, item);
        } else {

            switch (item.getItemId()) {
            case ADD_ITEM_ID:
                // With no list, add creates one; otherwise enableFooter is called so an item can
                // be entered.
                if (mList == null) {
                    createList("No List Experience");
                } else {
                    enableFooter();
                }
                
                handled = true;
    
                break;
            case DELETE_CHECKED_ITEM_ID:
                deleteChecked("List View");
                handled = true;
                break;
            case REFRESH_ITEM_ID:
                refreshList();
                handled = true;
                break;
            case HOME_ITEM_ID:
                startActivity(new Intent(getApplication(), CoziAndroid.class));
                handled = true;
                break;
            default:
                // No match.
                handled = super.onMenuItemSelected(featureId, item);
                break;
            }
        }

        return handled;
    }

    @Override
    protected void populateQuickActions(final CoziListItemsActivity<T, S>.ModelWrapper item, final int position,
            final QuickActionWindow qa) {
        
        // A header item gets a remove-header action and any other item a make-header action, each
        // passing the matching flag to makeHeader. Edit and delete follow and act on the given
        // position.
        if (item.getModel().isHeader()) {
            qa.addRemoveHeader(new View.OnClickListener() {
                public void onClick(View v) {
                    makeHeader(item.getModel(), ViewListItems.this, false, "List View");
                    qa.delayedDismiss(500);
                }
            });
        } else {
            qa.addMakeHeader(new View.OnClickListener() {
                public void onClick(View v) {
                    makeHeader(item.getModel(), ViewListItems.this, true, "List View");
                    qa.delayedDismiss(500);
                }
            });
        }

        qa.addEditItem(new View.OnClickListener() {
            public void onClick(View v) {
                editItem(position);
                qa.delayedDismiss(500);
            }
        });
        qa.addDeleteItem(new View.OnClickListener() {
            public void onClick(View v) {
                deleteItem(item.getModel(), position);
                qa.delayedDismiss(200);
            }
        });
    }

    /**
     * Inflates one ListWindowItem against the window's item root without attaching it, so addItem
     * does the attaching. Cobrands that use gray nav icons get a gray button background.
     */
    protected void addMenuItem(ListWindow listWindow, View.OnClickListener clickListener, View.OnKeyListener keyListener, int resourceId) {
        ListWindowItem itemView = (ListWindowItem) getLayoutInflater()
                .inflate(mMenuLayoutId, listWindow.getListItemRoot(), false);
        
        CobrandProvider cobrand = CobrandProvider.getInstance(this);
        if (cobrand.useGrayNavIcons()) {
            itemView.setBackgroundResource(R.drawable.menu_btn_gray);
        }
        
        itemView.setText(getResources().getString(resourceId));
        itemView.setOnClickListener(clickListener);
        itemView.setOnKeyListener(keyListener);
        listWindow.addItem(itemView);        
    }

    @Override
    protected void addAdditionalListWindowItems(ListWindow listWindow) {
        // The rule separates these two entries from those added before them; each handler serves
        // as both the click and the key listener.
        listWindow.addOrangeRule();

        //New List
        SubmenuNewClickHandler newClickHandler = new SubmenuNewClickHandler(listWindow);
        addMenuItem(listWindow, newClickHandler, newClickHandler, R.string.menu_new_list);
        
        //Organize Lists
        SubmenuOrganizeClickHandler organizeClickHandler = new SubmenuOrganizeClickHandler(listWindow);
        addMenuItem(listWindow, organizeClickHandler, organizeClickHandler, R.string.menu_organize_lists);
    }

    @Override
    protected int[] getButtonsToCobrand() {
        return new int[] { 
                R.id.button_edit_list, 
                R.id.button_email_list,
                R.id.plus_button,
                R.id.no_list_button };
    }


    /**
     * A click creates a list and dismisses the window after a delay. Left or right on key-down
     * closes it at once, and other keys are not consumed.
     */
    protected class SubmenuNewClickHandler implements View.OnClickListener, View.OnKeyListener {

        ListWindow mListWindow;

        public SubmenuNewClickHandler(ListWindow listWindow) {
            mListWindow = listWindow;
        }

        public void onClick(View v) {
            createList("Sub Nav");
            mListWindow.delayedDismiss(200);
        }

        public boolean onKey(View v, int keyCode, KeyEvent event) {

            boolean handled = false;

            // Dismiss the window on left or right.
            if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
                    && event.getAction() == KeyEvent.ACTION_DOWN) {
                mListWindow.dismiss();
                handled = true;
            }

            return handled;
        }
    }

    /**
     * Same key handling as SubmenuNewClickHandler, but a click opens list organizing.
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

        public boolean onKey(View v, int keyCode, KeyEvent event) {

            boolean handled = false;

            // Dismiss the window on left or right.
            if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
                    && event.getAction() == KeyEvent.ACTION_DOWN) {
                mListWindow.dismiss();
                handled = true;
            }

            return handled;
        }
    }

    @Override
    public boolean isEditActivity() {
        return false;
    }
}
