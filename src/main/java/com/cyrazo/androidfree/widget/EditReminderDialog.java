package com.cyrazo.androidfree.widget;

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

import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.activity.EditCalendarItem;
import com.cyrazo.androidfree.data.CobrandProvider;
import com.cyrazo.androidfree.data.HouseholdProvider;
import com.cyrazo.androidfree.data.PhoneSettingsProvider;
import com.cyrazo.androidfree.model.CalendarItem;
import com.cyrazo.androidfree.model.Household;
import com.cyrazo.androidfree.model.PhoneSettings;
import com.cyrazo.androidfree.util.ActivityUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reminder edit dialog - supports configuring reminders for calendar events
 *
 * The selected reminders are kept in the dialog while the user edits them and are only put on the model
 * when the dialog is closed with save (or when a selection had to be discarded due to the reminder limit).
 *
 * <p> Note: we use a fixed array of reminder offsets (MINUTES_OPTIONS) as calendar reminders are
 * represented as number of minutes before the event. Offsets that already lie in the past are not offered,
 * unless the calendar item is a birthday.
 */
public class EditReminderDialog extends EditCalendarItemDialog implements EditAttendeesDialog.AttendeesChangedListener,
        StartDateTimeChangedListener, EditCalendarItem.ClearAllRemindersListener
{
    /**
     * These positions address mAvailableOptions. They match MINUTES_OPTIONS positions because the
     * offered options always form a prefix of that array.
     */
    private static final int DEFAULT_OPTION_INDEX = 5; // defaults to one hour in MINUTES_OPTIONS
    private static final int DEFAULT_BIRTHDAY_OPTION_INDEX = 8; // defaults to 6 hours in MINUTES_OPTIONS
    private static final int DEFAULT_BIRTHDAY_ADDITIONAL_OPTION_INDEX = 13; // defaults to 1 week in MINUTES_OPTIONS
    private static final String STATE_REMINDERS_EDITED = "remindersEdited";
    private static final String STATE_REMINDER_DISCARDED = "reminderDiscarded";
    private static final String STATE_SELECTED_OPTIONS = "selectedOptions";

    /**
     * Offsets in minutes, strictly ascending. A larger offset lies earlier in time, so the options
     * still in the future always form a prefix of this array. That is why ReminderOption.mIndex
     * can index both this array and mAvailableOptions.
     */
    private static final int[] MINUTES_OPTIONS =
            {0, 5, 10, 15, 30, 60, 120, 180, 360, 720, 1440, 2880, 4320, 10080, 20160};

    /**
     * Ids for the three reminder rows. Every row loop assumes exactly three entries here and in
     * sLabelReminderArray.
     */
    private static final int[] sViewReminderArray = new int[]{ R.id.view_reminder_1,
            R.id.view_reminder_2,R.id.view_reminder_3};
    private static final int[] sLabelReminderArray = new int[]{ R.id.label_reminder_1,
            R.id.label_reminder_2,R.id.label_reminder_3};

    private LinearLayout mOptionsWithCheckBoxesWrapper;
    private TextView mReminderExplanation;
    private List<TextView> mReminderDisplayList;
    private List<TextView> mReminderDialogDisplayList;
    private LayoutInflater mLayoutInflater;
    private int mLastOptionSelected;

    private Button mClearAllButton;

    private Household mHousehold;
    private List<RemindersSetListener> mRemindersSetListeners;
    private boolean mRemindersEdited = false; // So we know that we should respect all what user did
    private boolean mAlertAccepted = false; // User has clicked through the "too many reminders" alert
    private boolean mReminderDiscarded = false; // Should be true when we discard any of user selections due to reminder limit, to update form on undo
    private boolean mIsBDay = false; // Is the calendar item for which the reminders are set a birthday?
    /**
     * Field initializers run only after the superclass constructor returns, so this lookup happens
     * after super(...) and before the constructor body below.
     */
    private PhoneSettings mPhoneSettings = PhoneSettingsProvider.getInstance(getContext()).getPhoneSettings();

    /**
     * Rebuilt from scratch by updateOptions; position i holds MINUTES_OPTIONS[i].
     */
    private List<ReminderOption> mAvailableOptions = new ArrayList<ReminderOption>();
    // Keep the selected indices here, sorted highest (top) to lowest (bottom)
    private ArrayList<Integer> mSelectedOptionIndicesList = new ArrayList<Integer>();

    public EditReminderDialog(Activity activity, int viewId, ScrollView scroll, RelativeLayout layout,
                              CalendarItem model)
    {
        super(activity, viewId, R.layout.edit_calendaritem_reminder, scroll,
                layout, model);
        mIsBDay = model.isBirthday();
        // Order matters: the options must exist before listeners can be attached and the form can
        // check them. Checking boxes in updateReminderForm already runs the selection callbacks.
        updateOptions(); // setup list of calendar item reminder minute offsets
        updateListeners(); // Hook up onClick() for all the options
        updateReminderForm(); // Display current options in the model
    }

    protected int preEmptDialog() {
        // Returns 114 only while the alert has not been accepted and more options are selected
        // than the activity allows; otherwise 0.
        return (!mAlertAccepted && (mSelectedOptionIndicesList.size() > getMaximumNumberOfReminders())) ?
                114 : 0;
    }

    /**
     * Permanently disable the showing of the "maximum reminders reached" alert after the user clicks through it
     */
    public void setAlertAccepted() {
        mAlertAccepted = true;
    }


    /** @inheritDoc */
    protected void setupViews(int layoutId) {
        super.setupViews(layoutId);
        // -1 means no previous selection; selectOption checks for it before touching a checkbox.
        mLastOptionSelected = -1;

        mHousehold = HouseholdProvider.getInstance(getContext()).getHousehold();

        mLayoutInflater = getLayoutInflater();

        mReminderDisplayList = new ArrayList<TextView>(3);
        mReminderDialogDisplayList = new ArrayList<TextView>(3);
        // Collect the reminder text views of the three rows, both on the display and in the dialog
        for( int i = 0; 3 > i; i++ ) {
            mReminderDisplayList.add((TextView) findDisplayViewById(sViewReminderArray[i]));
            mReminderDialogDisplayList.add((TextView) findViewById(sViewReminderArray[i]));
        }

        mReminderExplanation = (TextView) findDisplayViewById(R.id.reminder_explanation);
        mOptionsWithCheckBoxesWrapper = (LinearLayout) findViewById(R.id.edit_dialog_options);
        mRemindersSetListeners = new ArrayList<RemindersSetListener>();

        mClearAllButton = (Button) findViewById(R.id.clear_all);

        mClearAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button leaves the selection alone here; it only asks the activity to show
                // dialog 203.
                getActivity().showDialog(203);
            }
        });
    }

    /**
     * Uncheck all the options in the dialog
     */
    private void clearAllCheckmarks() {
        // The size is read once because each uncheck shrinks the list. setChecked(false) runs
        // onCheckedChanged, which removes that index, so element 0 is the next one still selected.
        final int length = mSelectedOptionIndicesList.size();
        // Uncheck all the options
        // We get a notification that checkedness has changed - will be generated for the first selected
        for (int n = 0; n < length; n++) {
            int index = mSelectedOptionIndicesList.get(0).intValue();
            mAvailableOptions.get(index).getCheckBox().setChecked(false);
            // The list is updated as part of the onCheckedChange callback
        }
    }

    /**
     * Update the reminder form from the current calendar item model
     */
    private void updateReminderForm() {
        // Only reminders not yet sent come back. Offsets with no matching offered option do not
        // appear in the form.
        int[] reminderOffsets = getRemindersFromModel();
        if (reminderOffsets.length > 0) {
            // Model has reminders set in it - update the form
            int length = mAvailableOptions.size();
            for (int i = 0; i < length; i++) {
                ReminderOption option = mAvailableOptions.get(i);
                int minutes = option.getMinutes();
                // Each setChecked that changes state runs the option's listener, so the selected
                // list follows the model from here.
                if (unsortedIntArrayContains(reminderOffsets, minutes)) {
                    // The model has this reminder enabled, so update the form
                    option.getCheckBox().setChecked(true);
                } else {
                    option.getCheckBox().setChecked(false);
                }
            }
        } else {
            // Model has no reminders set in it - make sure nothing is checked in the form
            clearAllCheckmarks();
        }
        // Always update all visual parts of reminder UI
        updateReminderDisplay();
    }

    /**
     * Returns true if unsorted array of ints contains value
     *
     * @param array array of ints, in any order
     * @param value value to look for in array
     * @return boolean if value was found in array
     */
    private boolean unsortedIntArrayContains(int[] array, int value) {
        // Linear scan; an empty array gives false.
        for (int ele: array) {
            if (value == ele) {
                return true;
            }
        }
        return false;
    }

    /**
     * Remove any additional reminders that were permitted in the model before the user started editing it
     */
    private void clearExtraReminders() {
        // Trimming happens only before the first edit; afterwards selectOption enforces the limit.
        if (!mRemindersEdited) {
            while (mSelectedOptionIndicesList.size() > getMaximumNumberOfReminders()) {
                // The list is sorted highest index first, so the tail holds the shortest offsets.
                // Example: [13, 8, 5] with a limit of 1 removes 5, then 8, and keeps 13 (one
                // week).
                int option = mSelectedOptionIndicesList.remove(mSelectedOptionIndicesList.size() - 1);
                unselectOption(option);
                // Unchecking runs the listener. Its unselectOption finds nothing left to remove,
                // and it redraws the rows.
                mAvailableOptions.get(option).getCheckBox().setChecked(false);
                // Makes closeEdit write the trimmed list to the model even when the dialog is
                // cancelled.
                mReminderDiscarded = true;
            }
        }
        // Set after trimming, so the trim sees the unedited state and later selectOption calls use
        // the real limit.
        mRemindersEdited = true;
    }

    @Override
    protected void onShow(View source) {
        // clear extra reminders and set defaults before switching into edit mode
        clearExtraReminders();
        // Runs after the trim and after mRemindersEdited is set, so defaults are capped by the
        // real limit. For a birthday with a limit of 1, the second default replaces the first and
        // only one week remains.
        selectDefaultOption();

        // selectOption does not check boxes; rebuilding the options checks a box for every
        // selected index.
        updateOptions(); // update calendar item reminder options
        updateReminderDisplay(); // reveal the reminder UI as appropriate
    }

    private void updateClearAllButtonEnabled() {
        mClearAllButton.setEnabled(isAnyOptionsSelected());
    }

    private void selectDefaultOption() {
        if (!mAvailableOptions.isEmpty()) {
            if (mSelectedOptionIndicesList.isEmpty()) {
                if (mIsBDay) {
                    // select 6 hours and 1 week before, limited to the available options
                    selectOption(Math.min(mAvailableOptions.size() - 1, 
                            DEFAULT_BIRTHDAY_OPTION_INDEX));
                    selectOption(Math.min(mAvailableOptions.size() - 1, 
                            DEFAULT_BIRTHDAY_ADDITIONAL_OPTION_INDEX));
                } else {
                    // Math.min clamps to the last offered offset. Example: an event 45 minutes
                    // ahead offers 0 to 30 minutes (indices 0 to 4), so min(4, 5) selects 30
                    // minutes.
                    selectOption(Math.min(mAvailableOptions.size() - 1, 
                            DEFAULT_OPTION_INDEX));
                }

            }
        }
    }

    // Attendees might change while we're in edit mode and we need notice, so a notification pattern is used.
    public void onAttendeesChanged() {
        // Number of attendees changed while we've got reminders open, so revisit the number of reminders we'll show.
        updateReminderDisplay();
    }

    public void onClearAllReminders() {
        clearAllCheckmarks();
    }

    protected void setupCobrand() {
        super.setupCobrand();
        if (mUseGrayButtons) {
            Button clearAllButton = (Button) findViewById(R.id.clear_all);
            ActivityUtils.makeButtonGray(clearAllButton);
        }
    }

    private void updateListeners() {
        CalendarItem item = getCalendarItem();
        // Past items other than birthdays lose their click listeners. setupListeners attaches them
        // again when the start time moves forward.
        if (ActivityUtils.isCalendarItemInThePast(item) && !item.isBirthday()) {
            for (View view : getListenerTargets()) {
                view.setOnClickListener(null);
            }
        }
        else {
            setupListeners();
        }
    }

    public void onStartDateTimeChanged()
    {
        // The options are rebuilt for the new start time first, which may move selections to a
        // shorter offset. Only then are listeners, rows and the model updated.
        updateOptions();
        updateListeners();
        updateReminderDisplay(); // refresh the reminder UI for the new start time
        // Ordinary edits reach the model only in closeEdit, but a start time change writes the
        // adjusted selection at once.
        setRemindersOnModel();  // Update modifications at the same time
    }


    public void updateNumberOfRemindersShowing() {
        updateReminderDisplay();
    }

    private void updateReminderDisplay() {
        int numRemindersThisUserHasSet;
        int numberRemindersToShow;
        int index;

        String noReminderText = getContext().getResources().getString(R.string.no_reminder);

        CalendarItem item = getCalendarItem();
        // Past items other than birthdays show a single no-reminder row plus the explanation,
        // whatever is selected.
        if (ActivityUtils.isCalendarItemInThePast(item) && !item.isBirthday())
        {
            mReminderDisplayList.get(0).setText(noReminderText);
            mReminderDialogDisplayList.get(0).setText(noReminderText);
            for (int i = 1; i < 3; i++)
            {
                findDisplayViewById(sViewReminderArray[i]).setVisibility(View.GONE);
                findViewById(sViewReminderArray[i]).setVisibility(View.GONE);
                findDisplayViewById(sLabelReminderArray[i]).setVisibility(View.GONE);
                findViewById(sLabelReminderArray[i]).setVisibility(View.GONE);
            }

            mReminderExplanation.setText(ActivityUtils.getReminderExplanation(getCalendarItem(), mHousehold, mPhoneSettings,
                    getResources(), getActivity()));
            findDisplayViewById(R.id.label_reminder_explanation).setVisibility(View.VISIBLE);
            findDisplayViewById(R.id.reminder_explanation).setVisibility(View.VISIBLE);
        }
        else
        {

            index = 0;
            numRemindersThisUserHasSet = 0;
            numberRemindersToShow = 3;

            // When reminders are unsupported, nothing selected is shown and every row falls
            // through to the no-reminder text.
            if (ActivityUtils.remindersSupported(getCalendarItem(), mHousehold, mPhoneSettings,
                    getResources(), getActivity()))
            {
                // Display at most 3 of the selected reminders
                for (int selectedIndex : mSelectedOptionIndicesList)
                {
                    // The list is sorted highest index first, so the three longest offsets are the
                    // ones shown.
                    if (index >= 3)
                        break;

                    // There's a selected reminder here, so let's put it in the row
                    String xMinutes = mAvailableOptions.get(selectedIndex).toString();
                    mReminderDisplayList.get(index).setText(xMinutes);
                    mReminderDialogDisplayList.get(index).setText(xMinutes);
                    index++;
                    numRemindersThisUserHasSet++;
                }
            }

            // Rows 2 and 3 collapse only when the limit is 1 and at most one reminder is shown.
            // With a limit of 1 but several reminders still selected, all three rows stay visible.
            if ((1 == getMaximumNumberOfReminders()) && (numRemindersThisUserHasSet <= 1)) {
                numberRemindersToShow = 1;
            }
            // The remaining reminder rows go on a "no reminder was set here" state
            for (int i = index; i < 3; i++)
            {
                // index and i advance together, so this fills rows index through 2.
                mReminderDisplayList.get(index).setText(noReminderText);
                mReminderDialogDisplayList.get(index).setText(noReminderText);
                index++;
            }

            // Reveal rows as appropriate for the item being edited. Rows 2 and 3 (including labels) are hidden
            // when only one reminder is allowed and at most one is set. Row 1 is always shown.
            for( int i = 1; i < numberRemindersToShow; i++ )
            {
                findDisplayViewById(sViewReminderArray[i]).setVisibility(View.VISIBLE);
                findViewById(sViewReminderArray[i]).setVisibility(View.VISIBLE);
                findDisplayViewById(sLabelReminderArray[i]).setVisibility(View.VISIBLE);
                findViewById(sLabelReminderArray[i]).setVisibility(View.VISIBLE);
            }
            for( int i = numberRemindersToShow; i < 3; i++ )
            {
                findDisplayViewById(sViewReminderArray[i]).setVisibility(View.GONE);
                findViewById(sViewReminderArray[i]).setVisibility(View.GONE);
                findDisplayViewById(sLabelReminderArray[i]).setVisibility(View.GONE);
                findViewById(sLabelReminderArray[i]).setVisibility(View.GONE);

            }

            // The reminder explanation should never be shown unless the user has actually set one.
            if( isAnyOptionsSelected() )
            {
                mReminderExplanation.setText(ActivityUtils.getReminderExplanation(getCalendarItem(), mHousehold,
                        mPhoneSettings, getResources(), getActivity()));

                findDisplayViewById(R.id.label_reminder_explanation).setVisibility(View.VISIBLE);
                findDisplayViewById(R.id.reminder_explanation).setVisibility(View.VISIBLE);
            }
            else
            {
                mReminderExplanation.setText(null);
                // no explanation text means we hide that whole field
                findDisplayViewById(R.id.label_reminder_explanation).setVisibility(View.GONE);
                findDisplayViewById(R.id.reminder_explanation).setVisibility(View.GONE);
            }
        }

        updateClearAllButtonEnabled();
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle ret = super.onSaveInstanceState();
        ret.putBoolean(STATE_REMINDERS_EDITED, mRemindersEdited);
        ret.putBoolean(STATE_REMINDER_DISCARDED, mReminderDiscarded);
        // Indices, not minutes, are stored; they only make sense against the same MINUTES_OPTIONS
        // ordering.
        ret.putIntegerArrayList(STATE_SELECTED_OPTIONS, mSelectedOptionIndicesList);
        return ret;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // Restored before the replay so selectOption applies the same cap as before.
            mRemindersEdited = savedInstanceState.getBoolean(STATE_REMINDERS_EDITED);
            mReminderDiscarded = savedInstanceState.getBoolean(STATE_REMINDER_DISCARDED);
            // We need to replay all the additions to the selected list
            ArrayList<Integer> indices = savedInstanceState.getIntegerArrayList(STATE_SELECTED_OPTIONS);
            mSelectedOptionIndicesList.clear();
            // Replaying through selectOption keeps the list sorted and free of duplicates. The
            // checkboxes are checked afterwards by updateOptions, which also moves indices no
            // longer offered down to the last offered one.
            for (int index: indices) {
                selectOption(index);
            }
        }
        updateOptions();
        updateListeners();
        updateReminderDisplay(); // show the restored reminder state
    }

    /**
     *
     * Update model and update display with latest changes from dialog
     *
     */
    protected void closeEdit(boolean save) {
        // Also save when a selection was discarded due to the reminder limit
        if (save || mReminderDiscarded)
        {
            // User has exited the dialog, so let's update the reminders data and refresh our activity to match
            if (isAnyOptionsSelected()) {
                // There is at least one reminder set so broadcast the info
                notifyRemindersSetTurnedOnListeners();
                setRemindersOnModel();
            } else {
                // All reminders unset
                notifyRemindersSetTurnedOffListeners();
                clearRemindersFromModel();
            }
            // Need to update the UI state to be consistent with latest change
            updateReminderDisplay();
        } else {
            // Restore the last state of the dialog form if canceling does not result in a change to the model
            updateReminderForm();
        }
        // The superclass receives the same decision used above, so a discard counts as a save
        // there too.
        super.closeEdit(save || mReminderDiscarded);
        mReminderDiscarded = false;
    }

    /**
     * Creates and adds option checkboxes (ReminderOption) to mOptionsWithCheckBoxesWrapper
     */
    private void updateOptions()
    {
        // Old rows and their listeners are dropped; the new checkboxes start unchecked until
        // updateSelectedOptions checks them.
        mOptionsWithCheckBoxesWrapper.removeAllViews();
        mAvailableOptions.clear();
        CalendarItem item = getCalendarItem();
        for (int i = 0; i < MINUTES_OPTIONS.length; i++)
        {
            // Only offer reminder times that are still in the future (birthdays get all of them), so the user
            // can't select an impossible time
            long reminderStartMs = item.getStartDateTime().getTime() - (MINUTES_OPTIONS[i] * 60000);

            // The reminder must fall strictly after now, so an offset landing exactly on the
            // current time is not offered. The offset product above uses int arithmetic: 20160 *
            // 60000 = 1,209,600,000 fits, but entries above 35791 would overflow.
            if ((reminderStartMs > System.currentTimeMillis()) || item.isBirthday())
            {
                // i is the position in MINUTES_OPTIONS and, since offered offsets form a prefix,
                // also the position in mAvailableOptions.
                ReminderOption reminderOption = new ReminderOption(MINUTES_OPTIONS[i], i);
                mAvailableOptions.add(reminderOption);
            }
        }
        // If there are no available options remaining, we need to clear reminders as it is no longer possible to set
        // reminders for this calendar item
        if (mAvailableOptions.isEmpty()) {
            // Reached when a non-birthday starts no later than now, since even offset 0 fails the
            // check above.
            clearRemindersFromModel();
        }
        // Must follow the rebuild, because selected indices may now point past the shorter list.
        updateSelectedOptions();

        if (mAvailableOptions != null && !mAvailableOptions.isEmpty())
        {
            // Claim focus for the first available options; it suggests that's a good place to start editing
            mAvailableOptions.get(0).mCheckBox.requestFocus();
        }
    }

    /**
     * Add index of a reminder selection to the options list, dropping the previous selection if the limit is exceeded
     */
    private void selectOption(int index)
    {
        // Duplicates are not added, but the cap check below still runs and mLastOptionSelected
        // still moves.
        if (!mSelectedOptionIndicesList.contains(index)) {
            mSelectedOptionIndicesList.add(index);
            Collections.sort(mSelectedOptionIndicesList, Collections.reverseOrder());
        }
        // Until the user has edited the reminders, allow up to 3
        int maxReminders = 3;
        if (mRemindersEdited) {
            maxReminders = getMaximumNumberOfReminders();
        }
        // The previous selection is undone, not the new one, so the latest choice stays. Example:
        // with a limit of 1 and 5 selected, checking 8 gives [8, 5]; then 5 is removed and
        // unchecked, and 8 remains. When mLastOptionSelected is -1, nothing is removed.
        if (mSelectedOptionIndicesList.size() > maxReminders) {
            // we're hitting the top range - need to "undo" the previous selection that pushed us over the edge
            unselectOption(mLastOptionSelected);
            // now, remember to switch off that option's checkbox, because otherwise the list item has
            // a checkbox check but isn't listed as a "checked" item, which causes issues later
            if (mLastOptionSelected >= 0) {
                // Unchecking runs the listener again; its unselectOption then finds nothing to
                // remove.
                mAvailableOptions.get(mLastOptionSelected).getCheckBox().setChecked(false);
            }
        }
        mLastOptionSelected = index;
    }

    /**
    * Remove index of a reminder selection from the options list
    */
    private void unselectOption(int index) {
        // Integer.valueOf selects List.remove(Object); a bare int would remove by position. An
        // index not in the list is ignored.
        mSelectedOptionIndicesList.remove(Integer.valueOf(index));
    }

    /**
     * Returns true any of the options is selected
     */
    public boolean isAnyOptionsSelected() {
        return !mSelectedOptionIndicesList.isEmpty();
    }

    /**
     * Returns the highest index of the selected option
     */
    private int getHighestSelectedOptionIndex() {
        // -1 for an empty selection, which keeps the loop in updateSelectedOptions from running.
        int result = -1;
        if (mSelectedOptionIndicesList != null && !mSelectedOptionIndicesList.isEmpty()) {
            for (int i: mSelectedOptionIndicesList) {
                if (i > result) {
                    result = i;
                }
            }
        }
        return result;
    }


    private void updateSelectedOptions() {
        // Update the selected options in case the current reminder offset is no longer available
        while (getHighestSelectedOptionIndex() > mAvailableOptions.size() - 1) {
            unselectOption(getHighestSelectedOptionIndex());
            if (!mAvailableOptions.isEmpty()) {
                selectOption(mAvailableOptions.size() - 1);
            }
        }
        // Update the visual state of all check marks according to the currently selected options
        List<Integer> selectedOptionsIndicesCopy = new ArrayList<Integer>(mSelectedOptionIndicesList.size());
        selectedOptionsIndicesCopy.addAll(mSelectedOptionIndicesList);
        for (Integer index: selectedOptionsIndicesCopy) {
            mAvailableOptions.get(index).getCheckBox().setChecked(true);
        }
    }

    /**
     * Get the maximum number of reminders that can be set
     * @return max number of reminders that can be set
     */
    private int getMaximumNumberOfReminders() {
        // The hosting activity must be an EditCalendarItem; any other activity fails the cast.
        return ((EditCalendarItem) getActivity()).getMaximumNumberReminders();
    }

    /**
     * Reminder options for this calendar item.
     */
    private class ReminderOption {
        private int mMinutes;
        private int mIndex;
        private TextView mTextView;
        private CheckBox mCheckBox;

        /**
         * Constructing an option is what puts it on screen: it inflates its own row and appends
         * it, after a separator, to mOptionsWithCheckBoxesWrapper.
         */
        private ReminderOption(int minutes, int index) {
            mMinutes = minutes;
            mIndex = index;
            boolean useGrayButtons = CobrandProvider.getInstance(getActivity()).useGrayNavIcons();

            // The separator goes straight into the wrapper, ahead of the row added at the end of
            // this constructor.
            mLayoutInflater.inflate(R.layout.form_separator, mOptionsWithCheckBoxesWrapper);
            View view = mLayoutInflater.inflate(R.layout.option_with_checkbox, null);
            mTextView = (TextView) view.findViewById(R.id.label_option);
            mTextView.setText(toString());
            mCheckBox = (CheckBox) view.findViewById(R.id.option_checkbox);
            if (useGrayButtons) {
                mCheckBox.setButtonDrawable(R.drawable.list_checkbox_gray);
            }
            // Make it convenient to toggle the anywhere a click might occur on this row...
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Toggle always changes the state, so the listener always fires.
                    mCheckBox.toggle();  // calls onCheckedChanged() in our listener helper below
                }
            });
            // ...and set up a state-change helper to keep the rest of the UI in sync and make it look somewhat obvious
            // in the UI whether or not this reminder is enabled.
            CompoundButton.OnCheckedChangeListener changeHelper = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    // CompoundButton calls this only on an actual state change, so setting a box
                    // to its current state selects or unselects nothing.
                    if (checked) {
                        // We've changed to the on state, so make type bold and add to set of selected options
                        mTextView.setTypeface(Typeface.DEFAULT_BOLD);
                        // mIndex is the MINUTES_OPTIONS position, equal to the position in
                        // mAvailableOptions.
                        selectOption(mIndex);
                    } else {
                        // We've changed to the off state, so make the type non-bold and remove option from current set
                        mTextView.setTypeface(Typeface.DEFAULT);
                        unselectOption(mIndex);
                    }
                    // _always_ make the full view update pass here rather than trying to determine which
                    // display updates are redundant.
                    updateReminderDisplay();
                }
            };
            mCheckBox.setOnCheckedChangeListener(changeHelper);
            mOptionsWithCheckBoxesWrapper.addView(view);
        }

        /**
         * Returns a String corresponding to the duration of the ReminderOption
         */
        @Override
        public String toString() {
            return ActivityUtils.getDurationDisplay(getContext().getResources(), mMinutes, true);
        }

        /**
         * The reminder offset time in minutes before the event the reminder will be sent.
         * @return minutes
         */
        private int getMinutes() {
            return mMinutes;
        }

        /**
         * The checkbox for the option.
         * @return checkbox for option
         */
        private CheckBox getCheckBox() {
            return mCheckBox;
        }
    }

    // ---- Reminder set event notification pattern --- //

    /**
     * Register an object to receive notifications for remindersSet and remindersUnset events
     * @param listener listener to be notified of reminders being set or unset
     */
    public void addRemindersSetListener(RemindersSetListener listener) {
        // mRemindersSetListeners is created in setupViews, so registering needs that to have run.
        mRemindersSetListeners.add(listener);
    }

    /**
     * Notify all registered listeners that reminders are set
     */
    private void notifyRemindersSetTurnedOnListeners() {
        for (RemindersSetListener listener: mRemindersSetListeners) {
            listener.onRemindersSet();
        }
    }

    /**
     * Notify all registered listeners that reminders are no longer set
     */
    private void notifyRemindersSetTurnedOffListeners() {
        for (RemindersSetListener listener: mRemindersSetListeners) {
            listener.onRemindersUnset();
        }
    }

    // ---- Model -related functions --- //

    /**
     * Get the reminder offsets array from the Model
     * @return the reminder offsets array from the Model
     */
    private int[] getRemindersFromModel() {
        return getCalendarItem().getRemindersMinutesBeforeNotSent();
    }

    /**
     * Set the model from the list of checked reminder options in the dialog
     */
    private void setRemindersOnModel() {
        clearRemindersFromModel();
        int numberSelected = mSelectedOptionIndicesList.size();
        int[] minutesBeforeReminders = new int[numberSelected];
        for (int i = 0; i < numberSelected; i++) {
            // Offsets are written in list order, longest first. Example: [8, 5] gives {360, 60}.
            minutesBeforeReminders[i] = mAvailableOptions.get(mSelectedOptionIndicesList.get(i).intValue()).getMinutes();
        }
        getCalendarItem().setRemindersMinutesBefore(minutesBeforeReminders);
    }

    /**
     * Clear reminders from the model
     */
    private void clearRemindersFromModel() {
        getCalendarItem().clearReminders();
    }
}
