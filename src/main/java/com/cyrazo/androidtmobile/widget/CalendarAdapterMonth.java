package com.cyrazo.androidtmobile.widget;

import android.view.View;
import android.view.ViewGroup;

import com.cyrazo.androidtmobile.model.Day;
import com.cyrazo.androidtmobile.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Sets calendar items for a series of calendar rows. Each row is a week.
 * This class determines the first date shown and keeps track of the dates
 * for each position.
 */
public class CalendarAdapterMonth extends CalendarAdapter
{
	/**
	 * Number of days in a week.
	 */
	public static final int DAYS_IN_WEEK = 7;

	private int mShift = 0;

	/**
     * A cache of appointments which have already been rendered.
     */
	private CalendarWeekDayInMonthView.ReusableCalendarItemCache mReusableMonthAppointments =
			new CalendarWeekDayInMonthView.ReusableCalendarItemCache();

	/**
	 * Creates a new calendar adapter with month-specific method overrides
	 * @param listView
	 *			The list view containing the calendar
	 */
	public CalendarAdapterMonth(final CalendarListView listView)
	{
		// Buffers are in days: 63 days is nine week rows behind, and the reload adds one week
		// ahead.
		super(listView,
				9 * DAYS_IN_WEEK,
				DAYS_IN_WEEK);
	}

	@Override
	public int getIndexForDate(final Date date)
	{
		int days = DateUtils.subtractDays(date, mFirstDay.getTime());
		int retVal;
		// Integer division truncates toward zero, so days -6 to -1 would give row 0; they map to
		// row -1 instead. Example: 10 days gives row 1.
		if (days > - DAYS_IN_WEEK && days < 0) {
			retVal = -1;
		} else {
			retVal = days / DAYS_IN_WEEK;
		}
		return retVal;
	}

	@Override
	public int scrollToOffsetAfterLoadPast() {
		// With 63 days behind, this scrolls 8 rows.
		return mRowsBehindBuffer / DAYS_IN_WEEK - 1;
	}

	public void initializeDate()
	{
		mFirstDay = Calendar.getInstance();
		// DAY_OF_WEEK is 1 for Sunday, so this goes back to the Sunday of the week. A lenient
		// Calendar rolls a day of 0 or less into the previous month.
		mFirstDay.set(mFirstDay.get(Calendar.YEAR),
				mFirstDay.get(Calendar.MONTH),
				mFirstDay.get(Calendar.DATE) - (mFirstDay.get(Calendar.DAY_OF_WEEK) - 1),
				0, 0, 0);
		mFirstDay.set(Calendar.MILLISECOND, 0);
		mCount = MAX_DAYS_AHEAD;
	}

	public int getFirstDayShift()
	{
		return mShift;
	}

	public void setFirstDayShift(final int shift)
	{
		// Only -1, 0 and 1 are accepted; other values are ignored. The first day moves by the
		// change, so going from -1 to 1 moves it two days.
		if (shift > -2 && shift < 2) {
			int tempShift = shift - this.mShift;
			if (tempShift != 0) {
				this.mShift = shift;
				mFirstDay.add(Calendar.DAY_OF_MONTH, tempShift);
			}
		}
	}

	/**
	 * Sets the view for the item at the passed position.
	 * @param position
	 *			The position of the calendar item relative to the first visible position
	 * @return
	 *			The view
	 */
	public View getView(final int position, View convertView, final ViewGroup parent)
	{
		CalendarWeekInMonthView dayRow;

		// A recycled row is reused only if it has as many day views as the week shows and a row
		// height of 0 or more.
		if (convertView instanceof CalendarWeekInMonthView &&
			((CalendarWeekInMonthView)convertView).getDayViewsCount() == mListView.getDaysInWeek())
		{
			dayRow = (CalendarWeekInMonthView)convertView;
			if (dayRow.getRowHeight() < 0) {
				dayRow = (CalendarWeekInMonthView)mListView.getListItemView();
				dayRow.setDaysAndAppointmentCache(mReusableMonthAppointments);
			}
		} else {
			dayRow = (CalendarWeekInMonthView)mListView.getListItemView();
			dayRow.setDaysAndAppointmentCache(mReusableMonthAppointments);
		}

		dayRow.setDays(this.getWeek(position), mListView.getActiveDate());
		return dayRow;
	}

	public Day getFirstDayForItem(int position)
	{
		// Row n covers day indices 7n to 7n + 6.
		int weekIdx = (position * DAYS_IN_WEEK);
		return getDay(weekIdx);
	}

	public Day getLastDayForItem(int position)
	{
		int weekIdx = (position * DAYS_IN_WEEK + DAYS_IN_WEEK - 1);
		return getDay(weekIdx);
	}

	public List<Day> getWeek(final int position)
	{
		int weekIdx = (position * DAYS_IN_WEEK);
		List<Day> week = new ArrayList<Day>();
		for (int i = 0; i < DAYS_IN_WEEK; i++) {
			week.add(getDay(weekIdx + i));
		}
		return week;
	}

	public Object getItem(final int position)
	{
		return getWeek(position);
	}
}
