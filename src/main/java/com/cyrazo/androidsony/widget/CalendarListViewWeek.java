/*
 * The week agenda list shows the "load past" header and uses a CalendarAdapterWeek, with one
 * CalendarWeekViewDay row per day. A header group, supplied by setupHeaderView, shows the active
 * day's date and weekday; tapping it creates an appointment on that date. updateActiveElements
 * refreshes that header and highlights the active row, and does nothing until setupHeaderView has
 * run.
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
import com.cyrazo.androidsony.model.Day;

import java.util.Date;

public class CalendarListViewWeek extends CalendarListView {

	private CalendarAdapterWeek mWeekAdapter;
	private  ViewGroup mAgendaListHeader = null;
	private TextView mDayOfMonthView = null;
	private TextView mDayOfWeekView = null;
	private boolean mInitialized = false;

	public CalendarListViewWeek(Context activity, AttributeSet attrs) {
		super(activity, attrs);
		bindListViewListener();
	}
	
	@Override
	public boolean hasLoadPastRow(){
		return true;
	}
	
	@Override
	public void notifyDataSetChanged() {
		mWeekAdapter.notifyDataSetChanged();
	}

	public void setupHeaderView(ViewGroup header) {
		// The group is kept so that each refresh can rebind its click listener to the current
		// active date.
		mAgendaListHeader = header;

		mActivity.getLayoutInflater().inflate(
				R.layout.calendar_week_date_header, header, true);
		mDayOfMonthView = (TextView) header.findViewById(R.id.date);
		mDayOfWeekView = (TextView) header.findViewById(R.id.day);
		mInitialized = true;
		updateActiveElements();
	}

	private void setHeaderDate() {
		Day activeDay = getActiveDay();
		if (activeDay != null) {
			mDayOfMonthView.setText(activeDay.getDateDisplay(getContext()));
			// A new listener is made on each refresh, carrying the active day's date at that
			// moment.
			mAgendaListHeader.setOnClickListener(new DateHeaderListener(mActivity,activeDay.getDate()));
			mDayOfWeekView.setText(activeDay.getDayDisplay().toUpperCase());
		}

	}
	
	@Override
	public CalendarAdapter getCalendarAdapter(){
		if (mWeekAdapter == null) {
			mWeekAdapter = new CalendarAdapterWeek(this);
			setCalendarAdapter(mWeekAdapter);
		}
		return mWeekAdapter;
	}	

	public View getListItemView() {
		return mActivity.getLayoutInflater().inflate(R.layout.appointments_weekday, this, false);
	}
	@Override
	public CalendarProvider.SelectedCalendarAPI getAPI(){
		return CalendarProvider.SelectedCalendarAPI.ALL_ITEMS_API;
	}


	public void updateActiveElements() {
		if (mInitialized) {
			setHeaderDate();
			// Skips the header child when it is first on screen.
			int firstVisibleDay = mFirstViewIsHeader ? 1 : 0;
			// Example: active 7, first visible 5 and the header shown gives child 3, because child
			// 0 is the header and child 1 is row 5.
			int activeDayPos = getActiveViewIdx() + firstVisibleDay - getFirstVisibleViewIdx();
			int count = getChildCount();
			for (int i = firstVisibleDay; i < count; ++i) {
				View row = getChildAt(i);
				if (row instanceof CalendarWeekViewDay) {

					((CalendarWeekViewDay) row).setActive(i == activeDayPos);
				}
			}
		}
	}
	
	@Override
	public void activeDateUpdatedByScrolling(Date activeDate, boolean userInitiated) {
		if (userInitiated) {
			// A user scroll makes the top row's first day active without scrolling again; the
			// highlight then follows.
			setActiveDate(mWeekAdapter.getFirstDayForItem(getFirstVisibleViewIdx()).getDate(), false);
		}
		updateActiveElements();
	}

	/**
	 * Like the birthdays version, but it creates an appointment item. Only its click side is
	 * attached, on the header group.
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
			mActivity.createAppointment(mDate, "Day Header", CalendarItem.CalendarItemType.CALENDAR_TYPE_APPOINTMENT);
			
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
