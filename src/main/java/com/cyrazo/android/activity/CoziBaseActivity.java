/*
 * Abstract base activity that gives its subclasses shared lifecycle behaviour. On create it
 * decides whether ads are enabled, starts analytics tracking and reads the client status. On
 * resume it checks authentication, a pending subscription purchase, client update notices and
 * connectivity, and registers a broadcast receiver for the data types the subclass reports;
 * onPause stops the ad thread and unregisters that receiver. Dialogs go through the Activity
 * showDialog, onCreateDialog and onPrepareDialog path, with doDialogShow as the entry point that
 * can suppress a repeated offline error dialog. Navigation handlers route launches through
 * startActivityWithInterstitial, and setupCobrand restyles the navigation rows and icons for the
 * active cobrand.
 */
package com.cyrazo.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrazo.android.CoziApplication;
import com.cyrazo.android.R;
import com.cyrazo.android.cache.ResourceState;
import com.cyrazo.android.data.AccountFacade;
import com.cyrazo.android.data.ClientStatusProvider;
import com.cyrazo.android.data.CobrandProvider;
import com.cyrazo.android.data.ConfigProvider;
import com.cyrazo.android.data.HouseholdProvider;
import com.cyrazo.android.data.SubscriptionProvider;
import com.cyrazo.android.data.UpdateError;
import com.cyrazo.android.model.ClientStatus;
import com.cyrazo.android.model.Household;
import com.cyrazo.android.model.Subscription;
import com.cyrazo.android.model.SubscriptionOffering;
import com.cyrazo.android.receiver.CoziActivityInterface;
import com.cyrazo.android.receiver.CoziBroadcastReceiver;
import com.cyrazo.android.util.AIMatchAdapter;
import com.cyrazo.android.util.ActivityUtils;
import com.cyrazo.android.util.AdvertisingThread;
import com.cyrazo.android.util.AlertUtils;
import com.cyrazo.android.util.AnalyticsUtils;
import com.cyrazo.android.util.ClientUpdateUtils;
import com.cyrazo.android.util.DateUtils;
import com.cyrazo.android.util.IOUtils;
import com.cyrazo.android.util.PreferencesUtils;
import com.cyrazo.android.util.StatusCodes;
import com.cyrazo.android.util.StringUtils;
import com.cyrazo.android.widget.CoziAlertDialog;
import com.cyrazo.android.widget.CoziAlertWithNeutral;
import com.cyrazo.android.widget.EditDialog;
import com.cyrazo.android.widget.PageLayout;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Concrete subclasses implement updateErrorDialogDismissed, isEditActivity and
 * getButtonsToCobrand, plus getDataTypes, which drives receiver registration and the load-error
 * dialog; the layout they set must contain R.id.page_layout, because onResume uses mPageLayout
 * without a null check.
 */
public abstract class CoziBaseActivity extends Activity implements CoziActivityInterface {

  /**
   * Ids for the switch in onCreateDialog. They start at 100, and onCreateDialog checks list
   * indexes first, so an mDialogs list of 100 or fewer entries never shadows them.
   */
  static final int DIALOG_LOAD_ERROR_ID = 100;
  protected static final int DIALOG_UPDATE_ERROR_ID = 101;
  public static final int DIALOG_NO_OFFLINE_EDIT = 102;
  static final int DIALOG_CLIENT_IMPORTANT_UPDATE = 103;
  static final int DIALOG_CLIENT_CRITICAL_UPDATE = 104;
  static final int DIALOG_CLIENT_DEPRECATED = 105;
  static final int DIALOG_CLIENT_UNSUPPORTED = 106;
  static final int DIALOG_OFFLINE = 107;
  protected static final int DIALOG_DUP_EMAIL = 108;
  static final int DIALOG_SUBSCRIPTION_ERROR = 109;
  public static final int DIALOG_TAKEOVER_INTRO = 110;
  public static final int DIALOG_NOTIFY_FAMILY = 111;
  public static final int DIALOG_SUBSCRIPTION_PENDING = 112;
  public static final int DIALOG_DEVICE_NOTIFICATIONS_PROMPT_SIGNUP_PRIMARY = 113;
  public static final int DIALOG_REDUCED_REMINDERS = 114;
  public static final int PROMPT_FOR_RATINGS = 115;

  /**
   * Bundle keys that carry the subscription error title and message across activity recreation.
   */
  private static final String KEY_SUB_ERROR_TITLE = "subErrorTitle";
  private static final String KEY_SUB_ERROR_MSG = "subErrorMsg";

  public static final String LEARN_MORE_DEVICE_NOTIFICATIONS_URL = "http://www.family-app.example/Help-Mobile-Android-Notifications.htm";
  public static final String LEARN_MORE_NOTIFY_FAMILY_URL = "http://www.family-app.example/Help-Mobile-Android-NotifyFamily.htm";

  /**
   * Subclass-owned dialogs indexed by dialog id: onCreateDialog returns mDialogs.get(id) for any
   * id below the list size, and onPrepareDialog resizes those same dialogs on large screens.
   */
  protected List<EditDialog> mDialogs;
  /**
   * Errors from the latest update. doDialogShow inspects only the first entry, while the
   * update-error and duplicate-email dialogs render the whole list.
   */
  protected List<UpdateError> mUpdateErrors;

  private String mSubscriptionErrorTitle;
  private String mSubscriptionErrorMsg;
  protected ClientStatus mStatus;
  /**
   * Together with mOfflineDialogLastShown, this throttles the offline update-error dialog in
   * doDialogShow; userWentOnline and userWentOffline both clear it, so any connectivity change
   * allows the dialog again.
   */
  private boolean mOfflineDialogShown = false;
  private Date mOfflineDialogLastShown = null;
  protected PageLayout mPageLayout = null;

  /**
   * Passed to PageLayout in setContentView and again on each onResume; subclasses set it to mark
   * which navigation page they are, and onHomeClick uses it to skip relaunching home.
   */
  protected PageLayout.CurrentPage mCurrentPage = PageLayout.CurrentPage.SubPage;
  protected boolean mWindowShadeEnabled = false;

  private BroadcastReceiver mReceiver = null;
  private View mWindowShade;
  /**
   * Status code from the most recent loadError call, defaulting to 200; read when the load-error
   * dialog is built or refreshed.
   */
  private int mLoadStatus = 200;
  /**
   * Set by recordAdExpansion and consumed once by the next onResume, which hands it to the new
   * advertising thread and then resets it to false.
   */
  private boolean mAdExpanded = false;
  /**
   * Last result of checkConnectivity. It starts true, so the first check reports a transition only
   * when the device is offline; loadError drops errors while it is false.
   */
  protected boolean mIsConnected = true;
  /**
   * Cached ads decision. updateAdVisibility recomputes it and only calls
   * PageLayout.showAdvertising when the value changes.
   */
  private boolean mAdsEnabled = false;
  private AdvertisingThread mAdvertisingThread = null;
  private AdvertisingThread mSponsorshipBarAdvertisingThread = null;
  protected GoogleAnalyticsTracker tracker = null;
  /**
   * Created only in onCreate when interstitials apply; while it is null, navigation launches go
   * straight to startActivity.
   */
  private AIMatchAdapter mAIMatchAdapter = null;

