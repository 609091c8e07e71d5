/*
 * Edits a calendar item's attendee set through a list of household-member check boxes whose first
 * entry, index 0, stands for all members. The check boxes, their labels and the list from
 * getAllMembersInSpotlightDialog share the same indices. updateCheckBoxes copies the model into
 * the boxes with listeners detached, then reattaches them. User clicks then run updateMembers,
 * which rewrites the item's attendees from the boxes, bolds checked labels, redraws the display
 * and notifies AttendeesChangedListeners. onShow snapshots the item's current attendees as the
 * original members before syncing.
 */
package com.cyrazo.androidsony.widget;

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

import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.data.HouseholdProvider;
import com.cyrazo.androidsony.model.CalendarItem;
import com.cyrazo.androidsony.model.Household;
import com.cyrazo.androidsony.model.HouseholdMember;
import com.cyrazo.androidsony.util.ActivityUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * An edit dialog box specifically for attendees
 *
 */
public class EditAttendeesDialog extends EditMembersDialog
{
    private Household mHousehold;
    private List<CheckBox> mCheckBoxes;
    private List<TextView> mLabels;
    private LinearLayout mAttendeesWrapper;
    private boolean mIsBDay = false;

    private List<AttendeesChangedListener> mAttendeesChangedListeners = new ArrayList<AttendeesChangedListener>();

    private List<HouseholdMember> mOriginalMembers = new ArrayList<HouseholdMember>();

    public EditAttendeesDialog(Activity activity, int pushButtonId, ScrollView pageRoot, RelativeLayout displayContainer, CalendarItem calendarItem)
    {
        super(activity, pushButtonId, R.layout.edit_calendaritem_attendees, pageRoot, displayContainer, calendarItem);

        // displayMembers reads this flag to choose the birthday container and label, so it is
        // called only after the flag is set.
        mIsBDay = calendarItem.isBirthday();

        displayMembers();
    }

    @Override
    protected void setupViews(int layoutId)
    {
        super.setupViews(layoutId);

        mAttendeesWrapper = (LinearLayout) findViewById(R.id.attendees_wrapper);
        mHousehold = HouseholdProvider.getInstance(getContext()).getHousehold();
        mCheckBoxes = new ArrayList<CheckBox>();
        mLabels = new ArrayList<TextView>();
        // Fills the wrapper with member check boxes, handing over the empty mCheckBoxes and
        // mLabels lists that the rest of this class then reads by member index.
        ActivityUtils.addMemberCheckBoxes(getActivity(), getAllMembersInSpotlightDialog(), mAttendeesWrapper, mLabels, mCheckBoxes, true, false);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        // Since restoration can happen "sneaky" like (when the dialog is re-created
        // due to an orientation change) we need to update the check boxes when we
        // have the instance we need (the state...)
        updateCheckBoxes();
    }

    @Override
    protected void onShow(View source)
    {
        // Cleared first so repeated shows don't pile up duplicates; the list then holds just the
        // members the item had when the dialog opened.
        getOriginalMembers().clear();

        final List<HouseholdMember> allMembers = getAllMembersInSpotlightDialog();

        for (int i = 0; i < allMembers.size(); i++)
        {
            if (modelHasMember(allMembers.get(i)))
            {
                getOriginalMembers().add(allMembers.get(i));
            }
        }

        updateCheckBoxes();
    }

