/*
 * Exercises the settings screens end to end, starting from the launcher activity, against the
 * local server. openSettings() starts the home activity, taps its settings row and builds
 * SettingsMain from the intent that tap started. openMember() and openNotifications() build the
 * child screens the same way and record the started intent in lastStarted. back() later hands that
 * intent, with the child's result code, back to the settings screen, so a child must be opened
 * through one of those two methods before back() is called. Dialog input goes through User and the
 * fillDialog, chooseOption and rowNamed helpers, and refusals are checked with assertAlert. Saved
 * results are read from the server: household JSON through server.household(), and other data
 * through get(), which calls the server's HTTP API with the saved auth token.
 */
package com.cyrazo.android.settings;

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
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import com.cyrazo.android.AppTestRunner;
import com.cyrazo.android.CoziAndroid;
import com.cyrazo.android.Host;
import com.cyrazo.android.R;
import com.cyrazo.android.User;
import com.cyrazo.android.activity.CoziWebView;
import com.cyrazo.android.activity.SettingsEditDeviceNotifications;
import com.cyrazo.android.activity.SettingsEditMember;
import com.cyrazo.android.activity.SettingsMain;
import com.cyrazo.android.util.PreferencesUtils;
import com.cyrazo.android.widget.CoziAlertDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubserver.LocalServer;

