/*
 * Lays out days as rows of seven, one week per list position, counted from mFirstDay, which starts
 * on the first day of the current week and can be moved one day either way. Date lookups, scroll
 * offsets and item getters multiply or divide by DAYS_IN_WEEK. Each week is built from seven calls
 * to the inherited getDay, and new row views share one appointment cache.
 */
package com.cyrazo.androidsony.widget;

import android.view.View;
import android.view.ViewGroup;

import com.cyrazo.androidsony.model.Day;
import com.cyrazo.androidsony.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CalendarAdapterMonth extends CalendarAdapter {

    public final static int DAYS_IN_WEEK = 7;

    // shift of the first day relative to the start of the week, between -1 and 1
    private int mShift = 0;

    private CalendarWeekDayInMonthView.ReusableCalendarItemCache mReusableMonthAppointments = new CalendarWeekDayInMonthView.ReusableCalendarItemCache();

    /**
     * Buffers count days: 63 days (nine weeks) are prepended when past rows are added, and 7 days
     * are added past any index read beyond the count.
     */
    public CalendarAdapterMonth(CalendarListView list) {
        // on screen is currently set to the number of weeks that is pre-loaded
        // before and after the main view
        super(list, 9 * DAYS_IN_WEEK, DAYS_IN_WEEK);
    }

    @Override
    public int getIndexForDate(Date date) {
        int days = DateUtils.subtractDays(date, mFirstDay.getTime());

        // If this is the first offset start position
        if (days > -DAYS_IN_WEEK && days < 0)
            return -1;

        // Integer division truncates toward zero, so without the check above a date 1 to 6 days
        // before mFirstDay would land in row 0; 10 days gives row 1.
        return days / DAYS_IN_WEEK;
    }

    @Override
    public int scrollToOffsetAfterLoadPast() {
        // The buffer is in days, so it is converted to week rows: 63 / 7 - 1 = 8.
        return mRowsBehindBuffer / DAYS_IN_WEEK - 1;
    }

    @Override
    public void initializeDate() {

        // default Month position points to the beginning of the current week
        mFirstDay = Calendar.getInstance();
        // Steps back DAY_OF_WEEK - 1 days, so a Wednesday (4) moves back 3; the lenient Calendar
        // rolls a date below 1 into the previous month.
        mFirstDay.set(mFirstDay.get(Calendar.YEAR), mFirstDay.get(Calendar.MONTH), mFirstDay.get(Calendar.DATE) - (mFirstDay.get(Calendar.DAY_OF_WEEK) - 1), 0, 0, 0);
        mFirstDay.set(Calendar.MILLISECOND, 0);
        mCount = 365 * 100;
    }

    public int getFirstDayShift() {
        return mShift;
    }

    public void setFirstDayShift(int shift) {
        // Only -1, 0 and 1 are accepted, and mFirstDay moves by the difference from the current
        // shift, so going from 1 to -1 moves it back 2 days.
        if (shift > -2 && shift < 2) {
            int tempShift = shift - mShift;
            if (tempShift != 0) {
                mShift = shift;
                mFirstDay.add(Calendar.DATE, tempShift);
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CalendarWeekInMonthView view;
        if ((convertView instanceof CalendarWeekInMonthView)
            && ((CalendarWeekInMonthView) convertView).getDayViewsCount() == mListView.getDaysInWeek()) {
            view = (CalendarWeekInMonthView) convertView;
            // A reused row with a negative row height is replaced by a newly inflated one.
            if (view.getRowHeight() < 0) {
                view = (CalendarWeekInMonthView) mListView.getListItemView();
                view.setDaysAndAppointmentCache(mReusableMonthAppointments);
            }
        } else {
            view = (CalendarWeekInMonthView) mListView.getListItemView();
            view.setDaysAndAppointmentCache(mReusableMonthAppointments);
        }
        view.setDays(getWeek(position), mListView.getActiveDate());
        return view;
    }

    @Override
    public Day getFirstDayForItem(int position) {
        return getDay(position * DAYS_IN_WEEK);
    }

    @Override
    public Day getLastDayForItem(int position) {
        return getDay(position * DAYS_IN_WEEK + (DAYS_IN_WEEK - 1));
    }

    public List<Day> getWeek(int index) {
        // Week 3 starts at day 21; a negative day index makes getDay prepend rows and move
        // mFirstDay.
        index *= DAYS_IN_WEEK;
        List<Day> week = new ArrayList<Day>();
        for (int position = 0; position < DAYS_IN_WEEK; position++) {
            week.add(getDay(index + position));
        }
        return week;
    }

    @Override
    public Object getItem(int position) {
        return getWeek(position);
    }
}
