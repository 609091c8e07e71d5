/*
 * Edits a calendar item's attendees through one check box per entry of the household's member
 * list, where entry 0 stands for the whole household. setupViews builds the boxes and labels from
 * the same list that the later loops index, so those loops assume position i in mCheckBoxes,
 * mLabels and the member list is the same entry. Each check change ends in updateMembers, which
 * rebuilds the item's attendee set, bolds checked labels, redraws the read-only display and
 * notifies listeners. updateCheckBoxes goes the other way, setting the boxes from the model with
 * listeners detached.
 */
package com.cyrazo.android.widget;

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

import com.cyrazo.android.R;
import com.cyrazo.android.data.HouseholdProvider;
import com.cyrazo.android.model.CalendarItem;
import com.cyrazo.android.model.Household;
import com.cyrazo.android.model.HouseholdMember;
import com.cyrazo.android.util.ActivityUtils;

import java.util.ArrayList;
import java.util.List;

public class EditAttendeesDialog extends EditMembersDialog {

    public static interface AttendeesChangedListener {
        public void onAttendeesChanged();
    }

    /**
     * Called in registration order at the end of each updateMembers.
     */
    private List<AttendeesChangedListener> mAttendeesChangedListeners = new ArrayList<AttendeesChangedListener>();
    
    private Household       mHousehold;
    /**
     * Filled in onShow with the entries the model held when the dialog opened.
     */
    private List<HouseholdMember> mOriginalMembers = new ArrayList<HouseholdMember>();

    private List<CheckBox> mCheckBoxes;
    private List<TextView> mLabels;
    
    private boolean mIsBDay = false;

    private LinearLayout mAttendeesWrapper;

    public EditAttendeesDialog(Activity activity, int dialogId, ScrollView scrollView, RelativeLayout displayViews, CalendarItem calendarItem) {
            super(activity, dialogId, R.layout.edit_calendaritem_attendees, scrollView, displayViews, calendarItem);
            mIsBDay = calendarItem.isBirthday();
            // displayMembers runs only after mIsBDay is set, because it picks the label and
            // display view by that flag.
            displayMembers();
    }


    @Override
    protected void setupViews(int dialogViewId) {
        super.setupViews(dialogViewId);
        
        mAttendeesWrapper = (LinearLayout)findViewById(R.id.attendees_wrapper);
        
        // mHousehold is assigned here, so getAllMembersInSpotlightDialog and every loop over the
        // boxes depend on setupViews having run first.
        mHousehold = HouseholdProvider.getInstance(getContext()).getHousehold();
        mCheckBoxes = new ArrayList<CheckBox>();
        mLabels = new ArrayList<TextView>();
    
        ActivityUtils.addMemberCheckBoxes(getActivity(), 
                                          getAllMembersInSpotlightDialog(), 
                                          mAttendeesWrapper, 
                                          mLabels, 
                                          mCheckBoxes, 
                                          true, 
                                          false);
    }
    
    // called to restore data from a previous edit attendees session
    public void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
        
