/*
 * Lets the user pick a calendar item's attendees, with one checkbox per household member plus an
 * All checkbox at index 0, and writes each change straight into the item. setupViews builds the
 * checkboxes and labels. onShow records the current attendees and syncs the boxes from the item.
 * The checkbox listeners rebuild the attendee set, bold the chosen labels, redraw the summary rows
 * and notify AttendeesChangedListeners. Birthday items show their summary under a birthday label
 * and in a separate view.
 */
package com.cyrazo.androidfree.widget;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.data.HouseholdProvider;
import com.cyrazo.androidfree.model.CalendarItem;
import com.cyrazo.androidfree.model.Household;
import com.cyrazo.androidfree.model.HouseholdMember;
import com.cyrazo.androidfree.util.ActivityUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Inline edit view for a calendar item's attendees
 */
public class EditAttendeesDialog extends EditMembersDialog
{
    private boolean mIsBDay = false;
    private LinearLayout mAttendeesWrapper;
    private List<CheckBox> mCheckBoxes;
    private Household mHousehold;
    private List<TextView> mLabels;
    private List<AttendeesChangedListener> mAttendeesChangedListeners = new ArrayList<AttendeesChangedListener>();
    private List<HouseholdMember> mOriginalMembers = new ArrayList<HouseholdMember>();

    public EditAttendeesDialog(Activity activity,  int dialogId, ScrollView scrollView, RelativeLayout displayViews, CalendarItem calendarItem)
    {
        super(activity, dialogId, R.layout.edit_calendaritem_attendees, scrollView, displayViews, calendarItem);
        // mIsBDay must be set before displayMembers, which uses it to choose the label and the
        // target layout.
        mIsBDay = calendarItem.isBirthday();
        displayMembers();
    }

    @Override
    protected void setupViews(int layoutId)
    {
        super.setupViews(layoutId); // The base class sets up its views first
        
        //  Do things specific to this class

        mAttendeesWrapper = (LinearLayout) findViewById(R.id.attendees_wrapper);
        mHousehold = HouseholdProvider.getInstance(getContext()).getHousehold();

        // Populate the attendee list with checkboxes 
        mCheckBoxes = new ArrayList<CheckBox>();
        mLabels = new ArrayList<TextView>();
        // The checkboxes and labels are built from the member list that includes All. Code below
        // assumes that index i of mCheckBoxes, mLabels and that list all refer to the same member,
        // with index 0 being All.
        ActivityUtils.addMemberCheckBoxes(getActivity(), getAllMembersInSpotlightDialog(), mAttendeesWrapper, mLabels, mCheckBoxes, true, false);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
    	super.onRestoreInstanceState(savedInstanceState);
        // After the base class restores its state, the boxes are re-derived from the model so they
        // match the restored attendees.
        updateCheckBoxes();
    }

    protected void onShow(View source)
    {
       	// Records which members the item has when the dialog opens. Clearing first stops a
       	// repeated show from adding duplicates.
       	getOriginalMembers().clear();
       	List<HouseholdMember> members = getAllMembersInSpotlightDialog();
       	for (int i = 0; i < members.size(); i++) {
       		if (this.modelHasMember(members.get(i))) {
       			getOriginalMembers().add(members.get(i));
       		}
       	}
       	
       	updateCheckBoxes();
    }

