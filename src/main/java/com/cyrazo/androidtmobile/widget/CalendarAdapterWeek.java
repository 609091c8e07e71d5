package com.cyrazo.androidtmobile.widget;

import android.view.View;
import android.view.ViewGroup;

import com.cyrazo.androidtmobile.model.Day;
import com.cyrazo.androidtmobile.util.DateUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;

/**
 * Adapter for week calendar views
 *
 * The implementation will show the consecutive days starting with the
 * current day.
 */
public class CalendarAdapterWeek extends CalendarAdapter
{
	/**
     * A cache of appointments which have already been rendered.
     */
	protected LinkedList<CalendarItemRow> mReusableAppointments =
			new LinkedList<CalendarItemRow>();

	/**
	 * Creates a new calendar adapter with week-specific method overrides
	 * @param listView
	 *			The list view containing the calendar
	 */
	public CalendarAdapterWeek(final CalendarListView listView)
	{
		// Buffers are in days: 60 days behind, and the reload adds one week ahead.
		super(listView,
				6 * 10,
				7);
	}

	public int getIndexForDate(final Date date)
	{
		// Not clamped: dates before the first day give negative indices.
		int retVal = DateUtils.subtractDays(date, mFirstDay.getTime());
		return retVal;
	}

	public void initializeDate()
	{
		mFirstDay = Calendar.getInstance();
		int displayYear = mFirstDay.get(Calendar.YEAR);
		int displayMonth = mFirstDay.get(Calendar.MONTH);
		int displayDay = mFirstDay.get(Calendar.DAY_OF_MONTH);
		int newCount = MAX_DAYS_AHEAD;
		// Today at midnight, with milliseconds cleared, is index 0.
		mFirstDay.set(displayYear, displayMonth, displayDay, 0, 0, 0);
		mFirstDay.set(Calendar.MILLISECOND, 0);
		mCount = newCount;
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
		CalendarWeekViewDay dayView;

        if (convertView instanceof CalendarWeekViewDay) {
            dayView = (CalendarWeekViewDay)convertView;
        } else {
        	dayView = (CalendarWeekViewDay)mListView.getListItemView();
        	// Only newly created views are given the shared cache.
        	dayView.setReusableAppointmentsCache(mReusableAppointments);
        }

		CalendarAdapter adapter = mListView.getCalendarAdapter();
		Day theDay = this.getDay(position);
		dayView.setDay(theDay,
				this.getDay(position + 1),
				position,
				position == mListView.getFirstVisibleViewIdx(), adapter);
		return dayView;
	}
	
	public Day getFirstDayForItem(int position)
	{
		// There is one row per day, so the first and last day of an item are the same.
		return getDay(position);
	}
	
	public Day getLastDayForItem(int position)
	{
		return getDay(position);
	}

	public Object getItem(final int position)
	{
		return getDay(position);
	}
}
