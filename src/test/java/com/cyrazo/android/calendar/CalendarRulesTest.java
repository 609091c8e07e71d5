/*
 * Robolectric tests for the calendar rules. They cover the recurrence choices built from a start
 * day and the rules each one writes, items that span several days, how far an edit or delete of a
 * weekly item reaches, when an item counts as all-day, and parsing a typed weekday. The
 * server-backed tests sign in a fresh account on Host's LocalServer and create items through the
 * CalendarProvider singleton. They call Host.pump() to let queued work finish, then compare the
 * server's calendar JSON with the provider's cached days. setUp calls Host.reset() before each
 * test.
 */
package com.cyrazo.android.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import com.cyrazo.android.AppTestRunner;
import com.cyrazo.android.Host;
import com.cyrazo.android.R;
import com.cyrazo.android.data.CalendarProvider;
import com.cyrazo.android.data.CalendarProvider.SelectedCalendarAPI;
import com.cyrazo.android.model.AppointmentDetails;
import com.cyrazo.android.model.CalendarItem;
import com.cyrazo.android.util.ActivityUtils;
import com.cyrazo.android.util.DateUtils;
import com.cyrazo.android.util.RecurrenceUtils;
import com.cyrazo.android.util.RecurrenceUtils.RecurrenceFrequencyOption;
import com.cyrazo.android.util.Time;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.LocalServer;

