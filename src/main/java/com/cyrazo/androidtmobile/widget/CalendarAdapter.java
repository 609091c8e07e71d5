package com.cyrazo.androidtmobile.widget;

import android.widget.BaseAdapter;

import com.cyrazo.androidtmobile.model.Day;
import com.cyrazo.androidtmobile.util.DateUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Provides the base implementation for all calendar adapters.
 *
 */
public abstract class CalendarAdapter extends BaseAdapter
{

	protected static final int MAX_DAYS_AHEAD = 36500;

	protected static final int MAX_DAYS_BEHIND = 36500;

	protected CalendarListView mListView;

	protected int mCount;

	protected Calendar mFirstDay;

	protected final int mRowsBehindBuffer;

	protected final int mReloadBuffer;

	/**
	 * Shared by all adapters; SimpleDateFormat keeps internal state, so use it from one thread
	 * only.
	 */
	protected static final DateFormat sDf = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Creates a calendar adapter.
	 * @param listView
	 *			The list view containing the calendar
	 */
	public CalendarAdapter(final CalendarListView listView,
						   int behindBufer,
						   int reloadBuffer)
	{
		mListView = listView;
		mRowsBehindBuffer = behindBufer;
		mReloadBuffer = reloadBuffer;

		// This runs the subclass override before the subclass's own field initializers, so an
		// override may only set fields declared here.
		initializeDate();
	}

	/**
	 * Returns the date corresponding to the specified offset from the first date.
	 * @param index
	 *			The index of the calendar item
	 * @return
	 *			The date corresponding to the item
	 */
	public Calendar getDateForIndex(final int index)
	{
		// Clone so that adding days never moves mFirstDay itself.
		Calendar temp = (Calendar)mFirstDay.clone();
		temp.add(Calendar.DAY_OF_MONTH, index);
		return temp;
	}

	public void addPastRows(final boolean userTriggered)
	{
		this.addPastRows(mRowsBehindBuffer, userTriggered);
	}

	public int scrollToOffsetAfterLoadPast()
	{
		return mRowsBehindBuffer - 1;
	}

	public void addPastRows(final int pastRows, final boolean userTriggered)
	{
		// Prepending moves the first day back, so the item that was at index i is now at i +
		// pastRows.
		mFirstDay = this.getDateForIndex(-pastRows);
		this.mCount += pastRows;
		this.notifyDataSetChanged();
		if (userTriggered) {
			// Scroll forward by the buffer so the rows the user was looking at stay in view.
			this.mListView.scrollToPosition(this.mListView.getFirstVisibleViewIdx() + scrollToOffsetAfterLoadPast());
		}
	}

	/**
	 * Gets the number of items contained in this adapter.
	 * @return
	 * 		The number of items contained in this adapter.
	 */
	@Override
    public int getCount() {
        return mCount;
    }

	/**
	 * Gets the ID for the item at the given integer.
	 * @return
	 * 		The ID for the item at the given integer.
	 */
	@Override
    public long getItemId(int position) {
        // Ids are positions, so they shift whenever past rows are prepended.
        return position;
    }

	/**
	 * Gets the item for the passed date.
	 * @param date The date to look for
	 * @return The item at the index of that date
	 */
	public Object getItemForDate(final Date date)
	{
		int index = getIndexForDate(date);
		return getItem(index);
	}

	/**
	 * Gets the day associated with a certain index.
	 * @param position
	 *			The position of the day
	 * @return
	 *			The day at that position
	 */
	public Day getDay(final int position)
	{
		if (position >= mCount) {
			// Grows the count past the requested position without notifying the list.
			mCount = position + mReloadBuffer;
		} else if (position < 0) {
			// A negative position prepends that many rows without scrolling.
			addPastRows(-position, false);
		}
		Date date = this.getDateForIndex(Math.max(position, 0)).getTime();
		Day retVal = mListView.getDay(date);
		return retVal;
	}

	/**
	 * Gets the latest date navigable by this adapter
	 * @return The latest date navigable by this adapter
	 */
	public Date getMaximumDate()
	{
		// 36500 days, about 100 years, counted from now rather than from mFirstDay.
		return DateUtils.getNowPlusDays(MAX_DAYS_AHEAD);
	}

	/**
	 * Gets the earliest date navigable by this adapter
	 * @return The earliest date navigable by this adapter
	 */
	public Date getMinimumDate()
	{
		return DateUtils.getNowPlusDays(-MAX_DAYS_BEHIND);
	}

	public Day getDayForPosition(int position)
	{
		return getFirstDayForItem(position);
	}

	public abstract Day getFirstDayForItem(int position);

	public abstract Day getLastDayForItem(int position);

	public Date getFirstDate()
	{
		return mFirstDay.getTime();
	}

	public abstract void initializeDate();

	public abstract int getIndexForDate(Date date);
}
