/*
 * Home screen activity. onCreate counts launches, starts analytics and the notification timer, and
 * lays out the main page. Each onResume redraws through displayMain and may ask for an app rating
 * once enough launches have been counted. displayMain reads household, phone settings,
 * subscription and client status from their providers. It keeps a progress cover over the menu
 * until household and phone settings are both loaded, and shows at most one of two one-time
 * dialogs per pass. setupMainMenu rebuilds the menu rows whenever the cobrand or the subscription
 * changes, and dataUpdated redraws with displayMain(false).
 */
package com.cyrazo.androidtmobile;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.comscore.analytics.Census;
import com.cyrazo.androidtmobile.activity.CoziBaseActivity;
import com.cyrazo.androidtmobile.activity.CoziWebView;
import com.cyrazo.androidtmobile.activity.DebuggingTools;
import com.cyrazo.androidtmobile.cache.ResourceState;
import com.cyrazo.androidtmobile.data.ClientStatusProvider;
import com.cyrazo.androidtmobile.data.CobrandProvider;
import com.cyrazo.androidtmobile.data.ConfigProvider;
import com.cyrazo.androidtmobile.data.HouseholdProvider;
import com.cyrazo.androidtmobile.data.PhoneSettingsProvider;
import com.cyrazo.androidtmobile.data.SubscriptionProvider;
import com.cyrazo.androidtmobile.model.Household;
import com.cyrazo.androidtmobile.model.PhoneSettings;
import com.cyrazo.androidtmobile.model.Subscription;
import com.cyrazo.androidtmobile.notificationservice.CoziNotificationService;
import com.cyrazo.androidtmobile.util.ActivityUtils;
import com.cyrazo.androidtmobile.util.AlertUtils;
import com.cyrazo.androidtmobile.util.AnalyticsUtils;
import com.cyrazo.androidtmobile.util.ClientUpdateUtils;
import com.cyrazo.androidtmobile.util.LogUtils;
import com.cyrazo.androidtmobile.util.PreferencesUtils;
import com.cyrazo.androidtmobile.util.StringUtils;
import com.cyrazo.androidtmobile.widget.PageLayout;
import com.tapjoy.TapjoyConnect;

import java.util.Random;

public class CoziAndroid extends CoziBaseActivity {
    private static final String COMSCORE_ACCOUNT_ID = "YOUR_COMSCORE_ACCOUNT_ID";
    private static final String COMSCORE_PUBLISHER_SECRET = "YOUR_COMSCORE_PUBLISHER_SECRET";
    public static final String EXTRA_SIGN_OUT_INTENT = "EXTRA_SIGN_OUT_INTENT";
    private static final String LOG_TAG = "CoziAndroid";
    public static final int NUM_LAUNCHES_BEFORE_PROMPT = 30;
    private static final int REFRESH = 1;
    private static final String TAKEOVER_PREF_BASE = "Takeover";
    public static final String TAPJOY_ACTION_ID_SIGN_UP = "YOUR_TAPJOY_ACTION_ID";

