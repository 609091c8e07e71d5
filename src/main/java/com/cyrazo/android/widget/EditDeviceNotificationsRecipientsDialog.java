/*
 * Presents household members as a single-choice radio list so that one member can be picked as the
 * recipient of device notifications. The choice is shown in the form beneath the dialog and as a
 * sentence in a separate text view. setupViews builds the rows and picks the initial member from
 * saved preferences or else the first adult. mSelectedMember holds the choice and mSelectedIndex
 * holds its row position. Rows, labels and ReminderOption entries are built in member-list order
 * so one index addresses all three, and the parent's multi-member hooks are overridden to hold at
 * most one member.
 */
package com.cyrazo.android.widget;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrazo.android.R;
import com.cyrazo.android.activity.CoziBaseActivity;
import com.cyrazo.android.data.CobrandProvider;
import com.cyrazo.android.data.HouseholdProvider;
import com.cyrazo.android.model.Household;
import com.cyrazo.android.model.HouseholdMember;
import com.cyrazo.android.util.ActivityUtils;
import com.cyrazo.android.util.PreferencesUtils;
import com.cyrazo.android.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class EditDeviceNotificationsRecipientsDialog extends EditMembersDialog
{
    private static final String SELECTED_HOUSEHOLD_MEMBER_ID_KEY = "selectedHouseholdMemberKey";
    private static final String SELECTED_INDEX_KEY = "selectedIndexKey";
    private TextView mNamesTextView;

    // Member related things
    private HouseholdMember mSelectedMember;
    /**
     * Member that was selected when the dialog was last shown; getOriginalMembers reports it.
     */
    private HouseholdMember mOriginalMember;
    private Household mHousehold;
    private List<RadioButton> mRadioButtons;
    private List<TextView> mLabels;
    private List<ReminderOption> mAvailableOptions;
    /**
     * Position of the selected member in getAllMembersInSpotlightDialog and in mAvailableOptions,
     * or -1 before anything is selected.
     */
    private int mSelectedIndex;
    private LinearLayout mRecipientsWrapper;

    public EditDeviceNotificationsRecipientsDialog(final Activity activity,
                                                   final int dialogId,
                                                   final ScrollView scrollView,
                                                   final ViewGroup displayViews,
                                                   final TextView namesTextView)
    {
        // No model is passed; the selection lives in mSelectedMember instead.
        super(activity, dialogId, R.layout.device_notifications_members, scrollView, displayViews, null);
        mNamesTextView = namesTextView;
        // This is called after mNamesTextView is assigned because displayMembers writes the names
        // sentence into that view.
        displayMembers();
    }

    @Override
    protected void setupViews(int layoutId)
    {
        super.setupViews(layoutId);
        mRecipientsWrapper = (LinearLayout) findViewById(R.id.recipients_wrapper);
        mHousehold = HouseholdProvider.getInstance(getContext()).getHousehold();
        mRadioButtons = new ArrayList<RadioButton>();
        mLabels = new ArrayList<TextView>();
        mSelectedMember = null;
        mSelectedIndex = -1;
        mAvailableOptions = new ArrayList<ReminderOption>();
        // Rows are appended in the order of getAllMembersInSpotlightDialog. This keeps mLabels,
        // mRadioButtons and mAvailableOptions index-aligned with that list.
        addMemberRadioButtonsForDeviceNotifications(getActivity(), getAllMembersInSpotlightDialog(), mRecipientsWrapper, mLabels, mRadioButtons, true);

        // see if saved values/checkbox on
        boolean preferencesCheckboxOn = PreferencesUtils.getBoolean(getActivity(), PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_ON, false);
        if (preferencesCheckboxOn)
        {
            String selectedMemberId = PreferencesUtils.getString(getActivity(), PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_MEMBER_ID, null);
            // The stored member id is used only when notifications are switched on in preferences
            // and that member is still in the list. Otherwise the first adult is chosen.
            if (!selectMember(selectedMemberId))
            {
                selectDefaultValue();
            }
        }
        else
        {
            selectDefaultValue();
        }
    }

    @Override
    public Bundle onSaveInstanceState()
    {
        Bundle ret = super.onSaveInstanceState();
        // Assumes a member is selected, which setupViews establishes through selectMember or
        // selectDefaultValue.
        ret.putString(SELECTED_HOUSEHOLD_MEMBER_ID_KEY, mSelectedMember.getId());
        ret.putInt(SELECTED_INDEX_KEY, mSelectedIndex);
        return ret;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null)
        {
            mSelectedIndex = savedInstanceState.getInt(SELECTED_INDEX_KEY);
            String checkedHouseholdMemberId = savedInstanceState.getString(SELECTED_HOUSEHOLD_MEMBER_ID_KEY);
            // addMemberToModel recomputes mSelectedIndex, so when the saved id still matches a
            // member, that member's current position replaces the saved index.
            clearModelMembers();
            for (HouseholdMember member : getAllMembersInSpotlightDialog())
            {
                if (member.getId().equals(checkedHouseholdMemberId))
                    addMemberToModel(member);
            }
        }

        // Radio states are refreshed before displayMembers so the dialog and the form both reflect
        // the restored member.
        updateCheckBoxes();
        displayMembers();
    }

    @Override
    protected void onShow(View source)
    {
        updateCheckBoxes();
        // Takes a snapshot of the selection when the dialog opens. If nothing is selected,
        // mOriginalMember keeps its earlier value.
        List<HouseholdMember> originalMembers = new ArrayList<>(getSelectedMembersFromModel());
        if (!originalMembers.isEmpty())
            mOriginalMember = originalMembers.get(0);
    }

    @Override
    protected void displayMembers()
    {
        List<HouseholdMember> selectedMembers = getSelectedMembersFromModel();
        // The selection is drawn twice: in the attendees layout of the form beneath the dialog and
        // in the attendees0 row inside the dialog. Each is cleared first so repeated calls don't
        // add duplicates.
        final PredicateLayout displayLayout = (PredicateLayout) findDisplayViewById(R.id.attendees);
        final LinearLayout row0 = (LinearLayout) findViewById(R.id.attendees0);
        Activity activity = getActivity();
        Resources resources = activity.getResources();
        displayLayout.removeAllViews();
        ActivityUtils.addAttendeeDisplay(activity, selectedMembers, resources.getColor(R.color.text_default), displayLayout, R.layout.member_large, null);
        row0.removeAllViews();
        ActivityUtils.addAttendeeDisplay(activity, selectedMembers, resources.getColor(R.color.text_default), row0, R.layout.member_large, null);
        List<String> memberNames = new ArrayList<>();
        for (HouseholdMember member : getSelectedMembersFromModel())
        {
            memberNames.add(member.getName());
        }
        resources = getResources();
        // The joined member names fill the format argument of message_device_notifications_on.
        String namesForTextBlock = StringUtils.join(resources, memberNames);
        String text = resources.getString(R.string.message_device_notifications_on, namesForTextBlock);
        mNamesTextView.setText(text);
    }

    @Override
    protected List<HouseholdMember> getSelectedMembersFromModel()
    {
        // Holds zero or one member.
        List<HouseholdMember> list = new ArrayList<HouseholdMember>(1);
        if (mSelectedMember != null)
        {
            list.add(mSelectedMember);
        }
        return list;
    }

    @Override
    protected boolean modelHasMember(HouseholdMember householdMember)
    {
        String householdMemberId = householdMember.getId();
        // Requires a selected member. The match is by id, so a different object for the same
        // member still counts as selected.
        return mSelectedMember.getId().equals(householdMemberId);
    }

    @Override
    protected void clearModelMembers()
    {
        // nothing to do, since we ignore all but one
    }

    @Override
    protected void addMemberToModel(HouseholdMember householdMember)
    {
        // Replaces any earlier choice, which is why clearModelMembers has nothing to do. The scan
        // does not stop at the first match. When the id is not in the list, mSelectedIndex keeps
        // its previous value.
        mSelectedMember = householdMember;
        List<HouseholdMember> householdMembers = getAllMembersInSpotlightDialog();
        for (int i = 0; i < householdMembers.size(); i++)
        {
            if (householdMembers.get(i).getId().equals(householdMember.getId()))
            {
                mSelectedIndex = i;
            }
        }
    }

    @Override
    protected void setupCheckBoxListeners()
    {
        // in this case, the listeners are automatically attached
    }

    private void selectDefaultValue()
    {
        // The first adult becomes the recipient and the index is set to 0, replacing the position
        // addMemberToModel computed. An empty adults list makes get(0) throw
        // IndexOutOfBoundsException.
        List<HouseholdMember> adults = mHousehold.getAdults();
        addMemberToModel(adults.get(0));
        mSelectedIndex = 0;
    }

    private boolean selectMember(String selectedMemberId)
    {
        // Walks the member list with a counter so that the found member's position becomes
        // mSelectedIndex. It returns false when no id matches, so the caller falls back to the
        // default.
        boolean found = false;
        int count = 0;
        for (HouseholdMember householdMember : getAllMembersInSpotlightDialog())
        {
            if (selectedMemberId.equals(householdMember.getId()))
            {
                addMemberToModel(householdMember);
                found = true;
                mSelectedIndex = count;
                break;
            }
            count++;
        }
        return found;
    }

    @Override
    protected List<HouseholdMember> getAllMembersInSpotlightDialog()
    {
        // This list fixes the row order that every index-based lookup in this class depends on.
        return getHousehold().getMembers(false);
    }

    @Override
    protected List<RadioButton> getCheckBoxes()
    {
        return mRadioButtons;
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
    protected List<HouseholdMember> getOriginalMembers()
    {
        List<HouseholdMember> originalMembers = new ArrayList<>(1);
        // The list always has exactly one element, which is null when onShow has not recorded a
        // member.
        originalMembers.add(mOriginalMember);
        return originalMembers;
    }

    /**
     * Returns null when no member is selected.
     */
    public HouseholdMember getSelectedMember() {
        List<HouseholdMember> selectedMembersFromModel = getSelectedMembersFromModel();
        return !selectedMembersFromModel.isEmpty() ?
                    selectedMembersFromModel.get(0) :
                    null;
    }

    /**
     * Inflates one row per member into the container, each with a color dot, a name and a radio
     * button. A separator precedes every row when showFirstSeparator is true, otherwise only rows
     * after the first. Each button is paired with a ReminderOption whose index is its list
     * position, so the third member gets index 2.
     */
    private void addMemberRadioButtonsForDeviceNotifications(final CoziBaseActivity activity, List<HouseholdMember> householdMembers, ViewGroup container, List<TextView> labels, List<RadioButton> radioButtons, boolean showFirstSeparator)
    {
        // The cobrand setting decides whether the radio buttons use the gray drawable.
        boolean useGrayButtons = CobrandProvider.getInstance(activity).useGrayNavIcons();
        boolean isFirst = true;

        for (HouseholdMember member : householdMembers)
        {
            if (!isFirst || showFirstSeparator)
                activity.getLayoutInflater().inflate(R.layout.form_separator, container);
            View layout = activity.getLayoutInflater().inflate(R.layout.member_radio, null);

            FrameLayout frame = (FrameLayout) layout.findViewById(R.id.icon);
            ActivityUtils.setupMemberAttendeeDot(frame, activity, member.getColorIndex());

            TextView text = (TextView) layout.findViewById(R.id.name);
            text.setText(member.getName());
            container.addView(layout);

            final RadioButton radioButton = (RadioButton) layout.findViewById(R.id.attendee);
            if (useGrayButtons)
            {
                radioButton.setButtonDrawable(R.drawable.list_checkbox_gray);
            }
            if (isFirst)
            {
                // Give attention to the first checkbox, so click will toggle it.
                radioButton.requestFocus();
                isFirst = false;
            }

            // Directly handle the element click for radiobutton element
            layout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // A row click only checks an unchecked button and never unchecks it, so
                    // tapping the selected row keeps the selection.
                    if (!radioButton.isChecked())
                        radioButton.toggle();
                }
            });

            labels.add(text);
            radioButtons.add(radioButton);
            // The index equals the number of options already added, which matches the row's
            // position in the member list.
            int count = mAvailableOptions.size();
            mAvailableOptions.add(new ReminderOption(count, radioButton));
        }
    }

    @Override
    protected void updateCheckBoxes()
    {
        List<HouseholdMember> allMembers = getAllMembersInSpotlightDialog();
        int size = allMembers.size();

        for (int i = 0; i < size; ++i)
        {
            // The listener is detached while setChecked runs, so that programmatic checking does
            // not reach ReminderOption's listener and change mSelectedIndex or call updateMembers.
            // It is reattached at the end of the loop body.
            getCheckBoxAt(i).setOnCheckedChangeListener(null);

            boolean memberChecked = modelHasMember(allMembers.get(i));
            getCheckBoxAt(i).setChecked(memberChecked);

            // The checked member's label is bold; all other labels are plain.
            getLabels().get(i).setTypeface(memberChecked ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            mAvailableOptions.get(i).updateCheckBoxListener();
        }
    }

    /**
     * This class encapsulates a radio button option
     */
    private class ReminderOption
    {
        /**
         * Position of this option in mAvailableOptions and in the member list; it is compared
         * against mSelectedIndex.
         */
        private int mIndex;
        private RadioButton mRadioButton;

        private ReminderOption(int index, RadioButton radioButton)
        {
            mIndex = index;
            mRadioButton = radioButton;
            // The listener is attached at construction, so the button responds before
            // updateCheckBoxes ever runs.
            updateCheckBoxListener();
        }

        private RadioButton getRadioButton()
        {
            return mRadioButton;
        }

        private void updateCheckBoxListener()
        {
            CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean checked)
                {
                    // This listener keeps the buttons mutually exclusive. Only a newly checked,
                    // different option acts, and uncheck events, including the one triggered just
                    // below, are ignored. Example: with mSelectedIndex at 2, checking option 4
                    // unchecks option 2, sets mSelectedIndex to 4 and calls updateMembers.
                    if (checked && mIndex != mSelectedIndex)
                    {
                        if (mSelectedIndex >= 0)
                        {
                            // if another one was previously selected, toggle it off now
                            mAvailableOptions.get(mSelectedIndex).getRadioButton().setChecked(false);
                        }

                        mSelectedIndex = mIndex;
                        updateMembers();
                    }
                }
            };

            mRadioButton.setOnCheckedChangeListener(listener);
        }
    }


}