/**
 * The rules the calendar jobs rest on: the recurrence choices and their texts (util/RecurrenceUtils),
 * items that run over several days, how far an edit or delete of a repeating item reaches, and
 * what makes an item all-day.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class CalendarRulesTest {

    /**
     * Day keys in yyyy-MM-dd form, parsed and formatted in the default time zone. It builds the
     * fixed dates, the day arguments to server.calendar and the keys of that reply's "days" map,
     * so all three must agree on this pattern.
     */
    private static final SimpleDateFormat sDay = new SimpleDateFormat("yyyy-MM-dd");

    private Context app;
    private Resources res;

    @Before
    public void setUp() {
        // Reset runs before the application and resources are fetched, so each test reads them
        // after Host is back in its reset state.
        Host.reset();
        app = RuntimeEnvironment.getApplication();
        res = app.getResources();
    }

    /**
     * Gives local midnight of the named day; a malformed string throws ParseException, which is
     * why the callers declare throws Exception.
     */
    private static Date day(String yyyyMMdd) throws Exception {
        return sDay.parse(yyyyMMdd);
    }

    // ---- recurrence choices and texts ----

    @Test
    public void frequencyChoicesReadFromTheStartDayAndEachRuleMatchesBackToItsOwnChoice() throws Exception {
        // Tuesday 15 December 2026 is the third Tuesday of its month.
        Date start = day("2026-12-15");
        // The list order is fixed, and index i here lines up with row i of the rules table below.
        List<RecurrenceFrequencyOption> options = RecurrenceUtils.getRecurrenceFrequencyOptions(start);
        List<String> verbose = new ArrayList<String>();
        List<String> brief = new ArrayList<String>();
        for (RecurrenceFrequencyOption o : options) {
            verbose.add(o.toString());
            // repeatsEvery() gives only the unit, while toString() adds the anchor in parentheses,
            // so two entries can share "month" or "year".
            brief.add(o.repeatsEvery());
        }
        assertEquals(Arrays.asList("day", "weekday", "week (on Tuesday)", "month (on the 15th)",
                "month (on the 3rd Tuesday)", "year (on December 15th)",
                "year (on the 3rd Tuesday in December)"), verbose);
        assertEquals(Arrays.asList("day", "weekday", "week", "month", "month", "year", "year"), brief);

        // Columns are frequency, by-day, by-month-day and by-month. A null cell means str() saw a
        // null or empty array. For example, the third-Tuesday monthly choice writes by-day [3TU]
        // and leaves month day empty.
        String[][] rules = {
            {"Daily", null, null, null},
            {"Weekly", "[MO, TU, WE, TH, FR]", null, null},
            {"Weekly", "[TU]", null, null},
            {"Monthly", null, "[15]", null},
            {"Monthly", "[3TU]", null, null},
            {"Yearly", null, "[15]", "[12]"},
            {"Yearly", "[3TU]", null, "[12]"},
        };
        for (int i = 0; i < options.size(); i++) {
            // A fresh item for each option, so fields written by one choice cannot be seen in the
            // next choice's check.
            AppointmentDetails details = new CalendarItem(start, CalendarItem.CalendarItemType.CALENDAR_TYPE_APPOINTMENT)
                    .getAppointmentDetails();
            options.get(i).updateAppointment(details);
            assertEquals(rules[i][0], details.getRecurrenceFrequency());
            assertEquals(rules[i][1], str(details.getRecurrenceByDay()));
            assertEquals(rules[i][2], str(details.getRecurrenceByMonthDay()));
            assertEquals(rules[i][3], str(details.getRecurrenceByMonth()));
            // The form shows the first choice that matches a rule: always the one that wrote it.
            RecurrenceFrequencyOption first = null;
            for (RecurrenceFrequencyOption o : options) {
                // Scanning in list order matters. For example, a weekly [TU] rule must not be
                // claimed by the earlier weekday choice, and "month (on the 15th)" must not match
                // a [3TU] rule.
                if (o.matches(details)) {
                    first = o;
                    break;
                }
            }
            // The verbose label is the failure message, so a mismatch names the choice it happened
            // on.
            assertSame(verbose.get(i), options.get(i), first);
        }
    }

    /**
     * Null and empty arrays both collapse to null, so the table can use null for either. An int[]
     * needs its own Arrays.toString overload because it is not an Object[].
     */
    private static String str(Object array) {
        if (array == null || java.lang.reflect.Array.getLength(array) == 0) {
            return null;
        }
        return array instanceof int[] ? Arrays.toString((int[]) array) : Arrays.toString((Object[]) array);
    }

    // ---- multi-day items ----

    @Test
    public void anItemOverSeveralDaysIsOnEachDayAllDayBetweenItsEnds() throws Exception {
        LocalServer server = Host.server();
        String account = signIn();
        // fri, sat and sun are the first three days counted from three days after today, whatever
        // their weekdays.
        Date fri = DateUtils.getDatePlusDays(DateUtils.getToday(), 3);
        // A span of 2 with an 8 pm start and a 10 am end runs from fri evening to fri+2 morning:
        // three calendar days, so getEndDay() below is sun.
        CalendarItem trip = item("Camping", fri, new Time(20, 0), new Time(10, 0), 2);
        CalendarProvider provider = CalendarProvider.getInstance(app);
        provider.createCalendarItem(trip, SelectedCalendarAPI.ALL_ITEMS_API);

        Host.pump();
        // The server puts it on all three days, each entry naming the first; the app keeps that.
        JSONObject cal = new JSONObject(server.calendar(account, sDay.format(fri), 4));
        for (int i = 0; i < 3; i++) {
            JSONObject entry = cal.getJSONObject("days").getJSONArray(sDay.format(DateUtils.getDatePlusDays(fri, i))).getJSONObject(0);
            assertEquals(sDay.format(fri), entry.getJSONObject("multiday").getString("startDay"));
        }
        assertEquals(0, cal.getJSONObject("days").getJSONArray(sDay.format(DateUtils.getDatePlusDays(fri, 3))).length());

        Date sat = DateUtils.getDatePlusDays(fri, 1);
        Date sun = DateUtils.getDatePlusDays(fri, 2);
        // The provider reloads from the server here, so the following checks read the server's
        // copies.
        provider.refresh(fri, SelectedCalendarAPI.ALL_ITEMS_API);
        Host.pump();
        assertNotNull(itemOn(provider, trip.getId(), sun));
        CalendarItem onSat = itemOn(provider, trip.getId(), sat);
        // Each day shows a different part of one item: fri shows the start time with no end, sat
        // shows the all-day label, and sun shows only the end time.
        assertEquals("8:00 p", onSat.getStartTimeDisplay(res, fri, false, false));
        assertNull(onSat.getEndTimeDisplay(fri, false, false));
        assertEquals(res.getString(R.string.label_calendar_item_all_day), onSat.getStartTimeDisplay(res, sat, false, false));
        assertNull(onSat.getStartTimeDisplay(res, sun, false, false));
        assertEquals("10:00 a", onSat.getEndTimeDisplay(sun, false, false));
        assertEquals(sun, trip.getEndDay());

        // A delete takes it off every day it covers.
        provider.deleteCalendarItem(onSat, null, SelectedCalendarAPI.ALL_ITEMS_API);
        Host.pump();
        assertEquals(0, new JSONObject(server.calendar(account, sDay.format(fri), 3)).getJSONObject("items").length());
        for (int i = 0; i < 3; i++) {
            assertNull(provider.getDay(DateUtils.getDatePlusDays(fri, i), SelectedCalendarAPI.ALL_ITEMS_API)
                    .getCalendarItemById(trip.getId()));
        }
    }

    // ---- extent of an edit or delete of a repeating item ----

    @Test
    public void deletingFromADayOnTakesThatAndLaterDaysOnlyAndOnlyThisDayTakesOne() throws Exception {
        LocalServer server = Host.server();
        String account = signIn();
        // first is tomorrow, and the later dates fall 7, 14 and 21 days on, on the same weekday as
        // the weekly series.
        Date first = DateUtils.getDatePlusDays(DateUtils.getToday(), 1);
        Date second = DateUtils.getDatePlusDays(first, 7);
        Date third = DateUtils.getDatePlusDays(first, 14);
        Date fourth = DateUtils.getDatePlusDays(first, 21);
        CalendarProvider provider = CalendarProvider.getInstance(app);
        provider.createCalendarItem(weekly(item("Choir", first, new Time(19, 0), new Time(20, 0), 0)),
                SelectedCalendarAPI.ALL_ITEMS_API);
        Host.pump();
        // The id is read back from the provider's first day after the pump, not from the local
        // item.
        String id = provider.getDay(first, SelectedCalendarAPI.ALL_ITEMS_API).getCalendarItems().get(0).getId();

        // A repeating appointment offers "only this day" and "this day and after", not a plain delete.
        Dialog dialog = deleteDialog(itemOn(provider, id, second));
        // The plain delete button is hidden for a repeating appointment.
        assertEquals(View.GONE, dialog.findViewById(R.id.button_delete).getVisibility());
        dialog.findViewById(R.id.button_delete_day).performClick();
        Host.pump();
        // Only the second occurrence is gone; the series stays on the days before and after it.
        assertEquals(Arrays.asList(true, false, true, true), onServer(server, account, id, first, second, third, fourth));

        // itemOn loads fourth's month into the provider, so the check after the forward delete has
        // that day cached to look at.
        assertNotNull(itemOn(provider, id, fourth));
        dialog = deleteDialog(itemOn(provider, id, third));
        // There is no pump before the next two checks, so they see the provider's local state
        // before the server replies.
        dialog.findViewById(R.id.button_delete_forward).performClick();
        // Until the server answers, the later days already hide it; earlier days keep it.
        assertNull(provider.getCalendarItem(id, fourth, SelectedCalendarAPI.ALL_ITEMS_API));
        assertNotNull(provider.getCalendarItem(id, first, SelectedCalendarAPI.ALL_ITEMS_API));
        Host.pump();
        assertEquals(Arrays.asList(true, false, false, false), onServer(server, account, id, first, second, third, fourth));
    }

    @Test
    public void anEditFromADayOnChangesThatAndLaterDaysOnly() throws Exception {
        LocalServer server = Host.server();
        String account = signIn();
        Date first = DateUtils.getDatePlusDays(DateUtils.getToday(), 1);
        Date second = DateUtils.getDatePlusDays(first, 7);
        Date third = DateUtils.getDatePlusDays(first, 14);
        CalendarProvider provider = CalendarProvider.getInstance(app);
        provider.createCalendarItem(weekly(item("Choir", first, new Time(19, 0), new Time(20, 0), 0)),
                SelectedCalendarAPI.ALL_ITEMS_API);
        Host.pump();
        String id = provider.getDay(first, SelectedCalendarAPI.ALL_ITEMS_API).getCalendarItems().get(0).getId();

        // A JSON round trip gives a separate object, so the edit does not touch the provider's
        // cached instance. setSelectedDate marks which occurrence the edit starts from.
        CalendarItem onSecond = new CalendarItem(itemOn(provider, id, second).getJSONString());
        onSecond.setSelectedDate(second);
        onSecond.setDescription("Choir concert season");
        // FORWARD limits the change to the second and later occurrences; the first keeps its old
        // description.
        provider.updateCalendarItem(onSecond, second, CalendarProvider.UpdateExtent.FORWARD, SelectedCalendarAPI.ALL_ITEMS_API);
        Host.pump();
        assertEquals(Arrays.asList("Choir", "Choir concert season", "Choir concert season"),
                subjects(server, account, first, second, third));
    }

    // ---- all-day ----

    @Test
    public void allDayMeansADaySpanWithBothTimesAtMidnight() throws Exception {
        Date d = day("2026-12-15");
        // Three cases are not all-day: ordinary times, both times at midnight with span 0, and
        // span 1 with a 10 am start.
        assertFalse(item("Fair", d, new Time(10, 0), new Time(11, 0), 0).isAllDay());
        assertFalse(item("Fair", d, new Time(0, 0), new Time(0, 0), 0).isAllDay());
        assertFalse(item("Fair", d, new Time(10, 0), new Time(0, 0), 1).isAllDay());
        CalendarItem fair = item("Fair", d, new Time(0, 0), new Time(0, 0), 1);
        assertTrue(fair.isAllDay());
        // A one-day all-day item ends on its own day; two days span to the next.
        assertEquals(d, fair.getEndDay());
        assertEquals(res.getString(R.string.label_calendar_item_all_day), fair.getStartTimeDisplay(res, d, false, false));
        assertNull(fair.getEndTimeDisplay(d, false, false));
        // Here an all-day span of 2 ends on d+1, while the timed span of 2 in the multi-day test
        // ended two days after its start.
        fair.setDateSpan(2);
        assertEquals(DateUtils.getDatePlusDays(d, 1), fair.getEndDay());
    }

    // ---- going to a typed day ----

    @Test
    public void aTypedWeekdayGoesToItsComingDayAlsoWhereWeeksStartOnMonday() throws Exception {
        Locale original = Locale.getDefault();
        // The UK locale starts weeks on Monday. Calendar.getInstance() is called after the change,
        // so today uses that rule too.
        Locale.setDefault(Locale.UK);
        try {
            Calendar today = Calendar.getInstance();
            String[] names = {"sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"};
            for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
                Calendar coming = (Calendar) today.clone();
                // This gives the days until the next such weekday, with today counting as 0. For
                // example, today Thursday (5) and target Monday (2) give (2-5+7)%7 = 4.
                coming.add(Calendar.DATE, (day - today.get(Calendar.DAY_OF_WEEK) + 7) % 7);
                assertEquals(names[day - 1], sDay.format(coming.getTime()),
                        sDay.format(DateUtils.naturalLanguageParse(names[day - 1])));
            }
        } finally {
            // The locale is restored in finally, so a failed assertion does not leave UK in place
            // for later tests.
            Locale.setDefault(original);
        }
    }

    // ---- helpers ----

    private String signIn() {
        // A random 8-character prefix gives each call its own account, so repeated runs do not
        // share calendar data.
        return Host.signIn("r" + UUID.randomUUID().toString().substring(0, 8) + "@mail.example", "secret1", "Rules");
    }

    private static CalendarItem item(String subject, Date day, Time from, Time to, int span) {
        CalendarItem item = new CalendarItem(day, CalendarItem.CalendarItemType.CALENDAR_TYPE_APPOINTMENT);
        item.setDescription(subject);
        item.setDateSpan(span);
        item.setStartTime(from);
        item.setEndTime(to);
        return item;
    }

    private static CalendarItem weekly(CalendarItem item) {
        // Index 2 is "week (on <start weekday>)" in the order checked by the first test. The
        // interval of 1 is set afterwards on the same details.
        RecurrenceUtils.getRecurrenceFrequencyOptions(item.getStartDay()).get(2).updateAppointment(item.getAppointmentDetails());
        item.getAppointmentDetails().setRecurrenceInterval(1);
        return item;
    }

    // The provider loads a month when a day in it is first shown, as a screen showing that day would.
    private static CalendarItem itemOn(CalendarProvider provider, String id, Date day) {
        // The returned day is discarded; the call only starts the month load that the pump
        // completes.
        provider.getDay(day, SelectedCalendarAPI.ALL_ITEMS_API);
        Host.pump();
        return provider.getCalendarItem(id, day, SelectedCalendarAPI.ALL_ITEMS_API);
    }

    private Dialog deleteDialog(CalendarItem item) {
        // The listener does nothing; the tests act only through the dialog's buttons.
        Dialog d = ActivityUtils.getDeleteCalendarItemDialog(app, item, new ActivityUtils.DeleteConfirmationListener() {
            public void deleteConfirmed() {
            }
        }, SelectedCalendarAPI.ALL_ITEMS_API);
        // show() builds the dialog's content, so findViewById can reach its buttons afterwards.
        d.show();
        return d;
    }

    private static List<Boolean> onServer(LocalServer server, String account, String id, Date... days) throws Exception {
        List<Boolean> out = new ArrayList<Boolean>();
        for (Date d : days) {
            // A one-day window for each date; "items" is keyed by item id, so has(id) tells
            // whether that occurrence is on the server that day.
            out.add(new JSONObject(server.calendar(account, sDay.format(d), 1)).getJSONObject("items").has(id));
        }
        return out;
    }

    private static List<String> subjects(LocalServer server, String account, Date... days) throws Exception {
        List<String> out = new ArrayList<String>();
        for (Date d : days) {
            JSONObject cal = new JSONObject(server.calendar(account, sDay.format(d), 1));
            // Takes the first entry of the day, relying on the test having created exactly one
            // item.
            String id = cal.getJSONObject("days").getJSONArray(sDay.format(d)).getJSONObject(0).getString("id");
            out.add(cal.getJSONObject("items").getJSONObject(id).getString("description"));
        }
        return out;
    }
}
