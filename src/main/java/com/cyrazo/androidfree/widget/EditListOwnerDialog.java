/*
 * Lets the user pick which household member owns a list; the member id is held in mOwnerId, which
 * the accessors call listId. displayOwner draws the chosen member in both the display and dialog
 * owner views. It draws the members from getMembers(true) into mOwnerWrapper, with this dialog as
 * their click listener. A click takes the view's tag as the new id and redraws everything. onShow
 * saves the current id in mOriginalOwnerId so a cancel can revert it, and that saved id is kept in
 * the instance state bundle.
 */
package com.cyrazo.androidfree.widget;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.data.HouseholdProvider;
import com.cyrazo.androidfree.model.Household;
import com.cyrazo.androidfree.model.HouseholdMember;
import com.cyrazo.androidfree.model.Model;
import com.cyrazo.androidfree.util.ActivityUtils;

import java.util.ArrayList;
import java.util.List;

public class EditListOwnerDialog extends EditDialog implements View.OnClickListener {

	private LinearLayout mOwnerWrapper;
	private Household mHousehold;
	private String mOwnerId;
	private String mOriginalOwnerId;

	private static final String STATE_ORIG_OWNER = "origOwner";
	
	public EditListOwnerDialog(Activity context, int title,	ScrollView scrollView, RelativeLayout displayLayout, Model model) {
		super(context, title, R.layout.edit_list_owner, scrollView, displayLayout, model);
	}
	
	@Override
	protected void onShow(View v) {
		mOriginalOwnerId = mOwnerId;
	}
	
	@Override
	protected void setupViews(int layout) {
		// mOwnerWrapper and mHousehold are set here and are required by displayOwner, so setListId
		// only works after this has run.
		super.setupViews(layout);
		mOwnerWrapper = (LinearLayout)findViewById(R.id.owner_wrapper);
		HouseholdProvider membersProvider = HouseholdProvider.getInstance(getContext());
		mHousehold = membersProvider.getHousehold(getResources().getString(R.string.label_shared_list));
	}
	
	public void setListId(String listId) {
		mOwnerId = listId;
		displayOwner();
	}
	
	public String getListId() {
		return mOwnerId;
	}
	
	@Override
	public Bundle onSaveInstanceState() {
		Bundle ret = super.onSaveInstanceState();		
		
		ret.putString(STATE_ORIG_OWNER, mOriginalOwnerId);
		return ret;
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		mOriginalOwnerId = savedInstanceState.getString(STATE_ORIG_OWNER);
	}	

	/**
	 * All three containers are emptied before filling, so repeated calls replace entries instead
	 * of adding to them. The two owner views get a one-element list holding the chosen member. The
	 * wrapper gets the member list with mOwnerId passed in as well.
	 */
	private void displayOwner() {
		PredicateLayout display = (PredicateLayout)findDisplayViewById(R.id.owner);
		PredicateLayout dialog = (PredicateLayout)findViewById(R.id.owner);
		Activity ctx = getActivity();
		Resources res = ctx.getResources();
		display.removeAllViews();
		dialog.removeAllViews();
		mOwnerWrapper.removeAllViews();
		List<HouseholdMember> selectedMembers = new ArrayList<HouseholdMember>();
		selectedMembers.add(mHousehold.getMember(mOwnerId));
		ActivityUtils.addAttendeeDisplay(ctx, selectedMembers, res.getColor(R.color.text_default), display, R.layout.member_large, null);
		ActivityUtils.addAttendeeDisplay(ctx, selectedMembers, res.getColor(R.color.text_default), dialog, R.layout.member_large, null);
		ActivityUtils.addAttendeeDisplay(ctx, mHousehold.getMembers(true), mOwnerId, res.getColor(R.color.text_default), mOwnerWrapper, R.layout.member_owner, this, true);
	}
	
	@Override
	protected void closeEdit(boolean success) {
		// Revert only when a show-time id exists; if it is null, the current choice is kept on
		// cancel.
		if (!success && mOriginalOwnerId != null) {
			mOwnerId = mOriginalOwnerId;
			displayOwner();
		}
		super.closeEdit(success);
	}
	
	@Override
	public void onClick(View v) {
		// The clicked view's tag is read as the new owner id, and setListId redraws all views with
		// it.
		String listId = (String)v.getTag();
		setListId(listId);
	}
}
