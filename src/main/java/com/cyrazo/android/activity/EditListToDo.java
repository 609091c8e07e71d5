/*
 * To-do list variant of EditList that adds an owner picker; the owner is a household member whose
 * id is kept in mOwnerId and sets the title-bar colours. setupData runs the base setup first, then
 * takes the owner from saved state, the loaded list, or the first household member, and adds an
 * EditListOwnerDialog after the name dialog. updateList copies the dialog's choice into mOwnerId
 * before the base class saves, so the base change check and provider update both use it.
 */
package com.cyrazo.android.activity;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.cyrazo.android.R;
import com.cyrazo.android.data.HouseholdProvider;
import com.cyrazo.android.data.ListProvider;
import com.cyrazo.android.model.Household;
import com.cyrazo.android.model.ToDoList;
import com.cyrazo.android.model.ToDoListItem;
import com.cyrazo.android.widget.EditDialog;
import com.cyrazo.android.widget.EditListOwnerDialog;

import java.util.ArrayList;

/**
 * Class for editing a ToDo list name
 */
public class EditListToDo extends EditList<ToDoList, ToDoListItem> {
	/**
	 * Bundle key for the owner currently selected in the dialog.
	 */
	private static final String KEY_OWNER = "owner";
	private EditListOwnerDialog mOwnerDialog;
	private Household mHousehold;

	/* (non-Javadoc)
	 * @see com.cyrazo.android.activity.EditList#setupVars()
	 */
	@Override
	public void setupVars() {
		mDataProvider = ListProvider.getToDoListProvider(this);
		mViewLayout = R.layout.edit_to_do_list;
		mViewContentLayout = R.layout.edit_to_do_list_content;
		mHeaderNewText = R.string.header_new_to_do_list;
		mPosition = ListView.INVALID_POSITION;
	}

	@Override
	protected String getAnalyticsBase() {
		return "To Do";
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the dialog's current selection rather than mOwnerId, so an owner chosen but not
		// yet confirmed survives re-creation.
		outState.putString(KEY_OWNER, mOwnerDialog.getListId());
	}
	
	@Override
	protected void setupTitleBar() {
		super.setupTitleBar();	
		// onCreate calls setupTitleBar after setupData, so mHousehold and mOwnerId are already set
		// when the colours are read.
		updateTitleBarColor();
	}
	
	private void updateTitleBarColor() {

		// Both gradient colours come from the owner's member colour; the second call passes true.
		mPageLayout.setBackgroundColorGradient(mHousehold.getColorForMember(mOwnerId, getActivity())
				, mHousehold.getColorForMember(mOwnerId, getActivity(), true));
	}
	
	/* (non-Javadoc)
	 * @see com.cyrazo.android.activity.EditList#setupData()
	 */
	@Override
	protected void setupData(Bundle savedInstanceState) {
		super.setupData(savedInstanceState);
		
		mHousehold = HouseholdProvider.getInstance(this).getHousehold();
		
		// if we saved, get the data.
		if (savedInstanceState != null) {
			// Owner source in order of priority: saved state, the loaded list's owner, then the
			// first entry of getMembers(true).
			mOwnerId = savedInstanceState.getString(KEY_OWNER);
		} else if (mList != null) {
			mOwnerId = mList.getOwnerId();
		} else {
    		mOwnerId = mHousehold.getMembers(true).get(0).getId();
    	}
		
		// if the household doesn't contain the member then set it to some arbitrary member.
		if (mHousehold.getMember(mOwnerId) == null) {
			// Any owner id not found in the household falls back to the first member, so the
			// dialog and title colour always have a member.
			mOwnerId = mHousehold.getMembers(true).get(0).getId();
		}

		if (mDialogs == null) {
			mDialogs = new ArrayList<EditDialog>();
		}
		
		// Added after the base name dialog, so it normally gets index 1.
		mOwnerDialog = new EditListOwnerDialog(this, mDialogs.size(), (ScrollView) findViewById(R.id.edit_scroll), (RelativeLayout) findViewById(R.id.owner_wrapper), null);
		mOwnerDialog.setListId(mOwnerId);
		mDialogs.add(mOwnerDialog);
	}
	
	@Override
	protected String updateList() {
		// Taken from the dialog just before saving, so the base updateList sees the chosen owner.
		mOwnerId = mOwnerDialog.getListId();
		return super.updateList();
	}
	private EditListToDo getActivity() {
		return this;
	}
}