    /**
     * Redraws the page as a first load, then checks whether to prompt for a rating. Once
     * DONT_PROMPT_FOR_RATINGS is true, the check is skipped for good.
     */
    public void onResume() {
        super.onResume();
        displayMain(true);
        if (!PreferencesUtils.getBoolean(this, PreferencesUtils.CoziPreference.DONT_PROMPT_FOR_RATINGS, false)) {
            // The counter is incremented in onCreate, so it counts creations of this screen rather
            // than resumes.
            int numLaunches = PreferencesUtils.getInt(this, PreferencesUtils.CoziPreference.NEW_USER_USAGE, 0);
            boolean forcePrompt = PreferencesUtils.getBoolean(this, PreferencesUtils.CoziPreference.DEBUGGING_TOOLS_USE_APP_RATING_OVERRIDE, false);
            long numRunsToProvePrompt = 30;
            String marketUrl = ConfigProvider.getMarketUrl(this);
            if (forcePrompt) {
                // Debugging tools can replace the default threshold of 30. The default still
                // applies when the override flag is off.
                numRunsToProvePrompt = PreferencesUtils.getLong(this, PreferencesUtils.CoziPreference.DEBUGGING_TOOLS_APP_RATING_OVERRIDE_RUNS_VALUE, 30);
            }
            // The comparison is strict. With the default of 30, the prompt first appears when the
            // count is 31.
            if (numLaunches > numRunsToProvePrompt) {
                // With no market URL there is nowhere to send the user, so both flags are set and
                // the prompt never comes back.
                if (!marketUrl.equals("")) {
                    showDialog(115);
                } else {
                    PreferencesUtils.putBoolean(this, PreferencesUtils.CoziPreference.DONT_PROMPT_FOR_RATINGS, true);
                    PreferencesUtils.putBoolean(this, PreferencesUtils.CoziPreference.RATINGS_REQUESTED, true);
                }
            }
        }
    }

    /**
     * Closes the home screen when ActivityUtils reports that authentication failed.
     */
    protected void verifyAuthentication() {
        if (!ActivityUtils.verifyAuthentication(this, true)) {
            finish();
        }
    }

    /**
     * Drops the household photo's image, background and tag and asks for a collection, to free
     * bitmap memory while the screen is hidden. onResume calls displayMain, which sets the photo
     * again on large screens.
     */
    public void onPause() {
        super.onPause();
        ImageView image = (ImageView) findViewById(R.id.household_photo_main);
        if (image != null) {
            image.setImageBitmap(null);
            image.setBackgroundDrawable(null);
            image.setImageDrawable(null);
            image.setTag(null);
            System.gc();
        }
    }