/**
 * Settings jobs from the program's start (CoziAndroid, signed in) against the
 * replacement server, then the rules they rest on: member validation and the phone-number and
 * carrier rules.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class SettingsJobsTest {

    private LocalServer server;
    private Context app;
    private String accountId;
    /**
     * Random prefix of the adult's email; the tests also expect it to be the adult's name in lists
     * and messages.
     */
    private String adultName;
    /**
     * Kept by openSettings() so that back() can pause, resume and deliver results to the same
     * settings activity.
     */
    private ActivityController<SettingsMain> settingsScreen;
    /**
     * Intent of the last child screen started for result; back() passes it to receiveResult.
     */
    private Intent lastStarted;

    @Before
    public void setUp() {
        Host.reset();
        app = RuntimeEnvironment.getApplication();
        server = Host.server();
        // A random 8-character prefix gives each test its own account, and it doubles as the
        // email's local part.
        adultName = "s" + UUID.randomUUID().toString().substring(0, 8);
        accountId = Host.signIn(adultName + "@mail.example", "secret1", "Smith");
    }

    // ---- household settings ----

    @Test
    public void editHouseholdNamePostalCodeTimeZoneAndPhoto() throws Exception {
        SettingsMain settings = openSettings();
        // The household name given at sign-in shows on the settings screen.
        assertEquals("Smith", text(settings, R.id.view_name));
        // Confirm starts disabled; the edits below enable it.
        assertFalse(settings.findViewById(R.id.confirm).isEnabled());

        // Name and postal code go into one edit dialog; fillDialog asserts that the dialog closed,
        // meaning both were accepted.
        fillDialog(settings, R.id.view_name, "Jones", "98101");
        chooseOption(settings, R.id.name_time_zone, "Eastern Time");
        assertEquals("Eastern Time", text(settings, R.id.view_time_zone));
        User.pickPhoto(settings);
        assertTrue(settings.findViewById(R.id.confirm).isEnabled());

        settings.findViewById(R.id.confirm).performClick();
        Host.pump();
        // A successful save finishes the settings screen.
        assertTrue(settings.isFinishing());
        String stored = server.household(accountId);
        assertTrue(stored, stored.contains("\"householdName\":\"Jones\""));
        assertTrue(stored, stored.contains("\"householdPostalCode\":\"98101\""));
        // The display name Eastern Time is stored as the zone id America/New_York.
        assertTrue(stored, stored.contains("\"householdTimezone\":\"America/New_York\""));
        // The picked photo is stored as a path containing /photos/.
        assertTrue(stored, stored.contains("/photos/"));
    }

    @Test
    public void learnMoreAndTheLegalLinks() {
        SettingsMain settings = openSettings();
        clickText(settings, app.getString(R.string.label_learn_more));
        // Learn more opens an alert whose title or message holds the time-zone text.
        assertAlert(app.getString(R.string.message_time_zone_learn_more_title));

        TextView terms = (TextView) settings.findViewById(R.id.view_terms);
        // The legal text is a Spanned carrying exactly two clickable spans.
        ClickableSpan[] links = ((Spanned) terms.getText()).getSpans(0, terms.getText().length(), ClickableSpan.class);
        assertEquals(2, links.length);
        // Clicking the first link starts the in-app web view activity.
        links[0].onClick(terms);
        Intent web = shadowOf(settings).getNextStartedActivity();
        assertEquals(CoziWebView.class.getName(), web.getComponent().getClassName());
    }

    @Test
    public void postalCode_aBadCodeKeepsTheDialogOpen() {
        SettingsMain settings = openSettings();
        // The asterisk makes the code invalid: the dialog stays showing, and an alert reports the
        // bad postal code.
        Dialog d = User.typeInEditDialog(settings, R.id.view_name, "Smith", "98*01");
        assertTrue(d.isShowing());
        assertAlert(app.getString(R.string.message_incorrect_postal_code));
    }

    @Test
    public void timeZone_aCancelledPickIsNotSavedByALaterDone() throws Exception {
        SettingsMain settings = openSettings();
        String zone = text(settings, R.id.view_time_zone);
        Dialog d = User.openEditDialog(settings, R.id.name_time_zone);
        rowNamed((ViewGroup) d.findViewById(R.id.edit_dialog_options), "Eastern Time").performClick();
        // Cancelling after picking Eastern Time must drop that pick.
        d.cancel();
        d = User.openEditDialog(settings, R.id.name_time_zone);
        // Done on the reopened dialog, with no new pick, must keep the original zone.
        d.findViewById(R.id.done).performClick();
        // Idling runs the queued main-thread work, so the screen text is updated before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(zone, text(settings, R.id.view_time_zone));
    }

    // ---- household members ----

    @Test
    public void addEditResendAndDeleteAMember() throws Exception {
        SettingsMain settings = openSettings();
        SettingsEditMember member = openMember(settings, app.getString(R.string.label_add_family_member));
        // A member being added has no delete button.
        assertEquals(View.GONE, member.findViewById(R.id.delete).getVisibility());

        fillDialog(member, R.id.view_name, "Tom", "");
        Dialog colors = User.openEditDialog(member, R.id.name_color);
        GridView grid = (GridView) colors.findViewById(R.id.gridview);
        // The colour grid has 16 entries; clicking position 3 is stored as colorIndex 3.
        assertEquals(16, grid.getAdapter().getCount());
        grid.performItemClick(grid.getAdapter().getView(3, null, grid), 3, 3);
        colors.findViewById(R.id.done).performClick();
        fillDialog(member, R.id.view_phone, "(206) 555-0100");
        // This number leaves the carrier row hidden, unlike the 604 number in phoneRules.
        assertEquals(View.GONE, member.findViewById(R.id.carrier).getVisibility());
        member.findViewById(R.id.confirm).performClick();
        Host.pump();
        assertTrue(member.isFinishing());
        String household = server.household(accountId);
        assertTrue(household, household.contains("\"name\":\"Tom\""));
        assertTrue(household, household.contains("\"colorIndex\":3"));
        String tomId = memberId(household, "Tom");
        // Phone settings are kept apart from the household JSON; they must hold both the number
        // and Tom's member id.
        String phones = get("phone/settings");
        assertTrue(phones, phones.contains("\"phone\":\"(206) 555-0100\""));
        assertTrue(phones, phones.contains(tomId));

        // Back in settings, the list shows Tom; his number waits for its reply: resend the text.
        back(member);
        member = openMember(settings, "Tom");
        assertEquals(View.VISIBLE, member.findViewById(R.id.delete).getVisibility());
        // The pending message is formatted with the member's name.
        assertEquals(app.getString(R.string.message_text_sent, "Tom"), text(member, R.id.phone_pending_notification));
        member.findViewById(R.id.resend_text).performClick();
        // Resend must produce an intent with the resend-activation action among those Host.pump()
        // handled.
        assertTrue(handled(Host.pump(), "com.cyrazo.android.actions.RESEND_PHONE_ACTIVATION"));

        fillDialog(member, R.id.view_name, "Thomas", "");
        member.findViewById(R.id.confirm).performClick();
        Host.pump();
        // Renaming updates the same member on the server.
        assertTrue(server.household(accountId).contains("\"name\":\"Thomas\""));

        back(member);
        // After the rename, the row is looked up by the new name.
        member = openMember(settings, "Thomas");
        member.findViewById(R.id.delete).performClick();
        // The deletion goes through only after the confirmation dialog is accepted.
        User.confirmLatestDialog();
        Host.pump();
        assertTrue(member.isFinishing());
        // Deleting removes the member's id from the household JSON.
        assertFalse(server.household(accountId).contains(tomId));
    }

    @Test
    public void memberColour_aCancelledPickIsNotSavedByALaterDone() throws Exception {
        SettingsMain settings = openSettings();
        SettingsEditMember member = openMember(settings, app.getString(R.string.label_add_family_member));
        fillDialog(member, R.id.view_name, "Tom", "");
        Dialog colors = User.openEditDialog(member, R.id.name_color);
        GridView grid = (GridView) colors.findViewById(R.id.gridview);
        grid.performItemClick(grid.getAdapter().getView(3, null, grid), 3, 3);
        colors.findViewById(R.id.done).performClick();
        colors = User.openEditDialog(member, R.id.name_color);
        grid.performItemClick(grid.getAdapter().getView(5, null, grid), 5, 5);
        // Cancelling after the pick at position 5 must discard it, so the later Done keeps the
        // committed 3.
        colors.cancel();
        colors = User.openEditDialog(member, R.id.name_color);
        colors.findViewById(R.id.done).performClick();
        member.findViewById(R.id.confirm).performClick();
        Host.pump();

        String household = server.household(accountId);
        assertTrue(household, household.contains("\"colorIndex\":3"));
        // colorIndex 5 appears nowhere, so the cancelled pick never reached the server.
        assertFalse(household, household.contains("\"colorIndex\":5"));
    }

    @Test
    public void memberValidation_nameEmailAndTheOnlyAdult() {
        SettingsMain settings = openSettings();
        SettingsEditMember member = openMember(settings, app.getString(R.string.label_add_family_member));
        fillDialog(member, R.id.view_name, "", "");
        // An empty name is refused with the enter-name message, and the screen stays open.
        assertConfirmRefused(member, R.string.message_enter_name);

        fillDialog(member, R.id.view_name, "Tom", "tom.example");
        // tom.example, which has no @, is refused as a bad email.
        assertConfirmRefused(member, R.string.message_bad_email);

        // The only adult must keep an email, and cannot be deleted.
        member = openMember(settings, adultName);
        assertEquals(View.GONE, member.findViewById(R.id.delete).getVisibility());
        // The second value empties the only adult's email, which is refused.
        fillDialog(member, R.id.view_name, "Sam", "");
        assertConfirmRefused(member, R.string.message_email_required_msg);
    }

    @Test
    public void memberEmail_usedByAnotherHouseholdIsRefusedByTheServer() {
        String other = "taken" + UUID.randomUUID().toString().substring(0, 6) + "@mail.example";
        // Registers the email on another account first, so this household's save of it is refused.
        server.createAccount(other, "secret2", "Other");
        SettingsMain settings = openSettings();
        SettingsEditMember member = openMember(settings, app.getString(R.string.label_add_adult));
        fillDialog(member, R.id.view_name, "Pat", other);
        member.findViewById(R.id.confirm).performClick();
        Host.pump();
        // The refusal arrives only after the pump, shown as the duplicate-email alert.
        assertAlert(app.getString(R.string.message_email_duplicate_title));
        assertFalse(member.isFinishing());
        // Nothing with that email was saved to this household.
        assertFalse(server.household(accountId).contains(other));
    }

    @Test
    public void phoneRules_tenDigitsAndACarrierForCanadianNumbers() throws Exception {
        SettingsMain settings = openSettings();
        SettingsEditMember member = openMember(settings, app.getString(R.string.label_add_family_member));
        fillDialog(member, R.id.view_name, "Tom", "");

        // Only seven digits: the dialog stays showing, with the incomplete-phone alert.
        Dialog d = User.typeInEditDialog(member, R.id.view_phone, "555-0100");
        assertTrue(d.isShowing());
        assertAlert(app.getString(R.string.message_incomplete_phone));
        // Cancelling and idling close the rejected dialog before the next entry.
        d.cancel();
        shadowOf(Looper.getMainLooper()).idle();

        // 604 is a Canadian area code: the carrier row appears and must be filled.
        fillDialog(member, R.id.view_phone, "604 555 0100");
        // The carrier row shows for this area code.
        assertEquals(View.VISIBLE, member.findViewById(R.id.carrier).getVisibility());
        // Confirm without a carrier is refused, and the screen stays open.
        member.findViewById(R.id.confirm).performClick();
        assertAlert(app.getString(R.string.message_select_carrier));
        assertFalse(member.isFinishing());

        chooseOption(member, R.id.carrier, "Bell Mobility");
        assertEquals("Bell Mobility", text(member, R.id.view_carrier));
        member.findViewById(R.id.confirm).performClick();
        Host.pump();
        assertTrue(member.isFinishing());
        String phones = get("phone/settings");
        // The server's phone settings must hold the chosen carrier's id.
        assertTrue(phones, phones.contains("\"carrierId\":\"21\""));
    }

    // ---- phone notifications ----

    @Test
    public void turnPhoneNotificationsOnForAMemberThenOff() throws Exception {
        SettingsMain settings = openSettings();
        SettingsEditMember member = openMember(settings, app.getString(R.string.label_add_family_member));
        fillDialog(member, R.id.view_name, "Tom", "");
        member.findViewById(R.id.confirm).performClick();
        Host.pump();
        // Tom's id is read from the server so that the saved preference can be compared with it.
        String tomId = memberId(server.household(accountId), "Tom");
        back(member);

        SettingsEditDeviceNotifications notifications = openNotifications(settings);
        // While notifications are off, the off message shows.
        assertEquals(View.VISIBLE, notifications.findViewById(R.id.device_notifications_off).getVisibility());
        // Tapping the wrapper ticks the checkbox and reveals the member picker.
        notifications.findViewById(R.id.device_notifications_wrapper).performClick();
        assertTrue(((CheckBox) notifications.findViewById(R.id.device_notifications)).isChecked());
        assertEquals(View.VISIBLE, notifications.findViewById(R.id.device_users_wrapper).getVisibility());

        Dialog whose = User.openEditDialog(notifications, R.id.members_wrapper);
        ViewGroup rows = (ViewGroup) whose.findViewById(R.id.recipients_wrapper);
        // rowNamed needs an exact name match.
        rowNamed(rows, "Tom").performClick();
        whose.findViewById(R.id.done).performClick();
        // The on message is formatted with the chosen member's name.
        assertEquals(app.getString(R.string.message_device_notifications_on, "Tom"),
                text(notifications, R.id.message_device_notifications_on));
        notifications.findViewById(R.id.confirm).performClick();
        Host.pump();
        assertTrue(notifications.isFinishing());
        // The default of false means only a stored true can pass; the later off check uses a
        // default of true for the same reason.
        assertTrue(PreferencesUtils.getBoolean(app, PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_ON, false));
        assertEquals(tomId, PreferencesUtils.getString(app, PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_MEMBER_ID, null));
        // getOrCreateAndGetDeviceId gives this device's id, which the server registry must list
        // after the save.
        String deviceId = PreferencesUtils.getOrCreateAndGetDeviceId(app);
        assertTrue(get("notification/registry/").contains("\"deviceId\":\"" + deviceId + "\""));

        back(notifications);
        notifications = openNotifications(settings);
        CheckBox box = (CheckBox) notifications.findViewById(R.id.device_notifications);
        assertTrue(box.isChecked());
        // Unticking shows the off message again.
        box.performClick();
        assertEquals(View.VISIBLE, notifications.findViewById(R.id.device_notifications_off).getVisibility());
        notifications.findViewById(R.id.confirm).performClick();
        Host.pump();
        assertFalse(PreferencesUtils.getBoolean(app, PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_ON, true));
        // Turning notifications off leaves no member id stored.
        assertNull(PreferencesUtils.getString(app, PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_MEMBER_ID, null));
        // The device id is gone from the registry.
        assertFalse(get("notification/registry/").contains(deviceId));
    }

    @Test
    public void theReminderPromptOpensWithNotificationsTurnedOn() {
        // Its return value is unused; only the start-up run through the home screen matters here.
        openSettings();
        // EXTRA_TURN_ON_BY_DEFAULT makes the screen open with the box already ticked.
        Intent prompt = new Intent(app, SettingsEditDeviceNotifications.class)
                .putExtra(SettingsEditDeviceNotifications.EXTRA_TURN_ON_BY_DEFAULT, true);
        SettingsEditDeviceNotifications notifications =
                Robolectric.buildActivity(SettingsEditDeviceNotifications.class, prompt).setup().get();
        assertTrue(((CheckBox) notifications.findViewById(R.id.device_notifications)).isChecked());
        // With no member picked, the message names the signed-in adult.
        assertEquals(app.getString(R.string.message_device_notifications_on, adultName),
                text(notifications, R.id.message_device_notifications_on));
        clickText(notifications, app.getString(R.string.label_learn_more));
        assertEquals(CoziWebView.class.getName(),
                shadowOf(notifications).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- helpers ----

    /** Taps the view showing exactly this text. */
    private static void clickText(Activity a, String text) {
        // findViewsWithText fills an ArrayList, hence the cast. With FIND_VIEWS_WITH_TEXT, Android
        // matches any text containing the search string, ignoring case, so it is the size check
        // that demands a single hit.
        List<View> found = new ArrayList<View>();
        a.getWindow().getDecorView().findViewsWithText((ArrayList<View>) found, text, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(text, 1, found.size());
        found.get(0).performClick();
        // Idling runs whatever the click posted, such as showing a dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SettingsMain openSettings() {
        // The launcher intent starts the home activity as it would be started from the app icon.
        CoziAndroid home = Robolectric.buildActivity(CoziAndroid.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Host.pump();
        // The tap only records the started intent; SettingsMain is then built from that intent,
        // because Robolectric does not run started activities.
        home.findViewById(R.id.rowSettings).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingsMain.class.getName(), next.getComponent().getClassName());
        // The controller is kept in settingsScreen for back().
        settingsScreen = Robolectric.buildActivity(SettingsMain.class, next).setup();
        Host.pump();
        return settingsScreen.get();
    }

    /** The child screen finished: settings gets its result and comes back to the front. */
    private void back(Activity child) {
        // The child must already be finishing before its result is delivered.
        assertTrue(child.isFinishing());
        // Pause, then the result, then resume, in that order: Android delivers onActivityResult
        // before onResume.
        settingsScreen.pause();
        // Only the result code is passed; the result data is null.
        shadowOf(settingsScreen.get()).receiveResult(lastStarted, shadowOf(child).getResultCode(), null);
        settingsScreen.resume();
        Host.pump();
    }

    /** Taps the settings row whose name starts with the text; returns the member screen. */
    private SettingsEditMember openMember(SettingsMain settings, String name) {
        View row = null;
        // Adults are searched before others, and the first label starting with name wins; for
        // example, Tom would match a row named Thomas.
        for (int group : new int[] {R.id.household_adults, R.id.household_others}) {
            ViewGroup rows = (ViewGroup) settings.findViewById(group);
            // row == null stops the inner loop once a match is found, and the next group's loop
            // then ends at once.
            for (int i = 0; i < rows.getChildCount() && row == null; i++) {
                TextView label = (TextView) rows.getChildAt(i).findViewById(R.id.name);
                if (label != null && label.getText().toString().startsWith(name)) {
                    row = rows.getChildAt(i).findViewById(R.id.member_button);
                }
            }
        }
        // If no row matches, the name is the failure message.
        assertNotNull(name, row);
        row.performClick();
        // The member screen is started for result; its intent goes into lastStarted for back().
        ShadowActivity.IntentForResult next = shadowOf(settings).getNextStartedActivityForResult();
        lastStarted = next.intent;
        SettingsEditMember member = Robolectric.buildActivity(SettingsEditMember.class, next.intent).setup().get();
        Host.pump();
        return member;
    }

    private SettingsEditDeviceNotifications openNotifications(SettingsMain settings) {
        // Calls the click handler directly with no view; unlike openMember, it does not pump after
        // building the screen.
        settings.buttonSetNotifications(null);
        ShadowActivity.IntentForResult next = shadowOf(settings).getNextStartedActivityForResult();
        lastStarted = next.intent;
        return Robolectric.buildActivity(SettingsEditDeviceNotifications.class, next.intent).setup().get();
    }

    private static void fillDialog(Activity a, int displayId, String... values) {
        // Passes only when the dialog closed, meaning the values were accepted; a refusal keeps
        // the dialog open.
        assertFalse(User.typeInEditDialog(a, displayId, values).isShowing());
    }

    /** Opens an option dialog (time zone, carrier), taps the option, then Done. */
    private static void chooseOption(Activity a, int rowId, String option) {
        Dialog d = User.openEditDialog(a, rowId);
        // Options are matched by exact text through rowNamed.
        rowNamed((ViewGroup) d.findViewById(R.id.edit_dialog_options), option).performClick();
        d.findViewById(R.id.done).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(d.isShowing());
    }

    private static View rowNamed(ViewGroup rows, String name) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // A row may be the TextView itself, or hold one with id name.
            TextView label = row instanceof TextView ? (TextView) row : (TextView) row.findViewById(R.id.name);
            if (label != null && name.equals(label.getText().toString())) {
                return row;
            }
        }
        // Throws AssertionError so that a missing row fails the test like an assert.
        throw new AssertionError("no row " + name);
    }

    private static void assertConfirmRefused(Activity a, int messageId) {
        // Clicks, then idles, so the refusal alert is shown before it is checked.
        a.findViewById(R.id.confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertAlert(a.getString(messageId));
        assertFalse(a.isFinishing());
    }

    /** The latest dialog is a showing alert with the text as its title or message; dismisses it. */
    private static void assertAlert(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof CoziAlertDialog);
        assertTrue(d.isShowing());
        // Title and message are joined with | so the text may match either one.
        String shown = ((TextView) d.findViewById(R.id.dialog_title)).getText() + "|"
                + ((TextView) d.findViewById(R.id.dialog_message)).getText();
        assertTrue(shown, shown.contains(text));
        // Dismissing and idling leave no showing alert behind for the next check.
        d.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * True when any handled intent has this action.
     */
    private static boolean handled(List<Intent> intents, String action) {
        for (Intent i : intents) {
            if (action.equals(i.getAction())) {
                return true;
            }
        }
        return false;
    }

    /** The id of the member with this name in the server's household JSON. */
    private static String memberId(String household, String name) {
        // Finds the name pair, walks back to the nearest { to reach that member's object, then
        // goes forward to the first "id":" after it. 6 is the length of "id":", so id lands on the
        // value's first character. For example, {"id":"m1","name":"Tom"} gives m1.
        int at = household.indexOf("\"name\":\"" + name + "\"");
        int start = household.lastIndexOf('{', at);
        int id = household.indexOf("\"id\":\"", start) + 6;
        return household.substring(id, household.indexOf('"', id));
    }

    /** What the server holds for this account at api/ext/{version}/{A}/path. */
    private String get(String path) throws Exception {
        // The auth token saved at sign-in, under authToken in the account_prefs preferences.
        String token = app.getSharedPreferences("account_prefs", Context.MODE_PRIVATE).getString("authToken", null);
        // Paths beginning with phone use version 1101; all other paths use 1205.
        String version = path.startsWith("phone") ? "1101" : "1205";
        // The token is sent URL-encoded in the auth query parameter.
        URL url = new URL("http://localhost:" + server.port() + "/api/ext/" + version + "/" + accountId + "/"
                + path + "?auth=" + URLEncoder.encode(token, "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        InputStream in = c.getInputStream();
        // The \A delimiter matches only at the start of the input, so next() returns the whole
        // body.
        String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        return body;
    }
}
