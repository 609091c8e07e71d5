/*
 * Home screen activity, which loads household and phone data from the providers and gates the main
 * menu on it. onCreate counts launches in preferences, starts the Tapjoy and comScore sessions and
 * the notification timer, and sets the layout. onResume redraws through displayMain and reads that
 * launch count to decide on the rating prompt. displayMain keeps the menu under a touch-blocking
 * cover until both household and phone settings exist, then fills the title and tip and shows the
 * one-time takeover and notification prompts. dataUpdated, onActivityResult and the refresh menu
 * item feed back into the same drawing and provider calls.
 */
package com.cyrazo.androidfree;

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
import com.cyrazo.androidfree.activity.CoziBaseActivity;
import com.cyrazo.androidfree.activity.CoziWebView;
import com.cyrazo.androidfree.activity.DebuggingTools;
import com.cyrazo.androidfree.cache.ResourceState;
import com.cyrazo.androidfree.data.ClientStatusProvider;
import com.cyrazo.androidfree.data.CobrandProvider;
import com.cyrazo.androidfree.data.ConfigProvider;
import com.cyrazo.androidfree.data.HouseholdProvider;
import com.cyrazo.androidfree.data.PhoneSettingsProvider;
import com.cyrazo.androidfree.data.SubscriptionProvider;
import com.cyrazo.androidfree.model.Household;
import com.cyrazo.androidfree.model.PhoneSettings;
import com.cyrazo.androidfree.model.Subscription;
import com.cyrazo.androidfree.notificationservice.CoziNotificationService;
import com.cyrazo.androidfree.util.ActivityUtils;
import com.cyrazo.androidfree.util.AlertUtils;
import com.cyrazo.androidfree.util.AnalyticsUtils;
import com.cyrazo.androidfree.util.ClientUpdateUtils;
import com.cyrazo.androidfree.util.LogUtils;
import com.cyrazo.androidfree.util.PreferencesUtils;
import com.cyrazo.androidfree.util.StringUtils;
import com.cyrazo.androidfree.widget.PageLayout;
import com.tapjoy.TapjoyConnect;

public class CoziAndroid extends CoziBaseActivity {
    private final static String LOG_TAG = "CoziAndroid";

    public final static String EXTRA_SIGN_OUT_INTENT = "EXTRA_SIGN_OUT_INTENT";

    /**
     * Prefix of the boolean key in the takeover preferences file that records whether the takeover
     * dialog has been shown.
     */
    private final static String TAKEOVER_PREF_BASE = "Takeover";

    /**
     * Id of the refresh options item, matched in onMenuItemSelected.
     */
    private final static int REFRESH = Menu.FIRST;

    public final static String TAPJOY_ACTION_ID_SIGN_UP = "YOUR_TAPJOY_ACTION_ID";

    /**
     * Passed to comScore's Census in onCreate, and the account id is also written to the debug log
     * there.
     */
    private final static String COMSCORE_ACCOUNT_ID = "YOUR_COMSCORE_ACCOUNT_ID";
    private final static String COMSCORE_PUBLISHER_SECRET = "YOUR_COMSCORE_PUBLISHER_SECRET";

    /**
     * The prompt needs a launch count strictly greater than this, so with the default the 31st
     * creation of this activity is the first to see it.
     */
    public final static int NUM_LAUNCHES_BEFORE_PROMPT = 30;

