/*
 * Exercises reminder and subscription notifications end to end under Robolectric. setUp signs a
 * new account in through Host, starts the home activity and takes the household's first adult as
 * this device's member. Each reminder test first creates appointments with appointment(), then
 * calls notificationsFor(), which makes the app schedule its alarms. alarm() finds a scheduled
 * alarm by its intent action, and reach() moves both clocks past that alarm so Host fires it. The
 * notifications that were posted are then read back from the shadow NotificationManager through
 * notifications() and texts().
 */
package com.cyrazo.android.notificationservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.cyrazo.android.AppTestRunner;
import com.cyrazo.android.CoziAndroid;
import com.cyrazo.android.Host;
import com.cyrazo.android.R;
import com.cyrazo.android.activity.SettingsEditDeviceNotifications;
import com.cyrazo.android.activity.ViewCalendarItem;
import com.cyrazo.android.data.CalendarProvider;
import com.cyrazo.android.data.HouseholdProvider;
import com.cyrazo.android.data.SubscriptionProvider;
import com.cyrazo.android.model.CalendarItem;
import com.cyrazo.android.model.Household;
import com.cyrazo.android.model.HouseholdMember;
import com.cyrazo.android.util.PreferencesUtils;
import com.cyrazo.android.util.PreferencesUtils.CoziPreference;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import stubserver.LocalServer;

