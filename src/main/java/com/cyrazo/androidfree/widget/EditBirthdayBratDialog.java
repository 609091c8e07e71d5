package com.cyrazo.androidfree.widget;

import android.app.Activity;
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

import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.data.HouseholdProvider;
import com.cyrazo.androidfree.model.BirthdayDetails;
import com.cyrazo.androidfree.model.Household;
import com.cyrazo.androidfree.model.HouseholdMember;
import com.cyrazo.androidfree.util.ActivityUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Inline edit view for selecting birthday brat
 */
public class EditBirthdayBratDialog extends EditDialog implements View.OnClickListener
{
	/**
	 * Bundle key for the selection at the time the dialog was shown, so a cancel after recreation
	 * can still revert.
	 */
	private static final String STATE_ORIG_BRAT = "origBrat";
	
	private BirthdayDetails mBirthDetails;
    private String mNewBratId;

    private String mOriginalBratId;
    
    private Household mHousehold;
    private CheckBox mIsMemberBox;
    private TextView mNonMemberDialog;
    
    
    public EditBirthdayBratDialog(Activity activity,  int dialogId, ScrollView scrollView, RelativeLayout displayViews, BirthdayDetails birthDetails)
    {
        super(activity, dialogId, R.layout.edit_birthday_brat, scrollView, displayViews, birthDetails);
        mBirthDetails = birthDetails;
    }

    protected void onShow(View source)
    {
        super.onShow(source);
        // Snapshot so closeEdit(false) can restore the selection that was there when the dialog
        // opened.
        mOriginalBratId = mNewBratId;
    }

    public void show() { 
    	super.show();
    	Runnable r = new Runnable() {
			public void run() {
				displayBirthdayBrat();
			}	    		
    	};
    	
    	Handler h = new Handler();
    	// Handler is bound to the calling thread's Looper, and the display is refreshed 300 ms
    	// after showing.
    	h.postDelayed(r, 300);
    }
    
