/*
 * Edits whose birthday a birthday item is for: either a household member chosen from a row of
 * member views, or a typed name when the is-member box is unchecked. mNewBratId holds the current
 * choice, null meaning a typed name, and mOriginalBratId holds the choice at dialog open.
 * closeEdit restores the original on cancel or writes the choice into mBirthDetails on commit.
 * displayBirthdayBrat redraws the read-only display and the dialog from mNewBratId, switching
 * between member views and the name field and opening or closing the keyboard.
 */
package com.cyrazo.android.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrazo.android.R;
import com.cyrazo.android.data.HouseholdProvider;
import com.cyrazo.android.model.BirthdayDetails;
import com.cyrazo.android.model.Household;
import com.cyrazo.android.model.HouseholdMember;
import com.cyrazo.android.util.ActivityUtils;

import java.util.ArrayList;
import java.util.List;

public class EditBirthdayBratDialog extends EditDialog implements View.OnClickListener {
	private String 			mOriginalBratId;
	private String 			mNewBratId;
	private Household		 mHousehold;
	private CheckBox 		mIsMemberBox;
	private TextView 		 mNonMemberDialog;
	private BirthdayDetails mBirthDetails;

	// saved state key
	private static final String STATE_ORIG_BRAT = "origBrat";
	private static final String STATE_NEW_BRAT = "newBrat";
	
	
	public EditBirthdayBratDialog(Activity activity, int dialogId, ScrollView scrollView, RelativeLayout displayViews, BirthdayDetails data ) {
		super( activity, dialogId, R.layout.edit_birthday_brat, scrollView, displayViews, data);
	    mBirthDetails = data;
	 }
	
    // Called to prepare for a newly activated dialog
    protected void onShow(View sourceView) { 
		super.onShow(sourceView);
        // The cancel baseline is taken from the current choice each time the dialog opens, so a
        // cancel reverts only this session's changes.
        mOriginalBratId = mNewBratId;
     }

	// Override dialog's show() to display the birthday brat after a short delay
	public void show() {
		super.show();
		Runnable displayRunnable = new Runnable() {
			public void run() {
				displayBirthdayBrat();
			} 
		};
		Handler handler = new Handler();
		// The brat views are drawn 300 ms after show, on the calling thread's Looper, not inside
		// show itself.
		handler.postDelayed(displayRunnable, 300);
	}
		
	protected void setupViews(int dialogViewId) {
		super.setupViews(dialogViewId);
	  
		mHousehold = HouseholdProvider.getInstance(getContext()).getHousehold();
	  
		mIsMemberBox = (CheckBox)findViewById(R.id.brat_is_household_member);
		mNonMemberDialog = (TextView) findViewById(R.id.view_whose_birthday);
	  
		mIsMemberBox.setOnClickListener(new View.OnClickListener(){
	  
			public void onClick(View view) {
				String memID = null;
					  
				// When a member is selected the id stays null, switching to typed-name mode. When
				// none is selected the typed name is matched with getClosestMemberForName; with no
				// match the id stays null, and the redraw unchecks the box again.
				if (mNewBratId == null ) {
					HouseholdMember hm = mHousehold.getClosestMemberForName(mNonMemberDialog.getText().toString().trim());
					if (hm != null) {
						memID = hm.getId();
					}
				}
				setBirthdayBratId(memID);
			}
		});
	}
						
	public void setBirthdayBratId( String bratId ) {
		// Every choice change goes through here so the views are redrawn at once.
		mNewBratId = bratId;
		displayBirthdayBrat();
	}
	
	public String getBirthdayBratId() {
		return mNewBratId;
	}

