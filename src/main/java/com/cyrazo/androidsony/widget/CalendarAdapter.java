package com.cyrazo.androidsony.widget;

import android.widget.BaseAdapter;

import com.cyrazo.androidsony.model.Day;
import com.cyrazo.androidsony.util.DateUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * This is a base class that can hold the logic used to display the data from
 * the underlying {@link Day} model objects in a {@link CalendarListView}. Subclasses
 * can override the {@link BaseAdapter#getView(int, View, android.view.ViewGroup)} method to
 * provide a view that can display.
 */
public abstract class CalendarAdapter extends BaseAdapter {

    protected CalendarListView mListView;

    // the total number of views to display in the list
    protected int mCount;

    // the date at index 0 of the list.
    protected Calendar mFirstDay;

    // how many rows to add before the first day when scrolling past the top,
    // and how many rows to add past the end when more data is requested.
    protected final int mRowsBehindBuffer;
    protected final int mReloadBuffer;

    protected final static DateFormat sDf = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * 36500 days, which is about a century in either direction. Leap days are not counted.
     */
    protected static final int MAX_DAYS_BEHIND = 365 * 100;
    protected static final int MAX_DAYS_AHEAD = 365 * 100;

    public CalendarAdapter(CalendarListView listView, int onScreen, int offScreen) {
        mListView = listView;

        // these are used to refresh and load more data from this class when the
        // {@link CalendarListView} begins to approach the end of the data that
        // this class can supply.
        mRowsBehindBuffer = onScreen;
        mReloadBuffer = offScreen;

        // this will be different based on whether this adapter is being used for
        // month or week.
        initializeDate();
    }

    /**
     * Index 0 is mFirstDay and each index is one day later, so negative indexes give earlier days.
     * Working on a clone keeps mFirstDay unchanged.
     */
    public Calendar getDateForIndex(int idx) {
        Calendar temp = (Calendar) mFirstDay.clone();
        temp.add(Calendar.DAY_OF_MONTH, idx);
        return temp;
    }

    public void addPastRows(boolean userTriggered) {
        addPastRows(mRowsBehindBuffer, userTriggered);
    }

    /**
     * This method determines the offset that the calendar list view adds to its first visible
     * position when it restores its scroll position after past rows were added. The offset is
     * only applied if the insertion was triggered by the user.
     *
     * @return the offset to add to the first visible position, in order to keep the previously
     *         visible rows in view after the "prepend"-operation.
     */
    public int scrollToOffsetAfterLoadPast() {
        // The default offset is the number of prepended rows minus one. For example, the week
        // adapter prepends 60 rows, so the offset is 59.
        return mRowsBehindBuffer - 1;
    }

    /**
     * The first day moves back before the count grows, so each existing row keeps its date at an
     * index shifted by add. The list is notified before scrolling so the new rows already exist
     * when the position is restored.
     */
    public void addPastRows(int add, boolean userTriggered) {
        mFirstDay = getDateForIndex(-add);
        mCount += add;
        notifyDataSetChanged();

        if (userTriggered) {
            // reset the list to the old position + the new offset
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

    /**
     * Returns the day at the given index, growing the list at either end if the index lies
     * outside of it.
     */
    public Day getDay(int index) {
        // An index past the end grows the count to index plus the reload buffer. For example,
        // index 100 with a buffer of 7 gives a count of 107. A negative index prepends -index rows
        // before the date is computed.
        if (index >= mCount) {
            mCount = index + mReloadBuffer;
        } else if (index < 0) {
            addPastRows(-index, false);
            index = 0;
        }

        Date date = getDateForIndex(index).getTime();

        Day retVal = mListView.getDay(date);
        return retVal;

    }

    public Date getMaximumDate() {
        return DateUtils.getNowPlusDays(MAX_DAYS_AHEAD);
    }

    public Date getMinimumDate() {
        return DateUtils.getNowPlusDays(-MAX_DAYS_BEHIND);
    }

    public Day getDayForPosition(int position) {
        return getFirstDayForItem(position);
    }

    public abstract Day getFirstDayForItem(int position);

    public abstract Day getLastDayForItem(int position);

    public abstract int getIndexForDate(Date date);

    public abstract void initializeDate();

    public Date getFirstDate() {
        return mFirstDay.getTime();
    }

}
