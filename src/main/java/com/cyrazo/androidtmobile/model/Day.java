/*
 * Holds one date together with its calendar items and formats that date for list headers, month
 * labels and ids. The formatters are static and shared by every instance, and they use the default
 * locale and time zone. getDateDisplay builds a small HTML string that marks today or tomorrow,
 * with the today label coloured from the cobrand provider, and turns it into a Spanned.
 * getCalendar keeps one Calendar and rebuilds it only when the requested first day of the week
 * changes.
 */
package com.cyrazo.androidtmobile.model;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.data.CobrandProvider;
import com.cyrazo.androidtmobile.util.DateUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class Day {
	private static final DateFormat sDf = new SimpleDateFormat("yyyy-MM-dd");
	private static final SimpleDateFormat sDfMonth = new SimpleDateFormat("MMMM");
	private static final SimpleDateFormat sDfMonthShort = new SimpleDateFormat("MMM");
	private static final SimpleDateFormat sDfMonthYear = new SimpleDateFormat("MMM yyyy");
	private static final SimpleDateFormat sDfDay = new SimpleDateFormat("EEE");
	
	private static final SimpleDateFormat sDfDate = new SimpleDateFormat("MMMM d");
	private static final SimpleDateFormat sDfDateYear = new SimpleDateFormat("MMMM d, yyyy");

	private static final String OPEN_BOLD = "<b>";
	private static final String CLOSE_BOLD = "</b>";
	
	private static final String OPEN_PARENTHESES = " (";
	private static final String CLOSE_PARENTHESES = ")";
	
	private static final String OPEN_FONT_BEGIN = "<font color=\"#";
	private static final String OPEN_FONT_END = "\">";
	private static final String FFFFFF = "ffffff";
	private static final String CLOSE_FONT = "</font>";
	
	Date mDate;
	List<CalendarItem> mCalendarItems;
	java.util.Calendar mCalendar = null;

	public Day(Date day, List<CalendarItem> calendarItems) {
		mDate = day;
		mCalendarItems = calendarItems;
	}
	
	public Date getDate() {
		return mDate;
	}
	
	/**
	 * The cached Calendar is reused only while its first day of week matches, so switching week
	 * start rebuilds it from mDate.
	 */
	public java.util.Calendar getCalendar(int firstDayOfWeek) {
		if ((mCalendar == null) || (mCalendar.getFirstDayOfWeek()) != firstDayOfWeek) {
			mCalendar = java.util.Calendar.getInstance();
			mCalendar.setFirstDayOfWeek(firstDayOfWeek);
			mCalendar.setTime(getDate());
		}
		return mCalendar;
	}
	

	public List<CalendarItem> getCalendarItems() {
		return mCalendarItems;
	}
	
	/**
	 * Gives a zero-padded year-month-day string, so this id sorts in date order as plain text.
	 */
	public String getId() {
		return sDf.format(mDate);
	}
	
	/**
	 * Uses the deprecated Date.getDate, which gives 1 to 31 without padding, for example "5".
	 */
	public String getDayOfMonth() {
		return "" + mDate.getDate();
	}

	public Spanned getDateDisplay(Context context) {
		Date utcDate = getDate();

		StringBuilder headline = new StringBuilder();

		// This outer test uses the AlreadyMidnight checks while the inner branches use isToday and
		// isTomorrow. If neither inner check matches, only the bold date is emitted.
		if (DateUtils.isTodayAlreadyMidnight(utcDate) || DateUtils.isTomorrowAlreadyMidnight(utcDate)) {
			headline.append(OPEN_BOLD);
			headline.append(sDfDate.format(utcDate));
			headline.append(CLOSE_BOLD);
			
			if (DateUtils.isToday(utcDate)) {
				headline.append(OPEN_BOLD);
				headline.append(OPEN_FONT_BEGIN);
				
				CobrandProvider mCobrandProvider = CobrandProvider.getInstance(context);
				int todayTextColor = mCobrandProvider.getTodayTextColor();
				// Masking with 0xffffff drops the alpha byte so only RGB hex digits go into the
				// font tag, for example 0xFF336699 becomes "336699".
				headline.append(Integer.toHexString(todayTextColor & Integer.parseInt(FFFFFF, 16)));
				
				
				headline.append(OPEN_FONT_END);
				headline.append(OPEN_PARENTHESES);
				headline.append(context.getString(R.string.message_today));
				headline.append(CLOSE_PARENTHESES);
				headline.append(CLOSE_FONT);
				headline.append(CLOSE_BOLD);
			}
			else if (DateUtils.isTomorrow(utcDate)) {
				headline.append(OPEN_PARENTHESES);
				headline.append(context.getString(R.string.message_tomorrow));
				headline.append(CLOSE_PARENTHESES);
			}
		}
		else if (DateUtils.isCurrentYear(utcDate)) {
			headline.append(OPEN_BOLD);
			headline.append(sDfDate.format(utcDate));
			headline.append(CLOSE_BOLD);
		}
		else {
			headline.append(OPEN_BOLD);
			headline.append(sDfDateYear.format(utcDate));
			headline.append(CLOSE_BOLD);
		}
		
		return Html.fromHtml(headline.toString());
	}
	
	public String getDayDisplay() {
		return sDfDay.format(getDate());
	}
	
	/**
	 * Either excludeYear or a date in the current year gives a month name only, full or short.
	 * Otherwise "MMM yyyy" is returned, and the abbreviated flag is ignored.
	 */
	public String getMonthDisplay(boolean abbreviated, boolean excludeYear) {
		Date utcDate = getDate();
		if (DateUtils.isCurrentYear(utcDate) || excludeYear) {
			return abbreviated ? sDfMonthShort.format(utcDate) : sDfMonth.format(utcDate);
		}
		else {
			return sDfMonthYear.format(utcDate);
		}
	}
	
	/**
	 * Linear scan returning the first item whose id matches, or null when the list is null or has
	 * no match.
	 */
	public CalendarItem getCalendarItemById(String calendarItemId) {
		CalendarItem result = null;
		if (mCalendarItems != null) {
			for (CalendarItem calendarItem : mCalendarItems) {
				if (calendarItem.getId().equals(calendarItemId)) {
					result = calendarItem;
					break;
				}
			}
		}
		return result;
	}
	
	public boolean isPast() {
		return getDate().before(DateUtils.getToday());
	}
	
	public boolean isToday() {
		// Uses exact Date equality, so this is true only when mDate is the same instant that
		// DateUtils.getToday returns.
		return getDate().equals(DateUtils.getToday());
	}
}
