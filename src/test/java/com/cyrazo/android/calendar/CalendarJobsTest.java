/*
 * Drives the calendar screens end to end under Robolectric. Each test resets the host and signs in
 * a fresh account. It then seeds data through the app's providers or taps through activities and
 * dialogs, and checks both the views and the JSON the local server holds. Screens are reached by
 * following the intent the current activity started. Every click and layout idles the main looper
 * so posted work runs before the next step. Host.pump follows each change that talks to the
 * server, so requests finish before assertions read server state, and the helpers find rows, texts
 * and popup entries by their visible labels.
 */
package com.cyrazo.android.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cyrazo.android.AppTestRunner;
import com.cyrazo.android.CoziAndroid;
import com.cyrazo.android.Host;
import com.cyrazo.android.R;
import com.cyrazo.android.activity.BirthdaysWizard;
import com.cyrazo.android.activity.EditCalendarItem;
import com.cyrazo.android.activity.NotifyFamily;
import com.cyrazo.android.activity.ViewCalendarItem;
import com.cyrazo.android.activity.ViewCalendarItemList;
import com.cyrazo.android.activity.ViewListItemsToDo;
import com.cyrazo.android.data.CalendarProvider;
import com.cyrazo.android.data.HouseholdProvider;
import com.cyrazo.android.data.ListProvider;
import com.cyrazo.android.model.CalendarItem;
import com.cyrazo.android.model.Household;
import com.cyrazo.android.model.HouseholdMember;
import com.cyrazo.android.model.ToDoList;
import com.cyrazo.android.model.ToDoListItem;
import com.cyrazo.android.util.DateUtils;
import com.cyrazo.android.util.RecurrenceUtils;
import com.cyrazo.android.util.Time;
import com.cyrazo.android.widget.CalendarItemRow;
import com.cyrazo.android.widget.CalendarWeekDayInMonthView;
import com.googlecode.melvono.widgets.DateSlider.DateSlider;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubserver.LocalServer;