  /**
   * Set from the cobrand on each setupCobrand call; true switches the navigation to gray icons,
   * highlighted rows and gray buttons.
   */
  protected boolean mUseGrayNav = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Ads need both the config flag and a non-null product area; the base
    // getAdvertisingProductArea returns null, so ads stay off unless a subclass overrides it.
    mAdsEnabled = ConfigProvider.isAdvertisingEnabled(this) && getAdvertisingProductArea() != null;
    tracker = AnalyticsUtils.startTracker(this);
    // Read here for the first dialogs and reread by checkClientStatus on every resume.
    mStatus = ClientStatusProvider.getInstance(this).getStatus();
    // Restores the subscription error text so a subscription error dialog rebuilt after recreation
    // still has its title and message.
    if(savedInstanceState!= null) {
      mSubscriptionErrorTitle = savedInstanceState.getString(KEY_SUB_ERROR_TITLE);
      mSubscriptionErrorMsg = savedInstanceState.getString(KEY_SUB_ERROR_MSG);
    }

    Household household = HouseholdProvider.getInstance(this).getHousehold();
    // The adapter exists only when the activity opts in through hasInterstitialAd and the
    // household has interstitial ads; a null household leaves it null.
    if(hasInterstitialAd() && (household != null) && household.hasInterstitialAds()) {
      mAIMatchAdapter = new AIMatchAdapter(this);
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The message is saved only together with a title, matching onPrepareDialog, which applies
    // both only when the title is non-null.
    if(mSubscriptionErrorTitle != null) {
      outState.putString(KEY_SUB_ERROR_TITLE, mSubscriptionErrorTitle);
      outState.putString(KEY_SUB_ERROR_MSG, mSubscriptionErrorMsg);
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Stops the tracker started by AnalyticsUtils.startTracker in onCreate.
    AnalyticsUtils.stopTracker();
  }

  @Override
  protected void onStart() {
    super.onStart();
   
    // Runs on every start; setupCobrand itself skips the PageLayout step when no layout has been
    // set yet.
    setupCobrand();
    
    // Requests a fresh interstitial on each start so a later navigation click through
    // startActivityWithInterstitial has one ready to display.
    if(mAIMatchAdapter != null) {
      mAIMatchAdapter.requestNewInterstitialAd();
    }

  }
  
   protected void verifyAuthentication()  {
    ActivityUtils.verifyAuthentication(this, false);
  }

  /**
   * Stored in preferences, so the welcome page appears at most once until that preference is
   * cleared.
   */
  private boolean hasShownGoldWelcome() {
    return PreferencesUtils.getBoolean(this, PreferencesUtils.CoziPreference.COZI_GOLD_SHOWN_GOLD_WELCOME, false);
  }

  private void setHasShownGoldWelcome(boolean hasShown) {
    PreferencesUtils.putBoolean(this, PreferencesUtils.CoziPreference.COZI_GOLD_SHOWN_GOLD_WELCOME, hasShown);
  }

  protected void showGoldWelcome() {

    Household household = HouseholdProvider.getInstance(this).getHousehold();

    if(household != null && household.isCoziGold() && !hasShownGoldWelcome()) {
      // The flag is written before the web view opens, so returning to this activity and resuming
      // again does not show the page a second time.
      setHasShownGoldWelcome(true);

      CoziWebView.showWebView(this, "http://www.family-app.example/Mobile-Android-Gold-Welcome.htm",
          getResources().getString(R.string.header_ad_free_welcome));
    }
  }

  /**
   * Checks if a subscription purchase was  pending and shows an error message if the purchase was unsuccessful.
   */
  private void checkSubscription() {
    // Acts only while a purchase is flagged pending. After refreshing, a null subscription or a
    // status of "canceled" counts as failure; any other status leaves the pending flag set, so the
    // check repeats on the next resume.
    SubscriptionProvider subProv = SubscriptionProvider.getInstance(this);
    if(subProv.isPurchasePending()) {
     subProv.refreshSubscription();
     Subscription sub = subProv.getSubscription();
     if(sub == null || (sub != null && sub.getStatus() != null && sub.getStatus().equals("canceled"))) {
         AnalyticsUtils.trackEvent(this, "Premium Subscribe Failure Notification");
         // A failed purchase also refreshes the household, so household-dependent state is
         // reloaded.
         HouseholdProvider.getInstance(this).refresh();

         // Index 0 is the title and index 1 the message. They are kept in fields because
         // onCreateDialog and onPrepareDialog read them later and onSaveInstanceState preserves
         // them.
         String[] tm = AlertUtils.getSubscriptionErrorMessaging(this, sub);
         mSubscriptionErrorTitle = tm[0];
         mSubscriptionErrorMsg = tm[1];

         doDialogShow(DIALOG_SUBSCRIPTION_ERROR);
         // Cleared only on failure and only after the dialog is requested; a successful or
         // still-pending purchase keeps the flag.
         subProv.setIsPurchasePending(false);
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Order matters: authentication, subscription and welcome checks run before receiver
    // registration, and checkClientStatus refreshes mStatus before checkConnectivity uses it for
    // the in-area message.
    verifyAuthentication();
    checkSubscription();
    showGoldWelcome();
    // One receiver is built per activity instance and reused across resume and pause cycles, with
    // this activity as its callback target.
    if (mReceiver == null) {
      mReceiver = new CoziBroadcastReceiver(this);
    }
    // A null data-type array means no receiver is registered; onPause tests the same condition
    // before unregistering, so both methods must see the same nullness from getDataTypes.
    ResourceState.CoziDataType[] dataTypes = getDataTypes();
    if(dataTypes != null) {
      IntentFilter filter = new IntentFilter();
      for(int i = 0; i < dataTypes.length; i++) {
        filter.addAction(dataTypes[i].getBroadcastAction());
      }

      // Beyond the subclass data types, every registering activity also listens for cobrand and
      // subscription changes, service start and stop, load and update errors, and connectivity
      // changes.
      filter.addAction(ResourceState.CoziDataType.COBRAND.getBroadcastAction());
      filter.addAction(ResourceState.CoziDataType.SUBSCRIPTION.getBroadcastAction());
      filter.addAction("com.cyrazo.android.actions.SERVICE_STARTED");
      filter.addAction("com.cyrazo.android.actions.SERVICE_STOPPED");
      filter.addAction("com.cyrazo.android.actions.LOAD_ERROR");
      filter.addAction("com.cyrazo.android.actions.UPDATE_ERROR");
      filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
      registerReceiver(mReceiver, filter);
    }
    checkClientStatus();

    checkConnectivity();
    checkForErrors();
    // mPageLayout must be non-null here; checkConnectivity has already tried setupTitleBar if it
    // was missing.
    mPageLayout.setCurrentPage(mCurrentPage);
    // Runs after mAdsEnabled was set in onCreate, so on the first resume the layout changes only
    // if the ad configuration changed since then.
    updateAdVisibility();

     // Start showing ads after the rest of the page is loaded.
    if(mAdsEnabled) {
      // The sponsorship bar is shown only when the subclass opts in through useSponsorshipBar and
      // the layout actually contains the container.
      View sponsorshipBar = findViewById(R.id.sponsorship_bar_container);
      if(useSponsorshipBar() && sponsorshipBar != null) {
        sponsorshipBar.setVisibility(View.VISIBLE);
       }

      // A new advertising thread is created on every resume with ads enabled and stopped in
      // onPause; the expansion flag is passed in and then cleared, so one recordAdExpansion call
      // affects only this resume.
      mAdvertisingThread = new AdvertisingThread(this, mPageLayout.isLargeScreenDevice(), false,
          mPageLayout.getAdIdAIMatch(), R.id.sponsorship_bar, mPageLayout.isRectangleAd(), useSponsorshipBar(), mAdExpanded );

      mAdExpanded = false;
    }
  }

  /**
   * Call this on a page that expands the advertising.
   * The next advertising thread started on resume is then created as expanded.
   */
  public void recordAdExpansion() {
    mAdExpanded = true;
  }

  @Override
  public void onPause() {
    // Ad threads are stopped before the receiver is unregistered and before super.onPause.
    if(mAdvertisingThread !=null) {
      mAdvertisingThread.stop();
    }

    if(mSponsorshipBarAdvertisingThread != null) {
      mSponsorshipBarAdvertisingThread.stop();
    }

    // Mirrors the registration test in onResume; unregistering a receiver that was never
    // registered would throw.
    if (getDataTypes() != null) {
        unregisterReceiver(mReceiver);
    }

    super.onPause();
  }

  /**
   * Is the page layout shown on a large screen device?
   *
   * @return true if the page layout reports a large screen device
   */
  public boolean isLargeScreenDevice() {
    // Reports false until a layout with a PageLayout has been set.
    return mPageLayout != null ? mPageLayout.isLargeScreenDevice() : false;
  }

  /**
   * Pause or unpause the Advertising Thread.
   *
   * @param isPaused if true pause, if false resume
   */
  public void setAdvertisingThreadPaused(boolean isPaused) {
    // Each thread is null-checked, so a call with ads off or before the first resume does nothing.
    if(mAdvertisingThread != null) {
      mAdvertisingThread.setPaused(isPaused);
    }

    if(mSponsorshipBarAdvertisingThread != null) {
      mSponsorshipBarAdvertisingThread.setPaused(isPaused);
    }
  }

  /**
   * Should an activity use the sponsorship bar.
   *
   * @return true if the activity shows the sponsorship bar
   */
  protected boolean useSponsorshipBar() {
    // Default is no sponsorship bar; onResume consults this both to reveal the bar and to
    // configure the advertising thread.
    return false;
  }

  public String getAdvertisingProductArea() {
    // A null product area disables ads in both onCreate and updateAdVisibility.
    return null;
  }

  public void showNotifyFamilyLearnMore(CobrandProvider cobrandProvider) {
    // The cobrand URL wins; a null or empty value falls back to the built-in help page.
    // showDeviceNotificationsLearnMore uses the same rule.
    String url = cobrandProvider.getLearnMoreNotifyFamilyUrl();
    if (StringUtils.isNullOrEmpty(url)) {
         url = LEARN_MORE_NOTIFY_FAMILY_URL;
    }

    CoziWebView.showWebView(this, url, getResources().getString(R.string.header_learn_more));
  }

  public void showDeviceNotificationsLearnMore(CobrandProvider cobrandProvider) {
    String url = cobrandProvider.getLearnMoreDeviceNotificationsUrl();
    if (StringUtils.isNullOrEmpty(url)) {
         url = LEARN_MORE_DEVICE_NOTIFICATIONS_URL;
    }

    CoziWebView.showWebView(this, url, getResources().getString(R.string.header_learn_more));
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    // Ids below the size of mDialogs index straight into the subclass list and skip the switch.
    // Every other id builds a dialog here once; Activity then caches and reuses it, so text that
    // changes between showings must be applied in onPrepareDialog.
    if (mDialogs != null && id < mDialogs.size()) {
      dialog = mDialogs.get(id);
    } else {
      switch (id) {
        case DIALOG_LOAD_ERROR_ID:
          // Uses the first data type, so getDataTypes must return a non-empty array whenever a
          // load error is shown.
          dialog = AlertUtils.getLoadErrorDialog(this, getDataTypes()[0], mLoadStatus);
          break;

        case DIALOG_UPDATE_ERROR_ID:
          CoziAlertDialog alert = AlertUtils.getUpdateErrorDialog(this, mUpdateErrors);
          // Dismissing the update error dialog calls updateErrorDialogDismissed, the same hook
          // doDialogShow calls when it suppresses the dialog, so subclasses see one signal either
          // way.
          alert.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
              updateErrorDialogDismissed();
            }
          });
          dialog = alert;
          break;

        case DIALOG_DUP_EMAIL:
          // Two-button alert: the cancel slot is labelled Learn more and opens a help web view,
          // while the ok slot calls updateErrorDialogDismissed and then simulates a click on the
          // view_email view if the current layout has one.
          alert = new CoziAlertDialog(this, true, true);
          alert.setCancelHandler(new CoziAlertDialog.AlertButtonHandler() {

            @Override
            public void onButtonClick() {
              CoziWebView.showWebView(CoziBaseActivity.this,
                  "http://www.family-app.example/Help-Mobile-Email-Addresses.htm",
                  getResources().getString(R.string.header_learn_more));
            }
          });
          alert.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {

            @Override
            public void onButtonClick() {
              updateErrorDialogDismissed();
              TextView emailText = (TextView)findViewById(R.id.view_email);
              if(emailText != null) {
                emailText.performClick();
              }
            }
          });

          alert.setTitle(R.string.message_signup_duplicate_email_title);
          alert.setMessage(R.string.message_signup_duplicate_email);
          alert.setOkButtonText(R.string.button_ok);
          alert.setCancelButtonText(R.string.button_learn_more);
          dialog = alert;
          break;

        case DIALOG_NO_OFFLINE_EDIT:
          alert = new CoziAlertDialog(this);
          alert.setTitle(R.string.label_offline_1);
          alert.setMessage(R.string.label_offline_2);
          dialog = alert;
          break;

        case DIALOG_CLIENT_UNSUPPORTED:
          // The four client-status dialogs take their content from ClientUpdateUtils for mStatus
          // and differ only in the ok action: unsupported kills the process, and deprecated,
          // critical and important updates open the update URL.
          alert = ClientUpdateUtils.getUpdateDialog(this, mStatus);
          alert.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {

            @Override
            public void onButtonClick() {
              // An unsupported client just kills its own process.
              android.os.Process.killProcess(android.os.Process.myPid());
            }
          });
          dialog = alert;
          break;

        case DIALOG_CLIENT_DEPRECATED:
          alert = ClientUpdateUtils.getUpdateDialog(this, mStatus);
          alert.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {

            @Override
            public void onButtonClick() {
              launchUpdateUrl();
            }
          });
          dialog = alert;
          break;

