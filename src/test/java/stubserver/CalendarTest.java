package stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Recurrence expansion, batch changes with their extent, due reminders and the sentence parser. */
public class CalendarTest {

    private static LocalServer server;

    @BeforeClass
    public static void up() throws Exception {
        server = LocalServer.start(0);
    }

    @AfterClass
    public static void down() {
        server.stop();
    }

    private static Map<String, Object> appt(String id, String day, Map<String, Object> rule) {
        Map<String, Object> details = Json.obj("location", "");
        if (rule != null) {
            details.put("recurrence", Json.obj("rules", Json.list(rule)));
        }
        return Json.obj("id", id, "itemType", "appointment", "day", day, "startTime", "10:00:00", "endTime", "11:00:00",
            "dateSpan", 0, "description", id, "householdMembers", Json.list(), "itemDetails", details);
    }

    private static Map<String, Object> batch(Client c, String path, Object... changes) throws Exception {
        return c.call("POST", "api/ext/1209/{A}/calendar/" + path, Json.list(changes)).obj();
    }

    private static Map<String, Object> get(Client c, String path) throws Exception {
        return c.call("GET", "api/ext/1209/{A}/calendar/" + path, null).obj();
    }

    @Test
    public void recurrenceRulesMultidayItemsAndBirthdaysExpandIntoEveryDay() throws Exception {
        Client c = Client.signedIn(server, "rules@example.com");
        Map<String, Object> biweekly = Json.obj("frequency", "Weekly", "interval", 2, "byDay", Json.list("MO", "WE"),
            "end", Json.obj("untilDay", "2025-02-04"));
        Map<String, Object> multiday = appt("trip", "2025-01-30", null);
        multiday.put("dateSpan", 2);
        Map<String, Object> birthday = Json.obj("id", "bd", "itemType", "birthday", "day", "1990-03-05", "dateSpan", 1,
            "startTime", "0:00:00", "endTime", "0:00:00", "description", "Ann", "itemDetails", Json.obj("birthYear", 1990));
        Map<String, Object> jan = batch(c, "20250101/31days.json",
            Json.obj("itemType", "appointment", "create", appt("w", "2025-01-06", biweekly)),
            Json.obj("itemType", "appointment", "create", appt("third", "2025-01-21",
                Json.obj("frequency", "Monthly", "interval", 1, "byDay", Json.list("3TU")))),
            Json.obj("itemType", "appointment", "create", appt("last", "2025-01-31",
                Json.obj("frequency", "Monthly", "interval", 1, "byMonthDay", Json.list(-1)))),
            Json.obj("itemType", "appointment", "create", multiday),
            Json.obj("itemType", "birthday", "create", birthday));

        assertEquals(31, Json.map(jan, "days").size());
        assertEquals("2025-02-01", jan.get("endDate"));
        assertEquals(Json.list(), jan.get("rejectedAppointments"));
        assertEquals("w", Client.ids(jan, "2025-01-08"));
        assertEquals("", Client.ids(jan, "2025-01-13"));
        assertEquals("w", Client.ids(jan, "2025-01-20"));
        assertEquals("third", Client.ids(jan, "2025-01-21"));
        assertTrue(Json.map(jan, "items").containsKey("w"));

        Map<String, Object> feb = get(c, "20250201/28days.json");
        assertEquals("w", Client.ids(feb, "2025-02-03"));
        assertEquals("", Client.ids(feb, "2025-02-05"));
        assertEquals("third", Client.ids(feb, "2025-02-18"));
        assertEquals("last", Client.ids(feb, "2025-02-28"));
        Map<String, Object> tripDay = Json.map(Json.arr(Json.map(feb, "days").get("2025-02-01")).get(0));
        assertEquals("2025-01-30", Json.str(Json.map(tripDay, "multiday"), "startDay"));

        Map<String, Object> birthdays = get(c, "appointment/birthday/20920101/366days.json");
        assertEquals("bd", Client.ids(birthdays, "2092-03-05"));
        assertEquals(1, Json.map(birthdays, "items").size());
        assertEquals("bd", Client.ids(get(c, "20250301/31days.json"), "2025-03-05"));
    }

    @Test
    public void batchChangesHonourTheirExtent() throws Exception {
        Client c = Client.signedIn(server, "extent@example.com");
        Map<String, Object> weekly = Json.obj("frequency", "Weekly", "interval", 1, "byDay", Json.list("MO"));
        batch(c, "20250101/31days.json", Json.obj("itemType", "appointment", "create", appt("s", "2025-01-06", weekly)));

        Map<String, Object> moved = appt("s", "2025-01-14", weekly);
        Map<String, Object> later = appt("s", "2025-01-27", weekly);
        later.put("description", "later");
        Map<String, Object> jan = batch(c, "20250101/31days.json",
            Json.obj("itemType", "appointment", "edit", moved, "selectedDay", "2025-01-13", "extent", "day"),
            Json.obj("itemType", "appointment", "edit", later, "selectedDay", "2025-01-27", "extent", "forward"),
            Json.obj("itemType", "appointment", "delete", appt("s", "2025-01-06", weekly), "selectedDay", "2025-01-06",
                "extent", "day"));
        assertEquals("", Client.ids(jan, "2025-01-06"));
        assertEquals("", Client.ids(jan, "2025-01-13"));
        String single = Client.ids(jan, "2025-01-14");
        assertFalse(single.isEmpty() || single.equals("s"));
        assertTrue(Json.map(Json.map(Json.map(jan, "items").get(single)), "itemDetails").get("recurrence") == null);
        assertEquals("s", Client.ids(jan, "2025-01-20"));
        String tail = Client.ids(jan, "2025-01-27");
        assertEquals("later", Json.str(Json.map(Json.map(jan, "items").get(tail)), "description"));
        assertEquals(tail, Client.ids(get(c, "20250201/28days.json"), "2025-02-03"));

        Map<String, Object> allTimes = Json.map(Json.map(jan, "items").get("s"));
        allTimes.put("day", "2025-01-20");
        allTimes.put("startTime", "8:00:00");
        jan = batch(c, "20250101/31days.json",
            Json.obj("itemType", "appointment", "edit", allTimes, "selectedDay", "2025-01-20", "extent", "all"),
            Json.obj("itemType", "appointment", "delete", appt(tail, "2025-02-10", weekly), "selectedDay", "2025-02-10",
                "extent", "forward"),
            Json.obj("itemType", "appointment", "edit", appt("gone", "2025-01-02", null)));
        Map<String, Object> series = Json.map(Json.map(jan, "items").get("s"));
        assertEquals("2025-01-06", series.get("day"));
        assertEquals("8:00:00", series.get("startTime"));
        assertEquals(Json.list("gone"), jan.get("rejectedAppointments"));
        Map<String, Object> feb = get(c, "20250201/28days.json");
        assertEquals(tail, Client.ids(feb, "2025-02-03"));
        assertEquals("", Client.ids(feb, "2025-02-10"));

        batch(c, "20250101/31days.json", Json.obj("itemType", "appointment", "delete", appt("s", "2025-01-20", weekly),
            "selectedDay", "2025-01-20", "extent", "all"));
        assertEquals("", Client.ids(get(c, "20250101/31days.json"), "2025-01-20"));
    }

