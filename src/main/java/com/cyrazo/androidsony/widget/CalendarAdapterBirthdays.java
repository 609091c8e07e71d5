package com.cyrazo.androidsony.widget;

import android.view.View;
import android.view.ViewGroup;

import com.cyrazo.androidsony.model.CalendarItem;
import com.cyrazo.androidsony.model.Day;
import com.cyrazo.androidsony.util.DateUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * This class displays the days of a single fixed year, optionally hiding the days
 * that have no calendar items.
 *
 */
public class CalendarAdapterBirthdays extends CalendarAdapterWeek {

    /**
     * 2092 is a leap year, so all 366 linear positions are real days of one year.
     */
    public static final int BIRTHDAY_YEAR_IN_FUTURE = 2092;
    public final static int EMPTY_COUNT = 12;
    public static final int MAX_DAYS_IN_YEAR = 366;

    /*
     * The total number of items that are invisible right
     * now because of the current "filter".
     */
    private int mHiddenCount = 0;

    /**
     * The first array maps a filtered position to a linear day, and the second maps a linear day
     * to the number of hidden days before it. After filtering, only the first 366 - mHiddenCount
     * entries of the first array are filled.
     */
    private int[] mContractedPositionExpandedIndex = new int[MAX_DAYS_IN_YEAR];
    private int[] mHiddenBeforeExpandedPosition = new int[MAX_DAYS_IN_YEAR];

    private boolean[] mPositionIsHidden = new boolean[MAX_DAYS_IN_YEAR];
    private boolean[] mPositionIsEmpty = new boolean[MAX_DAYS_IN_YEAR];
    private boolean[] mPositionIsLoading = new boolean[MAX_DAYS_IN_YEAR];

    /**
     * These are per-day flags for month scans: whether a later day in the same month is visible or
     * loading, and whether an earlier day is visible.
     */
    private boolean[] mMoreVisibleRowsInMonth = new boolean[MAX_DAYS_IN_YEAR];
    private boolean[] mMoreLoadingRowsInMonth = new boolean[MAX_DAYS_IN_YEAR];
    private boolean[] mPreviousVisibleRowsInMonth = new boolean[MAX_DAYS_IN_YEAR];

    private boolean mBirthdaysExpanded = true;

    public CalendarAdapterBirthdays(CalendarListView list) {
        super(list);
    }

    /**
     * This takes effect only at the next notifyDataSetChanged, which rebuilds the filter arrays.
     */
    public void setExpanded(boolean newBirthdaysExpanded) {
        mBirthdaysExpanded = newBirthdaysExpanded;
    }

    /**
     * How many hidden elements are there between the start of the year and this
     * queried index.
     *
     * @param unhiddenIndex which element to query
     * @param hiddenIsLinear if the passed index indicates a calendar element that is available in
     *            linear positions (= all hence no hidden elements are enabled), then specify this
     *            param as being "true".
     * @return the amount of hidden elements that exist before this "index" in the current filtered
     *         view.
     */
    public int getHiddenBefore(int unhiddenIndex, boolean hiddenIsLinear) {

        // clip to min/max position
        int index = unhiddenIndex < 0 ? 0 : unhiddenIndex;
        // Linear indexes clip to 0..365. Filtered indexes clip to the last visible position; for
        // example, with 300 hidden days that is 65.
        int retVal;

        if (hiddenIsLinear) {
            index = index > MAX_DAYS_IN_YEAR - 1 ? MAX_DAYS_IN_YEAR - 1 : index;
            retVal = mHiddenBeforeExpandedPosition[index];
        } else {
            final int maxNonCompressedPosition = MAX_DAYS_IN_YEAR - 1 - mHiddenCount;
            index = index > maxNonCompressedPosition ? maxNonCompressedPosition : index;
            retVal = mHiddenBeforeExpandedPosition[mContractedPositionExpandedIndex[index]];
        }

        return retVal;
    }

    /**
     * The guard keeps mHiddenCount equal to the number of true flags, so hiding the same day twice
     * does not count it twice.
     */
    private void hidePosition(int linearPosition) {
        if (!mPositionIsHidden[linearPosition]) {
            mPositionIsHidden[linearPosition] = true;
            mHiddenCount++;
        }
    }

    private void unhidePosition(int linearPosition) {
        if (mPositionIsHidden[linearPosition]) {
            mPositionIsHidden[linearPosition] = false;
            mHiddenCount--;
        }
    }

