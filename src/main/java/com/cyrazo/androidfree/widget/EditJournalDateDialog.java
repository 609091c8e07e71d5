/*
 * Edits a journal post's date and optional time of day inside an inline edit dialog. mStoryDate is
 * the committed value and mWorkingStoryDate the copy being edited. setDate seeds both copies. The
 * date and time buttons open a MiniCalendar or a TimePicker in the shared picker container, and
 * these change only the working copy. closeEdit either writes the working copy to the model or
 * rolls it back. Whether a time is included is stored in the date itself: a seconds value of 2
 * means date and time, and 0 means date only. setDate has to run before the picker buttons are
 * used, because their listeners read mWorkingStoryDate.
 */
package com.cyrazo.androidfree.widget;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.activity.CoziBaseActivity;
import com.cyrazo.androidfree.data.CobrandProvider;
import com.cyrazo.androidfree.model.JournalPost;
import com.cyrazo.androidfree.util.ActivityUtils;
import com.cyrazo.androidfree.util.DateUtils;

import java.util.Date;

public class EditJournalDateDialog extends EditDialog {

	private TextView mJournalDateButton;
	private TextView mJournalTimeButton;
	private CheckBox mIncludeTimeCheckBox;
	private TextView mJournalDisplayDate;
	
	private ViewGroup mPickerContainer;
	private View mPickerSeparator;
	private MiniCalendar mDateCal = null;

	/**
	 * Edited copy that the pickers and the include-time checkbox change; it only reaches
	 * mStoryDate and the model when closeEdit succeeds.
	 */
	private Date mWorkingStoryDate;
	private Date mStoryDate;
	/**
	 * True while the container holds the TimePicker, so unchecking include-time knows to collapse
	 * it.
	 */
	private boolean mPickerShowingTime = false;

	public EditJournalDateDialog(Activity activity, int title,
			ScrollView scrollView, ViewGroup displayViews, JournalPost journalEntry) {
		super(activity, title, R.layout.edit_journal_date, scrollView, displayViews, journalEntry);
	}
    
    @Override
    protected void setupViews(int layout) {
    	super.setupViews(layout);
    	mJournalDateButton = (TextView) findViewById(R.id.journal_date_button);
    	mJournalTimeButton = (TextView) findViewById(R.id.journal_time_button);
    	mIncludeTimeCheckBox = (CheckBox) findViewById(R.id.include_time);
    	mJournalDisplayDate = (TextView) findDisplayViewById(R.id.story_date_display);
    	mPickerContainer= (ViewGroup) findViewById(R.id.picker);
    	mPickerSeparator = findViewById(R.id.picker_separator);
    }

    @Override
    protected void setupCobrand() {
    	super.setupCobrand();
    	
    	if (mUseGrayButtons) {
    		ActivityUtils.makeCheckGray(mIncludeTimeCheckBox);
    	}
    }

	/**
	 * Each show starts with no picker open and both buttons in the default link style.
	 */
	protected void onShow() {
		clearPicker(false);
	}

	/**
	 * Empties the container and resets both buttons to the default colour and weight, so at most
	 * one picker is present and highlighted at a time; the container and its separator are always
	 * shown or hidden together.
	 */
	private void clearPicker(boolean showPickerContainer) {
		int defaultTextColor = getResources().getColor(R.color.cozi_link_text);
		
		mPickerContainer.setBackgroundResource(0);
		mPickerContainer.removeAllViews();
		mPickerShowingTime = false;
		if (showPickerContainer) {
			mPickerContainer.setVisibility(View.VISIBLE);
			mPickerSeparator.setVisibility(View.VISIBLE);
		}
		else {
			mPickerContainer.setVisibility(View.GONE);
			mPickerSeparator.setVisibility(View.GONE);
		}
		
		mJournalDateButton.setTextColor(defaultTextColor);
		mJournalDateButton.setTypeface(Typeface.DEFAULT);
		mJournalTimeButton.setTextColor(defaultTextColor);
		mJournalTimeButton.setTypeface(Typeface.DEFAULT);
	}
	
