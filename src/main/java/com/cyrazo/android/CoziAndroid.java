package com.cyrazo.android;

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
import com.cyrazo.android.activity.CoziBaseActivity;
import com.cyrazo.android.activity.CoziWebView;
import com.cyrazo.android.activity.DebuggingTools;
import com.cyrazo.android.cache.ResourceState;
import com.cyrazo.android.data.ClientStatusProvider;
import com.cyrazo.android.data.CobrandProvider;
import com.cyrazo.android.data.ConfigProvider;
import com.cyrazo.android.data.HouseholdProvider;
import com.cyrazo.android.data.PhoneSettingsProvider;
import com.cyrazo.android.data.SubscriptionProvider;
import com.cyrazo.android.model.Household;
import com.cyrazo.android.model.PhoneSettings;
import com.cyrazo.android.model.Subscription;
import com.cyrazo.android.notificationservice.CoziNotificationService;
import com.cyrazo.android.util.ActivityUtils;
import com.cyrazo.android.util.AlertUtils;
import com.cyrazo.android.util.AnalyticsUtils;
import com.cyrazo.android.util.ClientUpdateUtils;
import com.cyrazo.android.util.LogUtils;
import com.cyrazo.android.util.PreferencesUtils;
import com.cyrazo.android.util.StringUtils;
import com.cyrazo.android.widget.PageLayout;
import com.tapjoy.TapjoyConnect;

import java.util.Random;

/**
 * Home screen. It redraws on every resume and data update, counts launches, and shows the one-time
 * dialogs: rating, takeover intro and notifications prompt.
 */
public class CoziAndroid extends CoziBaseActivity {

  public static final String EXTRA_SIGN_OUT_INTENT = "EXTRA_SIGN_OUT_INTENT";

  private static final String LOG_TAG = "CoziAndroid";
  /**
   * Menu item id. It is added in onCreateOptionsMenu and matched in onMenuItemSelected.
   */
  private static final int REFRESH = 1;

  public static final String TAPJOY_ACTION_ID_SIGN_UP = "YOUR_TAPJOY_ACTION_ID_SIGN_UP";

  /**
   * Account id and publisher secret for comScore.
   */
  private static final String COMSCORE_ACCOUNT_ID = "YOUR_COMSCORE_ACCOUNT_ID";

  private static final String COMSCORE_PUBLISHER_SECRET = "YOUR_COMSCORE_PUBLISHER_SECRET";
  /**
   * The prompt needs strictly more launches than this. With 30, the earliest prompt comes once the
   * counter reaches 31.
   */
  public static final int NUM_LAUNCHES_BEFORE_PROMPT = 30;

  /**
   * Prefix for keys in the takeover preferences file. The only key used here is
   * "TakeoverInfinitiTakeover".
   */
  private static final String TAKEOVER_PREF_BASE = "Takeover";

  /**
   * This is called each time the main screen is returned to. On resume gets any
   * updated data for the screen and prompts for rating the Cozi app in the market.
   * This will only happen if
   * 1.) The app has been launched more than NUM_LAUNCHES_BEFORE_PROMPT times
   * 2.) The user has not already been asked.
   * 3.) There is a url for the current market available.
   */
  @Override
  public void onResume() {
    super.onResume();
    // Passing true hides the menu list again on every resume until household and phone settings
    // are both loaded.
    displayMain(true);
    //Check for if we have already prompted for ratings
    boolean dontPromptAgain = PreferencesUtils.getBoolean(this,
        PreferencesUtils.CoziPreference.DONT_PROMPT_FOR_RATINGS,
        false);
    //If we haven't we can put up the prompt
    if (!dontPromptAgain) {
      //Check for number of previous launches
      int numLaunches = PreferencesUtils.getInt(this,
          PreferencesUtils.CoziPreference.NEW_USER_USAGE, 0);
      //Check for the debugging tools override of the prompting timing
      boolean overridePromptTiming = PreferencesUtils.getBoolean(this,
          PreferencesUtils.CoziPreference.DEBUGGING_TOOLS_USE_APP_RATING_OVERRIDE,
          false);
      //Set the default for when you prompt.
      long runsTillPrompt = NUM_LAUNCHES_BEFORE_PROMPT;
      // An empty market URL means there is nowhere to rate. The else branch below then switches
      // the prompt off for good.
      String marketUrl = ConfigProvider.getMarketUrl(this);
      if (overridePromptTiming) {
        //If the prompting timing is overridden get the value they want
        runsTillPrompt = PreferencesUtils.getLong(this,
            PreferencesUtils.CoziPreference.DEBUGGING_TOOLS_APP_RATING_OVERRIDE_RUNS_VALUE,
            NUM_LAUNCHES_BEFORE_PROMPT);
      }
      // The comparison is strict. An override of 0 prompts on the first launch, because onCreate
      // has already raised the count to at least 1.
      if (numLaunches > runsTillPrompt) {
        if (!marketUrl.equals("")) {
          //Show the prompt for ratings
          showDialog(PROMPT_FOR_RATINGS);
        } else {
          //Skip the prompt for ratings
          PreferencesUtils.putBoolean(this,
              PreferencesUtils.CoziPreference.DONT_PROMPT_FOR_RATINGS, true);
          // Both flags are set so this branch runs at most once. After this, the rating check is
          // skipped on every later resume.
          PreferencesUtils.putBoolean(this,
              PreferencesUtils.CoziPreference.RATINGS_REQUESTED, true);
        }
      }
    }
  }

