/*
 * Date helpers built on the default-zone Calendar: truncation to day, month or year, day and month
 * arithmetic, calendar field reads, display formatting, and a small parser for typed dates. A
 * static initializer caches midnight of yesterday, today and tomorrow and refreshes them every
 * five minutes through a Handler. isYesterday, isToday, isTomorrow and getToday compare against
 * those cached values, not the live clock. Formatting picks a pattern with or without the year by
 * comparing the date's year with the current year. naturalLanguageParse tries the locale's default
 * date format first, then a few keywords, weekdays and month-day pairs.
 */
package com.cyrazo.androidfree.util;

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
	 * 86,400,000; subtractDays divides by this to turn a millisecond gap into days.
	 */
	private static final int MILLISECONDS_PER_DAY = 24 * 60 * 60 * 1000;
	
	/**
	 * Midnight values written only by setToday; the static initializer fills them before any
	 * method of the class can read them.
	 */
	private static Date yesterday, today, tomorrow;
	private static final SimpleDateFormat sDf = new  SimpleDateFormat("EEEE, MMM d");
	private static final SimpleDateFormat sDfYear = new  SimpleDateFormat("EEEE, MMM d, yyyy");
	private static final SimpleDateFormat sDfYearSd = new  SimpleDateFormat("EEE, MMM d, yyyy");
	/**
	 * The trailing comma here and in sDtfYearSd lets formatDateTime append a space and the time,
	 * giving for example "Monday, Mar 4, 3:05 PM".
	 */
	private static SimpleDateFormat sDtf = new  SimpleDateFormat("EEEE, MMM d,");
	private static final SimpleDateFormat sDtfYearSd = new  SimpleDateFormat("EEE, MMM d, yyyy,");
	private static final SimpleDateFormat sDfYearOnly = new  SimpleDateFormat("yyyy");

	private static final char SPACE = ' ';

	private static final Handler mHandler;
	private final static Runnable mTodayCheck;
	private final static int todayCheckMs = 5*60*1000;



	static {
		sDtf.setTimeZone(TimeZone.getDefault());

    	// The no-argument Handler binds to the Looper of the thread that first loads this class,
    	// so that thread must have one or the constructor throws.
    	mHandler = new Handler();
    	// Refreshes the cached days, then reposts itself, so the refresh repeats every
    	// todayCheckMs for as long as that Looper runs.
    	mTodayCheck = new Runnable() {

			@Override
			public void run() {
				setToday();
				mHandler.postDelayed(mTodayCheck, todayCheckMs);
			}
    		
    	};
    	
    	// The first run is synchronous, so the caches are set before the static initializer
    	// finishes.
    	mTodayCheck.run();
	}

	private DateUtils() {
	}


	/**
	 * Each of the three values is truncated from its own fresh clock reading and replaces the
	 * cached field only when it differs.
	 */
	private static void setToday() {
        Date tempYesterday = DateUtils.truncateToDay(DateUtils.getDatePlusDays(new Date(), -1));
        if(!tempYesterday.equals(yesterday)) {
        	yesterday = tempYesterday;
        }

        Date tempToday = DateUtils.truncateToDay(new Date());
        if(!tempToday.equals(today)) {
        	today = tempToday;
        }

        Date tempTomorrow = DateUtils.truncateToDay(DateUtils.getDatePlusDays(new Date(), 1));
        if(!tempTomorrow.equals(tomorrow)) {
        	tomorrow = tempTomorrow;
        }
	}
	
	/**
	 * Can lag the real day by up to todayCheckMs after midnight; getUncachedToday reads the clock
	 * on every call instead.
	 */
	public static Date getToday()
	{
		return today;
	}
	
	public static Date getUncachedToday()
	{
		return DateUtils.truncateToDay(new Date());
	}

	/**
	 * A date in the current year omits the year ("Monday, Mar 4"); any other year adds it
	 * ("Monday, Mar 4, 2019" style).
	 */
	public static String formatDate(Date date) {
		if (isCurrentYear(date)) {
			return sDf.format(date);
		} else {
			return sDfYear.format(date);
		}
	}

	public static String formatDateMid(Date date) {
		if (isCurrentYear(date)) {
			return sDf.format(date);
		} else {
			return sDfYearSd.format(date);
		}
	}

	/**
	 * Uses the user's system short date setting rather than a fixed pattern.
	 */
	public static String formatDateBrief(Context context, Date date) {
		DateFormat df = android.text.format.DateFormat.getDateFormat(context);
		return df.format(date);
	}

	public static String formatDateYearOnly(Date date) {
		return sDfYearOnly.format(date);
	}

	public static String formatDateTime(Context context, Date date) {
		if (isCurrentYear(date)) {
			return sDtf.format(date) + SPACE + formatTime(context, date);
		} else {
			return sDtfYearSd.format(date) + SPACE + formatTime(context, date);
		}

	}

	public static String formatTime(Context context, Date date) {
		return android.text.format.DateFormat.getTimeFormat(context).format(date);
	}

	/**
	 * startDate is always the first element, and each step adds one day while the previous element
	 * is still before endDate. With start Jan 1 10:00 and end Jan 3 08:00 the list is Jan 1, Jan 2
	 * and Jan 3 at 10:00, so the last element can fall after endDate. A start at or after endDate
	 * yields a single element.
	 */
	public static List<Date> getDateRange(Date startDate, Date endDate) {
		List<Date> dates = new ArrayList<Date>();
		dates.add(startDate);

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(startDate);

		while (calendar.getTime().before(endDate)) {
			calendar.add(Calendar.DAY_OF_MONTH, 1);
			dates.add(calendar.getTime());
		}

		return dates;
	}
	
	public static boolean isYesterday(Date date) {
		return truncateToDay(date).equals(DateUtils.yesterday);
	}

	public static boolean isToday(Date date) {
		return truncateToDay(date).equals(DateUtils.today);
	}

	public static boolean isTomorrow(Date date) {
		return truncateToDay(date).equals(DateUtils.tomorrow);
	}

	/**
	 * No truncation happens here, so any argument that is not exactly midnight returns false.
	 */
	public static boolean isTodayAlreadyMidnight(Date date) {
		return date.equals(DateUtils.today);
	}

	public static boolean isTomorrowAlreadyMidnight(Date date) {
		return date.equals(DateUtils.tomorrow);
	}



	public static Date truncateToDay(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return truncateToDay(calendar).getTime();
	}

	/**
	 * Mutates the given Calendar in place and returns the same instance.
	 */
	public static Calendar truncateToDay(Calendar calendar) {
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}
	
	public static Date truncateToMonth(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	public static Date truncateToYear(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.MONTH, 0);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}
	
	/**
	 * Moving to day 1 before adding a month stops overflow from days like the 31st. For Feb 10 of
	 * a leap year: Feb 1, then Mar 1, then back one day to Feb 29, returning 29.
	 */
	public static int getLastDateOfMonth(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.add(Calendar.MONTH, 1);
		calendar.add(Calendar.DAY_OF_MONTH, -1);
		return calendar.get(Calendar.DAY_OF_MONTH);
	}

	public static int getDaysInMonth(Date date)
	{
		return getLastDateOfMonth(date);
	}

	public static boolean isLastDayOfMonth(Date date) {
		return getDayOfMonth(date) == getLastDateOfMonth(date); 
	}

	public static boolean isFirstDayOfMonth(Date date) {
		return getDayOfMonth(date) == 1; 
	}
	
	public static int getDayOfWeek(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar.get(Calendar.DAY_OF_WEEK);
	}

	public static int getDayOfMonth(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar.get(Calendar.DAY_OF_MONTH);
	}

	public static Date getDatePlusMonths(Date date, int months) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.MONTH, months);
		return calendar.getTime();
	}

	public static Date getDatePlusDays(Date date, int days) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.DAY_OF_MONTH, days);
		return calendar.getTime();
	}
	
	public static Date getNowPlusDays(int days) {
		return getDatePlusDays(new Date(), days);
	}

	/**
	 * month is zero-based like Calendar.MONTH, which is why getLastDateOfYear passes 11 for
	 * December.
	 */
	public static Date getDate(int year, int month, int day) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month);
		cal.set(Calendar.DAY_OF_MONTH, day);
		return truncateToDay(cal.getTime());
	}
    
    /**
     * Both dates are truncated and the quotient is rounded, so a 23- or 25-hour day across a
     * daylight-saving change still counts as one. A 47-hour gap gives 1.958, which rounds to 2.
     * The result is negative when after precedes before.
     */
    public static int subtractDays(Date after, Date before) {
    	after = truncateToDay(after);
    	before = truncateToDay(before);
    	long milliDifference = after.getTime() - before.getTime();
    	int days = Math.round(((Long)milliDifference).floatValue()/(float)MILLISECONDS_PER_DAY);
    	return days;
    }
    
    public static int getYear(Date date) {
    	Calendar c = Calendar.getInstance();
    	c.setTime(date);
    	return c.get(Calendar.YEAR);
    }

    public static int getMonth(Date date) {
    	Calendar c = Calendar.getInstance();
    	c.setTime(date);
    	return c.get(Calendar.MONTH);
    }

    public static Date setYear(Date dateToModify, int newYear) {
    	Calendar c = Calendar.getInstance();
    	c.setTime(dateToModify);
    	c.set(Calendar.YEAR, newYear);
    	return c.getTime();
    }


	public static int getThisYear() {
		Calendar c = Calendar.getInstance();
		return c.get(Calendar.YEAR);
	}
    
    public static Date getLastDateOfYear(Date date) {
    	return getDate(getYear(date), 11, 31);
    }

	public static Date getFirstOfMonth(Date date) {
		return truncateToMonth(date);
	}

    public static int getDayOfYear(Date date) {
    	Calendar c = Calendar.getInstance();
    	c.setTime(date);
    	return c.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Day-of-year of December 31, which is 365 or 366.
     */
    public static int getDaysInYear(Date date) {
    	return getDayOfYear(getLastDateOfYear(date));
    }

    public static int getDaysInYear(int theYear) {
        Date date = new Date();
    	return getDaysInYear(DateUtils.setYear(date, theYear));
    }
    
    public static boolean isCurrentYear(Date date) {
    	Calendar c = Calendar.getInstance();
    	c.setTime(date);
    	return (c.get(Calendar.YEAR) == DateUtils.getThisYear());
    }

    /**
     * Hour and minute come from startTime while seconds and milliseconds stay as in startDay;
     * adding the duration can roll into the next day.
     */
    public static Date getEndTime(Date startDay, Time startTime, int minutesDuration) {
    	Calendar calendar = Calendar.getInstance();
    	calendar.setTime(startDay);
    	calendar.set(Calendar.HOUR_OF_DAY, startTime.getHours());
    	calendar.set(Calendar.MINUTE, startTime.getMinutes());
    	calendar.add(Calendar.MINUTE, minutesDuration);
    	return calendar.getTime();
    }
	
    public static Time getTime(Date date) {
    	Calendar calendar = Calendar.getInstance();
    	calendar.setTime(date);
    	return new Time(calendar.get(Calendar.HOUR_OF_DAY),calendar.get(Calendar.MINUTE),calendar.get(Calendar.SECOND));
    }
	
	/**
	 * Lowercase to match the lowered input. Index plus one equals the Calendar DAY_OF_WEEK
	 * constant, starting with SUNDAY.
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
	/**
	 * Index equals Calendar.MONTH; September's short form here is "sept", so "sep" does not match.
	 */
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
	 * Returns the first matching index or -1; value must not be null.
	 */
	private static int arrayContains(String[] array, String value) {
		int index = -1;
		for (int i=0; i<array.length; i++) {
			if (value.equals(array[i])) {
				index = i;
				break;
			}
		}
		return index;
	}
	/**
	 * Returns null for null input or for any text the branches below do not recognise.
	 */
	public static Date naturalLanguageParse(String input) {
		Date d = null;
		if (input == null) {
			return null;
		}

		// try the default date format first, then fall back to simple natural language words
		String breeze = input.trim();
		breeze = breeze.toLowerCase();

        // Parsing with a ParsePosition returns null on failure instead of throwing ParseException.
        DateFormat df = java.text.DateFormat.getDateInstance();
        df.setLenient(true);
        ParsePosition pp = new ParsePosition(0);
        d = df.parse(breeze, pp);
        // A date parsed with two or more trailing characters left over is discarded. Because of
        // the else-if, the keyword fallback is then skipped and the method returns null.
        if (d != null && pp.getIndex() < breeze.length()-1) {
        	d = null;
        } else if (d == null) {
        	// Splitting on a single space means repeated spaces create empty tokens and change the
        	// token count.
        	String[] tokens = breeze.split(" ");
        	if (tokens != null && tokens.length > 0) {
        	String t = tokens[0];
        	if (tokens.length == 1) {
	        	// "today" and "now" keep the current time of day rather than midnight.
	        	if ("today".equals(t) || "now".equals(t)) {
	        		d = new Date();
	        	} else if ("tomorrow".equals(t)) {
	        		d = DateUtils.getNowPlusDays(1);
	        	} else if (arrayContains(WEEKDAYS_SHORT, t) > -1 || arrayContains(WEEKDAYS_LONG, t) > -1) {
	        		int day = arrayContains(WEEKDAYS_SHORT, t);
	        		if (day < 0) {
	        			day = arrayContains(WEEKDAYS_LONG, t);
	        		}
	        		// calendar days start on SUNDAY of each week scheme
	        		day++;
	        		Calendar c = Calendar.getInstance();
	        		int currentDay = c.get(Calendar.DAY_OF_WEEK);
	        		// If today is Thursday (5) and the input is "mon" (2), day becomes 9 and the
	        		// calendar moves 4 days to the next Monday. Naming today's weekday returns
	        		// today.
	        		if (currentDay > day) {
	        			// roll to next week
	        			day += 7;
	        		}
	        		c.add(Calendar.DATE, day - currentDay);
	        		d = c.getTime();
	        	}
        	} else if (tokens.length == 2) {
        		if (arrayContains(MONTHS_SHORT, t) > -1 || arrayContains(MONTHS_LONG, t) > -1) {
        			String tNext = tokens[1];
        			int month = arrayContains(MONTHS_SHORT, t);
	        		if (month < 0) {
	        			month = arrayContains(MONTHS_LONG, t);
	        		}
	        		Calendar c = Calendar.getInstance();
        			// A month already past this year moves to next year, and the current month
        			// stays in this year. The time of day is kept from now.
        			if (c.get(Calendar.MONTH) > month) {
        				// roll to next year
        				c.add(Calendar.YEAR, 1);
        			}
        			c.set(Calendar.MONTH, month);
        			int day = -1;
        			try {
        				day = Integer.parseInt(tNext);
        			} catch (NumberFormatException e) {}
        			// Non-numeric, zero, negative or over-31 day values leave d null. Days past
        			// the month's end, such as "feb 30", roll into the next month under the
        			// lenient calendar.
        			if (day > 31) {
        				day = -1;
        			}
        			if (day > 0) {
        				c.set(Calendar.DAY_OF_MONTH, day);
        				d = c.getTime();
        			}
        		}
        	}
        	}
    	}

		return d;
	}
}