        // restore the check boxes to the model's setting (restoreInstanceState will misplace their settings)
        updateCheckBoxes();
    }

    // Called to prepare for a newly activated dialog
    protected void onShow(View sourceView) {
        // reconstruct original membership
        getOriginalMembers().clear();
        List<HouseholdMember> members = getAllMembersInSpotlightDialog();
        
        // Keeps list order; e.g. entries [household, A, B, C] with attendees A and C give original
        // members [A, C].
        for (int i = 0; i < members.size(); i++) {
            if (modelHasMember(members.get(i))) {
                getOriginalMembers().add(members.get(i));
            }
        }
        
        updateCheckBoxes();
    }

    // Show the model's selected attendees in the display views
    protected void displayMembers() {
      	PredicateLayout displayLayout;
		
      	// For birthdays the dialog label changes and the read-only attendees go into
      	// birthday_attendees instead of attendees.
      	if (mIsBDay) {
      	  ((TextView)findViewById(R.id.label_attendees)).setText(R.string.label_birthday_attendees);
      	  displayLayout = (PredicateLayout)findDisplayViewById(R.id.birthday_attendees);
      	} else {
      	  displayLayout = (PredicateLayout)findDisplayViewById(R.id.attendees);
		}
		
        List<HouseholdMember> attendees = getSelectedMembersFromModel();
              
		LinearLayout row0 = (LinearLayout)findViewById(R.id.attendees0);
		LinearLayout row1 = (LinearLayout)findViewById(R.id.attendees1);
					
		Activity context = getActivity();
		Resources resources = context.getResources();
		
		// Each target is emptied before refilling so repeated calls do not stack duplicate member
		// views.
		displayLayout.removeAllViews();
        ActivityUtils.addAttendeeDisplay(context, attendees, resources.getColor(R.color.text_default), displayLayout, R.layout.member_large, null);
		
        row0.removeAllViews();
        row1.removeAllViews();
        
		// More than three attendees are split at size/2; e.g. 5 attendees give midPoint 2, so row0
		// shows entries 0 to 1 and row1 shows 2 to 4. Three or fewer all go in row0 and row1 is
		// hidden.
		if (attendees.size() > 3) {
			row1.setVisibility(View.VISIBLE);
			int midPoint = attendees.size()/2; 
			List<HouseholdMember>  attendees0 = attendees.subList(0, midPoint);
			List<HouseholdMember>  attendees1 = attendees.subList(midPoint, attendees.size());
						
            ActivityUtils.addAttendeeDisplay(context, attendees0, resources.getColor(R.color.text_default), row0, R.layout.member_large, null);
            ActivityUtils.addAttendeeDisplay(context, attendees1, resources.getColor(R.color.text_default), row1, R.layout.member_large, null);
        } else {
            row1.setVisibility(View.GONE);
            ActivityUtils.addAttendeeDisplay(context, attendees, resources.getColor(R.color.text_default), row0, R.layout.member_large, null);
        }
    }


	// Setup click listener for all_member_checkbox
	private void setupAllMemberListener() {
		// memberCount is read once when the listener is set. The listener sets boxes 1 to
		// memberCount-1 to match box 0, then calls updateMembers; each box whose state changes
		// also fires its own listener, so updateMembers can run several times per toggle.
		final int memberCount = mHousehold.getMembers(true).size();
		
        this.getCheckBoxAt(0).setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
            	
        		for (int i=1; i< memberCount; i++) {
            		getCheckBoxAt(i).setChecked(isChecked);
            	}
        		updateMembers();
            }
        });
	}
	
    protected void setupCheckBoxListeners() {

    	// restore listener for all_member_checkbox
    	setupAllMemberListener();
    	
		// setup listener for other checkboxes
		CheckBox.OnCheckedChangeListener listener = new CheckBox.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				CheckBox checkbox = (CheckBox) getCheckBoxAt(0);
				// The all box's listener is detached while its state is set to match the member
				// boxes, so this does not cascade into setting every member box;
				// setupAllMemberListener re-attaches it.
				checkbox.setOnCheckedChangeListener(null);
				checkbox.setChecked(allMembersChecked());
				setupAllMemberListener();
				updateMembers();
			}
		};

		// Index 0 is the all box, so member listeners start at 1.
		for (int i = 1; i < getAllMembersInSpotlightDialog().size(); i++) {
			getCheckBoxAt(i).setOnCheckedChangeListener(listener);
		}
	}
	
	private boolean allMembersChecked() {
		// With only the all box in the list the loop body never runs and the result is true.
		for (int i=1; i< getAllMembersInSpotlightDialog().size(); i++) {
			if (!getCheckBoxAt(i).isChecked()) {
				return false;
			}
		}
		return true;
	}


    private boolean isAllMemberChecked() {
        return getCheckBoxAt(0).isChecked();
    }

        
    // execute when a user selects or deselects an attendee
    protected void updateMembers() {
        // The model's attendee set is cleared and rebuilt from the box states on every change.
        clearModelMembers();
        
        List<HouseholdMember> members = getAllMembersInSpotlightDialog();
        
        // When the all box is checked only entry 0, the household, is stored; otherwise box 0 is
        // unchecked, so only individually checked members are added.
        if (isAllMemberChecked()) {
            
            //only add family in the household
            addMemberToModel(members.get(0));
        } else {
            for (int i=0; i < members.size(); i++) {
                if (getCheckBoxAt(i).isChecked()) {
            
                    HouseholdMember member = members.get(i);
                    addMemberToModel(member);
                }
            }
        }
    
        // display selected members in bold font
        for (int i = 0; i < mLabels.size(); i++) {
            mLabels.get(i).setTypeface(getCheckBoxAt(i).isChecked() ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        }
        
        displayMembers();

    	for (AttendeesChangedListener listener : mAttendeesChangedListeners) {
            listener.onAttendeesChanged();
    	}
    }

    public void addAttendeesChangedListener(AttendeesChangedListener listener) {
        mAttendeesChangedListeners.add(listener);
    }
    
    protected List<CheckBox> getCheckBoxes() {
        return mCheckBoxes;
    }
    
    protected Household getHousehold() {
        return mHousehold;
    }
    
    protected List<TextView> getLabels() {
        return mLabels;
    }

    protected List<HouseholdMember> getSelectedMembersFromModel() {    
        return getCalendarItem().getAttendeeSet(mHousehold, true);
    }
    
    protected boolean modelHasMember(HouseholdMember householdMember) {
    	return getCalendarItem().hasAttendee(householdMember);
    }
    
    protected boolean modelHasAllSelected() {
        	final CalendarItem item = getCalendarItem();
    		int numberAttendees = item.getAttendeeSet(mHousehold,false).size();
    	 		
    		// the first entry is the whole household, not a single member
    		int numberHouseholdMembers = getAllMembersInSpotlightDialog().size() - 1;
    		// E.g. 4 entries (household plus 3 members) and 3 attendees give true.
    		return numberAttendees == numberHouseholdMembers;
    }
    
    protected void clearModelMembers() {
        getCalendarItem().clearAttendeeSet();
    }
    
    protected void addMemberToModel(HouseholdMember householdMember) {
        getCalendarItem().addAttendee(householdMember);
    }
    
    protected List<HouseholdMember> getOriginalMembers() {
        return mOriginalMembers;
    }
    
    protected List<HouseholdMember> getAllMembersInSpotlightDialog() {
        return getHousehold().getMembers(true);
    }

    protected void updateCheckBoxes() {
        List<HouseholdMember> householdMembers = getAllMembersInSpotlightDialog();
        // Computed once before the loop; when true, every box including index 0 is checked
        // regardless of the single-member test.
        boolean modelAllMemberIsChecked = modelHasAllSelected();
        for (int i = 0; i < householdMembers.size(); i++) {
            // Listeners are detached before setChecked so syncing from the model does not call
            // updateMembers and rewrite the model mid-loop; setupCheckBoxListeners re-attaches
            // them after the loop.
            getCheckBoxAt(i).setOnCheckedChangeListener(null);

	    // if all_member is checked then all member checked
	    boolean memberChecked = (modelAllMemberIsChecked || modelHasMember(householdMembers.get(i)));
            getCheckBoxAt(i).setChecked(memberChecked);
            
            // display as bold if selected
            TextView currentLabel = getLabels().get(i);
            currentLabel.setTypeface(getCheckBoxAt(i).isChecked() ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        }
        setupCheckBoxListeners();
    }
}
