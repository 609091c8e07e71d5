package com.cyrazo.androidsony.util;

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

/**
 * Caches midnight for yesterday, today and tomorrow in the default time zone and refreshes them
 * every five minutes. The is* checks compare against these caches.
 */
public class DateUtils {
    private static Date yesterday;
    private static Date today;
    private static Date tomorrow;

    /**
     * Created in static init with new Handler(), so the class must first be loaded on a thread
     * with a Looper. The refresh then runs on that thread.
     */
    private static final Handler mHandler;
    private static final Runnable mTodayCheck;

    /**
     * 300000 ms. After midnight the cached days can lag by up to this long.
     */
    private static final int todayCheckMs = 5 * 60 * 1000;   // milliseconds between checks (5 min)

    /**
     * 86400000 ms, a nominal day. Days with a DST change are 23 or 25 hours long, which is why
     * subtractDays rounds.
     */
    private static final int MILLISECONDS_PER_DAY = 24 * 60 * 60 * 1000;

    private static final SimpleDateFormat sDf = new SimpleDateFormat("EEEE, MMM d");
    private static final SimpleDateFormat sDfYear = new SimpleDateFormat("EEEE, MMM d, yyyy");
    private static final SimpleDateFormat sDfYearSd = new SimpleDateFormat("EEE, MMM d, yyyy");
    private static SimpleDateFormat sDtf = new SimpleDateFormat("EEEE, MMM d,");
    private static final SimpleDateFormat sDtfYearSd = new SimpleDateFormat("EEE, MMM d, yyyy,");
    private static final SimpleDateFormat sDfYearOnly = new SimpleDateFormat("yyyy");

    static {
        sDtf.setTimeZone(TimeZone.getDefault());
    }

    private DateUtils() {

    }

    static {

        mHandler = new Handler();
        // Runs once synchronously when the class loads, so the cached days are set before any
        // caller reads them. It then reposts itself indefinitely.
        mTodayCheck = new Runnable() {
            public void run() {
                setToday();
                // Repeat
                mHandler.postDelayed(mTodayCheck, todayCheckMs);
            }
        };
        // Start running it.
        mTodayCheck.run();
    }

    private static void setToday() {
        // Check to see if the days have rolled
        final Date newYesterday = truncateToDay(getDatePlusDays(new Date(), -1));
        if (!newYesterday.equals(yesterday)) {
            yesterday = newYesterday;
        }
        final Date newToday = truncateToDay(new Date());
        if (!newToday.equals(today)) {
            today = newToday;
        }
        final Date newTomorrow = truncateToDay(getDatePlusDays(new Date(), 1));
        if (!newTomorrow.equals(tomorrow)) {
            tomorrow = newTomorrow;
        }
    }

    /**
     * Cached value, possibly up to five minutes stale after midnight; use getUncachedToday when
     * that matters.
     */
    public static Date getToday() {
        return today;
    }

    /**
     * Returns today's date (this actually calculates the value every time it is called).
     *
     * @return
     */
    public static Date getUncachedToday() {
        return truncateToDay(new Date());
    }

    public static String formatDate(Date d) {
        return isCurrentYear(d) ? sDf.format(d) : sDfYear.format(d);
    }

    /**
     * Format a date, including the year, but in the short form
     * @param d
     * @return
     */
    public static String formatDateMid(Date d) {
        return isCurrentYear(d) ? sDf.format(d) : sDfYearSd.format(d);
    }

    /**
     * The brief formatted date representation
     * @param c
     * @param date
     * @return
     */
    public static String formatDateBrief(Context c, Date date) {
        final java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(c);
        return dateFormat.format(date);
    }

    public static String formatDateYearOnly(Date d) {
        return sDfYearOnly.format(d);
    }

    public static String formatDateTime(Context c, Date d) {
        return isCurrentYear(d) ?
                sDtf.format(d) + " " + formatTime(c, d) :
                sDtfYearSd.format(d) + " " + formatTime(c, d);
    }

    public static String formatTime(Context c, Date d) {
        final java.text.DateFormat format = android.text.format.DateFormat.getTimeFormat(c);
        return format.format(d);
    }

