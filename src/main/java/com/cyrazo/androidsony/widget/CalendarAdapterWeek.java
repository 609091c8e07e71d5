/*
 * Maps each list position to one day counted from today's midnight, so a position, an index from
 * getIndexForDate and a day offset are the same number. getView fills each row from the inherited
 * getDay for its position and the one after, and new rows share one appointment cache.
 */
package com.cyrazo.androidsony.widget;

import android.view.View;
import android.view.ViewGroup;

import com.cyrazo.androidsony.model.Day;
import com.cyrazo.androidsony.util.DateUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;

public class CalendarAdapterWeek extends CalendarAdapter {

    protected LinkedList<CalendarItemRow> mReusableAppointments = new LinkedList<CalendarItemRow>();

    /**
     * Sixty days are prepended when past rows are added, and the count grows to 7 past any index
     * read beyond it.
     */
    public CalendarAdapterWeek(CalendarListView list) {
        // on screen is currently set to the number of days that is pre-loaded
        // before and after the main view
        super(list, 6 * 10, 7);
    }

    @Override
    public int getIndexForDate(Date date) {
        int retVal = DateUtils.subtractDays(date, mFirstDay.getTime());
        // Nothing is clipped, so a date before mFirstDay gives a negative index.
        return retVal;
    }

    @Override
    public void initializeDate() {
        mFirstDay = Calendar.getInstance();
        int newYear = mFirstDay.get(Calendar.YEAR);
        int newMonth = mFirstDay.get(Calendar.MONTH);
        int newDay = mFirstDay.get(Calendar.DATE);
        // Today at midnight is row 0, with 36500 day rows.
        int newCount = 365 * 100;
        mFirstDay.set(newYear, newMonth, newDay, 0, 0, 0);
        mFirstDay.set(Calendar.MILLISECOND, 0);
        mCount = newCount;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CalendarWeekViewDay view;
        if ((convertView instanceof CalendarWeekViewDay)) {
            view = (CalendarWeekViewDay) convertView;
        } else {
            view = (CalendarWeekViewDay) mListView.getListItemView();
            view.setReusableAppointmentsCache(mReusableAppointments);
        }

        CalendarAdapter manager = mListView.getCalendarAdapter();

        Day theDay = getDay(position);
        // The next position is read as well, so showing the last row raises the count to that
        // index plus 7 through the inherited getDay.
        Day yesterday = getDay(position + 1);
        view.setDay(theDay, yesterday, position, position == mListView.getFirstVisibleViewIdx(),
                manager);
        return view;
    }

    @Override
    public Day getFirstDayForItem(int position) {
        // One row is one day, so the first and last day of an item are the same.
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
