/*
 * Abstract list adapter that maps each list position to a day offset from a movable first day, and
 * asks the list view for the Day at that date. Subclasses set the first day and the count in
 * initializeDate, and decide how positions group days. Reading past the end grows the count, and
 * reading a negative position moves the first day back, so the range can extend both ways.
 */
package com.cyrazo.androidfree.widget;

import android.widget.BaseAdapter;

import com.cyrazo.androidfree.model.Day;
import com.cyrazo.androidfree.util.DateUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public abstract class CalendarAdapter extends BaseAdapter {

    protected CalendarListView mListView;
    protected Calendar mFirstDay;
    protected final int mRowsBehindBuffer;
    protected final int mReloadBuffer;
    protected int mCount;
    protected final static int MAX_DAYS_BEHIND = 36500;
    protected final static int MAX_DAYS_AHEAD = 36500;

    protected static final DateFormat sDf = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * initializeDate runs inside this constructor, before any subclass field initializers, so
     * overrides may rely only on fields declared here.
     */
    public CalendarAdapter(CalendarListView listView, int behindBuffer, int reloadBuffer) {

        mListView = listView;

        mRowsBehindBuffer = behindBuffer;

        mReloadBuffer = reloadBuffer;

        initializeDate();

    }

    public Calendar getDateForIndex(int index) {
        Calendar temp = (Calendar) mFirstDay.clone();
        temp.add(Calendar.DATE, index);
        return temp;
    }

    public void addPastRows(boolean userTriggered) {
        addPastRows(mRowsBehindBuffer, userTriggered);
    }

    public int scrollToOffsetAfterLoadPast() {
        return mRowsBehindBuffer - 1;
    }

    public void addPastRows(int pastRows, boolean userTriggered) {
        // Moving the first day back by pastRows shifts every existing position forward by the same
        // amount, so the count grows to match.
        mFirstDay = getDateForIndex(-pastRows);
        mCount += pastRows;
        notifyDataSetChanged();
        if (userTriggered) {
            // Only user-triggered loads scroll. The target is the first visible row plus
            // scrollToOffsetAfterLoadPast, e.g. 59 rows further on with a 60-row buffer.
            mListView.scrollToPosition(mListView.getFirstVisibleViewIdx() + scrollToOffsetAfterLoadPast());
        }
    }

    @Override
    public int getCount() {
        return mCount;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public Object getItemForDate(Date date) {
        return getItem(getIndexForDate(date));
    }

    public Day getDay(int position) {
        // extend the range if the position lies outside of it
        if (position >= mCount) {

            // Grows the count past the request by the reload buffer without notifying the list,
            // e.g. count 100, buffer 7 and position 100 give 107.
            mCount = position + mReloadBuffer;

        } else if (position < 0) {
            // A negative position prepends that many days, e.g. for -3 the first day moves back 3
            // days and the requested day becomes index 0.
            addPastRows(-position, false);
            // The requested day is now the first day.
            position = 0;
        }

        Date date = getDateForIndex(position).getTime();
        Day retVal = mListView.getDay(date);
        return retVal;
    }

    public Date getMaximumDate() {
        // Both limits are 36500 days, about 100 years, from the current time at each call.
        return DateUtils.getNowPlusDays(MAX_DAYS_AHEAD);
    }

    public Date getMinimumDate() {
        return DateUtils.getNowPlusDays(-1 * MAX_DAYS_BEHIND);
    }

    public abstract int getIndexForDate(Date date);

    public abstract Day getFirstDayForItem(int position);

    public abstract Day getLastDayForItem(int position);

    public Day getDayForPosition(int position) {
        return getFirstDayForItem(position);
    }

    public Date getFirstDate() {
        return mFirstDay.getTime();
    }

    public abstract void initializeDate();

}