    /* Specific to attendees dialog for calendar items */
    @Override
    protected void displayMembers()
    {
    	PredicateLayout displayLayout;

		if (mIsBDay) {
			TextView label = (TextView) findViewById(R.id.label_attendees);
			label.setText(R.string.label_birthday_attendees);
        	displayLayout = (PredicateLayout) findDisplayViewById(R.id.birthday_attendees);
        } else {
        	displayLayout = (PredicateLayout) findDisplayViewById(R.id.attendees);
        }
  
        // Attendees are read with the All member included, so an All selection shows as that
        // single entry.
        List<HouseholdMember> attendees = getSelectedMembersFromModel();

        LinearLayout row0 = (LinearLayout) findViewById(R.id.attendees0);
    	LinearLayout row1 = (LinearLayout) findViewById(R.id.attendees1);
    	
        Activity a = getActivity();
        Resources r = a.getResources();

        // Populate the attendees label

        displayLayout.removeAllViews();
        ActivityUtils.addAttendeeDisplay(a, attendees, r.getColor(R.color.text_default), displayLayout, R.layout.member_large, null);
        
        row0.removeAllViews();
        row1.removeAllViews();
        
        // Populate the top and bottom rows
        if (attendees.size() > 3) {
        	
        	row1.setVisibility(View.VISIBLE);
        	
        	// Splits more than three attendees across two rows, with any odd extra in the second
        	// row. For example, 5 attendees give midPoint 2, so row0 shows 2 and row1 shows 3.
        	// subList returns views of the attendees list, not copies.
        	int midPoint = attendees.size() / 2;
            List<HouseholdMember> attendees0 = attendees.subList(0,midPoint);
            List<HouseholdMember> attendees1 = attendees.subList(midPoint,attendees.size());

            ActivityUtils.addAttendeeDisplay(a, attendees0, r.getColor(R.color.text_default), row0, R.layout.member_large, null);
            ActivityUtils.addAttendeeDisplay(a, attendees1, r.getColor(R.color.text_default), row1, R.layout.member_large, null);
            
        } else {
        	row1.setVisibility(View.GONE);
        	ActivityUtils.addAttendeeDisplay(a, attendees, r.getColor(R.color.text_default), row0, R.layout.member_large, null);
        }
        
    }

