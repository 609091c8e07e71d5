/*
 * Abstract base for list-item screens that adds the shared options menu, per-item quick actions
 * and extra list-window entries on top of CoziListItemsActivity. The menu offers delete-checked,
 * add, refresh and home. Before it shows, delete-checked is enabled only if some item is
 * completed, and the add entry offers to create a list when none is loaded. Menu selections are
 * passed to the superclass while the window shade is enabled. The list window gets two extra
 * entries, new list and organize lists. Their handlers dismiss the window on a left/right D-pad
 * key.
 */
package com.cyrazo.androidsony.activity;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.cyrazo.androidsony.CoziAndroid;
import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.data.CobrandProvider;
import com.cyrazo.androidsony.model.ListItem;
import com.cyrazo.androidsony.model.ListModel;
import com.cyrazo.androidsony.widget.ListWindow;
import com.cyrazo.androidsony.widget.ListWindowItem;
import com.cyrazo.androidsony.widget.QuickActionWindow;

/**
 * Base class for list views.
 * 
 * This base class is designed such that the generic argument T must extend ListModel&lt;S&gt;, and argument S
 * must extend ListItem.
 * 
 * Concrete implementations will define 2 generic arguments:
 * <ul>
 * <li>T, which must define <code>ListModel&lt;S&gt;</code></li>
 * <li>S, which must define <code>ListItem</code> and be what is to appear in a list</li>
 * </ul>
 */
public abstract class ViewListItems<T extends ListModel<S>, S extends ListItem> extends CoziListItemsActivity<T, S> {

    /**
     * String ids for the menu labels, protected so subclasses can relabel entries. menuAddItemId
     * is also restored in onPrepareOptionsMenu whenever a list is loaded.
     */
    protected int menuAddItemId = R.string.menu_add_list_item;
    protected int menuDeleteCheckedId = R.string.menu_delete_checked;
    protected int menuRefreshId = R.string.menu_refresh;
    protected int menuHomeId = R.string.menu_home;

    /**
     * Layout inflated for each extra list-window entry. It must inflate to a ListWindowItem,
     * because addMenuItem casts to that type.
     */
    protected int mMenuLayoutId = R.layout.list_window_item;
    
    /**
     * Consecutive ids from Menu.FIRST. Subclasses matching them in their own handlers must keep
     * them distinct.
     */
    static final protected int DELETE_CHECKED_ITEM_ID = Menu.FIRST;
    static final protected int ADD_ITEM_ID = Menu.FIRST + 1;
    static final protected int REFRESH_ITEM_ID = Menu.FIRST + 2;
    static final protected int HOME_ITEM_ID = Menu.FIRST + 3;
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(Menu.NONE, DELETE_CHECKED_ITEM_ID, 0, menuDeleteCheckedId);
        menu.add(Menu.NONE, ADD_ITEM_ID, 0, menuAddItemId);
        menu.add(Menu.NONE, REFRESH_ITEM_ID, 0, menuRefreshId);
        menu.add(Menu.NONE, HOME_ITEM_ID, 0, menuHomeId);
        
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update enabled state of "Delete Checked" menu item
        MenuItem deleteItem = menu.findItem(ViewListItems.DELETE_CHECKED_ITEM_ID);
        boolean enableDeleteItem = false;
        // Scans items in order and stops at the first completed one. For example, with items
        // [open, done, open] the loop ends at index 1 and deletion is enabled. An empty or missing
        // adapter leaves it disabled.
        if (mAdapter != null && mAdapter.getCount() > 0) {
            int count = mAdapter.getCount();
            for (int i = 0; i < count; i++) {
                S item = mAdapter.getItem(i).getModel();
                if (item.isCompleted()) {
                    enableDeleteItem = true;
                    break;
                }
            }
        }
        deleteItem.setEnabled(enableDeleteItem);

        // Update text of "Add List Item" menu item
        MenuItem addItem = menu.findItem(ViewListItems.ADD_ITEM_ID);
        // With no list loaded, the add entry reads as "create new list", matching the createList
        // branch in onMenuItemSelected.
        if (mList == null) {
            addItem.setTitle(R.string.menu_create_new_list);
        } else {
            addItem.setTitle(menuAddItemId);
        }
        
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Starts as true so each case handled here reports the selection as consumed. Only the
        // default case asks the superclass.
        boolean parentHandled = true;
        
        // While the window shade is up, every entry, including this class's own, goes to the
        // superclass and none of the actions below run.
        if (mWindowShadeEnabled) {
            return super.onMenuItemSelected(featureId, item);
        }
        
