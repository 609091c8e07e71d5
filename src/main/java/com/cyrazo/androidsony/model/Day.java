/*
 * Pairs a date with the calendar items that fall on it and formats that date for display: a
 * sortable id, day of month, weekday, month labels and an HTML date heading. The heading marks
 * today in the cobrand's today color and marks tomorrow in plain text. All formatters are static
 * SimpleDateFormat instances shared by every Day, using the default locale and time zone. The
 * Calendar view of the date is built lazily and rebuilt whenever a different first day of the week
 * is requested.
 */
package com.cyrazo.androidsony.model;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.data.CobrandProvider;
import com.cyrazo.androidsony.util.DateUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * The data model representation of a day in the user's calendar, together with the calendar items that occur on it.
 * 
 */
public class Day {
    /**
     * HTML fragments joined into a string in getDateDisplay and parsed there by Html.fromHtml.
     */
    private static final String OPEN_FONT_BEGIN = "<font color=\"#";
    private static final String OPEN_FONT_END = "\">";
    private static final String CLOSE_FONT = "</font>";
    private static final String OPEN_BOLD = "<b>";
    private static final String CLOSE_BOLD = "</b>";
    private static final String OPEN_PARENTHESES = " (";
    private static final String CLOSE_PARENTHESES = ")";

    /**
     * Parsed in base 16 to the mask 0xFFFFFF, which keeps only the RGB bytes of a color.
     */
    private static final String FFFFFF = "ffffff";
    /**
     * yyyy-MM-dd ids sort chronologically when compared as strings.
     */
    private static final DateFormat sDf = new SimpleDateFormat("yyyy-MM-dd"); // default with id
    private static final SimpleDateFormat sDfMonth = new SimpleDateFormat("MMMM");
    private static final SimpleDateFormat sDfMonthShort = new SimpleDateFormat("MMM");
    private static final SimpleDateFormat sDfMonthYear = new SimpleDateFormat("MMM yyyy");
    private static final SimpleDateFormat sDfDay = new SimpleDateFormat("EEE");
    private static final SimpleDateFormat  sDfDate = new SimpleDateFormat("MMMM d");
    private static final SimpleDateFormat sDfDateYear = new SimpleDateFormat("MMMM d, yyyy");

    Date mDate;
    java.util.Calendar mCalendar = null; // use getCalendar() for lazy initalization.

    /**
     * May be null; getCalendarItemById returns null in that case.
     */
    List<CalendarItem> mCalendarItems;

    // Public Methods
    public Day(Date date, List<CalendarItem> calendarItems) {
        mDate = date;
        mCalendarItems = calendarItems;
    }

    public Date getDate() {
        return mDate;
    }

    /**
     * Reuses the cached Calendar only when its first day of week matches. Asking for Sunday and
     * then Monday builds a new instance. The same object is returned to every caller, so a change
     * one caller makes to it is visible to later callers.
     */
    public java.util.Calendar getCalendar(int firstDayOfWeek) {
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
        return sDf.format(mDate);
    }

    public String getDayOfMonth() {
        // Date.getDate gives the day of month, 1 to 31, in the default time zone; concatenating it
        // with "" turns it into a string.
        return (mDate.getDate()) + "";
    }

    /**
     * For today or tomorrow it builds a bold "MMMM d" followed by a bold, cobrand-colored
     * "(Today)" or a plain "(Tomorrow)". If neither inner check matches, only the bold date is
     * produced. Other dates get a bold "MMMM d" in the current year and a bold "MMMM d, yyyy"
     * otherwise.
     */
    public Spanned getDateDisplay(Context c) {
        StringBuilder rValue = new StringBuilder();
        final Date today = getDate();
        if (DateUtils.isTodayAlreadyMidnight(today) || DateUtils.isTomorrowAlreadyMidnight(today)) {
            rValue.append(OPEN_BOLD).append(sDfDate.format(today)).append(CLOSE_BOLD);
            if (DateUtils.isToday(today)) {
                rValue.append(OPEN_BOLD);
                rValue.append(OPEN_FONT_BEGIN);
                CobrandProvider cobrandProvider = CobrandProvider.getInstance(c);
                int color = cobrandProvider.getTodayTextColor();
                // Drops the alpha byte so the font tag receives an RGB hex value; for example
                // 0xFF3366CC becomes "3366cc".
                rValue.append(Integer.toHexString(color & Integer.parseInt(FFFFFF, 16)));
                rValue.append(OPEN_FONT_END);
                rValue.append(OPEN_PARENTHESES).append(c.getString(R.string.message_today)).append(CLOSE_PARENTHESES);
                rValue.append(CLOSE_FONT);
                rValue.append(CLOSE_BOLD);
            } else if (DateUtils.isTomorrow(today)) {
                rValue.append(OPEN_PARENTHESES).append(c.getString(R.string.message_tomorrow)).append(CLOSE_PARENTHESES);
            }
        } else {
            if (DateUtils.isCurrentYear(today)) {
                rValue.append(OPEN_BOLD).append(sDfDate.format(today)).append(CLOSE_BOLD);
            } else {
                rValue.append(OPEN_BOLD).append(sDfDateYear.format(today)).append(CLOSE_BOLD);
            }
        }
        return Html.fromHtml(rValue.toString());
    }

    /* Format for only the day, like "Mon", "Tue", etc. */
    public String getDayDisplay() {
        return sDfDay.format(getDate());
    }

    /* Format for the month, like "Nov", "November", or "Nov 2013" outside the current year. */
    public String getMonthDisplay(boolean abbreviated, boolean excludeYear) {
        // excludeYear forces a month-only label even outside the current year. abbreviated applies
        // only to that branch; other years always get "MMM yyyy".
        String rValue;
        final Date today = getDate();
        if (DateUtils.isCurrentYear(today) || excludeYear) {
            rValue = (abbreviated) ? sDfMonthShort.format(today) : sDfMonth.format(today);
        } else {
            rValue = sDfMonthYear.format(today);
        }
        return rValue;
    }

    /**
     * Linear search by item id; returns null when there is no list or no item matches.
     */
    public CalendarItem getCalendarItemById(String itemId) {
        if (mCalendarItems != null) {
            for (CalendarItem item : mCalendarItems) {
                if (item.getId().equals(itemId)) {
                    return item;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Uses a strict before() test, so today itself is not counted as past.
     */
    public boolean isPast() {
        return getDate().before(DateUtils.getToday());
    }

    public boolean isToday() {
        // Date.equals needs identical millisecond values, not just the same calendar day.
        return getDate().equals(DateUtils.getToday());
    }

}
