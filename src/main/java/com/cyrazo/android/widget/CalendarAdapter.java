/*
 * Maps list positions to days counted from one start date, mFirstDay, and fetches each Day from
 * the owning CalendarListView. Subclasses set the start date and count in initializeDate and
 * decide how many days one position covers. getDay and addPastRows grow the range forward, or move
 * the start back, as the list reads past either end.
 */
package com.cyrazo.android.widget;

import android.widget.BaseAdapter;

import com.cyrazo.android.model.Day;
import com.cyrazo.android.util.DateUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public abstract class CalendarAdapter extends BaseAdapter {

    protected static final int MAX_DAYS_AHEAD = 36500;
    protected static final int MAX_DAYS_BEHIND = 36500;
    protected static final DateFormat sDf = new SimpleDateFormat("yyyy-MM-dd");
    protected CalendarListView mListView;
    protected Calendar mFirstDay;
    protected int mCount;
    /**
     * Number of days that addPastRows(boolean) moves the start date back by.
     */
    protected final int mRowsBehindBuffer;
    /**
     * Extra items added beyond a requested position when getDay reads past the current count.
     */
    protected final int mReloadBuffer;

    public CalendarAdapter(CalendarListView listView, int behindBuffer, int reloadBuffer) {
        mListView = listView;
        mRowsBehindBuffer = behindBuffer;
        mReloadBuffer = reloadBuffer;
        // Runs before any subclass field initializers, so implementations can rely only on fields
        // declared in this class.
        initializeDate();
    }

    public Calendar getDateForIndex(int index) {
        // Cloned so the shared start date never moves; index 0 is the start date and negative
        // indices give earlier days.
        Calendar temp = (Calendar) mFirstDay.clone();
        temp.add(Calendar.DAY_OF_MONTH, index);
        return temp;
    }

    public void addPastRows(boolean userTriggered) {
        addPastRows(mRowsBehindBuffer, userTriggered);
    }

    /**
     * The amount of list items to scroll by after past rows were loaded by the user. The month view overrides this.
     *
     * @return the number of list items to scroll by
     */
    public int scrollToOffsetAfterLoadPast() {
        return mRowsBehindBuffer -1;
    }

    public void addPastRows(int pastRows, boolean userTriggered) {
        // Moving the start back by pastRows days and growing the count by the same amount shifts
        // every existing position up by pastRows while keeping the last date.
        mFirstDay = getDateForIndex(-pastRows);
        mCount += pastRows;
        notifyDataSetChanged();

        if (userTriggered) {
            // Compensates for that shift when the user asked for it; with the 60-day week buffer
            // this scrolls 59 items further down.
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
        if (position >= mCount) {
            // For example, position 36500 with a reload buffer of 7 sets the count to 36507; no
            // change notification is sent here.
            mCount = position + mReloadBuffer;
        } else if (position < 0) {
            // A negative position prepends that many days, after which index 0 is the requested
            // date.
            addPastRows(-position, false);
            position = 0;
        }

        Date date = getDateForIndex(position).getTime();
        Day retVal =  mListView.getDay(date);

        return retVal;

    }

    public Date getMaximumDate() {
        Date maximumDate = DateUtils.getNowPlusDays(MAX_DAYS_AHEAD);
        return maximumDate;
    }

    public Date getMinimumDate() {
        Date minimumDate = DateUtils.getNowPlusDays(-MAX_DAYS_BEHIND);
        return minimumDate;
    }

    public Day getDayForPosition(int position) {
        return getFirstDayForItem(position);
    }

    public Date getFirstDate() {
        return mFirstDay.getTime();
    }

    public abstract Day getFirstDayForItem(int position);
    public abstract Day getLastDayForItem(int position);
    abstract public int getIndexForDate(Date date);

    abstract public void initializeDate();

}
