/*
 * Edits a calendar item's attendee set through one checkbox per household entry, where entry 0
 * acts as an all box. Checkbox changes flow through updateMembers, which rewrites the item's
 * attendees, restyles labels, redraws the read-only display and notifies registered listeners.
 * updateCheckBoxes goes the other way, copying state from the item into the boxes with listeners
 * detached. onShow snapshots the attendees already on the item before syncing the boxes.
 */
package com.cyrazo.androidtmobile.widget;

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

import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.data.HouseholdProvider;
import com.cyrazo.androidtmobile.model.CalendarItem;
import com.cyrazo.androidtmobile.model.Household;
import com.cyrazo.androidtmobile.model.HouseholdMember;
import com.cyrazo.androidtmobile.util.ActivityUtils;

import java.util.ArrayList;
import java.util.List;

public class EditAttendeesDialog extends EditMembersDialog {

    /**
     * Listeners are called at the end of every updateMembers, after the item and the display have
     * been updated.
     */
    public static interface AttendeesChangedListener {
        void onAttendeesChanged();
    }

    private boolean mIsBDay = false;
    private Household mHousehold;
    private LinearLayout mAttendeesWrapper;
    private List<CheckBox> mCheckBoxes;
    private List<TextView> mLabels;

    private List<AttendeesChangedListener> mAttendeesChangedListeners =
            new ArrayList<AttendeesChangedListener>();

    /**
     * Holds the members the item had when the dialog was last shown; onShow refills it through
     * getOriginalMembers.
     */
    private List<HouseholdMember> mOriginalMembers = new ArrayList<HouseholdMember>();

    public EditAttendeesDialog(Activity activity, int id, ScrollView view,
                               RelativeLayout viewWrapper, CalendarItem model) {
        super(activity, id, R.layout.edit_calendaritem_attendees, view, viewWrapper, model);
        mIsBDay = model.isBirthday();
        // This call must follow the mIsBDay assignment, since displayMembers uses it to choose the
        // birthday or the regular display view.
        displayMembers();
    }

    @Override
    protected void setupViews(int layoutResourceID) {
        super.setupViews(layoutResourceID);
        mAttendeesWrapper = (LinearLayout)findViewById(R.id.attendees_wrapper);
        mHousehold = HouseholdProvider.getInstance(getContext()).getHousehold();
        mCheckBoxes = new ArrayList<CheckBox>();
        mLabels = new ArrayList<TextView>();

        // The rest of this class assumes that index i in mCheckBoxes, mLabels and
        // getAllMembersInSpotlightDialog refers to the same entry.
        ActivityUtils.addMemberCheckBoxes(getActivity(),
                                          getAllMembersInSpotlightDialog(),
                                          mAttendeesWrapper,
                                          mLabels,
                                          mCheckBoxes,
                                          true,
                                          false);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
        // The boxes are re-synced from the restored item so they reflect its attendees.
        updateCheckBoxes();
    }

    protected void onShow(View view) {
        getOriginalMembers().clear();
        List<HouseholdMember> allMembers = getAllMembersInSpotlightDialog();
        for (int i = 0; i < allMembers.size(); i++){
            if (modelHasMember(allMembers.get(i))){
                getOriginalMembers().add(allMembers.get(i));
            }
        }

        // This runs after the snapshot, so the boxes and the snapshot describe the same item
        // state.
        updateCheckBoxes();
    }

    @Override
    protected void displayMembers() {
        PredicateLayout displayView;
        if (mIsBDay) {
            TextView title = (TextView)findViewById(R.id.label_attendees);
            title.setText(R.string.label_birthday_attendees);
            displayView = (PredicateLayout) findDisplayViewById(R.id.birthday_attendees);
        } else {
            displayView = (PredicateLayout) findDisplayViewById(R.id.attendees);
        }
        List<HouseholdMember> householdMembers = getSelectedMembersFromModel();
        LinearLayout attendeesRow0 = (LinearLayout)findViewById(R.id.attendees0);
        LinearLayout attendeesRow1 = (LinearLayout)findViewById(R.id.attendees1);
        Activity activity = getActivity();
        Resources res = activity.getResources();
        // Each container is emptied before it is filled, because this method runs again on every
        // attendee change.
        displayView.removeAllViews();
        ActivityUtils.addAttendeeDisplay(activity,
                householdMembers,
                res.getColor(R.color.text_default),
                displayView,
                R.layout.member_large,
                null);

        attendeesRow0.removeAllViews();
        attendeesRow1.removeAllViews();
        // More than three attendees are split into two rows. With 5, half is 2, so row 0 shows
        // entries 0-1 and row 1 shows entries 2-4. With three or fewer, all go into row 0 and row
        // 1 is hidden.
        if (householdMembers.size() > 3){
            attendeesRow1.setVisibility(View.VISIBLE);
            //displays the householdMembers in two rows
            int half = householdMembers.size()/2;
            List<HouseholdMember> attendeesRow0List =  householdMembers.subList(0, half);
            List<HouseholdMember> attendeesRow1List =  householdMembers.
                    subList(half, householdMembers.size());
            ActivityUtils.addAttendeeDisplay(activity,
                    attendeesRow0List,
                    res.getColor(R.color.text_default),
                    attendeesRow0,
                    R.layout.member_large,
                    null);

            ActivityUtils.addAttendeeDisplay(activity,
                    attendeesRow1List,
                    res.getColor(R.color.text_default),
                    attendeesRow1,
                    R.layout.member_large,
                    null);
        }
        else{
            attendeesRow1.setVisibility(View.GONE);
            ActivityUtils.addAttendeeDisplay(activity,
                    householdMembers,
                    res.getColor(R.color.text_default),
                    attendeesRow0,
                    R.layout.member_large,
                    null);
        }
    }