    /**
     * This is the identity mapping: every day is visible and no day has hidden days before it.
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

        // force the hidden times to be 0 at this point
        mHiddenCount = 0;
    }

    /**
     * A forward pass fills the hidden, empty and loading flags and both index maps. A backward
     * pass then fills the "more later in month" flags, because those depend on the following days.
     */
    private void hideAllEmpty() {
        // if the first day is not the first day of the year, do nothing
        if (mFirstDay.get(Calendar.DAY_OF_YEAR) == 1) {

            int hiddenSoFar = 0;
            int compressedPosition = 0;
            Calendar temp = (Calendar) mFirstDay.clone();
            int position;
            for (position = 0; position < MAX_DAYS_IN_YEAR; position++) {

                Date currentDate = temp.getTime();

                Day currentDay = mListView.getDay(currentDate);

                boolean firstDayOfMonth = DateUtils.isFirstDayOfMonth(currentDate);
                boolean lastDayOfMonth = DateUtils.isLastDayOfMonth(currentDate);

                // The flag resets at each month start. Otherwise it is carried over empty or
                // loading days, and it becomes true after a day that has items.
                if (firstDayOfMonth || position == 0) {
                    mPreviousVisibleRowsInMonth[position] = false;
                } else {
                    if (mPositionIsEmpty[position - 1] || mPositionIsLoading[position - 1]) {
                        mPreviousVisibleRowsInMonth[position] = mPreviousVisibleRowsInMonth[position - 1];
                    } else {
                        mPreviousVisibleRowsInMonth[position] = true;
                    }
                }

                List<CalendarItem> calendarItems = currentDay.getCalendarItems();

                // A null item list means the day is still loading, and it counts as empty. The
                // last day of a month is never hidden, so every month keeps at least one row.
                boolean isLoading = (calendarItems == null);
                boolean isEmpty = isLoading || calendarItems.isEmpty();
                boolean shouldHide = (isLoading || isEmpty) && !lastDayOfMonth;

                mPositionIsEmpty[position] = isEmpty;
                mPositionIsLoading[position] = isLoading;

                // This is stored before the current day is counted, so it covers only earlier
                // days.
                mHiddenBeforeExpandedPosition[position] = hiddenSoFar;

                if (shouldHide) {
                    hidePosition(position);
                    hiddenSoFar++;
                } else {
                    unhidePosition(position);
                    // Visible days fill the compressed slots in date order.
                    mContractedPositionExpandedIndex[compressedPosition] = position;
                    compressedPosition++;
                }

                temp.add(Calendar.DATE, 1);

            }

            // After the forward loop, position is 366 and temp is one day past the year. Each step
            // moves both back by one day, so they stay aligned.
            do {
                --position;
                temp.add(Calendar.DATE, -1);
                if (DateUtils.isLastDayOfMonth(temp.getTime())) {
                    mMoreLoadingRowsInMonth[position] = false;
                    mMoreVisibleRowsInMonth[position] = false;
                } else {
                    if (mPositionIsEmpty[position + 1] || mPositionIsLoading[position + 1]) {
                        mMoreVisibleRowsInMonth[position] = mMoreVisibleRowsInMonth[position + 1];
                    } else {
                        mMoreVisibleRowsInMonth[position] = true;
                    }

                    // The flag is true if the next day is loading; otherwise it is inherited from
                    // the next day, so it is true if any later day before the month end is
                    // loading.
                    if (mPositionIsLoading[position + 1]) {
                        mMoreLoadingRowsInMonth[position] = true;
                    } else {
                        mMoreLoadingRowsInMonth[position] = mMoreLoadingRowsInMonth[position + 1];

                    }
                }

            } while (position > 0);
        }
    }

    private boolean isHidden(Date date) {
        return mPositionIsHidden[getIndexForDate(date, false)];
    }

    private boolean isLoading(Date date) {
        return mPositionIsLoading[getIndexForDate(date, false)];
    }

    public boolean moreVisibleRowsInMonth(Date d) {
        return mMoreVisibleRowsInMonth[getIndexForDate(d, false)];
    }

    public boolean moreLoadingRowsInMonth(Date d) {
        return mMoreLoadingRowsInMonth[getIndexForDate(d, false)];
    }

    public boolean previousVisibleRowsInMonth(Date d) {
        return mPreviousVisibleRowsInMonth[getIndexForDate(d, false)];
    }

    /**
     * A month counts as hidden only if its first day is hidden, not loading, and no later day in
     * the month is visible or loading.
     */
    public boolean monthIsHidden(Date currentDate) {
        Date monthFirstDay = DateUtils.getFirstOfMonth(currentDate);
        return isHidden(monthFirstDay) && !isLoading(monthFirstDay)
                && !moreVisibleRowsInMonth(monthFirstDay) && !moreLoadingRowsInMonth(monthFirstDay);
    }

