/*
 * Adds options-menu, quick-action and list-window submenu behavior shared by list-item screens
 * over generic list models. The options menu holds four fixed entries whose handling is skipped
 * while the window shade is enabled, and the delete-checked entry is enabled only when some item
 * is completed. Quick actions on an item toggle its header state, edit it or delete it by
 * position. The list window gets a rule plus new-list and organize-lists entries, each driven by
 * one handler object that serves both clicks and key presses.
 */
package com.cyrazo.android.activity;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.cyrazo.android.CoziAndroid;
import com.cyrazo.android.R;
import com.cyrazo.android.data.CobrandProvider;
import com.cyrazo.android.model.ListItem;
import com.cyrazo.android.model.ListModel;
import com.cyrazo.android.widget.ListWindow;
import com.cyrazo.android.widget.ListWindowItem;
import com.cyrazo.android.widget.QuickActionWindow;

public abstract class ViewListItems<T extends ListModel<S>,S extends ListItem>
    extends CoziListItemsActivity<T,S>
{
    /**
     * Offsets from Menu.FIRST; onCreateOptionsMenu adds them in this order and onMenuItemSelected
     * matches them, passing any other id to the base class.
     */
    protected final static int DELETE_CHECKED_ITEM_ID = Menu.FIRST;
    protected final static int ADD_ITEM_ID = Menu.FIRST + 1;
    protected final static int REFRESH_ITEM_ID = Menu.FIRST + 2;
    protected final static int HOME_ITEM_ID = Menu.FIRST + 3;
    
    /**
     * Label resources are protected fields so a subclass can change them before the menu is built.
     */
    protected int menuAddItemId = R.string.menu_add_list_item;
    protected int menuDeleteCheckedId = R.string.menu_delete_checked;
    protected int menuRefreshId = R.string.menu_refresh;
    protected int menuHomeId = R.string.menu_home;
    
    /**
     * The root of this layout must be a ListWindowItem, since addMenuItem casts the inflated view
     * to that type.
     */
    protected int mMenuLayoutId = R.layout.list_window_item;
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The base class adds its items first, so these four follow them.
        super.onCreateOptionsMenu(menu);

        menu.add(0, DELETE_CHECKED_ITEM_ID, 0, menuDeleteCheckedId);
        menu.add(0, ADD_ITEM_ID, 0, menuAddItemId);
        menu.add(0, REFRESH_ITEM_ID, 0, menuRefreshId);
        menu.add(0, HOME_ITEM_ID, 0, menuHomeId);
        
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem deleteItem = menu.findItem(DELETE_CHECKED_ITEM_ID);
        boolean enableDelete = false;
        // With no adapter or no items, delete-checked stays disabled; otherwise the scan stops at
        // the first completed item.
        if(mAdapter != null && mAdapter.getCount() > 0)
        {
            for (int i = 0; i < mAdapter.getCount(); i++)
            {
                S list = mAdapter.getItem(i).getModel();
                if(list.isCompleted()) {
                    enableDelete = true;
                    break;
                }
            }
        }
        deleteItem.setEnabled(enableDelete);
        
        MenuItem addItem = menu.findItem(ADD_ITEM_ID);
        // With no current list, the add entry is relabelled to create a list, matching the branch
        // taken when it is selected.
        if(mList == null){
            addItem.setTitle(R.string.menu_create_new_list);
        } else {
            addItem.setTitle(menuAddItemId);
        }
        return true;
    }    
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean ret;
        // While the window shade is enabled, every selection, including these four ids, goes to
        // the base class.
        if (mWindowShadeEnabled)
        {
            ret = super.onMenuItemSelected(featureId, item);
        }
        else
        {
            ret = true;
            switch (item.getItemId()) {
                case DELETE_CHECKED_ITEM_ID:
                    deleteChecked("List View");
                    break;
                case ADD_ITEM_ID:
                    // With no list, add creates one and passes "No List Experience"; otherwise it
                    // enables the footer of the current list.
                    if(mList == null){
                        createList("No List Experience");
                    } else {
                        enableFooter();
                    }
                    break;
                case REFRESH_ITEM_ID:
                    refreshList();
                    break;
                case HOME_ITEM_ID:
                    startActivity(new Intent(getApplication(), CoziAndroid.class));
                    break;
                default:
                    ret = super.onMenuItemSelected(featureId, item);
                    break;
            }
        }
        return ret;
    }

    @Override
    protected void populateQuickActions(final CoziListItemsActivity<T, S>.ModelWrapper item,
            final int position,
            final QuickActionWindow qa) {
        // Headers get a remove-header action and other items a make-header action, differing only
        // in the boolean passed to makeHeader.
        if (item.getModel().isHeader()) {
            qa.addRemoveHeader(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    makeHeader(item.getModel(), ViewListItems.this, false, "List View");
                    qa.delayedDismiss(500);
                }
            });
        } else {
            qa.addMakeHeader(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    makeHeader(item.getModel(), ViewListItems.this, true, "List View");
                    qa.delayedDismiss(500);
                }
            });
        }

        qa.addEditItem(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Position is the one passed in when the quick actions were built.
                        editItem(position);
                        qa.delayedDismiss(500);
                    }
                }
                );
        qa.addDeleteItem(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes both the model and the position captured when the quick actions were
                // built.
                deleteItem(item.getModel(), position);
                qa.delayedDismiss(200);
            }
        });
    }
    
    protected void addMenuItem(ListWindow listWindow, View.OnClickListener ocl, View.OnKeyListener okl, int labelId)
    {
        // The list window root is used only for layout parameters; the item is attached through
        // addItem below.
        ListWindowItem mi = (ListWindowItem) getLayoutInflater().inflate(
                mMenuLayoutId, listWindow.getListItemRoot(), false);
        
        CobrandProvider cobrandProvider = CobrandProvider.getInstance(this);
        if (cobrandProvider.useGrayNavIcons())
        {
            // The gray background is set only when the cobrand provider asks for gray icons;
            // otherwise the layout's background stays.
            mi.setBackgroundResource(R.drawable.menu_btn_gray); 
        }
        mi.setText(this.getResources().getString(labelId));
        mi.setOnClickListener(ocl);
        mi.setOnKeyListener(okl);
        listWindow.addItem(mi);
    }

    @Override
    protected void addAdditionalListWindowItems(ListWindow listWindow)
    {
        // Entries appear in this order: rule, new list, organize lists.
        listWindow.addOrangeRule();

        SubmenuNewClickHandler newHandler = new SubmenuNewClickHandler(listWindow);
        // One handler object serves as both the click and key listener for its entry.
        addMenuItem(listWindow, newHandler, newHandler, R.string.menu_new_list);

        SubmenuOrganizeClickHandler orgHandler =
            new SubmenuOrganizeClickHandler(listWindow);
        addMenuItem(listWindow, orgHandler, orgHandler, R.string.menu_organize_lists);
    }

    @Override
    protected int[] getButtonsToCobrand()
    {
        // Ids of the edit, email, add and no-list buttons, returned for cobranding.
        return new int[] { R.id.button_edit_list, R.id.button_email_list, R.id.plus_button, R.id.no_list_button };
    }
    
    @Override
    public boolean isEditActivity()
    {
        return false;
    }
    
    protected class SubmenuNewClickHandler
        implements View.OnClickListener, View.OnKeyListener
    {
        ListWindow mListWindow;
        
        public SubmenuNewClickHandler(ListWindow w)
        {
            mListWindow = w;
        }
        
        @Override
        public void onClick(View v) {
            // Creates the list first, then dismisses the window after a delay.
            createList("Sub Nav");
            mListWindow.delayedDismiss(200);
        }
        
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean result = false;
            // Left or right on key down dismisses the window at once; every other key and any
            // key-up return false.
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
                    keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) 
                {
                    mListWindow.dismiss();
                    result = true;
                }
            }
            return result;
        }
    }
    
    protected class SubmenuOrganizeClickHandler
        implements View.OnClickListener, View.OnKeyListener
    {
        ListWindow mListWindow;
        
        public SubmenuOrganizeClickHandler(ListWindow w)
        {
            mListWindow = w;
        }
        @Override
        public void onClick(View v) {
            // Opens list organizing, then dismisses the window after a delay.
            organizeLists();
            mListWindow.delayedDismiss(200);
        }
        
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean result = false;
            // Same rule as the new-list handler: left or right on key down closes the window and
            // consumes the event.
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
                    keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    mListWindow.dismiss();
                    result = true;
                }
            }
            return result;
        }
    }
}
