/*
 * Shows one day per list position, counted from today at midnight. getIndexForDate returns the
 * plain day difference, so earlier dates get negative indices until getDay or addPastRows moves
 * the start back.
 */
package com.cyrazo.android.widget;

import android.view.View;
import android.view.ViewGroup;

import com.cyrazo.android.model.Day;
import com.cyrazo.android.util.DateUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;

/**
 * Adapter class that implements a calendar consisting of a scrolling list of days.
 */
public class CalendarAdapterWeek extends CalendarAdapter {

    /**
     * Shared by every day view this adapter creates; it is attached once, when a view is first
     * made.
     */
    protected LinkedList<CalendarItemRow> mReusableAppointments = new LinkedList<CalendarItemRow>();

    public CalendarAdapterWeek(CalendarListView list) {
        // addPastRows prepends 60 days, and reads past the count extend it by 7.
        super(list, 60, 7);  //  About two months in the past
    }

    public int getIndexForDate(Date date) {
        int retVal = DateUtils.subtractDays(date, mFirstDay.getTime());
        return retVal;
    }

    @Override
    public void initializeDate() {
        mFirstDay = Calendar.getInstance();
        int displayYear = mFirstDay.get(Calendar.YEAR);
        int displayMonth = mFirstDay.get(Calendar.MONTH);
        int displayDay = mFirstDay.get(Calendar.DATE);
        int newCount = MAX_DAYS_AHEAD;
        // Zeroing the time fields puts the start on a day boundary for the day offsets.
        mFirstDay.set(displayYear, displayMonth, displayDay, 0, 0, 0);
        mFirstDay.set(Calendar.MILLISECOND, 0);
        mCount = newCount;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        CalendarWeekViewDay dayView;
        if (convertView instanceof CalendarWeekViewDay) {
            dayView = (CalendarWeekViewDay) convertView;
        } else {
            dayView = (CalendarWeekViewDay) mListView.getListItemView();
            dayView.setReusableAppointmentsCache(mReusableAppointments);
        }

        CalendarAdapter adapter = mListView.getCalendarAdapter();
        Day theDay = getDay(position);
        // Each view also gets the following day and whether it is the first visible item.
        dayView.setDay(theDay, getDay(position + 1), position, position == mListView.getFirstVisibleViewIdx(), adapter);
        return dayView;
    }

    public Day getFirstDayForItem(int position) {
        return getDay(position);
    }

    public Day getLastDayForItem(int position) {
        // Each position covers one day, so the first and last day of an item are the same.
        return getDay(position);
    }

    @Override
    public Object getItem(int position) {
        return getDay(position);
    }

}
