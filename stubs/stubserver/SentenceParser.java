/*
 * Part of the local replacement for the app's backend (stubserver), used for runs and tests.
 * The parser behind the calendar's add-by-sentence call: finds a time ("3pm", "3:30 pm", "15:00",
 * "noon"), a day word (today, tomorrow, [next] weekday names) or a date ("12/25", "12/25/2025",
 * "Dec 25th") in the text the app sends, and leaves the rest as the appointment's description.
 */
package stubserver;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SentenceParser {

    private static final String MONTHS = "jan|feb|mar|apr|may|jun|jul|aug|sep|oct|nov|dec";
    private static final Pattern NUMERIC_DATE =
        Pattern.compile("\\b(?:on\\s+)?(\\d{1,2})/(\\d{1,2})(?:/(\\d{2}|\\d{4}))?\\b");
    private static final Pattern MONTH_DATE = Pattern.compile(
        "\\b(?:on\\s+)?(" + MONTHS + ")[a-z]*\\.?\\s+(\\d{1,2})(?:st|nd|rd|th)?\\b(?:,?\\s+(\\d{4})\\b)?");
    private static final Pattern DAY_WORD = Pattern.compile("\\b(?:on\\s+)?(today|tonight|tomorrow)\\b");
    private static final Pattern WEEKDAY = Pattern.compile(
        "\\b(?:on\\s+)?(next\\s+|this\\s+)?(mon|tue|wed|thu|fri|sat|sun)(?:day|sday|nesday|rsday|urday|rs|s|r)?\\b");
    private static final Pattern CLOCK_12 =
        Pattern.compile("\\b(?:at\\s+|@\\s*)?(\\d{1,2})(?::(\\d{2}))?\\s*(a\\.?m\\.?|p\\.?m\\.?|a|p)(?=\\s|$|[,.;!])");
    private static final Pattern CLOCK_24 = Pattern.compile("\\b(?:at\\s+|@\\s*)?([01]?\\d|2[0-3]):([0-5]\\d)\\b");
    private static final Pattern NAMED_TIME = Pattern.compile("\\b(?:at\\s+)?(noon|midnight)\\b");

    LocalDate date;
    /** Minutes after midnight, or -1 when the text names no time. */
    int minutes = -1;
    String description;

    /** today is the client's current day; the text's day words count from it. */
    SentenceParser(String text, LocalDate today) {
        String rest = " " + text + " ";
        String low = rest.toLowerCase(Locale.US);
        Matcher m;
        if ((m = NUMERIC_DATE.matcher(low)).find()) {
            date = safeDate(today, m.group(3), Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
        } else if ((m = MONTH_DATE.matcher(low)).find()) {
            date = safeDate(today, m.group(3), MONTHS.indexOf(m.group(1)) / 4 + 1, Integer.parseInt(m.group(2)));
        } else if ((m = DAY_WORD.matcher(low)).find()) {
            date = m.group(1).equals("tomorrow") ? today.plusDays(1) : today;
        } else if ((m = WEEKDAY.matcher(low)).find()) {
            DayOfWeek dow = DayOfWeek.values()["montuewedthufrisatsun".indexOf(m.group(2)) / 3];
            date = today.with(TemporalAdjusters.nextOrSame(dow));
            if (m.group(1) != null && m.group(1).startsWith("next")) {
                date = date.plusWeeks(1);
            }
        } else {
            m = null;
        }
        if (m != null && date != null) {
            rest = cut(rest, m);
            low = rest.toLowerCase(Locale.US);
        }
        if ((m = CLOCK_12.matcher(low)).find()) {
            int h = Integer.parseInt(m.group(1));
            int min = m.group(2) == null ? 0 : Integer.parseInt(m.group(2));
            if (h >= 1 && h <= 12 && min < 60) {
                minutes = (h % 12 + (m.group(3).startsWith("p") ? 12 : 0)) * 60 + min;
            }
        } else if ((m = CLOCK_24.matcher(low)).find()) {
            minutes = Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2));
        } else if ((m = NAMED_TIME.matcher(low)).find()) {
            minutes = m.group(1).equals("noon") ? 12 * 60 : 0;
        }
        if (minutes >= 0) {
            rest = cut(rest, m);
        }
        description = rest.replaceAll("\\s+", " ").trim()
            .replaceAll("^(?i)(at|on|@|-|,)\\s+", "").replaceAll("(?i)\\s+(at|on|@|-|,)$", "").trim();
    }

    private static String cut(String s, Matcher m) {
        return s.substring(0, m.start()) + " " + s.substring(m.end());
    }

    /** A date with no year is the next one from today on. */
    private static LocalDate safeDate(LocalDate today, String year, int month, int day) {
        try {
            if (year != null) {
                int y = Integer.parseInt(year);
                return LocalDate.of(y < 100 ? 2000 + y : y, month, day);
            }
            LocalDate d = LocalDate.of(today.getYear(), month, day);
            return d.isBefore(today) ? d.plusYears(1) : d;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