    @Override
    public void onResume() {
	super.onResume();
	// Runs on every resume with isFirstLoad true, so the main menu is hidden again until the data
	// checks in displayMain pass.
	displayMain(true);

	// determine whether to prompt for rating...
	boolean dontPromptAgain = PreferencesUtils.getBoolean(this,
		PreferencesUtils.CoziPreference.DONT_PROMPT_FOR_RATINGS, false);
	if (!dontPromptAgain) {
	    // onCreate increments this count before onResume runs, so the very first creation already
	    // reads 1 here.
	    int numLaunches = PreferencesUtils.getInt(this, PreferencesUtils.CoziPreference.NEW_USER_USAGE, 0);
	    boolean overridePromptTiming = PreferencesUtils.getBoolean(this,
		    PreferencesUtils.CoziPreference.DEBUGGING_TOOLS_USE_APP_RATING_OVERRIDE, false);
	    long runsTillPrompt = NUM_LAUNCHES_BEFORE_PROMPT;

	    String marketUrl = ConfigProvider.getMarketUrl(this);

	    // The debugging tools can replace the threshold with a stored run count, which falls back
	    // to 30 when none is stored.
	    if (overridePromptTiming)
		runsTillPrompt = PreferencesUtils.getLong(this,
			PreferencesUtils.CoziPreference.DEBUGGING_TOOLS_APP_RATING_OVERRIDE_RUNS_VALUE,
			NUM_LAUNCHES_BEFORE_PROMPT);
	    // Nothing here clears the count, so once past the threshold the check repeats on every
	    // resume until DONT_PROMPT_FOR_RATINGS is set.
	    if (numLaunches > runsTillPrompt) {
		// if no market url, I can't even ask!
		if (!marketUrl.equals(""))
		    showDialog(115);
		else {
		    // Without a market url both flags are set, so this whole check is skipped on every
		    // later resume.
		    PreferencesUtils.putBoolean(this, PreferencesUtils.CoziPreference.DONT_PROMPT_FOR_RATINGS, true);
		    PreferencesUtils.putBoolean(this, PreferencesUtils.CoziPreference.RATINGS_REQUESTED, true);
		}
	    }
	}
    }

    @Override
    protected void verifyAuthentication() {
	// Passes true to the helper; when it reports the user is not authenticated, the home activity
	// closes itself.
	if (!ActivityUtils.verifyAuthentication(this, true)) {
	    finish();
	}
    }

    @Override
    public void onPause() {
	super.onPause();

	// Drops the household photo's bitmap, background, drawable and tag while paused so the image
	// can be collected; displayMain sets it again on resume for large-screen layouts.
	ImageView photo = (ImageView) this.findViewById(R.id.household_photo_main);
	if (photo != null) {
	    photo.setImageBitmap(null);
	    photo.setBackgroundDrawable(null);
	    photo.setImageDrawable(null);
	    photo.setTag(null);
	    System.gc();
	}
    }

    @Override
    public String getAdvertisingProductArea() {
	return "home";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	// The home view is tracked only for a signed-in user.
	if (ActivityUtils.isAuthenticated(this)) {
	    AnalyticsUtils.trackEvent(this, "Home View");
	}

	// One increment per activity creation, not per resume; onResume compares this count with the
	// rating threshold.
	int numLaunches = PreferencesUtils.getInt(this, PreferencesUtils.CoziPreference.NEW_USER_USAGE, 0);
	PreferencesUtils.putInt(this, PreferencesUtils.CoziPreference.NEW_USER_USAGE, numLaunches + 1);

	// The resource string goes through Boolean.parseBoolean, so any value other than "true"
	// (case-insensitive) leaves Tapjoy off.
	if (Boolean.parseBoolean(getString(R.string.use_tapjoy))) {
	    LogUtils.d(this, LOG_TAG, "Calling Tapjoy with app id: " + getString(R.string.tapjoy_app_id));
	    TapjoyConnect.requestTapjoyConnect(this, getString(R.string.tapjoy_app_id), getString(R.string.tapjoy_secret_key));
	}

	LogUtils.d(this, LOG_TAG, "Calling comScore with account id: " + COMSCORE_ACCOUNT_ID
		+ " using app_name: " + getString(R.string.app_name));
	Census.getInstance().notifyStart(getApplicationContext(), COMSCORE_ACCOUNT_ID, COMSCORE_PUBLISHER_SECRET);

	LogUtils.initializeUncaughtHandler(this);

	mCurrentPage = PageLayout.CurrentPage.Home;

	setContentView(R.layout.main, R.layout.main_content);

	// Started on each creation, after the layout is set.
	CoziNotificationService.initTimer(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent Data) {
	super.onActivityResult(requestCode, resultCode, Data);

	// Any result other than RESULT_OK, including a cancelled child activity, closes the home
	// screen.
	if (resultCode == RESULT_OK) {
	    displayMain(true);
	} else {
	    finish();
	}
    }

    /**
     * Reads household and phone data and fills the home page; isFirstLoad true hides the menu
     * first, while false (from dataUpdated) leaves its visibility as it was.
     */
    private void displayMain(boolean isFirstLoad) {
	View hideListView = this.findViewById(R.id.hide_list);
	View mainMenuListView = this.findViewById(R.id.main_menu_list);

	if (mainMenuListView != null && isFirstLoad) {
	    mainMenuListView.setVisibility(View.GONE);
	}

	if (hideListView != null) {
	    // The cover consumes every touch, because the listener returns true, so the hidden menu
	    // area cannot be tapped until the data check below removes the cover.
	    hideListView.setVisibility(View.VISIBLE);

	    if (hideListView != null) {
		hideListView.setOnTouchListener(new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
			return true;
		    }
		});
	    }
	}

