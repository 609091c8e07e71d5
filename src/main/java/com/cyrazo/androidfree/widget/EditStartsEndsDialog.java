/*
 * Edits the start day and optional end day of a recurring calendar item. Tapping either date
 * button builds a MiniCalendar picker in one shared container. Each pick goes through setStartDay
 * or setEndDay, which update the working copies mStartDay and mUntilDay and redraw both the dialog
 * and the display views. The item itself is written only when closeEdit saves, which then notifies
 * the registered start-change listeners; cancelling reloads the dates from the item. The display
 * views are visible only while the item recurs, following the item at load and the repeats
 * checkbox through onRepeatsChecked.
 */
package com.cyrazo.androidfree.widget;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.activity.CoziBaseActivity;
import com.cyrazo.androidfree.data.CobrandProvider;
import com.cyrazo.androidfree.model.CalendarItem;
import com.cyrazo.androidfree.util.ActivityUtils;
import com.cyrazo.androidfree.util.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EditStartsEndsDialog extends EditCalendarItemDialog implements
		EditRecurrenceDialog.OnRepeatsCheckedListener,
		StartDateTimeChangedListener {

	/**
	 * Each TextViewList pairs the dialog's button with its twin in the display views, so one
	 * setText or setTextColor updates both.
	 */
	private ActivityUtils.TextViewList mRecurrenceStartDate;
	private ActivityUtils.TextViewList mRecurrenceEndDate;
	private ActivityUtils.TextViewList mStartDateLabel;
	private ImageView mClearEndDate;
	private TextView mRecurrenceStartDateButton;
	private TextView mRecurrenceEndDateButton;
	private ViewGroup mPickerContainer;
	/**
	 * Working start day, expected non-null: onSaveInstanceState and setEndDay both dereference it.
	 */
	private Date mStartDay;
	/**
	 * Working end day; null means no end date, which is shown as the gray "optional" label.
	 */
	private Date mUntilDay;
	/**
	 * The picker most recently built for each date, null until its button is first tapped;
	 * setStartDay and setEndDay move its highlight when present.
	 */
	private MiniCalendar mStartDayCal = null;
	private MiniCalendar mEndDayCal = null;
	/**
	 * Told after a saving close, once the new start day has been written to the item.
	 */
	private List<StartDateTimeChangedListener> mStartChangedListeners = new ArrayList<StartDateTimeChangedListener>();


	private static final String STATE_START_DAY = "startDay";
	private static final String STATE_UNTIL_DAY = "untilDay";


	public EditStartsEndsDialog(Activity activity, int dialogId,
								ScrollView mainLayout,
								RelativeLayout displayViews, CalendarItem calendarItem) {
		super(activity, dialogId, R.layout.edit_calendaritem_starts_ends,
				mainLayout, displayViews, calendarItem);
		// Copies the item's dates into the working fields and renders them.
		initializeData();
	}

	@Override
	protected void setupViews(int layoutId) {
		super.setupViews(layoutId);
		mRecurrenceStartDateButton = (TextView) findViewById(R.id.recurrence_start_date_button);
		mRecurrenceEndDateButton = (TextView) findViewById(R.id.recurrence_end_date_button);
		mRecurrenceStartDate = new ActivityUtils.TextViewList();
		mRecurrenceStartDate.addStyledTextView(mRecurrenceStartDateButton);
		mRecurrenceStartDate.addTextView(findDisplayViewById(R.id.recurrence_start_date_button));
		mRecurrenceEndDate = new ActivityUtils.TextViewList();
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
		// Dates are stored as epoch milliseconds; the end date is written only when set, and the
		// restore path reads a missing key as no end date.
		ret.putLong(STATE_START_DAY, mStartDay.getTime());
		if (mUntilDay != null)
			ret.putLong(STATE_UNTIL_DAY, mUntilDay.getTime());
		return ret;
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mStartDay = new Date(savedInstanceState.getLong(STATE_START_DAY));
		// A missing key reads as 0, so a state saved without an end date restores no end
		// date.
		if (savedInstanceState.getLong(STATE_UNTIL_DAY) > 0) {
			mUntilDay = new Date(savedInstanceState.getLong(STATE_UNTIL_DAY));
		} else {
			mUntilDay = null;
		}
		displayRecurrenceDates();
	}
	
	/**
	 * Every show starts with no picker open and both date buttons in plain link style.
	 */
	protected void onShow() {
		clearPicker();
	}
	
	/**
	 * Undoes the open-picker highlight and removes any calendar, so at most one picker is ever in
	 * the container.
	 */
	private void clearPicker() {
		mPickerContainer.setBackgroundResource(0);
		int color = getResources().getColor(R.color.cozi_link_text);
		mRecurrenceStartDateButton.setTextColor(color);
		mRecurrenceStartDateButton.setTypeface(Typeface.DEFAULT);
		mRecurrenceEndDateButton.setTextColor(color);
		mRecurrenceEndDateButton.setTypeface(Typeface.DEFAULT);
		mPickerContainer.removeAllViews();
	}
	
	@Override
	protected void setupListeners() {
		super.setupListeners();
		
		CobrandProvider cobrandProvider = CobrandProvider.getInstance(mActivity);
		final int todayColor = cobrandProvider.getTodayTextColor();
		
		// Opens a start-day picker on the current working start day; picks go to setStartDay, and
		// the button turns bold in the cobrand today color to mark the date being edited.
		mRecurrenceStartDateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				clearPicker();
				MiniCalendar.MiniCalDatePicker picker = new MiniCalendar.MiniCalDatePicker() {
					@Override
					public void setActiveDate(Date day) {
						setStartDay(day);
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
		
		// Opens an end-day picker; picks go to setEndDay, which rejects days before the start.
		mRecurrenceEndDateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				clearPicker();
				MiniCalendar.MiniCalDatePicker picker = new MiniCalendar.MiniCalDatePicker() {
					@Override
					public void setActiveDate(Date day) {
						setEndDay(day);
					}
					@Override
					public CoziBaseActivity getActivity() {
						return EditStartsEndsDialog.this.getActivity();
					}
				};
				mPickerContainer.setBackgroundResource(R.drawable.cozi_btn_normal);
				// With no end date yet, the picker opens on the item's default until day, and the
				// setEndDay call below commits it at once, so merely opening the end picker sets
				// an end date, unless that default falls before mStartDay.
				Date endDay = mUntilDay;
				if (endDay == null) {
					endDay = getCalendarItem().getAppointmentDetails().getDefaultRecurrenceUntilDay();
				}
				mEndDayCal = new MiniCalendar(picker, mPickerContainer, null, endDay);
				mEndDayCal.setNextPrevNavigatesActivity(false);
				mEndDayCal.setActiveDay(endDay, true);
				setEndDay(endDay);
				
				mRecurrenceEndDateButton.setTextColor(todayColor);
				mRecurrenceEndDateButton.setTypeface(Typeface.DEFAULT_BOLD);
			}
		});
		
		// Clearing changes only the working end date; the item changes when the edit is saved.
		mClearEndDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mUntilDay = null;
				displayRecurrenceDates();
			}
		});
	}

	/**
	 * Shows the end date in default color with the clear icon, or the "optional" label in gray
	 * with the icon hidden.
	 */
	private void displayRecurrenceDates() {
		mRecurrenceStartDate.setText(DateUtils.formatDateBrief(mActivity,
				mStartDay));
		if (mUntilDay != null) {
			mClearEndDate.setVisibility(View.VISIBLE);
			mRecurrenceEndDate.setText(DateUtils.formatDateBrief(mActivity,
				mUntilDay));
			mRecurrenceEndDate.setTextColor(getContext().getResources().getColor(R.color.text_default));
		} else {
			mClearEndDate.setVisibility(View.GONE);
			mRecurrenceEndDate.setText(getResources().getString(R.string.label_optional));
			mRecurrenceEndDate.setTextColor(getContext().getResources().getColor(R.color.cozi_gray_text));
		}
	}

	/**
	 * Display views show only for recurring items. Called at construction and on cancel, so
	 * cancelling discards any picked dates.
	 */
	private void initializeData() {
		setDisplayViewsVisibility(getCalendarItem().isRecurring() ? View.VISIBLE
				: View.GONE);
		mStartDay = getCalendarItem().getStartDay();
		mUntilDay = getCalendarItem().getAppointmentDetails()
				.getRecurrenceUntilDay();
		displayRecurrenceDates();
	}

	@Override
	protected void closeEdit(boolean save) {
		if (save) {
			getCalendarItem().setStartDay(mStartDay);
			getCalendarItem().getAppointmentDetails().setRecurrenceUntilDay(
					mUntilDay);
			for (StartDateTimeChangedListener listener : mStartChangedListeners) {
				listener.onStartDateTimeChanged();
			}
		} else {
			initializeData();
		}
		super.closeEdit(save);
	}

	public void onRepeatsChecked(boolean checked) {
		setDisplayViewsVisibility(checked ? View.VISIBLE : View.GONE);
	}

	/**
	 * Editing mode sets the display views' bottom margin to 8 pixels and hides every start-day
	 * view, leaving only the end date editable; passing false changes nothing.
	 */
	public void setEditing(boolean editing) {
		if (editing) {
			ViewGroup startsEnds = getDisplayViews();
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) startsEnds
					.getLayoutParams();
			lp.bottomMargin = 8;
			startsEnds.setLayoutParams(lp);
			startsEnds.requestLayout();
			mStartDateLabel.setVisibility(View.GONE);
			mRecurrenceStartDateButton.setVisibility(View.GONE);
			mRecurrenceStartDate.setVisibility(View.GONE);
		}
	}

	/**
	 * Re-reads the start day after another editor changed it on the item.
	 */
	public void onStartDateTimeChanged() {
		mStartDay = getCalendarItem().getStartDay();
		displayRecurrenceDates();
	}

	public void addStartChangedListener(StartDateTimeChangedListener listener) {
		mStartChangedListeners.add(listener);
	}

	private void setStartDay(Date day) {
		if (mStartDayCal != null) {
			mStartDayCal.setActiveDay(day, true);
		}
		mStartDay = day;
		displayRecurrenceDates();
	}

	/**
	 * Accepts only days on or after the start, compared as exact instants: with start Mar 10,
	 * picking Mar 9 is ignored and leaves the previous end date and highlight, while Mar 10 is
	 * accepted.
	 */
	private void setEndDay(Date day) {
		if (day.after(mStartDay) || day.equals(mStartDay)) {
			if (mEndDayCal != null) {
				mEndDayCal.setActiveDay(day, true);
			}
			mUntilDay = day;
			displayRecurrenceDates();
		}
	}
}
