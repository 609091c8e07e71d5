/*
 * Lays out one fixed year of days, starting January 1, as a list whose rows can collapse to hide
 * days with no calendar items. Each notifyDataSetChanged call rebuilds per-day lookup tables. In
 * expanded mode they reset to an identity mapping. In collapsed mode all 366 days are scanned,
 * empty or still-loading days are hidden except each month's last day, and each day records how
 * many hidden days precede it. List row positions are turned into dates through those tables in
 * getDateForIndex, date queries read the per-day flags by raw day offset, and getCount subtracts
 * the hidden days.
 */
package com.cyrazo.androidtmobile.widget;

import android.view.View;
import android.view.ViewGroup;

import com.cyrazo.androidtmobile.model.CalendarItem;
import com.cyrazo.androidtmobile.model.Day;
import com.cyrazo.androidtmobile.util.DateUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Adapter for birthday calendar views
 *
 * The implementation shows the days of one fixed leap year and can
 * hide the days without calendar items.
 */
public class CalendarAdapterBirthdays extends CalendarAdapterWeek
{
	public static final int EMPTY_COUNT = 12;

	/**
	 * One slot per day of a leap year; the per-day tables below are indexed by a day's offset from
	 * January 1, its expanded position.
	 */
	public static final int MAX_DAYS_IN_YEAR = 366;

	/**
	 * A leap year, so February 29 gets its own row and the year fills all 366 slots.
	 */
	public static final int BIRTHDAY_YEAR_IN_FUTURE = 2092;

	/**
	 * Number of slots currently flagged in mPositionIsHidden, kept in step by hidePosition and
	 * unhidePosition.
	 */
	private int mHiddenCount = 0;

	/**
	 * Indexed by visible (contracted) row and holds the expanded day offset shown in that row; in
	 * collapsed mode only the first 366 minus mHiddenCount entries are rebuilt.
	 */
	private int[] mContractedPositionExpandedIndex = new int[MAX_DAYS_IN_YEAR];

	/**
	 * Indexed by expanded day offset and holds the number of hidden days before that day; for
	 * example, if January 1 to 3 are hidden, slot 3 holds 3.
	 */
	private int[] mHiddenBeforeExpandedPosition = new int[MAX_DAYS_IN_YEAR];

	private boolean[] mPositionIsHidden = new boolean[MAX_DAYS_IN_YEAR];

	private boolean[] mPositionIsEmpty = new boolean[MAX_DAYS_IN_YEAR];

	/**
	 * True when the day's item list is still null, meaning its items have not arrived.
	 */
	private boolean[] mPositionIsLoading = new boolean[MAX_DAYS_IN_YEAR];

	/**
	 * True when a later day in the same month has loaded, non-empty items; always false on a
	 * month's last day.
	 */
	private boolean[] mMoreVisibleRowsInMonth = new boolean[MAX_DAYS_IN_YEAR];

	/**
	 * True when a later day in the same month is still loading; always false on a month's last
	 * day.
	 */
	private boolean[] mMoreLoadingRowsInMonth = new boolean[MAX_DAYS_IN_YEAR];

	/**
	 * True when an earlier day in the same month has loaded, non-empty items; false on the first
	 * of each month.
	 */
	private boolean[] mPreviousVisibleRowsInMonth = new boolean[MAX_DAYS_IN_YEAR];

	private boolean mBirthdaysExpanded = true;

	/**
	 * Creates a new calendar adapter with birthday-specific method overrides
	 * @param listView
	 *			The list view containing the calendar
	 */
	public CalendarAdapterBirthdays(final CalendarListView listView)
	{
		super(listView);
	}

	public void setExpanded(boolean newBirthdaysExpanded)
	{
		mBirthdaysExpanded = newBirthdaysExpanded;
	}

	/**
	 * With expandedPosition true the position is a day offset, clamped to 0..365. Otherwise it is
	 * a visible row, clamped to the last visible row and first mapped to its day offset. Example:
	 * with January 1 to 3 hidden and January 4 shown, row 0 maps to offset 3 and returns 3.
	 */
	public int getHiddenBefore(final int position, final boolean expandedPosition)
	{
		int retVal;
		int actualPosition = position;
		if (position < 0) {
			actualPosition = 0;
		}
		if (expandedPosition) {
			if (actualPosition > MAX_DAYS_IN_YEAR - 1) {
				actualPosition = MAX_DAYS_IN_YEAR - 1;
			}
			retVal = mHiddenBeforeExpandedPosition[actualPosition];
		} else {
			int adjustedMax = MAX_DAYS_IN_YEAR - 1 - mHiddenCount;
			if (actualPosition > adjustedMax) {
				actualPosition = adjustedMax;
			}
			retVal = mHiddenBeforeExpandedPosition[mContractedPositionExpandedIndex[actualPosition]];
		}
		return retVal;
	}

	/**
	 * The guard keeps repeated calls from counting the same slot twice.
	 */
	private void hidePosition(final int position)
	{
		if (!mPositionIsHidden[position]) {
			mPositionIsHidden[position] = true;
			++mHiddenCount;
		}
	}

