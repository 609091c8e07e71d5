/*
 * Builds the choices offered when setting how an appointment repeats, and maps a chosen choice
 * onto an AppointmentDetails or back from one. A RecurrenceFrequencyOption is created from one
 * Date. It derives its labels and two-letter weekday codes (such as MO or 3TU) from that date.
 * updateAppointment writes the frequency string and the by-month, by-month-day and by-day fields,
 * while matches works the other way, testing whether an existing appointment's stored fields fit
 * that option. The static helpers build interval, ordinal, weekday and month label lists in the
 * default locale, with a custom-interval or last entry added at the end where used.
 */
package com.cyrazo.android.util;

import android.content.res.Resources;

import com.cyrazo.android.R;
import com.cyrazo.android.model.AppointmentDetails;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Holds only static helpers and nested option classes; the concrete option classes have private
 * constructors, so their objects come from the factory methods here.
 */
public class RecurrenceUtils
{
	
	
	/**
	 * Exclusive upper bound for the extended interval list, so the largest interval offered is 39.
	 */
	private static final int RECURRENCE_INTERVAL_MAX = 40;
	/**
	 * Intervals below this (1 and 2) go in the short list with their own wording; from this value
	 * up they go in the extended list.
	 */
	private static final int EXTENDED_INTERVAL_MIN = 3;
	
	/**
	 * Full weekday name in the default locale. It is used for display only, not for by-day codes.
	 */
	private static final SimpleDateFormat sDwf = new SimpleDateFormat("EEEE");
	private static final SimpleDateFormat sDmf = new SimpleDateFormat("MMMM"); // Four M's for full month name
	/**
	 * Monday-to-Friday by-day codes; matchesWeekdays compares against this exact order, and
	 * WeekdayFrequencyOption writes it into appointments.
	 */
	private static final String[] WEEKDAYS = {"MO", "TU", "WE", "TH", "FR"};

	/**
	 * Returns one option of each of the seven kinds, all built from the same date so that every
	 * label describes that day; the list order is the order they are added.
	 */
	public static List<RecurrenceFrequencyOption> getRecurrenceFrequencyOptions(Date d)
	{
		List<RecurrenceFrequencyOption> options = new ArrayList<RecurrenceUtils.RecurrenceFrequencyOption>();
		
		options.add(new DailyFrequencyOption(d));
		options.add(new WeekdayFrequencyOption(d));
		options.add(new WeeklyDayFrequencyOption(d));
		options.add(new DateMonthlyFrequencyOption(d));
		options.add(new DayMonthlyFrequencyOption(d));
		options.add(new DateYearlyFrequencyOption(d));
		options.add(new DayYearlyFrequencyOption(d));
		
		return options;
	}
	
	
	/**
	 * One entry in an interval list; the value -1 marks the custom choice rather than a real
	 * interval.
	 */
	public static class RecurrenceIntervalOption
	{
		private Resources mResources;
		private int mInterval;
		
		private RecurrenceIntervalOption(Resources resources, int interval)
		{
			mResources = resources;
			mInterval = interval;
		}
		
		public int getInterval()
		{
			return mInterval;
		}
		
		@Override
		public String toString()
		{
			String string;
			
			// Example: 5 gives the every label, a space and 5th, while 1 and 2 use their own
			// wording instead of 1st and 2nd.
			switch (mInterval)
			{
				// Custom settings
				case -1:
					string = mResources.getString(R.string.label_every_number);
					break;
					
				case 1:
					string = mResources.getString(R.string.label_every);
					break;
					
				case 2:
					string = mResources.getString(R.string.label_every_other);
					break;
					
				default:
					string = mResources.getString(R.string.label_every) + " " + StringUtils.getFancyNumber(mInterval);
					break;
			}
			
			return string;
		}
		
		public String getFancyNumber()
		{
			return StringUtils.getFancyNumber(mInterval);
		}
	}
	
	/**
	 * Yields intervals 1 and 2 followed by the -1 custom entry, three options in all; larger
	 * values come from getExtendedIntervalOptions.
	 */
	public static List<RecurrenceIntervalOption> getRecurrenceIntervalOptions(Resources resources)
	{
		List<RecurrenceIntervalOption> options = new ArrayList<RecurrenceIntervalOption>();
		
		for (int i = 1; i < EXTENDED_INTERVAL_MIN; ++i)
		{
			options.add(new RecurrenceIntervalOption(resources, i));
		}
		
		options.add(new RecurrenceIntervalOption(resources, -1));
		
		return options;
	}
	
