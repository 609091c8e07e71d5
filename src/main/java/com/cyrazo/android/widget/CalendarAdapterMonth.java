/*
 * Shows the calendar as rows of weeks: row n covers the seven day indices from n*7, counted from
 * the week start set in initializeDate, optionally shifted by one day with setFirstDayShift. Each
 * row's days come from getWeek through the base getDay and go to a CalendarWeekInMonthView that
 * shares one appointment cache.
 */
package com.cyrazo.android.widget;

import android.view.View;
import android.view.ViewGroup;

import com.cyrazo.android.model.Day;
import com.cyrazo.android.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Adapter class that implements the month calendar as a scrolling list of week rows.
 */
public class CalendarAdapterMonth extends CalendarAdapter {

    public static final int DAYS_IN_WEEK = 7;
    private int mShift = 0;

    private CalendarWeekDayInMonthView.ReusableCalendarItemCache mReusableMonthAppointments = new CalendarWeekDayInMonthView.ReusableCalendarItemCache();

    public CalendarAdapterMonth(CalendarListView list) {
        // The 63 days prepended by addPastRows are nine whole rows; reads past the count extend it
        // by 7.
        super(list, 63, DAYS_IN_WEEK);  //  Nine weeks in the past
    }

    public int getIndexForDate(Date date) {
        // Negative offsets round down to the earlier row, because integer division would truncate
        // them toward zero, e.g. -3 / 7 == 0 and -8 / 7 == -1.
        int days = DateUtils.subtractDays(date, mFirstDay.getTime());
        if (days < 0) {
            // (days + 1) / 7 - 1 gives floor division: -6 and -7 land in row -1, and -8 lands in
            // row -2.
            return ((days + 1) / DAYS_IN_WEEK) - 1;
        }
        return days / DAYS_IN_WEEK;
    }

    public int scrollToOffsetAfterLoadPast() {
        // 63 / 7 - 1 = 8 rows, matching the nine weeks prepended.
        return (mRowsBehindBuffer / DAYS_IN_WEEK) -1;
    }

    @Override
    public void initializeDate() {
        mFirstDay = Calendar.getInstance();
        // DAY_OF_WEEK is 1 for Sunday, so subtracting DAY_OF_WEEK - 1 moves back to this week's
        // Sunday. A day number of zero or less rolls into the previous month under the default
        // lenient Calendar; for example, Wednesday the 3rd becomes the last day of the prior
        // month.
        mFirstDay.set(mFirstDay.get(Calendar.YEAR), mFirstDay.get(Calendar.MONTH), mFirstDay.get(Calendar.DATE) - (mFirstDay.get(Calendar.DAY_OF_WEEK) - 1), 0, 0, 0);
        mFirstDay.set(Calendar.MILLISECOND, 0);
        mCount = MAX_DAYS_AHEAD;
    }

    public int getFirstDayShift() {
        return mShift;
    }

    public void setFirstDayShift(int shift) {
        // Accepts only -1, 0 and 1, and moves the start by the difference from the current shift;
        // for example, going from -1 to 1 adds two days. The list is not notified here.
        if (shift > -2 && shift < 2) {
            int tempShift = shift - mShift;
            if (tempShift != 0) {
                mShift = shift;
                mFirstDay.add(Calendar.DATE, tempShift);
            }
        }
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        CalendarWeekInMonthView weekView;
        // A recycled row is reused only when it has as many day views as the list shows per week
        // and a non-negative row height; otherwise a fresh row is created with the shared cache.
        if (convertView instanceof CalendarWeekInMonthView && ((CalendarWeekInMonthView) convertView).getDayViewsCount() == mListView.getDaysInWeek()) {
            weekView = (CalendarWeekInMonthView) convertView;
            if (weekView.getRowHeight() < 0) {
                weekView = (CalendarWeekInMonthView) mListView.getListItemView();
                weekView.setDaysAndAppointmentCache(mReusableMonthAppointments);
            }
        } else {
            weekView = (CalendarWeekInMonthView) mListView.getListItemView();
            weekView.setDaysAndAppointmentCache(mReusableMonthAppointments);
        }
        weekView.setDays(getWeek(position), mListView.getActiveDate());
        return weekView;
    }

    public Day getFirstDayForItem(int position) {
        // The row position times seven is the first day index; getDay may extend the range past
        // the count or before the start.
        int weekIndex = position * DAYS_IN_WEEK;
        return getDay(weekIndex);
    }

    public Day getLastDayForItem(int position) {
        int weekIndex = position * DAYS_IN_WEEK + DAYS_IN_WEEK - 1;
        return getDay(weekIndex);
    }

    public List<Day> getWeek(int position) {
        int weekIndex = position * DAYS_IN_WEEK;
        List<Day> week = new ArrayList<Day>();
        for (int i = 0; i < DAYS_IN_WEEK; i++) {
            week.add(getDay(weekIndex + i));
        }
        return week;
    }

    @Override
    public Object getItem(int position) {
        return getWeek(position);
    }

}