	// The subscription, carrier and client status getters are called for their loading work; only
	// the phone settings and household results are used in this method.
	SubscriptionProvider subProvider = SubscriptionProvider.getInstance(this);
	subProvider.getSubscriptionOffering();
	subProvider.getSubscription();

	PhoneSettingsProvider phoneProvider = PhoneSettingsProvider.getInstance(this);
	phoneProvider.getCarrierInformation();
	PhoneSettings ps = phoneProvider.getPhoneSettings();

	ClientStatusProvider.getInstance(this).getStatus();
	Household household = HouseholdProvider.getInstance(this).getHousehold();

	// Only when household and phone settings are both present is the cover removed and the menu
	// shown; otherwise the page stays covered until a later call.
	if (household != null && ps != null) {
	    // need the household back so we can reset the title.
	    if (mPageLayout.isLargeScreenDevice()) {
		mPageLayout.setTitle(this.getResources().getString(R.string.header_home));
	    } else {
		// An empty or null household name leaves the title as it was; otherwise the name is shown
		// in upper case, e.g. "smith family" becomes "SMITH FAMILY".
		if (!StringUtils.isNullOrEmpty(household.getHouseholdName()))
		    mPageLayout.setTitle(household.getHouseholdName().toUpperCase());
	    }

	    if (hideListView != null)
		hideListView.setVisibility(View.GONE);
	    if (mainMenuListView != null)
		mainMenuListView.setVisibility(View.VISIBLE);
	}

	// Called whether or not the household loaded.
	mPageLayout.setHouseholdData();

	// fill in tip, etc.
	if (mPageLayout.isLargeScreenDevice() && household != null) {
	    mPageLayout.setHouseholdName(household, R.id.main_family_name, false);

	    int color = CobrandProvider.getInstance(this).getTodayTextColor();
	    TextView tv = (TextView) this.findViewById(R.id.main_family_name);
	    if (tv != null) {
		tv.setTextColor(color);
	    }
	    tv = (TextView) this.findViewById(R.id.main_tip_title);
	    if (tv != null) {
		tv.setTextColor(color);
	    }
	    String textToSet = "";
	    // With the default photo the page shows the missing-photo tip and a fixed drawable and
	    // hides the progress view; otherwise it picks a random tip and loads the real photo.
	    if (household.isDefaultHouseholdPhoto()) {
		textToSet = this.getString(R.string.missing_photo_tip);
		// we are going to put the icon in here.
		ImageView iv = (ImageView) this.findViewById(R.id.household_photo_main);
		if (iv != null) {
		    iv.setImageDrawable(this.getResources().getDrawable(R.drawable.large_default_photo));
		    iv.setVisibility(View.VISIBLE);
		    View progress = this.findViewById(R.id.household_photo_progress_main);
		    progress.setVisibility(View.GONE);
		}

	    } else {
		String[] tips = this.getResources().getStringArray(R.array.tips);
		// nextInt(length) yields an index from 0 to length minus 1, e.g. 0 to 4 for five tips.
		textToSet = tips[new java.util.Random().nextInt(tips.length)];

		mPageLayout.setHouseholdPhoto(household, R.id.household_photo_main, R.id.household_photo_progress_main);
	    }

	    tv = (TextView) this.findViewById(R.id.main_tip);
	    if (tv != null) {
		tv.setText(textToSet);
	    }
	}

	// Determine whether a Co-Brand Takeover has been shown to the user.
	boolean takeoverDialogShownThisTime = false;
	SharedPreferences takeoverPrefs = getSharedPreferences(
		PreferencesUtils.CoziPreferenceFile.TAKEOVER_PREFS.getFileName(), MODE_PRIVATE);