    // Checking or unchecking "All" applies to every member checkbox
    private void setupAllMemberListener()
    {
        // The member count is fixed when the listener is installed and includes All, so the loop
        // below covers indexes 1 to count-1.
        final int memberCount = mHousehold.getMembers(true).size(); 

        getCheckBoxAt(0).setOnCheckedChangeListener(
            new CompoundButton.OnCheckedChangeListener()
            {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    for(int i=1; i< memberCount; i++)
                    {
                        // setChecked only notifies on a real change. Each change fires the member
                        // listener from setupCheckBoxListeners, which re-syncs All and calls
                        // updateMembers, so the model is rebuilt once per changed member and once
                        // more after the loop.
                        getCheckBoxAt(i).setChecked(isChecked);
                    }
                    updateMembers();
                }
             }
        );
    }
    
    // Keep the "All" checkbox in sync with the member checkboxes
    protected void setupCheckBoxListeners()
    {
        setupAllMemberListener();

        // Update the all member checkbox
        CompoundButton.OnCheckedChangeListener listener = 
            new CompoundButton.OnCheckedChangeListener()
            {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    CheckBox all = (CheckBox) getCheckBoxAt(0);
                    // All's listener is detached while its state is synced. Otherwise, unchecking
                    // one member while All is checked would set All to false and fire the bulk
                    // loop, unchecking every member. The listener is then reinstalled.
                    all.setOnCheckedChangeListener(null);
                    all.setChecked(allMembersChecked());
                    setupAllMemberListener();
                    updateMembers();
                }
            };

        // Index 0 is skipped because All has its own listener from setupAllMemberListener.
        for (int i =1; i< getAllMembersInSpotlightDialog().size(); i++)
        {
            getCheckBoxAt(i).setOnCheckedChangeListener(listener);
        }
    }
    
    private boolean allMembersChecked() {
        // Look at all the checkboxes except for 0 which is the All member
        for(int i=1; i < getAllMembersInSpotlightDialog().size(); i++) {
            if (!getCheckBoxAt(i).isChecked()) {
            	return false;
            }
        }

        return true;
    }

    private boolean isAllMemberChecked() {
    	return getCheckBoxAt(0).isChecked();
    }

    protected void updateMembers() {
        // Populate the model with the new list of persons
    	clearModelMembers();
        
        List<HouseholdMember> members = getAllMembersInSpotlightDialog();
        
        if (isAllMemberChecked()) {
        	// When All is checked, the item stores only the All member instead of each individual
        	// member.
        	this.addMemberToModel(members.get(0));
        } else {
        	// Index 0 is included in this loop but is unchecked in this branch, so only
        	// individually checked members are added.
        	for (int i = 0; i < members.size(); i++) {
        		if (getCheckBoxAt(i).isChecked()) {
        			HouseholdMember member = members.get(i);
        			this.addMemberToModel(member);
        		}
        	}
        }
        
        // Change labels to indicate which attendees have been selected (bold)
        for (int i=0; i < mLabels.size(); i++)
        {
            // Labels are bolded by the same index as the checkboxes, so both lists must stay in
            // the same order.
            mLabels.get(i).setTypeface(getCheckBoxAt(i).isChecked() ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        }
        
        //Update the display area above
        displayMembers();   // Call the local overriden version
        
        // Notify any listeners that the attendees have changed
        for(AttendeesChangedListener l: mAttendeesChangedListeners) {
        	l.onAttendeesChanged();
        }
    }
    
    public interface AttendeesChangedListener {
    	public void onAttendeesChanged();
    }
    
    public void addAttendeesChangedListener(AttendeesChangedListener l) {
    	mAttendeesChangedListeners.add(l);
    }

    protected List<CheckBox> getCheckBoxes() { return mCheckBoxes; }
    protected Household getHousehold() { return mHousehold; }
    protected List<TextView> getLabels() { return mLabels; }
    protected List<HouseholdMember> getSelectedMembersFromModel() { return getCalendarItem().getAttendeeSet(mHousehold, true); }    // True means include the "All" member in the set
    protected boolean modelHasMember(HouseholdMember householdMember) { return getCalendarItem().hasAttendee(householdMember); }
    protected boolean modelHasAllSelected() {
    	int numberAttendees = getCalendarItem().getAttendeeSet(mHousehold, false).size();	// False, to ignore the all person
    	// For example, 4 members plus All give a list of size 5, so 4 attendees other than All
    	// count as all selected.
    	int numberHouseholdMembers = getAllMembersInSpotlightDialog().size() - 1;			// Subtract one, we will not query all members;
    	return numberAttendees == numberHouseholdMembers;
    }
    
    protected void clearModelMembers() { getCalendarItem().clearAttendeeSet(); }
    protected void addMemberToModel(HouseholdMember householdMember) { getCalendarItem().addAttendee(householdMember); }
   
    /* Required for the edit base class operation */
    protected List<HouseholdMember> getOriginalMembers() { return mOriginalMembers; }
    protected List<HouseholdMember> getAllMembersInSpotlightDialog() { return getHousehold().getMembers(true); }	// True includes the "All" member
    protected void updateCheckBoxes() {
    	List<HouseholdMember> allMembers = getAllMembersInSpotlightDialog();
    	// When the model holds every member, all boxes are checked, including All; otherwise each
    	// box reflects whether that member is an attendee.
    	boolean modelAllMemberIsChecked = modelHasAllSelected();
    	
    	for (int i=0; i < allMembers.size(); i++) {
    		// The listener is detached before setChecked so that loading the model's state does
    		// not fire updateMembers and rewrite the model. setupCheckBoxListeners reattaches the
    		// listeners afterwards.
    		getCheckBoxAt(i).setOnCheckedChangeListener(null);
    		boolean memberChecked = modelAllMemberIsChecked  || this.modelHasMember(allMembers.get(i));
            getCheckBoxAt(i).setChecked(memberChecked);
    		((TextView) getLabels().get(i)).setTypeface(memberChecked ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    	}
    	
    	// Reattatch listeners
    	setupCheckBoxListeners();
    }

}
