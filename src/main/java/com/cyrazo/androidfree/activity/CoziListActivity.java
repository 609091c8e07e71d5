/*
 * Shows every list from a ListProvider as rows in an ArrayAdapter, each wrapped with a selected
 * flag, and sends taps, long-press menus and deletes to the list editor or the provider. onCreate
 * restores the id of the last selected list. Subclasses then set the provider, row layout, editor
 * class and optional toolbar in setupVars, before setupViews builds the adapter and setupData
 * fills it. setupData runs again after deletes, editor results, data updates and error dismissal,
 * so the adapter is rebuilt from the provider each time. Rows can also be reordered with the d-pad
 * through a grab handle, using mIsSelected and mMovePosition, which all rows share.
 */
package com.cyrazo.androidfree.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.cache.ResourceState;
import com.cyrazo.androidfree.data.ListProvider;
import com.cyrazo.androidfree.model.ListInfo;
import com.cyrazo.androidfree.model.ListItem;
import com.cyrazo.androidfree.model.ListModel;
import com.cyrazo.androidfree.util.ActivityUtils;
import com.cyrazo.androidfree.util.StringUtils;
import com.cyrazo.androidfree.widget.CoziAlertDialog;
import com.cyrazo.androidfree.widget.QuickActionWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * Base activity for all our list based activities (groceries, to-do's, etc).
 */
public abstract class CoziListActivity<T extends ListModel<S>, S extends ListItem> extends CoziBaseListActivity
{
    /**
     * Holds one SelectedListInfo per list, in display order; the d-pad reorder changes this order
     * directly.
     */
    protected ArrayAdapter<SelectedListInfo> mAdapter;
    /**
     * Row layout inflated for new rows; subclasses must set it in setupVars before any row is
     * drawn.
     */
    protected int mRowLayoutId;
    protected ListProvider<T, S> mProvider;

    private static final String SELECTED_LIST_KEY = "selected_list_key";
    /**
     * Editor activity used both for new lists and for existing ones; editList passes the id under
     * the extra listId.
     */
    protected Class<? extends EditList<T, S>> mEditListClass;
    /**
     * Id of the list whose radio button is checked. It is restored from saved state and matched
     * again in setupData, so the choice survives a rebuild of the adapter.
     */
    private String mPreviouslySelectedList = null;
    /**
     * Zero means no toolbar layout, in which case setupViews hides the toolbar view if the content
     * has one.
     */
    protected int mToolbarLayoutId = 0;
    /**
     * True while a row is in d-pad move mode. There is one flag for the whole list, so only one
     * row can move at a time.
     */
    protected boolean mIsSelected = false;
    /**
     * Adapter position of the row being moved, used to repaint its highlight when rows are
     * rebound; -1 before any move.
     */
    protected int mMovePosition = -1;

    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        
        // Verify the user's credentials.
        ActivityUtils.verifyAuthentication(this, true);

        // The key is present only when a row was selected at save time.
        if((icicle != null) && icicle.containsKey(SELECTED_LIST_KEY))
        {
            mPreviouslySelectedList = icicle.getString(SELECTED_LIST_KEY);
        }

        // Order matters: setupVars must set mProvider, mRowLayoutId and mToolbarLayoutId before
        // setupViews and setupData read them.
        setupVars();
        setupViews();
        setupTitleBar();
        setupData();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Save the last selected list
        for(int ii = 0; ii < mAdapter.getCount(); ii++)
        {
            if(mAdapter.getItem(ii).getSelected() == true)
            {
                outState.putString(SELECTED_LIST_KEY, mAdapter.getItem(ii).getListInfo().getId());
                break;
            }
        }
    }
    
    /**
     * Initialize data-type specific class variables
     */
    protected abstract void setupVars();

    protected void setupViews()
    {
		if(mToolbarLayoutId != 0)
		{
			setContentView(R.layout.organize_lists, R.layout.organize_lists_content, mToolbarLayoutId);
		}
		else
		{
			setContentView(R.layout.organize_lists, R.layout.organize_lists_content);
			View toolbar = findViewById(R.id.toolbar);
			if(toolbar != null)
			{
				toolbar.setVisibility(View.GONE);
			}
		}

        // Layout id 0 is passed because getView inflates mRowLayoutId itself. A recycled
        // convertView is reused but always repopulated, so its listeners and state match the new
        // position.
        mAdapter = new ArrayAdapter<SelectedListInfo>(this, 0, new ArrayList<SelectedListInfo>())
        {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent)
            {
                SelectedListInfo list = getItem(position);
                View row = convertView;
                
                if(row == null)
                {
                    row = getLayoutInflater().inflate(mRowLayoutId, parent, false);
                }
                
                populateRow(row, list, position);
                
                return row;
            }
        };

        setListAdapter(mAdapter);

        // In order for selecting of list items to work properly (selecting a radio button)
        // items on the list themselves need to be focusable
        getListView().setItemsCanFocus(true);
    }

    protected void setupData()
    {
        boolean selected;
        // A null result means the provider has no data yet, so the page shows its reloading state
        // and the adapter stays empty; an empty list just gives no rows.
        List<ListInfo> lists = mProvider.getLists();

        mAdapter.clear();
        if(lists == null)
        {
            mPageLayout.setReloading(true);
        }
        else
        {
            for(ListInfo mod : lists)
            {
                selected = false;
                // Marks the row whose id equals the remembered selection. For example, with
                // remembered id "b" and lists a, b, c, only the second row starts selected.
                if(!StringUtils.isNullOrEmpty(mPreviouslySelectedList) &&
                   (mPreviouslySelectedList.equals(mod.getId())))
                {
                    selected = true;
                }
                
                mAdapter.add(new SelectedListInfo(mod, selected));
            }
        }
        
        mAdapter.notifyDataSetChanged();
    }

    public void onAddClick(View v)
    {
    	createList("Add Button");
    }
    
    public void populateRow(final View row, final SelectedListInfo list, final int position)
    {
        TextView text = (TextView)row.findViewById(R.id.title);
        text.setText(list.getListInfo().getTitle());

        
        // The touch area is optional in the row layout; when present, a tap opens the editor and a
        // long press opens the edit/delete menu.
        View touchArea = (View)row.findViewById(R.id.list_item_touch_area);

        if(touchArea != null)
        {
            ListClickListener listener = new ListClickListener(this, list);
            touchArea.setOnClickListener(listener);
            touchArea.setOnLongClickListener(listener);
        }
        
        RadioButton radioButton = (RadioButton)row.findViewById(R.id.select);
        if(radioButton != null)
        {
            // Installed before setChecked below, so restoring the row's state may run it too; it
            // only writes back the value the row already holds.
            radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    list.setSelected(isChecked);
                    
                    // If we selected this item, then all of the other choices need to be deselected
                    if(isChecked == true)
                    {
                        // Remembered so setupData and onSaveInstanceState keep this choice. The
                        // loop then clears every other row's flag, and notifyDataSetChanged
                        // redraws their radio buttons unchecked.
                        mPreviouslySelectedList = list.getListInfo().getId();
                        SelectedListInfo item;
                        
                        for(int ii = 0; ii < mAdapter.getCount(); ii++)
                        {
                            item = mAdapter.getItem(ii);
                            if(!item.equals(list))
                            {
                            	item.setSelected(false);
                            }
                        }
                        
                        mAdapter.notifyDataSetChanged();
                    }
                }
            });
            radioButton.setChecked(list.getSelected());
        }

        /* Handler for reordering list elements using a d-pad */
        View grabber = (View)row.findViewById(R.id.grab_handle);
        if(grabber != null)
        {
        	// Rows are recycled, so the highlight is set on every bind; only the row at
        	// mMovePosition gets it, and only while move mode is on.
        	if(mMovePosition == position && mIsSelected)
        	{
        		row.setBackgroundResource(R.drawable.dialog_bg_selected);
        	}
        	else
        	{
        		row.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        	}

            grabber.setOnKeyListener(new View.OnKeyListener(){
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    boolean result = false;
                    SelectedListInfo item;
 
            		// Center or Enter, on key release, toggles move mode. Entering it highlights
            		// this row; leaving it calls updateLists on OrganizeLists and clears the
            		// highlight.
            		if((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) &&
            		   (event.getAction() == KeyEvent.ACTION_UP))
            		{
            			if(mIsSelected == true)
            			{
            				((OrganizeLists) CoziListActivity.this).updateLists();
            				row.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            			}
            			else
            			{
            				row.setBackgroundResource(R.drawable.dialog_bg_selected);
            			}

            			mIsSelected = !mIsSelected;
            			result = true;
            		}
            		else if((mIsSelected == true) &&
                 		    (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) &&
                		    (event.getAction() == KeyEvent.ACTION_DOWN))
                    {
            			// Moving down: while another row follows, the item is removed and
            			// reinserted one place lower, so position 2 of 5 goes to 3. On the last
            			// row the move ends instead, with updateLists and move mode off.
            			if(mAdapter.getCount() > (position + 1))
            			{
            				item = mAdapter.getItem(position);
            				mAdapter.remove(item);
            				mAdapter.insert(item, position + 1);
            				mMovePosition = position + 1;
            			}
            			else
            			{
            				((OrganizeLists) CoziListActivity.this).updateLists();
            				mIsSelected = false;
            				row.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            			}
                    }
            		else if((mIsSelected == true) &&
                		    (keyCode == KeyEvent.KEYCODE_DPAD_UP) &&
                		    (event.getAction() == KeyEvent.ACTION_DOWN))
                    {
            			// Moving up mirrors moving down; at position 0 the move ends instead.
            			if(position > 0)
            			{
            				item = mAdapter.getItem(position);
            				mAdapter.remove(item);
            				mAdapter.insert(item, position - 1);
            				mMovePosition = position - 1;
            			}
            			else
            			{
            				((OrganizeLists) CoziListActivity.this).updateLists();
            				mIsSelected = false;
            				row.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            			}
                    }
            		else if((mIsSelected == true) &&
                		    (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) &&
                		    (event.getAction() == KeyEvent.ACTION_DOWN))
                    {
        				((OrganizeLists) CoziListActivity.this).updateLists();
        				// Left or right ends move mode without moving the row, after updateLists
        				// has been called.
        				mIsSelected = false;
        				row.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                    }
                    
                    // Only the Center/Enter release is reported as handled; the arrow branches
                    // return false.
                    return(result);
                }
            });
        }
    }
    
    /**
     * Pairs a ListInfo with the radio-button state of its row. The flag is kept here rather than
     * in the view, because row views are recycled across positions.
     */
    protected static class SelectedListInfo
    {
        private ListInfo mListInfo;
        private boolean mSelected;

        protected SelectedListInfo(ListInfo listInfo, boolean selected)
        {
            mListInfo = listInfo;
            mSelected = selected;
        }

        protected ListInfo getListInfo()
        {
            return(mListInfo);
        }

        protected boolean getSelected()
        {
            return(mSelected);
        }
        
        protected void setSelected(boolean newSelected)
        {
            mSelected = newSelected;
        }
    }

    /**
     * One instance per bound row; a tap and a long press both act on the list the row showed when
     * it was bound.
     */
    protected static class ListClickListener implements View.OnClickListener, View.OnLongClickListener
    {
        private SelectedListInfo mList;
        private CoziListActivity<?, ?> mActivity;

        public ListClickListener(CoziListActivity<?, ?> activity, SelectedListInfo list)
        {
            super();
            mList = list;
            mActivity = activity;
        }

        @Override
        public boolean onLongClick(View v)
        {
            // The quick action window offers edit and delete; each action closes the window after
            // a 200 ms delay.
            final QuickActionWindow qa = new QuickActionWindow(mActivity, v, false);
            qa.addEditItem(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    mActivity.editList(mList.getListInfo());
                    qa.delayedDismiss(200);
                }
            });

            qa.addDeleteItem(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    mActivity.deleteList(mList.getListInfo());
                    qa.delayedDismiss(200);
                }
            });

            qa.show();

            // Returning true consumes the long press, so no tap follows it.
            return(true);
        }

        @Override
        public void onClick(View v)
        {
            mActivity.editList(mList.getListInfo());
        }
    }

    public void createList(String creationContext)
    {
        // Hands the editor class to the base createList; the context string is passed through, for
        // example "Add Button" from onAddClick.
        createList(mEditListClass, creationContext);
    }

    public void editList(ListInfo list)
    {
        Intent intent = new Intent(this, mEditListClass);
        intent.putExtra("listId", list.getId());
        // Request code 2 gets no special handling: onActivityResult reloads the lists for any
        // result.
        startActivityForResult(intent, 2);
    }
    
    protected void deleteList(final ListInfo list)
    {
        // Nothing is deleted until the user confirms; the OK handler deletes through the provider
        // and then rebuilds the adapter.
        CoziAlertDialog dialog = new CoziAlertDialog(this, true);

        dialog.setOkHandler(new CoziAlertDialog.AlertButtonHandler(){
            @Override
            public void onButtonClick()
            {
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
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        // Reloads after any returned activity, whatever the request or result code, so edits
        // appear at once.
        setupData();
    }

    @Override
    public ResourceState.CoziDataType[] getDataTypes()
    {
        // Reports the provider's list type as the only data type this screen uses.
        return(new ResourceState.CoziDataType[]{mProvider.getListType()});
    }

    @Override
    public void dataUpdated()
    {
        setupData();
    }
    
    @Override
    public void checkForErrors()
    {
        // Failed updates are kept in mUpdateErrors, and dialog 101 is shown only when at least one
        // exists.
        mUpdateErrors = mProvider.getFailedListUpdates();
        if((mUpdateErrors != null) && (mUpdateErrors.size() > 0))
        {
        	doDialogShow(101);
        }
    }
    
    @Override
    protected void updateErrorDialogDismissed()
    {
        // Failures are cleared once the user has dismissed the dialog, then the lists are
        // reloaded.
        mProvider.clearFailedListUpdates();
        setupData();
    }
}