  @Override
  protected void verifyAuthentication() {
    if (!ActivityUtils.verifyAuthentication(this, true)) {
      finish();
    }
  }

  /**
   * A hook that is called when an activity is pausing. This clears the household photo.
   */
  @Override
  public void onPause() {
    super.onPause();
    // All four image references are cleared so the photo bitmap is not held while paused. onResume
    // redraws the screen through displayMain.
    ImageView iv = (ImageView) findViewById(R.id.household_photo_main);
    if (iv != null) {
      iv.setImageBitmap(null);
      iv.setBackgroundDrawable(null);
      iv.setImageDrawable(null);
      iv.setTag(null);
      System.gc();
    }
  }

  @Override
  public String getAdvertisingProductArea() {
    return "home";
  }

  /** {@inheritDoc} */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (ActivityUtils.isAuthenticated(this)) {
      AnalyticsUtils.trackEvent(this, "Home View");
    }

    // Update new user usage
    int numLaunches = PreferencesUtils.getInt(this,
        PreferencesUtils.CoziPreference.NEW_USER_USAGE, 0);
    // The launch counter is raised only in onCreate. Returning to this screen through onResume
    // does not add a launch.
    PreferencesUtils.putInt(this,
        PreferencesUtils.CoziPreference.NEW_USER_USAGE, ++numLaunches);

    // Call TapJoy if required
    if (Boolean.parseBoolean(getString(R.string.use_tapjoy))) {
      LogUtils.d(this, LOG_TAG, "Calling Tapjoy with app id: " + getString(R.string.tapjoy_app_id));
      TapjoyConnect.requestTapjoyConnect(this, getString(R.string.tapjoy_app_id),
          getString(R.string.tapjoy_secret_key));
    }

    // Call comScore
    LogUtils.d(this, LOG_TAG, "Calling comScore with account id: " + COMSCORE_ACCOUNT_ID
        + " using app_name: " + getString(R.string.app_name));

    // This runs on every onCreate of this activity, not once per process.
    Census.getInstance().notifyStart(
        getApplicationContext(),
        COMSCORE_ACCOUNT_ID,
        COMSCORE_PUBLISHER_SECRET);

    // Install the handler for uncaught exceptions
    LogUtils.initializeUncaughtHandler(this);

