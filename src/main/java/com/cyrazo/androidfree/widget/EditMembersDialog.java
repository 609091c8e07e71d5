/*
 * Shared base for calendar-item dialogs where household members are picked with checkboxes.
 * Subclasses supply index-aligned lists: entry i of the members, checkboxes and labels all refer
 * to the same person. They also supply access to the model's member set. updateCheckBoxes copies
 * the model into the checkboxes, and updateMembers copies the checkboxes into the model. On
 * cancel, closeEdit rebuilds the model from getOriginalMembers.
 */
package com.cyrazo.androidfree.widget;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrazo.androidfree.model.CalendarItem;
import com.cyrazo.androidfree.model.Household;
import com.cyrazo.androidfree.model.HouseholdMember;

import java.util.List;

public abstract class EditMembersDialog extends EditCalendarItemDialog {
	
	public EditMembersDialog(Activity activity, int title, int layoutId,
			ScrollView spotlightScroll, ViewGroup displayLayout,
			CalendarItem value) {
		super(activity, title, layoutId, spotlightScroll, displayLayout, value);
	}

	protected abstract void clearModelMembers();
	protected abstract void addMemberToModel(HouseholdMember member);
	protected abstract void displayMembers();
	protected abstract List<HouseholdMember> getAllMembersInSpotlightDialog();
	protected abstract List<? extends CompoundButton> getCheckBoxes();
	protected abstract List<HouseholdMember> getOriginalMembers();
	protected abstract List<HouseholdMember> getSelectedMembersFromModel();
	protected abstract Household getHousehold();
	protected abstract boolean modelHasMember(HouseholdMember member);
	protected abstract void setupCheckBoxListeners();
	protected abstract List<TextView> getLabels();

	/**
	 * Listeners are removed before each setChecked so that syncing from the model does not trigger
	 * member updates. setupCheckBoxListeners then attaches them again once every box and label
	 * matches the model.
	 */
	protected void updateCheckBoxes() {
		List<HouseholdMember> allMembers = getAllMembersInSpotlightDialog();
		int len = allMembers.size();
		for(int i = 0; i < len; i++) {
			getCheckBoxAt(i).setOnCheckedChangeListener (null);
			boolean checked = modelHasMember(allMembers.get(i));
			getCheckBoxAt(i).setChecked(checked);
			((TextView)getLabels().get(i)).setTypeface(checked ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		}		
		setupCheckBoxListeners();
	}
	
	protected CompoundButton getCheckBoxAt(int i) {
		return getCheckBoxes().get(i);
	}
	
	/**
	 * On cancel the model is emptied and refilled from the original members; then the checkboxes,
	 * labels and display are synced to it.
	 */
	@Override
	protected void closeEdit(boolean success) {
		if(!success) {
			clearModelMembers();
			List<HouseholdMember> originalMembers = getOriginalMembers();
			for(HouseholdMember member : originalMembers) {
				addMemberToModel(member);			
			}
			updateCheckBoxes();
			displayMembers();
		}
		super.closeEdit(success);
	}

	/**
	 * The model is rebuilt from scratch in member-list order. For example, with members A, B and C
	 * where only B and C are checked, the model ends up holding B and then C. Label weights are
	 * set from the checkbox at the same index.
	 */
	protected void updateMembers() {
		clearModelMembers();
		List<HouseholdMember> members = getAllMembersInSpotlightDialog();
		for(int i = 0; i < members.size(); i++) {
			if (getCheckBoxAt(i).isChecked()) {
				HouseholdMember member = members.get(i);
				addMemberToModel(member);
			}
		}
		List<TextView> labels = getLabels();
		for (int i = 0, size = labels.size(); i < size; i++) {
			labels.get(i).setTypeface(getCheckBoxAt(i).isChecked() ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		}
		displayMembers();
	}
}
