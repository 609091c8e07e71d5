/*
 * Abstract base for dialogs that choose household members for a calendar item, with one check box
 * per member. Subclasses supply parallel lists of members, check boxes and labels that must line
 * up by index. They also supply the operations that read and write the item's members.
 * updateMembers turns the check states into the item's member list, and updateCheckBoxes does the
 * reverse. On cancel, closeEdit rebuilds the item from the original members.
 */
package com.cyrazo.android.widget;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrazo.android.model.CalendarItem;
import com.cyrazo.android.model.Household;
import com.cyrazo.android.model.HouseholdMember;

import java.util.List;

public abstract class EditMembersDialog extends EditCalendarItemDialog {

    public EditMembersDialog(Activity parentActivity, int dlgId, int layout, ScrollView container, ViewGroup displayViews,
                             CalendarItem item) {

        super(parentActivity, dlgId, layout, container, displayViews, item);
    }

    protected abstract List<? extends CompoundButton> getCheckBoxes();

    protected abstract void displayMembers();

    protected abstract List<TextView> getLabels();

    protected abstract Household getHousehold();

    protected abstract void clearModelMembers();

    protected abstract void addMemberToModel(HouseholdMember member);

    protected abstract List<HouseholdMember> getSelectedMembersFromModel();

    protected abstract List<HouseholdMember> getAllMembersInSpotlightDialog();

    protected abstract List<HouseholdMember> getOriginalMembers();

    protected abstract void setupCheckBoxListeners();

    protected abstract boolean modelHasMember(HouseholdMember householdMember);

    /**
     * Removes each listener before calling setChecked, so syncing the boxes from the model does
     * not reach the subclass's handlers; setupCheckBoxListeners attaches them again after the
     * loop.
     */
    protected void updateCheckBoxes() {
        List<HouseholdMember> allMembers = getAllMembersInSpotlightDialog();
        int max = allMembers.size();
        // Iterates over the member list, so every member needs a check box and a label at the same
        // index.
        for (int i = 0; i < max; i++) {
            getCheckBoxAt(i).setOnCheckedChangeListener(null);

            boolean hasMember = modelHasMember(allMembers.get(i));

            getCheckBoxAt(i).setChecked(hasMember);
            getLabels().get(i).setTypeface(hasMember ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        }
        setupCheckBoxListeners();
    }

    protected CompoundButton getCheckBoxAt(int index) {
        return getCheckBoxes().get(index);
    }

    /**
     * Cancel empties the item's members and re-adds the originals, then syncs the boxes and the
     * summary before the base close runs.
     */
    protected void closeEdit(boolean commitChanges) {
        if (!commitChanges) {
            clearModelMembers();
            for (HouseholdMember m : getOriginalMembers()) {
                addMemberToModel(m);
            }
            updateCheckBoxes();
            displayMembers();
        }
        super.closeEdit(commitChanges);
    }

    /**
     * Rebuilds the item's members from scratch out of the checked boxes. For example, members [A,
     * B, C] with boxes [on, off, on] leave A and C on the item, with their labels bold.
     */
    protected void updateMembers() {
        clearModelMembers();
        List<HouseholdMember> members = getAllMembersInSpotlightDialog();
        for (int i = 0; i < members.size(); i++) {

            CompoundButton cb = getCheckBoxAt(i);
            if (cb.isChecked()) {
                HouseholdMember member = members.get(i);
                addMemberToModel(member);
            }
        }
        List<TextView> labels = getLabels();
        for (int i = 0, count = labels.size(); i < count; i++) {
            labels.get(i).setTypeface(getCheckBoxAt(i).isChecked() ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        }
        displayMembers();
    }
}