    // Set up common stuff that is in the home view.
    mCurrentPage = PageLayout.CurrentPage.Home;
    setContentView(R.layout.main, R.layout.main_content);
    CoziNotificationService.initTimer(this);
  }

  /** {@inheritDoc} */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Every request code is handled the same way. RESULT_OK reloads the screen; any other result,
    // including RESULT_CANCELED, closes the home screen.
    if (resultCode == RESULT_OK) {
      // this is a return from sign in, so refresh the data
      displayMain(true);
    } else
      // the sign-in failed, so just end this activity.
      // will put up the default view on main activity
      finish();
  }

  /**
   * The hide_list cover is made visible on every call and swallows touches. It is hidden, and the
   * menu list shown, only once household and phone settings are both non-null. isFirstLoad true
   * also forces the menu list hidden first.
   */
  private void displayMain(boolean isFirstLoad) {
    final View hideListView = findViewById(R.id.hide_list);
    final View mainMenuListView = findViewById(R.id.main_menu_list);

    if (mainMenuListView != null && isFirstLoad) { // ensure it is hidden initially
      mainMenuListView.setVisibility(View.GONE);
    }
    if (hideListView != null) { // Make sure it's present
      hideListView.setVisibility(View.VISIBLE);

      if (hideListView != null) {
        hideListView.setOnTouchListener(new View.OnTouchListener() {

          @Override
          public boolean onTouch(View v, MotionEvent event) {
            // eat the touch event, don't forward it to the menu behind us
            return true;
          }
        });
      }
    }

    SubscriptionProvider subProvider = SubscriptionProvider.getInstance(this);
    subProvider.getSubscriptionOffering();
    subProvider.getSubscription();

    PhoneSettingsProvider phoneProvider = PhoneSettingsProvider.getInstance(this);
    phoneProvider.getCarrierInformation();
    PhoneSettings ps = phoneProvider.getPhoneSettings();

    ClientStatusProvider.getInstance(this).getStatus();

    Household household = HouseholdProvider.getInstance(this).getHousehold();
    // If either value is null, the cover stays up and the title is left unchanged.
    if (household != null && ps != null) {
      // Large screens always show the fixed home header. Small screens show the uppercased
      // household name, and keep the previous title when the name is empty.
      if (mPageLayout.isLargeScreenDevice()) {
        mPageLayout.setTitle(getResources().getString(R.string.header_home));
      } else if (!StringUtils.isNullOrEmpty(household.getHouseholdName())) {
        mPageLayout.setTitle(household.getHouseholdName().toUpperCase());
      }
      if (hideListView != null) {
        hideListView.setVisibility(View.GONE);
      }
      if (mainMenuListView != null) {
        mainMenuListView.setVisibility(View.VISIBLE);
      }
    }
    // Setup the base portions of the footer
    mPageLayout.setHouseholdData();

    // handle the large screen display
    if (mPageLayout.isLargeScreenDevice()) {
      if (household != null) {

        // Set the household name
        mPageLayout.setHouseholdName(household, R.id.main_family_name, false);

        // style it from the cobrand parms
        int color = CobrandProvider.getInstance(this).getTodayTextColor();
        TextView famName = (TextView) findViewById(R.id.main_family_name);
        if (famName != null) {
          famName.setTextColor(color);
        }
        TextView tt = (TextView) findViewById(R.id.main_tip_title);
        if (tt != null) {
          tt.setTextColor(color);
        }

        String textToSet;
        if (household.isDefaultHouseholdPhoto()) {
          textToSet = getString(R.string.missing_photo_tip);
          //Have to set the image to the default since it 
          //won't be set by the setHouseholdPhoto method below 
          ImageView iv = (ImageView) findViewById(
              R.id.household_photo_main);
          if (iv != null) {
            iv.setImageDrawable(
                getResources().getDrawable(R.drawable.large_default_photo));
            iv.setVisibility(View.VISIBLE);
            View progress = findViewById(R.id.household_photo_progress_main);
            progress.setVisibility(View.GONE);
          }
        } else {
          // Get the tips and randomly choose one to display
          String[] tips = getResources().getStringArray(R.array.tips);
          // The tips array must not be empty, because nextInt(0) throws IllegalArgumentException.
          // With 5 tips, the index is 0 to 4.
          textToSet = tips[new Random().nextInt(tips.length)];

          // Try to set a cobranded household photo
          mPageLayout.setHouseholdPhoto(household,
              R.id.household_photo_main, R.id.household_photo_progress_main);
        }
        // Set the text on the page
        TextView tv = (TextView) findViewById(R.id.main_tip);
        if (tv != null) {
          tv.setText(textToSet);
        }
      }
    }

    // If infiniti mode is enabled, pop up an introduction to infiniti mode dialog
    boolean takeoverDialogShownThisTime = false;

    SharedPreferences takeoverPrefs = getSharedPreferences(
        PreferencesUtils.CoziPreferenceFile.TAKEOVER_PREFS.getFileName(), MODE_PRIVATE);
    SharedPreferences.Editor edit = takeoverPrefs.edit();
    CobrandProvider cobrandProvider = CobrandProvider.getInstance(this);

    // The seen flag is set to true only when the dialog is actually shown. If the intro title or
    // body is empty, the flag stays false and the dialog is tried again on later calls.
    if (household != null && household.isInfinitiTakeoverLookAndFeel()) {
      if (!takeoverPrefs.getBoolean(TAKEOVER_PREF_BASE + "InfinitiTakeover", false)) {
        // make sure the user has not yet seen the dialog and that
        // there is dialog text available
        if (!StringUtils.isNullOrEmpty(cobrandProvider.getIntroDialogTitle())
            && !StringUtils.isNullOrEmpty(cobrandProvider.getIntroDialogBody())) {
          doDialogShow(DIALOG_TAKEOVER_INTRO);
          takeoverDialogShownThisTime = true;
          edit.putBoolean(TAKEOVER_PREF_BASE + "InfinitiTakeover", true);
        }
      }
    } else {
      // user is not in takeover mode so record preference as false so that if they
      // ever go back, we will show the welcome once more.
      edit.putBoolean(TAKEOVER_PREF_BASE + "InfinitiTakeover", false);
    }
    // commit writes synchronously on every displayMain call, even when no value changed.
    edit.commit();

    // If they are authenticated with a new clean login and have not been shown the push info dialog
    // then show it.  We don't show the push info prompt after a sign out back into main view
    if (household != null && !takeoverDialogShownThisTime) {
      Bundle extras = getIntent().getExtras();
      // A missing extra reads as false, so an ordinary launch counts as a fresh sign-in.
      if (extras == null || !extras.getBoolean(EXTRA_SIGN_OUT_INTENT)) {
        if (!PreferencesUtils.getBoolean(this,
            PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_SHOWED_INITIAL_PROMPT, false)) {
          showDialog(DIALOG_DEVICE_NOTIFICATIONS_PROMPT_SIGNUP_PRIMARY);
          // The flag is written right after the dialog is requested, so the prompt appears at most
          // once whatever the user answers.
          PreferencesUtils.putBoolean(this,
              PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_SHOWED_INITIAL_PROMPT, true);
        }
      }
    }

    //Put the hook into the debug tools
    View iv = findViewById(R.id.logo);
    // The listener is replaced on every displayMain call, so only one handler is ever attached.
    iv.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        onDebuggingToolsClick(v);
        return true;
      }
    });
  }

  /**
   * Applies the cobrand and then sets up the main menu rows.
   */
  @Override
  public void setupCobrand() {
    super.setupCobrand();
    // The menu rows are set up after the base cobrand is applied.
    setupMainMenu();

  }

  /**
   * Setup the main menu rows: the premium info row, the birthdays row and the marketing rows.
   * The marketing rows are driven by text that comes from the cobrand parms.
   * This routines makes sure we have <b>both</b> text values set, before showing a "marketing" button
   * row.
   */
  protected void setupMainMenu() {
    // Rows are only ever made visible here, never hidden. A row shown earlier stays visible even
    // if its data later disappears.
    if (mPageLayout.hasMainPageMenu()) {
      CobrandProvider cobrandProvider = CobrandProvider.getInstance(this);
      Household household = HouseholdProvider.getInstance(this).getHousehold();

      if (household != null) {
        if (!StringUtils.isNullOrEmpty(cobrandProvider.getMainPageProductName(household))) {
          ActivityUtils.setupSubscriptionInformationBlock(this, R.id.rowPremiumInfo, 0,
              R.id.main_button_premium_info,
              cobrandProvider.getMainPageProductName(household), "Home Premium Click");
        }

        // display the birthdays row for premium users as well as for upsell users
        Subscription sub = SubscriptionProvider.getInstance(this).getSubscription();
        // The birthdays row is shown for an active subscription or for an upsell household.
        if ((sub != null && sub.isActive()) || household.isUpsell()) {
          findViewById(R.id.birthdaysRow).setVisibility(View.VISIBLE);
        }
      }

      // Look for marketing buttons offered by the cobrand and display
      // them if present and complete
      final int[] rowIds = {R.id.marketingRow0, R.id.marketingRow1, R.id.marketingRow2,
          R.id.marketingRow3};

      for (int ii = 0; ii < rowIds.length; ii++) {

        // This final copy is needed so the anonymous click listener can capture the index. It also
        // serves as the analytics location, 0 to 3.
        final int rowId = ii;
        final String[] linkInfo = cobrandProvider.getMainPageMarketingLink(rowId);

        // Entry 0 is the row text, and entry 1 is the second argument to showWebView. Both must be
        // non-empty for the row to appear.
        if (!StringUtils.isNullOrEmpty(linkInfo[0]) && !StringUtils.isNullOrEmpty(linkInfo[1])) {
          View view = findViewById(rowIds[rowId]);
          view.setVisibility(View.VISIBLE);
          view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              CoziWebView.showWebView(CoziAndroid.this, linkInfo[1], linkInfo[0]);
              // Gather analytics around which of the marketing buttons was pressed
              AnalyticsUtils.trackEvent(CoziAndroid.this, "Home Marketing Click", new String[] {
                "Location"}, new String[] {String.valueOf(rowId)});
            }
          });
          TextView text = (TextView) view.findViewById(R.id.main_button_marketing);
          text.setText(linkInfo[0]);
        }
      }
    }
  }

  /** {@inheritDoc} */
  @Override
  public void subscriptionChanged() {
    super.subscriptionChanged();
    // The menu is rebuilt so the premium and birthdays rows reflect the new subscription.
    setupMainMenu();
  }

  /**
   * Handle the long click on the debug tools
   *
   * @param v the clicked view
   */
  public void onDebuggingToolsClick(View v) {
    startActivity(new Intent(this, DebuggingTools.class));
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);

    menu.add(0, REFRESH, 0, R.string.menu_refresh).setIcon(R.drawable.menu_refresh);

    return true;
  }

  @Override
  public boolean onMenuItemSelected(int featureId, MenuItem item) {
    boolean superCall = false;

    switch (item.getItemId()) {
      case REFRESH:
        refreshData();
        // Returning true marks the refresh item as handled.
        superCall = true;
        break;
      default:
        superCall = super.onMenuItemSelected(featureId, item);
        break;
    }
    return superCall;
  }

  private void refreshData() {
    HouseholdProvider.getInstance(this).refresh();
    PhoneSettingsProvider phoneProvider = PhoneSettingsProvider.getInstance(this);
    phoneProvider.refreshCarrierInformation();
    phoneProvider.refreshPhoneSettings();
    ClientStatusProvider.getInstance(this).refresh();
  }

  /**
   * Shows or hides the update row depending on the client status.
   */
  @Override
  protected void checkClientStatus() {
    super.checkClientStatus();

    // When there is no status, the update row keeps its current visibility.
    if (mStatus != null) {
      View v = findViewById(R.id.updateRow);
      if (v != null) {
        boolean showError = ClientUpdateUtils.showHomePageMessaging(mStatus);

        if (showError) {
          v.setVisibility(View.VISIBLE);
        } else {
          v.setVisibility(View.GONE);
        }
      }
    }
  }

  /** {@inheritDoc} */
  @Override
  public ResourceState.CoziDataType[] getDataTypes() {
    // These are the two values displayMain waits for before it shows the menu list.
    return new ResourceState.CoziDataType[] {ResourceState.CoziDataType.HOUSEHOLD,
        ResourceState.CoziDataType.PHONE_SETTINGS};
  }

  /** {@inheritDoc} */
  @Override
  public void dataUpdated() {
    // Passing false leaves the menu list visible if it is already showing.
    displayMain(false);
  }

  /**
   * Main activity handles failed household updates. If there are failures,
   * messaging is put up.
   */
  @Override
  public void checkForErrors() {
    HouseholdProvider provider = HouseholdProvider.getInstance(getApplicationContext());
    mUpdateErrors = provider.getFailedHouseholdUpdates();
    // Only the first failed update is reported. The duplicate-email dialog is picked only when its
    // title equals that string resource exactly.
    if (mUpdateErrors != null && mUpdateErrors.size() > 0) {
      AlertUtils.updateUpdateErrorMessaging(this, mUpdateErrors.get(0), provider.getHousehold());

      if (this.getString(R.string.message_email_duplicate_title)
          .equals(mUpdateErrors.get(0).getDialogTitle())) {
        doDialogShow(DIALOG_DUP_EMAIL);
      } else {
        doDialogShow(DIALOG_UPDATE_ERROR_ID);
      }
    }
  }

  @Override
  protected void updateErrorDialogDismissed() {
    HouseholdProvider provider = HouseholdProvider.getInstance(getApplicationContext());
    // The recorded failures are cleared before the reload.
    provider.clearFailedHouseholdUpdates();
    refreshData();
  }

  /** 
   * All the button for the main activity need the cobrand treatment. They are individually set.
   * {@inheritDoc} */
  @Override
  protected int[] getButtonsToCobrand() {
    return null;
  }

  @Override
  public boolean isEditActivity() {
    return false;
  }
}
