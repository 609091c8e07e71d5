package com.cyrazo.androidsony.widget;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrazo.androidsony.model.CalendarItem;
import com.cyrazo.androidsony.model.Household;
import com.cyrazo.androidsony.model.HouseholdMember;

import java.util.List;

/**
 * Base for dialogs that pick household members for a calendar item. The members list, the
 * checkboxes and the labels are parallel: index i in each refers to the same member. The checkbox
 * and label lists must be at least as long as the members list.
 */
public abstract class EditMembersDialog extends EditCalendarItemDialog{

	public EditMembersDialog(Activity activity, int layout, int dialogLayout,
			ScrollView scroller, ViewGroup displayViews,
			CalendarItem calendarItem) {
		super(activity, layout, dialogLayout, scroller, displayViews, calendarItem);
	}
	
	protected void updateCheckBoxes()
	{
		List<HouseholdMember> members = getAllMembersInSpotlightDialog();
		int numMembers = members.size();
		
		for (int i = 0; i < numMembers; i++)
		{
			// don't double-fire the listener
			getCheckBoxAt(i).setOnCheckedChangeListener(null);
			boolean isChecked = modelHasMember(members.get(i));
			getCheckBoxAt(i).setChecked(isChecked);
			
			((TextView)getLabels().get(i)).setTypeface(isChecked? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		}
		
		// Every checkbox listener was cleared above, so this must reattach all of them.
		setupCheckBoxListeners();
	}
	
    protected CompoundButton getCheckBoxAt(int index)
    {
    	return getCheckBoxes().get(index);
    }
	/**
	 * Returns all of the members in the household.  Checkboxes
	 * link members in the picker with the corresponding name in the spotlight dialog.
	 * 
	 * Note:  this method is called many times in this class, so if database reads are necessary
	 * here, this should be optimized!
	 *
	 * @return a list of all members
	 */
	protected abstract List<HouseholdMember> getAllMembersInSpotlightDialog();
	
	/**
	 * @return a list of checkbox controls matching the members in {@link #getAllMembersInSpotlightDialog()}
	 */
	protected abstract List<? extends CompoundButton> getCheckBoxes();
	
	protected abstract Household getHousehold();
	
	/**
	 * Sets up the listeners of the spotlight checkboxes
	 */
	protected abstract void setupCheckBoxListeners();
	
	/**
	 * Used to determine if {@link #updateCheckBoxes()} should check the checkbox.
	 * 
	 * @param member the member to check
	 * @return true if the model has the member
	 */
	protected abstract boolean modelHasMember(HouseholdMember member);
	
	protected abstract List<HouseholdMember> getSelectedMembersFromModel();
	/**
	 * @return the UI labels for each member
	 */
	protected abstract List<TextView> getLabels();
	
	/**
	 * Add the member to the model
	 * 
	 * @param member to add
	 */
	protected abstract void addMemberToModel(HouseholdMember member);
	
	/**
	 * @return returns the original list of members for this item
	 */
	protected abstract List<HouseholdMember> getOriginalMembers();
	
	/**
	 * Removes all members from the model
	 */
	protected abstract void clearModelMembers();
	
	/**
	 * Updates the display with the members in the model.
	 */
	protected abstract void displayMembers();
	
	/**
	 * Restores the original members when the edit is cancelled
	 */
	@Override
	protected void closeEdit(boolean saveData)
	{
		if (!saveData)
		{
			// put the model back to what it was before making the changes
			clearModelMembers();
			// Order matters: clear the model, re-add the original members, then sync the
			// checkboxes and the display from the restored model.
			for (HouseholdMember member : getOriginalMembers())
			{
				addMemberToModel(member);
			}
			updateCheckBoxes();
			displayMembers();
		}
		super.closeEdit(saveData);
	}
	
	/**
	 * Called to save the new members to the model
	 */
	protected void updateMembers()
	{
		// clear the members currently in the model
		clearModelMembers();
		
		List<HouseholdMember> members = getAllMembersInSpotlightDialog();
		// Checkbox i decides whether member i is added, which relies on the lists being parallel.
		for (int i = 0; i < members.size(); i++)
		{

			if (getCheckBoxAt(i).isChecked())
			{
				HouseholdMember member = members.get(i);
				addMemberToModel(member);
			}
		}
		
		List<TextView> labels = getLabels();
		// This loops over the labels, so there must be a checkbox for every label index.
		for (int i = 0, numMembers = labels.size(); i < numMembers; i++)
		{
			labels.get(i).setTypeface(getCheckBoxAt(i).isChecked()? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		}

		displayMembers();
	}	
}
