/*
 * Edits a journal post's date, and optionally its time of day, through a collapsible picker area.
 * The picker holds either a mini calendar or a time picker. Edits go to a working copy of the
 * date, which is written back only when the edit is saved. Whether time is included is stored in
 * the date itself: a seconds value of 2 means include time, and 0 means date only. The checkbox,
 * the button labels and the display view all read or write that marker. setDate must run before
 * the pickers are used, because they read and change mWorkingStoryDate.
 */
package com.cyrazo.androidsony.widget;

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

import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.activity.CoziBaseActivity;
import com.cyrazo.androidsony.data.CobrandProvider;
import com.cyrazo.androidsony.model.JournalPost;
import com.cyrazo.androidsony.util.ActivityUtils;
import com.cyrazo.androidsony.util.DateUtils;

import java.util.Date;

public class EditJournalDateDialog extends EditDialog{
	private TextView mJournalDateButton, mJournalTimeButton, mJournalDisplayDate;
	private CheckBox mIncludeTimeCheckBox;
	/**
	 * mStoryDate is the last committed value, used to roll back on cancel. mWorkingStoryDate is
	 * the value the pickers change while the dialog is open.
	 */
	private Date mStoryDate, mWorkingStoryDate;
	private MiniCalendar mDateCal = null;
	private ViewGroup mPickerContainer;
	private View mPickerSeparator;
	/**
	 * True only while the time picker is the view in mPickerContainer. The checkbox listener uses
	 * it to know when unchecking must remove that picker.
	 */
	private boolean mPickerShowingTime = false;

	public EditJournalDateDialog(Activity activity, int layout, ScrollView scroller,
			ViewGroup displayViews, JournalPost post){
		super(activity, layout, R.layout.edit_journal_date, scroller, displayViews, post);

	}

	@Override
	protected void setupViews(int layout){
		super.setupViews(layout);
		mJournalDateButton=(TextView)findViewById(R.id.journal_date_button);
		mJournalTimeButton=(TextView)findViewById(R.id.journal_time_button);

		mIncludeTimeCheckBox = (CheckBox)findViewById(R.id.include_time);
		mJournalDisplayDate = (TextView)findDisplayViewById(R.id.story_date_display);
		mPickerContainer = (ViewGroup)findViewById(R.id.picker);
		mPickerSeparator = findViewById(R.id.picker_separator);
	}

	@Override
	protected void setupCobrand()
	{
		super.setupCobrand();
		if(mUseGrayButtons)
		{
			// make check box gray
			ActivityUtils.makeCheckGray(mIncludeTimeCheckBox);
		}
	}

	protected void onShow()
	{
		clearPicker(false);
	}

	/**
	 * Empties the picker area and clears the flag. It also returns both buttons to the plain link
	 * color and normal weight, so the highlight from a previous pick doesn't remain. When show is
	 * true the emptied container and separator stay visible, so the click handlers can fill them
	 * straight away.
	 */
	private void clearPicker(boolean show)
	{
		int mediumText = getResources().getColor(R.color.cozi_link_text);
		mPickerContainer.setBackgroundResource(0);
		mPickerContainer.removeAllViews();
		mPickerShowingTime = false;

		if (show)
		{
			mPickerContainer.setVisibility(View.VISIBLE);
			mPickerSeparator.setVisibility(View.VISIBLE);
		}
		else
		{
			mPickerContainer.setVisibility(View.GONE);
			mPickerSeparator.setVisibility(View.GONE);
		}

		mJournalDateButton.setTextColor(mediumText);
		mJournalDateButton.setTypeface(Typeface.DEFAULT);
		mJournalTimeButton.setTextColor(mediumText);
		mJournalTimeButton.setTypeface(Typeface.DEFAULT);

	}

