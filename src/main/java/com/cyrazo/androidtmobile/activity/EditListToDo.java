/*
 * Extends the list editor with an owner choice for to-do lists, kept in the base mOwnerId.
 * setupData picks the owner from saved state, the loaded list or the household's first member, and
 * adds an owner dialog after the base name dialog. Before each save, updateList copies the owner
 * from the dialog into mOwnerId, and the title bar is tinted with that member's colors.
 */
package com.cyrazo.androidtmobile.activity;

import android.os.Bundle;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.data.HouseholdProvider;
import com.cyrazo.androidtmobile.data.ListProvider;
import com.cyrazo.androidtmobile.model.Household;
import com.cyrazo.androidtmobile.model.HouseholdMember;
import com.cyrazo.androidtmobile.model.ToDoList;
import com.cyrazo.androidtmobile.model.ToDoListItem;
import com.cyrazo.androidtmobile.widget.EditDialog;
import com.cyrazo.androidtmobile.widget.EditListOwnerDialog;

import java.util.ArrayList;

/**
 * The to do list editing activity.  Used to edit the title and owner of the list.
 */
public class EditListToDo extends EditList<ToDoList, ToDoListItem> {

	/**
	 * Bundle key for the chosen owner's id.
	 */
	private static final String KEY_OWNER = "owner";
	private EditListOwnerDialog mOwnerDialog;
	private Household mHousehold;

    /**
     * Set up variables
     */
    @Override
    public void setupVars() {
        mDataProvider = ListProvider.getToDoListProvider(this);
        mViewLayout = R.layout.edit_to_do_list;
        mViewContentLayout = R.layout.edit_to_do_list_content;
        mHeaderNewText = R.string.header_new_to_do_list;
        mPosition = -1;		
    }

	@Override
	protected String getAnalyticsBase() {
		return "To Do";
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the owner currently picked in the dialog, which may differ from the list's stored
		// owner.
		super.onSaveInstanceState(outState);
		outState.putString(KEY_OWNER, mOwnerDialog.getListId());
	}
	
	@Override
	protected void setupTitleBar() {
		super.setupTitleBar();
		// EditList.onCreate calls this after setupData, so mHousehold and mOwnerId are already
		// set.
		updateTitleBarColor();
	}
	
	private void updateTitleBarColor() {
	    // Two colors for the gradient, both derived from the owner's member color; the second call
	    // passes true.
	    mPageLayout.setBackgroundColorGradient(mHousehold.getColorForMember(mOwnerId, getActivity()), 
                mHousehold.getColorForMember(mOwnerId, getActivity(), true));
	}

	/**
     * Extract data from the intent.
     */
    @Override
    protected void setupData(Bundle savedInstanceState) {
    	// The base runs first so mList is loaded and the name dialog holds index 0 before the
    	// owner dialog is added.
    	super.setupData(savedInstanceState);
    	mHousehold = HouseholdProvider.getInstance(this).getHousehold();
        if (savedInstanceState != null) {
        	mOwnerId = savedInstanceState.getString(KEY_OWNER);
        }
        else if (mList != null) {
        	mOwnerId = mList.getOwnerId();
        } else {
        	// A new list defaults to the first entry of getMembers(true).
        	mOwnerId = ((HouseholdMember) mHousehold.getMembers(true).get(0)).getId();
        }
        // Guards against a saved or stored owner id no longer in the household by falling back to
        // the first member.
        if (mHousehold.getMember(mOwnerId) == null) {
            mOwnerId = ((HouseholdMember) mHousehold.getMembers(true).get(0)).getId();
        }

        if (mDialogs == null) {
            mDialogs = new ArrayList<EditDialog>();
        }
        // Its index comes from the list size just before adding, so it follows the name dialog.
        mOwnerDialog = new EditListOwnerDialog(this, mDialogs.size(), 
                (ScrollView) findViewById(R.id.edit_scroll),
                (RelativeLayout) findViewById(R.id.owner_wrapper), null);
        mOwnerDialog.setListId(mOwnerId);
        mDialogs.add(mOwnerDialog);
    }
    
    @Override
    protected String updateList() {
    	// The owner must be read before the base save, which passes mOwnerId to create or update
    	// and compares it for analytics.
    	mOwnerId = mOwnerDialog.getListId();
    	return super.updateList();
    }
	
    private EditListToDo getActivity() {
        return this;
    }
}
