/*
 * Date helpers built on java.util.Calendar in the default time zone: truncation to day, month or
 * year, day and month arithmetic, fixed and locale-aware formatting, and a small natural-language
 * date parser. The relative-day checks (isYesterday, isToday, isTomorrow) compare against midnight
 * dates cached in static fields. A Runnable fills these at class load and then reposts itself on a
 * Handler every five minutes. Because that Handler is created during static initialisation, the
 * class must first be used on a thread that has a Looper, and the cached days can lag a real
 * midnight by up to the refresh period.
 */
package com.cyrazo.android.util;

import android.content.Context;
import android.os.Handler;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class DateUtils {
    /**
     * 86,400,000 ms. Used only by subtractDays, where rounding absorbs days that are an hour
     * shorter or longer.
     */
    private static final int MILLISECONDS_PER_DAY = 1000 * 60 * 60 * 24;
    private static final char SPACE = ' ';

    /**
     * Midnight of the day before, of, and after the current day as of the last refresh; set by
     * setToday.
     */
    private static Date yesterday;
    private static Date today;
    private static Date tomorrow;

    /**
     * Refresh period for the cached days: 300000 ms is five minutes.
     */
    private static final int todayCheckMs = 300000;

    /**
     * Shared formatters in the default locale. The Sd variants use the short weekday name, and the
     * patterns with a year are used only for dates outside the current year.
     */
    private static final SimpleDateFormat sDf = new SimpleDateFormat("EEEE, MMM d");
    private static final SimpleDateFormat sDfYear = new SimpleDateFormat("EEEE, MMM d, yyyy");
    private static final SimpleDateFormat sDfYearSd = new SimpleDateFormat("EEE, MMM d, yyyy");
    /**
     * Ends with a comma because formatDateTime appends a space and the time.
     */
    private static SimpleDateFormat sDtf = new SimpleDateFormat("EEEE, MMM d,");

    static {
        sDtf.setTimeZone(TimeZone.getDefault());
    }

    private static final SimpleDateFormat sDtfYearSd = new SimpleDateFormat("EEE, MMM d, yyyy,");
    private static final SimpleDateFormat sDfYearOnly = new SimpleDateFormat("yyyy");

    /**
     * Bound to the Looper of the thread that loads this class; the refresh Runnable is posted
     * here.
     */
    private final static Handler mHandler = new Handler();

    // Refreshes the cached yesterday/today/tomorrow values periodically
    private static final Runnable mTodayCheck = new Runnable() {
        @Override
        public void run() {
            setToday();

            // Reposting after each run keeps the refresh going for the life of the process.
            mHandler.postDelayed(mTodayCheck, todayCheckMs);
        }
    };

    private DateUtils() {
    }

    static{
         // Runs once synchronously so the cached days are set before any caller reads them. This
         // block comes after the mHandler and mTodayCheck initialisers, as static initialisation
         // order requires.
         mTodayCheck.run();
     }

    /**
     * Each day is computed from a fresh new Date() and then truncated. Date.equals compares
     * millisecond values, so an unchanged day leaves its field as it is.
     */
    private static void setToday() {
        Date y = truncateToDay(getDatePlusDays(new Date(), -1));
        if (!y.equals(yesterday)) {
            yesterday = y;
        }
    
        Date t = truncateToDay(new Date());
        if (!t.equals(today)) {
            today = t;

        }

        Date tomo = truncateToDay(getDatePlusDays(new Date(), 1));
        if (!tomo.equals(tomorrow)) {
            tomorrow = tomo;
        }
    }

    /**
     * Returns the cached midnight, which may be up to five minutes stale just after midnight; use
     * getUncachedToday when that matters.
     */
    public static Date getToday() {
        return today;
    }

    public static Date getUncachedToday() {
        return truncateToDay(new Date());
    }

    /**
     * Leaves out the year when the date falls in the current calendar year and adds it otherwise.
     */
    public static String formatDate(Date date) {
        return (isCurrentYear(date) ? sDf.format(date)
                : sDfYear.format(date));
    }

    public static String formatDateMid(Date date) {
        return isCurrentYear(date) ? sDf.format(date)
                : sDfYearSd.format(date);
    }

    /**
     * Uses the user's short date format for the context's locale and settings.
     */
    public static String formatDateBrief(Context context, Date date) {
        DateFormat format = android.text.format.DateFormat.getDateFormat(context);
        return format.format(date);
    }

    public static String formatDateYearOnly(Date date) {
        return sDfYearOnly.format(date);
    }

    /**
     * Joins the date part and the locale time with a space, so the result reads as weekday, month
     * and day, the year if needed, then the time.
     */
    public static String formatDateTime(Context context, Date date) {
        return (isCurrentYear(date) ? sDtf.format(date)
                : sDtfYearSd.format(date)) + " " + formatTime(context, date);
    }

    public static String formatTime(Context context, Date date) {
        return android.text.format.DateFormat.getTimeFormat(context).format(date);
    }

    /**
     * Gets all dates within the given date range (inclusive)
     */
    public static List<Date> getDateRange(Date from, Date to) {
        // from is always the first element, even when it is not before to. Each following element
        // is the previous one plus one calendar day, added while the previous one is still before
        // to. For two midnights two days apart, the list holds three dates.
        List<Date> dateRange = new ArrayList<Date>();

        dateRange.add(from);

        Calendar cal = Calendar.getInstance();
        cal.setTime(from);

        while (cal.getTime().before(to)) {
            cal.add(Calendar.DATE, 1);
            dateRange.add(cal.getTime());
        }

        return dateRange;
    }

    public static boolean isYesterday(Date date) {
        // Truncates the argument but compares it with the cached value, so the result only
        // switches days after the next refresh.
        return truncateToDay(date).equals(yesterday);
    }
    
    public static boolean isToday(Date date) {
        return truncateToDay(date).equals(today);
    }

    public static boolean isTomorrow(Date date) {
        return truncateToDay(date).equals(tomorrow);
    }

    /**
     * No truncation here: the argument must already be exactly midnight to match.
     */
    public static boolean isTodayAlreadyMidnight(Date date) {
        return date.equals(today);
    }

    public static boolean isTomorrowAlreadyMidnight(Date date) {
        return date.equals(tomorrow);
    }

    public static Date truncateToDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        return truncateToDay(cal).getTime();
    }

    /**
     * Mutates and returns the Calendar that was passed in, not a copy.
     */
    public static Calendar truncateToDay(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal;
    }

    public static Date truncateToMonth(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTime();
    }

    public static Date truncateToYear(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        cal.set(Calendar.MONTH, Calendar.JANUARY);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTime();
    }

    /**
     * Setting day 1 before adding a month avoids clamping. Adding a month directly to the 31st of
     * January would clamp to the end of February, and stepping back one day would then report 27
     * or 28 instead of 31.
     */
    public static int getLastDateOfMonth(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        // first of next month, minus one day
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.MONTH, 1);
        cal.add(Calendar.DATE, -1);
        return cal.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * The last day number of a month equals the month's length, so this reuses getLastDateOfMonth.
     */
    public static int getDaysInMonth(Date date) {
        return getLastDateOfMonth(date);
    }

    public static boolean isLastDayOfMonth(Date date) {
        return getDayOfMonth(date) == getLastDateOfMonth(date);
    }

    public static boolean isFirstDayOfMonth(Date date) {
        return getDayOfMonth(date) == 1;
    }

    /**
     * Returns Calendar's numbering: 1 for Sunday through 7 for Saturday.
     */
    public static int getDayOfWeek(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        return cal.get(Calendar.DAY_OF_WEEK);
    }

    public static int getDayOfMonth(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        return cal.get(Calendar.DAY_OF_MONTH);
    }

    public static Date getDatePlusMonths(Date date, int x) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.MONTH, x);
        return cal.getTime();
    }

    /**
     * Calendar.add moves by calendar days, so the wall-clock time is kept across daylight-saving
     * changes.
     */
    public static Date getDatePlusDays(Date date, int x) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DATE, x);
        return cal.getTime();
    }

    public static Date getNowPlusDays(int x) {
        return getDatePlusDays(new Date(), x);
    }

    /**
     * @param month - note that January is 0!!!
     */
    public static Date getDate(int year, int month, int day) {
        // Starts from the current instant, overwrites the year, month and day, and then
        // truncateToDay clears the time. The calendar is lenient by default, so a day past the
        // month's end rolls over: day 30 with month 1 (February) in a non-leap year gives the 2nd
        // of March.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);

        return truncateToDay(cal.getTime());
    }

    /**
     * Returns date1 minus date2 in whole days, positive when date1 is later. Both dates are
     * truncated first and the millisecond gap is rounded: across a 23-hour daylight-saving day,
     * 82,800,000 / 86,400,000 is about 0.96, which rounds to 1.
     */
    public static int subtractDays(Date date1, Date date2) {
        date1 = truncateToDay(date1);
        date2 = truncateToDay(date2);

        long milliDifference = date1.getTime() - date2.getTime();

        return Math.round((milliDifference / (float) MILLISECONDS_PER_DAY));
    }

    public static int getYear(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        return cal.get(Calendar.YEAR);
    }

    public static int getMonth(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        return cal.get(Calendar.MONTH);
    }

    public static Date setYear(Date dateToModify, int newYear) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(dateToModify);
        cal.set(Calendar.YEAR, newYear);
        return cal.getTime();
    }

    public static int getThisYear() {
        Calendar cal = Calendar.getInstance();
        return cal.get(Calendar.YEAR);
    }

    /**
     * Built through getDate, so the result is midnight of December 31 of the date's year.
     */
    public static Date getLastDateOfYear(Date date) {
        return getDate(getYear(date), Calendar.DECEMBER, 31);
    }

    public static Date getFirstOfMonth(Date date) {
        return truncateToMonth(date);
    }

    public static int getDayOfYear(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        return cal.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * The day-of-year of December 31 is 365, or 366 in a leap year.
     */
    public static int getDaysInYear(Date date) {
        return getDayOfYear(getLastDateOfYear(date));
    }

    /**
     * Only the year of the adjusted date matters, because getDaysInYear(Date) moves to December
     * 31.
     */
    public static int getDaysInYear(int theYear) {
        Date date = new Date();
        date = setYear(date, theYear);
        return getDaysInYear(date);
    }

    public static boolean isCurrentYear(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        return cal.get(Calendar.YEAR) == getThisYear();
    }

    /**
     * Takes the day from startDay and the hours and minutes from startTime, keeps startDay's
     * seconds and milliseconds, then adds the duration, which can carry into later days.
     */
    public static Date getEndTime(Date startDay, Time startTime, int minutesDuration) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(startDay);
        cal.set(Calendar.HOUR_OF_DAY, startTime.getHours());
        cal.set(Calendar.MINUTE, startTime.getMinutes());

        cal.add(Calendar.MINUTE, minutesDuration);

        return cal.getTime();
    }

    public static Time getTime(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return new Time(cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE),
                cal.get(Calendar.SECOND));
    }

    /**
     * Lower-case names in Calendar order starting from Sunday, so index + 1 equals the
     * Calendar.DAY_OF_WEEK value. They are matched after naturalLanguageParse lower-cases its
     * input.
     */
    static String[] WEEKDAYS_LONG = new String[] {
            "sunday",
            "monday",
            "tuesday",
            "wednesday",
            "thursday",
            "friday",
            "saturday"
    };

    static String[] WEEKDAYS_SHORT = new String[] {
            "sun",
            "mon",
            "tue",
            "wed",
            "thu",
            "fri",
            "sat"
    };

    /**
     * The index equals the zero-based Calendar.MONTH value.
     */
    static String[] MONTHS_LONG = new String[] {
            "january",
            "february",
            "march",
            "april",
            "may",
            "june",
            "july",
            "august",
            "september",
            "october",
            "november",
            "december"
    };

    static String[] MONTHS_SHORT = new String[] {
            "jan",
            "feb",
            "mar",
            "apr",
            "may",
            "jun",
            "jul",
            "aug",
            "sept",
            "oct",
            "nov",
            "dec"
    };

    /**
     * Returns the index of the first exact match, or -1 when there is none.
     */
    private static int arrayContains(String[] a, String s) {
        int containsIndex = -1;
        for (int i = 0; i < a.length; i++) {
            if (s.equals(a[i])) {
                containsIndex = i;
                break;
            }
        }
        return containsIndex;
    }

    /**
     * Tries the default-locale DateFormat first, then falls back to keywords, and returns null
     * when nothing matches. Results from the fallback keep the current time of day rather than
     * midnight.
     */
    public static Date naturalLanguageParse(String toParse) {
        if (toParse == null) return null;
        toParse = toParse.trim().toLowerCase();

        Date parsed = null;
        DateFormat df = DateFormat.getDateInstance();
        df.setLenient(true);
        ParsePosition pp = new ParsePosition(0);
        parsed = df.parse(toParse, pp);

        // A DateFormat result is rejected when parsing stopped two or more characters before the
        // end, so text with trailing words does not count as a date.
        if (parsed != null && pp.getIndex() < toParse.length() - 1) {
            parsed = null;
        }
        else if (parsed == null) {
            // Formats DateFormat cannot parse: "today", "now", "tomorrow",
            // a weekday name (short or long), or a month name followed by a day of month.
            String[] tokens = toParse.split(SPACE + "");

            if (tokens != null && tokens.length > 0) {
                String t1 = tokens[0];
                if (tokens.length == 1) {
                    if ("today".equals(t1) || "now".equals(t1)) {
                        parsed = new Date();
                    }
                    else if ("tomorrow".equals(t1)) {
                        parsed = getNowPlusDays(1);
                    }
                    else if (arrayContains(WEEKDAYS_SHORT, t1) > -1 || arrayContains(WEEKDAYS_LONG, t1) > -1) {
                        int dayOfWeek = arrayContains(WEEKDAYS_SHORT, t1);
                        if (dayOfWeek < 0) dayOfWeek = arrayContains(WEEKDAYS_LONG, t1);
                        // Converts the zero-based array index to Calendar.DAY_OF_WEEK numbering.
                        dayOfWeek++;

                        Calendar cal = Calendar.getInstance();
                        // Finds the next occurrence, counting today. On a Wednesday (4), "mon" (2)
                        // gives -2, plus 7 makes 5 days ahead; "wed" gives 0, which is today.
                        int daysAhead = dayOfWeek - cal.get(Calendar.DAY_OF_WEEK);
                        if (daysAhead < 0) {
                            daysAhead += 7;
                        }
                        cal.add(Calendar.DATE, daysAhead);
                        parsed = cal.getTime();
                    }
                }
                else if (tokens.length == 2) {
                    if (arrayContains(MONTHS_SHORT, t1) > -1 || arrayContains(MONTHS_LONG, t1) > -1) {
                        String t2 = tokens[1];
                        int month = arrayContains(MONTHS_SHORT, t1);
                        if (month < 0) month = arrayContains(MONTHS_LONG, t1);

                        Calendar cal = Calendar.getInstance();
                        // A month earlier than the current one is taken as next year, while the
                        // current month stays in this year. In November, for example, "mar 5"
                        // yields day 5 of March next year.
                        if (cal.get(Calendar.MONTH) > month) {
                            cal.add(Calendar.YEAR, 1);
                        }
                        cal.set(Calendar.MONTH, month);

                        int day = -1;
                        try {
                            day = Integer.parseInt(t2);
                        }
                        catch(NumberFormatException ne) {
                            // not a number; the day stays unset
                        }

                        // Days above 31 and non-numeric text both leave day non-positive, so no
                        // date is produced. A day past the end of a shorter month rolls over
                        // leniently.
                        if (day > 31) day = -1;

                        if (day > 0) {
                            cal.set(Calendar.DAY_OF_MONTH, day);

                            parsed = cal.getTime();
                        }
                    }
                }
            }
        }
        
        return parsed;
    }
}
