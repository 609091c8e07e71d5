/*
 * Lays out one fixed year as a list of days starting on 1 January and, when collapsed, hides days
 * that have no calendar items or are still loading, except the last day of each month.
 * notifyDataSetChanged rebuilds the state: expanded mode resets everything to an identity mapping,
 * and collapsed mode scans every day to fill the hidden flags, the map from visible position to
 * day, and each day's count of hidden days before it. getCount, getDateForIndex and
 * getIndexForDate use these tables to convert between visible positions and days. The month
 * queries read per-day flags telling whether other days of the same month have items or are
 * loading.
 */
package com.cyrazo.android.widget;

import android.view.View;
import android.view.ViewGroup;

import com.cyrazo.android.model.CalendarItem;
import com.cyrazo.android.model.Day;
import com.cyrazo.android.util.DateUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Adapter class that implements a birthdays calendar consisting of a scrolling list of the days of one year,
 * where empty days can be hidden.
 */
public class CalendarAdapterBirthdays extends CalendarAdapterWeek {

    // Fixed year the birthdays list is laid out in.
    public static final int BIRTHDAY_YEAR_IN_FUTURE = 2092;

    /**
     * Every table below is indexed by the day's offset from mFirstDay, except the
     * contracted-position map.
     */
    public static final int MAX_DAYS_IN_YEAR = 366;
    public static final int EMPTY_COUNT = 12;
    private int mHiddenCount = 0;
    /**
     * Visible position to day index; the latest scan fills only the entries below getCount().
     */
    private int[] mContractedPositionExpandedIndex = new int[MAX_DAYS_IN_YEAR];
    /**
     * For each day index, the number of hidden days before it in the year.
     */
    private int[] mHiddenBeforeExpandedPosition = new int[MAX_DAYS_IN_YEAR];
    private boolean[] mPositionIsHidden = new boolean[MAX_DAYS_IN_YEAR];
    private boolean[] mPositionIsEmpty = new boolean[MAX_DAYS_IN_YEAR];
    private boolean[] mPositionIsLoading = new boolean[MAX_DAYS_IN_YEAR];
    /**
     * True when a later day in the same month has items; the loading variant is true when a later
     * day in the month is still loading.
     */
    private boolean[] mMoreVisibleRowsInMonth = new boolean[MAX_DAYS_IN_YEAR];
    private boolean[] mMoreLoadingRowsInMonth = new boolean[MAX_DAYS_IN_YEAR];
    /**
     * True when an earlier day in the same month has items.
     */
    private boolean[] mPreviousVisibleRowsInMonth = new boolean[MAX_DAYS_IN_YEAR];
    private boolean mBirthdaysExpanded = true;

    public CalendarAdapterBirthdays(CalendarListView list) {
        super(list);
    }

    /**
     * Takes effect only at the next notifyDataSetChanged, which rebuilds the tables.
     */
    public void setExpanded(boolean newBirthdaysExpanded) {
        mBirthdaysExpanded = newBirthdaysExpanded;
    }

    /**
     * Clamps the position into the valid range of the chosen space. A contracted position is first
     * mapped to its day index, because hidden counts are stored per day.
     */
    public int getHiddenBefore(int position, boolean expandedPosition) {
        position = position < 0 ? 0 : position;
        int hiddenBefore;
        if (expandedPosition) {
            int upperLimit = 365;
            position = position > upperLimit ? upperLimit : position;
            hiddenBefore = mHiddenBeforeExpandedPosition[position];
        } else {
            int upperLimit = 365 - mHiddenCount;
            position = position > upperLimit ? upperLimit : position;
            int expandedPosition2 = mContractedPositionExpandedIndex[position];
            hiddenBefore = mHiddenBeforeExpandedPosition[expandedPosition2];
        }
        return hiddenBefore;
    }

    private void hidePosition(int position) {
        // Changes the count only on a state change, so mHiddenCount keeps matching the hidden
        // flags across repeated scans that start from the previous state.
        if (!mPositionIsHidden[position]) {
            mPositionIsHidden[position] = true;
            mHiddenCount++;
        }
    }

    private void unhidePosition(int position) {
        if (mPositionIsHidden[position]) {
            mPositionIsHidden[position] = false;
            mHiddenCount--;
        }
    }

    private void unhideAll() {
        for (int index = 0; index < MAX_DAYS_IN_YEAR; index++) {
            mMoreVisibleRowsInMonth[index] = true;
            mMoreLoadingRowsInMonth[index] = true;
            mPreviousVisibleRowsInMonth[index] = true;
            mPositionIsEmpty[index] = false;
            mPositionIsLoading[index] = false;
            mPositionIsHidden[index] = false;
            mContractedPositionExpandedIndex[index] = index;
            mHiddenBeforeExpandedPosition[index] = 0;
        }
        mHiddenCount = 0;
    }