    /**
     * Checking or unchecking box 0 sets every other box the same way, then rewrites the item. The
     * count is read once, when the listener is attached. Each of those setChecked calls also fires
     * that box's own listener if one is attached.
     */
    private void setupAllMemberListener() {
        final int memberCount = mHousehold.getMembers(true).size();
        getCheckBoxAt(0).setOnCheckedChangeListener(
            new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    for (int i = 1; i < memberCount; i++){
                        getCheckBoxAt(i).setChecked(isChecked);
                    }
                    updateMembers();
                }
            }
        );
    }

    protected void setupCheckBoxListeners() {
        setupAllMemberListener();

        CompoundButton.OnCheckedChangeListener onCheckChanged = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The all box's listener is removed while the box is set. Otherwise setChecked
                // would fire it and push its state back onto every member box. The listener is
                // reattached right after.
                CheckBox allCheckBox = (CheckBox) getCheckBoxAt(0);
                allCheckBox.setOnCheckedChangeListener(null);
                allCheckBox.setChecked(allMembersChecked());
                setupAllMemberListener();
                updateMembers();
            }
        };

        for (int i = 1; i < getAllMembersInSpotlightDialog().size(); i++){
            getCheckBoxAt(i).setOnCheckedChangeListener(onCheckChanged);
        }
    }

    /**
     * Returns true only when boxes 1 to the end are all checked; box 0 is not consulted. With no
     * entries beyond 0, it returns true.
     */
    private boolean allMembersChecked() {
        boolean ret = true;
        for (int i = 1; i < getAllMembersInSpotlightDialog().size(); i++){
            if (!getCheckBoxAt(i).isChecked())
                return false;
        }
        return ret;
    }

    private boolean isAllMemberChecked() {
        return getCheckBoxAt(0).isChecked();
    }

    /**
     * When the all box is checked, only entry 0 goes into the item, standing for the whole
     * household. Otherwise every checked entry is added one by one. Labels are then set bold or
     * plain to match their boxes.
     */
    protected void updateMembers() {
        clearModelMembers();
        List<HouseholdMember> allMembers = getAllMembersInSpotlightDialog();

        if (isAllMemberChecked()) {
            addMemberToModel(allMembers.get(0));
        } else {
            for (int i = 0; i < allMembers.size(); i++){
                if (getCheckBoxAt(i).isChecked()){
                    HouseholdMember member = allMembers.get(i);
                    addMemberToModel(member);
                }
            }
        }

        for (int i = 0; i < mLabels.size(); i++){
            TextView label = mLabels.get(i);
            label.setTypeface(getCheckBoxAt(i).isChecked() ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        }

        // The display is redrawn before the listeners run, so they see the updated item and views.
        displayMembers();

        for (AttendeesChangedListener listener: mAttendeesChangedListeners){
            listener.onAttendeesChanged();
        }
    }

    public void addAttendeesChangedListener(AttendeesChangedListener listener){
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

    protected boolean modelHasMember(HouseholdMember member) {
        return getCalendarItem().hasAttendee(member);
    }

    /**
     * The comparison leaves entry 0 out of the list count. With 4 entries, an attendee set of 3
     * counts as all selected.
     */
    protected boolean modelHasAllSelected() {
        int numSelected = getCalendarItem().getAttendeeSet(mHousehold, false).size();
        int household = getAllMembersInSpotlightDialog().size() - 1;
        return numSelected == household;
    }

    protected void clearModelMembers() {
        getCalendarItem().clearAttendeeSet();
    }

    protected void addMemberToModel(HouseholdMember member) {
        getCalendarItem().addAttendee(member);
    }

    protected List<HouseholdMember> getOriginalMembers() {
        return mOriginalMembers;
    }

    protected List<HouseholdMember> getAllMembersInSpotlightDialog() {
        return getHousehold().getMembers(true);
    }

    /**
     * Listeners are detached before each setChecked, so syncing does not call updateMembers and
     * rewrite the item mid-loop. setupCheckBoxListeners reattaches them at the end. When the item
     * has everyone selected, every box is checked, including 0.
     */
    protected void updateCheckBoxes() {
        List<HouseholdMember> allMembers = getAllMembersInSpotlightDialog();

        boolean modelAllMemberIsChecked = modelHasAllSelected();
        int c = allMembers.size();
        for (int i = 0; i < c; i++){
            getCheckBoxAt(i).setOnCheckedChangeListener(null);
            boolean checked = modelAllMemberIsChecked || modelHasMember(allMembers.get(i));
            getCheckBoxAt(i).setChecked(checked);
            getLabels().get(i).setTypeface(checked ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        }

        setupCheckBoxListeners();
    }

}
