/*
 * Lets the user pick which household member owns a list. The current owner is shown in the display
 * view and at the top of the dialog, above a selectable list of all members. Clicking a member row
 * makes it the owner at once, and each pick redraws all three areas. The owner in effect when the
 * dialog opens is remembered so a cancel can restore it, and that value is kept across
 * instance-state save and restore.
 */
package com.cyrazo.androidsony.widget;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.data.HouseholdProvider;
import com.cyrazo.androidsony.model.Household;
import com.cyrazo.androidsony.model.HouseholdMember;
import com.cyrazo.androidsony.model.Model;
import com.cyrazo.androidsony.util.ActivityUtils;

import java.util.ArrayList;
import java.util.List;

public class EditListOwnerDialog extends EditDialog implements View.OnClickListener
{
	private static final String STATE_ORIG_OWNER = "origOwner";
    
    private LinearLayout mOwnerWrapper;
    
	private String mOwnerId;  // the current owner of the list
    /**
     * Captured in onShow; it is what a cancel reverts to.
     */
    private String mOriginalOwnerId;  // to allow for canceling
	private Household mHousehold;
	
	public EditListOwnerDialog(Activity activity, int layout, ScrollView scroller,
			RelativeLayout displayViews, Model model)
	{
		super(activity, layout, R.layout.edit_list_owner, scroller, displayViews, model);
	}

	@Override
	protected void onShow(View source)
	{
		mOriginalOwnerId = mOwnerId;
	}

	@Override
	protected void setupViews(int layout)
	{
		super.setupViews(layout);
		mOwnerWrapper = (LinearLayout)findViewById(R.id.owner_wrapper);

        HouseholdProvider householdProvider = HouseholdProvider.getInstance(getContext());
		// The household lookup is keyed by the string resource label_shared_list.
		mHousehold = householdProvider.getHousehold(getResources().getString(R.string.label_shared_list));

	}
	/**
	 * The value passed here is stored as the owner id. The three owner areas are rebuilt
	 * immediately.
	 */
	public void setListId(String listId)
	{
		mOwnerId = listId;	
		displayOwner();
	}
	
	
	public String getListId()
	{
		return mOwnerId;
	}

	@Override
	public Bundle onSaveInstanceState()
	{
		Bundle state = super.onSaveInstanceState();
		// Without this, a cancel after the activity is recreated would find mOriginalOwnerId null
		// and keep the changed owner.
		state.putString(STATE_ORIG_OWNER, mOriginalOwnerId);

		return state;
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		mOriginalOwnerId = savedInstanceState.getString(STATE_ORIG_OWNER);
	}
	
	private void displayOwner()
	{
        PredicateLayout displayAttendeeLayout = (PredicateLayout)findDisplayViewById(R.id.owner);

        PredicateLayout dialogAttendeeLayout = (PredicateLayout)findViewById(R.id.owner);
        
	    Activity activity = getActivity();
	    Resources resources = activity.getResources();
	    
	    // All three containers are emptied before they are refilled, so redraws don't stack
	    // duplicate entries.
	    displayAttendeeLayout.removeAllViews();
	    dialogAttendeeLayout.removeAllViews();
	    
        mOwnerWrapper.removeAllViews();
        List<HouseholdMember> currentOwner = new ArrayList<HouseholdMember>();
        // Wrapped in a one-element list because addAttendeeDisplay takes a list of members.
        currentOwner.add(mHousehold.getMember(mOwnerId));
        // show the current owner in the display layout
        ActivityUtils.addAttendeeDisplay(activity, currentOwner, resources.getColor(R.color.text_default),
                displayAttendeeLayout, R.layout.member_large, null);
        // filling in current owner at the top of the dialog matches the view of the who field
        ActivityUtils.addAttendeeDisplay(activity, currentOwner, resources.getColor(R.color.text_default),
                dialogAttendeeLayout, R.layout.member_large, null);
        // show a list of all members to select from
        ActivityUtils.addAttendeeDisplay(activity, mHousehold.getMembers(true), mOwnerId,
                resources.getColor(R.color.text_default),
                mOwnerWrapper, R.layout.member_owner, this, true);	    
	}
	
    protected void closeEdit(boolean saveData)
    {
        // nothing to save at this point
        if (!saveData && mOriginalOwnerId != null)
        {
            mOwnerId = mOriginalOwnerId;
            displayOwner();
        }
        super.closeEdit(saveData);
    }

	@Override
	public void onClick(View v)
	{
		// The clicked row's tag is read as a String and used as the new owner id.
		setListId((String)v.getTag());
		
	}

}