/**
 * Calendar jobs from the program's start (CoziAndroid, signed in) against the
 * replacement server.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class CalendarJobsTest {

    /**
     * Application context from Robolectric; every provider lookup in the helpers passes it.
     */
    private Context app;
    /**
     * Server object the tests read directly (calendar, messages) and change directly (paid flag),
     * always keyed by the account id below.
     */
    private LocalServer server;
    /**
     * Account id returned by Host.signIn; each server query and setPaid call uses it, so it must
     * be set before any test body runs.
     */
    private String accountId;
    /**
     * Today plus one day; most seeded items go on this date and are read back from the server on
     * the same date.
     */
    private Date tomorrow;

    /**
     * Runs before each test. Host.reset comes first so no account or data from an earlier test
     * remains. The email gets the first 8 characters of a random UUID, so each run signs in a new
     * account.
     */
    @Before
    public void setUp() {
        Host.reset();
        app = RuntimeEnvironment.getApplication();
        server = Host.server();
        accountId = Host.signIn("c" + UUID.randomUUID().toString().substring(0, 8) + "@mail.example",
                "secret1", "Lopez");
        // Computed after sign-in from DateUtils.getToday, so it is a whole day and compares equal
        // to the dates the app reports for tomorrow.
        tomorrow = DateUtils.getDatePlusDays(DateUtils.getToday(), 1);
    }

    /**
     * Seeds one item with Sam as attendee and one with no attendee. It checks the week list, then
     * the Show filter, then the mini calendar jump, all on the same screen instance.
     */
    @Test
    public void weekViewShowsTheDaysItemsFiltersByMemberAndJumpsToADate() throws Exception {
        // addMember returns the member as reloaded from the provider, so it carries the id the
        // server assigned.
        HouseholdMember sam = addMember("Sam");
        create(newItem("Swim practice", tomorrow, 10, 11, sam));
        create(newItem("Dentist", tomorrow, 14, 15, null));
        ViewCalendarItemList cal = openCalendar();
        // texts keeps only shown TextViews, so an item counts as displayed only when its row is
        // visible; the first assert prints the list on failure.
        List<String> shown = texts(cal.findViewById(R.id.week_list));
        assertTrue(shown.toString(), shown.contains("Swim practice"));
        assertTrue(shown.contains("Dentist"));

        // Show only the adult's items: Sam's swim practice goes, the whole family's dentist stays.
        cal.onShowClick(cal.findViewById(R.id.show));
        // Chooses the first adult in the Show popup by name; popupRow returns the label's parent,
        // so the click reaches the row rather than the bare label.
        click(popupRow(household().getAdults().get(0).getName()));
        shown = texts(cal.findViewById(R.id.week_list));
        assertFalse(shown.contains("Swim practice"));
        assertTrue(shown.contains("Dentist"));

        // Jump: the subtitle opens the mini calendar; next month, then its 10th.
        cal.findViewById(R.id.subtitle_text).performClick();
        View minical = latestPopup().getContentView();
        minical.findViewById(R.id.right_arrow).performClick();
        TextView month = (TextView) minical.findViewById(R.id.month);
        // Expected month is the first of the current month plus one month; only its name in the
        // default-locale MMMM format is checked as a prefix, so the header may go on with a year.
        Date nextMonth = DateUtils.getDatePlusMonths(DateUtils.truncateToMonth(new Date()), 1);
        assertTrue(month.getText().toString().startsWith(new SimpleDateFormat("MMMM").format(nextMonth)));
        // The 10th is nine days after the first of the month, so the active date must be nextMonth
        // plus 9, e.g. the 1st plus 9 days gives the 10th.
        click(findText(minical, "10"));
        assertEquals(DateUtils.getDatePlusDays(nextMonth, 9), cal.getCurrentListView().getActiveDate());
    }

    /**
     * Marks the account paid on the server before the calendar opens, then checks the month view
     * and the long-press zoom.
     */
    @Test
    public void paidMonthViewShowsTheItemsAndZoomsToTwoDays() throws Exception {
        server.setPaid(accountId, true);
        create(newItem("Dentist", tomorrow, 14, 15, null));
        ViewCalendarItemList cal = openCalendar();

        switchView(cal, R.string.set_month_view);
        assertEquals(ViewCalendarItemList.SelectedCalViewEnum.MONTH_CAL_VIEW, cal.getSelectedCalView());
        assertEquals(View.VISIBLE, cal.findViewById(R.id.month_pager).getVisibility());
        // Month cells only exist in the tree after the pager is measured and laid out, so layout
        // must run before monthCell walks the views.
        layout(cal);
        // monthCell compares Date objects exactly, so tomorrow must match the cell's date to the
        // millisecond; it throws when no cell matches.
        CalendarWeekDayInMonthView day = monthCell(cal, tomorrow);
        assertTrue(texts(day).contains("Dentist"));

        // A long press on a day zooms into the two-day view of that day.
        day.performLongClick();
        // A long press sets the view to two days per week and moves the active date to the pressed
        // day.
        assertEquals(2, cal.getDaysInWeek());
        assertEquals(tomorrow, cal.getCurrentListView().getActiveDate());
    }


    /**
     * Builds a new appointment entirely through the form's dialogs, saves it, then checks every
     * field the server stored, including the weekly series.
     */
    @Test
    public void formAddsAnAppointmentWithTimesAttendeesRecurrenceAndAReminder() throws Exception {
        // Kim is added but never ticked, so the attendee dialog holds a member that must not reach
        // the saved item.
        HouseholdMember sam = addMember("Sam");
        addMember("Kim");
        ViewCalendarItemList cal = openCalendar();
        cal.onAddClick(cal.findViewById(R.id.plus_button));
        EditCalendarItem edit = (EditCalendarItem) follow(cal);

        // openDialog asserts the dialog is showing, so a row that opens nothing fails here instead
        // of at a later null view.
        Dialog d = openDialog(edit.findViewById(R.id.view_subject));
        ((TextView) d.findViewById(R.id.edit_subject)).setText("Soccer");
        ((TextView) d.findViewById(R.id.edit_location)).setText("Park");
        // Done closes the subject dialog and keeps both typed fields; cancel is tested separately
        // for birthdays.
        click(d.findViewById(R.id.done));

        // From: the 20th of next month (mini calendar), 10:00 (time picker); to: 11:00.
        Date day = DateUtils.getDatePlusDays(DateUtils.getDatePlusMonths(DateUtils.truncateToMonth(new Date()), 1), 19);
        d = openDialog(edit.findViewById(R.id.from_to_wrapper));
        // The dialog's picker container shows a mini calendar after a date button and a TimePicker
        // after a time button, so its content is looked up again after each button.
        click(d.findViewById(R.id.from_date_button));
        click(d.findViewById(R.id.right_arrow));
        click(findText(d.findViewById(R.id.picker), "20"));
        click(d.findViewById(R.id.from_time_button));
        // The TimePicker is taken as the container's first child; it is fetched afresh for the end
        // time because the container's content is swapped.
        TimePicker picker = (TimePicker) ((ViewGroup) d.findViewById(R.id.picker)).getChildAt(0);
        picker.setHour(10);
        picker.setMinute(0);
        click(d.findViewById(R.id.to_time_button));
        picker = (TimePicker) ((ViewGroup) d.findViewById(R.id.picker)).getChildAt(0);
        picker.setHour(11);
        picker.setMinute(0);
        click(d.findViewById(R.id.done));
        // 10:00 to 11:00 must read 1 hour in the form; trim removes padding around the text.
        assertEquals("1 hour", ((TextView) edit.findViewById(R.id.duration)).getText().toString().trim());

        // Attendees: everyone (the first box) is ticked for a new item; untick it, tick the adult
        // (who has an email for reminders) and Sam.
        HouseholdMember adult = household().getAdults().get(0);
        d = openDialog(edit.findViewById(R.id.attendees_row));
        View boxes = d.findViewById(R.id.attendees_wrapper);
        // The everyone row is found by the household's all-member name, and the click goes to the
        // label's parent row.
        View everyone = (View) findText(boxes, household().getAllHouseholdMember().getName()).getParent();
        // Clicking toggles, so the box is read first; an unconditional click would tick it if the
        // form ever started unticked.
        if (((CheckBox) everyone.findViewById(R.id.attendee)).isChecked()) {
            click(everyone);
        }
        click((View) findText(boxes, adult.getName()).getParent());
        click((View) findText(boxes, sam.getName()).getParent());
        click(d.findViewById(R.id.done));
        // The form's attendees view lists the adult before Sam, and the server ids are checked in
        // the same order below.
        assertEquals(Arrays.asList(adult.getName(), sam.getName()), texts(edit.findViewById(R.id.attendees)));

        d = openDialog(edit.findViewById(R.id.recurrence_wrapper));
        // Ticking Repeats with the dialog's defaults gives the weekly rule on the start weekday
        // asserted later; the starts and ends row appears only once the item repeats.
        click(d.findViewById(R.id.repeats));
        click(d.findViewById(R.id.done));
        assertEquals(View.VISIBLE, edit.findViewById(R.id.starts_ends_wrapper).getVisibility());

        d = openDialog(edit.findViewById(R.id.reminder_wrapper));
        // Done keeps the dialog's default reminder, shown as 1 hour here and stored as 60
        // minutesBefore on the server.
        click(d.findViewById(R.id.done));
        assertEquals("1 hour", ((TextView) edit.findViewById(R.id.view_reminder_1)).getText().toString().trim());

        edit.buttonConfirm(edit.findViewById(R.id.confirm));
        // The reminder prompts for notifications on this device once; not now.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.alert_cancel));
        // A finishing form shows the save went through with no further prompt; the pump then lets
        // the create request reach the server.
        assertTrue(edit.isFinishing());
        Host.pump();

        // serverItem fails with the subject's name when the item is not on that day, rather than
        // returning null.
        JSONObject item = serverItem(day, "Soccer");
        assertEquals(sDay.format(day), item.getString("day"));
        assertEquals("10:00:00", item.getString("startTime"));
        assertEquals("11:00:00", item.getString("endTime"));
        assertEquals(adult.getId(), item.getJSONArray("householdMembers").getString(0));
        assertEquals(sam.getId(), item.getJSONArray("householdMembers").getString(1));
        assertEquals("Park", item.getJSONObject("itemDetails").getString("location"));
        // Reads the first recurrence rule; the frequency and its single byDay code must describe a
        // weekly series on the start day.
        JSONObject rule = item.getJSONObject("itemDetails").getJSONObject("recurrence").getJSONArray("rules").getJSONObject(0);
        assertEquals("Weekly", rule.getString("frequency"));
        // Weekday code: the US short name's first two letters upper-cased, e.g. Thu gives TH,
        // whatever the default locale is.
        assertEquals(new SimpleDateFormat("EE", Locale.US).format(day).substring(0, 2).toUpperCase(),
                rule.getJSONArray("byDay").getString(0));
        assertEquals(60, item.getJSONArray("reminders").getJSONObject(0).getInt("minutesBefore"));
        // The series goes on a week later.
        assertNotNull(serverItemOn(DateUtils.getDatePlusDays(day, 7), "Soccer"));
    }

    /**
     * Starts the form through an ActivityController instead of follow, so recreate can rebuild it
     * as a configuration change would.
     */
    @Test
    public void aTurnedFormStillAsksBeforeDroppingTheEdits() throws Exception {
        ViewCalendarItemList cal = openCalendar();
        cal.onAddClick(cal.findViewById(R.id.plus_button));
        ActivityController<EditCalendarItem> controller = Robolectric.buildActivity(EditCalendarItem.class,
                shadowOf(cal).getNextStartedActivity()).setup();
        Dialog d = openDialog(controller.get().findViewById(R.id.view_subject));
        ((TextView) d.findViewById(R.id.edit_subject)).setText("Soccer");
        click(d.findViewById(R.id.done));
        // Recreate rebuilds the activity; the subject typed before it and the enabled confirm
        // button must survive it.
        controller.recreate();

        EditCalendarItem edit = controller.get();
        assertEquals("Soccer", text(edit, R.id.view_subject));
        assertTrue(edit.findViewById(R.id.confirm).isEnabled());
        // Back with unsaved edits must not finish the form but raise the discard prompt whose
        // title is checked next.
        edit.onBackPressed();
        assertFalse(edit.isFinishing());
        assertEquals(app.getString(R.string.message_discard_appointment_changes),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title)).getText().toString());
    }

    /**
     * Moves a repeating item's start to the 20th of next month and accepts the end date the form
     * then offers. The item must still appear on the start day and a week later.
     */
    @Test
    public void theDefaultEndDateIsNotBeforeAMovedStart() throws Exception {
        EditCalendarItem edit = newRepeatingItem(openCalendar(), "Yoga");

        // Starts the 20th of next month; the end date then offers the item's first day.
        Date day = DateUtils.getDatePlusDays(DateUtils.getDatePlusMonths(DateUtils.truncateToMonth(new Date()), 1), 19);
        Dialog d = openDialog(edit.findViewById(R.id.starts_ends_wrapper));
        click(d.findViewById(R.id.recurrence_start_date_button));
        click(d.findViewById(R.id.right_arrow));
        click(findText(d.findViewById(R.id.picker), "20"));
        // The end-date button is opened and closed with Done without picking a day, so the saved
        // end is the default the form chose.
        click(d.findViewById(R.id.recurrence_end_date_button));
        click(d.findViewById(R.id.done));
        edit.buttonConfirm(edit.findViewById(R.id.confirm));
        Host.pump();

        assertNotNull(serverItemOn(day, "Yoga"));
        assertNotNull(serverItemOn(DateUtils.getDatePlusDays(day, 7), "Yoga"));
    }

    @Test
    public void aWeeklyAppointmentIsAddedWhereWeekdaysHaveOtherNames() throws Exception {
        ViewCalendarItemList cal = openCalendar();
        // The new form starts on the calendar's active day, so this truncated day is where the
        // item and its weekday code are checked.
        Date day = DateUtils.truncateToDay(cal.getCurrentListView().getActiveDate());
        // Loads the shared recurrence formatters in English first, so later tests keep English texts.
        RecurrenceUtils.getRecurrenceFrequencyOptions(day);
        // The default locale is saved so the finally block restores it even if the form throws;
        // later tests depend on the original locale.
        Locale original = Locale.getDefault();
        // No Spanish weekday name starts with the letters of its code, e.g. "martes" for TU.
        Locale.setDefault(new Locale("es", "ES"));
        try {
            EditCalendarItem edit = newRepeatingItem(cal, "Choir");
            edit.buttonConfirm(edit.findViewById(R.id.confirm));
            Host.pump();
        } finally {
            Locale.setDefault(original);
        }

        JSONObject rule = serverItem(day, "Choir").getJSONObject("itemDetails").getJSONObject("recurrence")
                .getJSONArray("rules").getJSONObject(0);
        // Locale.US is passed to toUpperCase so the expected code does not change with the locale
        // set during the test.
        assertEquals(new SimpleDateFormat("EE", Locale.US).format(day).substring(0, 2).toUpperCase(Locale.US),
                rule.getJSONArray("byDay").getString(0));
        // The item a week later proves the server expands the rule it received into a series.
        assertNotNull(serverItemOn(DateUtils.getDatePlusDays(day, 7), "Choir"));
    }

    /**
     * Types a sentence into the entry box and presses add. The app creates the item from the text
     * without the form, moves the calendar to its day and clears the box.
     */
    @Test
    public void aTypedSentenceBecomesAnAppointmentAndTheCalendarGoesToItsDay() throws Exception {
        ViewCalendarItemList cal = openCalendar();
        EditText entry = (EditText) cal.findViewById(R.id.natural_entry);
        entry.setText("Lunch with Ana tomorrow at noon");
        cal.onAddClick(cal.findViewById(R.id.plus_button));
        // The pump lets the create request finish, and layout lets the week list redraw on the new
        // day before its texts are read.
        Host.pump();
        layout(cal);

        JSONObject item = serverItem(tomorrow, "Lunch with Ana");
        assertEquals("12:00:00", item.getString("startTime"));
        // truncateToDay removes the time of day from the active date so it compares equal to
        // tomorrow.
        assertEquals(tomorrow, DateUtils.truncateToDay(cal.getCurrentListView().getActiveDate()));
        assertTrue(texts(cal.findViewById(R.id.week_list)).contains("Lunch with Ana"));
        assertEquals("", entry.getText().toString());
    }

    /**
     * Seeds an item with location, notes and one attendee, taps its row and checks each field on
     * the details screen. It then checks the map intent the location opens.
     */
    @Test
    public void tappingAnItemShowsItsDetails() throws Exception {
        HouseholdMember sam = addMember("Sam");
        CalendarItem seeded = newItem("Piano lesson", tomorrow, 16, 17, sam);
        // Location and notes are set on the item before create, so the server copy and the
        // reloaded list both carry them.
        seeded.getAppointmentDetails().setLocation("12 Oak Street");
        seeded.getAppointmentDetails().setNotes("Bring the music book");
        create(seeded);
        ViewCalendarItemList cal = openCalendar();
        click(row(cal, "Piano lesson"));
        ViewCalendarItem view = (ViewCalendarItem) follow(cal);

        assertEquals("Piano lesson", text(view, R.id.subject));
        assertEquals("12 Oak Street", text(view, R.id.location));
        assertEquals("Bring the music book", text(view, R.id.notes));
        assertEquals(DateUtils.formatDate(tomorrow), text(view, R.id.start_date));
        // The expected time is built from the app's own Time display string, so the check follows
        // the device's time format rather than a fixed text.
        assertEquals(new Time(16, 0).getDisplayString(false), text(view, R.id.start_time));
        assertEquals("1 hour", text(view, R.id.duration).trim());
        assertEquals(Arrays.asList(sam.getName()), texts(view.findViewById(R.id.attendees)));

        // The location opens a map.
        click(view.findViewById(R.id.view_map));
        Intent map = shadowOf(view).getNextStartedActivity();
        // The location goes into the geo URI query with spaces turned into plus signs, e.g. 12 Oak
        // Street becomes 12+Oak+Street.
        assertEquals("geo:0,0?q=12+Oak+Street", map.getDataString());
    }

    @Test
    public void editingOneDayOfARepeatingAppointmentLeavesTheOtherDays() throws Exception {
        // weekly turns the seeded item into a series repeating every week from tomorrow before it
        // is created.
        create(weekly(newItem("Swim", tomorrow, 9, 10, null)));
        ViewCalendarItem view = openItem("Swim");
        view.editAppointment(view.findViewById(R.id.edit));
        EditCalendarItem edit = (EditCalendarItem) follow(view);
        Dialog d = openDialog(edit.findViewById(R.id.view_subject));
        ((TextView) d.findViewById(R.id.edit_subject)).setText("Swim gala");
        click(d.findViewById(R.id.done));
        edit.buttonConfirm(edit.findViewById(R.id.confirm));
        // Only this day, or this day and after?
        click(ShadowDialog.getLatestDialog().findViewById(R.id.alert_ok));
        assertTrue(edit.isFinishing());
        Host.pump();

        // After choosing OK, tomorrow holds only the renamed item, while a week later still has
        // the original subject.
        assertNotNull(serverItemOn(tomorrow, "Swim gala"));
        assertNull(serverItemOn(tomorrow, "Swim"));
        assertNotNull(serverItemOn(DateUtils.getDatePlusDays(tomorrow, 7), "Swim"));
    }

    /**
     * Deletes a one-off item from the long-press quick actions and checks it is gone both from the
     * server and from the shown week.
     */
    @Test
    public void deletingAnAppointmentFromItsQuickActionsTakesItOffTheCalendar() throws Exception {
        create(newItem("Haircut", tomorrow, 11, 12, null));
        ViewCalendarItemList cal = openCalendar();
        row(cal, "Haircut").performLongClick();
        View actions = latestPopup().getContentView();
        // The quick-action popup lists exactly these four labels in this order.
        assertEquals(Arrays.asList(app.getString(R.string.qa_view), app.getString(R.string.qa_notify),
                app.getString(R.string.edit), app.getString(R.string.delete)), texts(actions));
        // The delete label's grandparent is the clickable action entry, so the click goes two
        // levels up from the text.
        click((View) findText(actions, app.getString(R.string.delete)).getParent().getParent());
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The delete-day button is gone for this non-repeating item, leaving only the plain
        // delete.
        assertEquals(View.GONE, confirm.findViewById(R.id.button_delete_day).getVisibility());
        click(confirm.findViewById(R.id.button_delete));
        Host.pump();
        assertNull(serverItemOn(tomorrow, "Haircut"));
        // The week list drops the item without reopening the calendar.
        assertFalse(texts(cal.findViewById(R.id.week_list)).contains("Haircut"));
    }

    /**
     * Shows the birthdays view blocked until the account is paid, then adds, renames and deletes a
     * birthday through the screens.
     */
    @Test
    public void birthdaysAreBehindTheirUpsellThenAddedEditedAndDeleted() throws Exception {
        ViewCalendarItemList cal = openCalendar();
        switchView(cal, R.string.set_birthdays_view);
        // While unpaid, choosing birthdays starts the wizard activity and the selected view stays
        // on week.
        assertEquals(BirthdaysWizard.class.getName(), shadowOf(cal).getNextStartedActivity().getComponent().getClassName());
        assertEquals(ViewCalendarItemList.SelectedCalViewEnum.WEEK_CAL_VIEW, cal.getSelectedCalView());

        // The paid flag changes only on the server, so the household is refreshed and pumped, and
        // onResume lets the calendar read the new state.
        server.setPaid(accountId, true);
        HouseholdProvider.getInstance(app).refresh();
        Host.pump();
        cal.onResume();
        switchView(cal, R.string.set_birthdays_view);
        shadowOf(cal).getNextStartedActivity(); // the first-time birthdays tour
        assertEquals(ViewCalendarItemList.SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW, cal.getSelectedCalView());

        // Add: whose birthday (typed), then the date with the date slider: 3 May 1950.
        cal.onAddClick(cal.findViewById(R.id.plus_button));
        EditCalendarItem edit = (EditCalendarItem) follow(cal);
        Dialog d = openDialog(edit.findViewById(R.id.birthday_brat_wrapper));
        ((TextView) d.findViewById(R.id.view_whose_birthday)).setText("Grandma");
        click(d.findViewById(R.id.done));
        click(edit.findViewById(R.id.view_birthdate));
        // Tapping the birthdate opens a DateSlider, which is the latest dialog.
        DateSlider slider = (DateSlider) ShadowDialog.getLatestDialog();
        Calendar born = Calendar.getInstance();
        // Calendar.set leaves the time of day as it was; only the day is checked, as 1950-05-03 on
        // the server.
        born.set(1950, Calendar.MAY, 3);
        slider.setTime(born, false);
        click(slider.findViewById(R.id.dateSliderOkButton));
        edit.buttonConfirm(edit.findViewById(R.id.confirm));
        Host.pump();
        // The server description is the name followed by 's birthday, while the details keep the
        // bare name.
        JSONObject bday = serverBirthday("Grandma's birthday");
        assertEquals("1950-05-03", bday.getString("day"));
        assertEquals("Grandma", bday.getJSONObject("itemDetails").getString("name"));

        // Edit the name from the birthday's details, then delete it.
        cal.dataUpdated();
        cal.monthNavOnClick(cal.findViewById(R.id.month5));
        ViewCalendarItem view = openItemFrom(cal, "Grandma");
        view.editAppointment(view.findViewById(R.id.edit));
        edit = (EditCalendarItem) follow(view);
        d = openDialog(edit.findViewById(R.id.birthday_brat_wrapper));
        ((TextView) d.findViewById(R.id.view_whose_birthday)).setText("Granny");
        click(d.findViewById(R.id.done));
        edit.buttonConfirm(edit.findViewById(R.id.confirm));
        Host.pump();
        assertNotNull(serverBirthday("Granny's birthday"));

        cal.dataUpdated();
        view = openItemFrom(cal, "Granny");
        // Delete from the details screen asks for confirmation; afterwards no birthday may remain
        // anywhere in the year.
        view.deleteAppointment(view.findViewById(R.id.delete));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.button_delete));
        Host.pump();
        assertEquals(0, birthdays().length());
    }

    /**
     * Confirms one name, then opens the name dialog again, types another and cancels. The saved
     * birthday must keep the first name.
     */
    @Test
    public void aCancelledNameIsNotSavedWithTheBirthday() throws Exception {
        server.setPaid(accountId, true);
        ViewCalendarItemList cal = openCalendar();
        switchView(cal, R.string.set_birthdays_view);
        shadowOf(cal).getNextStartedActivity(); // the first-time birthdays tour
        cal.onAddClick(cal.findViewById(R.id.plus_button));
        EditCalendarItem edit = (EditCalendarItem) follow(cal);
        Dialog d = openDialog(edit.findViewById(R.id.birthday_brat_wrapper));
        ((TextView) d.findViewById(R.id.view_whose_birthday)).setText("Grandma");
        click(d.findViewById(R.id.done));
        d = openDialog(edit.findViewById(R.id.birthday_brat_wrapper));
        ((TextView) d.findViewById(R.id.view_whose_birthday)).setText("Granny");
        // Cancel closes the dialog without taking the second text, unlike the Done used for the
        // first name.
        d.cancel();
        click(edit.findViewById(R.id.view_birthdate));
        DateSlider slider = (DateSlider) ShadowDialog.getLatestDialog();
        Calendar born = Calendar.getInstance();
        born.set(1950, Calendar.MAY, 3);
        slider.setTime(born, false);
        click(slider.findViewById(R.id.dateSliderOkButton));
        edit.buttonConfirm(edit.findViewById(R.id.confirm));
        Host.pump();

        assertEquals("Grandma", serverBirthday("Grandma's birthday").getJSONObject("itemDetails").getString("name"));
    }

    /**
     * Opens the share screen from an item's details, sends the default message and checks the
     * single message the server records.
     */
    @Test
    public void notifyFamilySendsTheArrivalMessage() throws Exception {
        create(newItem("Soccer game", tomorrow, 15, 16, null));
        ViewCalendarItem view = openItem("Soccer game");
        view.notifyFamily(view.findViewById(R.id.notify));
        NotifyFamily notify = (NotifyFamily) follow(view);
        String message = text(notify, R.id.view_message);
        // The default text is the app's string with the item's subject filled in.
        assertEquals(app.getString(R.string.message_notify_family_default_all, "Soccer game"), message);
        notify.buttonShare(notify.findViewById(R.id.send));
        Host.pump();

        // The server returns the account's messages as a JSON array; exactly one must exist, with
        // the same text and the first adult as first recipient.
        JSONArray sent = new JSONArray(server.messages(accountId));
        assertEquals(1, sent.length());
        assertEquals(message, sent.getJSONObject(0).getString("text"));
        assertEquals(household().getAdults().get(0).getId(),
                sent.getJSONObject(0).getJSONArray("recipientIds").getString(0));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Runs on a large landscape screen, where the calendar shows a sidebar holding the first to-do
     * list and its items.
     */
    @Test
    @Config(qualifiers = "w1024dp-h768dp-large-land-mdpi")
    public void aWideCalendarShowsTheFirstToDoListBeside() throws Exception {
        // The list is created and pumped before the item is added, because addListItem takes the
        // list as reloaded from the provider by its id.
        ListProvider<ToDoList, ToDoListItem> todo = ListProvider.getToDoListProvider(app);
        ToDoList chores = todo.createNewList("Chores", household().getAdults().get(0).getId());
        Host.pump();
        todo.addListItem(todo.getList(chores.getId()), "Water the plants", 0);
        Host.pump();
        ViewCalendarItemList cal = openCalendar();
        // Window focus is delivered by hand, then layout runs, before the sidebar's visibility and
        // texts are read.
        cal.onWindowFocusChanged(true);
        layout(cal);

        View sidebar = cal.findViewById(R.id.sidebar_wrap);
        assertEquals(View.VISIBLE, sidebar.getVisibility());
        List<String> shown = texts(sidebar);
        // The sidebar shows the list's name in capitals, so Chores appears as CHORES.
        assertTrue(shown.toString(), shown.contains("CHORES"));
        click(findText(sidebar, "Water the plants"));
        Intent open = shadowOf(cal).getNextStartedActivity();
        assertEquals(ViewListItemsToDo.class.getName(), open.getComponent().getClassName());
        // Tapping the item opens the to-do screen with the list's id and an item id as extras.
        assertEquals(chores.getId(), open.getStringExtra("listId"));
        assertNotNull(open.getStringExtra("itemId"));
    }



    // ---- helpers ----


    private static final SimpleDateFormat sDay = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Opens a new calendar from the start screen each time, then taps the row with the subject.
     */
    private ViewCalendarItem openItem(String subject) {
        return openItemFrom(openCalendar(), subject);
    }

    /**
     * Layout runs first so rows are measured and shown, since row searches only shown text views;
     * the tap then starts the details screen, which is followed.
     */
    private static ViewCalendarItem openItemFrom(ViewCalendarItemList cal, String subject) {
        layout(cal);
        click(row(cal, subject));
        return (ViewCalendarItem) follow(cal);
    }

    /** The item row of the shown list that holds the text. */
    private static View row(ViewCalendarItemList cal, String text) {
        // The search starts at the current list view, and the assert names the missing text before
        // the loop climbs from the label to its enclosing CalendarItemRow.
        View v = findText((View) cal.getCurrentListView(), text);
        assertNotNull(text + " not shown", v);
        while (!(v instanceof CalendarItemRow)) {
            v = (View) v.getParent();
        }
        return v;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps a form row and waits for its edit dialog, which opens after a short scroll. */
    private static Dialog openDialog(View row) {
        // click idles the main looper for one second, which covers the short scroll before the
        // dialog shows.
        click(row);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d;
    }

    /**
     * Builds an appointment in whole hours on the given day; a null member leaves it without
     * attendees.
     */
    private CalendarItem newItem(String subject, Date day, int fromHour, int toHour, HouseholdMember who) {
        CalendarItem item = new CalendarItem(day, CalendarItem.CalendarItemType.CALENDAR_TYPE_APPOINTMENT);
        item.setDescription(subject);
        item.setStartTime(new Time(fromHour, 0));
        item.setEndTime(new Time(toHour, 0));
        if (who != null) {
            item.addAttendee(who);
        }
        return item;
    }

    /** Repeats every week on the item's weekday, as the form's Repeats box sets it. */
    private static CalendarItem weekly(CalendarItem item) {
        // Applies the frequency option these tests use for weekly; interval 1 then makes it every
        // week rather than every n weeks.
        RecurrenceUtils.getRecurrenceFrequencyOptions(item.getStartDay()).get(2).updateAppointment(item.getAppointmentDetails());
        item.getAppointmentDetails().setRecurrenceInterval(1);
        return item;
    }

    /** An item put on the server through the app's own calendar provider. */
    private void create(CalendarItem item) {
        // Creates through the app's calendar provider on the all-items calendar, and pumps so the
        // server has the item before any screen opens.
        CalendarProvider.getInstance(app).createCalendarItem(item, CalendarProvider.SelectedCalendarAPI.ALL_ITEMS_API);
        Host.pump();
    }

    /** The server's copy of the item with this subject on that day, or null. */
    private JSONObject serverItemOn(Date day, String subject) throws Exception {
        // Asks the server for one day. The reply maps the date under days to entries holding ids,
        // and items maps each id to the item; the first entry whose description matches is
        // returned.
        JSONObject cal = new JSONObject(server.calendar(accountId, sDay.format(day), 1));
        JSONArray entries = cal.getJSONObject("days").getJSONArray(sDay.format(day));
        for (int i = 0; i < entries.length(); i++) {
            JSONObject item = cal.getJSONObject("items").getJSONObject(entries.getJSONObject(i).getString("id"));
            if (subject.equals(item.optString("description"))) {
                return item;
            }
        }
        return null;
    }

    /**
     * Same lookup as serverItemOn, but a missing item fails the test with its subject.
     */
    private JSONObject serverItem(Date day, String subject) throws Exception {
        JSONObject item = serverItemOn(day, subject);
        assertNotNull(subject + " not on the server", item);
        return item;
    }

    /** The server's birthday items (they come back every year). */
    private JSONArray birthdays() throws Exception {
        // 366 days from 1 January covers the whole year, leap or not. names returns null when
        // there are no items, hence the guard in the loop condition.
        JSONObject cal = new JSONObject(server.calendar(accountId, DateUtils.getThisYear() + "-01-01", 366));
        JSONArray out = new JSONArray();
        JSONArray ids = cal.getJSONObject("items").names();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject item = cal.getJSONObject("items").getJSONObject(ids.getString(i));
            if ("birthday".equals(item.optString("itemType"))) {
                out.put(item);
            }
        }
        return out;
    }

    /**
     * Returns the first birthday with exactly this description, and otherwise fails with every
     * birthday found, to show what was there.
     */
    private JSONObject serverBirthday(String description) throws Exception {
        JSONArray all = birthdays();
        for (int i = 0; i < all.length(); i++) {
            if (description.equals(all.getJSONObject(i).optString("description"))) {
                return all.getJSONObject(i);
            }
        }
        throw new AssertionError(description + " not among " + all);
    }

    /** Opens the new-item form from the calendar, names the item and ticks Repeats. */
    private static EditCalendarItem newRepeatingItem(ViewCalendarItemList cal, String subject) {
        cal.onAddClick(cal.findViewById(R.id.plus_button));
        EditCalendarItem edit = (EditCalendarItem) follow(cal);
        Dialog d = openDialog(edit.findViewById(R.id.view_subject));
        ((TextView) d.findViewById(R.id.edit_subject)).setText(subject);
        click(d.findViewById(R.id.done));
        d = openDialog(edit.findViewById(R.id.recurrence_wrapper));
        click(d.findViewById(R.id.repeats));
        click(d.findViewById(R.id.done));
        return edit;
    }

    /**
     * Builds the start screen and pumps so the signed-in data loads. It passes null to
     * onCalendarClick, follows the screen it started, then pumps and lays it out.
     */
    private ViewCalendarItemList openCalendar() {
        CoziAndroid home = Robolectric.buildActivity(CoziAndroid.class).setup().get();
        Host.pump();
        home.onCalendarClick(null);
        ViewCalendarItemList cal = (ViewCalendarItemList) follow(home);
        Host.pump();
        layout(cal);
        return cal;
    }

    /**
     * Turns the last intent the activity started into a running activity of the same class with
     * the same intent; setup takes it through create, start and resume.
     */
    private static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // Fails when the previous step started no activity, rather than failing later on a null
        // intent.
        assertNotNull("no screen started", next);
        try {
            return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Idles the looper past the posted scrolls and lays the window out again. */
    private static void layout(Activity a) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View decor = a.getWindow().getDecorView();
        int w = a.getResources().getDisplayMetrics().widthPixels;
        int h = a.getResources().getDisplayMetrics().heightPixels;
        decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, w, h);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Fails on a null view so a missing id shows up at the click, then idles a second so posted
     * handlers and dialogs come up.
     */
    private static void click(View v) {
        assertNotNull(v);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static PopupWindow latestPopup() {
        // The latest popup is taken from the application's shadow, so it is the most recent popup
        // shown by any screen.
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("no popup", p);
        return p;
    }

    /** The row of the latest list popup whose label reads text. */
    private static View popupRow(String text) {
        View label = findText(latestPopup().getContentView(), text);
        assertNotNull(text, label);
        return (View) label.getParent();
    }

    /**
     * Opens the view-switch popup and taps the entry whose label is the string resource given.
     */
    private void switchView(ViewCalendarItemList cal, int label) {
        cal.onViewChangeClick(cal.findViewById(R.id.btn_view_switch));
        click(popupRow(app.getString(label)));
    }

    /**
     * Walks the whole month view tree and returns the first day cell whose date equals the one
     * given, or fails naming the date.
     */
    private static CalendarWeekDayInMonthView monthCell(ViewCalendarItemList cal, Date date) {
        List<View> all = new ArrayList<View>();
        collect(cal.getMonthListView(), all);
        for (View v : all) {
            if (v instanceof CalendarWeekDayInMonthView && date.equals(((CalendarWeekDayInMonthView) v).getDate())) {
                return (CalendarWeekDayInMonthView) v;
            }
        }
        throw new AssertionError("no cell for " + date);
    }

    /**
     * Adds v, then its children depth first, so parents come before children in the list.
     */
    static void collect(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** The texts of the visible text views under v. */
    static List<String> texts(View v) {
        List<View> all = new ArrayList<View>();
        collect(v, all);
        List<String> out = new ArrayList<String>();
        for (View t : all) {
            if (t instanceof TextView && t.isShown()) {
                out.add(((TextView) t).getText().toString());
            }
        }
        return out;
    }

    /**
     * Returns the first shown TextView in tree order whose whole text equals the string, or null
     * when none does.
     */
    static TextView findText(View v, String text) {
        List<View> all = new ArrayList<View>();
        collect(v, all);
        for (View t : all) {
            if (t instanceof TextView && t.isShown() && text.equals(((TextView) t).getText().toString())) {
                return (TextView) t;
            }
        }
        return null;
    }

    /**
     * If the provider has no household yet, one pump lets it load; the provider is then asked
     * again.
     */
    private Household household() {
        if (HouseholdProvider.getInstance(app).getHousehold() == null) {
            Host.pump();
        }
        return HouseholdProvider.getInstance(app).getHousehold();
    }

    /** A member added through the household update the settings screens send. */
    private HouseholdMember addMember(String name) {
        Household h = household();
        h.addOther().setName(name);
        HouseholdProvider.getInstance(app).updateHousehold(h);
        Host.pump();
        for (HouseholdMember m : household().getMembers(false)) {
            if (name.equals(m.getName())) {
                return m;
            }
        }
        throw new AssertionError("member not added");
    }

}