    /**
     * Always includes start and steps one calendar day at a time while the current value is before
     * end, so the result can pass end. Example: start Mon 00:00 and end Tue 12:00 give Mon, Tue
     * and Wed 00:00. A start at or after end gives just [start].
     */
    public static List<Date> getDateRange(Date start, Date end) {
        List<Date> dates = new ArrayList<Date>();
        dates.add(start);
        Calendar cal = Calendar.getInstance();
        cal.setTime(start);
        while (cal.getTime().before(end)) {
            cal.add(Calendar.DATE, 1);
            dates.add(cal.getTime());
        }
        return dates;
    }

    public static boolean isYesterday(Date date) {
        final Date dmidnight = truncateToDay(date);
        return dmidnight.equals(yesterday);
    }

    public static boolean isToday(Date date) {
        final Date dmidnight = truncateToDay(date);
        return dmidnight.equals(today);
    }

    public static boolean isTomorrow(Date date) {
        final Date dmidnight = truncateToDay(date);
        return dmidnight.equals(tomorrow);
    }

    /**
     * For efficiency check if we are using a date that is one the cached dates
     */
    public static boolean isTodayAlreadyMidnight(Date d) {
        return d.equals(today);
    }

    /**
     * For efficiency check if we are using a date that is one the cached dates
     * @param d
     * @return
     */
    public static boolean isTomorrowAlreadyMidnight(Date d) {
        return d.equals(tomorrow);
    }

    public static Date truncateToDay(Date dateToTruncate) {
        Calendar c = Calendar.getInstance();
        c.setTime(dateToTruncate);

        truncateToDay(c);

        return c.getTime();
    }

    /**
     * Mutates and returns the same Calendar. DAY_OF_MONTH and larger fields are left untouched.
     */
    public static Calendar truncateToDay(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        return c;
    }

    public static Date truncateToMonth(Date dateToTruncate) {
        Calendar c = Calendar.getInstance();
        c.setTime(dateToTruncate);

        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        return c.getTime();
    }

    public static Date truncateToYear(Date dateToTruncate) {
        Calendar c = Calendar.getInstance();
        c.setTime(dateToTruncate);

        c.set(Calendar.MONTH, Calendar.JANUARY);
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        return c.getTime();
    }

    /**
     * Day 1 is set first so that adding a month cannot clamp. Example from Jan 31: Jan 1, then Feb
     * 1, then one day back to Jan 31, giving 31. Without it, Jan 31 plus a month clamps to Feb 28
     * and one day back gives 27.
     */
    public static int getLastDateOfMonth(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        // roll to first of next month then roll back one day
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, 1);
        c.add(Calendar.DAY_OF_MONTH, -1);
        return c.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Get the number of days in a month
     * @param d, any date in the requested month
     * @return
     */
    public static int getDaysInMonth(Date d) {
        return getLastDateOfMonth(d);
    }

    public static boolean isLastDayOfMonth(Date d) {
        return getDayOfMonth(d) == getLastDateOfMonth(d);
    }

    public static boolean isFirstDayOfMonth(Date d) {
        return getDayOfMonth(d) == 1;
    }

    /**
     * Returns the day of week (1 = sunday...7 = Saturday)
     *
     * @param d
     * @return
     */
    public static int getDayOfWeek(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        return c.get(Calendar.DAY_OF_WEEK);
    }

    public static int getDayOfMonth(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        return c.get(Calendar.DAY_OF_MONTH);
    }

