/*
 * Builds the pick lists for a recurrence editor and maps between a chosen recurrence and the rule
 * fields of an AppointmentDetails. getRecurrenceFrequencyOptions turns one date into seven
 * RecurrenceFrequencyOption objects whose labels and rule values all come from that date.
 * updateAppointment writes an option's frequency and BY fields into an appointment, and matches
 * reads an appointment back to tell which option describes it. The interval, day, week and month
 * list builders return display strings: ordinal text from StringUtils.getFancyNumber, resource
 * labels, or names from the default locale's DateFormatSymbols, with -1 standing for a free number
 * or for last.
 */
package com.cyrazo.androidfree.util;

import android.content.res.Resources;

import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.model.AppointmentDetails;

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
     * Exclusive upper bound for the extended intervals, so the largest one offered is 39.
     */
    private static final int RECURRENCE_INTERVAL_MAX = 40;
    /**
     * First interval served by the extended list; the short list takes 1 up to this value minus
     * one, that is 1 and 2.
     */
    private static final int EXTENDED_INTERVAL_MIN = 3;
    /**
     * Monday to Friday as two-letter codes, in this order. matchesWeekdays compares element by
     * element, so the same codes in another order, or with extra days, do not count as weekdays.
     */
    private static final String[] WEEKDAYS = {"MO", "TU", "WE", "TH", "FR"};
    /**
     * No locale is given to these shared formatters, so day and month names follow the default
     * locale. They give full names such as Monday and March, used only in display text.
     */
    private static final SimpleDateFormat sDwf = new SimpleDateFormat("EEEE");
    private static final SimpleDateFormat sDmf = new SimpleDateFormat("MMMM");

    /**
     * Wraps one repeat interval for a picker list, and toString supplies the shown label. An
     * interval of -1 is the entry that stands for a user-chosen number rather than a fixed one.
     */
    public static class RecurrenceIntervalOption {
        private int mInterval;
        private Resources mResources;

        private RecurrenceIntervalOption(final Resources resources, final int interval) {
            mResources = resources;
            mInterval = interval;
        }

        public int getInterval() {
            return mInterval;
        }

        @Override
        public String toString() {
            String string;

            // Example: 1 gives the label_every text, 2 the label_every_other text, and 3 the
            // label_every text followed by a space and 3rd.
            switch (mInterval) {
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

        /**
         * Ordinal text alone, without the every label; for -1 this is last.
         */
        public String getFancyNumber() {
            return StringUtils.getFancyNumber(mInterval);
        }
    }

    /**
     * Builds all seven options from the same date, in this order: daily, weekday, weekly on this
     * day, monthly by date, monthly by weekday, yearly by date, yearly by weekday. Each option
     * reads the date when its text or fields are asked for, not when it is constructed.
     */
    public static List<RecurrenceFrequencyOption> getRecurrenceFrequencyOptions(final Date date) {
        List<RecurrenceFrequencyOption> options = new ArrayList<>();
        options.add(new DailyFrequencyOption(date));
        options.add(new WeekdayFrequencyOption(date));
        options.add(new WeeklyDayFrequencyOption(date));
        options.add(new DateMonthlyFrequencyOption(date));
        options.add(new DayMonthlyFrequencyOption(date));
        options.add(new DateYearlyFrequencyOption(date));
        options.add(new DayYearlyFrequencyOption(date));
        return options;
    }

    /**
     * Returns three entries: intervals 1 and 2, then the -1 entry that opens the extended choice.
     */
    public static List<RecurrenceIntervalOption> getRecurrenceIntervalOptions(final Resources resources) {
        final List<RecurrenceIntervalOption> options = new ArrayList<>();
        for (int i = 1; i < EXTENDED_INTERVAL_MIN; i++) {
            options.add(new RecurrenceIntervalOption(resources, i));
        }
        // "every..number"
        options.add(new RecurrenceIntervalOption(resources, -1));
        return options;
    }

    /**
     * Returns intervals 3 through 39, which is 37 entries, continuing from the short list without
     * overlap.
     */
    public static List<RecurrenceIntervalOption> getExtendedIntervalOptions(final Resources resources) {
        final List<RecurrenceIntervalOption> options = new ArrayList<>();
        for (int i = EXTENDED_INTERVAL_MIN; i < RECURRENCE_INTERVAL_MAX; i++) {
            options.add(new RecurrenceIntervalOption(resources, i));
        }
        return options;
    }

    /**
     * Day-of-month choices 1st to 31st, then last as the 32nd entry via getFancyNumber(-1).
     */
    public static List<String> getRecurrenceDayMonthOptions() {
        final List<String> options = getFancyNumberOptions(1, 31);
        options.add(StringUtils.getFancyNumber(-1));
        return options;
    }

    /**
     * Week-of-month choices 1st to 5th, then the localized label_last string. Five is enough,
     * since getWeekOfMonth gives at most 5 even for day 31: (30 / 7) + 1 = 5.
     */
    public static List<String> getRecurrenceWeekMonthOptions(final Resources resources) {
        final List<String> options = getFancyNumberOptions(1, 5);
        options.add(resources.getString(R.string.label_last));
        return options;
    }

    /**
     * Both bounds are inclusive; a begin greater than end gives an empty list.
     */
    public static List<String> getFancyNumberOptions(final int begin, final int end) {
        final List<String> options = new ArrayList<>();
        for (int i = begin; i <= end; i++) {
            options.add(StringUtils.getFancyNumber(i));
        }
        return options;
    }

    /**
     * Lists full weekday names starting from the locale's first day of the week. DateFormatSymbols
     * arrays are indexed by the Calendar day constants, with an empty slot at 0. The first loop
     * therefore takes firstIndex to the end, and the second wraps round while skipping that empty
     * slot. Example: a first day of Monday (2) gives Monday to Saturday, then Sunday from index 1.
     */
    public static List<String> getRecurrenceDayWeekOptions() {
        final List<String> options = new ArrayList<>();
        final DateFormatSymbols symbols = new DateFormatSymbols();
        final String[] weekdays = symbols.getWeekdays();

        int firstIndex = Calendar.getInstance().getFirstDayOfWeek();
        for (int i = firstIndex; i < weekdays.length; i++) {
            options.add(weekdays[i]);
        }
        for (int i = 0; i < firstIndex; i++) {
            String weekday = weekdays[i];
            if (weekday.length() > 0) {
                options.add(weekday);
            }
        }
        return options;
    }

    /**
     * Same rotation as getRecurrenceDayWeekOptions, using abbreviated names.
     */
    public static List<String> getRecurrenceShortWeekdays() {
        final List<String> options = new ArrayList<>();
        final DateFormatSymbols symbols = new DateFormatSymbols();
        final String[] weekdays = symbols.getShortWeekdays();

        int firstIndex = Calendar.getInstance().getFirstDayOfWeek();
        for (int i = firstIndex; i < weekdays.length; i++) {
            options.add(weekdays[i]);
        }
        for (int i = 0; i < firstIndex; i++) {
            String weekday = weekdays[i];
            if (weekday.length() > 0) {
                options.add(weekday);
            }
        }
        return options;
    }

    /**
     * Month names in calendar order. Empty entries are dropped, since getMonths can return a
     * thirteenth, empty slot for calendars with twelve months.
     */
    public static List<String> getRecurrenceMonthOptions() {
        List<String> options = new ArrayList<>();
        final DateFormatSymbols symbols = new DateFormatSymbols();
        final String[] months = symbols.getMonths();
        for (String month : months) {
            if (month != null && month.length() > 0) {
                options.add(month);
            }
        }
        return options;
    }

    /**
     * True only for an exact, same-order match with WEEKDAYS; null gives false.
     */
    public static boolean matchesWeekdays(final String[] byDay) {
        return byDay != null && Arrays.equals(byDay, WEEKDAYS);
    }

    /**
     * One way an appointment can repeat, tied to a start date. Subclasses supply the frequency
     * string, the text, and which BY fields they set. showOn, showIn and showThe default to false
     * and are switched on per subclass; daily and weekday keep all three off.
     */
    public static abstract class RecurrenceFrequencyOption {
        private Date mDate;

        protected RecurrenceFrequencyOption(final Date date) {
            setDate(date);
        }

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
         * Clears all three BY fields before the subclass sets its own. Switching from, say, yearly
         * by weekday to daily therefore leaves no byDay or byMonth behind. Subclasses override
         * updateAppointmentByFields, not this method.
         */
        public void updateAppointment(final AppointmentDetails appointment) {
            appointment.setRecurrenceFrequency(getJSONFrequency());
            appointment.setRecurrenceByMonth(null);
            appointment.setRecurrenceByMonthDay(null);
            appointment.setRecurrenceByDay(null);
            updateAppointmentByFields(appointment);
        }

        public abstract String getJSONFrequency();

        public abstract String repeatsEvery();

        protected abstract void updateAppointmentByFields(final AppointmentDetails appointment);

        public abstract String repeatsEveryVerbose();

        public abstract boolean matches(final AppointmentDetails appointment);

        @Override
        public String toString() {
            return repeatsEveryVerbose();
        }

        /**
         * Frequency test shared by the subclasses; a null frequency on the appointment never
         * matches.
         */
        public boolean matchesFrequency(final AppointmentDetails appointment) {
            final String frequency = appointment.getRecurrenceFrequency();
            return frequency != null && frequency.equals(getJSONFrequency());
        }

        public void setDate(final Date date) {
            mDate = date;
        }

        protected String getDayOfWeekStr() {
            return sDwf.format(mDate);
        }

        /**
         * Uses Locale.US so the code is MO, TU and so on whatever the device language: Thursday
         * becomes THURSDAY, then TH. These are the same codes that WEEKDAYS holds.
         */
        protected String getDayOfWeekAbbr() {
            final String dayStr = new SimpleDateFormat("EEEE", Locale.US).format(mDate);
            // two-letter upper-case day code, e.g. "MO"
            return dayStr.toUpperCase(Locale.US).substring(0, 2);
        }

        protected String getMonthStr() {
            return sDmf.format(mDate);
        }

        /**
         * Calendar.MONTH counts from 0, so the +1 gives 1 for January through 12 for December, the
         * numbering written into byMonth.
         */
        protected int getMonth() {
            final Calendar cal = Calendar.getInstance();
            cal.setTime(mDate);
            return cal.get(Calendar.MONTH) + 1;
        }

        protected String getDayOfMonthStr() {
            return StringUtils.getFancyNumber(getDayOfMonth());
        }

        protected int getDayOfMonth() {
            final Calendar cal = Calendar.getInstance();
            cal.setTime(mDate);
            return cal.get(Calendar.DAY_OF_MONTH);
        }

        protected String getWeekOfMonthStr() {
            return StringUtils.getFancyNumber(getWeekOfMonth());
        }

        /**
         * Gives the 7-day block of the month that the date falls in, counted from day 1 rather
         * than by calendar weeks. Day 15 gives (14 / 7) + 1 = 3, and day 29 gives 5.
         */
        protected int getWeekOfMonth() {
            int dayOfMonth = getDayOfMonth();
            return ((dayOfMonth - 1) / 7) + 1;
        }
    }

    /**
     * Daily repeats need no BY fields, so matching checks the frequency alone.
     */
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

        @Override
        public void updateAppointmentByFields(final AppointmentDetails appointment) {
            //nothing to do here
        }

        @Override
        public String repeatsEveryVerbose() {
            return "day";
        }

        @Override
        public boolean matches(final AppointmentDetails appointment) {
            return matchesFrequency(appointment);
        }
    }

    /**
     * Shared base for both weekly options; each subclass narrows matches by its byDay.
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
        public boolean matches(final AppointmentDetails appointment) {
            return matchesFrequency(appointment);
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
        public boolean matches(final AppointmentDetails appointment) {
            // Weekly appointments whose byDay is exactly Monday to Friday belong to
            // WeekdayFrequencyOption instead, so the two weekly options never both match.
            return matchesFrequency(appointment) && !matchesWeekdays(appointment.getRecurrenceByDay());
        }

        @Override
        public void updateAppointmentByFields(final AppointmentDetails appointment) {
            // A single day code taken from the date; a Tuesday start gives {TU}.
            final String[] byDay = {getDayOfWeekAbbr()};
            appointment.setRecurrenceByDay(byDay);
        }

        @Override
        public boolean showOn() {
            return true;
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
            return repeatsEveryVerbose();
        }

        @Override
        public boolean matches(final AppointmentDetails appointment) {
            // Recognises the byDay that updateAppointmentByFields below writes.
            return matchesFrequency(appointment) && matchesWeekdays(appointment.getRecurrenceByDay());
        }

        @Override
        public void updateAppointmentByFields(final AppointmentDetails appointment) {
            appointment.setRecurrenceByDay(WEEKDAYS);
        }
    }

    /**
     * The monthly options differ in which field they set: byMonthDay for a fixed date, byDay for
     * an nth weekday.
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
        public boolean matches(final AppointmentDetails appointment) {
            final int[] byMonthDay = appointment.getRecurrenceByMonthDay();
            // Any non-empty byMonthDay counts; the day number itself is not compared with this
            // option's date.
            return byMonthDay != null && byMonthDay.length > 0 && matchesFrequency(appointment);
        }

        @Override
        public void updateAppointmentByFields(final AppointmentDetails appointment) {
            final int[] byMonthDay = {getDayOfMonth()};
            appointment.setRecurrenceByMonthDay(byMonthDay);
        }

        @Override
        public boolean showOn() {
            return true;
        }

        @Override
        public boolean showThe() {
            return true;
        }
    }

    private static class DayMonthlyFrequencyOption extends MonthlyFrequencyOption {

        private DayMonthlyFrequencyOption(Date date) {
            super(date);
        }

        @Override
        public String repeatsEveryVerbose() {
            // Example: Tuesday the 15th gives month (on the 3rd Tuesday), and
            // updateAppointmentByFields writes byDay {3TU}.
            return "month (on the " + getWeekOfMonthStr() + " " + getDayOfWeekStr() + ")";
        }

        @Override
        public boolean matches(final AppointmentDetails appointment) {
            final String[] byDay = appointment.getRecurrenceByDay();
            // Only the presence of byDay is checked. An appointment holding both byDay and
            // byMonthDay therefore matches both monthly options.
            return byDay != null && byDay.length > 0 && matchesFrequency(appointment);
        }

        @Override
        public void updateAppointmentByFields(final AppointmentDetails appointment) {
            final String[] byDay = {getWeekOfMonth() + getDayOfWeekAbbr()}; //E.g. 1MO for first Monday
            appointment.setRecurrenceByDay(byDay);
        }

        @Override
        public boolean showOn() {
            return true;
        }

        @Override
        public boolean showThe() {
            return true;
        }
    }

    /**
     * Each yearly option sets byMonth to the date's month, plus either a month day or an nth
     * weekday.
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
            // Example: 5 March gives year (on March 5th).
            return "year (on " + getMonthStr() + " " + getDayOfMonthStr() + ")";
        }

        @Override
        public boolean matches(final AppointmentDetails appointment) {
            final int[] byMonthDay = appointment.getRecurrenceByMonthDay();
            final int[] byMonth = appointment.getRecurrenceByMonth();
            return byMonthDay != null && byMonthDay.length > 0 &&
                    byMonth != null && byMonth.length > 0 &&
                    matchesFrequency(appointment);
        }

        @Override
        public void updateAppointmentByFields(final AppointmentDetails appointment) {
            // For 5 March this writes byMonthDay {5} and byMonth {3}.
            final int dayOfMonth = getDayOfMonth();
            final int month = getMonth();
            final int[] byMonthDay = {dayOfMonth};
            final int[] byMonth = {month};
            appointment.setRecurrenceByMonthDay(byMonthDay);
            appointment.setRecurrenceByMonth(byMonth);
        }

        @Override
        public boolean showOn() {
            return true;
        }
    }

    private static class DayYearlyFrequencyOption extends YearlyFrequencyOption {

        private DayYearlyFrequencyOption(Date date) {
            super(date);
        }

        @Override
        public String repeatsEveryVerbose() {
            // Example: Tuesday 15 March gives year (on the 3rd Tuesday in March).
            return "year (on the " + getWeekOfMonthStr() + " " + getDayOfWeekStr() + " in " + getMonthStr() + ")";
        }

        @Override
        public boolean matches(final AppointmentDetails appointment) {
            final String[] byDay = appointment.getRecurrenceByDay();
            final int[] byMonth = appointment.getRecurrenceByMonth();
            return byDay != null && byDay.length > 0 &&
                    byMonth != null && byMonth.length > 0 &&
                    matchesFrequency(appointment);
        }

        @Override
        public void updateAppointmentByFields(final AppointmentDetails appointment) {
            final String[] byDay = {getWeekOfMonth() + getDayOfWeekAbbr()}; //E.g. 1MO for first Monday
            // With the March example above, byMonth is {3}, stored alongside byDay {3TU}.
            final int[] byMonth = {getMonth()};
            appointment.setRecurrenceByDay(byDay);
            appointment.setRecurrenceByMonth(byMonth);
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
    }
}