        switch (item.getItemId()) {
            case DELETE_CHECKED_ITEM_ID:
                deleteChecked("List View");
                break;
                
            case ADD_ITEM_ID:
                if (mList == null) {
                    createList("No List Experience");
                } else {
                    // With a list loaded, "add" calls enableFooter instead of opening another
                    // screen.
                    enableFooter();
                }
                break;
                
            case REFRESH_ITEM_ID:
                refreshList();
                break;
                
            case HOME_ITEM_ID: {
                Intent intent = new Intent(getApplication(), CoziAndroid.class);
                startActivity(intent);
                break;
            }
            
            default:
                parentHandled = super.onMenuItemSelected(featureId, item);
                break;
        }
        
		return parentHandled;
    }

    @Override
    protected void populateQuickActions(CoziListItemsActivity<T, S>.ModelWrapper item, int position, final QuickActionWindow qa) {
        
        // Header items are offered "remove header" and other items "make header". Both call
        // makeHeader with the matching flag.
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

    protected void addMenuItem(ListWindow listWindow, View.OnClickListener onClickListener, View.OnKeyListener onKeyListener, int menuLabel) {
        // Inflated against the window's item root for layout parameters but not attached.
        // ListWindow.addItem attaches it.
        ListWindowItem windowItem = (ListWindowItem) getLayoutInflater().inflate(mMenuLayoutId,
                listWindow.getListItemRoot(), false);
        
        CobrandProvider cobrandProvider = CobrandProvider.getInstance(this);
        // The gray button background is used only when the cobrand asks for gray navigation icons.
        // Otherwise the layout's own background is kept.
        if (cobrandProvider.useGrayNavIcons()) {
            windowItem.setBackgroundResource(R.drawable.menu_btn_gray);
        }

        String menuLabelString = getResources().getString(menuLabel);
        windowItem.setText(menuLabelString);
        
        windowItem.setOnClickListener(onClickListener);
        windowItem.setOnKeyListener(onKeyListener);
        listWindow.addItem(windowItem);
        
    }
    
    @Override
    protected void addAdditionalListWindowItems(final ListWindow listWindow) {
        // A rule separates the base window items from the two entries added below. Each handler
        // serves as both click and key listener for its entry.
        listWindow.addOrangeRule();
        
        SubmenuNewClickHandler submenuNewClickHandler = new SubmenuNewClickHandler(listWindow);
        addMenuItem(listWindow, submenuNewClickHandler, submenuNewClickHandler, R.string.menu_new_list);

        SubmenuOrganizeClickHandler submenuOrganizeClickHandler = new SubmenuOrganizeClickHandler(listWindow);
        addMenuItem(listWindow, submenuOrganizeClickHandler, submenuOrganizeClickHandler, R.string.menu_organize_lists);
    }

    // click handler for sub menu new button
    protected class SubmenuNewClickHandler implements View.OnClickListener, View.OnKeyListener {
        ListWindow mListWindow;
        
        public SubmenuNewClickHandler(ListWindow w) {
            mListWindow = w;
        }
        
        public void onClick(View view) {
            createList("Sub Nav");
            mListWindow.delayedDismiss(200);
        }
        
        /**
         * Left or right on key-down closes the window at once. Other keys return false so normal
         * focus movement still happens.
         */
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                    || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) && event.getAction() == KeyEvent.ACTION_DOWN) {
                mListWindow.dismiss();
                return true;
            }
            return false;
        }
    }

    // click handler for sub menu reorganize button
    protected class SubmenuOrganizeClickHandler implements View.OnClickListener, View.OnKeyListener {
        ListWindow mListWindow;
        
        public SubmenuOrganizeClickHandler(ListWindow w) {
            mListWindow = w;
        }
        
        public void onClick(View view) {
            organizeLists();
            mListWindow.delayedDismiss(200);
        }
        
        /**
         * Same left/right dismissal as the new-list handler, so both entries respond to the D-pad
         * the same way.
         */
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                    || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) && event.getAction() == KeyEvent.ACTION_DOWN) {
                mListWindow.dismiss();
                return true;
            }
            return false;
        }
    }
    @Override
    protected int[] getButtonsToCobrand() {
        // View ids this screen returns to the base class for cobrand styling.
        return new int[]{R.id.button_edit_list,
                R.id.button_email_list, R.id.plus_button, R.id.no_list_button};
    }

    @Override
    public boolean isEditActivity() {
        return false;
    }
}
