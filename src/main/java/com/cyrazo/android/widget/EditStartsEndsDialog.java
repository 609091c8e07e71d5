/*
 * Edits the start day and the optional until day of a recurring calendar item inside an inline
 * dialog. Working copies live in mStartDay and mUntilDay until the edit is closed. Tapping either
 * date button clears the shared picker container and builds a MiniCalendar in it, whose picks flow
 * back through setStartDay or setEndDay; those check the two days against each other and refresh
 * the labels through displayRecurrenceDates. closeEdit either writes both days to the CalendarItem
 * and notifies registered start listeners, or reloads the days from the item.
 */
package com.cyrazo.android.widget;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrazo.android.R;
import com.cyrazo.android.activity.CoziBaseActivity;
import com.cyrazo.android.data.CobrandProvider;
import com.cyrazo.android.model.CalendarItem;
import com.cyrazo.android.util.ActivityUtils;
import com.cyrazo.android.util.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EditStartsEndsDialog extends EditCalendarItemDialog implements EditRecurrenceDialog.OnRepeatsCheckedListener, StartDateTimeChangedListener {
	
	private static final String STATE_START_DAY = "startDay";
	private static final String STATE_UNTIL_DAY = "untilDay";
	private TextView mRecurrenceStartDateButton;
	private ViewGroup mPickerContainer;
	/**
	 * Each TextViewList groups a dialog button with its matching display view, so one setText or
	 * setVisibility call updates both.
	 */
	private ActivityUtils.TextViewList mRecurrenceStartDate;
	private ActivityUtils.TextViewList mRecurrenceEndDate;
	private TextView mRecurrenceEndDateButton;
	private ImageView mClearEndDate;
	private Date mStartDay;
	private Date mUntilDay;
	private MiniCalendar mStartDayCal = null;
	private MiniCalendar mEndDayCal = null;
	/**
	 * Notified in registration order each time a save closes the edit; duplicates are not
	 * filtered, so a listener added twice fires twice.
	 */
	private List<StartDateTimeChangedListener> mStartChangedListeners = new ArrayList<StartDateTimeChangedListener>();
	private ActivityUtils.TextViewList mStartDateLabel;
	
	public EditStartsEndsDialog(Activity activity, int dialogId, ScrollView contentBehind, RelativeLayout displayViews, CalendarItem item) {
		super(activity, dialogId, R.layout.edit_calendaritem_starts_ends, contentBehind, displayViews, item);
		// Relies on setupViews having set the date views by this point, because
		// displayRecurrenceDates writes into them.
		initializeData();
	}
	
	@Override
	protected void setupViews(int viewLayoutId) {
		super.setupViews(viewLayoutId);
		mRecurrenceStartDateButton = (TextView) findViewById(R.id.recurrence_start_date_button);
		mRecurrenceEndDateButton = (TextView) findViewById(R.id.recurrence_end_date_button);
		mRecurrenceStartDate = new ActivityUtils.TextViewList();
		mRecurrenceStartDate.addStyledTextView(mRecurrenceStartDateButton);
		mRecurrenceStartDate.addTextView(findDisplayViewById(R.id.recurrence_start_date_button));
		mRecurrenceEndDate= new ActivityUtils.TextViewList();
		mRecurrenceEndDate.addStyledTextView(mRecurrenceEndDateButton);
		mRecurrenceEndDate.addTextView(findDisplayViewById(R.id.recurrence_end_date_button));
		mPickerContainer = (ViewGroup) findViewById(R.id.picker);
		mStartDateLabel = new ActivityUtils.TextViewList();
		mStartDateLabel.addTextView(findViewById(R.id.starts_label));
		mStartDateLabel.addTextView(findDisplayViewById(R.id.starts_label));
		mClearEndDate = (ImageView) findViewById(R.id.clear_end_date);
	}

	@Override
	public Bundle onSaveInstanceState() {
		Bundle ret = super.onSaveInstanceState();
		
		// mStartDay must be non-null here. The until day is stored only when set, and
		// onRestoreInstanceState reads its absence as no end date.
		ret.putLong(STATE_START_DAY, mStartDay.getTime());
		if (mUntilDay != null) {
			ret.putLong(STATE_UNTIL_DAY, mUntilDay.getTime());
		}
		
		return ret;
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		mStartDay = new Date(savedInstanceState.getLong(STATE_START_DAY));
		// getLong returns 0 for a missing key, so 0 is read as "no until day saved" and mUntilDay
		// is cleared.
		if (savedInstanceState.getLong(STATE_UNTIL_DAY) > 0) {
			mUntilDay = new Date(savedInstanceState.getLong(STATE_UNTIL_DAY));
		} else {
			mUntilDay = null;
		}
		
		// Only the labels are refreshed from the restored days; no MiniCalendar is rebuilt here.
		displayRecurrenceDates();
	}
	
	protected void onShow() {
		clearPicker();
	}

	/**
	 * Undoes the highlight on both date buttons and removes any MiniCalendar, so at most one
	 * picker sits in the container; both click handlers call this before building their own
	 * picker.
	 */
	private void clearPicker() {
		mPickerContainer.setBackgroundResource(0);
		int linkTextColor = getResources().getColor(R.color.cozi_link_text);
		mRecurrenceStartDateButton.setTextColor(linkTextColor);
		mRecurrenceStartDateButton.setTypeface(Typeface.DEFAULT);
		mRecurrenceEndDateButton.setTextColor(linkTextColor);
		mRecurrenceEndDateButton.setTypeface(Typeface.DEFAULT);
		mPickerContainer.removeAllViews();
	}
		
	@Override
	protected void setupListeners() {
		super.setupListeners();
		
		CobrandProvider cobrandProvider = CobrandProvider.getInstance(mActivity);
		// Read once when the listeners are set up, then used to mark whichever date button owns
		// the open picker.
		final int todayColor = cobrandProvider.getTodayTextColor();

		mRecurrenceStartDateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearPicker();
				
				// Days chosen on the calendar come back through setActiveDate and go to
				// setStartDay, so the check against the until day still applies.
				MiniCalendar.MiniCalDatePicker picker = new MiniCalendar.MiniCalDatePicker() {
					@Override
					public void setActiveDate(Date activeDay) {
						setStartDay(activeDay);
					}

					@Override
					public CoziBaseActivity getActivity() {
						return EditStartsEndsDialog.this.getActivity();
					}
				};
				
				mPickerContainer.setBackgroundResource(R.drawable.cozi_btn_normal);
				mStartDayCal = new MiniCalendar(picker, mPickerContainer, null, mStartDay);
				mStartDayCal.setNextPrevNavigatesActivity(false);
				mStartDayCal.setActiveDay(mStartDay, true);
				mRecurrenceStartDateButton.setTextColor(todayColor);
				mRecurrenceStartDateButton.setTypeface(Typeface.DEFAULT_BOLD);
			}
		});
		
		mRecurrenceEndDateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearPicker();

	            MiniCalendar.MiniCalDatePicker picker = new MiniCalendar.MiniCalDatePicker() {
					@Override
					public void setActiveDate(Date activeDay) {
						setEndDay(activeDay);
					}

					@Override
					public CoziBaseActivity getActivity() {
						return EditStartsEndsDialog.this.getActivity();
					}
				};

				mPickerContainer.setBackgroundResource(R.drawable.cozi_btn_normal);
				
				// Use the default until date if one doesn't exist
				Date untilDay = mUntilDay;
				if (untilDay == null) {
					untilDay = getCalendarItem().getAppointmentDetails().getDefaultRecurrenceUntilDay();
				}
				
				mEndDayCal = new MiniCalendar(picker, mPickerContainer, null, untilDay);
				mEndDayCal.setNextPrevNavigatesActivity(false);
				mEndDayCal.setActiveDay(untilDay, true);
				// Commits the shown day at once, so opening the end picker on an item with no
				// until day makes the default the until day even if nothing is picked; setEndDay
				// still rejects it if it falls before mStartDay.
				setEndDay(untilDay);
				mRecurrenceEndDateButton.setTextColor(todayColor);
				mRecurrenceEndDateButton.setTypeface(Typeface.DEFAULT_BOLD);
			}
		});
		mClearEndDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing needs no check against the start day, since an until day is optional.
				mUntilDay = null;
				displayRecurrenceDates();
			}
		});
	}

	/**
	 * Writes the brief start date to its button and display. It then either shows the until day in
	 * the default text color with the clear icon visible, or shows the optional label in gray with
	 * the clear icon gone.
	 */
	private void displayRecurrenceDates() {
		mRecurrenceStartDate.setText(DateUtils.formatDateBrief(mActivity, mStartDay));
		if (mUntilDay != null) {
			mClearEndDate.setVisibility(View.VISIBLE);
			mRecurrenceEndDate.setText(DateUtils.formatDateBrief(mActivity, mUntilDay));
			mRecurrenceEndDate.setTextColor(getContext().getResources().getColor(R.color.text_default));
		} else {
			mClearEndDate.setVisibility(View.GONE);
			mRecurrenceEndDate.setText(getResources().getString(R.string.label_optional));
			mRecurrenceEndDate.setTextColor(getContext().getResources().getColor(R.color.cozi_gray_text));
		}
	}

	/**
	 * Copies both days from the CalendarItem into the working fields, discarding unsaved picks; a
	 * cancelled closeEdit uses this too.
	 */
	private void initializeData() {
		setDisplayViewsVisibility(getCalendarItem().isRecurring() ? View.VISIBLE : View.GONE);
		mStartDay = getCalendarItem().getStartDay();
		mUntilDay = getCalendarItem().getAppointmentDetails().getRecurrenceUntilDay();
		displayRecurrenceDates();
	}

	@Override
	protected void closeEdit(boolean save) {

		if (save) {
			// The item is updated before the listeners run, so a listener that reads the item sees
			// the new start day.
			getCalendarItem().setStartDay(mStartDay);
			getCalendarItem().getAppointmentDetails().setRecurrenceUntilDay(mUntilDay);
			for (StartDateTimeChangedListener listener : mStartChangedListeners) {
				listener.onStartDateTimeChanged();
			}
		} else {
			initializeData();
		}

		super.closeEdit(save);
	}

	@Override
	public void onRepeatsChecked(boolean checked) {
		setDisplayViewsVisibility(checked ? View.VISIBLE : View.GONE);
	}

	/**
	 * Acts only when editing is true; passing false leaves earlier changes in place.
	 */
	public void setEditing(boolean editing) {
		if (editing) {
			// put extra bottom margin below the starts/ends views
			ViewGroup startsEnds = getDisplayViews();
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) startsEnds.getLayoutParams();
			// Layout params take raw pixels, so this margin of 8 is not scaled for screen density.
			lp.bottomMargin = 8;
			startsEnds.setLayoutParams(lp);
			startsEnds.requestLayout();
			
			// Don't show start date when editing
			mStartDateLabel.setVisibility(View.GONE);
			mRecurrenceStartDateButton.setVisibility(View.GONE);
			mRecurrenceStartDate.setVisibility(View.GONE);
		}
	}

	@Override
	public void onStartDateTimeChanged() {
		// The item's start has already been changed elsewhere, so the working start day is
		// reloaded from it. mUntilDay is kept even if it now falls before the new start.
		mStartDay = getCalendarItem().getStartDay();
		displayRecurrenceDates();
	}
	
	public void addStartChangedListener(StartDateTimeChangedListener listener) {
		mStartChangedListeners.add(listener);
	}
	
	private void setStartDay(Date activeDay) {
		// A start day after the end day is ignored and the previous mStartDay stays.
		if (mUntilDay != null && activeDay.after(mUntilDay)) {
			return;
		}
		// The check above uses strict after, so a start equal to the until day passes; on success
		// the open start calendar is moved to match.
		if (mStartDayCal != null) {
			mStartDayCal.setActiveDay(activeDay, true);
		}
		mStartDay = activeDay;
		displayRecurrenceDates();
	}
	
	// Only accepts end days on or after the start day
	private void setEndDay(Date activeDay) {
		// Date.equals compares exact milliseconds, so the equality branch only matches when both
		// days carry the same time. An end day one day before mStartDay is dropped silently and
		// mUntilDay keeps its old value.
		if (activeDay.after(mStartDay) || activeDay.equals(mStartDay)) {
			if (mEndDayCal != null) {
				mEndDayCal.setActiveDay(activeDay, true);
			}
			mUntilDay = activeDay;
			displayRecurrenceDates();
		}
	}
}