    @Test
    public void pendingRemindersListWhatIsDueForTheDevicesMember() throws Exception {
        Client c = Client.signedIn(server, "remind@example.com");
        String member = Json.str(Json.map(Json.items(c.call("GET", "api/ext/1009/{A}/household/", null).obj(), "adults").get(0)), "id");
        c.call("POST", "api/ext/1205/{A}/notification/registry/", Json.obj("members", Json.list(
            Json.obj("fakeTransactionIdMemberSettings", "t", "id", member, "deviceId", "dev1", "action", "register"))));

        ZoneId zone = ZoneId.of(Json.str(c.call("GET", "api/ext/1009/{A}/household/", null).obj(), "householdTimezone"));
        LocalDate tomorrow = LocalDate.now(zone).plusDays(1);
        Map<String, Object> mine = appt("mine", tomorrow.toString(), null);
        mine.put("reminders", Json.list(Json.obj("minutesBefore", 15), Json.obj("minutesBefore", 60, "state", "sent")));
        Map<String, Object> theirs = appt("theirs", tomorrow.toString(), null);
        theirs.put("householdMembers", Json.list("someone-else"));
        theirs.put("reminders", Json.list(Json.obj("minutesBefore", 5)));
        batch(c, tomorrow.format(DateTimeFormatter.BASIC_ISO_DATE).substring(0, 6) + "01/28days.json",
            Json.obj("itemType", "appointment", "create", mine), Json.obj("itemType", "appointment", "create", theirs));

        String today = LocalDate.now(ZoneOffset.UTC).format(DateTimeFormatter.BASIC_ISO_DATE);
        Map<String, Object> pending = c.call("GET", "api/ext/1205/{A}/notification/reminders/dev1/" + today + "/14", null).obj();
        List<Object> due = Json.items(pending, "reminders");
        assertEquals(1, due.size());
        Instant event = tomorrow.atTime(10, 0).atZone(zone).toInstant();
        assertEquals(DateTimeFormatter.ISO_INSTANT.format(event.minusSeconds(15 * 60)), Json.str(Json.map(due.get(0)), "utcTime"));
        assertEquals("mine", Json.str(Json.map(due.get(0)), "calendarItemId"));
        assertEquals(0, Json.items(c.call("GET", "api/ext/1205/{A}/notification/reminders/other/" + today + "/14", null).obj(),
            "reminders").size());
    }

    @Test
    public void sentenceParserCreatesTheAppointmentItFindsADateIn() throws Exception {
        Client c = Client.signedIn(server, "parse@example.com");
        Map<String, Object> reply = c.call("POST", "api/ext/1008/{A}/calendar/appointment/parser/", Json.obj(
            "entryString", "Dentist tomorrow at 3:30pm", "selectedDay", "2025-03-01T00:00:00+0000",
            "clientNow", "2025-03-10T09:00:00+0000", "selectedAttendeeId", "00000000-0000-0000-0000-000000000000")).obj();
        assertEquals("2025-03-11 15:30:00", reply.get("ParsedDate"));
        assertEquals(true, reply.get("AppointmentCreated"));
        Map<String, Object> march = get(c, "20250301/31days.json");
        Map<String, Object> item = Json.map(Json.map(march, "items").get(Client.ids(march, "2025-03-11")));
        assertEquals("Dentist", item.get("description"));
        assertEquals("15:30:00", item.get("startTime"));

        reply = c.call("POST", "api/ext/1008/{A}/calendar/appointment/parser/", Json.obj(
            "entryString", "Dinner with Sam 12/25", "selectedDay", "2025-03-01T00:00:00+0000",
            "clientNow", "2025-03-10T09:00:00+0000")).obj();
        assertEquals("2025-12-25 00:00:00", reply.get("ParsedDate"));
        assertEquals("Dinner with Sam", Json.str(Json.map(Json.map(get(c, "20251201/31days.json"), "items").values()
            .iterator().next()), "description"));
        reply = c.call("POST", "api/ext/1008/{A}/calendar/appointment/parser/", Json.obj(
            "entryString", "call the plumber", "selectedDay", "2025-03-01T00:00:00+0000",
            "clientNow", "2025-03-10T09:00:00+0000")).obj();
        assertEquals(false, reply.get("AppointmentCreated"));
    }
}