    private void hideAllEmpty() {
        if (mFirstDay.get(Calendar.DAY_OF_YEAR) == 1) { // Only compute hidden rows when the list starts on Jan 1st
            int index = 0;
            Calendar temp = (Calendar) mFirstDay.clone();
            int hiddenSoFar = 0;
            int contractedPosition = 0;
            do {
                Date date = temp.getTime();
                boolean hide = false;
                Day day = mListView.getDay(date);
                boolean firstDOM = DateUtils.isFirstDayOfMonth(date);
                boolean lastDOM = DateUtils.isLastDayOfMonth(date);
                // The flag restarts at each month boundary, so it never carries over from the
                // previous month.
                if (firstDOM || index == 0) { // No previous rows on the first day of a month or the first day.
                    mPreviousVisibleRowsInMonth[index] = false;
                } else {
                    // An empty or loading predecessor passes its own flag on; a predecessor with
                    // items sets it true.
                    if (mPositionIsEmpty[index - 1] || mPositionIsLoading[index - 1]) {
                        mPreviousVisibleRowsInMonth[index] = mPreviousVisibleRowsInMonth[index - 1];
                    } else {
                        mPreviousVisibleRowsInMonth[index] = true;
                    }
                }
                List<CalendarItem> calendarItems = day.getCalendarItems();
                // A null item list means the day is still loading; empty stays true for a loading
                // day, so that day counts as both.
                boolean loading = calendarItems == null;
                boolean empty = true;
                if (!loading) {
                    empty = calendarItems.isEmpty();
                }

                // The last day of a month is never hidden, so every month keeps at least one row.
                if ((loading || empty) && !lastDOM) {
                    hide = true;
                }

                mPositionIsEmpty[index] = empty;
                mPositionIsLoading[index] = loading;
                // Recorded before this day is counted. For example, with 1 and 2 January empty and
                // 3 January holding items, 3 January gets 2 and becomes visible position 0.
                mHiddenBeforeExpandedPosition[index] = hiddenSoFar;
                if (hide) {
                    hidePosition(index);
                    hiddenSoFar++;
                } else {
                    unhidePosition(index);
                    mContractedPositionExpandedIndex[contractedPosition] = index;
                    contractedPosition++;
                }
                temp.add(Calendar.DATE, 1);
            } while (++index < MAX_DAYS_IN_YEAR);

            // The walk back starts one day past the last index and reads each day's successor. The
            // last day of a month clears both flags, so neither flag carries across months.
            do {
                index--;
                temp.add(Calendar.DATE, -1);
                if (DateUtils.isLastDayOfMonth(temp.getTime())) {
                    mMoreVisibleRowsInMonth[index] = false;
                    mMoreLoadingRowsInMonth[index] = false;
                } else {
                    if (mPositionIsEmpty[index + 1] || mPositionIsLoading[index + 1]) {
                        mMoreVisibleRowsInMonth[index] = mMoreVisibleRowsInMonth[index + 1];
                    } else {
                        mMoreVisibleRowsInMonth[index] = true;
                    }
                    // Once any later day in the month is loading, every earlier day in that month
                    // inherits true.
                    if (mPositionIsLoading[index + 1]) {
                        mMoreLoadingRowsInMonth[index] = true;
                    } else {
                        mMoreLoadingRowsInMonth[index] = mMoreLoadingRowsInMonth[index + 1];
                    }
                }
            } while (index > 0);
        }
    }

    private boolean isHidden(Date date) {
        // The flags are indexed by day, so this lookup skips the hidden-day removal; dates outside
        // the year clamp to the first or last day.
        return mPositionIsHidden[getIndexForDate(date, false)];
    }

    private boolean isLoading(Date date) {
        return mPositionIsLoading[getIndexForDate(date, false)];
    }

    public boolean moreVisibleRowsInMonth(Date date) {
        return mMoreVisibleRowsInMonth[getIndexForDate(date, false)];
    }

    public boolean moreLoadingRowsInMonth(Date date) {
        return mMoreLoadingRowsInMonth[getIndexForDate(date, false)];
    }

    public boolean previousVisibleRowsInMonth(Date date) {
        return mPreviousVisibleRowsInMonth[getIndexForDate(date, false)];
    }

