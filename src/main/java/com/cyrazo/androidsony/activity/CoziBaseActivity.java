/*
 * Abstract base activity that ties each screen to the background data service and the shared page
 * chrome. onCreate reads the ad configuration, starts analytics and loads the client status.
 * onResume verifies sign-in, checks a pending subscription purchase and registers a
 * CoziBroadcastReceiver for the data types plus fixed service actions. It then checks the client
 * version, connectivity and errors, and starts an ad thread that onPause stops again. Dialogs go
 * through doDialogShow, which can suppress repeated offline update errors on the same day before
 * calling showDialog; onCreateDialog builds each id once and onPrepareDialog refreshes error text
 * on later showings. Navigation handlers log an analytics event, then start the target screen,
 * mostly through an interstitial-ad check.
 */
package com.cyrazo.androidsony.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrazo.androidsony.CoziApplication;
import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.cache.ResourceState;
import com.cyrazo.androidsony.data.AccountFacade;
import com.cyrazo.androidsony.data.ClientStatusProvider;
import com.cyrazo.androidsony.data.CobrandProvider;
import com.cyrazo.androidsony.data.ConfigProvider;
import com.cyrazo.androidsony.data.HouseholdProvider;
import com.cyrazo.androidsony.data.SubscriptionProvider;
import com.cyrazo.androidsony.data.UpdateError;
import com.cyrazo.androidsony.model.ClientStatus;
import com.cyrazo.androidsony.model.Household;
import com.cyrazo.androidsony.model.Subscription;
import com.cyrazo.androidsony.model.SubscriptionOffering;
import com.cyrazo.androidsony.receiver.CoziActivityInterface;
import com.cyrazo.androidsony.receiver.CoziBroadcastReceiver;
import com.cyrazo.androidsony.util.AIMatchAdapter;
import com.cyrazo.androidsony.util.ActivityUtils;
import com.cyrazo.androidsony.util.AdvertisingThread;
import com.cyrazo.androidsony.util.AlertUtils;
import com.cyrazo.androidsony.util.AnalyticsUtils;
import com.cyrazo.androidsony.util.ClientUpdateUtils;
import com.cyrazo.androidsony.util.DateUtils;
import com.cyrazo.androidsony.util.IOUtils;
import com.cyrazo.androidsony.util.PreferencesUtils;
import com.cyrazo.androidsony.util.StringUtils;
import com.cyrazo.androidsony.widget.CoziAlertDialog;
import com.cyrazo.androidsony.widget.CoziAlertWithNeutral;
import com.cyrazo.androidsony.widget.EditDialog;
import com.cyrazo.androidsony.widget.PageLayout;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Base Activity class.
 * 
 * Notifies the user of load/update errors and connectivity changes, updates the UI based on broadcasts
 * from the service, checks the client version and verifies authentication.
 */
public abstract class CoziBaseActivity extends Activity implements CoziActivityInterface {

    // Dialogs indexed by id that take precedence over the built-in ones.
    protected List<EditDialog>     mDialogs;

    // Dialog ids
    protected static final int     DIALOG_DUP_EMAIL                 = 108;
    /**
     * These ids are passed to doDialogShow or showDialog and switched on in onCreateDialog and
     * onPrepareDialog, so each must stay distinct; DIALOG_DUP_EMAIL is 108 even though it is
     * declared first.
     */
    static final int               DIALOG_LOAD_ERROR_ID             = 100;
    protected static final int     DIALOG_UPDATE_ERROR_ID           = 101;
    public static final int        DIALOG_NO_OFFLINE_EDIT           = 102;
    static final int               DIALOG_CLIENT_IMPORTANT_UPDATE   = 103;
    static final int               DIALOG_CLIENT_CRITICAL_UPDATE    = 104;
    static final int               DIALOG_CLIENT_DEPRECATED         = 105;
    static final int               DIALOG_CLIENT_UNSUPPORTED        = 106;
    static final int               DIALOG_OFFLINE                   = 107;
    static final int               DIALOG_SUBSCRIPTION_ERROR        = 109;
    public static final int        DIALOG_TAKEOVER_INTRO            = 110;
    public static final int        DIALOG_NOTIFY_FAMILY             = 111;
    public static final int        DIALOG_SUBSCRIPTION_PENDING      = 112;
    public static final int        DIALOG_DEVICE_NOTIFICATIONS_PROMPT_SIGNUP_PRIMARY = 113;
    public static final int        DIALOG_REDUCED_REMINDERS         = 114;
    /**
     * The ratings prompt shares the dialog numbering because it is shown through the same
     * showDialog path and built in onCreateDialog.
     */
    public static final int        PROMPT_FOR_RATINGS               = 115;

    /**
     * These are fallbacks for the two learn-more handlers, used only when the cobrand provider
     * returns a null or empty URL.
     */
    public static final String     LEARN_MORE_DEVICE_NOTIFICATIONS_URL = "http://www.app.example/Help-Mobile-Android-Notifications.htm";
    public static final String     LEARN_MORE_NOTIFY_FAMILY_URL     = "http://www.app.example/Help-Mobile-Android-NotifyFamily.htm";

    // Tracking for patch/put error handling
    protected List<UpdateError>    mUpdateErrors;

    // Tracks if dialog is shown for offline changes.
    private boolean                mOfflineDialogShown              = false;
    /**
     * When the last offline-style update error was shown; doDialogShow compares its day of month
     * with today's to decide whether a repeat is suppressed.
     */
    private Date                   mOfflineDialogLastShown          = null;

    // Layout holding the title bar, content and toolbar.
    protected PageLayout           mPageLayout                      = null;
    /**
     * Applied to the page layout in setContentView and again on every onResume; onHomeClick does
     * nothing when this is Home.
     */
    protected PageLayout.CurrentPage mCurrentPage                   = PageLayout.CurrentPage.SubPage;
    /**
     * Mirrors the shade's visibility so setWindowShade only touches the view on a real change;
     * because it starts false, an early setWindowShade(false) is a no-op.
     */
    protected boolean              mWindowShadeEnabled              = false;
    private View                   mWindowShade;

    /**
     * Created lazily on the first onResume and reused on later resumes; it is registered only when
     * getDataTypes() is non-null, and onPause uses the same test to unregister.
     */
    private BroadcastReceiver      mReceiver                        = null;
    /**
     * HTTP-style status from the last loadError call, defaulting to 200; both the load error
     * dialog builder and its updater read it, so it must be set before the dialog is shown.
     */
    private int                    mLoadStatus                      = 200;
    /**
     * Set by recordAdExpansion and passed to the next AdvertisingThread built in onResume, then
     * cleared, so one expansion affects exactly one restart.
     */
    private boolean                mAdExpanded                      = false;
    /**
     * Starts true so the first checkConnectivity only reports a transition if the device is
     * actually offline; loadError also consults it.
     */
    protected boolean              mIsConnected                     = true;
    /**
     * Client version status, read in onCreate and re-read by checkClientStatus on each resume;
     * when null, no update dialog or update click has any effect.
     */
    protected ClientStatus         mStatus;
    /**
     * Computed in onCreate and recomputed by updateAdVisibility, which only pushes a change to the
     * page layout when the value flips.
     */
    private boolean                mAdsEnabled                      = false;
    private AdvertisingThread      mAdvertisingThread               = null;
    /**
     * Both ad threads are stopped in onPause and paused or resumed through
     * setAdvertisingThreadPaused; each call checks for null first.
     */
    private AdvertisingThread      mSponsorshipBarAdvertisingThread = null;

