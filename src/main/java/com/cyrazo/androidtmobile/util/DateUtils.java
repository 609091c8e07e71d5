/*
 * Static date helpers built on the default-zone Calendar: fixed-pattern and device-setting
 * formatting, day, month and year truncation and arithmetic, and a small natural-language date
 * parser. Loading the class creates a Handler and runs a Runnable that caches yesterday, today and
 * tomorrow at midnight and reposts itself every five minutes. isYesterday, isToday, isTomorrow and
 * getToday read that cache, so they may lag a day change by up to that period.
 * naturalLanguageParse tries a locale date format first, then single-word and month-plus-day forms
 * matched against the lower-case name arrays.
 */
package com.cyrazo.androidtmobile.util;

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
     * 24 * 60 * 60 * 1000.
     */
    private static final int MILLISECONDS_PER_DAY = 86400000;
    private static final char SPACE = ' ';
    
    /**
     * Indexed from Sunday at 0, so index + 1 equals the Calendar.DAY_OF_WEEK value; parsing
     * matches lower-cased input against these.
     */
    static String[] WEEKDAYS_LONG = {"sunday", "monday", "tuesday", "wednesday", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        "thursday", "friday", "saturday"}; //$NON-NLS-1$ //$NON-NLS-2$ 
    static String[] WEEKDAYS_SHORT = {"sun", "mon", "tue", "wed", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        "thu", "fri", "sat"}; //$NON-NLS-1$ //$NON-NLS-2$ 
    /**
     * Index equals the zero-based Calendar.MONTH value.
     */
    static String[] MONTHS_LONG = {"january", "february", "march", "april", "may", "june", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
        "july", "august", "september", "october", "november", "december"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
    /**
     * September appears only as "sept" here, so input "sep" matches neither month array.
     */
    static String[] MONTHS_SHORT = {"jan", "feb", "mar", "apr", "may", "jun", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
        "jul", "aug", "sept", "oct", "nov", "dec"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

    /**
     * Patterns for the current year omit the year; the year variants below are used for other
     * years.
     */
    private static final SimpleDateFormat sDf = new SimpleDateFormat("EEEE, MMM d"); //$NON-NLS-1$
    private static final SimpleDateFormat sDfYear = new SimpleDateFormat("EEEE, MMM d, yyyy"); //$NON-NLS-1$
    private static final SimpleDateFormat sDfYearSd = new SimpleDateFormat("EEE, MMM d, yyyy"); //$NON-NLS-1$
    /**
     * The trailing comma is there because formatDateTime appends a space and the time after it.
     */
    private static SimpleDateFormat sDtf = new SimpleDateFormat("EEEE, MMM d,"); //$NON-NLS-1$
    private static final SimpleDateFormat sDtfYearSd = new SimpleDateFormat("EEE, MMM d, yyyy,"); //$NON-NLS-1$
    private static final SimpleDateFormat sDfYearOnly = new SimpleDateFormat("yyyy"); //$NON-NLS-1$

    /**
     * Cached midnights written by setToday; the static initializer fills them before any method
     * can run.
     */
    private static Date yesterday;
    private static Date today;
    private static Date tomorrow;
    private final static Handler mHandler;
    private static final Runnable mTodayCheck;
    /**
     * 300000 ms between cache refreshes.
     */
    private static final int todayCheckMs = 5 * 60 * 1000; // 5 minutes
    
    static {
        sDtf.setTimeZone(TimeZone.getDefault());
        // new Handler() binds to the Looper of the thread that first loads this class, so that
        // thread must have a Looper.
        mHandler = new Handler();
        mTodayCheck = new Runnable() {
            @Override
            public void run() {
                setToday();
                // Reposts itself after every run, so the refresh repeats for the life of the
                // process.
                mHandler.postDelayed(DateUtils.mTodayCheck, todayCheckMs);
            }            
        };
        // Runs once synchronously so the cached days exist before the initializer finishes.
        mTodayCheck.run();        
    }  
    
    private DateUtils() {}
    
    
    // Caches yesterday, today and tomorrow truncated to midnight; refreshed periodically by mTodayCheck
    private static void setToday() {
        
        // Each day is recomputed from a fresh new Date, and a field is replaced only when its
        // midnight value has changed.
        Date _yesterday = truncateToDay(getDatePlusDays(new Date(), -1));
        if (!_yesterday.equals(yesterday)){
        	yesterday = _yesterday;
        }
    	Date _today = truncateToDay(new Date());
        if (!_today.equals(today)){
            today = _today;
        }
        Date _tomorrow = truncateToDay(getDatePlusDays(new Date(), 1));
        if (!_tomorrow.equals(tomorrow)){
        	tomorrow = _tomorrow;
        }
        
    }
    
    /**
     * Cached value, which can still hold the previous day for up to five minutes after midnight;
     * getUncachedToday computes it afresh.
     */
    public static Date getToday() {
        return today;
    }
    
    public static Date getUncachedToday() {
    	return truncateToDay(new Date());
    }
 
    public static String formatDate(Date date) {
    	
        // Same-year dates use a full weekday and no year; other years add the year, with a full
        // weekday here and an abbreviated one in formatDateMid.
        if (isCurrentYear(date)){
            return sDf.format(date);        	
        }
        return sDfYear.format(date);

    }
    
    public static String formatDateMid(Date date) {
    	
        if (isCurrentYear(date)){
            return sDf.format(date);        	
        }
        return sDfYearSd.format(date);

    }

    public static String formatDateBrief(Context context, Date date) {
        // Uses the user's short date setting for this context rather than a fixed pattern.
        java.text.DateFormat fmt = android.text.format.DateFormat.getDateFormat(context);
        return fmt.format(date);
    }

    public static String formatDateYearOnly(Date date) {
        return sDfYearOnly.format(date);
    }

    public static String formatDateTime(Context context, Date date) {
        if (isCurrentYear(date)){
            // The result is a date part ending in a comma, a space, then the time in the user's
            // 12/24-hour format.
            return sDtf.format(date) + SPACE + formatTime(context, date);
        	
        }
        return sDtfYearSd.format(date) + SPACE + formatTime(context, date);

    }

    public static String formatTime(Context context, Date date) {
        // time format follows the user's settings for the context
        java.text.DateFormat fmt = android.text.format.DateFormat.getTimeFormat(context);
        return fmt.format(date);
    }

    // return list of dates from start, stepping one day at a time until end is reached
    public static List<Date> getDateRange(Date start, Date end) {

        // start is always included, even when end is not after it, so the list is never empty.
        List<Date> list = new ArrayList<Date>();
        list.add(start);
        
        Calendar c = Calendar.getInstance();
        c.setTime(start);
        
        Date _tomorrow = c.getTime();
        
        // Each step keeps start's time of day, and the loop stops at the first date not before
        // end, so the last element can pass end. Example: start Mon 10:00 and end Wed 09:00 give
        // Mon, Tue and Wed 10:00.
        while (_tomorrow.before(end)) {
            c.add(Calendar.DATE, 1);
            list.add(c.getTime());
            _tomorrow = c.getTime();
        }
        return list;
    }

    
    public static boolean isYesterday(Date checkDate) {
    	// Truncating lets any time on the day match the cached midnight.
    	Date _checkDate = truncateToDay(checkDate);
        return  _checkDate.equals(yesterday);        
    }
    
    public static boolean isToday(Date checkDate) {
    	Date _checkDate = truncateToDay(checkDate);
        return  _checkDate.equals(today);        
    }

    public static boolean isTomorrow(Date checkDate) {
    	Date _checkDate = truncateToDay(checkDate);
        return _checkDate.equals(tomorrow);        
    }    
    
    public static boolean isTodayAlreadyMidnight(Date checkDate) {
        // No truncation here, so only a date already at exactly midnight matches.
        return checkDate.equals(today);        
    }
    
    public static boolean isTomorrowAlreadyMidnight(Date checkDate) {
        return checkDate.equals(tomorrow);        
    }

    public static Date truncateToDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return truncateToDay(cal).getTime();       
    }

    public static Calendar truncateToDay(Calendar cal) {
        // Mutates and returns the same Calendar in its own time zone; the date part is untouched.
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

    public static int getLastDateOfMonth(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Moving to day 1 first avoids clamping. Example: from Jan 31 it goes to Jan 1, then Feb
        // 1, then Jan 31, giving 31. Adding a month to Jan 31 directly would clamp to Feb 28 and
        // give 27.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.MONTH, 1); // Add a month
        cal.add(Calendar.DAY_OF_MONTH, -1); // Subtract a day        
        return cal.get(Calendar.DAY_OF_MONTH);
    }
    
    public static int getDaysInMonth(Date date) {
        return getLastDateOfMonth(date);
    }
    
    public static boolean isLastDayOfMonth(Date date) {
        return getDayOfMonth(date) == getLastDateOfMonth(date);
    }

    public static boolean isFirstDayOfMonth(Date date) {
        return getDayOfMonth(date) == 1;
    }
    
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
    
    public static Date getDatePlusMonths(Date date, int numMonths) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.MONTH, numMonths);
        return cal.getTime();     
    }

	public static Date getDatePlusDays(Date date, int numDays) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DATE, numDays);
        return cal.getTime();        
	}

    public static Date getNowPlusDays(int numDays) {
    	return getDatePlusDays (new Date(), numDays);        
	}    
    
    public static Date getDate(int year, int month, int day) {
        // Starts from now, so time fields are cleared by the final truncation. The month is
        // zero-based, and the lenient Calendar rolls an out-of-range day over, so February 30
        // lands in March.
        Calendar cal = Calendar.getInstance();        
        cal.set(Calendar.YEAR, year);        
        cal.set(Calendar.MONTH, month);        
        cal.set(Calendar.DAY_OF_MONTH, day);        
        return truncateToDay(cal.getTime());
    }    
    
    public static int subtractDays(Date d1, Date d2) {
    	Date day1 = truncateToDay(d1);
    	Date day2 = truncateToDay(d2);
    	long val1 = day1.getTime();
    	long val2 = day2.getTime();
    	long newDiff = val1 - val2;
    	// Rounding absorbs daylight-saving days of 23 or 25 hours, which give about 0.96 or 1.04
    	// and round to 1. The result is positive when d1 is the later day.
    	return Math.round(((Long)newDiff).floatValue()/MILLISECONDS_PER_DAY);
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
    
    public static Date setYear(Date date, int year) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.YEAR, year);
        return cal.getTime();     
    }  
    
    public static int getThisYear() {
        Calendar cal = Calendar.getInstance();
        return cal.get(Calendar.YEAR);        
    }
    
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
    
    public static int getDaysInYear(Date date) {
        // Dec 31's day of year, so 365 or 366.
        return getDayOfYear(getLastDateOfYear(date));
    }
    
    public static int getDaysInYear(int year) {
    	
    	Date fakeDate = new Date();
    	
    	// Only the year matters: a Feb 29 source rolling into March stays in the same year.
    	Date oneOfNine = setYear(fakeDate, year);    	

        return getDaysInYear(oneOfNine);
    }
    
    public static boolean isCurrentYear(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal.get(Calendar.YEAR) == getThisYear();
    }

    
    /**
     * Seconds and milliseconds come from day. Adding the duration rolls past midnight into
     * following days when needed.
     */
    public static Date getEndTime(Date day, Time time, int minutesDuration){
        Calendar cal = Calendar.getInstance();
        cal.setTime(day);        
        cal.set(Calendar.HOUR_OF_DAY, time.getHours());
        cal.set(Calendar.MINUTE, time.getMinutes());
        cal.add(Calendar.MINUTE, minutesDuration);
        return cal.getTime();
    }
    
    public static Time getTime(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return new Time(cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE),cal.get(Calendar.SECOND));
    }
    
    private static int arrayContains(String[] searchArray, String searchTerm){
    	// Linear search that returns the index of the first exact match or -1; searchTerm must be
    	// non-null because equals is called on it.
    	int returnValue = -1;
    	for(int i = 0; i < searchArray.length;i++){
    		if(searchTerm.equals(searchArray[i])){
    			returnValue = i;
    			break;
    		}
    	}
    	return returnValue;
    }

    public static Date naturalLanguageParse(String ntlInput) {

    	if(ntlInput == null)
    		return null;
    	
    	// Lower-casing makes tokens comparable with the lower-case name arrays.
    	String checked = ntlInput.trim().toLowerCase();
    	Date result = null;
    	
    	// First check for standard dates
    	DateFormat format = DateFormat.getDateInstance();
    	// Uses the default locale's date format. Lenient parsing accepts out-of-range fields and
    	// rolls them over.
    	format.setLenient(true);   // auto-correct dates
    	ParsePosition pos = new ParsePosition(0);
    	result = format.parse(checked, pos);
    	// Allows at most one unparsed trailing character. Example: with 12 characters, stopping at
    	// index 11 keeps the date, while stopping at 10 discards it.
    	if (result != null && pos.getIndex() < checked.length()-1) {
    		// date parsed, but the entire string was not consumed,
    		// since this can occur for unparsable strings (EG "sometimes")
    		result = null;
    	} else if(result == null ){
    		// break up accepted cases by space
    		String[] tokens = checked.split(" "); //$NON-NLS-1$
    		// Splits on single spaces, so doubled spaces create empty tokens and change the count;
    		// "jan  5" has three tokens and matches nothing.
    		if(tokens != null && tokens.length > 0){
    	    	String tFirst = tokens[0];
    			if(tokens.length == 1){
    		    	if("today".equals(tFirst) || "now".equals(tFirst)){//$NON-NLS-1$ //$NON-NLS-2$
    					// "today" and "now" return the current instant, and "tomorrow" keeps the
    					// current time of day; none are truncated.
    					result = new Date();
    		    	} else if("tomorrow".equals(tFirst)){
    		    		result = getNowPlusDays(1);
    		    	} else if(arrayContains(WEEKDAYS_SHORT, tFirst)>-1 || arrayContains(WEEKDAYS_LONG, tFirst)>-1){
    		    		// this is a weekday
    		    		int day_of_week = arrayContains(WEEKDAYS_SHORT, tFirst);
    		    		if(day_of_week < 0){
    		    			day_of_week = arrayContains(WEEKDAYS_LONG, tFirst);
    		    		}
    		    		day_of_week += 1; // because Calendar.DAY_OF_WEEK starts at 1, not 0
    		    		Calendar c = Calendar.getInstance();
    		    		// A weekday already past this week moves to next week, and today's own
    		    		// weekday returns today. Example: on Thursday (5), "tue" gives 3, which
    		    		// becomes 10, so 5 days are added; "thu" adds 0.
    		    		if(c.get(Calendar.DAY_OF_WEEK) > day_of_week){
    		    			day_of_week += 7;
    		    		}
    		    		c.add(Calendar.DATE, day_of_week - c.get(Calendar.DAY_OF_WEEK));
    		    		result = c.getTime();
    		    	}
    			} else if (tokens.length == 2){
    				if(arrayContains(MONTHS_SHORT, tFirst) > -1 || arrayContains(MONTHS_LONG, tFirst) > -1){
    					String tSecond = tokens[1];
    					// this is a month followed by a date
    					int month = arrayContains(MONTHS_SHORT, tFirst);
    					if(month < 0){
    						month = arrayContains(MONTHS_LONG, tFirst);
    					}
    					Calendar c = Calendar.getInstance();
    					// A month earlier than the current one moves to next year; the current
    					// month stays this year even if the day has passed.
    					if(c.get(Calendar.MONTH) > month){
    						c.add(Calendar.YEAR, 1);
    					}
    					c.set(Calendar.MONTH, month);
    					// A non-numeric, zero, negative or over-31 day leaves result null; a day
    					// too large for the month rolls into the next month.
    					int day = -1;
    					try{
    						day = Integer.parseInt(tSecond);
    					} catch(NumberFormatException e){
    						
    					}
    					//do not parse any day greater than 31 (even february)
    					if(day > 31){
    						day = -1;
    					}
    					if(day > 0){
    						c.set(Calendar.DAY_OF_MONTH, day);
    						result = c.getTime();
    					}
    				}
    			}
    		}
    	}
    	
    	// Null for null input, unrecognised words, three or more tokens, or a partly parsed date
    	// string.
    	return result;
    	
    }
    
}