	public static List<RecurrenceIntervalOption> getExtendedIntervalOptions(Resources resources)
	{
		List<RecurrenceIntervalOption> options = new ArrayList<RecurrenceIntervalOption>();
		
		// Covers intervals 3 through 39, which is 37 options.
		for (int i = EXTENDED_INTERVAL_MIN; i < RECURRENCE_INTERVAL_MAX; ++i)
		{
			options.add(new RecurrenceIntervalOption(resources, i));
		}
		
		return options;
	}
	
	/*
	 * Days of the month
	 */
	public static List<String> getRecurrenceDayMonthOptions()
	{
		// Gives 1st through 31st; the last entry added next makes 32 in all, so index 31 stands
		// for the last day.
		List<String> options = getFancyNumberOptions(1, 31);
		
		options.add(StringUtils.getFancyNumber(-1)); // Last
		
		return options;
	}
	
	
	public static List<String> getRecurrenceWeekMonthOptions(Resources resources)
	{
		// 1st to 5th, since a weekday occurs at most five times in a month; here the last label
		// comes from resources, unlike the month-day list.
		List<String> options = getFancyNumberOptions(1, 5);
		
		options.add(resources.getString(R.string.label_last));
		
		return options;
	}
	
	/**
	 * Both bounds are inclusive; a begin greater than end returns an empty list.
	 */
	public static List<String> getFancyNumberOptions(int begin, int end)
	{
		List<String> options = new ArrayList<String>();
		
		for (int i = begin; i <= end; ++i)
		{
			options.add(StringUtils.getFancyNumber(i));
		}
		
		return options;
	}
	
	public static List<String> getRecurrenceDayWeekOptions()
	{
		List<String> options = new ArrayList<String>();
		
		DateFormatSymbols symbols = new DateFormatSymbols();
		// getWeekdays is indexed by the Calendar day constants, 1 for Sunday to 7 for Saturday,
		// with an empty string at index 0.
		String[] strings = symbols.getWeekdays();
		
		// Start the list at the locale's first day of the week
		final Calendar cal = java.util.Calendar.getInstance();
		final int firstOfWeek = cal.getFirstDayOfWeek();
		
		// Example: firstOfWeek 2 (Monday) adds indexes 2 to 7, Monday to Saturday; the wrap loop
		// then skips the empty index 0 and adds Sunday.
		for (int i = firstOfWeek; i < strings.length; ++i)
		{
			options.add(strings[i]);
		}
		
		for (int i = 0; i < firstOfWeek; ++i)
		{
			// Skips the unused index 0 so that no blank entry appears.
			if (strings[i].length() > 0)
			{
				options.add(strings[i]);
			}
		}
		
		return options;
	}
	
	public static List<String> getRecurrenceShortWeekdays()
	{
		List<String> options = new ArrayList<String>();
		
		DateFormatSymbols symbols = new DateFormatSymbols();
		// Same rotation as getRecurrenceDayWeekOptions, but with abbreviated names.
		String[] strings = symbols.getShortWeekdays();
		
		// Start the list at the locale's first day of the week
		final Calendar cal = java.util.Calendar.getInstance();
		final int firstOfWeek = cal.getFirstDayOfWeek();
		
		for (int i = firstOfWeek; i < strings.length; ++i)
		{
			options.add(strings[i]);
		}
		
		for (int i = 0; i < firstOfWeek; ++i)
		{
			if (strings[i].length() > 0)
			{
				options.add(strings[i]);
			}
		}
		
		return options;
	}
	
	public static List<String> getRecurrenceMonthOptions()
	{
		List<String> options = new ArrayList<String>();
		
		DateFormatSymbols symbols = new DateFormatSymbols();
		// getMonths returns thirteen names, the last one empty for the Gregorian calendar; the
		// filter drops it and leaves twelve.
		String[] strings = symbols.getMonths();
		
		for (String month : strings)
		{
			if (month != null && month.length() > 0)
			{
				options.add(month);
			}
		}
		
		return options;
		
	}
	
	/**
	 * True only for exactly MO, TU, WE, TH, FR in that order; extra days, fewer days, another
	 * order or null all give false.
	 */
	public static boolean matchesWeekdays(String[] recurrenceByDay)
	{
		return recurrenceByDay != null && Arrays.equals(recurrenceByDay, WEEKDAYS);
	}
	/**
	 * Each subclass is one way an appointment can repeat, bound to a date whose weekday, day of
	 * month and month supply its labels and rule fields.
	 */
	public static abstract class RecurrenceFrequencyOption
	{
		private Date mDate;
		