    /** Accounts for daylight savings time! */
    public static Date getDatePlusMonths(Date d, int months) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.add(Calendar.MONTH, months);
        return c.getTime();
    }

    /** Accounts for daylight savings time! */
    public static Date getDatePlusDays(Date d, int days) {
        // Calendar.DATE keeps the wall-clock time across a DST change, where adding 24 hours of
        // milliseconds would shift it by an hour.
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        // add the number of days, because of day light savings time the number
        // of milliseconds in 24 hours and a day differ and this accounts for this
        c.add(Calendar.DATE, days);
        return c.getTime();
    }

    /** Accounts for daylight savings time! */
    public static Date getNowPlusDays(int days) {
        return getDatePlusDays(new Date(), days);
    }

    /**
     * month is zero-based (Calendar.JANUARY is 0). Out-of-range days roll over under the lenient
     * default calendar: (2011, Calendar.FEBRUARY, 30) gives March 2, 2011.
     */
    public static Date getDate(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DAY_OF_MONTH, day);
        return truncateToDay(c.getTime());
    }

    /**
     * Account of day-light savings time
     * @param dateBegin
     * @param dateEnd
     * @return
     */
    public static int subtractDays(Date dateBegin, Date dateEnd) {
        Date dateBeginMidnight = truncateToDay(dateBegin);
        Date dateEndMidnight = truncateToDay(dateEnd);
        long oneDay = dateBeginMidnight.getTime() - dateEndMidnight.getTime();
        long daysToRemove = Math.round(Long.valueOf(oneDay).floatValue() / MILLISECONDS_PER_DAY);
        return (int)daysToRemove;
    }

    /**
     * @param d
     * @return the year in this date (e.g. 2011)
     */
    public static int getYear(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        return  c.get(Calendar.YEAR);
    }

    /**
     * @param d
     * @return the month in this date (e.g. 0-11)
     */
    public static int getMonth(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        return c.get(Calendar.MONTH);
    }

    public static Date setYear(Date dateToModify, int year) {
        Calendar c = Calendar.getInstance();
        c.setTime(dateToModify);
        c.set(Calendar.YEAR, year);
        return c.getTime();
    }

    public static int getThisYear() {
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.YEAR);
    }

    /**
     * @param d
     * @return the last date of the year
     */
    public static Date getLastDateOfYear(Date d) {
        return getDate(getYear(d), Calendar.DECEMBER, 31);
    }

    /**
     * @param d
     * @return the first date of the month
     */
    public static Date getFirstOfMonth(Date d) {
        return truncateToMonth(d);
    }

    /**
     * This will account for leap-years
     * @param d
     * @return The day of the year this is, 1-366
     */
    public static int getDayOfYear(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        return c.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * This will account for leap-years
     * @param d
     * @return The number of days this year is, 365 or 366
     */
    public static int getDaysInYear(Date d) {
        return getDayOfYear(getLastDateOfYear(d));
    }

    /**
     * This will account for leap-years
     * @param y
     * @return The number of days this year is, 365 or 366
     */
    public static int getDaysInYear(int y) {
        return getDaysInYear(setYear(new Date(), y));
    }

    /**
     * @param d
     * @return true of date is in the current calendar year
     */
    public static boolean isCurrentYear(Date d) {
        final Calendar c = Calendar.getInstance();
        c.setTime(d);
        return c.get(Calendar.YEAR) == getThisYear();
    }


    /**
     * @param minutesDuration the number of minutes to add to the start time  (e.g., 1 hr = 60 min)
     * @return the endtime: the start time + minutesDuration
     */
    public static Date getEndTime(Date startDay, Time startTime, int minutesDuration) {
        Calendar c = Calendar.getInstance();
        c.setTime(startDay);
        c.set(Calendar.HOUR_OF_DAY, startTime.getHours());
        c.set(Calendar.MINUTE, startTime.getMinutes());
        c.add(Calendar.MINUTE, minutesDuration);
        return c.getTime();
    }

    /**
     *
     * @param d
     * @return the start time from the date, should have the day set to the actual day to have an accurate timezone
     */
    public static Time getTime(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        return new Time(c.get(Calendar.HOUR_OF_DAY),
                c.get(Calendar.MINUTE),
                c.get(Calendar.SECOND));
    }



    static String[] WEEKDAYS_LONG = {"sunday", "monday", "tuesday",  "wednesday", "thursday", "friday", "saturday"};
    static String[] WEEKDAYS_SHORT = {"sun", "mon", "tue", "wed", "thu", "fri", "sat"};
    static String[] MONTHS_LONG = {"january", "february", "march", "april", "may", "june", "july", "august", "september", "october", "november", "december"};
    static String[] MONTHS_SHORT = {"jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sept", "oct", "nov", "dec"};
    private static final char SPACE = ' ';
    /**
     * Returns the first index with an exact, case-sensitive match, or -1. Callers lower-case their
     * input first.
     */
    private static int arrayContains(String[] array, String value){
        int i = 0;
        boolean contains = false;
        int ret = -1;
        for(;i<array.length && !contains; i++){
            if (value.equals(array[i])) {
                contains = true;
                ret = i;
            }
        }
        return ret;
    }

    /**
     * Method to parse natural language date formats it supports.
     * "today", "now"
     * "tomorrow"
     * Monday, ... , Sunday (in english only)
     * Jan 1
     *
     * @param naturalDate - string of natural language date
     * @return supported formatted date or null on failure
     */
    public static Date naturalLanguageParse(String naturalDate) {
        if (naturalDate == null) return null;
        // Input is trimmed and lower-cased before every attempt, including the locale date parse.
        String dateText = naturalDate.trim().toLowerCase();

        // format date
        DateFormat dateFormat = DateFormat.getDateInstance();
        dateFormat.setLenient(true);
        ParsePosition pp = new ParsePosition(0);
        Date date = null;
        //first attempt to parse it as a simple date like Month Date or whatever
        //is the default format for this locale
        date = dateFormat.parse(dateText, pp);
        // One trailing character may stay unparsed. For a 10-character string, a parse stopping at
        // index 9 is kept and one stopping at 8 is rejected. A rejected partial parse returns null
        // without trying the keywords below.
        if (date != null && pp.getIndex() < dateText.length()-1) {
            // if we have parsed something but we haven't used the whole string we'll
            // reject the parse
            date = null;
        }
        // if the simple date format failed go through this
        else if (date == null) {
            //try to match against all the phrases supported by Cozi an return a parse
            String[] tokens = dateText.split(SPACE+"");

            // Splits on single spaces, so doubled spaces yield empty tokens: "jan  5" has three
            // tokens and returns null.
            if(tokens != null && tokens.length > 0){
                String t = tokens[0];
                if(tokens.length == 1){
                    //check if this is a single word string
                    if("today".equals(t) || "now".equals(t)){
                        date = new Date();
                    }else if("tomorrow".equals(t)){
                        date = DateUtils.getNowPlusDays(1);
                    }else if(arrayContains(WEEKDAYS_SHORT, t) > -1 || arrayContains(WEEKDAYS_LONG, t) > -1){
                        //this is parsing for week days
                        int d = arrayContains(WEEKDAYS_SHORT, t);
                        if(d < 0){
                            //check long days
                            d = arrayContains(WEEKDAYS_LONG, t);
                        }
                        //days are indexed starting at one so we need to increment it by 1.
                        d++;

                        Calendar c = Calendar.getInstance();
                        int dow = c.get(Calendar.DAY_OF_WEEK);
                        //if the day has already passed this week go to the next week and set it to that day.
                        int diff = d - dow;
                        if(dow > d){
                            //go to next week
                            diff += 7;
                        }
                        c.add(Calendar.DATE, diff);
                        date = c.getTime();
                    }

                }else if(tokens.length == 2){
                    //check if it has two words "Month Date"
                    if(arrayContains(MONTHS_SHORT, t) > -1 || arrayContains(MONTHS_LONG, t) > -1){
                        String tNext = tokens[1];

                        int mIdx = arrayContains(MONTHS_SHORT, t);
                        if(mIdx < 0){
                            //check long months next
                            mIdx = arrayContains(MONTHS_LONG, t);
                        }
                        Calendar c = Calendar.getInstance();
                        int m = c.get(Calendar.MONTH);
                        //if the month has already passed this year go to the next year
                        if(m > mIdx){
                            c.add(Calendar.YEAR, 1);
                        }
                        //set the month
                        c.set(Calendar.MONTH, mIdx);

                        //now parse out the day
                        int day = -1;
                        try {
                            day = Integer.parseInt(tNext);
                        } catch (NumberFormatException e) {
                            // we're here as we couldn't parse it, that's fine.
                        }
                        // Days over 31, zero, negative or unparsable are rejected. A day past the
                        // month's end rolls over under the lenient calendar, so "feb 30" lands in
                        // early March.
                        if(day > 31){
                            day = -1;
                        }
                        if (day > 0) {
                            c.set(Calendar.DAY_OF_MONTH, day);
                            date = c.getTime();
                        }
                    }
                }
            }
        }
        return date;
    }

}
