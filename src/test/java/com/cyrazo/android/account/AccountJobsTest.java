/*
 * Runs the account, sign-up and home-screen flows through real activities under Robolectric
 * against the stub server that Host supplies. Each test starts from Host.reset() and a fresh
 * account with a random email, so tests don't see each other's accounts. Most tests follow the
 * same steps: set server state such as paid or app status, store credentials with signIn(), start
 * Home with startHome(), then call Host.pump() before asserting. Results are read from the
 * "account_prefs" preferences, the shadow activities' start queues and ShadowDialog's latest
 * dialog. Server state set after Home has loaded is seen only on a later refresh or resume.
 */
package com.cyrazo.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.cyrazo.android.AppTestRunner;
import com.cyrazo.android.CoziAndroid;
import com.cyrazo.android.Host;
import com.cyrazo.android.R;
import com.cyrazo.android.User;
import com.cyrazo.android.activity.Authenticate;
import com.cyrazo.android.activity.CoziWebView;
import com.cyrazo.android.activity.DebuggingTools;
import com.cyrazo.android.activity.SettingsEditDeviceNotifications;
import com.cyrazo.android.activity.SettingsMain;
import com.cyrazo.android.activity.SignUp;
import com.cyrazo.android.data.AccountFacade;
import com.cyrazo.android.data.HouseholdProvider;
import com.cyrazo.android.model.Household;
import com.cyrazo.android.model.HouseholdMember;
import com.cyrazo.android.util.PreferencesUtils;

import java.util.ArrayList;
import java.util.List;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubserver.LocalServer;