    public String getAdvertisingProductArea() {
        return "home";
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ActivityUtils.isAuthenticated(this)) {
            AnalyticsUtils.trackEvent(this, "Home View");
        }
        // Launch counter read by onResume for the rating prompt. onCreate runs before onResume, so
        // the current launch is already counted when the check happens.
        int numHomeScreenTimesAccessed = PreferencesUtils.getInt(this, PreferencesUtils.CoziPreference.NEW_USER_USAGE, 0);
        PreferencesUtils.putInt(this, PreferencesUtils.CoziPreference.NEW_USER_USAGE, numHomeScreenTimesAccessed + 1);
        // The Tapjoy connect call runs only when the use_tapjoy string resource parses as true.
        // Any other text, such as "yes", parses as false.
        if (Boolean.parseBoolean(getString(R.string.use_tapjoy))) {
            LogUtils.d(this, LOG_TAG, "Calling Tapjoy with app id: " + getString(R.string.tapjoy_app_id));
            TapjoyConnect.requestTapjoyConnect(this, getString(R.string.tapjoy_app_id), getString(R.string.tapjoy_secret_key));
        }
        LogUtils.d(this, LOG_TAG, "Calling comScore with account id: " + COMSCORE_ACCOUNT_ID + " using app_name: " + getString(R.string.app_name));
        Census.getInstance().notifyStart(getApplicationContext(), COMSCORE_ACCOUNT_ID, COMSCORE_PUBLISHER_SECRET);
        LogUtils.initializeUncaughtHandler(this);
        this.mCurrentPage = PageLayout.CurrentPage.Home;
        setContentView(R.layout.main, R.layout.main_content);
        CoziNotificationService.initTimer(this);
    }

    /**
     * Any result other than RESULT_OK (-1), including a cancel, closes the home screen. Only a
     * successful result redraws it.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == -1) {
            displayMain(true);
        } else {
            finish();
        }
    }

    /**
     * isFirstLoad hides the menu list only on the first draw. Redraws from dataUpdated pass false,
     * so a list that is already showing stays visible while the progress view covers it.
     */
    private void displayMain(boolean isFirstLoad) {
        View progressBar = findViewById(R.id.hide_list);
        View listView = findViewById(R.id.main_menu_list);
        if (listView != null && isFirstLoad) {
            listView.setVisibility(8);
        }
        if (progressBar != null) {
            // The progress view is shown on every call. Its touch listener returns true, so the
            // view consumes taps and they do not reach the menu while data loads.
            progressBar.setVisibility(0);
            if (progressBar != null) {
                progressBar.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });
            }
        }
        // Of these provider reads, only the phone settings and the household are used below.
        SubscriptionProvider subProvider = SubscriptionProvider.getInstance(this);
        subProvider.getSubscriptionOffering();
        subProvider.getSubscription();
        PhoneSettingsProvider phoneProvider = PhoneSettingsProvider.getInstance(this);
        phoneProvider.getCarrierInformation();
        PhoneSettings ps = phoneProvider.getPhoneSettings();
        ClientStatusProvider.getInstance(this).getStatus();
        Household household = HouseholdProvider.getInstance(this).getHousehold();
        // The cover comes off only when both household and phone settings are loaded. Otherwise it
        // stays until a later call, such as dataUpdated, finds both present.
        if (household != null && ps != null) {
            // Large screens always show the fixed home header. Small screens show the household
            // name in upper case and keep the previous title when the name is null or empty.
            if (this.mPageLayout.isLargeScreenDevice()) {
                this.mPageLayout.setTitle(getResources().getString(R.string.header_home));
            } else if (!StringUtils.isNullOrEmpty(household.getHouseholdName())) {
                this.mPageLayout.setTitle(household.getHouseholdName().toUpperCase());
            }
            if (progressBar != null) {
                progressBar.setVisibility(8);
            }
            if (listView != null) {
                listView.setVisibility(0);
            }
        }
        this.mPageLayout.setHouseholdData();
        // The family name, tip and photo panel exist only in the large-screen layout, so this
        // block is skipped on other devices or when no household is loaded.
        if (this.mPageLayout.isLargeScreenDevice() && household != null) {
            this.mPageLayout.setHouseholdName(household, R.id.main_family_name, false);
            int todayColor = CobrandProvider.getInstance(this).getTodayTextColor();
            TextView tv = (TextView) findViewById(R.id.main_family_name);
            if (tv != null) {
                tv.setTextColor(todayColor);
            }
            TextView tv2 = (TextView) findViewById(R.id.main_tip_title);
            if (tv2 != null) {
                tv2.setTextColor(todayColor);
            }
            String dailyTip = "";
            // A household using the default photo gets the missing-photo tip and the bundled large
            // default image. The real photo is loaded only in the other branch.
            if (household.isDefaultHouseholdPhoto()) {
                dailyTip = getString(R.string.missing_photo_tip);
                ImageView view = (ImageView) findViewById(R.id.household_photo_main);
                if (view != null) {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.large_default_photo));
                    view.setVisibility(0);
                    findViewById(R.id.household_photo_progress_main).setVisibility(8);
                }
            } else {
                String[] tps = getResources().getStringArray(R.array.tips);
                // A random tip is picked on each redraw. The tips array must not be empty, because
                // nextInt(0) throws IllegalArgumentException.
                dailyTip = tps[new Random().nextInt(tps.length)];
                this.mPageLayout.setHouseholdPhoto(household, R.id.household_photo_main, R.id.household_photo_progress_main);
            }
            TextView tv3 = (TextView) findViewById(R.id.main_tip);
            if (tv3 != null) {
                tv3.setText(dailyTip);
            }
        }
        boolean dialogShown = false;
        // The takeover flag lives in its own preferences file, opened with mode 0 (MODE_PRIVATE).
        SharedPreferences prefs = getSharedPreferences(PreferencesUtils.CoziPreferenceFile.TAKEOVER_PREFS.getFileName(), 0);
        SharedPreferences.Editor editor = prefs.edit();
        CobrandProvider cobrand = CobrandProvider.getInstance(this);
        // The intro dialog appears once per takeover: only when the flag is unset and the cobrand
        // has both an intro title and an intro body. When the household lacks the takeover look,
        // or is null, the flag is reset to false, so turning the look on again shows the dialog
        // again.
        if (household != null && household.isInfinitiTakeoverLookAndFeel()) {
            boolean usedShownTakeoverBeforePref = prefs.getBoolean("TakeoverInfinitiTakeover", false);
            if (!(usedShownTakeoverBeforePref || StringUtils.isNullOrEmpty(cobrand.getIntroDialogTitle()) || StringUtils.isNullOrEmpty(cobrand.getIntroDialogBody()))) {
                doDialogShow(110);
                dialogShown = true;
                editor.putBoolean("TakeoverInfinitiTakeover", true);
            }
        } else {
            editor.putBoolean("TakeoverInfinitiTakeover", false);
        }
        // commit writes the flag synchronously. The flag is rewritten on every call, even when its
        // value does not change.
        editor.commit();
        // At most one dialog appears per pass. The notifications prompt waits while the takeover
        // dialog is showing, and it is skipped when the intent carries EXTRA_SIGN_OUT_INTENT set
        // to true.
        if (household != null && !dialogShown) {
            Bundle data = getIntent().getExtras();
            if (!(data != null && data.getBoolean("EXTRA_SIGN_OUT_INTENT"))) {
                // The prompt is shown once: the flag is set right after the dialog is requested.
                if (!PreferencesUtils.getBoolean(this, PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_SHOWED_INITIAL_PROMPT, false)) {
                    showDialog(113);
                    PreferencesUtils.putBoolean(this, PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_SHOWED_INITIAL_PROMPT, true);
                }
            }
        }
        // A long press on the logo opens the debugging tools. Each call replaces the listener set
        // on the previous pass, so only one is attached.
        findViewById(R.id.logo).setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                CoziAndroid.this.onDebuggingToolsClick(v);
                return true;
            }
        });
    }

    /**
     * The main menu is rebuilt after the base cobrand setup, because its rows use the cobrand
     * product name and marketing links.
     */
    public void setupCobrand() {
        super.setupCobrand();
        setupMainMenu();
    }

    /**
     * Rows here are only ever made visible, never hidden. A row shown once stays visible even if
     * its condition later stops holding.
     */
    protected void setupMainMenu() {
        if (this.mPageLayout.hasMainPageMenu()) {
            CobrandProvider cobrandProvider = CobrandProvider.getInstance(this);
            Household household = HouseholdProvider.getInstance(this).getHousehold();
            if (household != null) {
                if (!StringUtils.isNullOrEmpty(cobrandProvider.getMainPageProductName(household))) {
                    ActivityUtils.setupSubscriptionInformationBlock(this, R.id.rowPremiumInfo, 0, R.id.main_button_premium_info, cobrandProvider.getMainPageProductName(household), "Home Premium Click");
                }
                Subscription subscription = SubscriptionProvider.getInstance(this).getSubscription();
                // The birthdays row needs an active subscription or an upsell household. A null
                // subscription counts as not active.
                if ((subscription != null && subscription.isActive()) || household.isUpsell()) {
                    findViewById(R.id.birthdaysRow).setVisibility(0);
                }
            }
            int[] marketingRows = {R.id.marketingRow0, R.id.marketingRow1, R.id.marketingRow2, R.id.marketingRow3};
            for (int ii = 0; ii < marketingRows.length; ii++) {
                // The index is copied to a final local so the click listener can capture it.
                // Analytics reports it as the Location; for example, marketingRow2 sends "2".
                final int rowId = ii;
                final String[] linkInfo = cobrandProvider.getMainPageMarketingLink(rowId);
                // linkInfo[0] becomes the row's button text. Both entries must be non-empty, or
                // the row stays in its layout default state.
                if (!StringUtils.isNullOrEmpty(linkInfo[0]) && !StringUtils.isNullOrEmpty(linkInfo[1])) {
                    View view = findViewById(marketingRows[rowId]);
                    view.setVisibility(0);
                    view.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            CoziWebView.showWebView(CoziAndroid.this, linkInfo[1], linkInfo[0]);
                            AnalyticsUtils.trackEvent(CoziAndroid.this, "Home Marketing Click", new String[]{"Location"}, new String[]{String.valueOf(rowId)});
                        }
                    });
                    ((TextView) view.findViewById(R.id.main_button_marketing)).setText(linkInfo[0]);
                }
            }
        }
    }

    /**
     * Rebuilds the menu because the premium block and the birthdays row depend on the
     * subscription.
     */
    public void subscriptionChanged() {
        super.subscriptionChanged();
        setupMainMenu();
    }

    public void onDebuggingToolsClick(View view) {
        startActivity(new Intent(this, DebuggingTools.class));
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Item id 1 matches REFRESH and is handled in onMenuItemSelected.
        menu.add(0, 1, 0, R.string.menu_refresh).setIcon(R.drawable.menu_refresh);
        return true;
    }

    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                refreshData();
                return true;
            default:
                return super.onMenuItemSelected(featureId, item);
        }
    }

    /**
     * Reloads household, carrier, phone settings and client status. The subscription is not
     * refreshed here.
     */
    private void refreshData() {
        HouseholdProvider.getInstance(this).refresh();
        PhoneSettingsProvider phoneProvider = PhoneSettingsProvider.getInstance(this);
        phoneProvider.refreshCarrierInformation();
        phoneProvider.refreshPhoneSettings();
        ClientStatusProvider.getInstance(this).refresh();
    }

    protected void checkClientStatus() {
        View row;
        super.checkClientStatus();
        // Only acts when a status is present and the layout has an update row. The row's
        // visibility then follows ClientUpdateUtils.
        if (this.mStatus != null && (row = findViewById(R.id.updateRow)) != null) {
            if (ClientUpdateUtils.showHomePageMessaging(this.mStatus)) {
                row.setVisibility(0);
            } else {
                row.setVisibility(8);
            }
        }
    }

    /**
     * The data types this screen depends on. They are the same two that displayMain needs before
     * it removes the progress cover.
     */
    public ResourceState.CoziDataType[] getDataTypes() {
        return new ResourceState.CoziDataType[]{ResourceState.CoziDataType.HOUSEHOLD, ResourceState.CoziDataType.PHONE_SETTINGS};
    }

    public void dataUpdated() {
        displayMain(false);
    }

    /**
     * Only the first failed household update is shown. Its dialog title picks the dialog: the
     * duplicate-email title selects 108, and any other title selects 101.
     */
    public void checkForErrors() {
        HouseholdProvider provider = HouseholdProvider.getInstance(getApplicationContext());
        this.mUpdateErrors = provider.getFailedHouseholdUpdates();
        if (this.mUpdateErrors != null && this.mUpdateErrors.size() > 0) {
            AlertUtils.updateUpdateErrorMessaging(this, this.mUpdateErrors.get(0), provider.getHousehold());
            if (getString(R.string.message_email_duplicate_title).equals(this.mUpdateErrors.get(0).getDialogTitle())) {
                doDialogShow(108);
            } else {
                doDialogShow(101);
            }
        }
    }

    /**
     * Clearing the failed updates before the refresh keeps the same error from being shown again.
     */
    protected void updateErrorDialogDismissed() {
        HouseholdProvider.getInstance(getApplicationContext()).clearFailedHouseholdUpdates();
        refreshData();
    }

    protected int[] getButtonsToCobrand() {
        return null;
    }

    public boolean isEditActivity() {
        return false;
    }
}