    public boolean monthIsLoading(Date currentDate) {
        Date monthFirstDay = DateUtils.getFirstOfMonth(currentDate);
        return isLoading(monthFirstDay) || moreLoadingRowsInMonth(monthFirstDay);
    }

    public boolean nextMonthIsHidden(Date currentDate) {
        // first day of the following month
        Date monthFirstDay = DateUtils.getDate(DateUtils.getYear(currentDate),
                DateUtils.getMonth(currentDate) + 1, 1);
        // A date past the year is clipped to the last day by getIndexForDate.
        return isHidden(monthFirstDay) && !isLoading(monthFirstDay)
                && !moreVisibleRowsInMonth(monthFirstDay) && !moreLoadingRowsInMonth(monthFirstDay);
    }

    @Override
    public Calendar getDateForIndex(int idx) {
        return getDateForIndex(idx, true);
    }

    /**
     * Returns the date for a row index, optionally skipping the rows that are currently hidden.
     *
     * @param idx the index of the row currently being requested.
     * @param addHidden if "true", the index is a position in the filtered view and the hidden
     *            rows before it are added; if "false", the index is a linear day offset.
     * @return the date currently being displayed at requested index
     */
    public Calendar getDateForIndex(int idx, boolean addHidden) {
        Calendar temp;
        if (!addHidden) {
            temp = super.getDateForIndex(idx);
        } else {
            temp = (Calendar) mFirstDay.clone();
            // The hidden days before this filtered position are added. For example, position 3
            // with 10 hidden days before it gives day offset 13.
            temp.add(Calendar.DATE, idx + getHiddenBefore(idx, false));
        }
        return temp;
    }

    /**
     * Returns the index of a date, clipped to the days of the year.
     * 
     * @param date The date requested
     * @param removeHidden if "true", the hidden rows before the date are subtracted so that the
     *            result is a position in the filtered view; if "false", the linear day offset
     *            is returned.
     * @return the corresponding "index" position for this value in the corresponding adapters view.
     */
    public int getIndexForDate(Date date, boolean removeHidden) {
        // The hidden days before the date are subtracted, and the result is always clipped to
        // 0..365.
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
        // The start is midnight on the first day of the fixed year, and the count covers every day
        // of it.
        mFirstDay = Calendar.getInstance();
        int newYear = BIRTHDAY_YEAR_IN_FUTURE;
        int newMonth = 0;
        int newDay = 1;
        int newCount = MAX_DAYS_IN_YEAR;
        mFirstDay.set(newYear, newMonth, newDay, 0, 0, 0);
        mFirstDay.set(Calendar.MILLISECOND, 0);
        mCount = newCount;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CalendarBirthdaysViewDay view;
        if ((convertView instanceof CalendarBirthdaysViewDay)) {
            view = (CalendarBirthdaysViewDay) convertView;
        } else {
            view = (CalendarBirthdaysViewDay) mListView.getListItemView();
            view.setReusableAppointmentsCache(mReusableAppointments);
        }

        CalendarAdapter manager = mListView.getCalendarAdapter();

        Day theDay = getDay(position);
        Day yesterday = getDay(position + 1);
        view.setDay(theDay, yesterday, position, position == mListView.getFirstVisibleViewIdx(),
                manager);
        return view;
    }

    /**
     * Overridden due to the usage of filtering in this adapter. Certain elements are being hidden if
     * they don't have data.
     *
     * @param index element to be requested
     * @return the day on the filtered view
     */
    @Override
    public Day getDay(int index) {

        // determine what date this index refers to.
        Date date = getDateForIndex(index).getTime();

        // use the date to fetch the day
        Day retVal = mListView.getDay(date);
        return retVal;

    }

    @Override
    public int getCount() {
        // The count is 366 minus the hidden days.
        return mCount - mHiddenCount;
    }

    /**
     * The year shown by this adapter is fixed, so no past rows are ever added.
     */
    @Override
    public void addPastRows(int add, boolean userTriggered) {
        // intentionally empty
    }

    @Override
    public void notifyDataSetChanged() {
        // The filter arrays are rebuilt before the superclass notifies the list, so the list reads
        // the updated count and mappings.
        if (mBirthdaysExpanded) {
            unhideAll();
        } else {
            hideAllEmpty();
        }
        super.notifyDataSetChanged();
    }

}
