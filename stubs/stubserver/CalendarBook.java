/*
 * Part of the local replacement for the app's backend (stubserver), used for runs and tests.
 * One household's calendar: stores items, expands them into the days of a requested range
 * (multi-day items, recurrence rules as util/RecurrenceUtils writes them, yearly birthdays),
 * applies the app's batch changes with their extent, and computes due reminders.
 */
package stubserver;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class CalendarBook {

    private static final String[] DAY_CODES = {"MO", "TU", "WE", "TH", "FR", "SA", "SU"};
    private static final DateTimeFormatter UTC_TIME =
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);

    private final Map<String, Map<String, Object>> items = new LinkedHashMap<String, Map<String, Object>>();
    /** Occurrences taken out of a series by a "day" extent, per series id. */
    private final Map<String, Set<LocalDate>> skipped = new HashMap<String, Set<LocalDate>>();

    // ---- reading ----

    /** The calendar the app reads, for [start, start + days); only birthdays when asked. */
    Map<String, Object> range(LocalDate start, int days, boolean birthdaysOnly) {
        LocalDate end = start.plusDays(days);
        Map<String, Object> dayMap = new LinkedHashMap<String, Object>();
        for (LocalDate d = start; d.isBefore(end); d = d.plusDays(1)) {
            dayMap.put(d.toString(), new ArrayList<Object>());
        }
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        for (Map<String, Object> item : items.values()) {
            if (birthdaysOnly && !isBirthday(item)) {
                continue;
            }
            int len = length(item);
            for (LocalDate s : occurrences(item, start.minusDays(len - 1), end)) {
                for (int k = 0; k < len; k++) {
                    List<Object> entries = Json.arr(dayMap.get(s.plusDays(k).toString()));
                    if (entries != null) {
                        Map<String, Object> e = Json.obj("id", item.get("id"));
                        if (len > 1) {
                            e.put("multiday", Json.obj("startDay", s.toString()));
                        }
                        entries.add(e);
                    }
                }
                if (!out.containsKey(Json.str(item, "id"))) {
                    out.put(Json.str(item, "id"), Json.copy(item));
                }
            }
        }
        Comparator<Object> byTime = new Comparator<Object>() {
            public int compare(Object a, Object b) {
                return sortKey(Json.str(Json.map(a), "id")).compareTo(sortKey(Json.str(Json.map(b), "id")));
            }
        };
        for (Object entries : dayMap.values()) {
            Collections.sort(Json.arr(entries), byTime);
        }
        return Json.obj("startDate", start.toString(), "endDate", end.toString(), "items", out, "days", dayMap);
    }

    private String sortKey(String id) {
        Map<String, Object> item = items.get(id);
        int start = isAllDay(item) ? -1 : seconds(Json.str(item, "startTime"));
        return String.format("%06d|%s|%s", start + 1, Json.str(item, "description"), id);
    }

    /** Start days of the item's occurrences in [from, to). */
    List<LocalDate> occurrences(Map<String, Object> item, LocalDate from, LocalDate to) {
        List<LocalDate> out = new ArrayList<LocalDate>();
        LocalDate first = day(Json.str(item, "day"));
        if (first == null) {
            return out;
        }
        Set<LocalDate> skip = skipped.get(Json.str(item, "id"));
        List<Object> rules = rules(item);
        for (LocalDate d = from; d.isBefore(to); d = d.plusDays(1)) {
            boolean hit;
            if (isBirthday(item)) {
                hit = d.getMonth() == first.getMonth() && d.getDayOfMonth() == first.getDayOfMonth();
            } else if (rules.isEmpty()) {
                hit = d.equals(first);
            } else {
                hit = false;
                for (Object rule : rules) {
                    hit |= !d.isBefore(first) && matches(Json.map(rule), first, d);
                }
            }
            if (hit && (skip == null || !skip.contains(d))) {
                out.add(d);
            }
        }
        return out;
    }

    /** Does the rule put an occurrence of a series starting on first on day d (d >= first)? */
    static boolean matches(Map<String, Object> rule, LocalDate first, LocalDate d) {
        LocalDate until = day(Json.str(Json.map(rule, "end"), "untilDay"));
        if (until != null && d.isAfter(until)) {
            return false;
        }
        int interval = Math.max(1, Json.num(rule, "interval", 1));
        List<Object> byDay = Json.items(rule, "byDay");
        List<Object> byMonthDay = Json.items(rule, "byMonthDay");
        List<Object> byMonth = Json.items(rule, "byMonth");
        String freq = String.valueOf(Json.str(rule, "frequency"));
        if ("Daily".equals(freq)) {
            return ChronoUnit.DAYS.between(first, d) % interval == 0;
        }
        if ("Weekly".equals(freq)) {
            LocalDate w0 = first.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
            LocalDate w1 = d.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
            if (ChronoUnit.WEEKS.between(w0, w1) % interval != 0) {
                return false;
            }
            return byDay.isEmpty() ? d.getDayOfWeek() == first.getDayOfWeek() : dayMatches(byDay, d);
        }
        if ("Monthly".equals(freq)) {
            long months = ChronoUnit.MONTHS.between(first.withDayOfMonth(1), d.withDayOfMonth(1));
            return months % interval == 0 && inMonthMatches(byDay, byMonthDay, first, d);
        }
        if ("Yearly".equals(freq)) {
            if ((d.getYear() - first.getYear()) % interval != 0) {
                return false;
            }
            boolean month = byMonth.isEmpty() ? d.getMonth() == first.getMonth()
                : byMonth.contains(Long.valueOf(d.getMonthValue()));
            return month && inMonthMatches(byDay, byMonthDay, first, d);
        }
        return false;
    }

    private static boolean inMonthMatches(List<Object> byDay, List<Object> byMonthDay, LocalDate first, LocalDate d) {
        if (!byMonthDay.isEmpty()) {
            for (Object o : byMonthDay) {
                int n = ((Number) o).intValue();
                int want = n > 0 ? n : d.lengthOfMonth() + 1 + n;
                if (d.getDayOfMonth() == want) {
                    return true;
                }
            }
            return false;
        }
        if (!byDay.isEmpty()) {
            return dayMatches(byDay, d);
        }
        return d.getDayOfMonth() == first.getDayOfMonth();
    }

    /** byDay codes: "TU" any Tuesday, "3TU" the third, "-1TU" the last one in the month. */
    private static boolean dayMatches(List<Object> byDay, LocalDate d) {
        for (Object o : byDay) {
            String code = String.valueOf(o).trim().toUpperCase();
            String wd = code.substring(code.length() - 2);
            if (!DAY_CODES[d.getDayOfWeek().getValue() - 1].equals(wd)) {
                continue;
            }
            String nth = code.substring(0, code.length() - 2);
            if (nth.isEmpty() || nth.equals("+")) {
                return true;
            }
            int n = Integer.parseInt(nth.replace("+", ""));
            int fromStart = (d.getDayOfMonth() - 1) / 7 + 1;
            int fromEnd = -((d.lengthOfMonth() - d.getDayOfMonth()) / 7 + 1);
            if (n == fromStart || n == fromEnd) {
                return true;
            }
        }
        return false;
    }

    // ---- reminders ----

    /** Reminders due in [from, to) for a member's items; times are local to zone. */
    List<Object> reminders(String memberId, Instant from, Instant to, ZoneId zone) {
        List<Object> out = new ArrayList<Object>();
        for (Map<String, Object> item : items.values()) {
            List<Object> members = Json.items(item, "householdMembers");
            List<Object> reminders = Json.items(item, "reminders");
            if (reminders.isEmpty() || (!members.isEmpty() && !members.contains(memberId))) {
                continue;
            }
            int most = 0;
            for (Object r : reminders) {
                most = Math.max(most, Json.num(Json.map(r), "minutesBefore", 0));
            }
            LocalDate a = from.atZone(zone).toLocalDate().minusDays(1);
            LocalDate b = to.plusSeconds(most * 60L).atZone(zone).toLocalDate().plusDays(1);
            int startSecs = isAllDay(item) ? 0 : Math.max(0, seconds(Json.str(item, "startTime")));
            for (LocalDate s : occurrences(item, a, b)) {
                Instant event = s.atStartOfDay(zone).plusSeconds(startSecs).toInstant();
                for (Object o : reminders) {
                    Map<String, Object> r = Json.map(o);
                    int before = Json.num(r, "minutesBefore", 0);
                    Instant at = event.minusSeconds(before * 60L);
                    if (r.get("state") == null && !at.isBefore(from) && at.isBefore(to)) {
                        out.add(Json.obj("utcTime", UTC_TIME.format(at), "utcEventTime", UTC_TIME.format(event),
                            "calendarItemId", item.get("id"),
                            "calendarItemReminderId", item.get("id") + "|" + s + "|" + before));
                    }
                }
            }
        }
        Collections.sort(out, new Comparator<Object>() {
            public int compare(Object x, Object y) {
                return Json.str(Json.map(x), "utcTime").compareTo(Json.str(Json.map(y), "utcTime"));
            }
        });
        return out;
    }

    // ---- changes: batch and sentence ----

    /** Applies a batch of {"itemType", "create"|"edit"|"delete", "selectedDay"?, "extent"?}; returns rejected ids. */
    List<Object> apply(List<Object> batch) {
        List<Object> rejected = new ArrayList<Object>();
        for (Object o : batch) {
            Map<String, Object> change = Json.map(o);
            String extent = Json.str(change, "extent");
            LocalDate selected = day(Json.str(change, "selectedDay"));
            Map<String, Object> item;
            boolean ok;
            if ((item = Json.map(change, "create")) != null) {
                ok = valid(item) && (!items.containsKey(Json.str(item, "id")) || edit(item, "all", null));
                if (ok && !items.containsKey(Json.str(item, "id"))) {
                    put(item);
                }
            } else if ((item = Json.map(change, "edit")) != null) {
                ok = valid(item) && edit(item, extent, selected);
            } else if ((item = Json.map(change, "delete")) != null) {
                ok = delete(Json.str(item, "id"), extent, selected);
            } else {
                continue;
            }
            if (!ok) {
                rejected.add(item.get("id"));
            }
        }
        return rejected;
    }

    /** Stores a new item (a batch create or a parsed sentence). */
    void put(Map<String, Object> item) {
        Map<String, Object> copy = Json.copyObj(item);
        if (copy.get("itemType") == null) {
            copy.put("itemType", "appointment");
        }
        store(copy, null);
    }

    private boolean edit(Map<String, Object> item, String extent, LocalDate selected) {
        String id = Json.str(item, "id");
        Map<String, Object> old = items.get(id);
        if (old == null || Json.bool(Json.map(old, "itemDetails"), "readOnly")) {
            return false;
        }
        Map<String, Object> next = Json.copyObj(item);
        LocalDate oldStart = day(Json.str(old, "day"));
        boolean series = !rules(old).isEmpty();
        if (series && selected != null && "day".equals(extent)) {
            skip(id, selected);
            Map<String, Object> details = Json.map(next, "itemDetails");
            if (details != null) {
                details.remove("recurrence");
                details.remove("recurrenceStartDay");
            }
            next.put("id", UUID.randomUUID() + "-a");
            store(next, null);
        } else if (series && selected != null && "forward".equals(extent) && selected.isAfter(oldStart)) {
            endSeries(old, selected.minusDays(1));
            next.put("id", UUID.randomUUID() + "-a");
            store(next, null);
        } else {
            if (series && selected != null && !isBirthday(old)) {
                // The app sends the occurrence it edited; move the series start by the same shift.
                long shift = ChronoUnit.DAYS.between(selected, day(Json.str(next, "day")));
                next.put("day", oldStart.plusDays(shift).toString());
            }
            store(next, old);
        }
        return true;
    }

    private boolean delete(String id, String extent, LocalDate selected) {
        Map<String, Object> old = items.get(id);
        if (old == null) {
            return true;
        }
        if (Json.bool(Json.map(old, "itemDetails"), "readOnly")) {
            return false;
        }
        boolean series = !rules(old).isEmpty();
        if (series && selected != null && "day".equals(extent)) {
            skip(id, selected);
        } else if (series && selected != null && "forward".equals(extent)
            && selected.isAfter(day(Json.str(old, "day")))) {
            endSeries(old, selected.minusDays(1));
        } else {
            items.remove(id);
            skipped.remove(id);
        }
        return true;
    }

    private void skip(String id, LocalDate d) {
        if (!skipped.containsKey(id)) {
            skipped.put(id, new HashSet<LocalDate>());
        }
        skipped.get(id).add(d);
        bump(items.get(id));
    }

    private void endSeries(Map<String, Object> item, LocalDate last) {
        for (Object rule : rules(item)) {
            LocalDate until = day(Json.str(Json.map(Json.map(rule), "end"), "untilDay"));
            if (until == null || until.isAfter(last)) {
                Json.map(rule).put("end", Json.obj("untilDay", last.toString()));
            }
        }
        store(item, item);
    }

    private void bump(Map<String, Object> item) {
        item.put("itemVersion", Json.num(item, "itemVersion", 0) + 1);
    }

    /** Stores the item with the fields the server owns: version, short text, series start, rule text. */
    private void store(Map<String, Object> item, Map<String, Object> old) {
        item.put("itemVersion", old == null ? 1 : Json.num(old, "itemVersion", 0) + 1);
        String text = String.valueOf(item.get("description") == null ? "" : item.get("description"));
        item.put("descriptionShort", text.length() > 40 ? text.substring(0, 40) : text);
        Map<String, Object> details = Json.map(item, "itemDetails");
        if (details == null) {
            item.put("itemDetails", details = Json.obj());
        }
        if (!details.containsKey("readOnly") && !isBirthday(item)) {
            details.put("readOnly", Boolean.FALSE);
        }
        List<Object> rules = rules(item);
        if (!rules.isEmpty() && !isBirthday(item)) {
            details.put("recurrenceStartDay", item.get("day"));
            Map<String, Object> recurrence = Json.map(details, "recurrence");
            recurrence.put("text", Json.list(describe(Json.map(rules.get(0)))));
            String until = Json.str(Json.map(Json.map(rules.get(0)), "end"), "untilDay");
            if (until != null) {
                recurrence.put("endDay", until);
            } else {
                recurrence.remove("endDay");
            }
        }
        items.put(Json.str(item, "id"), item);
    }

    private static final String[] DAY_NAMES =
        {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};

    static String describe(Map<String, Object> rule) {
        int interval = Math.max(1, Json.num(rule, "interval", 1));
        String unit = String.valueOf(Json.str(rule, "frequency")).toLowerCase()
            .replace("daily", "day").replace("ly", "");
        StringBuilder b = new StringBuilder("Every ");
        b.append(interval == 1 ? unit : interval + " " + unit + "s");
        List<Object> byDay = Json.items(rule, "byDay");
        if (!byDay.isEmpty()) {
            StringBuilder days = new StringBuilder();
            for (Object d : byDay) {
                String code = String.valueOf(d);
                String prefix = code.substring(0, code.length() - 2);
                days.append(days.length() > 0 ? ", " : "").append(prefix.isEmpty() ? "" : prefix + " ")
                    .append(DAY_NAMES[Arrays.asList("SU", "MO", "TU", "WE", "TH", "FR", "SA")
                        .indexOf(code.substring(code.length() - 2))]);
            }
            b.append(" on ").append(days);
        }
        List<Object> byMonthDay = Json.items(rule, "byMonthDay");
        if (!byMonthDay.isEmpty()) {
            b.append(" on day ").append(byMonthDay.toString().replaceAll("[\\[\\]]", ""));
        }
        String until = Json.str(Json.map(rule, "end"), "untilDay");
        if (until != null) {
            b.append(" until ").append(until);
        }
        return b.toString();
    }

    // ---- item helpers ----

    private static boolean valid(Map<String, Object> item) {
        return item.get("id") != null && day(Json.str(item, "day")) != null
            && (item.get("startTime") == null || seconds(Json.str(item, "startTime")) >= 0)
            && (item.get("endTime") == null || seconds(Json.str(item, "endTime")) >= 0);
    }

    private static List<Object> rules(Map<String, Object> item) {
        Map<String, Object> recurrence = Json.map(Json.map(item, "itemDetails"), "recurrence");
        List<Object> out = new ArrayList<Object>();
        for (Object rule : Json.items(recurrence, "rules")) {
            if (Json.map(rule) != null && Json.str(Json.map(rule), "frequency") != null) {
                out.add(rule);
            }
        }
        return out;
    }

    static boolean isBirthday(Map<String, Object> item) {
        return "birthday".equals(item.get("itemType"));
    }

    static boolean isAllDay(Map<String, Object> item) {
        return Json.num(item, "dateSpan", 0) >= 1 && seconds(Json.str(item, "startTime")) <= 0
            && seconds(Json.str(item, "endTime")) <= 0;
    }

    /** Days an occurrence covers: dateSpan is days minus one, and an end at midnight ends the day before. */
    static int length(Map<String, Object> item) {
        int span = Math.max(0, Json.num(item, "dateSpan", 0));
        if (span == 0) {
            return 1;
        }
        return seconds(Json.str(item, "endTime")) <= 0 ? span : span + 1;
    }

    /** "H:mm:ss" or "H:mm" to seconds of the day; 0 for null, -1 when unreadable. */
    static int seconds(String time) {
        if (time == null) {
            return 0;
        }
        String[] p = time.trim().split(":");
        try {
            int h = Integer.parseInt(p[0]);
            int m = p.length > 1 ? Integer.parseInt(p[1]) : 0;
            int s = p.length > 2 ? Integer.parseInt(p[2]) : 0;
            return h < 24 && m < 60 && s < 60 ? h * 3600 + m * 60 + s : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static LocalDate day(String s) {
        try {
            return s == null ? null : LocalDate.parse(s.length() > 10 ? s.substring(0, 10) : s);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