	SharedPreferences.Editor edit = takeoverPrefs.edit();
	// Check to see if a co-brand takeover is being shown IF it hasn't been already?
	CobrandProvider cobrandProvider = CobrandProvider.getInstance(this);
	// The flag records one showing per takeover period: it is set to true when the dialog is shown
	// and reset to false whenever the household is null or lacks the takeover look, so a later
	// takeover shows the dialog again.
	if (household != null && household.isInfinitiTakeoverLookAndFeel()) {
	    // The dialog also needs a non-empty title and body from the cobrand provider; if either is
	    // missing, the flag stays unset and the check repeats on the next call.
	    if (!takeoverPrefs.getBoolean(TAKEOVER_PREF_BASE + "InfinitiTakeover", false)
		    && !StringUtils.isNullOrEmpty(cobrandProvider.getIntroDialogTitle())
		    && !StringUtils.isNullOrEmpty(cobrandProvider.getIntroDialogBody())) {
		doDialogShow(110);
		takeoverDialogShownThisTime = true;
		edit.putBoolean(TAKEOVER_PREF_BASE + "InfinitiTakeover", true);
	    }
	} else
	    edit.putBoolean(TAKEOVER_PREF_BASE + "InfinitiTakeover", false);
	// Now do the real commit here.
	edit.commit();

	// The notification prompt waits when the takeover dialog was opened on this same pass, so the
	// two dialogs are never raised together; it can appear on a later call.
	if (household != null && !takeoverDialogShownThisTime) {
	    // Here, if the extra signing intent flag is not present (our hint that we're really logging out), prompt if necessary for
	    // push notifications, since we
	    // haven't already done this.
	    Bundle extras = getIntent().getExtras();
	    // When the intent carries EXTRA_SIGN_OUT_INTENT set to true, the prompt is skipped.
	    if (extras == null || !extras.getBoolean(EXTRA_SIGN_OUT_INTENT)) {
		Boolean bShowedInitialPrompt = PreferencesUtils.getBoolean(this,
			PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_SHOWED_INITIAL_PROMPT, false);
		// The flag is saved right after showDialog, so the prompt is raised at most once.
		if (!bShowedInitialPrompt) {
		    showDialog(113);
		    PreferencesUtils.putBoolean(this,
			    PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_SHOWED_INITIAL_PROMPT, true);
		}
	    }
	}