	@Override
	protected void setupListeners() {
		super.setupListeners();
		CobrandProvider cobrandProvider = CobrandProvider.getInstance(mActivity);
		final int todayColor = cobrandProvider.getTodayTextColor();
    	mJournalDateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				clearPicker(true);
				
                // The calendar's date replaces the working date, but the old hour, minute and
                // seconds are copied onto it first. For example, a working value of 14:30:02 stays
                // 14:30:02 on the newly picked day, so both the time and the include-time marker
                // survive a day change.
                MiniCalendar.MiniCalDatePicker picker = new MiniCalendar.MiniCalDatePicker() {
					@Override
					public void setActiveDate(Date date) {
						int mins = mWorkingStoryDate.getMinutes();
						int hour = mWorkingStoryDate.getHours();
						int sec = mWorkingStoryDate.getSeconds();
						mWorkingStoryDate = date;
						mWorkingStoryDate.setHours(hour);
						mWorkingStoryDate.setMinutes(mins);
						mWorkingStoryDate.setSeconds(sec);
						mDateCal.setActiveDay(mWorkingStoryDate, true);
						setDateButtonText();
					}
					@Override
					public CoziBaseActivity getActivity() {
						return EditJournalDateDialog.this.getActivity();
					}
                };
                mPickerContainer.setBackgroundResource(R.drawable.cozi_btn_normal);
                mDateCal = new MiniCalendar(picker, mPickerContainer, null, mWorkingStoryDate);
                mDateCal.setNextPrevNavigatesActivity(false);
                mDateCal.setActiveDay(mWorkingStoryDate, true);
                // The open picker's button is shown in the cobrand's today colour and bold until
                // clearPicker resets it.
                mJournalDateButton.setTextColor(todayColor);
                mJournalDateButton.setTypeface(Typeface.DEFAULT_BOLD);
			}
    	});
    	mJournalTimeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearPicker(true);
				
				TimePicker.OnTimeChangedListener tl = new TimePicker.OnTimeChangedListener() {
					@Override
					public void onTimeChanged(TimePicker view, int hour, int minute) {
						mWorkingStoryDate.setMinutes(minute);
						mWorkingStoryDate.setHours(hour);
						setTimeButtonText();
					}
				};
                // A fresh TimePicker is inflated on each click and seeded from the working date;
                // it uses 24-hour mode when the device setting asks for it.
                TimePicker timePicker = (TimePicker)getLayoutInflater().inflate(R.layout.time_picker, null);
                timePicker.setCurrentHour(mWorkingStoryDate.getHours());
                timePicker.setCurrentMinute(mWorkingStoryDate.getMinutes());
                timePicker.setOnTimeChangedListener(tl);
                timePicker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
                mPickerContainer.addView(timePicker);
                mJournalTimeButton.setTextColor(todayColor);
                mJournalTimeButton.setTypeface(Typeface.DEFAULT_BOLD);
                mPickerShowingTime = true;
			}
		});
    	// Toggling keeps three things in step: the time button's visibility, the seconds marker (2
    	// or 0) that setDisplayDate reads, and the date button format. If the time picker is open
    	// when time is switched off, the container is emptied but stays visible.
    	mIncludeTimeCheckBox.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mJournalTimeButton.setVisibility(isChecked ? View.VISIBLE : View.GONE);
				// add seconds to the model for time or not
				mWorkingStoryDate.setSeconds(isChecked ? 2 : 0);
				setDateButtonText();
				// hide the time picker once time is no longer included
				if (!isChecked && mPickerShowingTime) {
					clearPicker(true);
				}
			}
		});		
	}

	/**
	 * Builds the text for the view outside the dialog from the working date, choosing date and
	 * time or date only by the seconds marker.
	 */
	private void setDisplayDate() {
		String formattedDate;
		if (mWorkingStoryDate.getSeconds() == 2) {
			formattedDate = DateUtils.formatDateTime(getContext(), mWorkingStoryDate);
		} else {
			formattedDate = DateUtils.formatDate(mWorkingStoryDate);
		}
		mJournalDisplayDate.setText (formattedDate);
	}
	
	/**
	 * The date button's format follows the checkbox rather than the seconds marker; the checkbox
	 * listener and setDate keep the two in agreement.
	 */
	private void setDateButtonText() {
		String formattedDate = mIncludeTimeCheckBox.isChecked() ?
				DateUtils.formatDateMid(mWorkingStoryDate) : DateUtils.formatDate(mWorkingStoryDate);
		ActivityUtils.setUnderlinedText(mJournalDateButton, formattedDate);
	}
	
	private void setTimeButtonText() {
		String formattedTime = DateUtils.formatTime(getContext(), mWorkingStoryDate);
		ActivityUtils.setUnderlinedText(mJournalTimeButton, formattedTime);
	}
	
	/**
	 * Refreshes all three texts from the working date. The time button is filled even while
	 * hidden, so it is already correct when time gets included.
	 */
	public void resetDateDisplays() {
		setTimeButtonText();
		setDateButtonText();
		setDisplayDate();
	}
	
	/**
	 * Both fields get their own copies of the argument, so the setHours and setMinutes calls on
	 * the working date change neither the caller's Date nor the committed one. The checkbox state
	 * comes from the seconds marker.
	 */
	public void setDate(Date date) {
        mStoryDate = new Date(date.getTime());
        mWorkingStoryDate = new Date(date.getTime());
        if (mWorkingStoryDate.getSeconds() == 2) {
			mIncludeTimeCheckBox.setChecked(true);
			mJournalTimeButton.setVisibility(View.VISIBLE);
        }
        else {
			mIncludeTimeCheckBox.setChecked(false);
			mJournalTimeButton.setVisibility(View.GONE);
        }
		resetDateDisplays();
	}

	/**
	 * On success the working value is copied into mStoryDate and the model; on cancel the working
	 * value is rebuilt from mStoryDate. Either way, the displays are refreshed from the result
	 * before the base class closes the dialog.
	 */
	@Override
	protected void closeEdit(boolean success) {
		if (success) {
			mStoryDate = new Date(mWorkingStoryDate.getTime());
			((JournalPost) getModel()).setPostDate(mStoryDate);
		} else {
			mWorkingStoryDate = new Date(mStoryDate.getTime());
		}
		resetDateDisplays();
		super.closeEdit(success);
	}
}
