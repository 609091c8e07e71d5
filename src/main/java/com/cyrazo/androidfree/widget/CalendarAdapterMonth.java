/*
 * Lays out days as week rows of seven, where each list position is one week starting from a
 * Sunday-aligned first day. Row indices become day indices (row times seven) before the base
 * getDay is called, so range growth and past-row prepending work in days. The first weekday can
 * move one day either way, and rows are drawn by week-in-month views that share one appointment
 * cache.
 */
package com.cyrazo.androidfree.widget;

import android.view.View;
import android.view.ViewGroup;

import com.cyrazo.androidfree.model.Day;
import com.cyrazo.androidfree.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CalendarAdapterMonth extends CalendarAdapter {
    public final static int DAYS_IN_WEEK = 7;

    private int mShift = 0;
    private CalendarWeekDayInMonthView.ReusableCalendarItemCache mReusableMonthAppointments = new CalendarWeekDayInMonthView.ReusableCalendarItemCache();

    public CalendarAdapterMonth(CalendarListView list) {
        // Past loads add nine weeks of days at a time, and forward growth adds one week.
        super(list, 9 * DAYS_IN_WEEK, DAYS_IN_WEEK);
    }

    @Override
    public int getIndexForDate(Date date) {
        // E.g. -1 and -7 days give row -1, -8 gives row -2, and 6 gives row 0.
        int days = DateUtils.subtractDays(date, mFirstDay.getTime());
        // Integer division truncates toward zero, so negative day counts are rounded down to
        // the earlier row instead.
        return (days < 0) ? (((days + 1) / DAYS_IN_WEEK) - 1) : (days / DAYS_IN_WEEK);
    }

    @Override
    public int scrollToOffsetAfterLoadPast() {
        // Converts the day buffer to rows: 63 / 7 - 1 = 8.
        return (mRowsBehindBuffer / DAYS_IN_WEEK) - 1;
    }

    @Override
    public void initializeDate() {

        mFirstDay = Calendar.getInstance();

        // Backs up to the Sunday of the current week, e.g. on a Wednesday DAY_OF_WEEK minus SUNDAY
        // is 3. A day of month of zero or less rolls into the previous month under the default
        // lenient Calendar.
        mFirstDay.set(mFirstDay.get(Calendar.YEAR), mFirstDay.get(Calendar.MONTH), mFirstDay.get(Calendar.DAY_OF_MONTH) - (mFirstDay.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY), 0, 0, 0);
        mFirstDay.set(Calendar.MILLISECOND, 0);

        mCount = 36500;
    }

    public int getFirstDayShift() {
        return mShift;
    }

    /**
     * Only -1, 0 and 1 are accepted. The first day moves by the difference from the current shift,
     * so going from 1 to -1 moves it back two days and repeating a value does nothing. No notify
     * is sent here.
     */
    public void setFirstDayShift(int shift) {

        // limit shifting to -1 to +1
        if (shift > -2 && shift < 2) {

            int tempShift = shift - mShift;

            if (tempShift != 0) {
                mShift = shift;
                mFirstDay.add(Calendar.DAY_OF_MONTH, tempShift);
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        CalendarWeekInMonthView view;

        // if the recycled view isn't the same format as what we want, create a new one
        if (convertView instanceof CalendarWeekInMonthView && ((CalendarWeekInMonthView) convertView).getDayViewsCount() == mListView.getDaysInWeek()) {
            view = (CalendarWeekInMonthView) convertView;
            if (view.getRowHeight() < 0) { // row height not valid, build a new row view
                view = (CalendarWeekInMonthView) mListView.getListItemView();
                view.setDaysAndAppointmentCache(mReusableMonthAppointments);
            }
        } else {
            view = (CalendarWeekInMonthView) mListView.getListItemView();
            view.setDaysAndAppointmentCache(mReusableMonthAppointments);
        }

        // getWeek goes through getDay, which may grow the count or move the first day back.
        view.setDays(getWeek(position), mListView.getActiveDate());

        return view;
    }

    @Override
    public Day getFirstDayForItem(int position) {
        // E.g. row 2 starts at day index 14 and ends at day 20.
        int weekIndex = (position * DAYS_IN_WEEK);
        return getDay(weekIndex);
    }

    @Override
    public Day getLastDayForItem(int position) {
        int weekIndex = (position * DAYS_IN_WEEK) + (DAYS_IN_WEEK - 1);
        return getDay(weekIndex);
    }

    public List<Day> getWeek(int position) {
        int weekIndex = (position * DAYS_IN_WEEK);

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