/**
 * Account, home screen and app-wide jobs, each from the program's start
 * (CoziAndroid) against the replacement server, then the rules they rest on: token expiry, the
 * rating-prompt count and the client-status levels.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class AccountJobsTest {

    /**
     * The same password serves both the account setUp creates and every later signIn(); the
     * wrong-password test depends on it differing from "wrong-password".
     */
    private static final String PASSWORD = "secret1";

    /**
     * These fields are rebuilt by setUp before each test, so no test reads another's server, email
     * or account id.
     */
    private LocalServer server;
    private Context app;
    private String email;
    private String accountId;
    /** The app's version code, which it sends as clientVersion. */
    private int version;

    @Before
    public void setUp() throws Exception {
        // Reset comes first so that the server fetched next, and the account created on it, belong
        // to this test.
        Host.reset();
        app = RuntimeEnvironment.getApplication();
        server = Host.server();
        // Tests that check client-status behaviour override this acceptance for one version code
        // with setAppStatus(version, ...).
        server.supportAllVersions();
        // The installed package's versionCode is read here so that setAppStatus targets exactly
        // the version this app reports.
        version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        email = "u" + UUID.randomUUID().toString().substring(0, 8) + "@mail.example";
        // The id returned here is what a successful sign-in must store under "accountId", and what
        // sign-up must not reuse.
        accountId = server.createAccount(email, PASSWORD, "Smith");
    }

    // ---- A. Account ----

    @Test
    public void signInFromTheStartOpensHome() {
        Authenticate auth = startSignedOut();
        type(auth, R.id.username, email);
        type(auth, R.id.password, PASSWORD);
        // The login request completes only after Host.pump(), so the result and the stored
        // preferences are checked after it.
        auth.findViewById(R.id.login).performClick();
        Host.pump();

        // A RESULT_OK, a finishing screen and a started Home together show that Authenticate both
        // reports back and launches Home itself.
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        assertTrue(auth.isFinishing());
        assertStarted(auth, CoziAndroid.class);
        assertEquals(accountId, accountPrefs().getString("accountId", null));
    }

    @Test
    public void signInErrorOnEmptyFieldOrWrongPassword() {
        Authenticate auth = startSignedOut();
        type(auth, R.id.username, email);
        // The click happens with the password field left empty, and no pump follows, so the
        // missing-fields message must appear before any request is sent.
        auth.findViewById(R.id.login).performClick();
        assertShown(auth, R.id.authenticate_error, app.getString(R.string.message_authenticate_missing));

        // Now both fields are filled, so this click reaches the server; the screen must stay open
        // and no authToken may be stored.
        type(auth, R.id.password, "wrong-password");
        auth.findViewById(R.id.login).performClick();
        Host.pump();
        assertShown(auth, R.id.authenticate_error, app.getString(R.string.message_authenticate_error));
        assertFalse(auth.isFinishing());
        assertNull(accountPrefs().getString("authToken", null));
    }

    @Test
    public void signInGoesOnWhenTheScreenTurnsDuringTheRequest() {
        // A Home started with no stored credentials asks for Authenticate with a result, and that
        // exact intent is used here so the sign-in screen runs as Home launched it.
        CoziAndroid home = Robolectric.buildActivity(CoziAndroid.class).setup().get();
        ActivityController<Authenticate> controller = Robolectric.buildActivity(Authenticate.class,
                shadowOf(home).getNextStartedActivityForResult().intent).setup();
        type(controller.get(), R.id.username, email);
        type(controller.get(), R.id.password, PASSWORD);
        // The request is still on its way when the screen turns.
        List<Runnable> network = new ArrayList<Runnable>();
        // AsyncTask work is collected into the list instead of run, which holds the login request
        // until the test releases it.
        ShadowPausedAsyncTask.overrideExecutor(network::add);
        controller.get().findViewById(R.id.login).performClick();
        // The activity is destroyed and rebuilt while the request is still held; only then is the
        // held task run and pumped, so its result must reach the new instance.
        controller.recreate();
        network.get(0).run();
        Host.pump();

        // After recreate() the controller returns the rebuilt activity, so these checks prove the
        // answer was delivered to it and not to the destroyed one.
        Authenticate auth = controller.get();
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        assertTrue(auth.isFinishing());
        assertStarted(auth, CoziAndroid.class);
    }

    @Test
    public void createAccountFromSignIn() {
        Authenticate auth = startSignedOut();
        auth.findViewById(R.id.sign_up).performClick();
        // Sign-up is started for a result, and its intent is kept so the same intent can be fed
        // back through receiveResult below.
        ShadowActivity.IntentForResult toSignUp = shadowOf(auth).getNextStartedActivityForResult();
        assertEquals(SignUp.class.getName(), toSignUp.intent.getComponent().getClassName());
        SignUp signUp = Robolectric.buildActivity(SignUp.class, toSignUp.intent).setup().get();

        String newEmail = "new" + email;
        // The name row takes a name and an email; the household row takes three values, of which
        // the last is the password.
        fillDialog(signUp, R.id.view_name, "Ann", newEmail);
        fillDialog(signUp, R.id.view_household_name, "Jones", "98101", "secret9");
        // Confirm is already enabled before the terms box is ticked.
        assertTrue(signUp.findViewById(R.id.confirm).isEnabled());
        ((CheckBox) signUp.findViewById(R.id.term_check)).setChecked(true);
        signUp.findViewById(R.id.confirm).performClick();
        Host.pump();

        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
        assertTrue(signUp.isFinishing());
        // The stored account id must be the newly created account's, not the one setUp made.
        String newId = accountPrefs().getString("accountId", null);
        assertNotEquals(accountId, newId);
        // server.household returns the household as JSON text, so plain substring checks are
        // enough here.
        assertTrue(server.household(newId).contains("\"householdName\":\"Jones\""));
        assertTrue(server.household(newId).contains(newEmail));

        // Feeding RESULT_OK back to Authenticate stands in for SignUp closing; Authenticate must
        // then start Home.
        shadowOf(auth).receiveResult(toSignUp.intent, Activity.RESULT_OK, null);
        assertStarted(auth, CoziAndroid.class);
    }

    @Test
    public void signUpWithAnEmailInUseShowsTheDuplicateEmailError() {
        Authenticate auth = startSignedOut();
        auth.findViewById(R.id.sign_up).performClick();
        SignUp signUp = Robolectric.buildActivity(SignUp.class,
                shadowOf(auth).getNextStartedActivityForResult().intent).setup().get();
        // The email from setUp already belongs to an account, so the server refuses it as a
        // duplicate.
        fillDialog(signUp, R.id.view_name, "Ann", email);
        fillDialog(signUp, R.id.view_household_name, "Jones", "98101", "secret9");
        ((CheckBox) signUp.findViewById(R.id.term_check)).setChecked(true);
        signUp.findViewById(R.id.confirm).performClick();
        Host.pump();

        Dialog error = ShadowDialog.getLatestDialog();
        assertDialog(error, app.getString(R.string.message_signup_duplicate_email_title));
        assertEquals(app.getString(R.string.message_signup_duplicate_email),
                ((TextView) error.findViewById(R.id.dialog_message)).getText().toString());
        assertFalse(signUp.isFinishing());
        // The hide_list view is checked to be gone once the error dialog is up, and no token is
        // stored.
        assertEquals(View.GONE, signUp.findViewById(R.id.hide_list).getVisibility());
        assertNull(accountPrefs().getString("authToken", null));
    }

    @Test
    public void signUpRefusedByTheServerShowsTheServersReason() {
        Authenticate auth = startSignedOut();
        auth.findViewById(R.id.sign_up).performClick();
        SignUp signUp = Robolectric.buildActivity(SignUp.class,
                shadowOf(auth).getNextStartedActivityForResult().intent).setup().get();
        fillDialog(signUp, R.id.view_name, "Ann", "new" + email);
        // An empty household name makes the stub server refuse; the dialog must show the server's
        // text verbatim, exception name included.
        fillDialog(signUp, R.id.view_household_name, "", "98101", "secret9");
        ((CheckBox) signUp.findViewById(R.id.term_check)).setChecked(true);
        signUp.findViewById(R.id.confirm).performClick();
        Host.pump();

        Dialog error = ShadowDialog.getLatestDialog();
        assertDialog(error, app.getString(R.string.message_error_sign_up));
        assertEquals("InvalidSignupException: a household name and a password are needed",
                ((TextView) error.findViewById(R.id.dialog_message)).getText().toString());
        assertFalse(signUp.isFinishing());
    }

    @Test
    public void signOutFromSettings() throws Exception {
        CoziAndroid home = startSignedIn().get();
        home.findViewById(R.id.rowSettings).performClick();
        Intent toSettings = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingsMain.class.getName(), toSettings.getComponent().getClassName());
        SettingsMain settings = Robolectric.buildActivity(SettingsMain.class, toSettings).setup().get();
        // Settings loads on start; pumping before the tap lets that finish so the sign-out is not
        // racing it.
        Host.pump();

        settings.findViewById(R.id.sign_out).performClick();
        Host.pump();

        // Sign-out must remove both the token and the stored password, not just one.
        assertNull(accountPrefs().getString("authToken", null));
        assertNull(accountPrefs().getString("password", null));
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(CoziAndroid.class.getName(), restart.getComponent().getClassName());
        // Home restarted with EXTRA_SIGN_OUT_INTENT must go straight to the sign-in screen, which
        // the next lines check on a fresh instance.
        assertTrue(restart.getBooleanExtra(CoziAndroid.EXTRA_SIGN_OUT_INTENT, false));
        CoziAndroid again = Robolectric.buildActivity(CoziAndroid.class, restart).setup().get();
        assertEquals(Authenticate.class.getName(),
                shadowOf(again).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void expiredTokenSignsInAgainSilently() {
        signIn();
        // The token's last part is a date well in the past; startHome must replace the token
        // without showing the sign-in screen.
        accountPrefs().edit().putString("authToken", "x|y|2001-01-01-00:00:00").commit();

        CoziAndroid home = startHome().get();

        assertNull(shadowOf(home).getNextStartedActivityForResult());
        String token = accountPrefs().getString("authToken", null);
        assertNotEquals("x|y|2001-01-01-00:00:00", token);
        // The household name "Smith" is shown upper-cased, which proves the household loaded after
        // the silent re-sign-in.
        assertShown(home, R.id.family_name, "SMITH");
    }

    @Test
    public void unauthorizedCallSignsInAgainAndRetries() {
        signIn();
        String before = accountPrefs().getString("authToken", null);
        // The token stored locally still looks valid, so only the server's refusal can cause the
        // new sign-in checked below.
        server.expireTokens(accountId);

        CoziAndroid home = startHome().get();

        assertNotEquals(before, accountPrefs().getString("authToken", null));
        assertShown(home, R.id.family_name, "SMITH");
    }

    @Test
    public void tokenExpiry_onlyAPastDateInTheTokenSignsInAgain() {
        signIn();
        // With a far-future date in the token, checkCredentials must hand back the stored token
        // unchanged rather than signing in again.
        AccountFacade facade = new AccountFacade();
        accountPrefs().edit().putString("authToken", "x|y|2099-12-31-23:59:59").commit();
        assertEquals("x|y|2099-12-31-23:59:59", facade.checkCredentials(app).getAuthToken());
    }

    // ---- B. Home and app-wide ----

    @Test
    public void homeShowsTheHouseholdMenu() {
        signIn();
        CoziAndroid home = startHome().get();

        // "SMITH" is the setUp account's family name upper-cased.
        assertShown(home, R.id.family_name, "SMITH");
        assertEquals(View.VISIBLE, home.findViewById(R.id.main_menu_list).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.hide_list).getVisibility());
        for (int row : new int[] {R.id.rowCalendar, R.id.rowTodo, R.id.rowShopping, R.id.rowJournal,
                R.id.rowSettings, R.id.rowHelp, R.id.rowInfo}) {
            assertEquals(View.VISIBLE, home.findViewById(row).getVisibility());
        }
        // An unpaid household is an upsell one: birthdays row and the upgrade row show.
        assertEquals(View.VISIBLE, home.findViewById(R.id.birthdaysRow).getVisibility());
        // The calendar row opens the calendar list screen, named by string since its class is not
        // imported here.
        home.findViewById(R.id.rowCalendar).performClick();
        assertEquals("com.cyrazo.android.activity.ViewCalendarItemList",
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refreshReloadsHouseholdPhoneSettingsAndStatus() {
        signIn();
        CoziAndroid home = startHome().get();
        // The status is changed after Home has loaded, so only the refresh below can pick up
        // "update".
        server.setAppStatus(version, "update");

        // Options menu item 1 is used as the refresh command; the pump's returned intents are the
        // work it set off.
        shadowOf(home).clickMenuItem(1);
        List<Intent> calls = Host.pump();

        // The actions are joined with spaces and used as the assertion message, so a failure lists
        // every action that did run.
        StringBuilder actions = new StringBuilder();
        for (Intent i : calls) {
            actions.append(i.getAction()).append(' ');
        }
        assertTrue(actions.toString(), actions.indexOf("UPDATE_HOUSEHOLD") >= 0);
        assertTrue(actions.toString(), actions.indexOf("UPDATE_PHONE_SETTINGS") >= 0);
        assertTrue(actions.toString(), actions.indexOf("UPDATE_CLIENT_STATUS") >= 0);
        // A pause and resume makes Home show the status the refresh just stored, here the update
        // row.
        home.onPause();
        home.onResume();
        assertEquals(View.VISIBLE, home.findViewById(R.id.updateRow).getVisibility());
    }

    @Test
    public void phoneNotificationPromptOnceAfterSignIn() {
        signIn();
        CoziAndroid home = startHome().get();

        // With the initial-prompt flag not yet set, the first Home after sign-in shows the
        // notifications prompt.
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertDialog(prompt, app.getString(R.string.dialog_signup_for_device_notifications_title));
        assertEquals(app.getString(R.string.dialog_signup_for_device_notifications_body, app.getString(R.string.app_name_short)),
                ((TextView) prompt.findViewById(R.id.dialog_message)).getText().toString());
        prompt.findViewById(R.id.alert_ok).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingsEditDeviceNotifications.class.getName(), next.getComponent().getClassName());
        // Accepting opens notification settings with EXTRA_TURN_ON_BY_DEFAULT set to true.
        assertTrue(next.getBooleanExtra("EXTRA_TURN_ON_BY_DEFAULT", false));

        // Dialogs are cleared so that any dialog seen after the second start would be a new one;
        // none must appear.
        ShadowDialog.reset();
        startHome();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void ratePromptAfterMoreThanThirtyLaunches() {
        signIn();
        // Marking the notifications prompt as shown keeps it from taking the dialog slot that the
        // rating prompt is checked in.
        PreferencesUtils.putBoolean(app, PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_SHOWED_INITIAL_PROMPT, true);
        // Each Home start adds one to the count: 29 becomes 30 on the next start, with no prompt,
        // and 31 on the one after, with the prompt.
        PreferencesUtils.putInt(app, PreferencesUtils.CoziPreference.NEW_USER_USAGE, 29);
        startHome();
        assertNull("30 launches: no prompt yet", ShadowDialog.getLatestDialog());

        CoziAndroid home = startHome().get();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertNotNull("31 launches: the prompt", rate);
        // The neutral button resets the launch count to 0 rather than stopping prompts for good.
        rate.findViewById(R.id.alert_neutral).performClick();
        assertEquals(0, PreferencesUtils.getInt(app, PreferencesUtils.CoziPreference.NEW_USER_USAGE, -1));

        ShadowDialog.reset();
        // 40 is past the 30 threshold, so the prompt shows at once; OK opens the market URL and
        // sets DONT_PROMPT_FOR_RATINGS.
        PreferencesUtils.putInt(app, PreferencesUtils.CoziPreference.NEW_USER_USAGE, 40);
        home = startHome().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_ok).performClick();
        Intent market = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(app.getString(R.string.market_url), market.getDataString());
        assertTrue(PreferencesUtils.getBoolean(app, PreferencesUtils.CoziPreference.DONT_PROMPT_FOR_RATINGS, false));

        ShadowDialog.reset();
        startHome();
        // The flag wins over the count: the count is still past 30 here, yet no prompt appears.
        assertNull("never again after rating", ShadowDialog.getLatestDialog());
    }

    @Test
    public void goldWelcomePageOnceForAGoldHousehold() {
        // The household is marked paid before sign-in so that the very first load already sees it.
        server.setPaid(accountId, true);
        signIn();
        ActivityController<CoziAndroid> controller = startHome();
        CoziAndroid home = controller.get();
        // The queue is drained so that only activities started by the resume below are checked.
        while (shadowOf(home).getNextStartedActivity() != null) {
            // activities started while the household was loading
        }

        // The first resume opens the welcome page, and the second resume must start nothing, so it
        // is shown only once.
        controller.pause().resume();
        Intent welcome = shadowOf(home).getNextStartedActivity();
        assertEquals(CoziWebView.class.getName(), welcome.getComponent().getClassName());
        assertTrue(welcome.getStringExtra(CoziWebView.KEY_URL).contains("Gold-Welcome"));
        controller.pause().resume();
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void criticalUpdateDialogOpensTheUpdatePage() {
        // Status and messaging are set before sign-in, so the first status load is already
        // critical and its dialog uses the server's title.
        server.setAppStatus(version, "criticalUpdate");
        server.setUpdateMessaging("Update needed", "This version stops working soon");
        signIn();
        ActivityController<CoziAndroid> controller = startHome();
        controller.pause().resume();
        CoziAndroid home = controller.get();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertDialog(dialog, "Update needed");
        // The cancel button is hidden, leaving only OK; assertShown with null checks only that the
        // update row is visible.
        assertEquals(View.GONE, dialog.findViewById(R.id.alert_cancel).getVisibility());
        assertShown(home, R.id.updateRow, null);
        assertEquals(View.VISIBLE, home.findViewById(R.id.offline_header).getVisibility());
        // OK opens the app's market page and finishes Home.
        dialog.findViewById(R.id.alert_ok).performClick();
        Intent update = shadowOf(home).getNextStartedActivity();
        assertEquals("market://details?id=com.cyrazo.android", update.getDataString());
        assertTrue(home.isFinishing());
    }

    @Test
    public void clientStatusLevels() {
        signIn();
        // The notifications prompt is marked as shown so that any dialog seen in the loop is a
        // status dialog.
        PreferencesUtils.putBoolean(app, PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_SHOWED_INITIAL_PROMPT, true);
        // status, dialog shown on resume, cancel button shown, home update row, in-area notice
        Object[][] levels = {
            {"supported", false, false, false, false},
            {"update", false, false, true, false},
            {"importantUpdate", true, true, true, true},
            {"clientDeprecated", true, true, true, true},
            {"unsupported", true, false, false, false},
        };
        // Each row holds a status name followed by four expected booleans; for example, "update"
        // expects no dialog but a visible update row, and "unsupported" expects a dialog without a
        // cancel button.
        for (Object[] level : levels) {
            String status = (String) level[0];
            server.setAppStatus(version, status);
            // Both the stored status preferences and the provider's in-memory copy are cleared, so
            // each level starts without the previous level's status.
            app.getSharedPreferences(com.cyrazo.android.model.ClientStatus.class.getName(), 0).edit().clear().commit();
            com.cyrazo.android.data.ClientStatusProvider.getInstance(app).clearStatus();
            ShadowDialog.reset();
            ActivityController<CoziAndroid> controller = startHome();
            controller.pause().resume();
            CoziAndroid home = controller.get();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The status name is the assertion message, so a failure names its level.
            assertEquals(status, level[1], dialog != null && dialog.isShowing());
            // The cancel-button column is only checked when a dialog exists.
            if (dialog != null) {
                assertEquals(status, level[2], dialog.findViewById(R.id.alert_cancel).getVisibility() == View.VISIBLE);
            }
            assertEquals(status, level[3], home.findViewById(R.id.updateRow).getVisibility() == View.VISIBLE);
            assertEquals(status, level[4], home.findViewById(R.id.offline_header).getVisibility() == View.VISIBLE);
            // Each Home is destroyed before the next level so that two Home instances never react
            // to the same status.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void offlineNoticeAndLoadErrorDialog() {
        signIn();
        PreferencesUtils.putBoolean(app, PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_SHOWED_INITIAL_PROMPT, true);
        ActivityController<CoziAndroid> controller = startHome();
        CoziAndroid home = controller.get();

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network plus a CONNECTIVITY_ACTION broadcast, processed by idling the main
        // looper, makes Home see that it is offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertShown(home, R.id.offline_header, app.getString(R.string.label_offline_mode));
        // Tapping the offline header opens the explanation dialog.
        home.findViewById(R.id.offline_header).performClick();
        assertDialog(ShadowDialog.getLatestDialog(), app.getString(R.string.label_offline_1));

        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // After going back online, a LOAD_ERROR for HOUSEHOLD with statusCode 599 must hide the
        // header and give the network-error message.
        app.sendBroadcast(new Intent("com.cyrazo.android.actions.LOAD_ERROR")
                .putExtra("dataType", "HOUSEHOLD").putExtra("statusCode", 599));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, home.findViewById(R.id.offline_header).getVisibility());
        Dialog error = ShadowDialog.getLatestDialog();
        assertDialog(error, app.getString(R.string.message_load_error, app.getString(R.string.household)));
        assertEquals(app.getString(R.string.message_network_error),
                ((TextView) error.findViewById(R.id.dialog_message)).getText().toString());
    }

    @Test
    public void rejectedHouseholdChangeShowsTheUpdateErrorOnHome() {
        String taken = "taken" + email;
        // A second account owns this email, so the server rejects adding it to the first
        // household.
        server.createAccount(taken, PASSWORD, "Other");
        signIn();
        PreferencesUtils.putBoolean(app, PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_SHOWED_INITIAL_PROMPT, true);
        startHome();
        HouseholdProvider provider = HouseholdProvider.getInstance(app);
        Household household = provider.getHousehold();
        HouseholdMember adult = household.addAdult();
        adult.setName("Bo");
        adult.setEmail(taken);
        // The rejected change is recorded after the pump; the next Home start, below, is what
        // shows it.
        provider.updateHousehold(household);
        Host.pump();

        ShadowDialog.reset();
        CoziAndroid home = startHome().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertDialog(dialog, app.getString(R.string.message_email_duplicate_title));
        assertEquals(app.getString(R.string.message_email_duplicate_msg, "Bo"),
                ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        // OK on the duplicate dialog clears the failed updates, and the server's household must
        // still lack the taken email.
        dialog.findViewById(R.id.alert_ok).performClick();
        Host.pump();
        assertTrue(provider.getFailedHouseholdUpdates().isEmpty());
        assertFalse(server.household(accountId).contains(taken));
    }

    @Test
    public void helpAndAboutOpenInTheInAppWebView() {
        signIn();
        CoziAndroid home = startHome().get();

        home.findViewById(R.id.rowHelp).performClick();
        Intent help = shadowOf(home).getNextStartedActivity();
        assertEquals(CoziWebView.class.getName(), help.getComponent().getClassName());
        // The help URL ends with laf=0; the premium page checked elsewhere carries laf=1.
        assertTrue(help.getStringExtra(CoziWebView.KEY_URL).endsWith("Help-Mobile-Android.htm?laf=0"));
        CoziWebView web = Robolectric.buildActivity(CoziWebView.class, help).setup().get();
        assertEquals(help.getStringExtra(CoziWebView.KEY_URL),
                shadowOf((android.webkit.WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
        assertShown(web, R.id.title_text, app.getString(R.string.header_help));
        // Confirm is enabled by hand before the tap, and the tap must finish the web view.
        web.findViewById(R.id.confirm).setEnabled(true);
        web.findViewById(R.id.confirm).performClick();
        assertTrue(web.isFinishing());

        home.findViewById(R.id.rowInfo).performClick();
        Intent about = shadowOf(home).getNextStartedActivity();
        assertEquals(app.getString(R.string.header_learn_more), about.getStringExtra(CoziWebView.KEY_TITLE));
    }

    @Test
    public void aLinkThatNoAppOpensLeavesTheHelpPageOpen() {
        signIn();
        CoziAndroid home = startHome().get();
        home.findViewById(R.id.rowHelp).performClick();
        CoziWebView web = Robolectric.buildActivity(CoziWebView.class,
                shadowOf(home).getNextStartedActivity()).setup().get();

        // A phone number on the page, on a device that no app can call from.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        android.webkit.WebView page = (android.webkit.WebView) web.findViewById(R.id.webview);
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "tel:5550100"));
        assertFalse(web.isFinishing());
    }

    @Test
    public void debuggingToolsFromALongPressOnTheLogo() {
        signIn();
        CoziAndroid home = startHome().get();

        // A long press on the logo is the only entry to the debugging tools.
        home.findViewById(R.id.logo).performLongClick();
        Intent tools = shadowOf(home).getNextStartedActivity();
        assertEquals(DebuggingTools.class.getName(), tools.getComponent().getClassName());
        ActivityController<DebuggingTools> controller = Robolectric.buildActivity(DebuggingTools.class, tools).setup();
        DebuggingTools debug = controller.get();
        assertTrue(((TextView) debug.findViewById(R.id.version_code)).getText().toString()
                .startsWith(app.getString(R.string.label_version)));
        ((CheckBox) debug.findViewById(R.id.check_enable_live_logs)).setChecked(true);
        // Pausing the tools screen after live logs is ticked must store a trace id and show it on
        // screen.
        controller.pause();
        String trace = PreferencesUtils.getString(app, PreferencesUtils.CoziPreference.DEBUGGING_TOOLS_TRACE_ID, null);
        assertNotNull(trace);
        assertShown(debug, R.id.cozi_trace_id, trace);
    }

    @Test
    public void uncaughtErrorIsReportedToTheServer() {
        signIn();
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        // A do-nothing default handler is set before Home starts; the handler called below is
        // whatever is default after the start, and the finally restores the earlier handler so
        // other tests keep it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { });
        try {
            startHome();
            Thread.getDefaultUncaughtExceptionHandler()
                    .uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
        // The server's error log for the account must contain the thrown message.
        assertTrue(server.errorLog(accountId).contains("boom"));
    }

    @Test
    public void premiumStatusRowOpensTheSubscriptionPage() {
        server.setPaid(accountId, true);
        signIn();
        CoziAndroid home = startHome().get();

        // A paid household shows the premium row and the birthdays row; the premium row opens a
        // page with laf=1.
        View row = home.findViewById(R.id.rowPremiumInfo);
        assertEquals(View.VISIBLE, row.getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.birthdaysRow).getVisibility());
        row.performClick();
        Intent page = shadowOf(home).getNextStartedActivity();
        assertEquals(CoziWebView.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra(CoziWebView.KEY_URL).contains("laf=1"));
    }

    // ---- helpers ----

    /** The launcher start with no stored credentials: Home hands over to the sign-in screen. */
    private Authenticate startSignedOut() {
        // Home is built with no intent and no stored credentials, so it must hand over to
        // Authenticate and finish.
        CoziAndroid home = Robolectric.buildActivity(CoziAndroid.class).setup().get();
        ShadowActivity.IntentForResult toAuth = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Authenticate.class.getName(), toAuth.intent.getComponent().getClassName());
        assertTrue(home.isFinishing());
        return Robolectric.buildActivity(Authenticate.class, toAuth.intent).setup().get();
    }

    /** Signs in through the server's sign-in call, as the sign-in screen does. */
    private void signIn() {
        try {
            // This stores credentials through the same call the sign-in screen uses, without any
            // screen.
            assertNotNull(new AccountFacade().authenticate(app, email, PASSWORD));
        } catch (java.io.IOException e) {
            // The IOException is rethrown as an AssertionError so callers need not declare it and
            // a network failure fails the test.
            throw new AssertionError(e);
        }
    }

    private ActivityController<CoziAndroid> startHome() {
        // The launcher intent is the one the system uses to start the app, and the pump lets
        // Home's first loads finish before the controller is returned.
        ActivityController<CoziAndroid> c = Robolectric.buildActivity(CoziAndroid.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        Host.pump();
        return c;
    }

    private ActivityController<CoziAndroid> startSignedIn() {
        signIn();
        return startHome();
    }

    private SharedPreferences accountPrefs() {
        // This is the file that holds accountId, authToken and password.
        return app.getSharedPreferences("account_prefs", Context.MODE_PRIVATE);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void assertStarted(Activity from, Class<?> cls) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(cls.getName(), next.getComponent().getClassName());
    }

    /** The view is visible and, when text is given, shows it. */
    private static void assertShown(Activity a, int id, String text) {
        // With null text, only visibility is checked, which suits views such as the update row.
        View v = a.findViewById(id);
        assertEquals(View.VISIBLE, v.getVisibility());
        if (text != null) {
            assertEquals(text, ((TextView) v).getText().toString());
        }
    }

    private static void assertDialog(Dialog d, String title) {
        assertNotNull(d);
        assertTrue(d.isShowing());
        // Titles are read from the dialog_title view inside the dialog.
        assertEquals(title, ((TextView) d.findViewById(R.id.dialog_title)).getText().toString());
    }

    /** Taps a form row, types the values into its edit dialog and taps done (confirming the email). */
    private static void fillDialog(Activity a, int rowId, String... values) {
        // User.typeInEditDialog returns the edit dialog, which must be closed when the helper
        // ends.
        Dialog d = User.typeInEditDialog(a, rowId, values);
        Dialog latest = ShadowDialog.getLatestDialog();
        // A further AlertDialog still showing is the email confirmation, which is accepted with
        // the positive button; the looper is then idled so its dismissal runs.
        if (latest instanceof AlertDialog && latest.isShowing()) {
            ((AlertDialog) latest).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(d.isShowing());
    }
}
