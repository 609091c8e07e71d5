/*
 * Edits a calendar item's reminders as a checklist of lead times before its start, and mirrors up
 * to three chosen reminders into the item's display form and into the dialog. updateOptions builds
 * one checkbox row for each lead time still in the future, or for every lead time on a birthday.
 * Each box's change listener calls selectOption or unselectOption on the shared selection list and
 * then refreshes the display, so checking a box from code follows the same path as a tap.
 * Reminders above the host activity's maximum are trimmed the first time the dialog shows.
 */
package com.cyrazo.android.widget;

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

import com.cyrazo.android.R;
import com.cyrazo.android.activity.EditCalendarItem;
import com.cyrazo.android.data.CobrandProvider;
import com.cyrazo.android.data.HouseholdProvider;
import com.cyrazo.android.data.PhoneSettingsProvider;
import com.cyrazo.android.model.CalendarItem;
import com.cyrazo.android.model.Household;
import com.cyrazo.android.model.PhoneSettings;
import com.cyrazo.android.util.ActivityUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EditReminderDialog extends EditCalendarItemDialog implements EditAttendeesDialog.AttendeesChangedListener,
                StartDateTimeChangedListener, EditCalendarItem.ClearAllRemindersListener {

	//MINUTES_OPTIONS MUST be specified in ascending order
	private static final int[] MINUTES_OPTIONS = new int[] {0, 5, 10, 15, 30, 60, 120, 180, 360, 720, 1440, 2880, 4320, 10080, 20160};
    /**
     * These are positions in mAvailableOptions, which match MINUTES_OPTIONS indices: 5 is 60
     * minutes, 8 is 360 and 13 is 10080. Callers clamp them to the last available position.
     */
    private static final int DEFAULT_OPTION_INDEX = 5;
	private static final int DEFAULT_BIRTHDAY_OPTION_INDEX = 8;
    private static final int DEFAULT_BIRTHDAY_ADDITIONAL_OPTION_INDEX = 13;
    /**
     * These are parallel slot arrays: slot i uses the reminder view and the label with the same i,
     * both in the display layout and in the dialog.
     */
    private static final int[] sViewReminderArray =     {R.id.view_reminder_1, R.id.view_reminder_2, R.id.view_reminder_3};
    private static final int[] sLabelReminderArray =    {R.id.label_reminder_1, R.id.label_reminder_2, R.id.label_reminder_3};
	/**
	 * These are bundle keys for the flags and the selection that survive a saved-state round trip.
	 */
	private static final String STATE_REMINDERS_EDITED = "remindersEdited";
	private static final String STATE_REMINDER_DISCARDED = "reminderDiscarded";
    private static final String STATE_SELECTED_OPTIONS = "selectedOptions";

    private LinearLayout mOptionsWithCheckBoxesWrapper;
    /**
     * These are rebuilt by updateOptions. Because MINUTES_OPTIONS is ascending, the options still
     * in the future always form a prefix of it, so position k here holds MINUTES_OPTIONS[k].
     */
    private List<ReminderOption> mAvailableOptions;
    /**
     * These are positions into mAvailableOptions, kept sorted in descending order by selectOption,
     * so the longest lead time comes first.
     */
    private ArrayList<Integer> mSelectedOptionIndicesList;
    private List<TextView> mReminderDisplayList;
    private List<TextView> mReminderDialogDisplayList;
    private TextView mReminderExplanation;
    private Button mClearAllButton;
    private LayoutInflater mLayoutInflater;
    /**
     * This stays false until the first show has trimmed extra reminders. While it is false,
     * selectOption allows three selections instead of the activity's maximum.
     */
    private boolean mRemindersEdited = false;
	private boolean mAlertAccepted = false;
	/**
	 * This is set when trimming dropped reminders. closeEdit then saves even on cancel and resets
	 * the flag.
	 */
	private boolean mReminderDiscarded = false;
    private List<RemindersSetListener> mRemindersSetListeners;
    private PhoneSettings mPhoneSettings;
    private Household mHousehold;
    /**
     * This is the index passed to the most recent selectOption, or -1 before any call. It is the
     * one dropped when a new selection exceeds the limit.
     */
    private int mLastOptionSelected;
    private boolean mIsBDay = false;

    @Override
    protected int preEmptDialog() {
	    // Returns 114 instead of 0 while more reminders are selected than allowed, unless
	    // setAlertAccepted was called first.
	    return((mAlertAccepted == false)&&(mSelectedOptionIndicesList.size() > getMaximumNumberOfReminders()) ? 114 : 0);
	    }

    public void setAlertAccepted() {
	    mAlertAccepted = true;
	    }

    /**
     * updateOptions needs the wrapper and inflater that setupViews assigns, and updateReminderForm
     * needs the rebuilt options to exist, so these three calls must stay in this order.
     */
    public EditReminderDialog(Activity parent, int dialogId, ScrollView displayDialogContainer, RelativeLayout displayLayout, CalendarItem model) {
        super(parent, dialogId, R.layout.edit_calendaritem_reminder, displayDialogContainer, displayLayout, model);
        mPhoneSettings = PhoneSettingsProvider.getInstance(getContext()).getPhoneSettings();
        mAvailableOptions = new ArrayList<ReminderOption>();
        mSelectedOptionIndicesList = new ArrayList<Integer>();
	    mIsBDay = model.isBirthday();
        updateOptions();
        updateListeners();
        updateReminderForm();
	    }

    @Override
    protected void setupViews(int layoutId) {
        super.setupViews(layoutId);
        mLastOptionSelected = -1;
        mHousehold = HouseholdProvider.getInstance(getContext()).getHousehold();
        mLayoutInflater = getLayoutInflater();
        mReminderDisplayList = new ArrayList<TextView>(3);
        mReminderDialogDisplayList = new ArrayList<TextView>(3);
        // This fills both lists in slot order, so index i of either list is slot i.
        for(int i=0; i < 3; i++) {
            mReminderDisplayList.add((TextView)findDisplayViewById(sViewReminderArray[i]));
            mReminderDialogDisplayList.add((TextView)findViewById(sViewReminderArray[i]));
	        }
        mReminderExplanation = (TextView)findDisplayViewById(R.id.reminder_explanation);
        mOptionsWithCheckBoxesWrapper = (LinearLayout)findViewById(R.id.edit_dialog_options);
        mRemindersSetListeners = new ArrayList<RemindersSetListener>();
        mClearAllButton = (Button)findViewById(R.id.clear_all);
        // The button only opens dialog 203. The boxes are cleared later, through
        // onClearAllReminders.
        mClearAllButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                getActivity().showDialog(203);
                }
            });
	    }

    /**
     * Each setChecked(false) fires that box's listener, which calls unselectOption and shrinks the
     * list. Reading position 0 on each pass therefore reaches every selected item, and the loop
     * runs once per item counted at the start.
     */
    private void clearAllCheckmarks() {
        int size = mSelectedOptionIndicesList.size();
        for(int i=0; i < size; i++) {
            int index = mSelectedOptionIndicesList.get(0); //since the selected list is changing, will always need to access the 0 index to hit all items
            mAvailableOptions.get(index).getCheckBox().setChecked(false);
	        }
        }

    /**
     * Checks each available option whose minutes appear in the model's unsent reminders and
     * unchecks the others. The box listeners rebuild the selection list as a side effect. An empty
     * model clears all checks instead.
     */
    private void updateReminderForm() {
        int[] minutesBefores = getRemindersFromModel();
        if(minutesBefores.length > 0) {
            int size = mAvailableOptions.size();
            for(int i=0; i<size; i++) {
                ReminderOption tempReminderOption = mAvailableOptions.get(i);
                int tempReminderOptionMinutes = tempReminderOption.getMinutes();
                if(unsortedIntArrayContains(minutesBefores, tempReminderOptionMinutes)) {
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


    private boolean unsortedIntArrayContains(int[] valuesToSearch, int testValue) {
        for(int value : valuesToSearch) {
            if(testValue == value) return true;
            }
        return false;
        }

    /**
     * This runs only until the first show; afterwards selectOption enforces the maximum itself.
     */
    private void clearExtraReminders() {
        if(!mRemindersEdited) {
	        while(mSelectedOptionIndicesList.size() > getMaximumNumberOfReminders()) {
				// The list is descending, so its last element is the shortest lead time. For
				// example, with a maximum of 1 and a selection of [8, 5], position 5 (60 minutes)
				// is dropped and 8 is kept.
				int option = mSelectedOptionIndicesList.remove(mSelectedOptionIndicesList.size() - 1);
		        unselectOption(option);
				mAvailableOptions.get(option).getCheckBox().setChecked(false);
		        mReminderDiscarded = true;
		        }
	        }
        mRemindersEdited = true;
	    }

    @Override
    protected void onShow(View view) {
        clearExtraReminders();
	    selectDefaultOption();
        updateOptions();
        updateReminderDisplay();
        }

    private void updateClearAllButtonEnabled() {
        mClearAllButton.setEnabled(isAnyOptionsSelected());
	    }

    /**
     * A birthday gets two defaults; any other item gets one. For example, if an item starts in 45
     * minutes, five options (0 to 30 minutes) are available, and min(4, 5) selects position 4,
     * which is 30 minutes.
     */
    private void selectDefaultOption() {
        if(!mAvailableOptions.isEmpty() && mSelectedOptionIndicesList.isEmpty()) {
	        if(mIsBDay) {
		        selectOption(Math.min(mAvailableOptions.size() - 1, DEFAULT_BIRTHDAY_OPTION_INDEX));
		        selectOption(Math.min(mAvailableOptions.size() - 1, DEFAULT_BIRTHDAY_ADDITIONAL_OPTION_INDEX));
	        	}
	        else {
		        selectOption(Math.min(mAvailableOptions.size() - 1, DEFAULT_OPTION_INDEX));
	        	}
        	}
        }

    public void onAttendeesChanged() {
        updateReminderDisplay();
        }

	@Override
	public void onClearAllReminders() {
		clearAllCheckmarks();
	    }

	@Override
	protected void setupCobrand() {
		super.setupCobrand();

		if(mUseGrayButtons) {
			Button b = (Button)EditReminderDialog.this.findViewById(R.id.clear_all);
			ActivityUtils.makeButtonGray(b);
			}
		}

	private void updateListeners() {
        CalendarItem cal = getCalendarItem();
         // For past items that are not birthdays, the click handlers are removed from the views in
         // getListenerTargets, so the dialog cannot be opened from them.
         if(ActivityUtils.isCalendarItemInThePast(cal) && !cal.isBirthday()) {
            for(View clicker : getListenerTargets()) {
                clicker.setOnClickListener(null);
                }
        } else { //not in the past or is a birthday
                setupListeners();
            }
        }

    public void onStartDateTimeChanged() {
        // The new start time can remove options, so the selection is written to the model at once
        // rather than waiting for closeEdit.
        updateOptions(); //might change available options
        updateListeners();
        updateReminderDisplay();
        setRemindersOnModel();
		}

    public void updateNumberOfRemindersShowing() {
		updateReminderDisplay();
	    }

    /**
     * This rebuilds the three slots in both layouts from the selection, sets which slots and which
     * explanation are visible, and then syncs the Clear All button.
     */
    private void updateReminderDisplay() {
        String noReminderText = getContext().getResources().getString(R.string.no_reminder);
        CalendarItem cal = getCalendarItem();
         // For a past item that is not a birthday, only slot 0 stays, reading "no reminder", while
         // the explanation is still shown.
         if(ActivityUtils.isCalendarItemInThePast(cal) && !cal.isBirthday()) {
            mReminderDisplayList.get(0).setText(noReminderText);
            mReminderDialogDisplayList.get(0).setText(noReminderText);
            for(int i=1; i<3; i++) {
                findDisplayViewById(sViewReminderArray[i]).setVisibility(View.GONE);
                findViewById(sViewReminderArray[i]).setVisibility(View.GONE);
                findDisplayViewById(sLabelReminderArray[i]).setVisibility(View.GONE);
                findViewById(sLabelReminderArray[i]).setVisibility(View.GONE);
                }
            mReminderExplanation.setText(ActivityUtils.getReminderExplanation(getCalendarItem(),mHousehold,mPhoneSettings,getResources(),getActivity()));
            findDisplayViewById(R.id.label_reminder_explanation).setVisibility(View.VISIBLE);
            findDisplayViewById(R.id.reminder_explanation).setVisibility(View.VISIBLE);
        } else { //not in the past or is a birthday
            int i;
            int numReminderTextViewsUsed = 0; //how many slots (0-3) for text displays have we used, correlates with numRemindersThisUserHasSet
            int numberRemindersToShow = 3; //how many of the 3 slots do we want to display
            //first, fill in reminder text
			if(ActivityUtils.remindersSupported(getCalendarItem(),mHousehold,mPhoneSettings,getResources(),getActivity())) {
            for(int optionIndex : mSelectedOptionIndicesList) {
                if(numReminderTextViewsUsed < 3) {
                String xMinutes = mAvailableOptions.get(optionIndex).toString();
                    mReminderDisplayList.get(numReminderTextViewsUsed).setText(xMinutes);
                    mReminderDialogDisplayList.get(numReminderTextViewsUsed).setText(xMinutes);
                    numReminderTextViewsUsed += 1;
                    }
                }
            } //else reminders not supported;
            int numRemindersThisUserHasSet = numReminderTextViewsUsed;
            // With a maximum of 1 and at most one reminder set, only slot 0 shows. If two are set,
            // for example before the first show has trimmed them, all three slots show.
            if((1 == getMaximumNumberOfReminders()) && (numRemindersThisUserHasSet <= 1)) {
                numberRemindersToShow = 1;
                }
            // Unused slots get the "no reminder" text, so stale text from an earlier selection
            // cannot remain.
            while(numReminderTextViewsUsed < 3) {
                mReminderDisplayList.get(numReminderTextViewsUsed).setText(noReminderText);
                mReminderDialogDisplayList.get(numReminderTextViewsUsed).setText(noReminderText);
                numReminderTextViewsUsed++;
                }
            for(i=1; i<numberRemindersToShow; i++) {
                findDisplayViewById(sViewReminderArray[i]).setVisibility(View.VISIBLE);
                findViewById(sViewReminderArray[i]).setVisibility(View.VISIBLE);
                findDisplayViewById(sLabelReminderArray[i]).setVisibility(View.VISIBLE);
                findViewById(sLabelReminderArray[i]).setVisibility(View.VISIBLE);
                }
            for(i=numberRemindersToShow; i<3; i++) {
                findDisplayViewById(sViewReminderArray[i]).setVisibility(View.GONE);
                findViewById(sViewReminderArray[i]).setVisibility(View.GONE);
                findDisplayViewById(sLabelReminderArray[i]).setVisibility(View.GONE);
                findViewById(sLabelReminderArray[i]).setVisibility(View.GONE);
                }
            // The explanation appears only while at least one option is selected.
            if(isAnyOptionsSelected()) {
                mReminderExplanation.setText(ActivityUtils.getReminderExplanation(getCalendarItem(),mHousehold,mPhoneSettings,getResources(),getActivity()));
                findDisplayViewById(R.id.label_reminder_explanation).setVisibility(View.VISIBLE);
                findDisplayViewById(R.id.reminder_explanation).setVisibility(View.VISIBLE);
            } else {
                mReminderExplanation.setText(null);
                findDisplayViewById(R.id.label_reminder_explanation).setVisibility(View.GONE);
                findDisplayViewById(R.id.reminder_explanation).setVisibility(View.GONE);
                }
            }
        updateClearAllButtonEnabled();
        }

    @Override
    public Bundle onSaveInstanceState() {
        // The selection is saved as positions, which still work after restore because they index
        // the same ascending table.
        Bundle ret = super.onSaveInstanceState();
        ret.putBoolean(STATE_REMINDERS_EDITED, mRemindersEdited);
		ret.putBoolean(STATE_REMINDER_DISCARDED, mReminderDiscarded);
        ret.putIntegerArrayList(STATE_SELECTED_OPTIONS, mSelectedOptionIndicesList);
        return ret;
        }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
		// The saved positions are replayed through selectOption, so the saved edited flag,
		// restored first, decides whether the three-item or the maximum limit applies.
		if(savedInstanceState != null) {
			mRemindersEdited = savedInstanceState.getBoolean(STATE_REMINDERS_EDITED);
			mReminderDiscarded = savedInstanceState.getBoolean(STATE_REMINDER_DISCARDED);
			ArrayList<Integer> list = savedInstanceState.getIntegerArrayList(STATE_SELECTED_OPTIONS);
			mSelectedOptionIndicesList.clear();
			for(Integer value : list) {
				selectOption(value);
				}
			}
        updateOptions();
        updateListeners();
        updateReminderDisplay();
        }

    @Override
    protected void closeEdit(boolean save) {
        // On a cancel with nothing trimmed, the boxes are reset from the model. Otherwise the
        // selection is written to the model, or the model is cleared, and listeners hear on or
        // off.
        if((save == false)&&(mReminderDiscarded == false)) {
            updateReminderForm(); //reset reminder checks to what's on model
        } else {
            if(isAnyOptionsSelected()) {
                notifyRemindersSetTurnedOnListeners();
                setRemindersOnModel();
            } else {
                notifyRemindersSetTurnedOffListeners();
                clearRemindersFromModel();
                }
            updateReminderDisplay();
            }
        // A cancel that followed trimming is passed up as a save, since the model was just
        // rewritten.
        super.closeEdit((save || mReminderDiscarded));
        mReminderDiscarded = false;
        }

    /**
     * This discards every row and option, then recreates them unchecked. updateSelectedOptions
     * re-checks the surviving selection afterwards.
     */
    private void updateOptions() {
        mOptionsWithCheckBoxesWrapper.removeAllViews();
        mAvailableOptions.clear();
        CalendarItem cal = getCalendarItem();
        for(int i=0;i<MINUTES_OPTIONS.length;i++) {
            // This is computed in int. The largest product, 20160 * 60 * 1000 = 1,209,600,000,
            // still fits.
            long reminderStartMillis = cal.getStartDateTime().getTime() - (MINUTES_OPTIONS[i]*60*1000);
            // The comparison is strict, so a reminder due exactly now is excluded. For example, an
            // item starting in 45 minutes keeps 30 minutes (due in 15) but drops 60 minutes (15
            // minutes past).
            if((reminderStartMillis > System.currentTimeMillis()) || cal.isBirthday()) { //can't send reminders for past dates unless it's a birthday
                ReminderOption reminderOption = new ReminderOption(MINUTES_OPTIONS[i], i);
                mAvailableOptions.add(reminderOption);
            	}
            }
        if(mAvailableOptions.isEmpty()) {
            clearRemindersFromModel(); //Can't have a reminder if no reminder options -- stale
		    }
        updateSelectedOptions();
        if(mAvailableOptions != null && !mAvailableOptions.isEmpty()) {
            mAvailableOptions.get(0).mCheckBox.requestFocus();
        	}
        }

    /**
     * Duplicates are not added, but a repeat call still re-applies the limit and updates
     * mLastOptionSelected.
     */
    private void selectOption(int index) {
        if(!mSelectedOptionIndicesList.contains(index)) {
            mSelectedOptionIndicesList.add(index);
            Collections.sort(mSelectedOptionIndicesList, Collections.reverseOrder());
            }

	    int numAllowedReminders = 3; //allow 3 reminders to be selected before we've determined how many to cut off
	    if(mRemindersEdited) {
		    numAllowedReminders = getMaximumNumberOfReminders();  //only allow the max # of reminders to be selected once we know the max
	    	}
	    // For example, with the maximum at 1, a selection of [3] and last at 3, selecting 5 gives
	    // [5, 3]. Position 3 is then unselected and its box unchecked, and last becomes 5. With
	    // last at -1, nothing is removed.
	    if(mSelectedOptionIndicesList.size() > numAllowedReminders) { //too many selected, unselect the last added option
		    unselectOption(mLastOptionSelected);
			if(mLastOptionSelected >= 0) {
				mAvailableOptions.get(mLastOptionSelected).getCheckBox().setChecked(false);
			    }
		    }
	    mLastOptionSelected = index;
        }

    private void unselectOption(int index) {
        mSelectedOptionIndicesList.remove(Integer.valueOf(index));
		}

    public boolean isAnyOptionsSelected() {
        return ! mSelectedOptionIndicesList.isEmpty();
        }

    /**
     * This returns -1 for an empty list, which the loop in updateSelectedOptions relies on to
     * stop.
     */
    private int getHighestSelectedOptionIndex() {
        int an_index = -1;
        if(mSelectedOptionIndicesList != null && !mSelectedOptionIndicesList.isEmpty()) {
            for(Integer index : mSelectedOptionIndicesList) {
                if(index > an_index) {
                    an_index = index;
                    }
                }
            }
        return an_index;
        }

    private void updateSelectedOptions() { //called when available have changed to adjust selected based on new options
        // For example, with [8] selected and only positions 0 to 4 now available, 8 is dropped and
        // 4 is selected. If no options are available, entries are dropped until the list is empty.
        while(getHighestSelectedOptionIndex() > mAvailableOptions.size() - 1) {
            unselectOption(getHighestSelectedOptionIndex());
            if(!mAvailableOptions.isEmpty()) {
                selectOption(mAvailableOptions.size() - 1); //fall back to the last available option
                }
            }
        // Checking a box fires selectOption, which can sort or remove entries, so the loop walks a
        // copy to avoid modifying the list while iterating it.
        List<Integer> selectedOptionsIndicesCopy = new ArrayList<Integer>(mSelectedOptionIndicesList.size());
        selectedOptionsIndicesCopy.addAll(mSelectedOptionIndicesList);
        for(Integer index : selectedOptionsIndicesCopy) {
            mAvailableOptions.get(index).getCheckBox().setChecked(true);
            }
        }

    /**
     * Each option owns one inflated row, preceded by a separator, inside
     * mOptionsWithCheckBoxesWrapper. Its index equals both its MINUTES_OPTIONS index and its
     * position in mAvailableOptions.
     */
    private class ReminderOption {
        private int mMinutes;
        private TextView mTextView;
        private CheckBox mCheckBox;
        private int mIndex;

        private ReminderOption(int minutes, int index) {
            mMinutes = minutes;
            mIndex = index;
	        boolean useGrayNavIcons = CobrandProvider.getInstance(getActivity()).useGrayNavIcons();
            // The separator goes directly into the wrapper, and the row is added at the end of the
            // constructor, so the rows alternate separator then option.
            mLayoutInflater.inflate(R.layout.form_separator, mOptionsWithCheckBoxesWrapper);
            View optionWithCheckBox = mLayoutInflater.inflate(R.layout.option_with_checkbox, null);
            mTextView = (TextView)optionWithCheckBox.findViewById(R.id.label_option);
            mTextView.setText(toString());
            mCheckBox = (CheckBox)optionWithCheckBox.findViewById(R.id.option_checkbox);
	        if(useGrayNavIcons) {
		        mCheckBox.setButtonDrawable(R.drawable.list_checkbox_gray);
	    	    }
            optionWithCheckBox.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                        mCheckBox.toggle();
                        }
                });
            // The typeface tracks the checked state, and the change updates the shared selection
            // before the display is rebuilt.
            CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if(isChecked) {
                        mTextView.setTypeface(Typeface.DEFAULT_BOLD);
                        selectOption(mIndex);
                        }
                    else {
                        mTextView.setTypeface(Typeface.DEFAULT);
                        unselectOption(mIndex);
                        }
                    updateReminderDisplay();
                    }
                };
            mCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
            mOptionsWithCheckBoxesWrapper.addView(optionWithCheckBox);
            }

        @Override
        public String toString() {
            return  ActivityUtils.getDurationDisplay(getContext().getResources(), mMinutes, true);
            }

        private int getMinutes() {
            return mMinutes;
            }

        private CheckBox getCheckBox() {
            return mCheckBox;
            }
        }


	/**
	 * This assumes the host activity is an EditCalendarItem; the cast fails otherwise.
	 */
	private int getMaximumNumberOfReminders() {
		return((EditCalendarItem)getActivity()).getMaximumNumberReminders();
	    }

    public void addRemindersSetListener(RemindersSetListener listener) {
        mRemindersSetListeners.add(listener);
        }

    private void notifyRemindersSetTurnedOnListeners() {
        for(RemindersSetListener listener : mRemindersSetListeners) {
            listener.onRemindersSet();
        	}
        }

    private void notifyRemindersSetTurnedOffListeners() {
        for(RemindersSetListener listener : mRemindersSetListeners) {
            listener.onRemindersUnset();
            }
        }

    private int[] getRemindersFromModel() {
	    return(getCalendarItem().getRemindersMinutesBeforeNotSent());
		}

    /**
     * Minutes are written in selection order. For example, a selection of [5, 2] stores {60, 10}.
     */
    private void setRemindersOnModel() {
        clearRemindersFromModel();
        int size = mSelectedOptionIndicesList.size();
        int[] minutesBefores = new int[size];
        for(int i=0; i<size; i++) {
            minutesBefores[i] = mAvailableOptions.get(mSelectedOptionIndicesList.get(i)).getMinutes();
            }
        getCalendarItem().setRemindersMinutesBefore(minutesBefores);
        }

    private void clearRemindersFromModel() {
        getCalendarItem().clearReminders();
        }

	}
