/*
 * Edits the reminder lead times of a calendar item through checkbox rows, one for each lead time
 * in MINUTES_OPTIONS whose reminder moment is still in the future (every one of them for a
 * birthday), and mirrors the chosen ones into up to three slots shown on both the form and the
 * dialog. The selection lives in mSelectedOptionIndicesList, which the checkbox listeners, model
 * loading and instance-state restore all change through selectOption and unselectOption. Showing
 * the dialog trims extra selections once, applies defaults and rebuilds the rows. Closing it
 * either writes the selection to the model and notifies the RemindersSetListeners, or reloads the
 * checkboxes from the model. A start-time change rebuilds the options and writes to the model at
 * once.
 */
package com.cyrazo.androidtmobile.widget;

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

import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.activity.EditCalendarItem;
import com.cyrazo.androidtmobile.data.CobrandProvider;
import com.cyrazo.androidtmobile.data.HouseholdProvider;
import com.cyrazo.androidtmobile.data.PhoneSettingsProvider;
import com.cyrazo.androidtmobile.model.CalendarItem;
import com.cyrazo.androidtmobile.model.Household;
import com.cyrazo.androidtmobile.model.PhoneSettings;
import com.cyrazo.androidtmobile.util.ActivityUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * EditReminderDialog is the dialog for editing the reminder for an event.
 *
 */
