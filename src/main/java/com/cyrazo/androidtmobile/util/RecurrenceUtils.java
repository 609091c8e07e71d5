/*
 * Builds the choices for an appointment's repeat rule and maps between those choices and the
 * recurrence fields of an AppointmentDetails. Callers get seven frequency options bound to one
 * date, interval options, and localized lists of ordinal days, weeks, weekday names and month
 * names. A frequency option writes its rule into an appointment through updateAppointment, which
 * clears the month, month-day and day fields and then lets the subclass fill the ones it uses;
 * matches tests an existing appointment against the same rule. Display names use the default
 * locale, while the stored two-letter day codes are built in US English so they line up with
 * WEEKDAYS.
 */
package com.cyrazo.androidtmobile.util;

import android.content.res.Resources;

import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.model.AppointmentDetails;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RecurrenceUtils {
    /**
     * Splits intervals between the two lists: 1 and 2 go in the short list, 3 and up in the
     * extended one.
     */
    private static final int EXTENDED_INTERVAL_MIN = 3;
    /**
     * Exclusive upper bound, so the extended list ends at 39.
     */
    private static final int RECURRENCE_INTERVAL_MAX = 40;

    /**
     * "EEEE" gives the full weekday name and "MMMM" the full month name, both in the default
     * locale; getDayOfWeekAbbr is built on the full weekday name.
     */
    private static final SimpleDateFormat sDwf = new SimpleDateFormat("EEEE");
    private static final SimpleDateFormat sDmf = new SimpleDateFormat("MMMM");
    /**
     * The Monday-to-Friday codes in this order; matchesWeekdays needs the same five codes in the
     * same order.
     */
    private static final String[] WEEKDAYS = new String[] {
            "MO", "TU", "WE", "TH", "FR"
    };

    /**
     * Returns a new list of seven options that all describe the same date, in the order daily,
     * weekday, weekly, monthly by date, monthly by weekday, yearly by date, yearly by weekday.
     */
    public static List<RecurrenceFrequencyOption> getRecurrenceFrequencyOptions(Date date) {
        List<RecurrenceFrequencyOption> ret = new ArrayList<RecurrenceUtils.RecurrenceFrequencyOption>();
        ret.add(new DailyFrequencyOption(date));
        ret.add(new WeekdayFrequencyOption(date));
        ret.add(new WeeklyDayFrequencyOption(date));
        ret.add(new DateMonthlyFrequencyOption(date));
        ret.add(new DayMonthlyFrequencyOption(date));
        ret.add(new DateYearlyFrequencyOption(date));
        ret.add(new DayYearlyFrequencyOption(date));
        return ret;
    }

    public static List<RecurrenceIntervalOption> getRecurrenceIntervalOptions(Resources resources) {
        List<RecurrenceIntervalOption> ret = new ArrayList<RecurrenceUtils.RecurrenceIntervalOption>();
        // Adds intervals 1 and 2.
        for (int i = 1; i < EXTENDED_INTERVAL_MIN; i++) {
            ret.add(new RecurrenceIntervalOption(resources, i));
        }
        // RecurrenceIntervalOption.toString maps -1 to the label_every_number string, not to an
        // ordinal; intervals of 3 and up come from getExtendedIntervalOptions.
        ret.add(new RecurrenceIntervalOption(resources, -1));
        return ret;
    }

    public static List<RecurrenceIntervalOption> getExtendedIntervalOptions(Resources resources) {
        List<RecurrenceIntervalOption> ret = new ArrayList<RecurrenceUtils.RecurrenceIntervalOption>();
        // Intervals 3 through 39 inclusive, 37 options in all.
        for (int i = EXTENDED_INTERVAL_MIN; i < RECURRENCE_INTERVAL_MAX; i++) {
            ret.add(new RecurrenceIntervalOption(resources, i));
        }
        return ret;
    }

    public static List<String> getRecurrenceDayMonthOptions() {
        // "1st" through "31st", then getFancyNumber(-1), which returns "last", for 32 entries in
        // all.
        List<String> ret = getFancyNumberOptions(1, 31);
        ret.add(StringUtils.getFancyNumber(-1));
        return ret;
    }

    public static List<String> getRecurrenceWeekMonthOptions(Resources resources) {
        // "1st" through "5th", the range getWeekOfMonth can return, then the localized label_last
        // string.
        List<String> ret = getFancyNumberOptions(1, 5);
        ret.add(resources.getString(R.string.label_last));
        return ret;
    }

    /**
     * Both bounds are inclusive; begin greater than end gives an empty list.
     */
    public static List<String> getFancyNumberOptions(int begin, int end) {
        List<String> ret = new ArrayList<String>();
        for (int i = begin; i <= end; i++) {
            ret.add(StringUtils.getFancyNumber(i));
        }
        return ret;
    }

    public static List<String> getRecurrenceDayWeekOptions() {
        List<String> ret = new ArrayList<String>();
        DateFormatSymbols dfs = new DateFormatSymbols();
        // The array is indexed by the Calendar day constants, SUNDAY = 1 through SATURDAY = 7, and
        // slot 0 is empty.
        String[] weekdays = dfs.getWeekdays();
        Calendar calendar = Calendar.getInstance();
        int firstDayOfWeek = calendar.getFirstDayOfWeek();
        // Rotates the list so it starts at the locale's first day: with MONDAY (2) this adds
        // indices 2 to 7 (Monday to Saturday), then the second loop skips empty slot 0 and adds
        // index 1 (Sunday).
        for (int i = firstDayOfWeek; i < weekdays.length; i++) {
            ret.add(weekdays[i]);
        }
        for (int i = 0; i < firstDayOfWeek; i++) {
            if (weekdays[i].length() > 0) {
                ret.add(weekdays[i]);
            }
        }
        return ret;
    }

    public static List<String> getRecurrenceShortWeekdays() {
        List<String> ret = new ArrayList<String>();
        DateFormatSymbols dfs = new DateFormatSymbols();
        // Same rotation as getRecurrenceDayWeekOptions, but with abbreviated names.
        String[] weekdays = dfs.getShortWeekdays();
        Calendar calendar = Calendar.getInstance();
        int firstDayOfWeek = calendar.getFirstDayOfWeek();
        for (int i = firstDayOfWeek; i < weekdays.length; i++) {
            ret.add(weekdays[i]);
        }
        for (int i = 0; i < firstDayOfWeek; i++) {
            if (weekdays[i].length() > 0) {
                ret.add(weekdays[i]);
            }
        }
        return ret;
    }

    public static List<String> getRecurrenceMonthOptions() {
        List<String> ret = new ArrayList<String>();
        DateFormatSymbols dfs = new DateFormatSymbols();
        // getMonths can hold a 13th, empty entry; the filter drops it, leaving 12 names for a
        // Gregorian calendar.
        String[] months = dfs.getMonths();
        for (String month : months) {
            if (month != null && month.length() > 0) {
                ret.add(month);
            }
        }
        return ret;
    }

    public static boolean matchesWeekdays(String[] byDay) {
        // An array with the same days in another order, or with fewer or extra days, returns
        // false.
        return byDay != null && Arrays.equals(byDay, WEEKDAYS);
    }

    /**
     * Holds one date; subclasses supply the JSON frequency name, the labels, which recurrence
     * fields they fill and how they match.
     */
    public static abstract class RecurrenceFrequencyOption {
        private Date mDate;

        protected RecurrenceFrequencyOption(Date date) {
            setDate(date);
        }

        public abstract String getJSONFrequency();

        /**
         * showOn, showIn and showThe default to false; each subclass returns true for the ones it
         * needs.
         */
        public boolean showOn() {
            return false;
        }

        public boolean showIn() {
            return false;
        }

        public boolean showThe() {
            return false;
        }

        /**
         * All three fields are cleared first, so switching to another option leaves no values from
         * the previous rule; calling updateAppointmentByFields before the clearing would erase
         * what it set.
         */
        public void updateAppointment(AppointmentDetails appt) {
            appt.setRecurrenceFrequency(getJSONFrequency());
            appt.setRecurrenceByMonth(null);
            appt.setRecurrenceByMonthDay(null);
            appt.setRecurrenceByDay(null);
            updateAppointmentByFields(appt);
        }

        protected abstract void updateAppointmentByFields(AppointmentDetails appt);

        public abstract String repeatsEvery();

        public abstract String repeatsEveryVerbose();

        public abstract boolean matches(AppointmentDetails appt);

        @Override
        public String toString() {
            // The text of an option is its verbose label, for example "month (on the 15th)".
            return repeatsEveryVerbose();
        }

        public boolean matchesFrequency(AppointmentDetails appt) {
            String frequency = appt.getRecurrenceFrequency();
            // An appointment with a null frequency never matches.
            return frequency != null && frequency.equals(getJSONFrequency());
        }

        public void setDate(Date date) {
            mDate = date;
        }

        protected String getDayOfWeekStr() {
            // Full weekday name in the default locale, from the shared formatter.
            return sDwf.format(mDate);
        }

        /**
         * First two letters of the uppercased English full name, e.g. "Tuesday" becomes "TU", the same
         * form as the codes in WEEKDAYS.
         */
        protected String getDayOfWeekAbbr() {
            String day = new SimpleDateFormat("EEEE", Locale.US).format(mDate);
            return day.toUpperCase(Locale.US).substring(0, 2);
        }

        protected String getMonthStr() {
            return sDmf.format(mDate);
        }

        protected int getMonth() {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(mDate);
            // Calendar.MONTH counts from zero, so March is 2 and is returned as 3; the range is 1
            // to 12, the form written to byMonth.
            return calendar.get(Calendar.MONTH) + 1;
        }

        protected String getDayOfMonthStr() {
            return StringUtils.getFancyNumber(getDayOfMonth());
        }

        protected int getDayOfMonth() {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(mDate);
            return calendar.get(Calendar.DAY_OF_MONTH);
        }

        protected String getWeekOfMonthStr() {
            return StringUtils.getFancyNumber(getWeekOfMonth());
        }

        // Which occurrence of its weekday within the month this date is (days 1-7 are the 1st).
        protected int getWeekOfMonth() {
            int day = getDayOfMonth();
            // Day 15 gives 14 / 7 + 1 = 3; days 29 to 31 give 5, so the range is 1 to 5.
            return (day - 1) / 7 + 1;
        }
    }

    public static class RecurrenceIntervalOption {
        private Resources mResources;
        private int mInterval;

        /**
         * Private, so only the two factory methods create instances and the interval is always -1,
         * 1, 2 or 3 to 39.
         */
        private RecurrenceIntervalOption(Resources resources, int interval) {
            mResources = resources;
            mInterval = interval;
        }

        public int getInterval() {
            return mInterval;
        }

        @Override
        public String toString() {
            String ret = null;

            // Interval 3, for example, gives the label_every string followed by " 3rd".
            switch (mInterval) {
            case -1:
                ret = mResources.getString(R.string.label_every_number);
                break;
            case 1:
                ret = mResources.getString(R.string.label_every);
                break;
            case 2:
                ret = mResources.getString(R.string.label_every_other);
                break;
            default:
                ret = mResources.getString(R.string.label_every) + " " + getFancyNumber();
            }

            return ret;
        }

        public String getFancyNumber() {
            return StringUtils.getFancyNumber(mInterval);
        }
    }

    private static class DailyFrequencyOption extends RecurrenceFrequencyOption {
        private static final String JSON_FREQUENCY_DAILY = "Daily";

        private DailyFrequencyOption(Date date) {
            super(date);
        }

        @Override
        public String getJSONFrequency() {
            return JSON_FREQUENCY_DAILY;
        }

        @Override
        public String repeatsEvery() {
            return repeatsEveryVerbose();
        }

        /**
         * Daily needs no extra fields, so all three stay null after the clearing in
         * updateAppointment.
         */
        @Override
        public void updateAppointmentByFields(AppointmentDetails appt) {
            // Nothing to be done.
        }

        @Override
        public String repeatsEveryVerbose() {
            return "day";
        }

        @Override
        public boolean matches(AppointmentDetails appt) {
            return matchesFrequency(appt);
        }
    }

    /**
     * Both weekly subclasses share the "Weekly" frequency and narrow matches by the byDay field.
     */
    private static abstract class WeeklyFrequencyOption extends RecurrenceFrequencyOption {
        private static final String JSON_FREQUENCY_WEEKLY = "Weekly";

        protected WeeklyFrequencyOption(Date date) {
            super(date);
        }

        @Override
        public String getJSONFrequency() {
            return JSON_FREQUENCY_WEEKLY;
        }

        @Override
        public boolean matches(AppointmentDetails appt) {
            return matchesFrequency(appt);
        }
    }

    private static class WeeklyDayFrequencyOption extends WeeklyFrequencyOption {

        private WeeklyDayFrequencyOption(Date date) {
            super(date);
        }

        @Override
        public String repeatsEveryVerbose() {
            return "week (on " + getDayOfWeekStr() + ")";
        }

        @Override
        public String repeatsEvery() {
            return "week";
        }

        @Override
        public boolean showOn() {
            return true;
        }

        @Override
        public boolean matches(AppointmentDetails appt) {
            // Matches when byDay is anything but the exact weekday set, including null, so this
            // option and WeekdayFrequencyOption never match the same appointment.
            return matchesFrequency(appt)
                    && !matchesWeekdays(appt.getRecurrenceByDay());
        }

        @Override
        public void updateAppointmentByFields(AppointmentDetails appt) {
            // One code for the date's weekday, for example {"TU"} for a Tuesday.
            String[] byDay = new String[] {
                getDayOfWeekAbbr()
            };
            appt.setRecurrenceByDay(byDay);
        }
    }

    private static class WeekdayFrequencyOption extends WeeklyFrequencyOption {

        private WeekdayFrequencyOption(Date date) {
            super(date);
        }

        @Override
        public String repeatsEveryVerbose() {
            return "weekday";
        }

        @Override
        public String repeatsEvery() {
            return "weekday";
        }

        @Override
        public boolean matches(AppointmentDetails appt) {
            return matchesFrequency(appt)
                    && matchesWeekdays(appt.getRecurrenceByDay());
        }

        @Override
        public void updateAppointmentByFields(AppointmentDetails appt) {
            // Writes the MO-FR codes, so matchesWeekdays is true for the result.
            appt.setRecurrenceByDay(WEEKDAYS);
        }
    }

    /**
     * Both monthly subclasses share the "Monthly" frequency and the short label "month".
     */
    private static abstract class MonthlyFrequencyOption extends RecurrenceFrequencyOption {
        private static final String JSON_FREQUENCY_MONTHLY = "Monthly";

        private MonthlyFrequencyOption(Date date) {
            super(date);
        }

        @Override
        public String getJSONFrequency() {
            return JSON_FREQUENCY_MONTHLY;
        }

        @Override
        public String repeatsEvery() {
            return "month";
        }
    }

    private static class DateMonthlyFrequencyOption extends MonthlyFrequencyOption {

        private DateMonthlyFrequencyOption(Date date) {
            super(date);
        }

        @Override
        public String repeatsEveryVerbose() {
            return "month (on the " + getDayOfMonthStr() + ")";
        }

        @Override
        public boolean showOn() {
            return true;
        }

        @Override
        public boolean showThe() {
            return true;
        }

        @Override
        public boolean matches(AppointmentDetails appt) {
            int[] byMonthDay = appt.getRecurrenceByMonthDay();
            // Needs any non-empty byMonthDay; the values are not compared with this option's date.
            return byMonthDay != null && byMonthDay.length > 0 && matchesFrequency(appt);
        }

        @Override
        public void updateAppointmentByFields(AppointmentDetails appt) {
            // A date on the 15th gives {15}.
            int[] byMonthDay = new int[] {
                getDayOfMonth()
            };
            appt.setRecurrenceByMonthDay(byMonthDay);
        }

    }

    private static class DayMonthlyFrequencyOption extends MonthlyFrequencyOption {

        private DayMonthlyFrequencyOption(Date date) {
            super(date);
        }

        @Override
        public String repeatsEveryVerbose() {
            return "month (on the " + getWeekOfMonthStr() + " " + getDayOfWeekStr() + ")";
        }

        @Override
        public boolean showOn() {
            return true;
        }

        @Override
        public boolean showThe() {
            return true;
        }

        @Override
        public boolean matches(AppointmentDetails appt) {
            String[] byDay = appt.getRecurrenceByDay();
            // Any non-empty byDay matches, so an appointment that has both byDay and byMonthDay
            // matches both monthly options.
            return byDay != null && byDay.length > 0 && matchesFrequency(appt);
        }

        @Override
        public void updateAppointmentByFields(AppointmentDetails appt) {
            // int plus String concatenates: a Tuesday on day 15 gives "3TU".
            String[] byDay = new String[] {
                    getWeekOfMonth() + getDayOfWeekAbbr()
            };
            appt.setRecurrenceByDay(byDay);
        }

    }

    /**
     * Both yearly subclasses share the "Yearly" frequency and the short label "year".
     */
    private static abstract class YearlyFrequencyOption extends RecurrenceFrequencyOption {
        private static final String JSON_FREQUENCY_YEARLY = "Yearly";

        private YearlyFrequencyOption(Date date) {
            super(date);
        }

        @Override
        public String getJSONFrequency() {
            return JSON_FREQUENCY_YEARLY;
        }

        @Override
        public String repeatsEvery() {
            return "year";
        }
    }

    private static class DateYearlyFrequencyOption extends YearlyFrequencyOption {

        private DateYearlyFrequencyOption(Date date) {
            super(date);
        }

        @Override
        public String repeatsEveryVerbose() {
            return "year (on " + getMonthStr() + " " + getDayOfMonthStr() + ")";
        }

        @Override
        public boolean showOn() {
            return true;
        }

        @Override
        public boolean matches(AppointmentDetails appt) {
            int[] byMonthDay = appt.getRecurrenceByMonthDay();
            int[] byMonth = appt.getRecurrenceByMonth();
            // Needs both byMonthDay and byMonth to be non-empty.
            return byMonthDay != null && byMonthDay.length > 0
                    && byMonth != null && byMonth.length > 0
                            && matchesFrequency(appt);
        }

        @Override
        public void updateAppointmentByFields(AppointmentDetails appt) {
            // March 15 gives byMonthDay {15} and byMonth {3}.
            int[] byMonthDay = new int[] {
                getDayOfMonth()
            };
            int[] byMonth = new int[] {
                getMonth()
            };
            appt.setRecurrenceByMonthDay(byMonthDay);
            appt.setRecurrenceByMonth(byMonth);
        }

    }

    private static class DayYearlyFrequencyOption extends YearlyFrequencyOption {

        private DayYearlyFrequencyOption(Date date) {
            super(date);
        }

        @Override
        public String repeatsEveryVerbose() {
            // For example "year (on the 3rd Tuesday in March)".
            return "year (on the " + getWeekOfMonthStr() + " " + getDayOfWeekStr() + " in " + getMonthStr() + ")";
        }

        @Override
        public boolean showOn() {
            return true;
        }

        @Override
        public boolean showIn() {
            return true;
        }

        @Override
        public boolean showThe() {
            return true;
        }

        @Override
        public boolean matches(AppointmentDetails appt) {
            String[] byDay = appt.getRecurrenceByDay();
            int[] byMonth = appt.getRecurrenceByMonth();
            return byDay != null && byDay.length > 0
                    && byMonth != null && byMonth.length > 0
                            && matchesFrequency(appt);
        }


        @Override
        public void updateAppointmentByFields(AppointmentDetails appt) {
            // The third Tuesday of March gives byDay {"3TU"} and byMonth {3}; byMonthDay stays
            // null from the clearing.
            String[] byDay = new String[] {
                getWeekOfMonth() + getDayOfWeekAbbr()
            };
            appt.setRecurrenceByDay(byDay);
            int[] byMonth = new int[] {
                getMonth()
            };
            appt.setRecurrenceByMonth(byMonth);
        }

    }


}
