/*
 * The birthdays list has no header row and uses a CalendarAdapterBirthdays. It highlights the
 * active row among the visible children and writes the first visible day's month into a header
 * TextView. The caller supplies that TextView through setupHeaderView, which needs to run before
 * activeDateUpdatedByScrolling, because that method writes the header text. A date request keeps
 * the year of the current active date and takes only the month and day from the request.
 */
package com.cyrazo.androidsony.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.activity.ViewCalendarItemList;
import com.cyrazo.androidsony.data.CalendarProvider;
import com.cyrazo.androidsony.model.CalendarItem;
import com.cyrazo.androidsony.util.DateUtils;

import java.util.Calendar;
import java.util.Date;

public class CalendarListViewBirthdays extends CalendarListView {
	
	private CalendarAdapterBirthdays mBirthdaysAdapter ;
	private TextView mBirthdayMonthView  = null;
	private boolean mInitialized = false;
	
	public CalendarListViewBirthdays(Context activity, AttributeSet attrs) {
		super(activity, attrs);
		// The listener is bound here because the base constructor does not do it.
		bindListViewListener();
	}
	
	public boolean hasLoadPastRow(){
		return false;
	}
	
	/**
	 * The first call comes from the base constructor, which is why the adapter is created on
	 * demand.
	 */
	public CalendarAdapter getCalendarAdapter(){
		if (mBirthdaysAdapter == null) {
			mBirthdaysAdapter = new CalendarAdapterBirthdays(this);
			setCalendarAdapter(mBirthdaysAdapter);
		}
		
		return mBirthdaysAdapter;
	}
	
	
	public CalendarProvider.SelectedCalendarAPI getAPI(){
		return CalendarProvider.SelectedCalendarAPI.BIRTHDAYS_API;
	}
	
	@Override
	public void fulfillActiveDateRequest() {
		if (mDatePendingRequest != null) {
			// move to the requested month and day within the active year
			Calendar dateInActiveYear = Calendar.getInstance();
			// Builds midnight on the requested month and day, in the year of the current active
			// date.
			dateInActiveYear.set(DateUtils.getYear(getActiveDate()), DateUtils.getMonth(mDatePendingRequest),
					DateUtils.getDayOfMonth(mDatePendingRequest), 0, 0, 0);
			// The six-argument Calendar.set leaves milliseconds untouched, so they are cleared
			// here to get an exact midnight.
			dateInActiveYear.set(Calendar.MILLISECOND, 0);
			setActiveDate(dateInActiveYear.getTime(), true);
			mDatePendingRequest = null;
		}
	}
	
	public void setExpanded(boolean newBirthdaysExpanded){
		mBirthdaysAdapter.setExpanded(newBirthdaysExpanded);
	}
	
	public void notifyDataSetChanged() {
		mBirthdaysAdapter.notifyDataSetChanged();
	}

	public void setupHeaderView(ViewGroup header) {
		mActivity.getLayoutInflater().inflate(R.layout.calendar_birthdays_date_header,header, true);
		mBirthdayMonthView  = (TextView) header.findViewById(R.id.birthday_month);
		// The flag is set before updateActiveElements, which does nothing until the header exists.
		mInitialized = true;
		updateActiveElements();
	}
	
	public void setBirthdayHeaderText(String newText) {
		mBirthdayMonthView.setText(newText);
	}

	public View getListItemView() {
		return mActivity.getLayoutInflater().inflate(R.layout.appointments_birthday, this, false);
	}

	public void updateActiveElements() {
		if (mInitialized) {
			// Always 0, because this list has no header row.
			int firstVisibleDay = 0 ;
			// Turns the active adapter index into a child index. Example: active 12 with first
			// visible 10 gives child 2.
			int activeDayPos = getActiveViewIdx() + firstVisibleDay - getFirstVisibleViewIdx();
			int count = getChildCount();
			for (int i = firstVisibleDay; i < count; ++i) {
				View row = getChildAt(i);
				if (row instanceof CalendarBirthdaysViewDay) {

					((CalendarBirthdaysViewDay) row).setActive(i == activeDayPos);
				}
			}
		}
		
	}
	
	@Override
	public void activeDateUpdatedByScrolling(Date activeDate, boolean userInitiated) {
		if (userInitiated) {
			// A user scroll makes the first day of the top row active, without scrolling again.
			setActiveDate(mBirthdaysAdapter.getFirstDayForItem(getFirstVisibleViewIdx()).getDate(), false);
		}
		
		updateActiveElements();
		// The header shows the month of the first visible day, whether or not the user scrolled.
		String displayMonth = getFirstVisbleDay().getMonthDisplay(false, true);
		setBirthdayHeaderText(displayMonth);
	}
	
	/**
	 * Creates a birthday item for the bound date on click. onKey treats Enter or D-pad centre as a
	 * click, on key release only.
	 */
	public static class DateHeaderListener implements OnClickListener, OnKeyListener {

		private ViewCalendarItemList mActivity;
		private Date mDate;

		public DateHeaderListener(ViewCalendarItemList activity,Date date){
			mActivity = activity ;
			mDate = date;
		}
		
		@Override
		public void onClick(View v) {
			mActivity.createAppointment(mDate, "Day Header", CalendarItem.CalendarItemType.CALENDAR_TYPE_BIRTHDAY);
			
		}

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean handled = false;
			
			if ((KeyEvent.KEYCODE_ENTER == keyCode || KeyEvent.KEYCODE_DPAD_CENTER == keyCode)
	                && event.getAction() == KeyEvent.ACTION_UP) {
					onClick(v);
					handled = true;
				}
			return handled;
		}  
	}
}
