package com.cyrazo.androidsony.widget;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.activity.EditCalendarItem;
import com.cyrazo.androidsony.data.CobrandProvider;
import com.cyrazo.androidsony.data.HouseholdProvider;
import com.cyrazo.androidsony.data.PhoneSettingsProvider;
import com.cyrazo.androidsony.model.CalendarItem;
import com.cyrazo.androidsony.model.Household;
import com.cyrazo.androidsony.model.PhoneSettings;
import com.cyrazo.androidsony.util.ActivityUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Dialog for editing the reminder checkboxes
 */
public class EditReminderDialog extends EditCalendarItemDialog implements EditAttendeesDialog.AttendeesChangedListener,
                                             StartDateTimeChangedListener,
                                             EditCalendarItem.ClearAllRemindersListener
{
    private static final String  STATE_REMINDERS_EDITED   = "remindersEdited";
    private static final String  STATE_REMINDER_DISCARDED   = "reminderDiscarded";
    private static final String  STATE_SELECTED_OPTIONS   = "selectedOptions";
    /**
     * This is an index into both MINUTES_OPTIONS and mAvailableOptions, which agree because the
     * available options are always a prefix of MINUTES_OPTIONS. Index 5 is 60 minutes.
     */
    private static final int     DEFAULT_OPTION_INDEX     = 5;

    /**
     * Birthdays get two defaults: index 8 is 6 hours (360 minutes) and index 13 is 1 week (10080
     * minutes).
     */
    private static final int     DEFAULT_BIRTHDAY_OPTION_INDEX     = 8;
    private static final int     DEFAULT_BIRTHDAY_ADDITIONAL_OPTION_INDEX     = 13;

    //The values in MINUTES_OPTIONS are in minutes: 0, 5, 10, 15, 30 min, 1, 2, 3, 6, 12, 24 hrs, 2days, 3days, 1week, 2 weeks
    private static final int[]   MINUTES_OPTIONS = {0, 5, 10, 15, 30, 60, (60 * 2), (60 * 3), (60 * 6), (60 * 12), (60 * 24), (60 * 24 * 2), (60 * 24 * 3), (60 * 24 * 7), (60 * 24 * 14)};
    private static final int[]   sViewReminderArray = {R.id.view_reminder_1, R.id.view_reminder_2, R.id.view_reminder_3};
    private static final int[]   sLabelReminderArray = {R.id.label_reminder_1, R.id.label_reminder_2, R.id.label_reminder_3};
    private LayoutInflater       mLayoutInflater;
    private List<TextView>       mReminderDisplayList;
    private List<TextView>       mReminderDialogDisplayList;
    private TextView             mReminderExplanation;
    private LinearLayout         mOptionsWithCheckBoxesWrapper;
    private boolean              mRemindersEdited = false;
    private boolean              mAlertAccepted = false;
    private boolean              mReminderDiscarded = false;
    private List<RemindersSetListener> mRemindersSetListeners;
    private PhoneSettings        mPhoneSettings;
    private Household            mHousehold;
    private List<ReminderOption> mAvailableOptions;
    private ArrayList<Integer>   mSelectedOptionIndicesList;
    private Button               mClearAllButton;
    private boolean              mIsBDay = false;
    private int                  mLastOptionSelected;

    /**
     * Constructor -- groups/stores the associated views for a reminder; sets up listeners
     */
    public EditReminderDialog(Activity activity, int id,
                              ScrollView scrollView, RelativeLayout containerContent,
                              CalendarItem calendarItem)
    {
        super(activity, id, R.layout.edit_calendaritem_reminder, scrollView, containerContent, calendarItem);

        mPhoneSettings = PhoneSettingsProvider.getInstance(getContext()).getPhoneSettings();
        // Both lists must exist before updateOptions runs.
        mAvailableOptions = new ArrayList<>();
        mSelectedOptionIndicesList = new ArrayList<>();

        mIsBDay = calendarItem.isBirthday();

        // Options are built first because checking boxes from the model fires their listeners,
        // which fill mSelectedOptionIndicesList.
        updateOptions();
        updateListeners();
        updateReminderForm();
    }

    @Override
    protected int preEmptDialog() {
        // Returns non-zero only while more options are selected than the activity allows and the
        // alert has not been accepted. After setAlertAccepted it always returns 0.
        return !mAlertAccepted && mSelectedOptionIndicesList.size() > getMaximumNumberOfReminders() ? 114 : 0;
    }

    // set the alertAccepted from the activity
    public void setAlertAccepted() {
        mAlertAccepted = true;
    }

    /**
     * Override the base so we can add listeners here
     */
    @Override
    protected void setupViews(int id) {
        super.setupViews(id);

        // -1 means no option has been selected yet, and selectOption then skips unchecking.
        mLastOptionSelected = -1;

        mHousehold = HouseholdProvider.getInstance(getContext()).getHousehold();

        mLayoutInflater = getLayoutInflater();

        // build up display list for view or edit mode
        mReminderDisplayList = new ArrayList<>(3);
        mReminderDialogDisplayList = new ArrayList<>(3);

        for (int i = 0; i < 3; i++)
        {
            mReminderDisplayList.add( (TextView)findDisplayViewById(sViewReminderArray[i]));
            mReminderDialogDisplayList.add((TextView)findViewById(sViewReminderArray[i]));
        }

        // other data
        mReminderExplanation = (TextView)findDisplayViewById(R.id.reminder_explanation);

        mOptionsWithCheckBoxesWrapper = (LinearLayout)findViewById(R.id.edit_dialog_options);

        mRemindersSetListeners = new ArrayList<>();

        mClearAllButton = (Button)findViewById(R.id.clear_all);
        mClearAllButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                getActivity().showDialog(203);
            }
        });
    }

    /**
     * Resets the current option checkmarks.
     */
    private void clearAllCheckmarks() {
        int size = mSelectedOptionIndicesList.size();
        for (int i = 0; i < size; i++) {
            // Always reads element 0 because unchecking fires the change listener, which removes
            // that index from the list. The next pass then sees the following index. The size is
            // taken before the loop because the list shrinks.
            int index = mSelectedOptionIndicesList.get(0);
            mAvailableOptions.get(index).getCheckBox().setChecked(false);
        }
    }

    /**
     * Shows the reminders form display part.
     */
    private void updateReminderForm() {
        // Populates the options with the data from the model.
        int[] minutesBefores = getRemindersFromModel();
        if (minutesBefores.length > 0) {

            int size = mAvailableOptions.size();
            for (int i = 0; i < size; i++) {
                ReminderOption tempReminderOption = mAvailableOptions.get(i);
                int tempReminderOptionMinutes = tempReminderOption.getMinutes();
                // Model minutes that match no available option are ignored. Checking a box fires
                // its listener, which updates the selection.
                if (unsortedIntArrayContains(minutesBefores, tempReminderOptionMinutes)) {
                    tempReminderOption.getCheckBox().setChecked(true);
                } else {
                    tempReminderOption.getCheckBox().setChecked(false);
                }
            }
        } else {
            clearAllCheckmarks();
        }
        updateReminderDisplay();
    }

    /**
     * Returns {@code true} if {@code array} contains {@code value}.
     */
    private boolean unsortedIntArrayContains(int[] array, int value) {
        boolean found = false;
        for (int i : array) {
            if (value == i) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Clears the extra reminders when the model has more than the maximum allowed.
     */
    private void clearExtraReminders()
    {
        // Runs only on the first show. A model holding more reminders than allowed loses its
        // shortest lead times, which sit at the end of the descending list.
        if (!mRemindersEdited) {
            while (mSelectedOptionIndicesList.size() > getMaximumNumberOfReminders()) {
                int option = mSelectedOptionIndicesList.remove(mSelectedOptionIndicesList.size() - 1);
                unselectOption(option);
                mAvailableOptions.get(option).getCheckBox().setChecked(false);
                // Records the trim so closeEdit writes the trimmed set back even when the edit is
                // cancelled.
                mReminderDiscarded = true;
            }
        }
        mRemindersEdited = true;
    }

    /**
     * Called when the this dialog is actually shown
     */
    @Override
    protected void onShow(View view) {

        // Trimming must come before selectDefaultOption, because it sets mRemindersEdited and so
        // changes the cap selectOption applies.
        clearExtraReminders();

        // set default if nothing set
        selectDefaultOption();

        updateOptions();
        updateReminderDisplay();
    }

    /**
     * Update the clear all button enabled.
     */
    private void updateClearAllButtonEnabled() {
        mClearAllButton.setEnabled(isAnyOptionsSelected());
    }

    /**
     * Selects the default option
     */
    private void selectDefaultOption() {

        // Defaults apply only when nothing is selected and at least one option is still available.
        // Math.min clamps to the last available option, so with 4 available the 60-minute default
        // becomes index 3 (15 minutes).
        if (!mAvailableOptions.isEmpty() && mSelectedOptionIndicesList.isEmpty()) {
            if (mIsBDay) {
                selectOption(Math.min(mAvailableOptions.size() - 1, DEFAULT_BIRTHDAY_OPTION_INDEX));
                selectOption(Math.min(mAvailableOptions.size() - 1, DEFAULT_BIRTHDAY_ADDITIONAL_OPTION_INDEX));
            }
            else {
                selectOption(Math.min(mAvailableOptions.size() - 1, DEFAULT_OPTION_INDEX));
            }
        }
    }

    /**
     * Called by the owner when attendees change; updates the reminder display
     */
    @Override
    public void onAttendeesChanged()
    {
        updateReminderDisplay();
    }

    /**
     * Called by the dialog manager when the parent activity wants us to clear all reminders
     */
    @Override
    public void onClearAllReminders()
    {
        clearAllCheckmarks();
    }

    /**
     * Set up the cobrand coloring, graying the clear all button when needed.
     */
    @Override
    protected void setupCobrand() {
        super.setupCobrand();

        if (mUseGrayButtons)
        {
            Button button = (Button)findViewById(R.id.clear_all);
            ActivityUtils.makeButtonGray(button);
        }
    }

    /**
     * Updates all the listeners according to the current setup
     */
    private void updateListeners() {

        CalendarItem cal = getCalendarItem();
        // Past items are read-only unless they are birthdays, so their rows lose their click
        // listeners.
        if (ActivityUtils.isCalendarItemInThePast(cal) && !cal.isBirthday())
        {
            for (View view : getListenerTargets())
            {
                view.setOnClickListener(null);
            }
        }
        else
        {
            setupListeners();
        }
    }

    /**
     * Called by the owner when start date time changes; changes the available reminder options
     */
    @Override
    public void onStartDateTimeChanged()
    {
        // update options, ui and listeners
        updateOptions();
        // Listeners are refreshed because a start time moved into the past makes the item
        // read-only.
        updateListeners();
        updateReminderDisplay();
        // set the reminders on the model on each time change
        setRemindersOnModel();
    }

    /**
     * Called by the reminders list
     */
    public void updateNumberOfRemindersShowing()
    {
        updateReminderDisplay();
    }

    /**
     * Helper to update the reminder rows and explanation on the View and Edit groups.
     */
    private void updateReminderDisplay()
    {
        String placeholder = getContext().getResources().getString(R.string.no_reminder);

        CalendarItem cal = getCalendarItem();
        // Past non-birthday items show one placeholder row plus the explanation.
        if (ActivityUtils.isCalendarItemInThePast(cal) && !cal.isBirthday())
        {
            // display first row
            mReminderDisplayList.get(0).setText(placeholder);
            mReminderDialogDisplayList.get(0).setText(placeholder);
            // no combo view for past
            for (int i = 1; i < 3; i++)
            {
                // remove rows two and 3
                findDisplayViewById(sViewReminderArray[i]).setVisibility(View.GONE);
                // remove dialog rows two and three
                findViewById(sViewReminderArray[i]).setVisibility(View.GONE);
                // remove separator display
                findDisplayViewById(sLabelReminderArray[i]).setVisibility(View.GONE);
                // remove separator dialog label
                findViewById(sLabelReminderArray[i]).setVisibility(View.GONE);
            }
            mReminderExplanation.setText(ActivityUtils.getReminderExplanation(getCalendarItem(), mHousehold, mPhoneSettings, getResources(), getActivity()));
            // display the explanation label and text
            findDisplayViewById(R.id.label_reminder_explanation).setVisibility(View.VISIBLE);
            findDisplayViewById(R.id.reminder_explanation).setVisibility(View.VISIBLE);
        }
        else
        {
            // main list display index
            int usedRows = 0;
            // When reminders are unsupported no rows are filled, so all three show the
            // placeholder. Otherwise rows follow the descending list, longest lead time first, at
            // most three.
            if (ActivityUtils.remindersSupported(getCalendarItem(), mHousehold, mPhoneSettings, getResources(), getActivity()))
            {
                for (int index : mSelectedOptionIndicesList)
                {
                    if (usedRows < 3)
                    {
                        String xMinutes = mAvailableOptions.get(index).toString();
                        mReminderDisplayList.get(usedRows).setText(xMinutes);
                        mReminderDialogDisplayList.get(usedRows).setText(xMinutes);
                        usedRows++;
                    }
                }
            }
            // save the number of reminders this user has set
            int numRemindersThisUserHasSet = usedRows;

            // figure out number of rows to show
            int numberRemindersToShow = 3;
            // show a single row when only one reminder is allowed and at most one is set
            if (1 == getMaximumNumberOfReminders() && (numRemindersThisUserHasSet <= 1))
            {
                // A single row appears only when the maximum is 1 and at most one is set. If more
                // are set, all three rows stay visible so the extras show.
                numberRemindersToShow = 1;
            }

            // fill the remaining rows with the placeholder
            for (; usedRows < 3; usedRows++)
            {
                mReminderDisplayList.get(usedRows).setText(placeholder);
                mReminderDialogDisplayList.get(usedRows).setText(placeholder);
            }
            for (int i = 1; i < numberRemindersToShow; i++)
            {
                // display rows 2 and 3
                findDisplayViewById(sViewReminderArray[i]).setVisibility(View.VISIBLE);
                // display rows 2 and 3
                findViewById(sViewReminderArray[i]).setVisibility(View.VISIBLE);
                // display separator display
                findDisplayViewById(sLabelReminderArray[i]).setVisibility(View.VISIBLE);
                // display separator dialog label
                findViewById(sLabelReminderArray[i]).setVisibility(View.VISIBLE);
            }
            // hide the rest of the rows from numberRemindersToShow up to the max (exclusive)
            for (int i = numberRemindersToShow; i < 3; i++)
            {
                // hide rows
                findDisplayViewById(sViewReminderArray[i]).setVisibility(View.GONE);
                // hide rows
                findViewById(sViewReminderArray[i]).setVisibility(View.GONE);
                // hide separator display
                findDisplayViewById(sLabelReminderArray[i]).setVisibility(View.GONE);
                // hide separator dialog label
                findViewById(sLabelReminderArray[i]).setVisibility(View.GONE);
            }

            if (isAnyOptionsSelected())
            {
                // change values
                mReminderExplanation.setText(ActivityUtils.getReminderExplanation(getCalendarItem(), mHousehold, mPhoneSettings, getResources(), getActivity()));
                // display the explanation label and text
                findDisplayViewById(R.id.label_reminder_explanation).setVisibility(View.VISIBLE);
                findDisplayViewById(R.id.reminder_explanation).setVisibility(View.VISIBLE);
            }
            else
            {
                mReminderExplanation.setText(null);
                findDisplayViewById(R.id.label_reminder_explanation).setVisibility(View.GONE);
                findDisplayViewById(R.id.reminder_explanation).setVisibility(View.GONE);
            }
        }
        updateClearAllButtonEnabled();
    }

    /**
     * Save the edit state.
     */
    @Override
    public Bundle onSaveInstanceState() {
        Bundle ret = super.onSaveInstanceState();

        ret.putBoolean(STATE_REMINDERS_EDITED, mRemindersEdited);
        ret.putBoolean(STATE_REMINDER_DISCARDED, mReminderDiscarded);
        // Indices are saved, not minutes. On restore, updateOptions re-maps any index beyond the
        // options then available.
        ret.putIntegerArrayList(STATE_SELECTED_OPTIONS, mSelectedOptionIndicesList);

        return ret;
    }

    /**
     * Restore the edit state.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null)
        {
            // mRemindersEdited is restored before re-selecting, so selectOption applies the same
            // cap as before saving.
            mRemindersEdited = savedInstanceState.getBoolean(STATE_REMINDERS_EDITED);
            mReminderDiscarded = savedInstanceState.getBoolean(STATE_REMINDER_DISCARDED);
            ArrayList<Integer> list = savedInstanceState.getIntegerArrayList(STATE_SELECTED_OPTIONS);
            mSelectedOptionIndicesList.clear();
            for (Integer itemToIndex : list)
            {
                selectOption(itemToIndex);
            }
        }

        // update ui and listeners
        updateOptions();
        updateListeners();
        updateReminderDisplay();
    }

    /**
     * Called to close the edit; save tells whether or not we want to save before we close
     */
    @Override
    protected void closeEdit(boolean save) {
        // A trimmed model counts as a save, so the model matches the trimmed selection. The base
        // class receives the same effective flag.
        if (save || mReminderDiscarded) {
            if (isAnyOptionsSelected())
            {
                notifyRemindersSetTurnedOnListeners();
                // set on model in case the model wasn't already set
                setRemindersOnModel();
            }
            else
            {
                notifyRemindersSetTurnedOffListeners();
                clearRemindersFromModel();
            }
            updateReminderDisplay();
        } else {
            // reload the previous state from the model when rejecting changes
            updateReminderForm();
        }


        super.closeEdit(save || mReminderDiscarded);
    }

    /**
     * Fills options to choose from based on the current start date time, also builds the check boxes in the right format.
     */
    private void updateOptions() {
        // Each ReminderOption inflates and appends its own rows, so old rows and options are
        // dropped first.
        mOptionsWithCheckBoxesWrapper.removeAllViews();
        mAvailableOptions.clear();
        CalendarItem cal = getCalendarItem();
        for (int i = 0; i < MINUTES_OPTIONS.length; i++)
        {
            // Lead times grow with the index, so once one option falls in the past every later one
            // does too. The kept options are therefore a prefix of MINUTES_OPTIONS, and each
            // option's index equals its position in mAvailableOptions. The largest product, 20160
            // * 60000 = 1,209,600,000, still fits in an int.
            long reminderStartMillis = cal.getStartDateTime().getTime() - (MINUTES_OPTIONS[i] * 60000);
            // add options that occur in the future, or any option for birthdays
            if (reminderStartMillis > System.currentTimeMillis() || cal.isBirthday()) {
                ReminderOption reminderOption = new ReminderOption(MINUTES_OPTIONS[i], i);
                mAvailableOptions.add(reminderOption);
            }
        }
        // remove all reminders if there's no options
        if (mAvailableOptions.isEmpty()) {
            clearRemindersFromModel();
        }

        // update selected options
        updateSelectedOptions();

        // Sets focus on first checkbox.
        if (mAvailableOptions != null && !mAvailableOptions.isEmpty())
        {
            mAvailableOptions.get(0).mCheckBox.requestFocus();
        }
    }

    /**
     * Selects the option at {@code index}.
     *
     * @param index the selected option index.
     */
    private void selectOption(int index) {
        // Duplicates are ignored. After an add the list is re-sorted descending, so the first
        // element is the longest lead time and the last the shortest.
        if (!mSelectedOptionIndicesList.contains(index))
        {
            mSelectedOptionIndicesList.add(index);
            // keep the selected indices in descending order
            Collections.sort(mSelectedOptionIndicesList, Collections.reverseOrder());
        }

        // Uncheck the last selected option if the total selected options are more than the maximum.
        int maxRemindersToUse = 3;
        // Until the dialog is first shown, up to three reminders loaded from the model are kept.
        // After clearExtraReminders sets mRemindersEdited, the activity's maximum applies.
        if (mRemindersEdited)
        {
            maxRemindersToUse = getMaximumNumberOfReminders();
        }
        // When over the cap, the previously selected option is dropped rather than the new one.
        // mLastOptionSelected then becomes the new index.
        if (mSelectedOptionIndicesList.size() > maxRemindersToUse)
        {
            // remove most recent added options
            unselectOption(mLastOptionSelected);
            // uncheck most recent added option
            if (mLastOptionSelected >= 0)
            {
                mAvailableOptions.get(mLastOptionSelected).getCheckBox().setChecked(false);
            }
        }

        mLastOptionSelected = index;
    }

    /**
     * Unselects the option at {@code index}.
     *
     * @param index the option index to unselect.
     */
    private void unselectOption(int index) {
        // Integer.valueOf makes this remove by value. remove(int) would treat the index as a list
        // position.
        mSelectedOptionIndicesList.remove(Integer.valueOf(index));
    }

    /**
     * @return {@code true} if any option is selected.
     */
    public boolean isAnyOptionsSelected() {
        return !mSelectedOptionIndicesList.isEmpty();
    }

    /**
     * Returns the highest selected option index.
     */
    private int getHighestSelectedOptionIndex()
    {
        int highestSelectedIndex = -1;
        if (mSelectedOptionIndicesList != null && !mSelectedOptionIndicesList.isEmpty()) {
            for (int index : mSelectedOptionIndicesList) {
                if (index > highestSelectedIndex) {
                    highestSelectedIndex = index;
                }
            }
        }
        return highestSelectedIndex;
    }

    /**
     * Refreshes the selected options and restore states.
     */
    private void updateSelectedOptions() {

        // Uncheck the options that are disabled now.
        while (getHighestSelectedOptionIndex() > mAvailableOptions.size() - 1) {
            // An index past the end is an option that now lies in the past. It is swapped for the
            // last option still available, the longest lead time left. The list is descending, so
            // the highest index is its first element.
            unselectOption(getHighestSelectedOptionIndex());
            if (!mAvailableOptions.isEmpty()) {
                selectOption(mAvailableOptions.size() - 1);
            }
        }

        // Checks the previously checked option(s).
        List<Integer> selectedOptionsIndicesCopy = new ArrayList<>(mSelectedOptionIndicesList.size());
        // Iterates over a copy because setChecked(true) fires the change listener, which calls
        // selectOption and re-sorts mSelectedOptionIndicesList. Iterating the live list would
        // throw ConcurrentModificationException.
        selectedOptionsIndicesCopy.addAll(mSelectedOptionIndicesList);

        // Checks the selected options.
        for (int index : selectedOptionsIndicesCopy) {
            mAvailableOptions.get(index).getCheckBox().setChecked(true);
        }
    }


    private int getMaximumNumberOfReminders()
    {
        // The host activity must be an EditCalendarItem, otherwise the cast fails.
        return ((EditCalendarItem)getActivity()).getMaximumNumberReminders();
    }

    /**
     * Public listeners for when we set on/off reminders
     */
    public void addRemindersSetListener(RemindersSetListener listener)
    {
        mRemindersSetListeners.add(listener);
    }

    /**
     * Notify listeners that we're turning on
     */
    private void notifyRemindersSetTurnedOnListeners()
    {
        for (RemindersSetListener listener : mRemindersSetListeners)
        {
            listener.onRemindersSet();
        }
    }

    /**
     * Notify listeners that we're turning off
     */
    private void notifyRemindersSetTurnedOffListeners()
    {
        for (RemindersSetListener listener : mRemindersSetListeners)
        {
            listener.onRemindersUnset();
        }
    }

    /**
     * Gets reminders from model
     */
    private int[] getRemindersFromModel()
    {
        return getCalendarItem().getRemindersMinutesBeforeNotSent();
    }

    /**
     * Set reminders on the model
     */
    private void setRemindersOnModel()
    {
        // Deletes all the Reminders first.
        clearRemindersFromModel();

        // save minutes in array
        int size = mSelectedOptionIndicesList.size();
        int[] minutesBefores = new int[size];
        for (int i = 0; i < size; i++) {
            // Minutes are written in the selection's descending index order, longest lead time
            // first.
            minutesBefores[i] = mAvailableOptions.get(mSelectedOptionIndicesList.get(i)).getMinutes();
        }
        // save minutes in the model
        getCalendarItem().setRemindersMinutesBefore(minutesBefores);
    }

    /**
     * Clears the reminders from the model
     */
    private void clearRemindersFromModel() {
        getCalendarItem().clearReminders();
    }

    /**
     * Inner helper class to hold the view of a reminder option as well as handling its selected/deselected state
     */
    private class ReminderOption
    {
        private int mMinutes;
        private int mIndex;
        private TextView mTextView;
        private CheckBox mCheckBox;

        private ReminderOption(int minutes, int index)
        {
            mMinutes = minutes;
            // mIndex is both the MINUTES_OPTIONS index and the position in mAvailableOptions.
            mIndex = index;
            boolean useGrayButtons = CobrandProvider.getInstance(getActivity()).useGrayNavIcons();
            // Inflating with a root attaches the separator at once, so each option row is preceded
            // by its own separator.
            mLayoutInflater.inflate(R.layout.form_separator, mOptionsWithCheckBoxesWrapper);
            View layout = mLayoutInflater.inflate(R.layout.option_with_checkbox, null);
            mTextView = (TextView)layout.findViewById(R.id.label_option);
            mTextView.setText(toString());
            mCheckBox = (CheckBox)layout.findViewById(R.id.option_checkbox);
            if (useGrayButtons)
            {
                mCheckBox.setButtonDrawable(R.drawable.list_checkbox_gray);
            }
            // Tapping the row toggles the checkbox, which fires the checked-change listener below.
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // auto trigger onChecked
                    mCheckBox.toggle();
                }
            });
            CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        mTextView.setTypeface(Typeface.DEFAULT_BOLD);
                        selectOption(mIndex);
                    } else {
                        mTextView.setTypeface(Typeface.DEFAULT);
                        unselectOption(mIndex);
                    }
                    // Every change redraws the rows, the explanation and the clear-all button
                    // state.
                    updateReminderDisplay();
                }
            };
            mCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
            mOptionsWithCheckBoxesWrapper.addView(layout);
        }

        public String toString()
        {
            return ActivityUtils.getDurationDisplay(getContext().getResources(), mMinutes, true);
        }

        private int getMinutes() {
            return mMinutes;
        }

        private CheckBox getCheckBox() {
            return mCheckBox;
        }

    }
}