	// A long press on the logo opens the debugging tools; the listener is set again on each call.
	findViewById(R.id.logo).setOnLongClickListener(new View.OnLongClickListener() {

	    @Override
	    public boolean onLongClick(View v) {
		onDebuggingToolsClick(v);
		return true;
	    }
	});
    }

    @Override
    public void setupCobrand() {
	// Runs the base cobrand setup first, then fills the main menu rows.
	super.setupCobrand();
	setupMainMenu();
    }

    /**
     * Fills the cobrand parts of the main menu; it runs only when the page layout has a main-page
     * menu and is repeated when the subscription changes.
     */
    protected void setupMainMenu() {
	// The cobrands are responsible for localization of their own texts here...
	if (mPageLayout.hasMainPageMenu()) {
	    CobrandProvider cobrandProvider = CobrandProvider.getInstance(this);
	    Household household = HouseholdProvider.getInstance(this).getHousehold();

	    if (household != null) {
		// If a controlling cobrand exists...
		if (!StringUtils.isNullOrEmpty(cobrandProvider.getMainPageProductName(household))) {
		    ActivityUtils.setupSubscriptionInformationBlock(this, R.id.rowPremiumInfo, 0,
			    R.id.main_button_premium_info, cobrandProvider.getMainPageProductName(household),
			    "Home Premium Click");
		}

		// If we have an active subscription OR if we're upsell land, then show birthdays.
		Subscription sub = SubscriptionProvider.getInstance(this).getSubscription();
		// Rows are only ever made visible here, never hidden, so a birthdays row shown once stays
		// until the layout is rebuilt.
		if ((sub != null && sub.isActive()) || household.isUpsell())
		    this.findViewById(R.id.birthdaysRow).setVisibility(View.VISIBLE);
	    }

	    // Cobrand Marketing Row
	    int[] rowIds = { R.id.marketingRow0, R.id.marketingRow1, R.id.marketingRow2, R.id.marketingRow3 };
	    // Row index ii is both the cobrand link slot and the view slot; a row is shown only when
	    // both parts of its link are non-empty.
	    for (int ii = 0; ii < rowIds.length; ii++) {
		// Final copies let the click listener keep the index and link; the analytics Location is
		// that index, e.g. "2" for the third row.
		final int rowId = ii;
		final String[] linkInfo = cobrandProvider.getMainPageMarketingLink(rowId);
		// Check for null here!
		if (!StringUtils.isNullOrEmpty(linkInfo[0]) && !StringUtils.isNullOrEmpty(linkInfo[1])) {
		    View view = findViewById(rowIds[rowId]);
		    view.setVisibility(View.VISIBLE);
		    // set any listeners...
		    view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    CoziWebView.showWebView(CoziAndroid.this, linkInfo[1], linkInfo[0]);
			    AnalyticsUtils.trackEvent(CoziAndroid.this, "Home Marketing Click", new String[] { "Location" },
				    new String[] { String.valueOf(rowId) });
			}
		    });

		    TextView text = (TextView) view.findViewById(R.id.main_button_marketing);
		    // linkInfo[0] is the row text and is also the second text passed to showWebView.
		    text.setText(linkInfo[0]);
		}
	    }
	}
    }

    @Override
    public void subscriptionChanged() {
	super.subscriptionChanged();
	// Rebuilds the menu rows, which depend on the subscription's active state.
	setupMainMenu();
    }

    public void onDebuggingToolsClick(View v) {
	Intent i = new Intent(this, DebuggingTools.class);
	startActivity(i);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	super.onCreateOptionsMenu(menu);
	menu.add(0, REFRESH, 0, R.string.menu_refresh).setIcon(R.drawable.menu_refresh);
	return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
	boolean result = false;

	// Only the refresh item is handled here; every other item goes to the base class.
	switch (item.getItemId()) {
	case REFRESH:
	    refreshData();
	    result = true;
	    break;
	default:
	    result = super.onMenuItemSelected(featureId, item);
	    break;
	}

	return result;
    }

    /**
     * Asks the household, phone settings, carrier and client status providers to refresh; this
     * method does not redraw the page itself.
     */
    private void refreshData() {
	HouseholdProvider.getInstance(this).refresh();
	PhoneSettingsProvider phoneProvider = PhoneSettingsProvider.getInstance(this);
	phoneProvider.refreshCarrierInformation();
	phoneProvider.refreshPhoneSettings();
	ClientStatusProvider.getInstance(this).refresh();
    }

    @Override
    protected void checkClientStatus() {
	super.checkClientStatus();
	// Without a status nothing changes; with one, the update row's visibility follows
	// showHomePageMessaging.
	if (mStatus != null) {
	    View v = this.findViewById(R.id.updateRow);
	    if (v != null) {
		if (ClientUpdateUtils.showHomePageMessaging(mStatus))
		    v.setVisibility(View.VISIBLE);
		else
		    v.setVisibility(View.GONE);
	    }
	}
    }

    @Override
    public ResourceState.CoziDataType[] getDataTypes() {
	// Household and phone settings, the two data types this screen reads in displayMain.
	return new ResourceState.CoziDataType[] { ResourceState.CoziDataType.HOUSEHOLD,
		ResourceState.CoziDataType.PHONE_SETTINGS };
    }

    @Override
    public void dataUpdated() {
	// Passes false so a data update leaves the menu's current visibility as it is.
	displayMain(false);
    }

    @Override
    public void checkForErrors() {
	HouseholdProvider provider = HouseholdProvider.getInstance(this.getApplicationContext());

	mUpdateErrors = provider.getFailedHouseholdUpdates();

	// Only the first failed update is reported: dialog 108 when its title matches the
	// duplicate-email title string, dialog 101 for any other failure.
	if (mUpdateErrors != null && mUpdateErrors.size() > 0) {
	    AlertUtils.updateUpdateErrorMessaging(this, mUpdateErrors.get(0), provider.getHousehold());

	    if (this.getString(R.string.message_email_duplicate_title).equals(mUpdateErrors.get(0).getDialogTitle()))
		doDialogShow(108);
	    else
		doDialogShow(101);
	}
    }

    @Override
    protected void updateErrorDialogDismissed() {
	// Clears the failed updates before refreshing, so the same errors are not reported again by
	// checkForErrors.
	HouseholdProvider.getInstance(this.getApplicationContext()).clearFailedHouseholdUpdates();
	refreshData();
    }

    @Override
    protected int[] getButtonsToCobrand() {
	// No buttons for the base class to cobrand on this screen.
	return null;
    }

    @Override
    public boolean isEditActivity() {
	return false;
    }

}