    /**
     * Title and message for DIALOG_SUBSCRIPTION_ERROR, filled by checkSubscription and saved in
     * the instance state so a dialog restored after recreation still has its text.
     */
    private String                 mSubscriptionErrorTitle;
    private String                 mSubscriptionErrorMsg;

    /**
     * Started in onCreate, stopped in onDestroy and exposed through getTracker.
     */
    protected GoogleAnalyticsTracker tracker                            = null;
    /**
     * Stays null unless hasInterstitialAd() is true and the household has interstitial ads; a null
     * adapter makes navigation start activities directly.
     */
    private AIMatchAdapter         mAIMatchAdapter                  = null;
    /**
     * Refreshed by setupCobrand on every onStart from the cobrand provider.
     */
    protected boolean              mUseGrayNav                      = false;

    /**
     * Bundle keys pairing onSaveInstanceState with the restore in onCreate.
     */
    private static final String    KEY_SUB_ERROR_TITLE              = "subErrorTitle";
    private static final String    KEY_SUB_ERROR_MSG                = "subErrorMsg";
    
    // *********************************************************************
    // Overridden lifecycle methods for an Activity
    // *********************************************************************

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first, so the framework restores state before these fields are
        // filled.
        super.onCreate(savedInstanceState);
        // Ads need both the global config switch and a product area; the base
        // getAdvertisingProductArea returns null, so ads stay off unless a subclass overrides it.
        mAdsEnabled = ConfigProvider.isAdvertisingEnabled(this) && getAdvertisingProductArea() != null;
        tracker = AnalyticsUtils.startTracker(this);
        // The status is read here as well as in onResume so that update dialogs recreated during
        // super.onCreate state restore have a status to build from.
        mStatus = ClientStatusProvider.getInstance(this).getStatus();
        // On a fresh start the subscription error fields stay null, and onPrepareDialog then
        // leaves the dialog's text as created.
        if (savedInstanceState != null) {
            mSubscriptionErrorTitle = savedInstanceState.getString(KEY_SUB_ERROR_TITLE);
            mSubscriptionErrorMsg = savedInstanceState.getString(KEY_SUB_ERROR_MSG);
        }
        