		protected RecurrenceFrequencyOption(Date d)
		{
			setDate(d);
		}
		
		/**
		 * The three show flags default to false and subclasses turn them on: the week- and
		 * date-based options do, the daily and weekday options do not.
		 */
		public boolean showOn()
		{
			return false;
		}
		
		public boolean showIn()
		{
			return false;
		}
		
		public boolean showThe()
		{
			return false;
		}
		
		
		/**
		 * Order matters: the three rule fields are cleared before updateAppointmentByFields fills
		 * only the ones this option uses, so a value left over from an earlier frequency, such as
		 * a yearly month, cannot linger.
		 */
		public void updateAppointment(AppointmentDetails appt)
		{
			appt.setRecurrenceFrequency(getJSONFrequency());
			
			// Start from a blank slate
			appt.setRecurrenceByMonth(null);
			appt.setRecurrenceByMonthDay(null);
			appt.setRecurrenceByDay(null);
			
			updateAppointmentByFields(appt);
		}
		/**
		 * Runs after updateAppointment has cleared the by-fields; implementations set just the
		 * fields they need.
		 */
		protected abstract void updateAppointmentByFields(AppointmentDetails appt);
		
		
		/**
		 * Short label for a specific frequency
		 */
		
		public abstract String repeatsEvery();
		
		/**
		 * Long label that includes the date detail; toString returns it.
		 */
		public abstract String repeatsEveryVerbose();
		
		@Override
		public String toString()
		{
			return repeatsEveryVerbose();
		}
		
		/**
		 * Does this particular appointment match this record?
		 */
		public abstract boolean matches(AppointmentDetails app);
		
		/**
		 * Handles a null stored frequency and compares the value exactly, case included, with this
		 * option's JSON value.
		 */
		public boolean matchesFrequency(AppointmentDetails app)
		{
			String freq = app.getRecurrenceFrequency();
			return freq != null && freq.equals(getJSONFrequency());
		}
		
		/**
		 * The JSON value for this
		 */
		
		public abstract String getJSONFrequency();
		
		/**
		 * Each date-based getter reads mDate when it is called, so replacing the date changes
		 * later labels and the fields that updateAppointment writes.
		 */
		public void setDate(Date d)
		{
			mDate = d;
		}
		
		protected String getDayOfWeekStr()
		{
			
			return sDwf.format(mDate);
		}
		
		protected String getDayOfWeekAbbr()
		{
			// Ordered to match the Calendar constants SUNDAY (1) to SATURDAY (7) once SUNDAY is
			// subtracted.
			final String[] codes = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};
			Calendar cal = Calendar.getInstance();
			cal.setTime(mDate);
			
			// For example, a Tuesday gives "TU" whatever the default locale.
			return codes[cal.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY];
		}
		
		protected String getMonthStr()
		{
			return sDmf.format(mDate);
		}
		
		protected int getMonth()
		{
			Calendar cal = Calendar.getInstance();
			cal.setTime(mDate);
			// Calendar.MONTH counts from 0, so adding 1 gives 1 for January to 12 for December,
			// the form stored in by-month.
			return cal.get(Calendar.MONTH) + 1;
		}
		
		protected String getDayOfMonthStr()
		{
			return StringUtils.getFancyNumber(getDayOfMonth());
		}
		
		protected int getDayOfMonth()
		{
			Calendar cal = Calendar.getInstance();
			cal.setTime(mDate);
			
			return cal.get(Calendar.DAY_OF_MONTH);
		}
		
		protected String getWeekOfMonthStr()
		{
			return StringUtils.getFancyNumber(getWeekOfMonth());
		}
		