    @Override
    protected void displayMembers()
    {
        // Birthday items render into a separate display container and get their own heading;
        // otherwise the regular attendees container is used.
        PredicateLayout display = mIsBDay ? (PredicateLayout) findDisplayViewById(R.id.birthday_attendees)
                : (PredicateLayout) findDisplayViewById(R.id.attendees);
        
        if( mIsBDay )
        {
            TextView label = ((TextView)findViewById(R.id.label_attendees));
            label.setText(R.string.label_birthday_attendees);
        }

        List<HouseholdMember> members = getSelectedMembersFromModel();
        LinearLayout inline0 = (LinearLayout) findViewById(R.id.attendees0);
        LinearLayout inline1 = (LinearLayout) findViewById(R.id.attendees1);

        Activity activity = getActivity();
        Resources res = activity.getResources();

        display.removeAllViews();

        ActivityUtils.addAttendeeDisplay(activity, members, res.getColor(R.color.text_default), display, R.layout.member_large, null);

        inline0.removeAllViews();
        inline1.removeAllViews();

        // Above three members the inline preview is split over two rows. For example, 5 members
        // give half = 2, so row 0 shows members 0-1 and row 1 shows 2-4. With three or fewer,
        // everyone goes in row 0 and row 1 is hidden.
        if (members.size() > 3)
        {
            inline1.setVisibility(View.VISIBLE);
            int half = members.size() / 2;
            List<HouseholdMember> list0 = members.subList(0, half);
            List<HouseholdMember> list1 = members.subList(half, members.size());
            ActivityUtils.addAttendeeDisplay(activity, list0, res.getColor(R.color.text_default), inline0, R.layout.member_large, null);
            ActivityUtils.addAttendeeDisplay(activity, list1, res.getColor(R.color.text_default), inline1, R.layout.member_large, null);
        } // end if
        else
        {
            inline1.setVisibility(View.GONE);
            ActivityUtils.addAttendeeDisplay(activity, members, res.getColor(R.color.text_default), inline0, R.layout.member_large, null);
        } // end else
    } // end displayMembers()