/**
 * Reminder and subscription notifications from the program's start against
 * the replacement server, the host playing alarms and the boot broadcast; then the rules they
 * rest on: which reminders are due and for whom, and the last-delivered time.
 * The app reads the wall clock and the alarms the elapsed one: a reminder is made due a few
 * seconds ahead, the test waits for it on the wall clock and moves the elapsed clock to the alarm.
 * Appointments are made before notifications are turned on: the app reloads pending reminders
 * at most every 10 minutes.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class NotificationJobsTest {

    /**
     * The application context, used for the providers, the preferences and the alarm and
     * notification system services.
     */
    private Context app;
    private LocalServer server;
    /**
     * Id of the account that was just signed in; the subscription test passes it to the server to
     * mark the account paid.
     */
    private String accountId;
    /**
     * Controller of the running home activity: its activity is handed to saveDeviceNotifications,
     * and its pause().resume() drives the subscription check.
     */
    private ActivityController<CoziAndroid> home;
    /**
     * The first adult in the household after sign-in; every reminder test turns this device's
     * notifications on for this member.
     */
    private HouseholdMember me;

    @Before
    public void setUp() {
        Host.reset();
        app = RuntimeEnvironment.getApplication();
        server = Host.server();
        server.supportAllVersions();
        // A random 8-character prefix gives each test an email address that no other test uses.
        accountId = Host.signIn("n" + UUID.randomUUID().toString().substring(0, 8) + "@mail.example",
                "secret1", "Smith");
        // setup() takes the home activity through create, start and resume before the household is
        // read.
        home = Robolectric.buildActivity(CoziAndroid.class).setup();
        Host.pump();
        // get(0) needs at least one adult in the list, or it throws.
        me = HouseholdProvider.getInstance(app).getHousehold().getAdults().get(0);
    }

    @Test
    public void reminderShownAtItsTimeAndOpensTheAppointment() throws Exception {
        // soon() lands 2 to 3 seconds ahead, so the reminder is still in the future when the
        // alarms are armed.
        long due = soon();
        // With minutesBefore 30, the appointment starts at due plus 30 minutes, so its one
        // reminder falls exactly at due.
        String id = appointment("Dentist", due, 30);
        Host.pump();
        // Checked while device notifications are still off: in that state no refresh alarm exists.
        assertNull("notifications off: no timer", alarm(CoziNotificationService.ACTION_REFRESH_DATA));
        notificationsFor(me);
        // Turning notifications on must not show the reminder early, since due is still seconds
        // away.
        assertTrue(notifications().isEmpty());
        ScheduledAlarm show = alarm(CoziNotificationService.ACTION_SHOW_NOTIFICATION);
        assertNotNull("an alarm at the reminder", show);

        // reach() waits until 50 ms past due on the wall clock, then fires the show alarm on the
        // elapsed clock.
        reach(due, show);
        List<Notification> shown = notifications();
        assertEquals(1, shown.size());
        Notification n = shown.get(0);
        assertEquals("Reminder: Dentist", shadowOf(n).getContentText().toString());
        // The title carries the appointment's start, not the reminder time: due plus 30 minutes,
        // in M/d h:mm a. For example, a reminder at 9:00 AM gives a title ending 9:30 AM.
        assertEquals(new SimpleDateFormat("M/d h:mm a").format(new Date(due + 30 * 60000L)),
                shadowOf(n).getContentTitle().toString());

        // Sending the content intent starts an activity, which the shadow application records
        // instead of running.
        n.contentIntent.send();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ViewCalendarItem.class.getName(), open.getComponent().getClassName());
        // The extra keyed by CalendarItem's class name carries the id that appointment() returned.
        assertEquals(id, open.getStringExtra(CalendarItem.class.getName()));
        // Building the view screen from that same intent checks that the id resolves to the stored
        // appointment.
        ViewCalendarItem view = Robolectric.buildActivity(ViewCalendarItem.class, open).setup().get();
        assertEquals("Dentist", ((TextView) view.findViewById(R.id.subject)).getText().toString());
    }

    @Test
    public void activatedSubscriptionNotifiesAndOpensHome() throws Exception {
        // Takes the first product offered; the offering must list at least one.
        String product = SubscriptionProvider.getInstance(app).getSubscriptionOffering().getProducts().get(0).getName();
        SubscriptionProvider.getInstance(app).purchaseSubscription(product); // TermsOfUseWebView's confirm
        server.setPaid(accountId, true); // the test's own call: the billing side completes the purchase
        Host.pump();
        home.pause().resume(); // checkSubscription polls the subscription on the server
        Host.pump();

        // Looks up the notification posted under id 1 on the shadow NotificationManager.
        Notification n = shadowOf(notificationManager()).getNotification(1);
        assertNotNull(n);
        assertEquals(app.getString(R.string.notif_subscription_title), shadowOf(n).getContentText().toString());
        // Once the server reports the account paid, the pending-purchase flag is cleared.
        assertFalse(SubscriptionProvider.getInstance(app).isPurchasePending());
        n.contentIntent.send();
        assertEquals(CoziAndroid.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- rules ----

    @Test
    public void dueRemindersOnlyForThisDevicesMember() throws Exception {
        HouseholdProvider hp = HouseholdProvider.getInstance(app);
        Household household = hp.getHousehold();
        // The kid is added as a non-adult member and saved before any appointment names it.
        HouseholdMember kid = household.addOther();
        kid.setName("Kid");
        hp.updateHousehold(household);
        Host.pump();
        long due = soon();
        // Swim class and Parents evening are due at the same moment; they differ only in which
        // member they name.
        appointment("Swim class", due, 15, kid.getId());
        appointment("Parents evening", due, 15, me.getId());
        // This appointment lists no members, and its reminder falls an hour after the other two.
        appointment("Family dinner", due + 60 * 60000L, 15);
        Host.pump();
        notificationsFor(me);
        reach(due, alarm(CoziNotificationService.ACTION_SHOW_NOTIFICATION));

        List<String> texts = texts();
        // Exactly one text is shown: Swim class, which names the kid, is left out.
        assertEquals(1, texts.size());
        assertEquals("Reminder: Parents evening", texts.get(0));
        ScheduledAlarm next = alarm(CoziNotificationService.ACTION_SHOW_NOTIFICATION);
        assertNotNull("the next reminder (an hour on) is armed", next);
        // Family dinner's alarm is 60 minutes after due, so it lies more than 50 minutes ahead of
        // the elapsed clock once due has been reached.
        assertTrue(next.getTriggerAtMs() > SystemClock.elapsedRealtime() + 50 * 60000L);
    }

    @Test
    public void lastDeliveredTimeKeepsOldAndDeliveredRemindersAway() throws Exception {
        // The asserts below show that this past reminder is never delivered.
        appointment("Missed", System.currentTimeMillis() - 5 * 60000L, 10); // due before turning on
        long due = soon();
        appointment("Dentist", due, 30);
        Host.pump();
        notificationsFor(me);
        reach(due, alarm(CoziNotificationService.ACTION_SHOW_NOTIFICATION));
        assertEquals(1, texts().size());
        assertEquals("Reminder: Dentist", texts().get(0));
        // The stored last-delivered time equals the reminder's own time, due, and not the moment
        // the alarm fired.
        assertEquals(due, PreferencesUtils.getLong(app, CoziPreference.NOTIFICATION_SERVICE_LAST_DELIVERY_TIME, 0));

        // a reboot: the receiver starts the timer again; nothing is delivered twice
        notificationManager().cancelAll();
        // Shown notifications were cleared just before this broadcast, so the empty check below
        // sees only what the reboot posts.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Host.pump() returns the intents it handled; their actions show which service jobs ran.
        List<String> handled = actions(Host.pump());
        assertTrue(handled.contains(CoziNotificationService.ACTION_INIT_TIMER)); // shows what is due, too
        assertTrue(notifications().isEmpty());
        assertNotNull("hourly refresh re-armed", alarm(CoziNotificationService.ACTION_REFRESH_DATA));
    }

    @Test
    public void turningNotificationsOffCancelsTheTimers() {
        // Three hours ahead, so both alarms are armed and neither fires during the test.
        appointment("Later", System.currentTimeMillis() + 3 * 60 * 60000L, 30);
        Host.pump();
        notificationsFor(me);
        assertNotNull(alarm(CoziNotificationService.ACTION_REFRESH_DATA));
        assertNotNull(alarm(CoziNotificationService.ACTION_SHOW_NOTIFICATION));

        // Saves notifications off with no member; both alarms must then be gone.
        SettingsEditDeviceNotifications.saveDeviceNotifications(home.get(), false, null);
        Host.pump();
        assertNull(alarm(CoziNotificationService.ACTION_REFRESH_DATA));
        assertNull(alarm(CoziNotificationService.ACTION_SHOW_NOTIFICATION));
    }

    // ---- helpers ----

    /** What the notification settings screen saves: this device shows the member's reminders. */
    private void notificationsFor(HouseholdMember member) {
        // Pumping before returning lets callers look for the newly armed alarms straight away.
        SettingsEditDeviceNotifications.saveDeviceNotifications(home.get(), true, member);
        Host.pump();
    }

    /** A whole wall-clock second, at least 2 s ahead (time enough to reach the alarm first). */
    private static long soon() {
        // Truncates to a whole second, then adds 3 s, so the result is 2 to 3 s ahead. For
        // example, at 10,700 ms it gives 13,000 ms, which is 2.3 s ahead.
        return (System.currentTimeMillis() / 1000 + 3) * 1000;
    }

    /** An appointment (through the app's calendar provider) whose one reminder falls at remindAt. */
    private String appointment(String text, long remindAt, int minutesBefore, String... members) {
        // The start is minutesBefore minutes after remindAt, so a reminder of minutesBefore lands
        // exactly at remindAt; the end is one hour after the start.
        Date start = new Date(remindAt + minutesBefore * 60000L);
        Date end = new Date(start.getTime() + 60 * 60000L);
        StringBuilder who = new StringBuilder();
        // Builds the JSON string list: no members gives [], and ids a and b give "a","b".
        for (String m : members) {
            who.append(who.length() == 0 ? "\"" : ",\"").append(m).append('"');
        }
        // The returned id includes the -a suffix, and tests compare against it as is.
        String id = UUID.randomUUID() + "-a";
        // day, startTime and endTime are formatted in the default time zone, and the item carries
        // exactly one reminder, at minutesBefore.
        CalendarItem item = new CalendarItem("{\"id\":\"" + id + "\",\"itemType\":\"appointment\",\"day\":\""
                + new SimpleDateFormat("yyyy-MM-dd").format(start) + "\",\"startTime\":\""
                + new SimpleDateFormat("H:mm:ss").format(start) + "\",\"endTime\":\""
                + new SimpleDateFormat("H:mm:ss").format(end) + "\",\"dateSpan\":0,\"description\":\"" + text
                + "\",\"householdMembers\":[" + who + "],\"reminders\":[{\"minutesBefore\":" + minutesBefore
                + "}],\"itemDetails\":{}}");
        CalendarProvider.getInstance(app).createCalendarItem(item, CalendarProvider.SelectedCalendarAPI.ALL_ITEMS_API);
        return id;
    }

    /** Waits for the wall clock to pass the reminder, then lets the alarm manager fire the alarm. */
    private static void reach(long wallTime, ScheduledAlarm alarm) throws Exception {
        // The target is 50 ms past wallTime, so the app's wall-clock check finds the reminder due;
        // if that moment has already passed, no sleep happens.
        long wait = wallTime + 50 - System.currentTimeMillis();
        if (wait > 0) {
            Thread.sleep(wait);
        }
        // Advances the main looper's clock by the gap to the alarm's trigger, clamped to 0 when
        // the elapsed clock is already past it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
                Math.max(0, alarm.getTriggerAtMs() - SystemClock.elapsedRealtime())));
        // Host must fire at least one alarm at the new elapsed time, or reach fails.
        assertTrue(Host.fireDueAlarms(SystemClock.elapsedRealtime()) > 0);
        Host.pump();
    }

    private ScheduledAlarm alarm(String action) {
        for (ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Alarms without a PendingIntent are skipped; the first alarm whose saved intent has
            // the action is returned, and null if there is none.
            if (a.operation != null && action.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                return a;
            }
        }
        return null;
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private List<Notification> notifications() {
        // Lists only the notifications currently posted, so cancelAll empties this list.
        return shadowOf(notificationManager()).getAllNotifications();
    }

    /**
     * Collects the content text of each posted notification, in the order notifications() gives
     * them.
     */
    private List<String> texts() {
        List<String> out = new ArrayList<String>();
        for (Notification n : notifications()) {
            out.add(shadowOf(n).getContentText().toString());
        }
        return out;
    }

    /**
     * Maps the handled intents to their actions, for contains checks.
     */
    private static List<String> actions(List<Intent> intents) {
        List<String> out = new ArrayList<String>();
        for (Intent i : intents) {
            out.add(i.getAction());
        }
        return out;
    }
}
