/*
 * Base for calendar-item dialogs that edit a set of household members through checkboxes with
 * matching labels. Subclasses supply the member list, checkboxes, labels and model access, and the
 * base assumes that index i in the member, checkbox and label lists refers to the same person.
 * updateCheckBoxes pushes the model into the checkboxes, updateMembers pulls checkbox state back
 * into the model, and a cancelled closeEdit rebuilds the model from getOriginalMembers.
 */
package com.cyrazo.androidtmobile.widget;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrazo.androidtmobile.model.CalendarItem;
import com.cyrazo.androidtmobile.model.Household;
import com.cyrazo.androidtmobile.model.HouseholdMember;

import java.util.List;

public abstract class EditMembersDialog extends EditCalendarItemDialog {
    protected abstract Household getHousehold();
    
    // original values, to be used to restore on "no save"
    protected abstract List<HouseholdMember> getOriginalMembers();
    
    protected abstract boolean modelHasMember(HouseholdMember member);
    protected abstract void addMemberToModel(HouseholdMember member);
    protected abstract void clearModelMembers();
    
    protected abstract List<? extends CompoundButton> getCheckBoxes();
    protected abstract List<TextView> getLabels();
    protected abstract List<HouseholdMember> getAllMembersInSpotlightDialog();
    protected abstract List<HouseholdMember> getSelectedMembersFromModel();
    
    protected abstract void setupCheckBoxListeners();
    protected abstract void displayMembers();

    public EditMembersDialog (Activity activity, int id, int layoutId, ScrollView scrollView, ViewGroup detailsView, CalendarItem model ) {
        super(activity, id, layoutId, scrollView, detailsView, model);
    }

    /**
     * The checkbox and label lists must be at least as long as the member list, or the indexed get
     * calls throw.
     */
    protected void updateCheckBoxes() {
        List<HouseholdMember> allMembers = getAllMembersInSpotlightDialog();
        final int count = allMembers.size();

        for (int i = 0; i < count; i++) {
            // clear listeners so setChecked doesn't trigger them
            getCheckBoxAt(i).setOnCheckedChangeListener(null);

            boolean memberChecked = modelHasMember(allMembers.get(i));
            // The label at the same index turns bold when that member is checked.
            getCheckBoxAt(i).setChecked(memberChecked);
            ((TextView)getLabels().get(i)).setTypeface(memberChecked ? Typeface.DEFAULT_BOLD
                    : Typeface.DEFAULT);
        }

        // restore listeners
        setupCheckBoxListeners();
    }

    protected CompoundButton getCheckBoxAt (int index) {
        return getCheckBoxes().get(index);
    }

    @Override
    protected void closeEdit(boolean save) {
        if (!save) {
            // revert to original values
            clearModelMembers();

            for (HouseholdMember member : getOriginalMembers()) {
                addMemberToModel(member);
            }

            // Once the model is restored, the checkboxes, labels and summary are redrawn from it.
            updateCheckBoxes();
            displayMembers();
        }

        super.closeEdit(save);
    }
    
    /**
     * Rebuilds the model from scratch, so unchecked members drop out; e.g. members A, B, C checked
     * true, false, true leave A and C.
     */
    protected void updateMembers() {
        clearModelMembers();
        final List<HouseholdMember> members = getAllMembersInSpotlightDialog();

        for (int i = 0; i < members.size(); i++) {
            if (getCheckBoxAt(i).isChecked()) {
                final HouseholdMember member = members.get(i);
                addMemberToModel(member); 
            }
        }

        final List<TextView> labels = getLabels();
        // This loop runs over the labels, so there must be at least as many checkboxes as labels.
        for (int i = 0, size = labels.size(); i < size; i++) {
            labels.get(i).setTypeface(getCheckBoxAt(i).isChecked() ? Typeface.DEFAULT_BOLD
                    : Typeface.DEFAULT);
        }

        displayMembers();
    }

}