    public boolean monthIsHidden(Date date) {
        Date firstOfMonth = DateUtils.getFirstOfMonth(date);
        // A month counts as hidden when its first day is hidden and not loading, and no later day
        // in the month has items or is loading.
        if (isHidden(firstOfMonth) && !isLoading(firstOfMonth) && !moreVisibleRowsInMonth(firstOfMonth) && !moreLoadingRowsInMonth(firstOfMonth)) {
            return true;
        }
        return false;
    }

    public boolean monthIsLoading(Date date) {
        Date firstOfMonth = DateUtils.getFirstOfMonth(date);
        return isLoading(firstOfMonth) || moreLoadingRowsInMonth(firstOfMonth);
    }

    public boolean nextMonthIsHidden(Date date) {
        // The same test as monthIsHidden, applied to the first day of the following month.
        Date firstOfNextMonth = DateUtils.getDate(DateUtils.getYear(date), DateUtils.getMonth(date) + 1, 1);
        if (isHidden(firstOfNextMonth) && !isLoading(firstOfNextMonth) && !moreVisibleRowsInMonth(firstOfNextMonth) && !moreLoadingRowsInMonth(firstOfNextMonth)) {
            return true;
        }
        return false;
    }

    @Override
    public Calendar getDateForIndex(int index) {
        return getDateForIndex(index, true);
    }

    public Calendar getDateForIndex(int index, boolean addHidden) {
        Calendar temp;
        if (!addHidden) {
            temp = super.getDateForIndex(index);
        } else {
            temp = (Calendar) mFirstDay.clone();
            // Adds the hidden days before the position to reach the real date. In the example
            // above, position 0 gives 1 January plus 0 plus 2, which is 3 January.
            temp.add(Calendar.DATE, index + getHiddenBefore(index, false));
        }
        return temp;
    }

    public int getIndexForDate(Date date, boolean removeHidden) {
        int retVal = DateUtils.subtractDays(date, mFirstDay.getTime());
        if (removeHidden) {
            // Subtracts the hidden days before the day to get its visible position; both modes are
            // then clamped into 0 to 365.
            retVal = retVal - getHiddenBefore(retVal, true);
        }
        if (retVal < 0) {
            retVal = 0;
        } else if (retVal > MAX_DAYS_IN_YEAR - 1) {
            retVal = MAX_DAYS_IN_YEAR - 1;
        }
        return retVal;
    }

    @Override
    public int getIndexForDate(Date date) {
        return getIndexForDate(date, true);
    }

    @Override
    public void initializeDate() {
        mFirstDay = Calendar.getInstance();
        int displayYear = BIRTHDAY_YEAR_IN_FUTURE;
        int displayMonth = Calendar.JANUARY;
        int displayDay = 1;
        int newCount = MAX_DAYS_IN_YEAR;
        mFirstDay.set(displayYear, displayMonth, displayDay, 0, 0, 0);
        mFirstDay.set(Calendar.MILLISECOND, 0);
        // One position per day of the fixed year, matching the table sizes.
        mCount = newCount;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CalendarBirthdaysViewDay dayView;
        if (convertView instanceof CalendarBirthdaysViewDay) {
            dayView = (CalendarBirthdaysViewDay) convertView;
        } else {
            dayView = (CalendarBirthdaysViewDay) mListView.getListItemView();
            // Newly created views share this adapter's appointment row cache.
            dayView.setReusableAppointmentsCache(mReusableAppointments);
        }

        CalendarAdapter adapter = mListView.getCalendarAdapter();
        Day theDay = getDay(position);
        // Each view also gets the following day and whether it is the first visible item.
        dayView.setDay(theDay, getDay(position + 1), position, position == mListView.getFirstVisibleViewIdx(), adapter);
        return dayView;
    }

    @Override
    public Day getDay(int position) {
        // Unlike the base getDay, this neither grows the count nor moves the start; positions map
        // through the hidden days instead.
        Date date = getDateForIndex(position).getTime();
        return mListView.getDay(date);
    }

    @Override
    public int getCount() {
        // Counts visible rows only; this equals mCount in expanded mode, because unhideAll zeroes
        // the hidden count.
        return mCount - mHiddenCount;
    }

    @Override
    public void addPastRows(int pastRows, boolean userTriggered) {
        // Birthdays doesn't need to add past rows.
    }

    @Override
    public void notifyDataSetChanged() {
        // The tables are rebuilt before the base notification, so the list reads the new count and
        // mapping.
        if (mBirthdaysExpanded) {
            unhideAll();
        } else {
            hideAllEmpty();
        }
        super.notifyDataSetChanged();
    }
}