    private void setupAllMemberListener()
    {
        // Captured when the listener is installed; setupCheckBoxListeners reinstalls it on every
        // sync, so the count follows the household.
        final int memberCount = mHousehold.getMembers(true).size();
        CheckBox allCheckBox = (CheckBox) getCheckBoxAt(0);

        allCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Copies the all box's state to every other box, starting at 1 to skip itself.
                // Each box that actually changes fires its own member listener, which also calls
                // updateMembers, before the final updateMembers below.
                for (int i = 1; i < memberCount; i++)
                {
                    CheckBox otherBox = (CheckBox) getCheckBoxAt(i);

                    otherBox.setChecked(isChecked);
                } // end for

                updateMembers();
            } // end onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        });
    } // end setupAllMemberListener()

    @Override
    protected void setupCheckBoxListeners()
    {
        // First, always set up the ALL member check box
        setupAllMemberListener();

        CompoundButton.OnCheckedChangeListener membersListener = new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                CheckBox allBox = (CheckBox) getCheckBoxAt(0);

                // The all box's listener is detached while the box is synced, otherwise the
                // fan-out above would overwrite the box the user just toggled; for example,
                // unchecking one member would uncheck everyone.
                allBox.setOnCheckedChangeListener(null);
                allBox.setChecked(allMembersChecked());
                // Reinstalled right away so later clicks on the all box still fan out.
                setupAllMemberListener();
                updateMembers();
            } // end onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        };

        List<HouseholdMember> members = getAllMembersInSpotlightDialog();

        for (int i = 1; i < members.size(); i++)    // NOTE: SKIP the ALL item in the list
        {
            CheckBox checkBox = (CheckBox) getCheckBoxAt(i);

            checkBox.setOnCheckedChangeListener(membersListener);
        } // end for
    } // end setupCheckBoxListeners()

    /**
     * 
     * They are all members if all persons are checked except the first one
     * 
     * 
     * @return true if every box except the first one is checked
     */
    private boolean allMembersChecked()
    {
        final List<HouseholdMember> members = getAllMembersInSpotlightDialog();

        // Starts at 1 to ignore the all entry; with only that entry the loop is empty and the
        // result is true.
        for (int i = 1; i < members.size(); i++)
        {
            CheckBox checkBox = (CheckBox) getCheckBoxAt(i);

            if (checkBox.isChecked() == false)
            {
                return false;
            }
        }

        return true;
    }

    private boolean isAllMemberChecked()
    {
        final CheckBox allCheckBox = (CheckBox) getCheckBoxAt(0);

        return allCheckBox.isChecked();
    }

    @Override
    protected void updateMembers()
    {
        // The model is rebuilt from scratch on every change, so at this point the boxes are the
        // only source of the selection.
        clearModelMembers();

        final List<HouseholdMember> members = getAllMembersInSpotlightDialog();

        // if the allbox is checked then we will save only one
        if (isAllMemberChecked())
        {
            // When all is checked, only the index-0 entry is stored, not each member individually.
            addMemberToModel(members.get(0));
        }
        else
        {
            for (int i = 0; i < members.size(); i++)
            {
                CheckBox boxAt = (CheckBox) getCheckBoxAt(i);

                if (boxAt.isChecked())
                {
                    HouseholdMember hhMember = members.get(i);

                    addMemberToModel(hhMember);
                } // end if
            } // end for
        } // end else

        // Labels line up with boxes by index, so checked members are shown in bold.
        for (int i = 0; i < mLabels.size(); i++)
        {
            mLabels.get(i).setTypeface(getCheckBoxAt(i).isChecked() ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        }

        displayMembers();

        // Listeners run in registration order, after the display has been refreshed.
        for (AttendeesChangedListener listener : mAttendeesChangedListeners)
        {
            listener.onAttendeesChanged();
        }
    } // end updateMembers()

    public interface AttendeesChangedListener
    {
        void onAttendeesChanged();
    }

    public void addAttendeesChangedListener(AttendeesChangedListener listener)
    {
        mAttendeesChangedListeners.add(listener);
    }

    @Override
    protected List<CheckBox> getCheckBoxes()
    {
        return mCheckBoxes;
    }

    @Override
    protected Household getHousehold()
    {
        return mHousehold;
    }

    @Override
    protected List<TextView> getLabels()
    {
        return mLabels;
    }

    @Override
    protected List<HouseholdMember> getSelectedMembersFromModel()
    {
        return getCalendarItem().getAttendeeSet(mHousehold, true);
    }

    @Override
    protected boolean modelHasMember(HouseholdMember householdMember)
    {
        return getCalendarItem().hasAttendee(householdMember);
    }

    protected boolean modelHasAllSelected()
    {
        final int size = getCalendarItem().getAttendeeSet(mHousehold, false).size();

        // Compares the attendee count with the member list minus its index-0 all entry; for
        // example, 4 attendees against a list of 5 entries means everyone is selected.
        return size == getAllMembersInSpotlightDialog().size() - 1;
    }

    @Override
    protected void clearModelMembers()
    {
        getCalendarItem().clearAttendeeSet();
    }

    @Override
    protected void addMemberToModel(HouseholdMember householdMember)
    {
        getCalendarItem().addAttendee(householdMember);
    }

    @Override
    protected List<HouseholdMember> getOriginalMembers()
    {
        return mOriginalMembers;
    }

    @Override
    protected List<HouseholdMember> getAllMembersInSpotlightDialog()
    {
        return getHousehold().getMembers(true);
    }

    @Override
    protected void updateCheckBoxes()
    {
        List<HouseholdMember> members = getAllMembersInSpotlightDialog();

        // When everyone is already an attendee, every box, including the all box, is shown
        // checked.
        boolean forceAll = modelHasAllSelected();
        int size = members.size();

        for (int i = 0; i < size; i++)
        {
            // Listeners are removed before each setChecked so syncing from the model doesn't
            // trigger updateMembers, which would clear and rewrite the attendees mid-loop.
            // setupCheckBoxListeners restores them once all boxes are set.
            getCheckBoxAt(i).setOnCheckedChangeListener(null);
            boolean isChecked = forceAll || modelHasMember(members.get(i));
            getCheckBoxAt(i).setChecked(isChecked);
            ((TextView) getLabels().get(i)).setTypeface(isChecked ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        }

        setupCheckBoxListeners();
    }
}