	@Override
	protected void setupListeners(){
		super.setupListeners();
		CobrandProvider provider = CobrandProvider.getInstance(mActivity);
		final int todayColor = provider.getTodayTextColor();
		mJournalDateButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Clear first so the calendar replaces any time picker rather than being added
				// next to it.
				clearPicker(true);
				MiniCalendar.MiniCalDatePicker datePicker = new MiniCalendar.MiniCalDatePicker(){

					public void setActiveDate(Date date)
					{
						// save the current time of day
						int minutes = mWorkingStoryDate.getMinutes();
						int hours = mWorkingStoryDate.getHours();
						int seconds = mWorkingStoryDate.getSeconds();
						mWorkingStoryDate = date;
						mWorkingStoryDate.setHours(hours);
						mWorkingStoryDate.setMinutes(minutes);
						mWorkingStoryDate.setSeconds(seconds);

						mDateCal.setActiveDay(mWorkingStoryDate, true);
						setDateButtonText();
					}

					public CoziBaseActivity getActivity()
					{
						return EditJournalDateDialog.this.getActivity();
					}

				};
				mPickerContainer.setBackgroundResource(R.drawable.cozi_btn_normal);
				mDateCal = new MiniCalendar(datePicker, mPickerContainer, null, mWorkingStoryDate);

				mDateCal.setNextPrevNavigatesActivity(false);
				mDateCal.setActiveDay(mWorkingStoryDate, true);
				// Bold text in the cobrand's today color marks which button opened the picker;
				// clearPicker undoes it.
				mJournalDateButton.setTextColor(todayColor);
				mJournalDateButton.setTypeface(Typeface.DEFAULT_BOLD);

			}
		});

		mJournalTimeButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				clearPicker(true);
				TimePicker.OnTimeChangedListener tl = new TimePicker.OnTimeChangedListener()
				{
					public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
						// Only hours and minutes change here, so the seconds marker, and with it
						// the include-time choice, survives time edits.
						mWorkingStoryDate.setMinutes(minute);
						mWorkingStoryDate.setHours(hourOfDay);

						setTimeButtonText();
					}
				};
				TimePicker timePicker = (TimePicker)getLayoutInflater().inflate(R.layout.time_picker, null);
				timePicker.setCurrentHour(mWorkingStoryDate.getHours());
				timePicker.setCurrentMinute(mWorkingStoryDate.getMinutes());
				timePicker.setOnTimeChangedListener(tl);
				// Follows the device's 12- or 24-hour clock setting.
				timePicker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
				mPickerContainer.addView(timePicker);
				mJournalTimeButton.setTextColor(todayColor);
				mJournalTimeButton.setTypeface(Typeface.DEFAULT_BOLD);
				mPickerShowingTime = true;

			}
		});

		mIncludeTimeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mJournalTimeButton.setVisibility(isChecked?View.VISIBLE:View.GONE);

				// This keeps the seconds marker in step with the checkbox. setDisplayDate and
				// setDate later read the marker rather than the checkbox.
				mWorkingStoryDate.setSeconds(isChecked?2:0); // we will use seconds to indicate that the user has indicated they want time included

				setDateButtonText();
				// if we are hiding the picker and the picker is showing time, then clear the picker
				if (!isChecked && mPickerShowingTime)
				{
					clearPicker(true);
				}
			}});
	}

	/*
	 * Set the text for mJournalDisplayDate depending on whether time is being used
	 */
	private void setDisplayDate()
	{
		// Reads the seconds marker rather than the checkbox, so the result matches what will be
		// saved. It only runs through resetDateDisplays, which means while the dialog is open the
		// display view keeps its old text.
		String displayDate;
		if (mWorkingStoryDate.getSeconds() == 2)
		{
			displayDate = DateUtils.formatDateTime(getContext(), mWorkingStoryDate);

		}
		else
		{
			displayDate = DateUtils.formatDate(mWorkingStoryDate);
		}

		mJournalDisplayDate.setText(displayDate);
	}

	private void setDateButtonText()
	{
		String displayDate;
		// Uses the mid-length format when time is shown, and the plain date format otherwise.
		if (mIncludeTimeCheckBox.isChecked())
		{
			displayDate = DateUtils.formatDateMid(mWorkingStoryDate);
		}
		else
		{
			displayDate = DateUtils.formatDate(mWorkingStoryDate);
		}
		ActivityUtils.setUnderlinedText(mJournalDateButton, displayDate);
	}

	private void setTimeButtonText()
	{
		ActivityUtils.setUnderlinedText(mJournalTimeButton, DateUtils.formatTime(getContext(), mWorkingStoryDate));
	}

	/**
	 * Resets all date displays based on the working story date object.
	 */
	public void resetDateDisplays()
	{

		setTimeButtonText();
		setDateButtonText();
		setDisplayDate();
	}


	public void setDate(Date date)
	{
		// Both fields take their own copies, so the pickers' changes to the working date never
		// touch the caller's Date or the committed one.
		mStoryDate=new Date(date.getTime());
		mWorkingStoryDate=new Date(date.getTime());

		// Derives the checkbox and time button from the seconds marker. When the checked state
		// changes, the checkbox listener also runs and writes the same marker value back.
		if (mWorkingStoryDate.getSeconds() == 2)
		{
			mIncludeTimeCheckBox.setChecked(true);
			mJournalTimeButton.setVisibility(View.VISIBLE);
		}
		else
		{
			mIncludeTimeCheckBox.setChecked(false);
			mJournalTimeButton.setVisibility(View.GONE);
		}

		resetDateDisplays();
	}

	protected void closeEdit(boolean saveData){
		if(saveData){
			// record that the user changed the date
			mStoryDate = new Date(mWorkingStoryDate.getTime());
			((JournalPost)getModel()).setPostDate(mStoryDate);
		}
		else
		{
			// On cancel the working date goes back to the committed value, and the checkbox and
			// time button are derived again from its seconds marker.
			mWorkingStoryDate = new Date(mStoryDate.getTime());
			mIncludeTimeCheckBox.setChecked(mWorkingStoryDate.getSeconds() == 2);
			mJournalTimeButton.setVisibility(mIncludeTimeCheckBox.isChecked() ? View.VISIBLE : View.GONE);
		}

		// Runs on both paths so all three labels match whichever date is now current.
		resetDateDisplays();



		super.closeEdit(saveData);

	}

}