	private void unhidePosition(final int position)
	{
		if (mPositionIsHidden[position]) {
			mPositionIsHidden[position] = false;
			--mHiddenCount;
		}
	}

	/**
	 * Resets the tables to the expanded state: identity row mapping, no hidden days, and all
	 * neighbor flags true.
	 */
	private void unhideAll()
	{
		for (int i = 0; i < MAX_DAYS_IN_YEAR; ++i) {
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

	private void hideAllEmpty()
	{
		// only works when the adapter starts at the first day of the year
		if (mFirstDay.get(Calendar.DAY_OF_YEAR) == 1) {
			int hiddenSoFar = 0;
			int expandedIndex = 0;
			Calendar temp = (Calendar)mFirstDay.clone();
			for (int position = 0; position < MAX_DAYS_IN_YEAR; ++position) {
				Date date = temp.getTime();
				boolean shouldHide = false;
				Day day = mListView.getDay(date);
				boolean firstDOM = DateUtils.isFirstDayOfMonth(date);
				boolean lastDOM = DateUtils.isLastDayOfMonth(date);
				// The flag carries forward through empty or loading days and restarts as false on
				// the first of each month.
				if (!firstDOM && position != 0) {
					if (mPositionIsEmpty[position - 1] || mPositionIsLoading[position - 1]) {
						mPreviousVisibleRowsInMonth[position] = mPreviousVisibleRowsInMonth[position - 1];
					} else {
						mPreviousVisibleRowsInMonth[position] = true;
					}
				} else {
					mPreviousVisibleRowsInMonth[position] = false;
				}
				boolean dayLoading = true;
				boolean dayEmpty = true;
				List<CalendarItem> dayCalendarItems = day.getCalendarItems();
				// A null list means the day is still loading; a non-null list counts as empty only
				// if it has no items.
				if (dayCalendarItems != null) {
					dayLoading = false;
					dayEmpty = dayCalendarItems.isEmpty();
				}
				if (dayEmpty || dayLoading) {
					// The last day of each month stays visible even when empty, so each month
					// keeps at least one row.
					if (!lastDOM) {
						shouldHide = true;
					}
				}

				mPositionIsEmpty[position] = dayEmpty;
				mPositionIsLoading[position] = dayLoading;

				// Recorded before this day's own hiding, so a hidden day counts only the days
				// before it.
				mHiddenBeforeExpandedPosition[position] = hiddenSoFar;
				if (shouldHide) {
					hidePosition(position);
					++hiddenSoFar;
				} else {
					unhidePosition(position);
					mContractedPositionExpandedIndex[expandedIndex] = position;
					++expandedIndex;
				}

				temp.add(Calendar.DAY_OF_MONTH, 1);
			}
			// temp now sits one day past the last slot, so the first decrement lands on December
			// 31, whose last-of-month branch keeps the loop from reading slot 366.
			for (int position = MAX_DAYS_IN_YEAR - 1; position >= 0; --position) {
				temp.add(Calendar.DAY_OF_MONTH, -1);
				if (DateUtils.isLastDayOfMonth(temp.getTime())) {
					mMoreVisibleRowsInMonth[position] = false;
					mMoreLoadingRowsInMonth[position] = false;
				} else {
					if (!mPositionIsEmpty[position + 1] && !mPositionIsLoading[position + 1]) {
						mMoreVisibleRowsInMonth[position] = true;
					} else {
						mMoreVisibleRowsInMonth[position] = mMoreVisibleRowsInMonth[position + 1];
					}
					if (mPositionIsLoading[position + 1]) {
						mMoreLoadingRowsInMonth[position] = true;
					} else {
						mMoreLoadingRowsInMonth[position] = mMoreLoadingRowsInMonth[position + 1];
					}
				}
			}
		}
	}

	private boolean isHidden(final Date date)
	{
		// Uses the raw day offset, because the per-day flag tables are indexed by expanded
		// position.
		int index = getIndexForDate(date, false);
		boolean retVal = mPositionIsHidden[index];
		return retVal;
	}

	private boolean isLoading(final Date date)
	{
		int index = getIndexForDate(date, false);
		boolean retVal = mPositionIsLoading[index];
		return retVal;
	}

	public boolean moreVisibleRowsInMonth(final Date theDate)
	{
		boolean retVal = false;
		int index = getIndexForDate(theDate, false);
		retVal = mMoreVisibleRowsInMonth[index];
		return retVal;

	}

	public boolean moreLoadingRowsInMonth(final Date theDate)
	{
		boolean retVal = false;
		int index = getIndexForDate(theDate, false);
		retVal = mMoreLoadingRowsInMonth[index];
		return retVal;

	}

	public boolean previousVisibleRowsInMonth(final Date theDate)
	{
		boolean retVal = false;
		int index = getIndexForDate(theDate, false);
		retVal = mPreviousVisibleRowsInMonth[index];
		return retVal;

	}

	/**
	 * A month counts as hidden when its first day is hidden, is not loading, and no later day of
	 * the month is visible or loading.
	 */
	public boolean monthIsHidden(final Date theDate)
	{
		boolean retVal = false;
		Date firstOfTheMonth = DateUtils.getFirstOfMonth(theDate);
		retVal =
			isHidden(firstOfTheMonth) &&
	        // never hide loading months
	        !isLoading(firstOfTheMonth) &&
	        // if there are more visible or loading rows in this month, it is not hidden
	        !moreVisibleRowsInMonth(firstOfTheMonth) &&
	        !moreLoadingRowsInMonth(firstOfTheMonth);
		return retVal;
	}

	public boolean monthIsLoading(final Date theDate)
	{
		boolean retVal = false;
		Date firstOfTheMonth = DateUtils.getFirstOfMonth(theDate);
		retVal = isLoading(firstOfTheMonth) || moreLoadingRowsInMonth(firstOfTheMonth);
		return retVal;
	}

	public boolean nextMonthIsHidden(final Date theDate)
	{
		boolean retVal = false;
		Date firstOfNextMonth = DateUtils.getDate(
				DateUtils.getYear(theDate), // year
				DateUtils.getMonth(theDate) + 1, // month
				1);
		retVal =
			isHidden(firstOfNextMonth) &&
            // never hide loading months
            !isLoading(firstOfNextMonth) &&
            // if there are more visible or loading rows in this month, it is not hidden
            !moreVisibleRowsInMonth(firstOfNextMonth) &&
            !moreLoadingRowsInMonth(firstOfNextMonth);
		return retVal;
	}

	public Calendar getDateForIndex(final int index)
	{
		return this.getDateForIndex(index, true);
	}

	/**
	 * With addHidden true the index is a visible row, and the hidden days before it are added, so
	 * row 0 in the earlier example yields January 4. With false the index is a plain day offset.
	 */
	public Calendar getDateForIndex(final int index, final boolean addHidden)
	{
		Calendar temp;
		if (!addHidden) {
			temp = super.getDateForIndex(index);
		} else {
			temp = (Calendar)mFirstDay.clone();
			temp.add(Calendar.DAY_OF_MONTH, index + getHiddenBefore(index, false));
		}
		return temp;
	}

	/**
	 * Returns the day offset from January 1, or with removeHidden the visible row found by
	 * subtracting the hidden days before it. Either way the result is clamped to 0..365, so dates
	 * outside the year map to its first or last slot.
	 */
	public int getIndexForDate(final Date date, final boolean removeHidden)
	{
		int retVal = DateUtils.subtractDays(date, mFirstDay.getTime());
		// optionally convert the expanded index into an index without the hidden days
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
	public int getIndexForDate(final Date date)
	{
		return getIndexForDate(date, true);
	}

	/**
	 * Called from the base constructor before this class's field initializers run, so it may set
	 * only base-class fields.
	 */
	public void initializeDate()
	{
		mFirstDay = Calendar.getInstance();
		mFirstDay.set(BIRTHDAY_YEAR_IN_FUTURE, 0, 1, 0, 0, 0);
		mFirstDay.set(Calendar.MILLISECOND, 0);
		mCount = MAX_DAYS_IN_YEAR;
	}

	/**
	 * Sets the view for the item at the passed position.
	 * @param position
	 *			The position of the calendar item relative to the first visible position
	 * @return
	 *			The view
	 */
	public View getView(final int position, View convertView, final ViewGroup parent)
	{
		CalendarBirthdaysViewDay dayView;

        // A recycled view of the right type keeps its cache; a new view is given the appointment
        // cache shared through the week adapter.
        if (convertView instanceof CalendarBirthdaysViewDay) {
            dayView = (CalendarBirthdaysViewDay)convertView;
        } else {
        	dayView = (CalendarBirthdaysViewDay)mListView.getListItemView();
        	dayView.setReusableAppointmentsCache(mReusableAppointments);
        }

		CalendarAdapter adapter = mListView.getCalendarAdapter();
		Day theDay = this.getDay(position);
		dayView.setDay(theDay,
				this.getDay(position + 1),
				position,
				position == mListView.getFirstVisibleViewIdx(), adapter);
		return dayView;
	}

	/**
	 * Unlike the base version, this never grows the count or adds past rows; the position is a
	 * visible row and goes through the hidden-day mapping.
	 */
	public Day getDay(final int position)
	{
		Date date = this.getDateForIndex(position).getTime();
		Day retVal = mListView.getDay(date);
		return retVal;
	}

	@Override
    public int getCount() {
        // Visible rows are the 366 days minus those hidden by the last rebuild.
        return (mCount - mHiddenCount);
    }

    /**
     * Left empty because the year is fixed and no rows are ever added before January 1.
     */
    @Override
    public void addPastRows(final int pastRows, final boolean userTriggered)
    {
    }

    @Override
    public void notifyDataSetChanged()
    {
    	// Tables are rebuilt before the base call, so the list reads the new count and row
    	// mapping.
    	if (mBirthdaysExpanded) {
    		unhideAll();
    	} else {
    		hideAllEmpty();
    	}
    	super.notifyDataSetChanged();
    }

}