        // A null household, for example before any household data is loaded, leaves the
        // interstitial adapter null.
        Household household = HouseholdProvider.getInstance(this).getHousehold();
        if (hasInterstitialAd() && household != null && household.hasInterstitialAds()) {
            mAIMatchAdapter = new AIMatchAdapter(this);
        }
    }

    /**
     * Only a non-null title triggers saving, so after a restore either both values are present or
     * both are null.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mSubscriptionErrorTitle != null) {
            outState.putString(KEY_SUB_ERROR_TITLE, mSubscriptionErrorTitle);
            outState.putString(KEY_SUB_ERROR_MSG, mSubscriptionErrorMsg);
        }
    }

    /**
     * Pairs with the AnalyticsUtils.startTracker call in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        AnalyticsUtils.stopTracker();
    }
    
    /**
     * Runs on every start, so cobrand styling is reapplied and a fresh interstitial is requested
     * before the user can navigate.
     */
    @Override
    protected void onStart() {
        super.onStart();
        setupCobrand();
        if (mAIMatchAdapter != null) {
            mAIMatchAdapter.requestNewInterstitialAd();
        }
    }
    

    /**
     * Called in onResume to verify that the user is authenticated.
     */
    protected void verifyAuthentication() {
        // Subclasses may override this hook; onResume calls it before anything else touches data.
        ActivityUtils.verifyAuthentication(this, false);
    }

    /**
     * Defaults to false, so the welcome page shows on the first qualifying call.
     */
    private boolean hasShownGoldWelcome() {
        return PreferencesUtils.getBoolean(this, PreferencesUtils.CoziPreference.COZI_GOLD_SHOWN_GOLD_WELCOME, false);
    }

    private void setHasShownGoldWelcome(boolean hasShown) {
        PreferencesUtils.putBoolean(this, PreferencesUtils.CoziPreference.COZI_GOLD_SHOWN_GOLD_WELCOME, hasShown);
    }

    /**
     * The flag is written before the web view opens, so the welcome page is shown at most once per
     * stored preference, even if the user leaves it at once. A null household counts as not
     * qualifying.
     */
    protected void showGoldWelcome() {
        Household household = HouseholdProvider.getInstance(this).getHousehold();
        boolean isCoziGold = (household != null) ? household.isCoziGold() : false;
        if (isCoziGold && !hasShownGoldWelcome()) {
            setHasShownGoldWelcome(true);
            CoziWebView.showWebView(this, "http://www.app.example/Mobile-Android-Gold-Welcome.htm",
                    getResources().getString(R.string.header_ad_free_welcome));
        }
    }
    
    /**
     * Acts only while a purchase is marked pending. After refreshing, a missing or canceled
     * subscription counts as a failure. In that case it logs analytics, refreshes the household,
     * stores the error text, shows DIALOG_SUBSCRIPTION_ERROR and clears the pending flag. Any
     * other status leaves the flag set, so the check repeats on the next resume.
     */
    private void checkSubscription() {
        SubscriptionProvider subProv = SubscriptionProvider.getInstance(this);
        if (subProv.isPurchasePending()) {
            subProv.refreshSubscription();
            Subscription sub = subProv.getSubscription();
            // For example, a null subscription or one whose status is "canceled" fails, while
            // "active" or a null status falls through without a dialog.
            if (sub == null || (sub != null && sub.getStatus() != null && sub.getStatus().equals("canceled"))) {
                AnalyticsUtils.trackEvent(this, "Premium Subscribe Failure Notification");
                HouseholdProvider.getInstance(this).refresh();
                // The helper returns a two-element array, title first and message second; it
                // receives the possibly null subscription.
                String[] tm = AlertUtils.getSubscriptionErrorMessaging(this, sub);
                mSubscriptionErrorTitle = tm[0];
                mSubscriptionErrorMsg = tm[1];
                doDialogShow(DIALOG_SUBSCRIPTION_ERROR);
                // Clearing the flag after showing keeps the failure dialog from reappearing on
                // every later resume.
                subProv.setIsPurchasePending(false);
            }
        }
    }
    
    /**
     * The order matters: authentication and subscription checks run first, then receiver
     * registration, then status, connectivity and error checks, and only then the page and ad
     * setup that depend on mPageLayout.
     */
    @Override
    public void onResume() {
        super.onResume();
        verifyAuthentication();
        checkSubscription();
        // The receiver instance survives pause and resume, so registration and unregistration
        // always involve the same object.
        if (mReceiver == null) {
            mReceiver = new CoziBroadcastReceiver(this);
        }
        // A null array skips registration entirely; onPause tests the same value so it never
        // unregisters a receiver that was not registered.
        ResourceState.CoziDataType dataType[] = getDataTypes();
        if (dataType != null) {
            // Register our intent filter to receive onUpdate events from our service as needed.
            IntentFilter filter = new IntentFilter();
            for (int i = 0; i < dataType.length; i++) {
                filter.addAction(dataType[i].getBroadcastAction());
            }
            // Cobrand and subscription broadcasts, service start and stop, load and update errors
            // and connectivity changes are always added on top of the screen's own data-type
            // actions.
            filter.addAction(ResourceState.CoziDataType.COBRAND.getBroadcastAction());
            filter.addAction(ResourceState.CoziDataType.SUBSCRIPTION.getBroadcastAction());
            filter.addAction("com.cyrazo.androidsony.actions.SERVICE_STARTED");
            filter.addAction("com.cyrazo.androidsony.actions.SERVICE_STOPPED");
            filter.addAction("com.cyrazo.androidsony.actions.LOAD_ERROR");
            filter.addAction("com.cyrazo.androidsony.actions.UPDATE_ERROR");
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(mReceiver, filter);
        }
        // Check client status in all activities.
        checkClientStatus();
        // Check if we are disconnected.
        checkConnectivity();

        // If offline rest service was ever stopped before or if error occurred
        checkForErrors();
        // mPageLayout must have been set by setContentView or setupTitleBar before resume, since
        // it is dereferenced without a null check here.
        mPageLayout.setCurrentPage(mCurrentPage);

        // Rechecks the ad switch here because configuration may have changed while the activity
        // was in the background.
        updateAdVisibility();

        // We do this in onResume/onPause so we don't clean it up on orientation changes.
        if (mAdsEnabled) {
            // The bar is made visible only when the subclass opts in and its layout contains the
            // container.
            View sponsorshipBar = findViewById(R.id.sponsorship_bar_container);
            if (useSponsorshipBar() && sponsorshipBar != null) {
                sponsorshipBar.setVisibility(View.VISIBLE);
            }
            
            // A new thread is built on each resume because onPause stops the previous one; keeping
            // this in resume and pause avoids tearing ads down on orientation changes.
            mAdvertisingThread = new AdvertisingThread(this, mPageLayout.isLargeScreenDevice(), false,
                    mPageLayout.getAdIdAIMatch(), R.id.sponsorship_bar, mPageLayout.isRectangleAd(),
                    useSponsorshipBar(), mAdExpanded);
            // The expansion flag is consumed by this thread, so only the restart right after
            // recordAdExpansion sees it.
            mAdExpanded = false;
        }
    }
    
    /**
     * Called when the ad is expanded; the value is consumed on the next onResume.
     */
    public void recordAdExpansion() {
        mAdExpanded = true;
    }

    /**
     * Ad threads are stopped before super.onPause, and the receiver is unregistered under the same
     * condition used for registering it in onResume.
     */
    @Override
    public void onPause() {
        if (mAdvertisingThread != null) {
            mAdvertisingThread.stop();
        }

        if (mSponsorshipBarAdvertisingThread != null) {
            mSponsorshipBarAdvertisingThread.stop();
        }

        if (getDataTypes() != null) {
            unregisterReceiver(mReceiver);
        }
        super.onPause();
    }

    /**
     * Returns false until a page layout exists.
     */
    public boolean isLargeScreenDevice() {
        return mPageLayout != null ? mPageLayout.isLargeScreenDevice() : false;
    }
    
    /**
     * Forwards the pause state to whichever ad threads exist.
     */
    public void setAdvertisingThreadPaused(boolean isPaused) {
        if (mAdvertisingThread != null) {
            mAdvertisingThread.setPaused(isPaused);
        }
        if (mSponsorshipBarAdvertisingThread != null) {
            mSponsorshipBarAdvertisingThread.setPaused(isPaused);
        }
        
    }
    
    
    /** Returns true if this activity supports Edit Mode */
    public abstract boolean isEditActivity();

    /** Called when an update error dialog is dismissed. */
    protected abstract void updateErrorDialogDismissed();

    /**
     * Subclasses return true to have onResume show the sponsorship bar and to pass that choice to
     * the AdvertisingThread.
     */
    protected boolean useSponsorshipBar() {
        return false;
    }

    /**
     * A null area disables ads in both onCreate and updateAdVisibility.
     */
    public String getAdvertisingProductArea() {
        return null;
    }
    
    /**
     * The cobrand URL wins when it is non-empty; otherwise the built-in constant is used, and the
     * page opens with the learn-more header.
     */
    public void showNotifyFamilyLearnMore(CobrandProvider cobrandProvider) {
        String url = cobrandProvider.getLearnMoreNotifyFamilyUrl();
        if (StringUtils.isNullOrEmpty(url)) {
            url = LEARN_MORE_NOTIFY_FAMILY_URL;
        }
        CoziWebView.showWebView(this, url, getResources().getString(R.string.header_learn_more));
    }

    /**
     * Same fallback rule as the notify-family page, using the device-notifications URL and
     * constant.
     */
    public void showDeviceNotificationsLearnMore(CobrandProvider cobrandProvider) {
        String url = cobrandProvider.getLearnMoreDeviceNotificationsUrl();
        if (StringUtils.isNullOrEmpty(url)) {
            url = LEARN_MORE_DEVICE_NOTIFICATIONS_URL;
        }
        CoziWebView.showWebView(this, url, getResources().getString(R.string.header_learn_more));
    }
    // *********************************************************************
    // Dialog Handling
    // *********************************************************************

    @Override
    @SuppressWarnings("deprecation")
    /**
     * Utility method used to create a dialog - takes into account standard dialogs in AlertUtils as well as custom dialogs
     * for certain kind of error processing and messaging.
     */
    protected Dialog onCreateDialog(int id) {
        // The deprecated showDialog framework calls this only the first time an id is shown and
        // caches the result. Text set here is fixed for later showings unless onPrepareDialog
        // updates it.
        final CoziAlertDialog dialog;
        // Custom dialogs are looked up by using the id as a list index; the built-in ids start at
        // 100, so they are shadowed only when mDialogs holds more than 100 entries.
        if (mDialogs != null && id < mDialogs.size()) {
            return mDialogs.get(id);
        }

        switch (id) {
            // The load error describes only the first data type of this screen, together with the
            // status saved by loadError.
            case DIALOG_LOAD_ERROR_ID:
                dialog = AlertUtils.getLoadErrorDialog(this, getDataTypes()[0], mLoadStatus);
                break;
            case DIALOG_UPDATE_ERROR_ID:
                // Dismissing the update error dialog in any way hands control back to the subclass
                // through updateErrorDialogDismissed.
                dialog = AlertUtils.getUpdateErrorDialog(this, mUpdateErrors);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        CoziBaseActivity.this.updateErrorDialogDismissed();
                    }
                });
                break;
            case DIALOG_DUP_EMAIL:
                // The cancel button is labelled learn more and opens a help page; the OK button
                // notifies the subclass and then clicks the email field so the user can correct
                // the duplicate address.
                dialog = new CoziAlertDialog(this, true, true);
                dialog.setCancelHandler(new CoziAlertDialog.AlertButtonHandler() {
                    @Override
                    public void onButtonClick() {
                        CoziWebView.showWebView(CoziBaseActivity.this, "http://www.app.example/Help-Mobile-Email-Addresses.htm",
                                CoziBaseActivity.this.getResources().getString(R.string.header_learn_more));
                    }
                });
                dialog.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {
                    @Override
                    public void onButtonClick() {
                        // Let the subclass react to the dismissed error.
                        CoziBaseActivity.this.updateErrorDialogDismissed();

                        // Return to the email field.
                        TextView emailText = (TextView) CoziBaseActivity.this.findViewById(R.id.view_email);
                        if (emailText != null) {
                            emailText.performClick();
                        }
                    }
                });
                dialog.setTitle(R.string.message_signup_duplicate_email_title);
                dialog.setMessage(R.string.message_signup_duplicate_email);
                dialog.setOkButtonText(R.string.button_ok);
                dialog.setCancelButtonText(R.string.button_learn_more);
                break;
            case DIALOG_OFFLINE:
                // Shown from the offline banner click in checkConnectivity.
                dialog = new CoziAlertDialog(this);
                dialog.setTitle(R.string.label_offline_1);
                dialog.setMessage(R.string.label_offline_3);
                break;
            case DIALOG_SUBSCRIPTION_ERROR:
                // The text comes from the fields filled by checkSubscription; onPrepareDialog
                // refreshes it on later showings.
                dialog = new CoziAlertDialog(this);
                dialog.setTitle(mSubscriptionErrorTitle);
                dialog.setMessage(mSubscriptionErrorMsg);
                break;
            case DIALOG_SUBSCRIPTION_PENDING:
                // With no subscription the product name stays an empty string instead of null.
                Subscription sub = SubscriptionProvider.getInstance(this).getSubscription();
                String productName = "";
                if (sub != null) {
                    productName = sub.getProduct();
                }
                final CoziAlertDialog alrt = AlertUtils.getSubscriptionPendingDialog(this, productName);
                dialog = alrt;
                break;
            // Shown by checkIsConnectedAndShowDialogIfNot when an edit is attempted offline.
            case DIALOG_NO_OFFLINE_EDIT:
                dialog = new CoziAlertDialog(this);
                dialog.setTitle(R.string.label_offline_1);
                dialog.setMessage(R.string.label_offline_2);
                break;
            case DIALOG_TAKEOVER_INTRO:
                {
                    // Title and body come from the cobrand provider at creation time only.
                    CobrandProvider cobrandProvider = CobrandProvider.getInstance(this);
                    dialog = new CoziAlertDialog(this, false, true);
                    dialog.setTitle(cobrandProvider.getIntroDialogTitle());
                    dialog.setMessage(cobrandProvider.getIntroDialogBody());
                    dialog.setOkButtonText(R.string.button_ok);
                    break;
                }
            case DIALOG_NOTIFY_FAMILY:
            {
                // The button labelled OK is wired as the cancel handler and just finishes the
                // activity; the learn-more button finishes it and then opens the notify-family
                // page.
                final CobrandProvider cobrandProvider = CobrandProvider.getInstance(this);
                dialog = new CoziAlertDialog(this, true, true);
                dialog.setTitle(cobrandProvider.getNotifyFamilyTitle());
                dialog.setCancelButtonText(R.string.button_ok);
                dialog.setCancelHandler(new CoziAlertDialog.AlertButtonHandler() {
                    @Override
                    public void onButtonClick() {
                        CoziBaseActivity.this.finish();
                    }
                });
                dialog.setOkButtonText(R.string.button_learn_more);
                dialog.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {
                    @Override
                    public void onButtonClick() {
                        CoziBaseActivity.this.finish();
                        CoziBaseActivity.this.showNotifyFamilyLearnMore(cobrandProvider);
                    }
                });
                break;
            }
            case DIALOG_DEVICE_NOTIFICATIONS_PROMPT_SIGNUP_PRIMARY:
                // The OK handler opens device notification settings with EXTRA_TURN_ON_BY_DEFAULT
                // set to true. The analytics event here fires when the dialog is built, which
                // happens once per id because of showDialog caching.
                dialog = new CoziAlertDialog(this, true, true);
                dialog.setCancelButtonText(R.string.button_not_now);
                dialog.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {
                    @Override
                    public void onButtonClick() {
                        Intent intent = new Intent(CoziBaseActivity.this, SettingsEditDeviceNotifications.class);
                        intent.putExtra("EXTRA_TURN_ON_BY_DEFAULT", true);
                        AnalyticsUtils.trackEventWithCreationContext(CoziBaseActivity.this, "ODN View", "Launch ODN Prompt");
                        CoziBaseActivity.this.startActivity(intent);
                    }
                });
                dialog.setTitle(R.string.dialog_signup_for_device_notifications_title);
                dialog.setMessage(getString(R.string.dialog_signup_for_device_notifications_body, CobrandProvider.getInstance(this).getAppNameShort()));
                AnalyticsUtils.trackEvent(this, "ODN Prompt", new String[] { "Alert Type" },
                        new String[] { "Launch ODN Prompt" });
                break;
            // The critical, important and deprecated cases all build the dialog from mStatus and
            // send OK to launchUpdateUrl.
            case DIALOG_CLIENT_CRITICAL_UPDATE:
                dialog = ClientUpdateUtils.getUpdateDialog(this, mStatus);
                dialog.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {
                    @Override
                    public void onButtonClick() {
                        CoziBaseActivity.this.launchUpdateUrl();
                    }
                });
                break;
            case DIALOG_CLIENT_IMPORTANT_UPDATE:
                dialog = ClientUpdateUtils.getUpdateDialog(this, mStatus);
                dialog.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {
                    @Override
                    public void onButtonClick() {
                        CoziBaseActivity.this.launchUpdateUrl();
                    }
                });
                break;
            case DIALOG_CLIENT_DEPRECATED:
                dialog = ClientUpdateUtils.getUpdateDialog(this, mStatus);
                dialog.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {
                    @Override
                    public void onButtonClick() {
                        CoziBaseActivity.this.launchUpdateUrl();
                    }
                });
                break;
            // For an unsupported client, OK kills the process immediately rather than finishing
            // the activity.
            case DIALOG_CLIENT_UNSUPPORTED:
                dialog = ClientUpdateUtils.getUpdateDialog(this, mStatus);
                dialog.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {
                    @Override
                    public void onButtonClick() {
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                });
                break;
            case DIALOG_REDUCED_REMINDERS: {
                CobrandProvider cobrandProvider = CobrandProvider.getInstance(this);
                Household household = HouseholdProvider.getInstance(this).getHousehold();
                // Only the texts and button labels are set here; both mention the brand's short
                // name for the current household, which may be null.
                dialog = new CoziAlertDialog(this, true);
                dialog.setTitle(getString(R.string.label_no_longer_subscribed, cobrandProvider
                                .getBrandNameShort(household)));
                dialog.setMessage(getString(R.string.message_no_longer_subscribed, cobrandProvider
                        .getBrandNameShort(household)));
                dialog.setCancelButtonText(R.string.button_cancel);
                dialog.setOkButtonText(R.string.button_continue_editing);
                break;
            }
            case PROMPT_FOR_RATINGS: {
                // Three outcomes are stored in preferences. No thanks sets DONT_PROMPT_FOR_RATINGS
                // and RATINGS_REQUESTED. Remind me later resets NEW_USER_USAGE to 0 and clears
                // DONT_PROMPT_FOR_RATINGS. OK sets both flags before opening the store URL.
                final CoziAlertWithNeutral neutralDialog = new CoziAlertWithNeutral(this, true, true);
                dialog = neutralDialog;
                dialog.setTitle(getString(R.string.dialog_prompt_for_ratings_title,
                        CobrandProvider.getInstance(this).getAppNameShort()));
                dialog.setMessage(getString(R.string.dialog_prompt_for_ratings_body,
                        CobrandProvider.getInstance(this).getAppNameShort()));
                dialog.setCancelButtonText(R.string.button_no_thanks);
                dialog.setCancelHandler(new CoziAlertDialog.AlertButtonHandler() {
                    
                    @Override
                    public void onButtonClick() {
                        PreferencesUtils.putBoolean(CoziBaseActivity.this, PreferencesUtils.CoziPreference.DONT_PROMPT_FOR_RATINGS, true);
                        PreferencesUtils.putBoolean(CoziBaseActivity.this, PreferencesUtils.CoziPreference.RATINGS_REQUESTED, true);
                    }
                });
                neutralDialog.setNeutralButtonText(R.string.button_remind_me_later);
                neutralDialog.setNeutralHandler(new CoziAlertDialog.AlertButtonHandler() {

                    @Override
                    public void onButtonClick() {
                        PreferencesUtils.putInt(CoziBaseActivity.this, PreferencesUtils.CoziPreference.NEW_USER_USAGE, 0);
                        PreferencesUtils.putBoolean(CoziBaseActivity.this, PreferencesUtils.CoziPreference.DONT_PROMPT_FOR_RATINGS, false);
                        PreferencesUtils.putBoolean(CoziBaseActivity.this, PreferencesUtils.CoziPreference.RATINGS_REQUESTED, true);
                    }
                });
                dialog.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {
                    
                    @Override
                    public void onButtonClick() {
                        // The flags are written before startActivity, so even when no app can open
                        // the store URL and the ActivityNotFoundException is swallowed, the prompt
                        // is not repeated.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ConfigProvider.getMarketUrl(CoziBaseActivity.this)));
                        try {
                            PreferencesUtils.putBoolean(CoziBaseActivity.this, PreferencesUtils.CoziPreference.DONT_PROMPT_FOR_RATINGS, true);
                            PreferencesUtils.putBoolean(CoziBaseActivity.this, PreferencesUtils.CoziPreference.RATINGS_REQUESTED, true);
                            startActivity(intent);
                        }
                        catch (ActivityNotFoundException e) {
                        }
                    }
                });
                break;
            }
            default:
                // Unknown ids produce no dialog.
                dialog = null;
                break;
        }
        return dialog;
    }

    /**
     * Only DIALOG_UPDATE_ERROR_ID gets special treatment, and only its first queued error is
     * inspected. That error counts as offline if it carries both a title and a message and the
     * title equals message_update_saved. It also counts as offline if either is missing and the
     * status code is 599. Every other id goes straight to showDialog.
     */
    public void doDialogShow(int dialog) {
        boolean isOfflineDialog = false;
        boolean cancelDialog = false;
        if (dialog == DIALOG_UPDATE_ERROR_ID) {
            if (mUpdateErrors != null) {
                // Assumes a non-null mUpdateErrors holds at least one entry.
                UpdateError ue = mUpdateErrors.get(0);
                if (ue.getDialogMessage() != null && ue.getDialogTitle() != null) {
                    String title = ue.getDialogTitle();
                    if (title.equals(getString(R.string.message_update_saved)))
                        isOfflineDialog = true;
                } else {
                    if (599 == ue.getStatusCode()) {
                        isOfflineDialog = true;
                    }
                }
            }
            if (isOfflineDialog) {
                // A repeat on the same day of the month is suppressed; any other day resets the
                // flag so the dialog shows again. For example, shown at 09:00 on the 14th, a
                // repeat at 15:00 on the 14th is dropped, but one on the 15th is shown.
                if (mOfflineDialogShown) {
                    if (mOfflineDialogLastShown != null
                            && DateUtils.getDayOfMonth(mOfflineDialogLastShown) == DateUtils.getDayOfMonth(new Date())) {
                        cancelDialog = true;
                    } else {
                        mOfflineDialogShown = false;
                    }
                }
                // Marks the dialog as shown and stamps the time only when it is actually going to
                // appear.
                if (!mOfflineDialogShown) {
                    mOfflineDialogShown = true;
                    mOfflineDialogLastShown = new Date();
                }
            }
        }
        // A suppressed dialog still calls updateErrorDialogDismissed, so the subclass continues
        // exactly as if the user had closed it.
        if (cancelDialog && isOfflineDialog) {
            // received a bunch of offline notifications that the user probably knows about
            updateErrorDialogDismissed();
        } else {
            showDialog(dialog);
        }
    }

    // Perform any processing to adapt from an offline to an online state for
    // the current Activity, performed on transition to online state.
    protected void userWentOnline() {
        // Reset the offline dialog so the user will be notified if they go
        // offline again.
        mOfflineDialogShown = false;
    }

    // Perform any processing to adapt from an online to an offline state for
    // the current Activity, performed on transition to offline state.
    protected void userWentOffline() {
        // Reset the update dialog so the user will be notified again if they stayed offline and then
        // edit again.
        mOfflineDialogShown = false;
    }

    /**
     * Runs before every showing, including the first. Large-screen custom dialogs are resized to
     * the content area, and built-in error dialogs are refreshed with the current error state.
     */
    @SuppressWarnings("deprecation")
    @Override
    /**
     * Updates the built-in dialogs with the current messaging before they are shown.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For large screen devices, position the dialog over the content area.
        if (mDialogs != null && mPageLayout.isLargeScreenDevice() && id < mDialogs.size()) {
            // For example, a content view 800 px wide at left 300 with a 20 px margin gives a 760
            // px dialog right-aligned 20 px in from the window's right edge.
            int width = mPageLayout.getContentView().getWidth();
            int x = mPageLayout.getContentView().getLeft();
            // The resize is skipped until the content has a measured width and starts to the right
            // of the window's left edge.
            if (width > 0 && x > 0) {
                WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                int margin = getResources().getDimensionPixelSize(R.dimen.spotlight_margin);
                lp.width = width - (margin + margin);
                lp.gravity |= Gravity.RIGHT;
                lp.x = margin;
                dialog.getWindow().setAttributes(lp);
            }
        }
        switch (id) {
            case DIALOG_UPDATE_ERROR_ID:
                // The cached dialog is refilled from the current mUpdateErrors each time, since
                // onCreateDialog ran only for the first error.
                AlertUtils.updateUpdateErrorDialog((CoziAlertDialog) dialog, this, mUpdateErrors);
                break;
            case DIALOG_DUP_EMAIL:
                // The duplicate-email dialog is refreshed from mUpdateErrors through the same
                // helper as update errors.
                AlertUtils.updateUpdateErrorDialog((CoziAlertDialog) dialog, this, mUpdateErrors);
                break;
            case DIALOG_LOAD_ERROR_ID:
                // Reuses the first data type and the latest status from loadError.
                AlertUtils.updateLoadErrorDialog((CoziAlertDialog) dialog, this, getDataTypes()[0], mLoadStatus);
                break;
            case DIALOG_SUBSCRIPTION_ERROR: {
                CoziAlertDialog d = (CoziAlertDialog) dialog;
                // A null title, for example after recreation with nothing saved, keeps the text
                // from creation.
                if (mSubscriptionErrorTitle != null) {
                    d.setTitle(mSubscriptionErrorTitle);
                    d.setMessage(mSubscriptionErrorMsg);
                }
                break;
            }
            default:
                break;
        }
    }

    // *********************************************************************
    // Content/title/etc. set view setup methods
    // *********************************************************************

    protected void setupTitleBar() {
        // Finds the layout in the already-set content view; it stays null if that view has no
        // page_layout.
        mPageLayout = (PageLayout) findViewById(R.id.page_layout);
    }

    /**
     * Inflates the outer layout without a parent and places the screen's content inside its
     * PageLayout. The current page is applied before the tree is handed to the framework.
     */
    protected void setContentView(int mainResId, int contentResId) {
        View content = getLayoutInflater().inflate(mainResId, null);
        mPageLayout = (PageLayout) content.findViewById(R.id.page_layout);
        mPageLayout.setContentView(contentResId);
        mPageLayout.setCurrentPage(mCurrentPage);
        super.setContentView(content);
    }

    /**
     * The toolbar is set after the two-argument overload has created mPageLayout.
     */
    protected void setContentView(int mainResId, int contentResId, int toolbarResId) {
        setContentView(mainResId, contentResId);
        mPageLayout.setToolbarView(toolbarResId);
    }

    // *********************************************************************
    // CoziActivityInterface methods - used by the base class
    // *********************************************************************

    @Override
    /**
     * Callback used when data is reloading - shows or hides the reloading state of the page layout.
     */
    public void setReloading(boolean isReloading) {
        // Broadcasts can arrive before a layout is known, so the layout is looked up lazily and
        // the call is ignored if none exists.
        if (mPageLayout == null) {
            setupTitleBar();
        }

        if (mPageLayout != null) {
            mPageLayout.setReloading(isReloading);
        }
    }

    @Override
    /**
     * Callback used when there is a load error.
     */
    public void loadError(int statusCode) {
        // Load errors are ignored while offline, where checkConnectivity's banner already explains
        // the state; the status is stored before showing because the dialog builders read it.
        if (mIsConnected) {
            mLoadStatus = statusCode;
            doDialogShow(DIALOG_LOAD_ERROR_ID);
        }
    }

    @Override
    /**
     * Method used to determine if user is connected and to drive the disconnected dialog messaging.
     * @see #onResume()
     */
    public void checkConnectivity() {
        // Lazily resolves the layout, then re-reads connectivity. When online and the status asks
        // for in-area messaging, the banner shows update text that opens the update dialog.
        // Otherwise the banner shows the offline message only while disconnected. Online and
        // offline transition hooks run only in that second branch, and only when the state
        // actually changed.
        if (mPageLayout == null) {
            setupTitleBar();
        }

        if (mPageLayout != null) {
            boolean wasConnected = mIsConnected;
            mIsConnected = IOUtils.isConnected(this);
            if (mIsConnected && ClientUpdateUtils.showInAreaMesssaging(mStatus)) {
                mPageLayout.setInAreaNotification(true, ClientUpdateUtils.getInAreaMessaging(mStatus),
                        new View.OnClickListener() {
                            public void onClick(View view) {
                                CoziBaseActivity.this.showUpdateDialog();
                            }
                        });
            } else {
                mPageLayout.setInAreaNotification(!mIsConnected, getDisconnectedMessageId(), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CoziBaseActivity.this.doDialogShow(DIALOG_OFFLINE);
                    }
                });

                if (wasConnected != mIsConnected) {
                    if (mIsConnected)
                        userWentOnline();
                    else
                        userWentOffline();
                }
            }

        }
    }

    /**
     * Checks the client status to determine whether or not the user is running the latest version of
     * the client app.  If there is an update, it will be flagged to the user as a dialog.
     */
    protected void checkClientStatus() {
        // Re-reads the stored status on every resume, so a status cleared by launchUpdateUrl stops
        // the prompts.
        mStatus = ClientStatusProvider.getInstance(this).getStatus();
        if (mStatus != null) {
            if (ClientUpdateUtils.showDialogMessaaging(this, mStatus)) {
                showUpdateDialog();
            }
        }
    }

    /**
     * Opens the status's update URL, clears the stored status so the prompt is not repeated, and
     * finishes the activity; nothing happens when the status or its URL is null.
     */
    private void launchUpdateUrl() {
        if (mStatus != null && mStatus.getupdateUrl() != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Allow market urls to be launched externally.
            intent.setData(Uri.parse(mStatus.getupdateUrl()));
            startActivity(intent);
            ClientStatusProvider.getInstance(this).clearStatus();
            finish();
        }
    }

    /**
     * Maps the status string to a dialog id. "clientDeprecated", "unsupported" and
     * "criticalUpdate" have their own ids, and any other value, such as "importantUpdate", falls
     * back to DIALOG_CLIENT_IMPORTANT_UPDATE.
     */
    private void showUpdateDialog() {
        if (mStatus != null) {
            if ("clientDeprecated".equals(mStatus.getStatus())) {
                doDialogShow(DIALOG_CLIENT_DEPRECATED);
            } else if ("unsupported".equals(mStatus.getStatus())) {
                doDialogShow(DIALOG_CLIENT_UNSUPPORTED);
            } else if ("criticalUpdate".equals(mStatus.getStatus())) {
                doDialogShow(DIALOG_CLIENT_CRITICAL_UPDATE);
            } else {
                doDialogShow(DIALOG_CLIENT_IMPORTANT_UPDATE);
            }
        }
    }

    /**
     * Reflects the value last computed in onCreate or onResume.
     */
    public boolean getAdsEnabled() {
        return mAdsEnabled;
    }

    /**
     * Recomputes with the same rule as onCreate and updates the layout only on a change, so
     * repeated resumes do not redraw the ad area.
     */
    private void updateAdVisibility() {
        boolean enabled = ConfigProvider.isAdvertisingEnabled(this) && getAdvertisingProductArea() != null;
        if (enabled != mAdsEnabled) {
            mAdsEnabled = enabled;
            mPageLayout.showAdvertising(mAdsEnabled);
        }
    }

    // *********************************************************************
    // Soft keyboard methods
    // *********************************************************************

    protected void closeKeyboard() {
        // Does nothing when no view currently holds the soft keyboard.
        View view = getKeyboardView();
        if (view != null) {
            closeKeyboard(view);
        }
    }

    protected void closeKeyboard(View view) {
        Log.d("CoziBaseAcitivity", "Closed soft keyboard");
        // Hides the keyboard for the view's window with no extra flags.
        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    protected View getKeyboardView() {
        // Searches from the parent of the page layout, so it requires mPageLayout to be set.
        View popupView = ActivityUtils.getSoftkeyboardView(this, (View) mPageLayout.getParent());
        return popupView;
    }

    protected void openKeyboard(View view) {
        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT lets the system decline to show the keyboard.
        mgr.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    // *********************************************************************
    // Handlers for common elements in the base layout
    // *********************************************************************

    protected int getDisconnectedMessageId() {
        // Subclasses can override this to change the offline banner text used by
        // checkConnectivity.
        return R.string.label_offline_mode;
    }

    /**
     * Override to handle clicks on the title.
     */
    protected void onTitleClick(View view) {
    }

    /**
     * Override to handle clicks on the subtitle.
     */
    protected void onSubtitleClick(View view) {
    }

    public void baseTitleClick(View view) {
        // The page layout handles the click first, then the subclass hook runs.
        mPageLayout.onTitleClick(view);
        onTitleClick(view);
    }

    public void baseSubtitleClick(View view) {
        // A subtitle tap either closes an open keyboard or reaches the subclass hook, never both.
        View keyboardView = getKeyboardView();
        if (keyboardView == null) {
            onSubtitleClick(view);
        } else {
            closeKeyboard(keyboardView);
        }
    }
    
    /**
     * Only a false result from the adapter, or a missing adapter, starts the activity here.
     */
    private void startActivityWithInterstitial(Intent intent) {
        // Show an interstitial ad if one is available, otherwise start the activity directly.
        if (mAIMatchAdapter == null || !mAIMatchAdapter.displayInterstitialAd(intent)) {
            startActivity(intent);
        }
    }

    public void onHomeClick(View view) {
        // Tapping Home while already on the home page does nothing.
        if (mCurrentPage != PageLayout.CurrentPage.Home) {
            Intent i = ((CoziApplication) this.getApplication()).getHomeIntent();
            startActivityWithInterstitial(i);
        }
    }

    public void onCalendarClick(View view) {
        // Menu clicks pass "Main Menu" as the analytics creation context; the perform methods
        // accept other contexts from other callers.
        performCalendarClick("Main Menu");
    }
    
    /**
     * The saved last view is reset to the user's preference before goToCalendar, because
     * goToCalendar logs the view that will be shown.
     */
    public void performCalendarClick(String creationContext) {
        // Reset the calendar to the preferred view before selecting the Calendar.
        ViewCalendarItemList.setViewLast(this, ViewCalendarItemList.getViewPreference(this));

        // Tracking and launch are shared with performBirthdaysClick.
        goToCalendar(creationContext);
    }

    /**
     * Does not reset the calendar view, so callers choose the view first and the logged view
     * matches what opens.
     */
    public void goToCalendar(String creationContext) {
        // Track view calendar data in google analytics.
        ViewCalendarItemList.trackViewCalendarItemList(this, ViewCalendarItemList.viewThatWillBeShown(this), creationContext, ViewCalendarItemList.daysOfWeekThatWillBeShown(this));
        Intent i = 
            ((CoziApplication) this.getApplication()).getCalendarItemsIntent();
        startActivityWithInterstitial(i);
    }
    
    /**
     * Forces the birthdays view before the shared tracking and launch.
     */
    public void performBirthdaysClick(String creationContext) {
        // Show the birthdays view of the calendar.
        ViewCalendarItemList.setViewLast(this, ViewCalendarItemList.SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW);

        goToCalendar(creationContext);
    }
    

    public void onToDoClick(View view) {
        performToDoClick("Main Menu");
    }

    /**
     * The event is logged before navigation, so it is recorded even if an interstitial delays the
     * screen.
     */
    public void performToDoClick(String creationContext) {
        // Track view lists in google analytics.
        AnalyticsUtils.trackEventWithOrientationAndContext(this, AnalyticsUtils.getListViewToken("To Do"), creationContext);
        Intent i = 
            ((CoziApplication) this.getApplication()).getToDoListsIntent();
        startActivityWithInterstitial(i);
    }

    public void onShoppingClick(View view) {
        performShoppingClick("Main Menu");
    }

    /**
     * Same pattern as the to-do list, with the shopping list token.
     */
    public void performShoppingClick(String creationContext) {
        // Track view lists in google analytics.
        AnalyticsUtils.trackEventWithOrientationAndContext(this, AnalyticsUtils.getListViewToken("Shopping"), creationContext);
        Intent i = 
            ((CoziApplication) this.getApplication()).getShoppingListsIntent();
        startActivityWithInterstitial(i);
    }

    public void onJournalClick(View view) {
        performJournalClick("Main Menu");
    }
    
    /**
     * Logs the journal view with the caller's context, then navigates through the interstitial
     * check.
     */
    public void performJournalClick(String creationContext) {
        // Track Journal View in google analytics.
        AnalyticsUtils.trackEventWithCreationContext(this, "Journal View", creationContext);
        Intent i = 
            ((CoziApplication) this.getApplication()).getJournalIntent();
        startActivityWithInterstitial(i);
    }

    public void onSettingsClick(View view) {
        performSettingsClick("Main Menu");
    }

    /**
     * Unlike the other sections, settings is started directly without the interstitial check.
     */
    public void performSettingsClick(String creationContext) {
        // Track settings in google analytics.
        AnalyticsUtils.trackEventWithCreationContext(this, "Settings View", creationContext);
        Intent i = 
            ((CoziApplication) this.getApplication()).getSettingsIntent();
        startActivity(i);
    }

    public void onHelpClick(View view) {
        // Track help in google analytics.
        AnalyticsUtils.trackEvent(this, "Home Help Click");
        // Help opens in the in-app web view with the help header.
        CoziWebView.showWebView(this, "http://www.app.example/Help-Mobile-Android.htm", getResources().getString(R.string.header_help));
    }

    public void onInfoClick(View view) {
        performInfoClick("Main Menu");
    }

    /**
     * Logs the caller's context, then opens the more-apps page.
     */
    public void performInfoClick(String creationContext) {
        // Track more apps in google analytics.
        AnalyticsUtils.trackEventWithCreationContext(this, "Home More Cozi Click", creationContext);
        CoziWebView.showWebView(this, "http://www.app.example/mobile/live-simply/more-apps", 
                getResources().getString(R.string.header_learn_more));
    }

    public void onBirthdaysClick(View view) {
        performBirthdaysClick("Main Menu");
    }

    
    /**
     * The cobrand home page opens in an external viewer, and only when the provider has a
     * non-empty URL.
     */
    public void onCobrandLinkClick(View view) {
        // Track cobrand link click in google analytics.
        AnalyticsUtils.trackEvent(this, "Home Cobrand Click");

        // Open the cobrand home page
        CobrandProvider cp = CobrandProvider.getInstance(this);
        String url = cp.getHomePageUrl(); 
        if (!StringUtils.isNullOrEmpty(url)) {
            Uri uri = Uri.parse(url);
            Intent intent =  new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent); 
        }
    }

    /**
     * "criticalUpdate", "update" and "importantUpdate" go straight to the update URL; any other
     * status, such as "unsupported", shows the matching dialog first.
     */
    public void onUpdateClick(View view) {
        if (mStatus != null) {
            AnalyticsUtils.trackEvent(this, "Home Update Click");
            if ("criticalUpdate".equals(mStatus.getStatus()) || "update".equals(mStatus.getStatus())
                    || "importantUpdate".equals(mStatus.getStatus())) {
                launchUpdateUrl();
            } else {
                showUpdateDialog();
            }
        }
    }

    /**
     * The event is tracked before account information is cleared, and only then is sign-out
     * performed.
     */
    public void onSignOutClick(View view) {
        AnalyticsUtils.trackEvent(this, "Sign Out");
        AnalyticsUtils.clearAccountInformation();
        new AccountFacade().performSignOut(this);        
    }

    public void onGoldUpsellClick(View view) {
        performGoldUpsellClick("Close Ad");
    }
    
    /**
     * Without an offering nothing opens. UpsellWebView is passed as the web view class only when
     * the offering lists products; otherwise null is passed.
     */
    public void performGoldUpsellClick(String creationContext) {
        AnalyticsUtils.trackEventWithCreationContext(this, "Premium Ad-Free Upsell View", creationContext);
        SubscriptionOffering subscriptionOffering = SubscriptionProvider.getInstance(this)
                .getSubscriptionOffering();
        if (subscriptionOffering != null) {
            Household household =  HouseholdProvider.getInstance(this).getHousehold();
            String upsellTitle = CobrandProvider.getInstance(this).getUpsellPageTitle(household);
            HashMap<String, String> extras = new HashMap<String, String>();
            extras.put("extraAnalyticsContext", "Close Ad");
            CoziWebView.showWebView(this, subscriptionOffering.getOfferingUrl(), upsellTitle, extras,
                    (subscriptionOffering.getProducts().isEmpty() ? null : UpsellWebView.class));
        }
    }
    
    /**
     * Opens the reminders version of the offering page by inserting "-Reminders" before the last
     * ".htm". For example, "Offer.htm" becomes "Offer-Reminders.htm".
     */
    public void onRemindersUpsellClick(View view) {
        AnalyticsUtils.trackEvent(this, "Premium Reminders Upsell view");
        SubscriptionOffering subscriptionOffering = SubscriptionProvider.getInstance(this)
                .getSubscriptionOffering();
        if (subscriptionOffering != null) {
            Household household =  HouseholdProvider.getInstance(this).getHousehold();
            String upsellTitle = CobrandProvider.getInstance(this).getUpsellPageTitle(household);
            HashMap<String, String> extras = new HashMap<String, String>();
            extras.put("extraAnalyticsContext", "Multiple Reminders");
            String subscriptionOfferingUrl = subscriptionOffering.getOfferingUrl();
            StringBuffer remindersSubscriptionOfferingUrl = new StringBuffer(subscriptionOfferingUrl);
            int lastIndexOfHtm = remindersSubscriptionOfferingUrl.lastIndexOf(".htm");
            remindersSubscriptionOfferingUrl.insert(lastIndexOfHtm, "-Reminders");
            CoziWebView.showWebView(this, remindersSubscriptionOfferingUrl.toString(), upsellTitle, extras,
                    (subscriptionOffering.getProducts().isEmpty() ? null : UpsellWebView.class));
        }
    }
    
    
    /**
     * Ad clicks open the more-apps page rather than an ad target.
     */
    public void onAdClick(View view) {
        CoziWebView.showWebView(this, "http://www.app.example/mobile/live-simply/more-apps",
                getResources().getString(R.string.header_learn_more));
    }

    @Override
    public void onAttachedToWindow() {
        // Sets a 32-bit RGBA pixel format on the window once it is attached.
        super.onAttachedToWindow();
        Window wnd = getWindow(); 
        wnd.setFormat(android.graphics.PixelFormat.RGBA_8888);
    }

    public GoogleAnalyticsTracker getTracker() {
        return tracker;
    }

    /**
     * This should be overwritten by descendant classes if they want to
     * do something when the soft keyboard is brought up or down.
     * @param keyboardStateChanged if the keyboard was made visible.
     */
    public void keyboardStateChanged(boolean keyboardStateChanged) {
        // Requires mPageLayout; subclasses overriding this should still let the toolbar update.
        mPageLayout.updateToolbar(keyboardStateChanged);
    }

    @Override
    /**
     * Interface method.
     */
    public void setupCobrand() {
        // Runs on every onStart. Gray-nav cobrands get gray nav icons, highlighted row backgrounds
        // and gray subclass buttons; any cobrand with a home page URL gets its menu link row
        // shown.
        if (mPageLayout != null) {
            mPageLayout.setupCobrand(true);
        }

        // Special processing if using gray nav icons.
        CobrandProvider cp = CobrandProvider.getInstance(this);
        mUseGrayNav = cp.useGrayNavIcons();
        if (mUseGrayNav) {
            // Nav icons
            int[] id = new int[] { R.id.main_icon_home, R.id.main_icon_calendar, R.id.main_icon_todo,
                    R.id.main_icon_shopping, R.id.main_icon_journal, R.id.main_icon_settings };

            // Parallel to the id array above: index i in one matches index i in the other, so both
            // must stay in the same order and length.
            int[] res = new int[] { R.drawable.nav_home_gray, R.drawable.nav_calendar_gray,
                    R.drawable.nav_todo_gray, R.drawable.nav_shopping_gray, R.drawable.nav_journal_gray,
                    R.drawable.nav_settings_gray };

            for (int i = 0; i < id.length; i++) {
                ImageView nav = (ImageView) findViewById(id[i]);
                // Views absent from the current layout are skipped.
                if (nav != null) {
                    nav.setImageResource(res[i]);
                }
            }

            // Backgrounds for the rows
            int navIds[] = new int[] { R.id.rowHome, R.id.rowCalendar, R.id.rowTodo, R.id.rowShopping, R.id.rowJournal,
                    R.id.rowSettings, R.id.rowHelp, R.id.rowInfo, R.id.updateRow, R.id.cobrandLinkRow,
                    R.id.rowPremiumInfo, R.id.marketingRow0, R.id.marketingRow1, R.id.marketingRow2, R.id.marketingRow3 };

            // Each row background, including marketing rows, is styled through the cobrand
            // provider.
            for (int i = 0; i < navIds.length; i++) {
                View nav = findViewById(navIds[i]);
                ActivityUtils.setBackgroundHighlight(cp, nav);
            }

            // Buttons supplied by the subclass.
            int buttonIds[] = getButtonsToCobrand();
            // A subclass may return null when it has no buttons to restyle.
            if (buttonIds != null) {
                for (int i = 0; i < buttonIds.length; i++) {
                    View button = findViewById(buttonIds[i]);
                    ActivityUtils.makeButtonGray(button);
                }
            }
        }

        // Special handling for displaying cobrand URL in main menu
        String cobrandUrl = cp.getHomePageUrl();
        // The row is only ever made visible here; a cobrand without a URL leaves the layout's own
        // visibility unchanged.
        if (!StringUtils.isNullOrEmpty(cobrandUrl)) {
            View v = findViewById(R.id.cobrandLinkRow);
            if (v != null) {
                v.setVisibility(View.VISIBLE);
                TextView tv = (TextView) findViewById(R.id.main_cobrand_link);
                tv.setText(cp.getHomePageUrlDisplay());
            }
        }
    }

    /**
     * Ids of subclass buttons to turn gray for gray-nav cobrands; null is allowed.
     */
    protected abstract int[] getButtonsToCobrand();

    /**
     * Default no-op for the subscription broadcast; subclasses override it to react.
     */
    @Override
    public void subscriptionChanged() {
    }

    /**
     * The listener returns true for every motion event, so the shade blocks touches to the views
     * beneath it. The field is set even when the view is missing, which makes setWindowShade a
     * no-op.
     */
    protected void setupWindowShade() {
        View windowShade = findViewById(R.id.hide_list);
        if (windowShade != null) {
            windowShade.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // ignore all motion events.
                    return true;
                }
            });
        }
        mWindowShade = windowShade;
    }

    /**
     * Shows or hides the window shade, which swallows all touch events while visible.
     */
    public void setWindowShade(boolean enable) {
        // Ignores the call before setupWindowShade has found a shade, and ignores calls that do
        // not change the state.
        if (mWindowShade != null && mWindowShadeEnabled != enable) {
            mWindowShadeEnabled = enable;
            mWindowShade.setVisibility(enable ? View.VISIBLE : View.GONE);
        }
    }
    
    /**
     * Subclasses return false to keep the interstitial adapter from being created in onCreate.
     */
    protected boolean hasInterstitialAd() {
        return true;
    }
    
    /**
     * A guard for edit actions: true when online; otherwise it shows the no-offline-edit dialog
     * and returns false so the caller stops.
     */
    public boolean checkIsConnectedAndShowDialogIfNot() {
        if (IOUtils.isConnected(this)) {
            return true;
        }
        doDialogShow(CoziBaseActivity.DIALOG_NO_OFFLINE_EDIT);
        return false;
    }
}