		// Which occurrence of this weekday within the month (days 1-7 are the first)
		protected int getWeekOfMonth()
		{
			int dayOfMonth = getDayOfMonth();
			// Example: the 15th gives (14 / 7) + 1 = 3; the 29th to the 31st give 5.
			return ((dayOfMonth - 1) / 7) + 1;
		}
	}
	
	/**
	 * Writes no by-fields and matches any appointment whose frequency is Daily.
	 */
	private static class DailyFrequencyOption extends RecurrenceFrequencyOption
	{
		private static final String JSON_FREQUENCY_DAILY = "Daily";
		
		private DailyFrequencyOption(Date d)
		{
			super(d);
		}
		
		
		@Override
		public String getJSONFrequency()
		{
			return JSON_FREQUENCY_DAILY;
		}
		
		/**
		 * Empty because the frequency alone describes a daily repeat.
		 */
		@Override
		public void updateAppointmentByFields(AppointmentDetails appt)
		{
			
		}
		
		
		@Override
		public String repeatsEvery()
		{
			return repeatsEveryVerbose();
		}
		
		
		@Override
		public String repeatsEveryVerbose()
		{
			return "day";
		}
		
		
		@Override
		public boolean matches(AppointmentDetails app)
		{
			return matchesFrequency(app);
		}
	}
	
	/**
	 * Shared Weekly frequency for the single-day and weekday options, which tell themselves apart
	 * by the by-day array.
	 */
	private static abstract class WeeklyFrequencyOption extends RecurrenceFrequencyOption
	{
		private static final String JSON_FREQUENCY_WEEKLY = "Weekly";
		
		protected WeeklyFrequencyOption(Date d)
		{
			super(d);
		}
		
		
		@Override
		public String getJSONFrequency()
		{
			return JSON_FREQUENCY_WEEKLY;
		}
		
		@Override
		public boolean matches(AppointmentDetails app)
		{
			return matchesFrequency(app);
		}
	}
	
	private static class WeeklyDayFrequencyOption extends WeeklyFrequencyOption
	{
		private WeeklyDayFrequencyOption(Date d)
		{
			super(d);
		}
		
		@Override
		public String repeatsEveryVerbose()
		{
			return "week" + " (on " + getDayOfWeekStr() + ")";
		}
		
		
		@Override
		public String repeatsEvery()
		{
			return "week";
		}


		@Override
		public boolean showOn()
		{
			return true;
		}
		
		@Override
		public boolean matches(AppointmentDetails app)
		{
			// Excludes the Monday-to-Friday set, so a Weekly appointment matches either this
			// option or WeekdayFrequencyOption, never both.
			return matchesFrequency(app) && !matchesWeekdays(app.getRecurrenceByDay());
		}


		@Override
		public void updateAppointmentByFields(AppointmentDetails appt)
		{
			// One code for the date's weekday; for example, a Tuesday stores TU.
			String [] byDays = {getDayOfWeekAbbr()};
			appt.setRecurrenceByDay(byDays);
		}
		
		
	}
	
	private static class WeekdayFrequencyOption extends WeeklyFrequencyOption
	{
		private WeekdayFrequencyOption(Date d)
		{
			super(d);
		}
		
		@Override
		public String repeatsEveryVerbose()
		{
			return "weekday";
		}
		
		
		@Override
		public String repeatsEvery()
		{
			return "weekday";
		}
		
		
		@Override
		public boolean matches(AppointmentDetails app)
		{
			return matchesFrequency(app) && matchesWeekdays(app.getRecurrenceByDay());
		}
		
		@Override
		public void updateAppointmentByFields(AppointmentDetails appt)
		{
			// Stores the five weekday codes in the order that matchesWeekdays expects.
			appt.setRecurrenceByDay(WEEKDAYS);
		}
	}
	
	/**
	 * Monthly frequency; the subclasses use either by-month-day or by-day.
	 */
	private static abstract class MonthlyFrequencyOption extends RecurrenceFrequencyOption
	{
		private static final String JSON_FREQUENCY_MONTHLY= "Monthly";
		
		private MonthlyFrequencyOption(Date d)
		{
			super(d);
		}
		
		@Override
		public String getJSONFrequency()
		{
			return JSON_FREQUENCY_MONTHLY;
		}
		
		@Override
		public String repeatsEvery()
		{
			return "month";
		}
		
	}
	
	private static class DateMonthlyFrequencyOption extends MonthlyFrequencyOption
	{
		private DateMonthlyFrequencyOption(Date d)
		{
			super(d);
		}
		
		@Override
		public boolean showOn()
		{
			return true;
		}


		@Override
		public boolean showThe()
		{
			return true;
		}


		@Override
		public String repeatsEveryVerbose()
		{
			return "month" + " (on the " +  getDayOfMonthStr() + ")";
		}
		
		
		@Override
		public boolean matches(AppointmentDetails app)
		{
			int[] byMonthDay = app.getRecurrenceByMonthDay();
			
			// Checks only that some month day is set, not that it equals this option's date.
			return byMonthDay != null && byMonthDay.length > 0 && matchesFrequency(app);
		}
		
		@Override
		public void updateAppointmentByFields(AppointmentDetails appt)
		{
			int [] byMonthDays = {getDayOfMonth()};
			appt.setRecurrenceByMonthDay(byMonthDays);
		}
	}
	
	private static class DayMonthlyFrequencyOption extends MonthlyFrequencyOption
	{
		private DayMonthlyFrequencyOption(Date d)
		{
			super(d);
		}
		
		
		@Override
		public boolean showOn()
		{
			return true;
		}


		@Override
		public boolean showThe()
		{
			return true;
		}


		@Override
		public String repeatsEveryVerbose()
		{
			// Example: a date on the third Tuesday reads month (on the 3rd Tuesday).
			return "month" + " (on the " +  getWeekOfMonthStr() + " " + getDayOfWeekStr() + ")";
		}
		
		
		@Override
		public boolean matches(AppointmentDetails app)
		{
			String[] byDay = app.getRecurrenceByDay();
			
			// Any non-empty by-day array counts, whatever its codes.
			return byDay != null && byDay.length > 0 && matchesFrequency(app);
		}
		
		@Override
		public void updateAppointmentByFields(AppointmentDetails appt)
		{
			// An int plus a String concatenates, so the third Tuesday stores 3TU.
			String [] byDays = {getWeekOfMonth() + getDayOfWeekAbbr()};
			appt.setRecurrenceByDay(byDays);
		}
	}
	
	private static abstract class YearlyFrequencyOption extends RecurrenceFrequencyOption
	{
		private static final String JSON_FREQUENCY_YEARLY = "Yearly";
		
		private YearlyFrequencyOption(Date d)
		{
			super(d);
		}
		
		
		@Override
		public String repeatsEvery()
		{
			return "year";
		}
		
		@Override
		public String getJSONFrequency()
		{
			return JSON_FREQUENCY_YEARLY;
		}
		
	}
	
	private static class DateYearlyFrequencyOption extends YearlyFrequencyOption
	{
		private DateYearlyFrequencyOption(Date d)
		{
			super(d);
		}
		
		@Override
		public boolean showOn()
		{
			return true;
		}


		@Override
		public String repeatsEveryVerbose()
		{
			// Example: 5 March reads year (on March 5th) in an English locale.
			return "year" + " (on " + getMonthStr() + " " + getDayOfMonthStr() + ")";
		}
		
		
		@Override
		public boolean matches(AppointmentDetails app)
		{
			int[] byMonthDay = app.getRecurrenceByMonthDay();
			int[] byMonth = app.getRecurrenceByMonth();
			
			// Needs both month day and month to be set; their values are not compared with the
			// date.
			return byMonthDay != null && byMonthDay.length > 0 && byMonth != null && byMonth.length > 0 && matchesFrequency(app);
		}
		
		@Override
		public void updateAppointmentByFields(AppointmentDetails appt)
		{
			int [] byMonthDays = {getDayOfMonth()};
			// Example: 5 March stores month day 5 and month 3.
			int[] byMonth = {getMonth()};
			appt.setRecurrenceByMonthDay(byMonthDays);
			appt.setRecurrenceByMonth(byMonth);
		}
	}
	
	
	private static class DayYearlyFrequencyOption extends YearlyFrequencyOption
	{
		private DayYearlyFrequencyOption(Date d)
		{
			super(d);
		}
		
		@Override
		public boolean showOn()
		{
			return true;
		}
		
		


		@Override
		public boolean showThe()
		{
			return true;
		}


		@Override
		public boolean showIn()
		{
			return true;
		}


		@Override
		public String repeatsEveryVerbose()
		{
			// Example: the third Tuesday of March reads year (on the 3rd Tuesday in March).
			return "year" + " (on the " +  getWeekOfMonthStr() + " " + getDayOfWeekStr() + " in " + getMonthStr() + ")";
		}
		
		
		@Override
		public boolean matches(AppointmentDetails app)
		{
			String[] byDay = app.getRecurrenceByDay();
			int[] byMonth = app.getRecurrenceByMonth();
			
			return byDay != null && byDay.length > 0 && byMonth != null && byMonth.length > 0 && matchesFrequency(app);
		}
		
		@Override
		public void updateAppointmentByFields(AppointmentDetails appt)
		{
			// Stores the ordinal weekday, such as 3TU, together with the month, such as 3 for
			// March.
			String [] byDays = {getWeekOfMonth() + getDayOfWeekAbbr()};
			appt.setRecurrenceByDay(byDays);
			int[] byMonth = {getMonth()};
			appt.setRecurrenceByMonth(byMonth);
		}
	}
}