    @Override
    protected void setupViews(int layoutId)
    {
        super.setupViews(layoutId); // The base class sets up its views first
        
        //  Do things specific to this class    
        mHousehold = HouseholdProvider.getInstance(this.getContext()).getHousehold();
        mIsMemberBox = (CheckBox) findViewById(R.id.brat_is_household_member);
        mNonMemberDialog = (TextView) findViewById(R.id.view_whose_birthday);
        
        mIsMemberBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// If a member is already selected, the click clears the selection and switches to
				// name entry.
				String newBratId = null;
				
				// If no member is selected, pick the member closest to the entered name
				if (mNewBratId == null)
				{
					// If nothing is selected, the member whose name is closest to the typed text
					// is picked; with no match the id stays null and name entry stays shown.
					HouseholdMember m = mHousehold.getClosestMemberForName(mNonMemberDialog.getText().toString().trim());
					if (m != null) {
						newBratId = m.getId();
					}
				}
				
				setBirthdayBratId(newBratId);
			}
		});
        
    }
    
    public void setBirthdayBratId(String id) {
    	mNewBratId = id;
    	displayBirthdayBrat();
    }
    
    public String getBirthdayBratId() { return mNewBratId; }
    
	@Override
	public Bundle onSaveInstanceState() {
		Bundle ret = super.onSaveInstanceState();
		
		ret.putString(STATE_ORIG_BRAT, mOriginalBratId);
		
		return ret;
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		mOriginalBratId = savedInstanceState.getString(STATE_ORIG_BRAT);
	}

    /** 
     * close the software keyboard
     * @param view a view or fragment in context on the current activity
     */
    protected void closeKeyboard(View view)
    {
        Log.d("CoziBaseAcitivity", "Closed soft keyboard");
        InputMethodManager mgr = (InputMethodManager)mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
    
    /**
     * open the software keyboard
     * @param view a view or fragment in context on the current activity
     */
    protected void openKeyboard(View view)
    {
        InputMethodManager mgr = (InputMethodManager)mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        mgr.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT );
    }
    
    //need to display either the selected household member as the bratty sibling or the manual name entry view
    private void displayBirthdayBrat()
    {
        // A non-null id means member mode; null means a free-text name.
        boolean isMember = (mNewBratId != null);
        
        mIsMemberBox.setChecked(isMember);

    	// Panel which shows HH member when someone is selected
        PredicateLayout displayLayout = (PredicateLayout) findDisplayViewById(R.id.birthday_brat_household_member);
        RelativeLayout dialogLayout = (RelativeLayout) findViewById(R.id.birthday_brat_household_wrapper);
        
        // Panel which shows name when a non member is selected
        TextView nonMemberDisplay = (TextView) findDisplayViewById(R.id.view_birthday_brat);
        TextView nonMemberDialogLabel = (TextView) findViewById(R.id.label_name);
        
		ViewGroup views = (ViewGroup) findViewById(R.id.birthday_brat_wrapper);
        
        if (isMember) {
            Activity a = getActivity();
            Resources r = a.getResources();

            // Clear to avoid duplicates
            displayLayout.removeAllViews();
            views.removeAllViews();

            // Populate the display birthday brat
            List<HouseholdMember> currentBirthdayBrat = new ArrayList<HouseholdMember>();
            currentBirthdayBrat.add(mHousehold.getMember(mNewBratId));
            ActivityUtils.addBirthdayDisplay(a, currentBirthdayBrat, r.getColor(R.color.text_default), displayLayout, R.layout.birthday_member_large, null);         

            // Populate the chooser for next time
            ActivityUtils.addBirthdayDisplay(a, mHousehold.getMembers(false), mNewBratId, r.getColor(R.color.text_default), views, R.layout.member_birthday_brat, this, true, true);

            // Reconfigure the display panels
            displayLayout.setVisibility(View.VISIBLE);
            dialogLayout.setVisibility(View.VISIBLE);
            nonMemberDisplay.setVisibility(View.GONE);
            mNonMemberDialog.setVisibility(View.GONE);
            nonMemberDialogLabel.setVisibility(View.GONE);
            
            closeKeyboard(mNonMemberDialog);
        } else {
        	// Configure panels for use with name entry
        	displayLayout.setVisibility(View.GONE);
        	dialogLayout.setVisibility(View.GONE);
        	
            // The name field is refilled from the model on every call, so typed text not yet saved
            // is replaced.
            mNonMemberDialog.setText(mBirthDetails.getBirthdayName());
            nonMemberDisplay.setText(mBirthDetails.getBirthdayName());
            nonMemberDisplay.setVisibility(View.VISIBLE);
            mNonMemberDialog.setVisibility(View.VISIBLE);
            nonMemberDialogLabel.setVisibility(View.VISIBLE);

            openKeyboard(mNonMemberDialog);
        }
        
    }    

    @Override
    protected void closeEdit(boolean save)
    {
        if (!save) {
        	mNewBratId = mOriginalBratId;
        } else {
            // Populate the model
            String newID = getBirthdayBratId();
            HouseholdMember newMember = mHousehold.getMember(newID);
            
            String possessive = mActivity.getResources().getString(R.string.birthday_possessive);
            // The id wins when it resolves to a household member; otherwise the trimmed typed name
            // is stored.
            if (newMember != null) {
            	String newName = newMember.getName();
            	mBirthDetails.setBirthdayHouseholdMemberID(newID, newName, possessive);
            } else {
            	mBirthDetails.setBirthdayName(mNonMemberDialog.getText().toString().trim(), possessive);	// Get rid of white space if there is any
            }
        }
        

        // Called last so the model is updated before the base class finishes closing.
        super.closeEdit(save);
    }

    /* Select a birthday brat; the clicked view's tag holds the household member id */
	@Override
	public void onClick(View v) {
		// The tag must be a String member id; any other type throws ClassCastException.
		setBirthdayBratId((String) v.getTag());
	}


}
