/*
 * Wraps one calendar date with the calendar items on it and turns the date into display text.
 * Formatting runs through shared static SimpleDateFormat instances using the default locale and
 * time zone. getDateDisplay builds a small HTML string, a bold date plus a today or tomorrow
 * suffix with the today text colored from CobrandProvider, which Html.fromHtml turns into styled
 * text. Past and today checks compare mDate against DateUtils.getToday().
 */
package com.cyrazo.android.model;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

import com.cyrazo.android.R;
import com.cyrazo.android.data.CobrandProvider;
import com.cyrazo.android.util.DateUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class Day {
    private static final String FFFFFF = "ffffff";
    private static final String OPEN_BOLD = "<b>";
    private static final String OPEN_FONT_BEGIN = "<font color=\"#";
    private static final String OPEN_FONT_END = "\">";
    private static final String OPEN_PARENTHESES = " (";
    private static final String CLOSE_BOLD = "</b>";
    private static final String CLOSE_FONT = "</font>";
    private static final String CLOSE_PARENTHESES = ")";
    /**
     * The yyyy-MM-dd pattern gives a fixed-width, sortable string, used by getId as the day's id.
     */
    private static final DateFormat sDf = new SimpleDateFormat("yyyy-MM-dd");
    private static final SimpleDateFormat sDfMonth = new SimpleDateFormat("MMMM");
    private static final SimpleDateFormat sDfMonthShort = new SimpleDateFormat("MMM");
    private static final SimpleDateFormat sDfMonthYear = new SimpleDateFormat("MMM yyyy");
    private static final SimpleDateFormat sDfDay = new SimpleDateFormat("EEE");
    private static final SimpleDateFormat sDfDate = new SimpleDateFormat("MMMM d");
    private static final SimpleDateFormat sDfDateYear = new SimpleDateFormat("MMMM d, yyyy");
    /**
     * Built lazily by getCalendar and rebuilt whenever a different first day of week is requested.
     */
    java.util.Calendar mCalendar = null;
    Date mDate;
    List<CalendarItem> mCalendarItems;

    public Day(Date d, List<CalendarItem> items) {
        mDate = d;
        mCalendarItems = items;
    }

    public Date getDate() {
        return mDate;
    }

    /**
     * Returns the cached Calendar itself, so a caller that changes it alters what later callers
     * get.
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

    /**
     * Date.getDate gives the day of month, 1 to 31, so the result has no leading zero.
     */
    public String getDayOfMonth() {
        return "" + mDate.getDate();
    }

    /**
     * Produces markup such as <b>March 16</b> followed, for today, by the message_today text in
     * bold colored parentheses, or for tomorrow by plain parenthesised message_tomorrow text;
     * other days get the bold date alone, with ", yyyy" added outside the current year.
     */
    public Spanned getDateDisplay(Context context) {
        Date date = getDate();
        StringBuilder sb = new StringBuilder();

        // Today and tomorrow get a suffix after the date; other days only show the date
        if (DateUtils.isTodayAlreadyMidnight(date) || DateUtils.isTomorrowAlreadyMidnight(date)) {
            //Always append the "March 16" text, whether today or tomorrow
            (sb.append(OPEN_BOLD)).append(sDfDate.format(date));
            sb.append(CLOSE_BOLD);

            // Checked again because the outer test admits tomorrow as well; when neither inner
            // test matches, only the bold date is emitted.
            if (DateUtils.isToday(date)) {
                (sb.append(OPEN_BOLD)).append(OPEN_FONT_BEGIN);
                CobrandProvider cobrandProvider = CobrandProvider.getInstance(context);
                // The mask below drops the alpha byte so the font tag gets only the RGB part in
                // hex, e.g. 0xFFE57A00 becomes e57a00.
                int todayColor = cobrandProvider.getTodayTextColor();
                (sb.append(Integer.toHexString(todayColor & Integer.parseInt(FFFFFF, 16)))).append(OPEN_FONT_END);
                (sb.append(OPEN_PARENTHESES)).append(context.getString(R.string.message_today));
                sb.append(CLOSE_PARENTHESES);
                sb.append(CLOSE_FONT);
                sb.append(CLOSE_BOLD);
            } else if (DateUtils.isTomorrow(date)) {
                (sb.append(OPEN_PARENTHESES)).append(context.getString(R.string.message_tomorrow));
                sb.append(CLOSE_PARENTHESES);
            }
        } else {
            if (DateUtils.isCurrentYear(date)) {
                (sb.append(OPEN_BOLD)).append(sDfDate.format(date));
                sb.append(CLOSE_BOLD);
            } else {
                (sb.append(OPEN_BOLD)).append(sDfDateYear.format(date));
                sb.append(CLOSE_BOLD);
            }
        }

        return Html.fromHtml(sb.toString());
    }

    public String getDayDisplay() {
        return sDfDay.format(getDate());

    }

    /**
     * excludeYear or a date in the current year gives the month alone; otherwise the result is
     * short month plus year, whatever shortMonth says.
     */
    public String getMonthDisplay(boolean shortMonth, boolean excludeYear) {
        Date date = getDate();
        if (DateUtils.isCurrentYear(date) || excludeYear) {
            return (shortMonth ? sDfMonthShort.format(date) : sDfMonth.format(date));
        } else {
            return sDfMonthYear.format(date);
        }
    }

    /**
     * Linear scan returning the first item whose id equals eventId; null when the list is null or
     * nothing matches.
     */
    public CalendarItem getCalendarItemById(String eventId) {
        if (mCalendarItems != null) {
            for (CalendarItem item : mCalendarItems) {
                if (item.getId().equals(eventId)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Both checks compare exact Date instants against DateUtils.getToday(); isToday is true only
     * for an identical millisecond value.
     */
    public boolean isPast() {
        return getDate().before(DateUtils.getToday());
    }

    public boolean isToday() {
        return getDate().equals(DateUtils.getToday());
    }
}