   // called to save the original brat so it can be restored on re-entry
    public Bundle onSaveInstanceState() {
        Bundle ret = super.onSaveInstanceState();
        
        ret.putString(STATE_ORIG_BRAT, mOriginalBratId);
        ret.putString(STATE_NEW_BRAT, mNewBratId);
        return ret;
    }
    
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // mNewBratId is restored before super runs and mOriginalBratId after it.
        mNewBratId = savedInstanceState.getString(STATE_NEW_BRAT);
        super.onRestoreInstanceState(savedInstanceState);
        mOriginalBratId = savedInstanceState.getString(STATE_ORIG_BRAT);
    }
	

	/**
	 * Close keyboard of a view.
	 * 
	 * @param currentView
	 */
	protected void closeKeyboard(final View currentView) {
		Log.d("CoziBaseAcitivity", "Closed soft keyboard");
		InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(currentView.getWindowToken(), 0);
	}

	/**
	 * Open keyboard.
	 * 
	 * @param currentView
	 */
	protected void openKeyboard(final View currentView) {
		InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(currentView, InputMethodManager.SHOW_IMPLICIT);
	}
	
	private void displayBirthdayBrat() {
		
		//Determine if household member is birthday brat, and display correct text boxes and spotlight.
		boolean isBirthdayMember = mNewBratId != null;
		
	  // Keeps the box in line with mNewBratId, which also undoes a user's check when no member
	  // matched.
	  mIsMemberBox.setChecked( isBirthdayMember );
	  
	  PredicateLayout displayLayout = (PredicateLayout)findDisplayViewById(R.id.birthday_brat_household_member);
	  RelativeLayout dialogLayout = (RelativeLayout)findViewById(R.id.birthday_brat_household_wrapper);
	  TextView nonMemberDisplay = (TextView) findDisplayViewById(R.id.view_birthday_brat);
	  TextView nonMemberDialog = mNonMemberDialog;
	  TextView nonMemberDialogLabel = (TextView)findViewById(R.id.label_name);
	  ViewGroup views = (ViewGroup)findViewById(R.id.birthday_brat_wrapper);
		
	  if ( isBirthdayMember ) {
		Activity context = getActivity();
		Resources resources = context.getResources();
				
		displayLayout.removeAllViews();
		views.removeAllViews();
		List<HouseholdMember> currentBirthdayBrat = new ArrayList<HouseholdMember>();
		// The read-only display gets only the selected member, while the dialog row lists
		// getMembers(false) with mNewBratId marked and this dialog as click handler, so tapping a
		// member view reaches onClick.
		currentBirthdayBrat.add(mHousehold.getMember(mNewBratId));
		ActivityUtils.addBirthdayDisplay(context, currentBirthdayBrat, resources.getColor(R.color.text_default), displayLayout, R.layout.birthday_member_large, null);
		ActivityUtils.addBirthdayDisplay(context, mHousehold.getMembers(false), mNewBratId, resources.getColor(R.color.text_default), views, R.layout.member_birthday_brat, this, true, true);
	  
	    displayLayout.setVisibility(View.VISIBLE);
	    dialogLayout.setVisibility(View.VISIBLE);
		nonMemberDisplay.setVisibility(View.GONE);
		nonMemberDialog.setVisibility(View.GONE);
		nonMemberDialogLabel.setVisibility(View.GONE);
		closeKeyboard(nonMemberDialog);
	  } else {
	    displayLayout.setVisibility(View.GONE);
	    dialogLayout.setVisibility(View.GONE);
	    // Both name views are reset from mBirthDetails, so uncommitted typed text is replaced
	    // whenever this mode is redrawn.
	    nonMemberDialog.setText(mBirthDetails.getBirthdayName());
	    nonMemberDisplay.setText(mBirthDetails.getBirthdayName());
	    nonMemberDisplay.setVisibility(View.VISIBLE);
		nonMemberDialog.setVisibility(View.VISIBLE);
		nonMemberDialogLabel.setVisibility(View.VISIBLE);
		openKeyboard(nonMemberDialog);
	  }
	}
	
	protected void closeEdit(boolean doCommit) {
	  
	  // On cancel, the original id (possibly null) is restored and mBirthDetails is left
	  // alone. Otherwise the current selection is written to mBirthDetails.
	  if (!doCommit) {
	    mNewBratId = mOriginalBratId;
	  } else {
		String newID = getBirthdayBratId();
		HouseholdMember newMember = mHousehold.getMember(newID);
		String possessive = mActivity.getResources().getString(R.string.birthday_possessive);
	    // A found member stores its id and name; otherwise the trimmed text of the name field is
	    // stored as a typed name. The possessive string from resources goes along in both cases.
	    if (newMember != null) {
	        String newName = newMember.getName();
	        mBirthDetails.setBirthdayHouseholdMemberID(newID, newName, possessive);
	    } else {
	       mBirthDetails.setBirthdayName(mNonMemberDialog.getText().toString().trim(), possessive);
	    }
	  }
	  // The parent's closeEdit runs only after the local revert or commit.
	  super.closeEdit(doCommit);
	}
	
	@Override
	public void onClick(View view) { 
		// The clicked view's tag is cast to a String and used as the member id.
		String newID = (String)view.getTag();
		setBirthdayBratId(newID);
	}
}