        case DIALOG_CLIENT_CRITICAL_UPDATE:
          alert = ClientUpdateUtils.getUpdateDialog(this, mStatus);
          alert.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {

            @Override
            public void onButtonClick() {
              launchUpdateUrl();
            }
          });

          dialog = alert;
          break;

        case DIALOG_CLIENT_IMPORTANT_UPDATE:
          alert = ClientUpdateUtils.getUpdateDialog(this, mStatus);
          alert.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {

            @Override
            public void onButtonClick() {
              launchUpdateUrl();
            }
          });
          dialog = alert;
          break;

        case DIALOG_OFFLINE:
          alert = new CoziAlertDialog(this);
          alert.setTitle(R.string.label_offline_1);
          alert.setMessage(R.string.label_offline_3);
          dialog = alert;
          break;

        // Title and message come from the fields set by checkSubscription; because the dialog is
        // cached, onPrepareDialog reapplies them on later showings.
        case DIALOG_SUBSCRIPTION_ERROR:
          alert = new CoziAlertDialog(this);
          alert.setTitle(mSubscriptionErrorTitle);
          alert.setMessage(mSubscriptionErrorMsg);
          dialog = alert;
          break;

        case DIALOG_TAKEOVER_INTRO:
          // Title and body come from the cobrand provider at build time.
          final CobrandProvider cobrandProvider = CobrandProvider.getInstance(this);
          alert = new CoziAlertDialog(this, false, true);
          alert.setTitle(cobrandProvider.getIntroDialogTitle());
          alert.setMessage(cobrandProvider.getIntroDialogBody());
          alert.setOkButtonText(R.string.button_ok);

          dialog = alert;
          break;

        case DIALOG_NOTIFY_FAMILY:
          final CobrandProvider cobrandProviderNotify = CobrandProvider.getInstance(this);
          alert = new CoziAlertDialog(this, true, true);
          alert.setTitle(cobrandProviderNotify.getNotifyFamilyTitle());
          alert.setCancelButtonText(R.string.button_ok);
          // Both buttons finish the activity; Learn more then also opens the cobrand or default
          // notify-family page.
          alert.setCancelHandler(new CoziAlertDialog.AlertButtonHandler() {
            @Override
            public void onButtonClick() {
              finish();
            }
          });
          alert.setOkButtonText(R.string.button_learn_more);
          alert.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {
            @Override
            public void onButtonClick() {
              finish();
              showNotifyFamilyLearnMore(cobrandProviderNotify);
            }
          });

          dialog = alert;
          break;

        case DIALOG_SUBSCRIPTION_PENDING:
          Subscription sub = SubscriptionProvider.getInstance(this).getSubscription();
          // An empty product name is passed when there is no subscription.
          String productName = "";
          if(sub != null) {
            productName = sub.getProduct();
          }
          CoziAlertDialog alrt = AlertUtils.getSubscriptionPendingDialog(this, productName);
          dialog = alrt;
          break;

        case DIALOG_DEVICE_NOTIFICATIONS_PROMPT_SIGNUP_PRIMARY:
          alert = new CoziAlertDialog(this, true, true);
          alert.setCancelButtonText(R.string.button_not_now);
          // Ok opens the device notification settings with EXTRA_TURN_ON_BY_DEFAULT set to true;
          // the cancel slot is labelled Not now.
          alert.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {

            @Override
            public void onButtonClick() {
              Intent intent = new Intent(CoziBaseActivity.this, SettingsEditDeviceNotifications.class);
              intent.putExtra("EXTRA_TURN_ON_BY_DEFAULT", true);
              AnalyticsUtils.trackEventWithCreationContext(CoziBaseActivity.this, "ODN View",
                  "Launch ODN Prompt");
              startActivity(intent);
            }
          });
          alert.setTitle(R.string.dialog_signup_for_device_notifications_title);
          alert.setMessage(getString(R.string.dialog_signup_for_device_notifications_body, CobrandProvider.getInstance(this).getAppNameShort()));
          // This prompt event is tracked when the dialog is built, which for a cached dialog is
          // the first showing only, not every showing.
          AnalyticsUtils.trackEvent(this, "ODN Prompt",
              						new String[] { "Alert Type" },
              						new String[] { "Launch ODN Prompt" });
          dialog = alert;

          break;
        case DIALOG_REDUCED_REMINDERS:
          final CobrandProvider cp = CobrandProvider.getInstance(this);
          final Household household = HouseholdProvider.getInstance(this).getHousehold();
          alert = new CoziAlertDialog(this, true);
          // Both title and message insert the cobrand short brand name derived from the current
          // household.
          alert.setTitle(getString(R.string.label_no_longer_subscribed, cp.getBrandNameShort(household)));
          alert.setMessage(getString(R.string.message_no_longer_subscribed, cp.getBrandNameShort(household)));
          alert.setCancelButtonText(R.string.button_cancel);
          alert.setOkButtonText(R.string.button_continue_editing);

          dialog = alert;
          break;
        case PROMPT_FOR_RATINGS:
          // Three outcomes, all marking RATINGS_REQUESTED: No thanks disables further prompts,
          // Remind me later resets NEW_USER_USAGE to 0 and keeps prompting enabled, and ok opens
          // the market URL and disables prompts.
          CoziAlertWithNeutral neutral = new CoziAlertWithNeutral(this, true, true);

          neutral.setTitle(getString(R.string.dialog_prompt_for_ratings_title, CobrandProvider.getInstance(this).getAppNameShort()));
          neutral.setMessage(getString(R.string.dialog_prompt_for_ratings_body, CobrandProvider.getInstance(this).getAppNameShort()));
          neutral.setCancelButtonText(R.string.button_no_thanks);
          neutral.setCancelHandler(new CoziAlertDialog.AlertButtonHandler() {

              @Override
              public void onButtonClick() {
                PreferencesUtils.putBoolean(CoziBaseActivity.this, PreferencesUtils.CoziPreference.DONT_PROMPT_FOR_RATINGS, true);
                PreferencesUtils.putBoolean(CoziBaseActivity.this, PreferencesUtils.CoziPreference.RATINGS_REQUESTED, true);
              }

            });
          neutral.setNeutralButtonText(R.string.button_remind_me_later);
          neutral.setNeutralHandler(new CoziAlertDialog.AlertButtonHandler() {

              @Override
              public void onButtonClick() {
                PreferencesUtils.putInt(CoziBaseActivity.this, PreferencesUtils.CoziPreference.NEW_USER_USAGE, 0);
                PreferencesUtils.putBoolean(CoziBaseActivity.this, PreferencesUtils.CoziPreference.DONT_PROMPT_FOR_RATINGS, false);
                PreferencesUtils.putBoolean(CoziBaseActivity.this, PreferencesUtils.CoziPreference.RATINGS_REQUESTED, true);
              }
            });
          neutral.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {

              @Override
              public void onButtonClick() {
                String url = ConfigProvider.getMarketUrl(CoziBaseActivity.this);
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                  // Preferences are written before startActivity, so even when no app can open the
                  // market link and ActivityNotFoundException is caught, the prompt is not
                  // repeated.
                  PreferencesUtils.putBoolean(CoziBaseActivity.this, PreferencesUtils.CoziPreference.DONT_PROMPT_FOR_RATINGS, true);
                  PreferencesUtils.putBoolean(CoziBaseActivity.this, PreferencesUtils.CoziPreference.RATINGS_REQUESTED, true);
                  startActivity(intent);
                }
                catch(ActivityNotFoundException ex) {
                  // No market app to handle the link; nothing else to do.
                }
              }

            });

          dialog = neutral;
          break;
        default:
          // Ids that match neither mDialogs nor any case yield null.
          dialog = null;
      }
    }
    return dialog;
  }

  /**
   * Shows a dialog, but suppresses an offline update error dialog
   * that was already shown earlier on the same day.
   * @param id the dialog to show
   */
  public void doDialogShow(int id) {
    // An update error counts as offline when the first error has both dialog fields and its title
    // equals message_update_saved, or lacks them and has CONNECTION_ERROR status. Example: the
    // first offline error of a day is shown and timestamped; a second one that day is suppressed
    // and updateErrorDialogDismissed runs; a later day resets the flag and shows it again.
    boolean isOfflineDialog = false;
    boolean cancelDialog = false;
    // if this is an error alert, might not need to show it.
    if(id == CoziBaseActivity.DIALOG_UPDATE_ERROR_ID) {
      if(mUpdateErrors != null) {
        // Assumes a non-null mUpdateErrors list has at least one entry.
        UpdateError ue = mUpdateErrors.get(0);
        if(ue.getDialogMessage() != null && ue.getDialogTitle() != null) {
          String title = ue.getDialogTitle();
          if(title.equals(getString(R.string.message_update_saved))) {
            isOfflineDialog = true;
          }
        }
        else if (StatusCodes.CONNECTION_ERROR == ue.getStatusCode()) {
          isOfflineDialog = true;
        }
      }

      if(isOfflineDialog) {
        if(mOfflineDialogShown) {
          // The comparison uses only the DateUtils.getDayOfMonth values of the last showing and
          // the current time.
          if(mOfflineDialogLastShown != null && DateUtils.getDayOfMonth(mOfflineDialogLastShown) == DateUtils.getDayOfMonth(new Date())) {
            cancelDialog = true;
          }
          else {
            mOfflineDialogShown = false;
          }
        }
        // Reached on the first offline error or after a reset; records this showing so later calls
        // on the same day are suppressed.
        if(!mOfflineDialogShown) {
          mOfflineDialogShown = true;
          mOfflineDialogLastShown = new Date();
        }
      }
    }
      
    // A suppressed dialog still triggers the dismissal hook, so the subclass continues as if the
    // user had closed it.
    if(cancelDialog && isOfflineDialog) {
      updateErrorDialogDismissed();
    }
    else {
      showDialog(id);
    }
  }

  protected abstract void updateErrorDialogDismissed();

  protected void userWentOnline() {
    // Re-arms the offline error dialog after reconnecting.
    mOfflineDialogShown = false;
  }

  protected void userWentOffline() {
    // Re-arms the offline error dialog after losing the connection.
    mOfflineDialogShown = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    // On large screens, subclass dialogs from mDialogs are fitted to the content pane. Example: a
    // content width of 800 px and a margin of 24 px give a dialog 752 px wide, right-aligned and
    // offset 24 px from the right edge. The resize is skipped when the pane has no width yet or
    // starts at the left edge.
    if (mDialogs != null && mPageLayout.isLargeScreenDevice() && id < mDialogs.size()) {
      int width = mPageLayout.getContentView().getWidth();
      int x = mPageLayout.getContentView().getLeft();

      if (width > 0 && x > 0) {
        final WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        int margin = getResources().getDimensionPixelSize(R.dimen.spotlight_margin);
        lp.width = width - (margin + margin);
        lp.gravity |= Gravity.RIGHT;
        lp.x = margin;
        dialog.getWindow().setAttributes(lp);
      }
    }
    // Refreshes cached dialogs with current data on every showing; the duplicate-email dialog
    // reuses the update-error text from mUpdateErrors.
    switch (id) {
      case DIALOG_LOAD_ERROR_ID:
        AlertUtils.updateLoadErrorDialog((CoziAlertDialog) dialog, this,
            getDataTypes()[0], mLoadStatus);
        break;

      case DIALOG_UPDATE_ERROR_ID:
        AlertUtils.updateUpdateErrorDialog((CoziAlertDialog) dialog, this, mUpdateErrors);
        break;

      case DIALOG_DUP_EMAIL:
        AlertUtils.updateUpdateErrorDialog((CoziAlertDialog) dialog, this, mUpdateErrors);
        break;

      case DIALOG_SUBSCRIPTION_ERROR:
        CoziAlertDialog d = (CoziAlertDialog) dialog;
        if (mSubscriptionErrorTitle != null) {
          d.setTitle(mSubscriptionErrorTitle);
          d.setMessage(mSubscriptionErrorMsg);
        }
        break;
    }
  }

  protected void setupTitleBar() {
    // Looks PageLayout up in the current content view; setReloading and checkConnectivity call
    // this lazily when mPageLayout is still null.
    mPageLayout = (PageLayout) findViewById(R.id.page_layout);
  }

  protected void setContentView(int mainLayout, int contentLayout) {
    // Inflates the outer layout, places the content layout inside its PageLayout, sets the current
    // page and only then attaches the whole tree as the window content.
    View main = getLayoutInflater().inflate(mainLayout, null);
    mPageLayout = (PageLayout) main.findViewById(R.id.page_layout);
    mPageLayout.setContentView(contentLayout);
    mPageLayout.setCurrentPage(mCurrentPage);

    super.setContentView(main);
  }

  protected void setContentView(int mainLayout, int contentLayout, int toolbarLayout) {
    // The toolbar is added after the two-argument version has assigned mPageLayout.
    setContentView(mainLayout, contentLayout);
    mPageLayout.setToolbarView(toolbarLayout);
  }

  /**
   * @see com.cyrazo.android.receiver.CoziActivityInterface#setReloading(boolean)
   */
  @Override
  public void setReloading(boolean isReloading) {
    // Tries a lookup if no layout is known yet and ignores the call if none is found.
    if (mPageLayout == null) {
      setupTitleBar();
    }
    if (mPageLayout != null) {
      mPageLayout.setReloading(isReloading);
    }
 }

  /**
   * @see com.cyrazo.android.receiver.CoziActivityInterface#loadError(int)
   */
  @Override
  public void loadError(int statusCode) {
    // Load errors are dropped while offline, where the offline banner from checkConnectivity
    // already covers the state.
    if(mIsConnected) {
      mLoadStatus = statusCode;
      doDialogShow(DIALOG_LOAD_ERROR_ID);
    }
 }

  /**
   * @see com.cyrazo.android.receiver.CoziActivityInterface#checkConnectivity()
   */
  @Override
  public void checkConnectivity() {
    if (mPageLayout == null) {
      setupTitleBar();
    }
    if (mPageLayout != null) {
      // While connected, a pending update message takes the banner. Otherwise the banner shows the
      // disconnected message when offline, hides when online, and opens the offline dialog when
      // tapped.
      boolean wasConnected = mIsConnected;
      mIsConnected = IOUtils.isConnected(this);

      // consider a message that we're updating the app.
      if(mIsConnected && ClientUpdateUtils.showInAreaMesssaging(mStatus)) {
        mPageLayout.setInAreaNotification(true, ClientUpdateUtils.getInAreaMessaging(mStatus),
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                showUpdateDialog();
              }
        });

      }
      else {
        mPageLayout.setInAreaNotification(!mIsConnected, getDisconnectedMessageId(),
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            doDialogShow(DIALOG_OFFLINE);
          }
        });

        // Transitions are compared only in this branch; when the update banner takes the first
        // branch, mIsConnected is still updated but neither hook runs.
        if(wasConnected != mIsConnected) {
          if(mIsConnected) {
            userWentOnline();
          }
          else {
            userWentOffline();
          }
        }
      }
    }
  }

  /**
   * Checks for dialog messaging concerning client updates.
   *
   */
  protected void checkClientStatus() {
    // Rereads the stored status on each call so a status cleared by launchUpdateUrl or changed
    // elsewhere is reflected.
    mStatus = ClientStatusProvider.getInstance(this).getStatus();
    // client update check.
    if (mStatus != null) {
      if (ClientUpdateUtils.showDialogMessaaging(this, mStatus)) {
        showUpdateDialog();
      }
    }
  }

   private void launchUpdateUrl() {
    // Does nothing without a status and update URL; otherwise it opens the URL, clears the stored
    // client status and finishes this activity.
    if(mStatus != null && mStatus.getupdateUrl() != null) {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setData(Uri.parse(mStatus.getupdateUrl()));
      startActivity(intent);
      ClientStatusProvider.getInstance(this).clearStatus();

      // finish the current activity.
      finish();
    }
  }

  private void showUpdateDialog() {
    // Maps the status string to a dialog: "clientDeprecated", "unsupported" and "criticalUpdate"
    // get their own dialogs, and any other value, such as "update", falls through to the
    // important-update dialog.
    if (mStatus != null) {
      if ("clientDeprecated".equals(mStatus.getStatus())) {
        doDialogShow(CoziBaseActivity.DIALOG_CLIENT_DEPRECATED);
      }
      else if ("unsupported".equals(mStatus.getStatus())) {
        doDialogShow(CoziBaseActivity.DIALOG_CLIENT_UNSUPPORTED);
      }
      else if ("criticalUpdate".equals(mStatus.getStatus())) {
        doDialogShow(CoziBaseActivity.DIALOG_CLIENT_CRITICAL_UPDATE);
      }
      else  {
        doDialogShow(CoziBaseActivity.DIALOG_CLIENT_IMPORTANT_UPDATE);
      }
    }
  }

  public boolean getAdsEnabled() {
    return mAdsEnabled;
  }

  private void updateAdVisibility() {
    // Same formula as onCreate, recomputed on every resume so configuration changes take effect;
    // the layout is touched only when the result differs.
    boolean enabled = ConfigProvider.isAdvertisingEnabled(this) && getAdvertisingProductArea() != null;

    if (enabled != mAdsEnabled) {
      mAdsEnabled = enabled;
      mPageLayout.showAdvertising(mAdsEnabled);
    }
  }
  
  protected void closeKeyboard()  {
    View keyboard = getKeyboardView();
    if(keyboard != null) {
      closeKeyboard(keyboard);
    }
  }
  
  protected void closeKeyboard(View keyboardView) {
    Log.d("CoziBaseAcitivity", "Closed soft keyboard");
    // Hiding uses the window token of the given view, so any view attached to this window works.
    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(keyboardView.getWindowToken(), 0);
  }
  
  protected View getKeyboardView()  {
    // Searches from the parent of mPageLayout, so a layout must be set before this is called.
    return ActivityUtils.getSoftkeyboardView(this, (View)mPageLayout.getParent());
  }
  
  protected void openKeyboard(View keyboardView) {
    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
    imm.showSoftInput(keyboardView, InputMethodManager.SHOW_IMPLICIT);    
  }
  
  protected int getDisconnectedMessageId() {
    return R.string.label_offline_mode;
  }

  protected void onTitleClick(View v) {
  }

  protected void onSubtitleClick(View v) {
  }
  
  public abstract boolean isEditActivity();

  public void baseTitleClick(View v) {
    mPageLayout.onTitleClick(v);
    onTitleClick(v);
  }

  public void baseSubtitleClick(View v) {
    // A subtitle tap while the keyboard is up only closes the keyboard; otherwise it is passed to
    // onSubtitleClick.
    View keyboardView = getKeyboardView();
    
    if(keyboardView == null) {
      onSubtitleClick(v);
    }
    else {
      closeKeyboard(keyboardView);
    }
  }
  
  
  private void startActivityWithInterstitial(Intent intent) {
    
    // When there is no adapter, or displayInterstitialAd returns false, the intent is started
    // directly.
    if(mAIMatchAdapter == null || !mAIMatchAdapter.displayInterstitialAd(intent)) {
      startActivity(intent);
    }
  }

  public void onHomeClick(View v) {
    // Tapping home while already on the home page does nothing.
    if (mCurrentPage != PageLayout.CurrentPage.Home) {
      Intent intent = ((CoziApplication) getApplication()).getHomeIntent();
      startActivityWithInterstitial(intent);
    }
  }

  public void onCalendarClick(View v) {
    performCalendarClick("Main Menu");
  }
  
  public void performCalendarClick(String creationContext) {
    // Stores the preferred calendar view as the last view before goToCalendar, so the tracked view
    // matches what will be shown.
    ViewCalendarItemList.setViewLast(this, ViewCalendarItemList.getViewPreference(this));
    goToCalendar(creationContext);
  }

  public void goToCalendar(String creationContext) {
    ViewCalendarItemList.trackViewCalendarItemList(
        this,
        ViewCalendarItemList.viewThatWillBeShown(this),
        creationContext,
        ViewCalendarItemList.daysOfWeekThatWillBeShown(this));
    Intent intent = ((CoziApplication)getApplication()).getCalendarItemsIntent();
    startActivityWithInterstitial(intent);
  }
  
  public void performBirthdaysClick(String creationContext) {
    // Forces the birthdays view as the last view before launching the calendar.
    ViewCalendarItemList.setViewLast(this, ViewCalendarItemList.SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW);
    goToCalendar(creationContext);
  }

  public void onToDoClick(View v) {
    performToDoClick("Main Menu");
  }

  public void performToDoClick(String creationContext)
  {
    AnalyticsUtils.trackEventWithOrientationAndContext(this,
                                                       AnalyticsUtils.getListViewToken("To Do"),
                                                       creationContext);

    Intent intent = ((CoziApplication)getApplication()).getToDoListsIntent();
    startActivityWithInterstitial(intent);
  }

  public void onShoppingClick(View v) {
    performShoppingClick("Main Menu");
  }

  public void performShoppingClick(String creationContext)
  {
    AnalyticsUtils.trackEventWithOrientationAndContext(this,
                                                       AnalyticsUtils.getListViewToken("Shopping"),
                                                       creationContext);
    Intent intent = ((CoziApplication)getApplication()).getShoppingListsIntent();
    startActivityWithInterstitial(intent);
  }

  public void onJournalClick(View v) {
    performJournalClick("Main Menu");
  }

  public void performJournalClick(String creationContext) {
    AnalyticsUtils.trackEventWithCreationContext(this, "Journal View", creationContext);
    Intent intent = ((CoziApplication)getApplication()).getJournalIntent();
    startActivityWithInterstitial(intent);
  }

  public void onSettingsClick(View v) {
    performSettingsClick("Main Menu");
  }

  public void performSettingsClick(String creationContext) {
    AnalyticsUtils.trackEventWithCreationContext(this, "Settings View", creationContext);
    Intent intent = ((CoziApplication)getApplication()).getSettingsIntent();
    // Settings is launched directly, without the interstitial path used by the other sections.
    startActivity(intent);
  }

  public void onHelpClick(View v) {
    AnalyticsUtils.trackEvent(this, "Home Help Click");
    CoziWebView.showWebView(this, "http://www.family-app.example/Help-Mobile-Android.htm",
        getResources().getString(R.string.header_help));
  }

  public void onInfoClick(View v) {
    performInfoClick("Main Menu");
  }

  public void performInfoClick(String creationContext) {
    AnalyticsUtils.trackEventWithCreationContext(this, "Home More Cozi Click", creationContext);
    CoziWebView.showWebView(this, "http://www.family-app.example/mobile/live-simply/more-apps",
        getResources().getString(R.string.header_learn_more));
  }

  public void onBirthdaysClick(View v) {
    performBirthdaysClick("Main Menu");
  }

  public void onCobrandLinkClick(View v) {
    AnalyticsUtils.trackEvent(this, "Home Cobrand Click");

    CobrandProvider cp = CobrandProvider.getInstance(this);
    String url = cp.getHomePageUrl();

    // The cobrand link opens only when the cobrand supplies a non-empty URL.
    if(!StringUtils.isNullOrEmpty(url)) {
      Uri uri = Uri.parse(url);
      startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
  }

  public void onUpdateClick(View v) {
    if(mStatus != null) {
      AnalyticsUtils.trackEvent(this, "Home Update Click");
      // These three statuses open the update URL directly; any other status, such as deprecated or
      // unsupported, shows the matching dialog instead.
      if("criticalUpdate".equals(mStatus.getStatus()) ||
          "update".equals(mStatus.getStatus()) ||
          "importantUpdate".equals(mStatus.getStatus())) {

        launchUpdateUrl();
      } else {
        showUpdateDialog();
      }
    }
  }

  public void onSignOutClick(View v) {
    AnalyticsUtils.trackEvent(this, "Sign Out");
    // Analytics account information is cleared before the sign-out runs.
    AnalyticsUtils.clearAccountInformation();

    AccountFacade accountFacade = new AccountFacade();
    accountFacade.performSignOut(this);
  }

  public void onGoldUpsellClick(View v) {
    performGoldUpsellClick("Close Ad");
  }

  public void performGoldUpsellClick(String creationContext) {
    AnalyticsUtils.trackEventWithCreationContext(this, "Premium Ad-Free Upsell View", creationContext);

    SubscriptionOffering subscriptionOffering = SubscriptionProvider.getInstance(this).getSubscriptionOffering();

    if (subscriptionOffering != null) {
      Household household = HouseholdProvider.getInstance(this).getHousehold();
      String upsellTitle = CobrandProvider.getInstance(this).getUpsellPageTitle(household);
      HashMap<String, String> extras = new HashMap<>();
      extras.put("extraAnalyticsContext", "Close Ad");


      // UpsellWebView is passed only when the offering lists products; with an empty product list
      // null is passed instead.
      CoziWebView.showWebView(this, subscriptionOffering.getOfferingUrl(), upsellTitle, extras,
          subscriptionOffering.getProducts().isEmpty() ? null : UpsellWebView.class);
    }
  }

  public void onRemindersUpsellClick(View v) {
    AnalyticsUtils.trackEvent(this, "Premium Reminders Upsell view");

    SubscriptionOffering subscriptionOffering = SubscriptionProvider.getInstance(this).getSubscriptionOffering();

    if (subscriptionOffering != null) {
      Household household = HouseholdProvider.getInstance(this).getHousehold();
      String upsellTitle = CobrandProvider.getInstance(this).getUpsellPageTitle(household);
      HashMap<String, String> extras = new HashMap<>();
      extras.put("extraAnalyticsContext", "Multiple Reminders");

      String subscriptionOfferingUrl = subscriptionOffering.getOfferingUrl();
      StringBuffer remindersSubscriptionOfferingUrl = new StringBuffer(subscriptionOfferingUrl);

      // Inserts the suffix before the last ".htm"; for example an offering URL ending in
      // "Upsell.htm" becomes one ending in "Upsell-Reminders.htm".
      int lastIndexOfHtm = remindersSubscriptionOfferingUrl.lastIndexOf(".htm");

      remindersSubscriptionOfferingUrl.insert(lastIndexOfHtm, "-Reminders");

      CoziWebView.showWebView(this, remindersSubscriptionOfferingUrl.toString(), upsellTitle, extras,
          subscriptionOffering.getProducts().isEmpty() ? null : UpsellWebView.class);
    }
  }

  public void onAdClick(View v) {
    CoziWebView.showWebView(this, "http://www.family-app.example/mobile/live-simply/more-apps",
        getResources().getString(R.string.header_learn_more));
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();

    // Requests a 32-bit RGBA window surface once the window is attached.
    getWindow().setFormat(PixelFormat.RGBA_8888);
  }

  public GoogleAnalyticsTracker getTracker()
  {
    return tracker;
  }

  /**
   * Informs the activity that the IME visibility changed so the toolbar can be updated.
   *
   * @param keyboardIsUp whether the IME is currently displayed
   */
  public void keyboardStateChanged(boolean keyboardIsUp)
  {
    // Needs a layout to have been set; the PageLayout updates the toolbar for the keyboard state.
    mPageLayout.updateToolbar(keyboardIsUp);
  }
  @Override
  public void setupCobrand() {
    // Applies the cobrand to the page layout when one exists; the rest restyles views found
    // directly in this activity.
    if (mPageLayout != null) {
      mPageLayout.setupCobrand(true);
    }

    CobrandProvider cp = CobrandProvider.getInstance(this);

    mUseGrayNav = cp.useGrayNavIcons();

    // Some cobrands use gray navigation icons, highlighted rows and gray buttons.
    if(mUseGrayNav) {
      // Parallel arrays: the view at ids[i] gets the icon at icons[i], so both must keep the same
      // order and length; missing views are skipped.
      final int[] ids = {R.id.main_icon_home,
                         R.id.main_icon_calendar,
                         R.id.main_icon_todo,
                         R.id.main_icon_shopping,
                         R.id.main_icon_journal,
                         R.id.main_icon_settings};

      final int[] icons = {R.drawable.nav_home_gray,
                           R.drawable.nav_calendar_gray,
                           R.drawable.nav_todo_gray,
                           R.drawable.nav_shopping_gray,
                           R.drawable.nav_journal_gray,
                           R.drawable.nav_settings_gray};

      for (int i = 0; i < ids.length; i++) {
        final ImageView nav = (ImageView)findViewById(ids[i]);
        if(nav != null) {
          nav.setImageResource(icons[i]);
        }
      }

      final int[] navIds = {R.id.rowHome,
                            R.id.rowCalendar,
                            R.id.rowTodo,
                            R.id.rowShopping,
                            R.id.rowJournal,
                            R.id.rowSettings,
                            R.id.rowHelp,
                            R.id.rowInfo,
                            R.id.updateRow,
                            R.id.cobrandLinkRow,
                            R.id.rowPremiumInfo,
                            R.id.marketingRow0,
                            R.id.marketingRow1,
                            R.id.marketingRow2,
                            R.id.marketingRow3};

      for(int i = 0; i < navIds.length; i++) {
        View nav = findViewById(navIds[i]);
        ActivityUtils.setBackgroundHighlight(cp, nav);
      }

      // Subclasses list their own buttons to gray out; null means none.
      int[] buttonIds = getButtonsToCobrand();	
      if (buttonIds != null) {
        for(int i = 0; i < buttonIds.length; i++) {
          View button = findViewById(buttonIds[i]);
          ActivityUtils.makeButtonGray(button);
        }
      }
    }

   // for some cobrands add the cobrand link to the more section
    String cobrandUrl = cp.getHomePageUrl();
    // Reveals the cobrand link row and fills in the display text only when the cobrand has a home
    // page URL and the layout has the row.
    if(!StringUtils.isNullOrEmpty(cobrandUrl)){
      View v = findViewById(R.id.cobrandLinkRow);
      if(v != null) {
        v.setVisibility(View.VISIBLE);

        TextView tv = (TextView)findViewById(R.id.main_cobrand_link);
        tv.setText(cp.getHomePageUrlDisplay());
      }
    }
  }

  protected abstract int[] getButtonsToCobrand();

  @Override
  public void subscriptionChanged() {
  }


  protected void setupWindowShade() {
    // The shade consumes every touch, so while it is visible the views beneath it receive no taps.
    mWindowShade = findViewById(R.id.hide_list);
    if(mWindowShade != null) {
      mWindowShade.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          return true;
        }
      });
    }
  }

  /**
   * Set the visibility of the window shade.
   *
   * @param enable true to show the shade, false to hide the shade
   */
  public void setWindowShade(boolean enable) {
    if(mWindowShade != null) {
      // Visibility changes only when the requested state differs from the tracked one; without a
      // shade view the call does nothing.
      if (mWindowShadeEnabled != enable) {
        mWindowShadeEnabled = enable;
        mWindowShade.setVisibility(enable ? View.VISIBLE : View.GONE);
      }
    }
  }


  /**
   * Does this activity use the interstitial ad? Override if an activity doesn't.
   *
   * @return true if this activity uses the incontext interstitial ad.
   */
  protected boolean hasInterstitialAd() {
    // Default is true; onCreate also requires the household to allow interstitials before creating
    // the adapter.
    return true;
  }

  /**
   * Check if the user is connected to the network. If not show an alert.
   *
   * @return true if connected, else false.
   */
  public boolean checkIsConnectedAndShowDialogIfNot() {
    final boolean isConnected;
  
    // One connectivity check decides the result; when offline, the no-offline-edit dialog is shown
    // before false is returned.
    if (IOUtils.isConnected(this)) {
      isConnected = true;
    }
    else {
      doDialogShow(DIALOG_NO_OFFLINE_EDIT);
      isConnected = false;
    }
    return isConnected;
  }

}
