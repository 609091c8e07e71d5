/*
 * Shows one fixed calendar year from 1 January of BIRTHDAY_YEAR_IN_FUTURE, one row per day, with
 * an optional collapsed mode that hides days without birthdays. Each notifyDataSetChanged uses the
 * expand flag to pick unhideAll, which resets every table to the identity mapping, or
 * hideAllEmpty, which asks the list view for each day's items and fills the per-day tables. List
 * positions are then contracted positions: getDateForIndex adds the hidden days before a position
 * and getIndexForDate subtracts them. The month queries read the per-day flags. setExpanded takes
 * effect only at the next notify.
 */
package com.cyrazo.androidfree.widget;

import android.view.View;
import android.view.ViewGroup;

import com.cyrazo.androidfree.model.CalendarItem;
import com.cyrazo.androidfree.model.Day;
import com.cyrazo.androidfree.util.DateUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CalendarAdapterBirthdays extends CalendarAdapterWeek {

    public final static int BIRTHDAY_YEAR_IN_FUTURE = 2092;
    public final static int EMPTY_COUNT = 12;
    public final static int MAX_DAYS_IN_YEAR = 366;


    private int mHiddenCount = 0;

    /**
     * Maps a contracted, visible-only position to its expanded day index; hideAllEmpty fills only
     * the first mCount - mHiddenCount entries.
     */
    private int[] mContractedPositionExpandedIndex = new int[MAX_DAYS_IN_YEAR];
    /**
     * Number of hidden days before each expanded day index, e.g. with 2 and 3 January hidden,
     * entry 3 (4 January) holds 2.
     */
    private int[] mHiddenBeforeExpandedPosition = new int[MAX_DAYS_IN_YEAR];

    private boolean[] mPositionIsHidden = new boolean[MAX_DAYS_IN_YEAR];
    private boolean[] mPositionIsEmpty = new boolean[MAX_DAYS_IN_YEAR];
    private boolean[] mPositionIsLoading = new boolean[MAX_DAYS_IN_YEAR];

    /**
     * Per day: whether a later day of the same month has items (moreVisible) or is still loading
     * (moreLoading), or whether an earlier day of the month has items (previousVisible).
     */
    private boolean[] mMoreVisibleRowsInMonth = new boolean[MAX_DAYS_IN_YEAR];
    private boolean[] mMoreLoadingRowsInMonth = new boolean[MAX_DAYS_IN_YEAR];
    private boolean[] mPreviousVisibleRowsInMonth = new boolean[MAX_DAYS_IN_YEAR];

    private boolean mBirthdaysExpanded = true;

    public CalendarAdapterBirthdays(CalendarListView list) {
        super(list);
    }

    public void setExpanded(boolean newBirthdaysExpanded) {
        this.mBirthdaysExpanded = newBirthdaysExpanded;
    }

    /**
     * Position is an expanded day index when expandedPosition is true, otherwise a contracted
     * position mapped through the contracted table. Negatives clamp to 0 and large values clamp to
     * the last valid entry, so a position past the end gets the last row's count.
     */
    public int getHiddenBefore(int position, boolean expandedPosition) {

        int clampedPosition;
        int hiddenBefore;

        if (position < 0) {
            position = 0;
        }

        if (expandedPosition) {
            clampedPosition = position > (MAX_DAYS_IN_YEAR - 1) ? (MAX_DAYS_IN_YEAR - 1) : position;
            hiddenBefore = mHiddenBeforeExpandedPosition[clampedPosition];
        } else {
            // In collapsed mode the last contracted position is 365 minus the hidden count,
            // because that many rows are gone.
            int max = (MAX_DAYS_IN_YEAR - 1) - mHiddenCount;
            clampedPosition = position > max ? max : position;
            hiddenBefore = mHiddenBeforeExpandedPosition[mContractedPositionExpandedIndex[clampedPosition]];
        }

        return hiddenBefore;
    }

    /**
     * Both helpers change the count only on an actual state change, so repeated calls for one
     * position keep mHiddenCount equal to the number of true flags.
     */
    private void hidePosition(int position) {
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

    /**
     * Expanded mode: nothing is hidden, each position maps to itself and all month flags are true,
     * so the hidden-month queries return false.
     */
    private void unhideAll() {
        for (int i = 0; i < MAX_DAYS_IN_YEAR; i++) {
            mMoreVisibleRowsInMonth[i] = true;
            mMoreLoadingRowsInMonth[i] = true;
            mPreviousVisibleRowsInMonth[i] = true;
            mPositionIsEmpty[i] = false;
            mPositionIsLoading[i] = false;
            mPositionIsHidden[i] = false;
            mContractedPositionExpandedIndex[i] = i;
            mHiddenBeforeExpandedPosition[i] = 0;
        }
        mHiddenCount = 0;
    }

    private void hideAllEmpty() {

        // Runs only when the first day is 1 January, as initializeDate sets it; otherwise the
        // tables keep their previous values.
        if (mFirstDay.get(Calendar.DAY_OF_YEAR) != 1) {
            return;
        }

        int index = 0;
        int contractedPosition = 0;
        Calendar temp = (Calendar) mFirstDay.clone();
        Day day;
        Date date;
        boolean empty;
        boolean loading;
        boolean last;
        boolean first;
        boolean hide;
        int hiddenSoFar = 0;

        // calculate hidden and contracted positions, and whether or not to show content, loading or empty
        do {
            date = temp.getTime();
            hide = false;

            // Each day comes from the list view. Null items mean the day is still loading, which
            // also counts as empty.
            day = mListView.getDay(date);

            first = DateUtils.isFirstDayOfMonth(date);
            last = DateUtils.isLastDayOfMonth(date);

            // previousVisible starts false on the first of each month and becomes true once an
            // earlier day of the month has items; empty or loading days carry the prior value
            // forward.
            if (first || index == 0) {
                mPreviousVisibleRowsInMonth[index] = false;
            } else {
                if (mPositionIsEmpty[index - 1] || mPositionIsLoading[index - 1]) {
                    mPreviousVisibleRowsInMonth[index] = mPreviousVisibleRowsInMonth[index - 1];
                } else if (!mPositionIsEmpty[index - 1] && !mPositionIsLoading[index - 1]) {
                    mPreviousVisibleRowsInMonth[index] = true;
                }
            }

            List<CalendarItem> calendarItems = day.getCalendarItems();
            loading = (calendarItems == null) ? true : false;
            empty = (loading) ? true : (calendarItems.isEmpty());

            // hide if empty and not last day of month
            if (((loading) || (empty)) && !last) {
                hide = true;
            }

            mPositionIsEmpty[index] = empty;
            mPositionIsLoading[index] = loading;
            // Recorded before this day is counted, so it is the number hidden strictly before it.
            mHiddenBeforeExpandedPosition[index] = hiddenSoFar;

            if (hide) {
                hidePosition(index);
                hiddenSoFar++;
            } else {
                unhidePosition(index);
                // Visible days fill the contracted table in order, e.g. with 1 and 4 January
                // visible and the days between hidden, contracted 0 maps to 0 and 1 maps to 3.
                mContractedPositionExpandedIndex[contractedPosition] = index;
                contractedPosition++;
            }

            temp.add(Calendar.DATE, 1);

        } while (++index < MAX_DAYS_IN_YEAR);

        // for the more loading and more visible rows in month caches, work backwards over the date range
        // and populate the following value if not last day of month, and set the value to TRUE
        // if the following position has content or is loading
        do {
            // The first loop leaves index at 366 and temp one day past the year, so each step
            // backs both up to the same day; the loop ends after index 0.
            index--;
            temp.add(Calendar.DATE, -1);
            last = DateUtils.isLastDayOfMonth(temp.getTime());
            // The last day of a month resets both flags, so values never carry across a month
            // boundary.
            if (last) {
                mMoreVisibleRowsInMonth[index] = false;
                mMoreLoadingRowsInMonth[index] = false;
            } else {
                if (mPositionIsEmpty[index + 1] || mPositionIsLoading[index + 1]) {
                    mMoreVisibleRowsInMonth[index] = mMoreVisibleRowsInMonth[index + 1];
                } else {
                    if (!mPositionIsEmpty[index + 1] && !mPositionIsLoading[index + 1]) {
                        mMoreVisibleRowsInMonth[index] = true;
                    }
                }
                // moreLoading becomes true if any later day of the month is still loading, in the
                // same way that moreVisible tracks later days with items.
                if (mPositionIsLoading[index + 1]) {
                    mMoreLoadingRowsInMonth[index] = true;
                } else {
                    mMoreLoadingRowsInMonth[index] = mMoreLoadingRowsInMonth[index + 1];
                }
            }
        } while ((index) > 0);
    }

    private boolean isHidden(Date date) {
        // These lookups use the expanded index from the raw date difference, clamped to the year,
        // so dates outside it read the first or last day.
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

    /**
     * A month counts as hidden only when its first day is hidden, not loading, and no later day in
     * it has items or is loading, so only its empty last day remains.
     */
    public boolean monthIsHidden(Date date) {
        Date firstOfMonth = DateUtils.getFirstOfMonth(date);
        return isHidden(firstOfMonth) && !isLoading(firstOfMonth) && !moreVisibleRowsInMonth(firstOfMonth) && !moreLoadingRowsInMonth(firstOfMonth);
    }

    /**
     * True while the first of the month or any later day in it is still loading. In expanded mode
     * every moreLoading entry is true, so this returns true.
     */
    public boolean monthIsLoading(Date date) {
        Date firstOfMonth = DateUtils.getFirstOfMonth(date);
        return isLoading(firstOfMonth) || moreLoadingRowsInMonth(firstOfMonth);
    }

    public boolean nextMonthIsHidden(Date date) {
        // Applies the monthIsHidden test to the first of the following month, built by DateUtils
        // from the year and the month plus one.
        Date firstOfNextMonth = DateUtils.getDate(DateUtils.getYear(date), DateUtils.getMonth(date) + 1, 1);
        return isHidden(firstOfNextMonth) && !isLoading(firstOfNextMonth) && !moreVisibleRowsInMonth(firstOfNextMonth) && !moreLoadingRowsInMonth(firstOfNextMonth);
    }

    @Override
    public Calendar getDateForIndex(int index) {
        return getDateForIndex(index, true);
    }

    /**
     * With addHidden, index is a contracted position and adding the hidden days before it gives
     * the expanded day, e.g. position 1 with 2 days hidden before 4 January gives 1 + 2 = 3, which
     * is 4 January.
     */
    public Calendar getDateForIndex(int index, boolean addHidden) {
        Calendar temp;
        if (!addHidden) {
            temp = super.getDateForIndex(index);
        } else {
            temp = (Calendar) mFirstDay.clone();
            temp.add(Calendar.DATE, index + getHiddenBefore(index, false));
        }

        return temp;
    }

    /**
     * The date difference from 1 January gives the expanded index. With removeHidden, the hidden
     * days before it are subtracted to give the list position, and the result is clamped to
     * 0..365.
     */
    public int getIndexForDate(Date date, boolean removeHidden) {

        int retVal = DateUtils.subtractDays(date, mFirstDay.getTime());

        if (removeHidden) {
            retVal -= getHiddenBefore(retVal, true);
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
        // Pins the range to midnight on 1 January of the fixed year with 366 rows; 366 entries
        // cover a full year, leap or not.
        mFirstDay = Calendar.getInstance();
        mFirstDay.set(BIRTHDAY_YEAR_IN_FUTURE, Calendar.JANUARY, 1, 0, 0, 0);
        mFirstDay.set(Calendar.MILLISECOND, 0);
        mCount = MAX_DAYS_IN_YEAR;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;

        // Recycled day views keep their cache, and new ones get this adapter's shared appointment
        // row cache.
        if (convertView instanceof CalendarBirthdaysViewDay) {
            view = (CalendarBirthdaysViewDay) convertView;
        } else {
            view = (CalendarBirthdaysViewDay) mListView.getListItemView();
            ((CalendarBirthdaysViewDay) view).setReusableAppointmentsCache(mReusableAppointments);
        }

        CalendarAdapter adapter = mListView.getCalendarAdapter();

        // The next row's day is passed too. For the last row, getDateForIndex resolves it to the
        // day after 31 December, because the clamped hidden count still matches that row.
        Day theDay = getDay(position);

        ((CalendarBirthdaysViewDay) view).setDay(theDay, getDay(position + 1), position, position == mListView.getFirstVisibleViewIdx(), adapter);

        return view;
    }

    @Override
    public Day getDay(int position) {

        // Unlike the base getDay, this never grows the count or prepends rows; the position is
        // mapped through the hidden table.
        Date date = getDateForIndex(position).getTime();
        return mListView.getDay(date);

    }

    @Override
    public void addPastRows(int pastRows, boolean userTriggered) {
    }

    @Override
    public int getCount() {
        // Hidden days are subtracted so the list sees only visible rows.
        return mCount - mHiddenCount;
    }

    @Override
    public void notifyDataSetChanged() {

        // The tables are rebuilt before the base notify, so getCount and position lookups are
        // current when the list redraws.
        if (mBirthdaysExpanded) {
            unhideAll();
        } else {
            hideAllEmpty();
        }

        super.notifyDataSetChanged();
    }
}
