/*
 * Shows one day per row, starting at midnight today with 36500 rows, and reuses day views that
 * share one appointment row cache. Positions and day offsets map one to one; past loads add 60
 * days and forward growth adds 7.
 */
package com.cyrazo.androidfree.widget;

import android.view.View;
import android.view.ViewGroup;

import com.cyrazo.androidfree.model.Day;
import com.cyrazo.androidfree.util.DateUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;

public class CalendarAdapterWeek extends CalendarAdapter {

    protected LinkedList<CalendarItemRow> mReusableAppointments = new LinkedList<CalendarItemRow>();

    public CalendarAdapterWeek(CalendarListView list) {
        super(list, 60, 7);
    }

    @Override
    public int getIndexForDate(Date date) {
        // Plain day difference from the first day. Dates before it give negative indices, which
        // getDay turns into prepended rows.
        return DateUtils.subtractDays(date, mFirstDay.getTime());
    }

    @Override
    public void initializeDate() {
        mFirstDay = Calendar.getInstance();

        int displayYear = mFirstDay.get(Calendar.YEAR);
        int displayMonth = mFirstDay.get(Calendar.MONTH);
        int displayDay = mFirstDay.get(Calendar.DAY_OF_MONTH);
        int newCount = 36500;

        // Zeroing the time fields makes the first day midnight of today.
        mFirstDay.set(displayYear, displayMonth, displayDay, 0, 0, 0);
        mFirstDay.set(Calendar.MILLISECOND, 0);

        mCount = newCount;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;

        if (convertView instanceof CalendarWeekViewDay) {
            view = (CalendarWeekViewDay) convertView;
        } else {
            view = (CalendarWeekViewDay) mListView.getListItemView();
            ((CalendarWeekViewDay) view).setReusableAppointmentsCache(mReusableAppointments);
        }

        CalendarAdapter adapter = mListView.getCalendarAdapter();

        // The following day goes to the view as well, and fetching it may grow the count by way of
        // getDay.
        Day theDay = getDay(position);

        ((CalendarWeekViewDay) view).setDay(theDay, getDay(position + 1), position, position == mListView.getFirstVisibleViewIdx(), adapter);

        return view;

    }

    @Override
    public Day getFirstDayForItem(int position) {
        return getDay(position);
    }

    @Override
    public Day getLastDayForItem(int position) {
        return getDay(position);
    }

    @Override
    public Object getItem(int position) {
        return getDay(position);
    }

}
