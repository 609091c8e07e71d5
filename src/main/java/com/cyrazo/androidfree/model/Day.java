package com.cyrazo.androidfree.model;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.data.CobrandProvider;
import com.cyrazo.androidfree.util.DateUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Object to model a day item that will appear somewhere in the app, and
 * contain a date and a list of calendar items. Some days will have no
 * calendar items so how they are displayed can vary.
 * 
 */
public class Day {
	private static final String FFFFFF = "ffffff";
	private static final String OPEN_FONT_BEGIN = "<font color=\"#";
	private static final String OPEN_FONT_END = "\">";
	private static final String CLOSE_FONT = "</font>";
	private static final String OPEN_PARENTHESES = " (";
	private static final String CLOSE_PARENTHESES = ")";
	private static final String OPEN_BOLD = "<b>";
	private static final String CLOSE_BOLD = "</b>";

	/** Format for date to convert to a string */
	private static final DateFormat sDf = new SimpleDateFormat("yyyy-MM-dd");
	
	/** Used for displaying the month in a long format */
	private static final SimpleDateFormat sDfMonth = new SimpleDateFormat("MMMM");

	/** Used for displaying the month in a short format */
	private static final SimpleDateFormat sDfMonthShort = new SimpleDateFormat(
			"MMM");

	/** Used for displaying the month and year */
	private static final SimpleDateFormat sDfMonthYear = new SimpleDateFormat(
			"MMM yyyy");

	/** Used for displaying the name of the day */
	private static final SimpleDateFormat sDfDay = new SimpleDateFormat("EEE");

	/** Used for displaying the date in a long format */
	private static final SimpleDateFormat sDfDate = new SimpleDateFormat(
			"MMMM d");

	/** Used for displaying the date and year in a long format */
	private static final SimpleDateFormat sDfDateYear = new SimpleDateFormat("MMMM d, yyyy");

	/** Cached calendar for this day's date. */
	java.util.Calendar mCalendar = null;

	/** The date for this day. */
	Date mDate = null;

	/** List of calendar items (a.k.a 'activities') on this day. */
	List<CalendarItem> mCalendarItems = null;

	/**
	 * @param day
	 *            The date for the day.
	 * @param calendarItems
	 *            The calendar items (activities) on this day.
	 */
	public Day(Date day, List<CalendarItem> calendarItems) {
		mDate = day;
		mCalendarItems = calendarItems;
	}

	public Date getDate() {
		return mDate;
	}

	/**
	 * Get a Java calendar instance set to this day's date and the given
	 * first day of the week.
	 */
	public java.util.Calendar getCalendar(int firstDayOfWeek) {
		// cache the calendar object, rebuilding it if the first day of week changed
		if (mCalendar == null || mCalendar.getFirstDayOfWeek() != firstDayOfWeek) {
			mCalendar = java.util.Calendar.getInstance();
			mCalendar.setFirstDayOfWeek(firstDayOfWeek);
			mCalendar.setTime(mDate);
		}
		return mCalendar;
	}

	public List<CalendarItem> getCalendarItems() {
		return mCalendarItems;
	}

	public String getId() {
		// Zero-padded year-month-day, e.g. month 3 becomes "03". Ids of different days therefore
		// sort as strings in date order.
		return sDf.format(mDate);
	}

	/**
	 * Get day's display.
	 * 
	 * @return Day display.
	 */
	@SuppressWarnings("deprecation")
	public String getDayOfMonth() {
		// Day of month 1 to 31 in the default time zone, with no padding, e.g. "7".
		return "" + mDate.getDate();
	}

	public Spanned getDateDisplay(Context context) {
		Date date = getDate();
		StringBuilder sb = new StringBuilder();
        // Today and tomorrow show the date in bold without a year, followed by a label. Only the
        // today label is bold and colored.
        if (DateUtils.isTodayAlreadyMidnight(date) || DateUtils.isTomorrowAlreadyMidnight(date)) {
            sb.append(OPEN_BOLD);
            sb.append(sDfDate.format(date));
            sb.append(CLOSE_BOLD);
            
            // Append a "(today)" or "(tomorrow)" label
            if (DateUtils.isToday(date)) {
            	sb.append(OPEN_BOLD);
                sb.append(OPEN_FONT_BEGIN);
                CobrandProvider cp = CobrandProvider.getInstance(context);
                int color = cp.getTodayTextColor();
                // Masking with 0xffffff drops the alpha byte for the HTML color, e.g. 0xff336699
                // gives "336699".
                sb.append(Integer.toHexString(color & Integer.parseInt(FFFFFF, 16))); // strip the alpha channel
                sb.append(OPEN_FONT_END);
                
                sb.append(OPEN_PARENTHESES);
                sb.append(context.getString(R.string.message_today));
                sb.append(CLOSE_PARENTHESES);
                
                sb.append(CLOSE_FONT);
                sb.append(CLOSE_BOLD);
            } else if (DateUtils.isTomorrow(date)) {
            	sb.append(OPEN_PARENTHESES);
                sb.append(context.getString(R.string.message_tomorrow));
                sb.append(CLOSE_PARENTHESES);
            }
        } else {
            // The year is shown only for dates outside the current year.
            if (DateUtils.isCurrentYear(date)) {
            	sb.append(OPEN_BOLD);
                sb.append(sDfDate.format(date));
                sb.append(CLOSE_BOLD);
            } else {
            	sb.append(OPEN_BOLD);
            	sb.append(sDfDateYear.format(date));
                sb.append(CLOSE_BOLD);
            }
        }
        
        return Html.fromHtml(sb.toString());
	}

	public String getDayDisplay() {
		return sDfDay.format(getDate());
	}

	/**
	 * Get the month display for this day.
	 */
	public String getMonthDisplay(boolean showShortVersion, boolean excludeYear) {
		Date date = getDate();
		// excludeYear forces the month-only form even outside the current year. The year form
		// ignores showShortVersion.
		if (DateUtils.isCurrentYear(date) || excludeYear) {
			return showShortVersion ? sDfMonthShort.format(date) : sDfMonth.format(date);
		} else {
			return sDfMonthYear.format(date);
		}
	}

	public CalendarItem getCalendarItemById(String id) {
		if (mCalendarItems != null) {
			Iterator<CalendarItem> iterator = mCalendarItems.iterator();
			while (iterator.hasNext()) {
				CalendarItem item = iterator.next();
				// The first item with a matching id wins. A null list gives null rather than
				// throwing.
				if (item.getId().equals(id)) {
					return item;
				}
			}
		}

		return null;
	}

	public boolean isPast() {
		// Strictly before, so a Day equal to getToday() is not past.
		return getDate().before(DateUtils.getToday());
	}

	public boolean isToday() {
		// Date.equals compares exact milliseconds, so this holds only if mDate matches getToday()
		// to the millisecond.
		return getDate().equals(DateUtils.getToday());
	}
}