public class EditReminderDialog extends EditCalendarItemDialog
        implements EditAttendeesDialog.AttendeesChangedListener,
        StartDateTimeChangedListener, EditCalendarItem.ClearAllRemindersListener {

    /**
     * Bundle keys for the edited flag, the discarded flag and the selected indices;
     * onSaveInstanceState and onRestoreInstanceState must use the same keys.
     */
    private static final String STATE_REMINDERS_EDITED = "remindersEdited";
    private static final String STATE_REMINDER_DISCARDED = "reminderDiscarded";
    private static final String STATE_SELECTED_OPTIONS = "selectedOptions";

    /**
     * Lead times in minutes, ascending from 0 to 20160 (two weeks); an option's position here is
     * its index everywhere else. A longer lead time gives an earlier reminder moment, so the lead
     * times still in the future always form a prefix of this array, and each index therefore also
     * matches the option's position in mAvailableOptions. The value 60000 * minutes is computed in
     * int arithmetic; for 20160 it is 1,209,600,000, which still fits.
     */
    private static final int[] MINUTES_OPTIONS = { 0, 5, 10, 15, 30, 60, 120, 180, 360, 720, 1440, 2880, 4320, 10080, 20160};
    /**
     * Three reminder slots; each id is looked up both in the display wrapper and in the dialog, so
     * both layouts must contain these ids.
     */
    private static final int[] sViewReminderArray = {R.id.view_reminder_1, R.id.view_reminder_2,
        R.id.view_reminder_3};
    private static final int[] sLabelReminderArray = {R.id.label_reminder_1, R.id.label_reminder_2,
        R.id.label_reminder_3};

    private static final int DEFAULT_OPTION_INDEX = 5;  // which means 1 hour
    /**
     * Together with the additional index 13 (10080 minutes, one week), a birthday gets two default
     * reminders.
     */
    private static final int DEFAULT_BIRTHDAY_OPTION_INDEX = 8;  // which means 6 hours
    // Default additional option index for Birthday calendar item that has two reminders
    private static final int DEFAULT_BIRTHDAY_ADDITIONAL_OPTION_INDEX = 13;
    /**
     * Rebuilt by updateOptions; position i holds the option whose index is i.
     */
    private List<ReminderOption> mAvailableOptions;

    private LayoutInflater mLayoutInflater;

    private LinearLayout mOptionsWithCheckBoxesWrapper;

    /**
     * Slot text views in the display wrapper and in the dialog, filled in parallel by
     * updateReminderDisplay.
     */
    private List<TextView> mReminderDisplayList;
    private List<TextView> mReminderDialogDisplayList;
    /**
     * Becomes true the first time the dialog is shown; until then selectOption allows three
     * selections instead of the activity's maximum, and clearExtraReminders trims only on that
     * first show.
     */
    private boolean mRemindersEdited = false;
    /**
     * Once set, preEmptDialog stops asking about going over the maximum.
     */
    private boolean mAlertAccepted = false;
    /**
     * Set when clearExtraReminders drops selections; it makes closeEdit save even on cancel, and
     * closeEdit then resets it.
     */
    private boolean mReminderDiscarded = false;
    private TextView mReminderExplanation;
    private Household mHousehold;
    private PhoneSettings mPhoneSettings;
    /**
     * Indices into mAvailableOptions, unique and kept in descending order by selectOption, so the
     * first entry is the longest lead time.
     */
    private ArrayList<Integer> mSelectedOptionIndicesList;
    private List<RemindersSetListener> mRemindersSetListeners;

    private boolean mIsBDay = false;
    private Button mClearAllButton;
    /**
     * Index passed to the previous selectOption call, or -1; it is the one dropped when a new
     * selection goes over the limit.
     */
    private int mLastOptionSelected;


    /**
     * Options must exist before updateReminderForm can check the boxes that match the model's
     * reminders.
     */
    public EditReminderDialog(Activity context, int id, ScrollView scrollView,
        RelativeLayout displayWrapper, CalendarItem calendarItem) {
        super(context, id, R.layout.edit_calendaritem_reminder, scrollView, displayWrapper,
            calendarItem);
        mPhoneSettings = PhoneSettingsProvider.getInstance(getContext()).getPhoneSettings();
        mAvailableOptions = new ArrayList<ReminderOption>();
        mSelectedOptionIndicesList = new ArrayList<Integer>();
        mIsBDay = calendarItem.isBirthday();
        updateOptions();
        updateListeners();
        updateReminderForm();
    }

    @Override
    protected int preEmptDialog() {
        // Returns 0 when no alert is needed. Otherwise it returns the too-many-reminders alert id,
        // which happens when more options are selected than the activity allows and that alert has
        // not yet been accepted.
        int dialogId = 0;
        if (!mAlertAccepted) {
            EditCalendarItem activity = (EditCalendarItem)getActivity();
            int numSelectedReminders = mSelectedOptionIndicesList.size();
            if (numSelectedReminders > activity.getMaximumNumberReminders()) {
                // alert about too many reminders
                dialogId = 114;
            }
        }
        return dialogId;
    }

    public void setAlertAccepted() {
        mAlertAccepted = true;
    }

    @Override
    protected void setupViews(int layoutId) {
        super.setupViews(layoutId);
        // -1 means there is no previous selection; unselectOption(-1) then removes nothing.
        mLastOptionSelected = -1;
        mHousehold = HouseholdProvider.getInstance(getContext()).getHousehold();
        mLayoutInflater = getLayoutInflater();
        mReminderDisplayList = new ArrayList<TextView>(3);
        mReminderDialogDisplayList = new ArrayList<TextView>(3);
        // Both lists get exactly three entries, in the same order as sViewReminderArray.
        for (int ii = 0; ii < 3; ii++) {
            mReminderDisplayList.add((TextView)findDisplayViewById(sViewReminderArray[ii]));
            mReminderDialogDisplayList.add((TextView)findViewById(sViewReminderArray[ii]));
        }
        mReminderExplanation = (TextView)findDisplayViewById(R.id.reminder_explanation);

        mOptionsWithCheckBoxesWrapper = (LinearLayout)(findViewById(R.id.edit_dialog_options));
        mRemindersSetListeners = new ArrayList<RemindersSetListener>();

        mClearAllButton = (Button)findViewById(R.id.clear_all);
        mClearAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // confirm clearing all reminders
                getActivity().showDialog(203);
            }
        });
    }

    /**
     * Clears the checkmarks (unselects all the values), but does not change the
     * available options.
     */
    private void clearAllCheckmarks() {
        // Do this only when the reminders are set (for view mode)
        // This shouldn't be run to change the selection.
        int numSelected = mSelectedOptionIndicesList.size();
        for (int ii = 0; ii < numSelected; ii++) {
            // Reads index 0 on each pass, because the previous pass's uncheck has already removed
            // the old head; the count is fixed before the loop for the same reason.
            int index = mSelectedOptionIndicesList.get(0);
            mAvailableOptions.get(index).getCheckBox().setChecked(false);
            // clearing the checkmark will trigger removing it from the selection indices list
        }
    }

    /**
     * Update the dialog contents to reflect the model state.
     */
    private void updateReminderForm() {
        int[] minutesBeforesInModel = getRemindersFromModel();
        if (minutesBeforesInModel.length > 0) {
            int numberOfOptions = mAvailableOptions.size();
            // Example: with model reminders [60, 10] and every option available, indices 5 and 2
            // are checked and the rest unchecked; the check listeners update the selection list.
            for (int ii = 0; ii < numberOfOptions; ii++) {
                ReminderOption tempReminderOption = mAvailableOptions.get(ii);
                int tempReminderOptionMinutes = tempReminderOption.getMinutes();
                if (unsortedIntArrayContains(minutesBeforesInModel, tempReminderOptionMinutes)) {
                    tempReminderOption.getCheckBox().setChecked(true);
                } else {
                    // it is possible that an entry that is available was somehow changed
                    // in the edit, so we want to make sure this is unchecked
                    tempReminderOption.getCheckBox().setChecked(false);
                }
            }
        } else {
            clearAllCheckmarks();
        }

        updateReminderDisplay();
    }


    /**
     * Linear scan, since the model array has no guaranteed order.
     */
    private boolean unsortedIntArrayContains(int[] array, int checkNumber) {
        for (int number : array) {
            if (checkNumber == number) {
                return true;
            }
        }
        return false;
    }

    private void clearExtraReminders() {
        // This is called the first time the user reaches edit. We clear the extra reminders
        // without bugging the user since they don't know about the limit.
        if (!mRemindersEdited) {
            // Removes from the end of the descending list, so the shortest lead times go first.
            // Example: with a maximum of 1, the selection [10, 5, 3] drops 3 and then 5, leaving
            // [10].
            while (mSelectedOptionIndicesList.size() > getMaximumNumberOfReminders()) {
                int option = mSelectedOptionIndicesList.remove(mSelectedOptionIndicesList.size() - 1);
                unselectOption(option);
                // The index is already removed before the box is unchecked, so the listener's own
                // unselectOption finds nothing left to remove.
                mAvailableOptions.get(option).getCheckBox().setChecked(false);
                // Reminder discarded will force save to the model in closeEdit()
                mReminderDiscarded = true;
            }
        }
        // From here on, selectOption enforces the activity's maximum instead of three.
        mRemindersEdited = true;

    }

    /* (non-Javadoc)
     * @see com.cyrazo.androidtmobile.widget.EditDialog#onShow(android.view.View)
     */
    @Override
    protected void onShow(View source) {
        // Trimming runs before the defaults and the row rebuild, so updateOptions checks only the
        // selections that survive.
        clearExtraReminders();
        selectDefaultOption();
        updateOptions();
        updateReminderDisplay();
    }

    private void updateClearAllButtonEnabled() {
        mClearAllButton.setEnabled(isAnyOptionsSelected());
    }

    /**
     * Will select the "1 hour" option (or the birthday defaults) if no options are currently selected.
     */
    private void selectDefaultOption() {
        // Does nothing when no option is available or something is already selected. Indices are
        // clamped to the last available option: with four options available, the non-birthday
        // default min(3, 5) picks index 3 (15 minutes).
        if (!mAvailableOptions.isEmpty() && mSelectedOptionIndicesList.isEmpty()) {
            if (mIsBDay) {
                selectOption(Math.min(mAvailableOptions.size() - 1, DEFAULT_BIRTHDAY_OPTION_INDEX));
                // If both birthday indices clamp to the same value, selectOption ignores the
                // duplicate.
                selectOption(Math.min(mAvailableOptions.size() - 1,
                    DEFAULT_BIRTHDAY_ADDITIONAL_OPTION_INDEX));
            } else {
                selectOption(Math.min(mAvailableOptions.size() - 1, DEFAULT_OPTION_INDEX));
            }
        }
    }

    @Override
    public void onAttendeesChanged() {
        // Only the display is refreshed; the selection and the model are untouched.
        updateReminderDisplay();
    }

    @Override
    public void onClearAllReminders() {
        // Each uncheck clears its selection through the row listeners; the model is not written
        // here.
        clearAllCheckmarks();
    }

    /* (non-Javadoc)
     * @see com.cyrazo.androidtmobile.widget.EditDialog#setupCobrand()
     */
    @Override
    protected void setupCobrand() {
        super.setupCobrand();
        // The clear-all button is grayed to match the other buttons when the inherited
        // mUseGrayButtons flag is set.
        if (mUseGrayButtons) {
            Button clearAll = (Button)findViewById(R.id.clear_all);
            ActivityUtils.makeButtonGray(clearAll);
        }
    }

    private void updateListeners() {
        CalendarItem cal = getCalendarItem();
        // only allow changes if the event is in the present or a birthday
        if (ActivityUtils.isCalendarItemInThePast(cal) && !cal.isBirthday()) {
            // Removing the click listeners from every target makes the form read-only for a past
            // item that is not a birthday.
            for (View view : getListenerTargets()) {
                view.setOnClickListener(null);
            }
        } else {
            // Reattaches the listeners, so the form becomes editable again if a start-time change
            // moves the item out of the past.
            setupListeners();
        }
    }

    @Override
    public void onStartDateTimeChanged() {
        // Which options are available depends on the start time, so they are rebuilt first; the
        // selection is then written to the model at once instead of on close.
        updateOptions();
        updateListeners();
        updateReminderDisplay();
        setRemindersOnModel();
    }

    public void updateNumberOfRemindersShowing() {
        updateReminderDisplay();
    }

    /**
     * Displays the selected reminders in both the display views and the dialog.
     */
    private void updateReminderDisplay() {
        // A past item that is not a birthday shows one no-reminder slot plus the explanation.
        // Otherwise the selections fill the slots in list order, longest lead time first, up to
        // three, and unused slots get the no-reminder text.
        final int numberOfReminders = 3;
        int numberRemindersToShow = numberOfReminders; // show all values that will be displayed
        String noRemindersText = getContext().getResources().getString(R.string.no_reminder);
        CalendarItem cal = getCalendarItem();
        // only allow changes if the event is in the present or a birthday

        if (ActivityUtils.isCalendarItemInThePast(cal) && !cal.isBirthday()) {
            mReminderDisplayList.get(0).setText(noRemindersText);
            mReminderDialogDisplayList.get(0).setText(noRemindersText);
            for (int ii = 1; ii < numberOfReminders; ii++) {
                findDisplayViewById(sViewReminderArray[ii]).setVisibility(View.GONE);
                findViewById(sViewReminderArray[ii]).setVisibility(View.GONE);
                findDisplayViewById(sLabelReminderArray[ii]).setVisibility(View.GONE);
                findViewById(sLabelReminderArray[ii]).setVisibility(View.GONE);
            }
            mReminderExplanation.setText(ActivityUtils.getReminderExplanation(
                getCalendarItem(), mHousehold, mPhoneSettings, getResources(), getActivity()));
            findDisplayViewById(R.id.label_reminder_explanation).setVisibility(View.VISIBLE);
            findDisplayViewById(R.id.reminder_explanation).setVisibility(View.VISIBLE);
        } else {
            int numRemindersThisUserHasSet = 0;
            if (ActivityUtils.remindersSupported(getCalendarItem(), mHousehold, mPhoneSettings,
                    getResources(), getActivity())) {
                // Selections past the third are skipped; when remindersSupported is false no slot
                // is filled, and every slot shows the no-reminder text.
                for (int index: mSelectedOptionIndicesList) {
                    if (numRemindersThisUserHasSet < numberOfReminders) {
                        String xMinutes = mAvailableOptions.get(index).toString();
                        mReminderDisplayList.get(numRemindersThisUserHasSet).setText(xMinutes);
                        mReminderDialogDisplayList.get(numRemindersThisUserHasSet).setText(xMinutes);
                        // increment for next item
                        numRemindersThisUserHasSet++;
                    }
                }
            }
            // Example: with a maximum of 1 and one selection, only the first row shows; with a
            // maximum of 1 but two selections still present before the first trim, all three rows
            // stay visible.
            if (1 == getMaximumNumberOfReminders() && numRemindersThisUserHasSet <= 1) {
                // This overrides the standard where there are undefined (hidden)
                // reminders set
                numberRemindersToShow = 1;
            }
            // Clean up all the other unused reminders
            for (int ii = numRemindersThisUserHasSet; ii < numberOfReminders; ii++) {
                mReminderDisplayList.get(ii).setText(noRemindersText);
                mReminderDialogDisplayList.get(ii).setText(noRemindersText);
            }
            // For the "extra" items hide, or show the layouts as appropriate
            // The first item is always visible.
            for (int ii = 1; ii < numberRemindersToShow; ii++) {
                findDisplayViewById(sViewReminderArray[ii]).setVisibility(View.VISIBLE);
                findViewById(sViewReminderArray[ii]).setVisibility(View.VISIBLE);
                findDisplayViewById(sLabelReminderArray[ii]).setVisibility(View.VISIBLE);
                findViewById(sLabelReminderArray[ii]).setVisibility(View.VISIBLE);
            }
            // Hide the rest
            for (int ii = numberRemindersToShow; ii < numberOfReminders; ii++) {
                findDisplayViewById(sViewReminderArray[ii]).setVisibility(View.GONE);
                findViewById(sViewReminderArray[ii]).setVisibility(View.GONE);
                findDisplayViewById(sLabelReminderArray[ii]).setVisibility(View.GONE);
                findViewById(sLabelReminderArray[ii]).setVisibility(View.GONE);
            }

            if (isAnyOptionsSelected()) {
                mReminderExplanation.setText(ActivityUtils.getReminderExplanation(
                    getCalendarItem(), mHousehold, mPhoneSettings, getResources(), getActivity()));
                findDisplayViewById(R.id.label_reminder_explanation).setVisibility(View.VISIBLE);
                findDisplayViewById(R.id.reminder_explanation).setVisibility(View.VISIBLE);
            } else {
                mReminderExplanation.setText(null);
                findDisplayViewById(R.id.label_reminder_explanation).setVisibility(View.GONE);
                findDisplayViewById(R.id.reminder_explanation).setVisibility(View.GONE);
            }
        }
        // Runs in both branches, so the clear-all button follows the current selection.
        updateClearAllButtonEnabled();
    }

    /* (non-Javadoc)
     * @see com.cyrazo.androidtmobile.widget.EditDialog#onSaveInstanceState()
     */
    @Override
    public Bundle onSaveInstanceState() {
        Bundle ret = super.onSaveInstanceState();
        ret.putBoolean(STATE_REMINDERS_EDITED, mRemindersEdited);
        ret.putBoolean(STATE_REMINDER_DISCARDED, mReminderDiscarded);
        // Indices are saved rather than minutes; on restore they are reapplied to options rebuilt
        // from the current time.
        ret.putIntegerArrayList(STATE_SELECTED_OPTIONS, mSelectedOptionIndicesList);
        return ret;
    }

    /* (non-Javadoc)
     * @see com.cyrazo.androidtmobile.widget.EditDialog#onRestoreInstanceState(android.os.Bundle)
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            mRemindersEdited = savedInstanceState.getBoolean(STATE_REMINDERS_EDITED);
            mReminderDiscarded = savedInstanceState.getBoolean(STATE_REMINDER_DISCARDED);
            ArrayList<Integer> selectedIndices = savedInstanceState
                    .getIntegerArrayList(STATE_SELECTED_OPTIONS);
            mSelectedOptionIndicesList.clear();
            // Restored indices go through selectOption, which re-sorts them and applies the
            // current limit; updateOptions checks their boxes afterwards.
            for (int index : selectedIndices) {
                selectOption(index);
            }
        }
        // Rebuilding the rows checks the restored indices and moves any that are past the last
        // available option onto it.
        updateOptions();
        updateListeners();
        updateReminderDisplay();
    }

    /* (non-Javadoc)
     * @see com.cyrazo.androidtmobile.widget.EditDialog#closeEdit(boolean)
     */
    @Override
    protected void closeEdit(boolean save) {
        // A discarded reminder forces the save path even on cancel, so the trimmed selection
        // reaches the model and the superclass is told to save too.
        if (save || mReminderDiscarded) {
            // Listeners are told on when anything is selected and off otherwise; the off path also
            // clears the model's reminders.
            if (isAnyOptionsSelected()) {
                notifyRemindersSetTurnedOnListeners();
                // Model needs to be updated with reminders that were used
                setRemindersOnModel();
            } else {
                notifyRemindersSetTurnedOffListeners();
                clearRemindersFromModel();
            }
            updateReminderDisplay();
        } else {
            // Cancel reloads the checkboxes from the model, which undoes unsaved clicks.
            updateReminderForm();
        }
        super.closeEdit(save || mReminderDiscarded);
        // Reset so that the next cancel does not save again.
        mReminderDiscarded = false;
    }

    private void updateOptions() {
        // Old rows are removed before the ReminderOption constructors append new ones to the
        // wrapper.
        mOptionsWithCheckBoxesWrapper.removeAllViews();
        mAvailableOptions.clear();
        CalendarItem cal = getCalendarItem();
        for (int ii = 0; ii < MINUTES_OPTIONS.length; ii++) {
            // Example: with a start 45 minutes from now, lead times 0, 5, 10, 15 and 30 qualify
            // and 60 does not, giving five options with indices 0 to 4; a birthday keeps all
            // fifteen, whatever the time.
            long reminderStartMillis = cal.getStartDateTime().getTime()
                - (60000 * MINUTES_OPTIONS[ii]);
            if (reminderStartMillis > System.currentTimeMillis() || cal.isBirthday()) {
                ReminderOption reminderOption = new ReminderOption(MINUTES_OPTIONS[ii], ii);
                mAvailableOptions.add(reminderOption);
            }
        }

        // The model's reminders are cleared because no option can be offered.
        if (mAvailableOptions.isEmpty()) {
            clearRemindersFromModel();
        }

        // Must follow the rebuild, since it clamps the selections to the new option count and
        // checks the new boxes.
        updateSelectedOptions();

        if (mAvailableOptions != null && !mAvailableOptions.isEmpty()) {
            mAvailableOptions.get(0).mCheckBox.requestFocus();
        }
    }

    /**
     * Method to select an option for the CheckBox.
     * @param index The index of the CheckBox.
     */
    private void selectOption(int index) {
        // Adding it to the list if it is not there yet
        if (!mSelectedOptionIndicesList.contains(index)) {
            mSelectedOptionIndicesList.add(index);
            // Sorting in descending order after each add keeps the longest lead time at the head,
            // which clearExtraReminders and updateReminderDisplay depend on.
            Collections.sort(mSelectedOptionIndicesList, Collections.reverseOrder());
        }

        // Before the first show the cap is three; after it, the cap is the activity's maximum.
        int numberOfRemindersUsed = 3;
        if (mRemindersEdited) {
            numberOfRemindersUsed = getMaximumNumberOfReminders();
        }
        // Example: with a maximum of 2 and the selection [5, 3], where 3 was selected last,
        // checking 8 gives [8, 5, 3]. Then 3 is dropped and its box unchecked, leaving [8, 5]; the
        // box is unchecked after the removal, so its listener's unselectOption does nothing.
        if (mSelectedOptionIndicesList.size() > numberOfRemindersUsed) {
            // Have more than the maximum number of reminders selected. Unselect the last selected item.
            unselectOption(mLastOptionSelected);
            if (mLastOptionSelected >= 0) {
                mAvailableOptions.get(mLastOptionSelected).getCheckBox().setChecked(false);
            }
        }
        // Keep track of the last option selected so we can know what / who to unselect.
        mLastOptionSelected = index;
    }

    /**
     * Method to unselect an option for the CheckBox.
     * @param index The index of the CheckBox.
     */
    private void unselectOption(int index) {
        // Boxing to Integer makes this a removal by value rather than by position.
        mSelectedOptionIndicesList.remove(Integer.valueOf(index));
    }

    public boolean isAnyOptionsSelected() {
        return !mSelectedOptionIndicesList.isEmpty();
    }

    private int getHighestSelectedOptionIndex() {
        // Returns -1 for an empty selection; otherwise, because the list is descending, the result
        // equals its first element.
        int ret = -1;
        if (mSelectedOptionIndicesList != null && !mSelectedOptionIndicesList.isEmpty()) {
            for (int ii : mSelectedOptionIndicesList) {
                if (ii > ret) {
                    ret = ii;
                }
            }
        }
        return ret;
    }

    /** Preconditions:
     *  options must be updated.
     */
    private void updateSelectedOptions() {
        // Each selection past the last available option is replaced by the last available one.
        // Example: the selection [8, 5] with six options (indices 0 to 5) removes 8 and adds 5,
        // which is already present, leaving [5]. With no options left, every selection is removed
        // and the loop stops once the highest index is -1.
        while (getHighestSelectedOptionIndex() > mAvailableOptions.size() - 1) {
            unselectOption(getHighestSelectedOptionIndex());
            if (!mAvailableOptions.isEmpty()) {
                selectOption(mAvailableOptions.size() - 1);
            }
        }

        // Iterate over a copy, since checking an option modifies the selected list.
        List<Integer> selectedOptionsIndicesCopy = new ArrayList<Integer>(mSelectedOptionIndicesList.size());
        selectedOptionsIndicesCopy.addAll(mSelectedOptionIndicesList);
        for (int index
                : selectedOptionsIndicesCopy) {
            // Checking each box fires its listener, which bolds the label and refreshes the
            // display.
            mAvailableOptions.get(index).getCheckBox().setChecked(true);
        }
    }

    private int getMaximumNumberOfReminders() {
        // Requires the hosting activity to be an EditCalendarItem; the cast throws otherwise.
        return ((EditCalendarItem)getActivity()).getMaximumNumberReminders();
    }

    public void addRemindersSetListener(RemindersSetListener listener) {
        mRemindersSetListeners.add(listener);
    }

    private void notifyRemindersSetTurnedOnListeners() {
        for (RemindersSetListener listener : mRemindersSetListeners) {
            listener.onRemindersSet();
        }
    }

    private void notifyRemindersSetTurnedOffListeners() {
        for (RemindersSetListener listener : mRemindersSetListeners) {
            listener.onRemindersUnset();
        }
    }

    /**
     * Gets and returns the array of reminders saved in the Model.
     * @return the array of reminders saved in the Model.
     */
    private int[] getRemindersFromModel() {
        return getCalendarItem().getRemindersMinutesBeforeNotSent();
    }

    /**
     * Sets the reminders available in the dialog to the Model.
     * This method should be called before the dialog is closed.
     */
    private void setRemindersOnModel() {
        // The model is cleared and then given the selected minutes in list order, longest lead
        // time first. Example: the selection [5, 2] writes [60, 10].
        clearRemindersFromModel();
        int selectedRemindersTotal = mSelectedOptionIndicesList.size();
        int[] reminderListFromOptions = new int[selectedRemindersTotal];
        for (int ii = 0; ii < selectedRemindersTotal; ii++) {
            reminderListFromOptions[ii] =
                    mAvailableOptions.get(mSelectedOptionIndicesList.get(ii)).getMinutes();
        }
        getCalendarItem().setRemindersMinutesBefore(reminderListFromOptions);
    }

    /** Clears the Reminders from the Model.
     */
    private void clearRemindersFromModel() {
        getCalendarItem().clearReminders();
    }

    /**
     * One checkbox row; mIndex is both its position in MINUTES_OPTIONS and its position in
     * mAvailableOptions.
     */
    private class ReminderOption {
        private int mMinutes;
        private int mIndex;

        private TextView mTextView;
        private CheckBox mCheckBox;

        private ReminderOption(int minutes, int index) {
            mMinutes = minutes;
            mIndex = index;
            CobrandProvider cobrandProvider = CobrandProvider.getInstance(getActivity());
            boolean useGrayButtons = cobrandProvider.useGrayNavIcons();

            // A separator is attached to the wrapper before each row; the row itself is inflated
            // unattached and is added last, after its listeners are set.
            mLayoutInflater.inflate(R.layout.form_separator, mOptionsWithCheckBoxesWrapper);
            View layout = mLayoutInflater.inflate(R.layout.option_with_checkbox, null);

            mTextView = (TextView)layout.findViewById(R.id.label_option);
            mTextView.setText(toString());
            mCheckBox = (CheckBox)layout.findViewById(R.id.option_checkbox);
            if (useGrayButtons) {
                mCheckBox.setButtonDrawable(R.drawable.list_checkbox_gray);
            }

            // Tapping anywhere on the row toggles the box, which goes through the same listener.
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCheckBox.toggle();
                }
            });

            CompoundButton.OnCheckedChangeListener listener =
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // A checked label is bold; each change updates the selection and
                            // refreshes all slots.
                            if (isChecked) {
                                mTextView.setTypeface(Typeface.DEFAULT_BOLD);
                                selectOption(mIndex);
                            } else {
                                mTextView.setTypeface(Typeface.DEFAULT);
                                unselectOption(mIndex);
                            }
                            updateReminderDisplay();
                        }
                    };
            mCheckBox.setOnCheckedChangeListener(listener);
            mOptionsWithCheckBoxesWrapper.addView(layout);
        }

        @Override
        public String toString() {
            // Used both for the row label and for the text in the display slots.
            return ActivityUtils.getDurationDisplay(
                    getContext().getResources(), mMinutes, true);
        }

        private int getMinutes() {
            return mMinutes;
        }

        private CheckBox getCheckBox() {
            return mCheckBox;
        }
    }
}
