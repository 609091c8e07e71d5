/*
 * Base for the app's screens: it builds the page layout, runs shared lifecycle work, builds and
 * shows the numbered alert dialogs, and routes navigation clicks. Each onResume checks sign-in,
 * any pending purchase, the client version and connectivity. It registers a broadcast receiver for
 * the subclass's data types plus fixed service, error, cobrand, subscription and connectivity
 * actions, and starts the ad thread; onPause stops ad threads and unregisters the receiver.
 * Dialogs go through doDialogShow, which can hold back repeated offline update errors, then
 * through showDialog, whose onCreateDialog and onPrepareDialog read fields such as mLoadStatus,
 * mUpdateErrors, mStatus and the subscription error text. The content view must contain the
 * page_layout view before onResume, which calls into mPageLayout.
 */
package com.cyrazo.androidtmobile.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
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

import com.cyrazo.androidtmobile.CoziApplication;
import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.cache.ResourceState;
import com.cyrazo.androidtmobile.data.AccountFacade;
import com.cyrazo.androidtmobile.data.ClientStatusProvider;
import com.cyrazo.androidtmobile.data.CobrandProvider;
import com.cyrazo.androidtmobile.data.ConfigProvider;
import com.cyrazo.androidtmobile.data.HouseholdProvider;
import com.cyrazo.androidtmobile.data.SubscriptionProvider;
import com.cyrazo.androidtmobile.data.UpdateError;
import com.cyrazo.androidtmobile.model.ClientStatus;
import com.cyrazo.androidtmobile.model.Household;
import com.cyrazo.androidtmobile.model.Subscription;
import com.cyrazo.androidtmobile.model.SubscriptionOffering;
import com.cyrazo.androidtmobile.receiver.CoziActivityInterface;
import com.cyrazo.androidtmobile.receiver.CoziBroadcastReceiver;
import com.cyrazo.androidtmobile.util.AIMatchAdapter;
import com.cyrazo.androidtmobile.util.ActivityUtils;
import com.cyrazo.androidtmobile.util.AdvertisingThread;
import com.cyrazo.androidtmobile.util.AlertUtils;
import com.cyrazo.androidtmobile.util.AnalyticsUtils;
import com.cyrazo.androidtmobile.util.ClientUpdateUtils;
import com.cyrazo.androidtmobile.util.DateUtils;
import com.cyrazo.androidtmobile.util.IOUtils;
import com.cyrazo.androidtmobile.util.PreferencesUtils;
import com.cyrazo.androidtmobile.util.StringUtils;
import com.cyrazo.androidtmobile.widget.CoziAlertDialog;
import com.cyrazo.androidtmobile.widget.CoziAlertWithNeutral;
import com.cyrazo.androidtmobile.widget.EditDialog;
import com.cyrazo.androidtmobile.widget.PageLayout;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Base activity from which all Cozi activities should extend.
 */

public abstract class CoziBaseActivity extends Activity implements CoziActivityInterface {
	/** Dialog IDs */
	static final int DIALOG_LOAD_ERROR_ID		= 100;
	protected static final int DIALOG_UPDATE_ERROR_ID		= 101;
	public static final int DIALOG_NO_OFFLINE_EDIT      = 102;
	static final int DIALOG_CLIENT_IMPORTANT_UPDATE = 103;
    static final int DIALOG_CLIENT_CRITICAL_UPDATE	= 104;
    static final int DIALOG_CLIENT_DEPRECATED       = 105;
    static final int DIALOG_CLIENT_UNSUPPORTED      = 106;
    static final int DIALOG_OFFLINE                 = 107;
    
    
    protected static final int DIALOG_DUP_EMAIL = 108;
    static final int DIALOG_SUBSCRIPTION_ERROR = 109;
    public static final int DIALOG_TAKEOVER_INTRO = 110;
    public static final int DIALOG_NOTIFY_FAMILY = 111;
    public static final int DIALOG_SUBSCRIPTION_PENDING = 112;
    public static final int DIALOG_DEVICE_NOTIFICATIONS_PROMPT_SIGNUP_PRIMARY = 113;
    public static final int DIALOG_REDUCED_REMINDERS = 114;
    public static final int PROMPT_FOR_RATINGS = 115;

    /**
     * Fallback pages for the two learn-more methods, used when the cobrand's URL is null or empty.
     */
    public static final String LEARN_MORE_NOTIFY_FAMILY_URL = "http://www.vendor.example/Help-Mobile-Android-NotifyFamily.htm";
    public static final String LEARN_MORE_DEVICE_NOTIFICATIONS_URL = "http://www.vendor.example/Help-Mobile-Android-Notifications.htm";
	
    /**
     * Together with mOfflineDialogLastShown, this limits the offline update-error dialog to one
     * showing per day of the month. userWentOnline and userWentOffline clear it, so the next
     * offline error shows again.
     */
    private boolean mOfflineDialogShown = false;
    private Date mOfflineDialogLastShown = null;
    
	/**
	 * Spotlight edit dialogs. onCreateDialog returns the entry at index id for any id below the
	 * list size, and onPrepareDialog resizes those entries on large screens. Ids at or above the
	 * size fall through to the numbered dialogs.
	 */
	protected List<EditDialog> mDialogs;

	/**
	 * Bundle keys that carry the subscription error title and message across recreation, so a
	 * restored DIALOG_SUBSCRIPTION_ERROR still has its text.
	 */
	private static final String KEY_SUB_ERROR_TITLE = "subErrorTitle";
	private static final String KEY_SUB_ERROR_MSG = "subErrorMsg";
	
	protected PageLayout mPageLayout = null;
	/**
	 * Applied to the page layout in setContentView and again on every onResume, so subclasses set
	 * it before those calls. onHomeClick opens the home screen only when this is not Home.
	 */
	protected PageLayout.CurrentPage mCurrentPage = PageLayout.CurrentPage.SubPage;
	
	/** Can be used to show a window shade that blocks activity on a widget (such as a listview) */
	protected boolean mWindowShadeEnabled = false;
	/**
	 * Created on the first resume and reused after that. Registration in onResume and
	 * unregistration in onPause use the same getDataTypes() != null test, which keeps the two
	 * calls paired.
	 */
	private BroadcastReceiver mReceiver = null;
	/**
	 * Status code of the last load error. loadError stores it, and the load-error dialog reads it
	 * when it is built or refreshed.
	 */
	private int mLoadStatus = 200;
	/**
	 * doDialogShow reads only the first entry, so the list must be non-empty whenever it is
	 * non-null and DIALOG_UPDATE_ERROR_ID is shown.
	 */
	protected List<UpdateError> mUpdateErrors;
	protected ClientStatus mStatus;
	/**
	 * Starts true and is refreshed by checkConnectivity. loadError shows nothing while it is
	 * false.
	 */
	protected boolean mIsConnected = true;
	/**
	 * Set in onCreate and re-evaluated by updateAdVisibility on each resume. An ad thread is
	 * started only while it is true.
	 */
	private boolean mAdsEnabled = false;
	/**
	 * Replaced by a new thread on each resume while ads are enabled, and stopped in onPause.
	 */
	private AdvertisingThread mAdvertisingThread = null;
	private AdvertisingThread mSponsorshipBarAdvertisingThread = null;

	/**
	 * Started in onCreate, stopped through AnalyticsUtils in onDestroy, and exposed by getTracker.
	 */
	protected GoogleAnalyticsTracker tracker = null;
	private String mSubscriptionErrorTitle;
	private String mSubscriptionErrorMsg;

	/**
	 * Created only in onCreate, and only when the activity allows interstitials and the household
	 * has them. While it is null, navigation starts activities directly.
	 */
	private AIMatchAdapter mAIMatchAdapter = null;
	
	/**
	 * Recomputed from the cobrand by setupCobrand, which runs on every onStart.
	 */
	protected boolean mUseGrayNav = false;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Ads need both the server configuration and a non-null product area. The default
		// getAdvertisingProductArea returns null, so an activity shows no ads unless it overrides
		// that method.
		mAdsEnabled = ConfigProvider.isAdvertisingEnabled(this) && getAdvertisingProductArea() != null;
		tracker = AnalyticsUtils.startTracker(this);
		mStatus = ClientStatusProvider.getInstance(CoziBaseActivity.this).getStatus();
		
		// The error text is restored so that a DIALOG_SUBSCRIPTION_ERROR rebuilt after recreation
		// still has a title and message.
		if (savedInstanceState != null) {
			mSubscriptionErrorTitle = savedInstanceState.getString(KEY_SUB_ERROR_TITLE);
			mSubscriptionErrorMsg = savedInstanceState.getString(KEY_SUB_ERROR_MSG);
		}
		
		Household household = HouseholdProvider.getInstance(this).getHousehold();
		// A null household means no interstitial adapter, even when the activity allows
		// interstitials.
		if (hasInterstitialAd() && null != household && household.hasInterstitialAds()) {
			mAIMatchAdapter = new AIMatchAdapter(this);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The message is written only together with a non-null title. This matches
		// onPrepareDialog, which applies the text only when the title is non-null.
		if (mSubscriptionErrorTitle != null) {
			outState.putString(KEY_SUB_ERROR_TITLE, mSubscriptionErrorTitle);
			outState.putString(KEY_SUB_ERROR_MSG, mSubscriptionErrorMsg);
		}
	}
	
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the AnalyticsUtils.startTracker call in onCreate.
		AnalyticsUtils.stopTracker();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Cobranding runs on every start, not only at creation. When the adapter exists, a fresh
		// interstitial is also requested each time.
		setupCobrand();
		
		if (null != mAIMatchAdapter) {
			mAIMatchAdapter.requestNewInterstitialAd();
		}
	}
	
	
	protected void verifyAuthentication() {
		// Runs first in every onResume. Subclasses can override it to change the check.
		ActivityUtils.verifyAuthentication(this,false); 
	}

	//allows the user to see their welcome dialog only once
    private boolean hasShownGoldWelcome() { 
    	// Defaults to false when the preference has never been written, so the welcome is pending
    	// until setHasShownGoldWelcome(true) stores the flag.
    	return PreferencesUtils.getBoolean(this, PreferencesUtils.CoziPreference.COZI_GOLD_SHOWN_GOLD_WELCOME, false);
    }
    
    private void setHasShownGoldWelcome(boolean hasShown) { 
    	PreferencesUtils.putBoolean(this, PreferencesUtils.CoziPreference.COZI_GOLD_SHOWN_GOLD_WELCOME, hasShown);
    }

    protected void showGoldWelcome() {
    	// A null household counts as not gold. The flag is written before the web view opens, so
    	// the welcome appears at most once, even if the user leaves it early.
    	Household household = HouseholdProvider.getInstance(this).getHousehold();
    	boolean isCoziGold = false;
    	if (household != null) {
    		isCoziGold = household.isCoziGold();
    	}
    	if (isCoziGold && !hasShownGoldWelcome()) {
    		setHasShownGoldWelcome(true);
    		CoziWebView.showWebView(
    				this,
    				"http://www.vendor.example/Mobile-Android-Gold-Welcome.htm", 
    				getResources().getString(R.string.header_ad_free_welcome));
    	}
    }
		
	private void checkSubscription() {
		// While a purchase is pending, this refreshes the subscription and treats a missing
		// subscription, or one whose status is "canceled", as a failure. On failure it tracks the
		// event, refreshes the household, stores the error text, shows DIALOG_SUBSCRIPTION_ERROR
		// and clears the pending flag. Any other status leaves the flag set, so the check repeats
		// on the next resume.
		SubscriptionProvider subProv = SubscriptionProvider.getInstance(CoziBaseActivity.this);
		if(subProv.isPurchasePending()) {
			subProv.refreshSubscription();
			Subscription sub = subProv.getSubscription();
			if(sub == null || (sub != null && sub.getStatus() != null && sub.getStatus().equals("canceled"))) {
				AnalyticsUtils.trackEvent(CoziBaseActivity.this, "Premium Subscribe Failure Notification");
				HouseholdProvider.getInstance(this).refresh();

				// Index 0 holds the title and index 1 the message. Both are stored before the
				// dialog is shown, because onCreateDialog and onPrepareDialog read these fields.
				String[] messages = AlertUtils.getSubscriptionErrorMessaging(this, sub);
				mSubscriptionErrorTitle = messages[0];
				mSubscriptionErrorMsg = messages[1];
				
				doDialogShow(DIALOG_SUBSCRIPTION_ERROR);
				subProv.setIsPurchasePending(false);
			}
		}
	}

	public void onResume() {
		// Order matters: checkConnectivity may create mPageLayout through setupTitleBar, and
		// setCurrentPage and the ad calls below need it.
		super.onResume();
		verifyAuthentication();
		checkSubscription();

		
		// Only one receiver instance is kept, so the same object is registered and unregistered on
		// every resume/pause cycle.
		if(mReceiver == null) {
			mReceiver = new CoziBroadcastReceiver(this);
		}
		
		// Register the broadcast receiver for the data types this activity is interested in
		ResourceState.CoziDataType[] dataTypes = getDataTypes();
		// With no data types the receiver is not registered, so such an activity also receives no
		// cobrand, subscription, service, error or connectivity broadcasts. onPause skips
		// unregistering in the same case.
		if(dataTypes != null) {
			IntentFilter filter = new IntentFilter();
			for (int i = 0; i < dataTypes.length; i++) {
				filter.addAction(dataTypes[i].getBroadcastAction());
			}
			
			// always be listening for COBRAND and SUBSCRIPTION
			filter.addAction(ResourceState.CoziDataType.COBRAND.getBroadcastAction());
			filter.addAction(ResourceState.CoziDataType.SUBSCRIPTION.getBroadcastAction());
			
			// Service start/stop and load/update error actions are added for every activity that
			// has data types, whatever those types are.
			filter.addAction("com.cyrazo.androidtmobile.actions.SERVICE_STARTED");
			filter.addAction("com.cyrazo.androidtmobile.actions.SERVICE_STOPPED");
			filter.addAction("com.cyrazo.androidtmobile.actions.LOAD_ERROR");
			filter.addAction("com.cyrazo.androidtmobile.actions.UPDATE_ERROR");
	
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
	
			registerReceiver(mReceiver, filter);
		}
		
		checkClientStatus();
		checkConnectivity();
		checkForErrors();
		
		// mPageLayout must be non-null here. checkConnectivity above has already tried
		// setupTitleBar, which looks it up by the page_layout id.
		mPageLayout.setCurrentPage(mCurrentPage);
		
		updateAdVisibility();
		
		if (mAdsEnabled){
			View sponsorshipBar = 	findViewById(R.id.sponsorship_bar_container);
			// The sponsorship bar is shown only when the subclass opts in and the layout contains
			// its container.
			if(useSponsorshipBar() && sponsorshipBar != null){
				sponsorshipBar.setVisibility(View.VISIBLE);
			}
	
			
			// A new thread is built on each resume. mAdExpanded is passed in and then reset, so an
			// expansion recorded by recordAdExpansion affects only the next thread.
			mAdvertisingThread = new AdvertisingThread(this, mPageLayout.isLargeScreenDevice(), false, mPageLayout.getAdIdAIMatch(), R.id.sponsorship_bar, mPageLayout.isRectangleAd(), useSponsorshipBar(), mAdExpanded);
			mAdExpanded = false;
		}
		
	}                       


	private boolean mAdExpanded = false;
	/**
	 * Sets a one-shot flag that the next onResume hands to the new advertising thread.
	 */
	public void recordAdExpansion(){
		mAdExpanded = true;
	}
	
	public void onPause() {
		// Ad threads are stopped before the receiver is unregistered and before super.onPause
		// runs.
		if(mAdvertisingThread != null){
			mAdvertisingThread.stop();
		}
		if(mSponsorshipBarAdvertisingThread != null){
			mSponsorshipBarAdvertisingThread.stop();
		}

		if(getDataTypes() != null) {
			unregisterReceiver(mReceiver);
		}
		super.onPause();
	}
	

	
	public boolean isLargeScreenDevice(){
		// Returns false before any page layout exists.
		return mPageLayout != null ? mPageLayout.isLargeScreenDevice() : false;
	}
	/**
	 * Each existing thread is paused or resumed; a thread that was never created is skipped.
	 */
	public void setAdvertisingThreadPaused(boolean isPaused) {
		if (null != mAdvertisingThread) {
			mAdvertisingThread.setPaused(isPaused);
		}
		if (null != mSponsorshipBarAdvertisingThread) {
			mSponsorshipBarAdvertisingThread.setPaused(isPaused);
		}
		
	}
	
	protected boolean useSponsorshipBar(){
		return false;
	}
	
	/**
	 * Returning null, the default, keeps ads off, because both onCreate and updateAdVisibility
	 * require a non-null area.
	 */
	public String getAdvertisingProductArea() {
		return null;
	}
	
	public void showNotifyFamilyLearnMore(CobrandProvider cobrandProvider){
		String url = cobrandProvider.getLearnMoreNotifyFamilyUrl();
		// A null or empty cobrand URL falls back to the built-in learn-more page.
		if(StringUtils.isNullOrEmpty(url)){
			url = LEARN_MORE_NOTIFY_FAMILY_URL;
		}
		CoziWebView.showWebView(this, url, getResources().getString(R.string.header_learn_more));
	}

	public void showDeviceNotificationsLearnMore(CobrandProvider cobrandProvider){
		String url = cobrandProvider.getLearnMoreDeviceNotificationsUrl();
		if(StringUtils.isNullOrEmpty(url)){
			url = LEARN_MORE_DEVICE_NOTIFICATIONS_URL;
		}
		CoziWebView.showWebView(this, url, getResources().getString(R.string.header_learn_more));
	}

	

	protected Dialog onCreateDialog(int id) {
		// Android calls this once per id and then reuses the dialog, so per-show text belongs in
		// onPrepareDialog. An id below mDialogs.size() is returned from the list before the switch
		// is reached.
		if (mDialogs != null && id < mDialogs.size()) {
			return mDialogs.get(id);
		}
		
		CoziAlertDialog alert;
		
		switch (id) {
		case DIALOG_LOAD_ERROR_ID:
			// Only the first data type is used, so this dialog needs getDataTypes() to return a
			// non-empty array.
			alert = AlertUtils.getLoadErrorDialog(this, getDataTypes()[0], mLoadStatus);
			break;
		case DIALOG_UPDATE_ERROR_ID:
			alert = AlertUtils.getUpdateErrorDialog(this, mUpdateErrors);
			// Dismissing calls the subclass hook. doDialogShow calls the same hook when it holds
			// back a repeated offline dialog.
			alert.setOnDismissListener(
					new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							updateErrorDialogDismissed();
						}
					});
			break;
		case DIALOG_NO_OFFLINE_EDIT:
			alert = new CoziAlertDialog(this);
			alert.setTitle(R.string.label_offline_1);
			alert.setMessage(R.string.label_offline_2);
			break;
		case DIALOG_CLIENT_IMPORTANT_UPDATE:
			// The important, critical and deprecated states share one dialog builder, and OK opens
			// the update URL. The unsupported state instead ends the process on OK.
			alert = ClientUpdateUtils.getUpdateDialog(this, mStatus);
			alert.setOkHandler( new CoziAlertDialog.AlertButtonHandler() {
				public void onButtonClick() { launchUpdateUrl(); }
			});
			break;
		case DIALOG_CLIENT_CRITICAL_UPDATE:
			alert = ClientUpdateUtils.getUpdateDialog(this, mStatus);
			alert.setOkHandler( new CoziAlertDialog.AlertButtonHandler() {
				public void onButtonClick() { launchUpdateUrl(); }
			});
			break;
		case DIALOG_CLIENT_DEPRECATED:
			alert = ClientUpdateUtils.getUpdateDialog(this, mStatus);
			alert.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {	
				public void onButtonClick() { launchUpdateUrl(); }
			});
			break;
		case DIALOG_CLIENT_UNSUPPORTED:
			alert = ClientUpdateUtils.getUpdateDialog(this, mStatus);
			alert.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {	
				public void onButtonClick() { android.os.Process.killProcess(android.os.Process.myPid()); }
			});
			break;
		case DIALOG_OFFLINE:
			alert = new CoziAlertDialog(this);
			alert.setTitle(R.string.label_offline_1);
			alert.setMessage(R.string.label_offline_3);
			break;
		case DIALOG_DUP_EMAIL:
			alert = new CoziAlertDialog(this, true, true );
			// The cancel button, labelled "learn more", opens the help page. The OK button runs
			// the dismiss hook and then clicks the email view if the current layout has one.
			alert.setCancelHandler( new CoziAlertDialog.AlertButtonHandler() {
				public void onButtonClick() { CoziWebView.showWebView(CoziBaseActivity.this, "http://www.vendor.example/Help-Mobile-Email-Addresses.htm", getResources().getString(R.string.header_learn_more)); }
				});
			alert.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {
				public void onButtonClick() { 
					updateErrorDialogDismissed(); 
					TextView emailText = (TextView) findViewById(R.id.view_email);
					if(emailText != null) {
						emailText.performClick();
					}
				}
				});
			alert.setTitle(R.string.message_signup_duplicate_email_title);
			alert.setMessage(R.string.message_signup_duplicate_email);
			alert.setOkButtonText(R.string.button_ok);
			alert.setCancelButtonText(R.string.button_learn_more);
			break;
		case DIALOG_SUBSCRIPTION_ERROR:
			alert = new CoziAlertDialog(this);
			// The text comes from fields set by checkSubscription or restored from saved state.
			alert.setTitle(mSubscriptionErrorTitle);
			alert.setMessage(mSubscriptionErrorMsg);
			break;
		case DIALOG_TAKEOVER_INTRO: {
			CobrandProvider cobrandProvider = CobrandProvider.getInstance(this);
			alert = new CoziAlertDialog(this,false, true);
			alert.setTitle(cobrandProvider.getIntroDialogTitle());
			alert.setMessage(cobrandProvider.getIntroDialogBody());
			alert.setOkButtonText(R.string.button_ok);
			break;
		}
		case DIALOG_NOTIFY_FAMILY: {
			final CobrandProvider cobrandProvider = CobrandProvider.getInstance(this);
			// Both buttons finish the activity. The cancel button is labelled OK, and the OK
			// button, labelled "learn more", also opens the cobrand or fallback learn-more page.
			alert = new CoziAlertDialog(this,true, true);
			alert.setTitle(cobrandProvider.getNotifyFamilyTitle());
			alert.setCancelButtonText(R.string.button_ok);
			alert.setCancelHandler(new CoziAlertDialog.AlertButtonHandler() {	
				public void onButtonClick() { finish(); }
			});
			alert.setOkButtonText(R.string.button_learn_more);
			alert.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {	
				public void onButtonClick() { finish(); showNotifyFamilyLearnMore(cobrandProvider); }
			});
			break;
		}
		case DIALOG_SUBSCRIPTION_PENDING:
			// A missing subscription gives an empty product name instead of null.
			Subscription sub = SubscriptionProvider.getInstance(this).getSubscription();
			String productName = "";
			if(sub != null) {
				productName = sub.getProduct();
			}
			alert = AlertUtils.getSubscriptionPendingDialog(this, productName);
			break;
		case DIALOG_DEVICE_NOTIFICATIONS_PROMPT_SIGNUP_PRIMARY: {
			alert = new CoziAlertDialog(this, true, true);
			alert.setCancelButtonText(R.string.button_not_now);
			alert.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {
				public void onButtonClick() { 
					Intent intent = new Intent(CoziBaseActivity.this, SettingsEditDeviceNotifications.class);
					intent.putExtra("EXTRA_TURN_ON_BY_DEFAULT", true);
					AnalyticsUtils.trackEventWithCreationContext(CoziBaseActivity.this, "ODN View", "Launch ODN Prompt");
					CoziBaseActivity.this.startActivity(intent);
				}
			});
			alert.setTitle(R.string.dialog_signup_for_device_notifications_title);
			alert.setMessage(
				this.getString(R.string.dialog_signup_for_device_notifications_body, 
					CobrandProvider.getInstance(this).getAppNameShort()));
			// Tracked when the dialog is built, which for a managed dialog happens once per
			// activity, not on each showing.
			AnalyticsUtils.trackEvent(this, "ODN Prompt", new String[] {"Alert Type"}, new String[] {"Launch ODN Prompt"});
			break;
		}
		
		case DIALOG_REDUCED_REMINDERS: {
			CobrandProvider cobrandProvider2 = CobrandProvider.getInstance(this);
			Household household = HouseholdProvider.getInstance(this).getHousehold();
			
			// Only text and button labels are set here; neither button gets a handler.
			CoziAlertDialog dlg = new CoziAlertDialog(this, true);
			
			dlg.setTitle(getString(R.string.label_no_longer_subscribed, cobrandProvider2.getBrandNameShort(household)));
			dlg.setMessage(getString(R.string.message_no_longer_subscribed, cobrandProvider2.getBrandNameShort(household)));
			dlg.setCancelButtonText(R.string.button_cancel);
			dlg.setOkButtonText(R.string.button_continue_editing);

			alert = dlg;
			break;			
		}
		case PROMPT_FOR_RATINGS: {
			CoziAlertWithNeutral dlg = new CoziAlertWithNeutral(this, true, true);
			
			dlg.setTitle(getString(R.string.dialog_prompt_for_ratings_title, CobrandProvider.getInstance(this).getAppNameShort()));
			dlg.setMessage(getString(R.string.dialog_prompt_for_ratings_body, CobrandProvider.getInstance(this).getAppNameShort()));
			dlg.setCancelButtonText(R.string.button_no_thanks);
			// "No thanks" stops all further rating prompts and marks ratings as requested.
			dlg.setCancelHandler(new CoziAlertDialog.AlertButtonHandler() {
				public void onButtonClick() { 
					PreferencesUtils.putBoolean(CoziBaseActivity.this, PreferencesUtils.CoziPreference.DONT_PROMPT_FOR_RATINGS, true);  
					PreferencesUtils.putBoolean(CoziBaseActivity.this, PreferencesUtils.CoziPreference.RATINGS_REQUESTED, true);  
				}
			});		
			dlg.setNeutralButtonText(R.string.button_remind_me_later);
			dlg.setNeutralHandler(new CoziAlertDialog.AlertButtonHandler() {
				public void onButtonClick() { 
					// "Remind me later" resets the usage counter to 0 and keeps prompting enabled,
					// so the prompt can return once usage builds up again.
					PreferencesUtils.putInt(CoziBaseActivity.this, PreferencesUtils.CoziPreference.NEW_USER_USAGE, 0);  
					PreferencesUtils.putBoolean(CoziBaseActivity.this, PreferencesUtils.CoziPreference.DONT_PROMPT_FOR_RATINGS, false);  
					PreferencesUtils.putBoolean(CoziBaseActivity.this, PreferencesUtils.CoziPreference.RATINGS_REQUESTED, true);  
				}
			});
			dlg.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {
				public void onButtonClick() { 
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ConfigProvider.getMarketUrl(CoziBaseActivity.this)));
					try {
						// The preferences are written before startActivity, so a missing market
						// app still stops future prompts. The ActivityNotFoundException is then
						// ignored.
						PreferencesUtils.putBoolean(CoziBaseActivity.this, PreferencesUtils.CoziPreference.DONT_PROMPT_FOR_RATINGS, true);  
						PreferencesUtils.putBoolean(CoziBaseActivity.this, PreferencesUtils.CoziPreference.RATINGS_REQUESTED, true);  
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
					}
				}
			});

			alert = dlg;
			break;			
		}
		
		default:
			// An unknown id yields null, which Android treats as a dialog that could not be
			// created.
			alert = null;
		}
		return alert;
	}
	
	public void doDialogShow(int id) {
		// Only update-error dialogs can be held back; every other id goes straight to showDialog.
		boolean isOfflineDialog = false;
		boolean cancelDialog = false;
		UpdateError ue;
		if (id == DIALOG_UPDATE_ERROR_ID) {
			if (mUpdateErrors != null) {
				 // Only the first error decides whether this counts as an offline case.
				 ue = mUpdateErrors.get(0);
				 if (ue.getDialogMessage() != null && ue.getDialogTitle() != null) {
					String title = ue.getDialogTitle();
					// An error with both title and message counts as offline when its title equals
					// the "update saved" string.
					if(title.equals(this.getString(R.string.message_update_saved))) {
						isOfflineDialog = true;
					}
				} else if (599 == ue.getStatusCode() ) {
						isOfflineDialog = true;
				}
			}
			if (isOfflineDialog) {
				if (mOfflineDialogShown) {
					// Example: shown on the 5th; another offline error on the 5th is held back,
					// while one on the 6th clears the flag, shows the dialog and records the new
					// time.
					if(mOfflineDialogLastShown != null && (DateUtils.getDayOfMonth(mOfflineDialogLastShown) == DateUtils.getDayOfMonth(new Date()))) {
						cancelDialog = true;
					} else {
						mOfflineDialogShown = false;
					}
				}
				if (!mOfflineDialogShown) {
					mOfflineDialogShown = true;
					mOfflineDialogLastShown = new Date();
				}
			}
		}
		// A held-back dialog still calls the dismiss hook, so the subclass continues as if the
		// user had closed it.
		if (cancelDialog == true && isOfflineDialog == true) {
			updateErrorDialogDismissed();
		} else {
			showDialog(id);
		}
	}
	
	protected void userWentOnline() {
		// Both connectivity changes clear the flag, so the next offline update error is shown
		// again.
		mOfflineDialogShown = false;
		return;
	}
	
	protected void userWentOffline() {
		mOfflineDialogShown = false;
		return;
	}
	
	
	protected void onPrepareDialog(int id, Dialog dialog) {
		
		// Check to see if we want to show a spotlight dialog on large screen devices
		if (mDialogs != null && mPageLayout.isLargeScreenDevice() && id < mDialogs.size()) {
			// Example: a content view 800 px wide with a 20 px margin gives a dialog 760 px wide,
			// aligned right and offset 20 px from the right edge. It is left alone when the width
			// or left edge is not positive.
			int width = mPageLayout.getContentView().getWidth();
                       int x = mPageLayout.getContentView().getLeft();
			if (width > 0 && x >0) {
				// Adjust the width of the dialog so it fits above the content view
				WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
				int margin = (int) getResources().getDimensionPixelSize(R.dimen.spotlight_margin);
				lp.width = width - (margin+margin);
				lp.gravity |= Gravity.RIGHT;
				lp.x = margin;
				dialog.getWindow().setAttributes(lp);
			}
		}
		
		switch (id) {
		case DIALOG_LOAD_ERROR_ID:
			// Managed dialogs are reused, so error text is refreshed here on every showing.
			AlertUtils.updateLoadErrorDialog((CoziAlertDialog) dialog, this, getDataTypes()[0], mLoadStatus);
			break;
		case DIALOG_UPDATE_ERROR_ID:
			AlertUtils.updateUpdateErrorDialog((CoziAlertDialog) dialog, this, mUpdateErrors);
			break;
		case DIALOG_DUP_EMAIL:
			// The duplicate-email dialog takes its text from mUpdateErrors, like the update-error
			// dialog.
			AlertUtils.updateUpdateErrorDialog((CoziAlertDialog) dialog, this, mUpdateErrors);
			break;
		case DIALOG_SUBSCRIPTION_ERROR:
			CoziAlertDialog d = (CoziAlertDialog)dialog;
			// A null title leaves the text the dialog already had.
			if (mSubscriptionErrorTitle != null) {
				d.setTitle(mSubscriptionErrorTitle);
				d.setMessage(mSubscriptionErrorMsg);
			}
			break;
		}
	}
	
	protected void setupTitleBar() {
		// Looks up the page layout in the current content view; it stays null if there is none.
		mPageLayout = (PageLayout) findViewById(R.id.page_layout);
	}

    
	protected void setContentView(int mainLayout, int contentLayout) {
        // Inflates the outer layout, puts the content layout inside its page_layout view, applies
        // mCurrentPage, and only then sets the result as the window's content.
        View main = (View) getLayoutInflater().inflate(mainLayout, null);
        mPageLayout = (PageLayout) main.findViewById(R.id.page_layout);
        mPageLayout.setContentView(contentLayout);
        mPageLayout.setCurrentPage(mCurrentPage);

        super.setContentView(main);
	}
	
	protected void setContentView(int mainLayout, int contentLayout, int toolbarLayout) {
		// The toolbar is added after the two-argument setup, which creates mPageLayout.
		setContentView(mainLayout, contentLayout);
		mPageLayout.setToolbarView(toolbarLayout);
	}
	
	public void setReloading(boolean isReloading) {
		// Make sure we have set up the title bar so we can set the reload status
		if (mPageLayout == null) {
			setupTitleBar();
		}
		
		if (mPageLayout != null) {
			mPageLayout.setReloading(isReloading);
		}
	}

	public void loadError(int statusCode) {
		// While offline, the status is not stored and no dialog is shown.
		if(mIsConnected) {
			mLoadStatus = statusCode;
			doDialogShow(DIALOG_LOAD_ERROR_ID);
		}
	}

	public void checkConnectivity() {
		// Make sure we have set up the title bar so we can set the error status
		if (mPageLayout == null) {
			setupTitleBar();
		}
		
		if (mPageLayout != null) {
			
			// The previous state is kept so that changes can be reported after the refresh.
			boolean wasConnected = mIsConnected;
			
			mIsConnected = IOUtils.isConnected(this);
			
			// When connected, client-update messaging takes the in-area slot and gets priority
			// over the offline notice.
			if (mIsConnected && ClientUpdateUtils.showInAreaMesssaging(mStatus)) {
				mPageLayout.setInAreaNotification(true, ClientUpdateUtils.getInAreaMessaging(mStatus),
						new View.OnClickListener() { public void onClick(View v) { showUpdateDialog();}});
			}
			else {
				// The notice is shown only while offline, and tapping it shows DIALOG_OFFLINE.
				// When connected, the first argument is false and the notice is hidden.
				mPageLayout.setInAreaNotification(!mIsConnected, getDisconnectedMessageId(), new View.OnClickListener() { public void onClick(View v) { doDialogShow(DIALOG_OFFLINE); } });
				
				// Transitions are reported only in this branch. A change that happens while update
				// messaging is shown updates mIsConnected but calls neither hook.
				if (wasConnected != mIsConnected) {
					if (mIsConnected) {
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
	 * CHECK CLIENT APP VERSION
	 */

	protected void checkClientStatus() {
		// Refreshes mStatus, which the update dialogs, in-area messaging and onUpdateClick all
		// read.
		mStatus = ClientStatusProvider.getInstance(CoziBaseActivity.this).getStatus();
		if (mStatus != null) {
			if (ClientUpdateUtils.showDialogMessaaging(this, mStatus)) {
				showUpdateDialog();
			}
		}
	}
		
	/**
	 * User clicked to update the client app, launch the update URL
	 * and finish this activity.
	 */
	private void launchUpdateUrl() {
		// Does nothing without a status or update URL. Otherwise it opens the URL, clears the
		// stored status and finishes this activity.
		if (mStatus != null && mStatus.getupdateUrl() != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(mStatus.getupdateUrl()));
	        startActivity(intent);
	        ClientStatusProvider.getInstance(CoziBaseActivity.this).clearStatus();
	        finish();
		}
	}
	
	private void showUpdateDialog() {
		if (mStatus != null) {
			// Any status other than these three, such as "update" or "importantUpdate", shows the
			// important-update dialog.
			if ("clientDeprecated".equals(mStatus.getStatus())) {
				doDialogShow(DIALOG_CLIENT_DEPRECATED);
			}
			else if ("unsupported".equals(mStatus.getStatus())) {
				doDialogShow(DIALOG_CLIENT_UNSUPPORTED);
			}
			else if ("criticalUpdate".equals(mStatus.getStatus())) {
				doDialogShow(DIALOG_CLIENT_CRITICAL_UPDATE);
			}
			else {
				doDialogShow(DIALOG_CLIENT_IMPORTANT_UPDATE);
			}
		}
	}

	/**
	 * Returns whether we should show advertising in this activity.
	 */
	public boolean getAdsEnabled() {
		return mAdsEnabled;
	}
	
	/**
	 * Updates the layout for showing advertising (if enabled)
	 */
	private void updateAdVisibility() {

		// Check if advertising enabled from the server and we've defined an area
		// representing where the ad is displayed
		boolean enabled = ConfigProvider.isAdvertisingEnabled(this) && getAdvertisingProductArea() != null;
		
		// Check again if this activity should show advertising
		if (enabled != mAdsEnabled) {
			// The layout is told only when the value changes. Example: ads on at creation and
			// turned off by the server later are hidden on the next resume.
			mAdsEnabled = enabled;
			mPageLayout.showAdvertising(mAdsEnabled);
		}	
	}
	
	protected void closeKeyboard() {
		// With no soft-keyboard view found, nothing is closed.
		View keyboardView = getKeyboardView();
		if (keyboardView != null) {
			closeKeyboard(keyboardView);
		}	
	}
	
	protected void closeKeyboard(View keyboardView) {
		Log.d("CoziBaseAcitivity","Closed soft keyboard");
		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(keyboardView.getWindowToken(), 0);
	}
	
	protected View getKeyboardView() {
		// Searches from the parent of the page layout, so mPageLayout must be set.
		return ActivityUtils.getSoftkeyboardView(this,(View) mPageLayout.getParent());
	}

	protected void openKeyboard(View keyboardView) {
		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(keyboardView, InputMethodManager.SHOW_IMPLICIT);
	}
	
	/**
	 * Subclasses can override this to change the offline notice text shown by checkConnectivity.
	 */
	protected int getDisconnectedMessageId() {
		return R.string.label_offline_mode;
	}

	protected void onTitleClick(View v) {
		return;
	}

	protected void onSubtitleClick(View v) {
		return;
	}

	public void baseTitleClick(View v) {
		// The layout handles the tap first, then the subclass hook runs.
		mPageLayout.onTitleClick(v);
		onTitleClick(v);
	}

	public void baseSubtitleClick(View v) {
		// While the keyboard is up, a subtitle tap only closes it; the subclass hook runs only
		// when no keyboard view is found.
		View keyboardView = getKeyboardView();
		if (keyboardView == null) {
			onSubtitleClick(v);
		}
		else {
			closeKeyboard(keyboardView);
		}
	}
	
	/**
	 * Callback function called when the update error dialog is dismissed. Subclasses
	 * should perform behaviour as needed following an update error.
	 */
	protected abstract void updateErrorDialogDismissed();
	
	private void startActivityWithInterstitial(Intent intent) {
		// When the adapter reports that it displayed an interstitial for the intent, the activity
		// is not started here. With no adapter, or when no ad is displayed, the intent starts
		// directly.
		if (null == mAIMatchAdapter || !mAIMatchAdapter.displayInterstitialAd(intent)) {
			startActivity(intent);
		}
	}
	
	/**
	 * Returns the view id for each of the buttons that should be cobranded
	 */
	protected abstract int[] getButtonsToCobrand();
	
	/** Defined on the base activity by itself to handle clicking on a nav item */
	public void onHomeClick(View v) {
		
		if (mCurrentPage != PageLayout.CurrentPage.Home) {
			Intent intent = ((CoziApplication)getApplication()).getHomeIntent();
			startActivityWithInterstitial(intent);
		}
	}
	
	/** Called by action bar (that isn't defined on each individual activity.*/
	public void onCalendarClick(View v) {
		performCalendarClick("Main Menu");
	}
	public void performCalendarClick(String creationContext) {
        // Records the preferred calendar view as the last view before navigating, so the calendar
        // opens in that view.
        ViewCalendarItemList.setViewLast(this, ViewCalendarItemList.getViewPreference(this));
		goToCalendar(creationContext);
	}
	public void goToCalendar(String creationContext) {
		// The tracked view and days are computed with the same helpers that decide what the
		// calendar will show.
		ViewCalendarItemList.SelectedCalViewEnum whichCal = ViewCalendarItemList.viewThatWillBeShown(CoziBaseActivity.this);
		ViewCalendarItemList.trackViewCalendarItemList(CoziBaseActivity.this, whichCal, creationContext, ViewCalendarItemList.daysOfWeekThatWillBeShown(CoziBaseActivity.this));
		startActivityWithInterstitial(((CoziApplication)getApplication()).getCalendarItemsIntent());
	}

	public void performBirthdaysClick(String creationContext) {
		// Forces the birthdays view as the last view, then follows the normal calendar path.
		ViewCalendarItemList.setViewLast(this, ViewCalendarItemList.SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW);
		goToCalendar(creationContext);
	}


	public void onToDoClick(View v) {
		performToDoClick("Main Menu");
	}
	public void performToDoClick(String creationContext) {
		AnalyticsUtils.trackEventWithOrientationAndContext(this, AnalyticsUtils.getListViewToken("To Do"), creationContext);
		startActivityWithInterstitial(((CoziApplication)getApplication()).getToDoListsIntent());
	}
	
	public void onShoppingClick(View v) {
		performShoppingClick("Main Menu");
	}
	public void performShoppingClick(String creationContext) {
		AnalyticsUtils.trackEventWithOrientationAndContext(this, AnalyticsUtils.getListViewToken("Shopping"), creationContext);
		startActivityWithInterstitial(((CoziApplication)getApplication()).getShoppingListsIntent());
	}


	public void onJournalClick(View v) {
		performJournalClick("Main Menu");
	}
	public void performJournalClick(String creationContext) {
		AnalyticsUtils.trackEventWithCreationContext(this, "Journal View", creationContext);
		startActivityWithInterstitial(((CoziApplication)getApplication()).getJournalIntent());
	}
	
	public void onSettingsClick(View v) {
		performSettingsClick("Main Menu");
	}
	public void performSettingsClick(String creationContext) {
		AnalyticsUtils.trackEventWithCreationContext(this, "Settings View", creationContext);
		// Settings opens without the interstitial check, unlike the other navigation targets.
		startActivity(((CoziApplication)getApplication()).getSettingsIntent());
	}
	
	public void onHelpClick(View v) {
		AnalyticsUtils.trackEvent(this, "Home Help Click");
		CoziWebView.showWebView(this, "http://www.vendor.example/Help-Mobile-Android.htm", getResources().getString(R.string.header_help));
	}
	
	public void onInfoClick(View v) {
		performInfoClick("Main Menu");
	}
	public void performInfoClick(String creationContext) {
		AnalyticsUtils.trackEventWithCreationContext(this, "Home More Cozi Click", creationContext);
		CoziWebView.showWebView(this, "http://www.vendor.example/mobile/live-simply/more-apps", getResources().getString(R.string.header_learn_more));
	}
	
	public void onBirthdaysClick(View v) {
		performBirthdaysClick("Main Menu");
	}

	
	public void onCobrandLinkClick(View v) {
		AnalyticsUtils.trackEvent(this, "Home Cobrand Click");
       	CobrandProvider cp = CobrandProvider.getInstance(CoziBaseActivity.this);
        String url = cp.getHomePageUrl();
        // Nothing opens when the cobrand has no home page URL.
        if(!StringUtils.isNullOrEmpty(url)) {
	        Uri uri = Uri.parse(url);
	        startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
	}
	
	public void onUpdateClick(View v) {
		if (mStatus != null) {
			AnalyticsUtils.trackEvent(this, "Home Update Click");
	        // For the critical, plain and important update states the URL opens at once; any other
	        // status shows the matching dialog.
	        if ((mStatus != null) &&
					("criticalUpdate".equals(mStatus.getStatus()) ||
					 "update".equals(mStatus.getStatus()) ||
					 "importantUpdate".equals(mStatus.getStatus()))) {
				launchUpdateUrl();
			}
			else {
				showUpdateDialog();
			}
		}
	}
	
	public void onSignOutClick(View v) {
		AnalyticsUtils.trackEvent(this, "Sign Out");
		// Account information is cleared from analytics before the sign-out runs.
		AnalyticsUtils.clearAccountInformation();
		new AccountFacade().performSignOut(CoziBaseActivity.this);
	}
	
	public void onGoldUpsellClick(View v) {
		performGoldUpsellClick("Close Ad");
	}
	public void performGoldUpsellClick(String creationContext) {
		AnalyticsUtils.trackEventWithCreationContext(this, "Premium Ad-Free Upsell View", creationContext);
		// Nothing opens without an offering. The web view class is passed as null when the
		// offering lists no products.
		SubscriptionOffering subscriptionOffering = SubscriptionProvider.getInstance(CoziBaseActivity.this).getSubscriptionOffering();
		if (subscriptionOffering != null) {
			Household household = HouseholdProvider.getInstance(this).getHousehold();
			String upsellTitle = CobrandProvider.getInstance(CoziBaseActivity.this).getUpsellPageTitle(household);
			HashMap<String, String> extras = new HashMap<String, String>();
			extras.put("extraAnalyticsContext", "Close Ad");
			CoziWebView.showWebView(this, subscriptionOffering.getOfferingUrl() 
					, upsellTitle, extras,
					subscriptionOffering.getProducts().isEmpty()?null:UpsellWebView.class);
		}
	}
	
	public void onRemindersUpsellClick(View v) {
		AnalyticsUtils.trackEvent(this, "Premium Reminders Upsell view");
		SubscriptionOffering subscriptionOffering = SubscriptionProvider.getInstance(CoziBaseActivity.this).getSubscriptionOffering();
		if (subscriptionOffering != null) {
			Household household = HouseholdProvider.getInstance(this).getHousehold();
			String upsellTitle = CobrandProvider.getInstance(CoziBaseActivity.this).getUpsellPageTitle(household);
			HashMap<String, String> extras = new HashMap<String, String>();
			extras.put("extraAnalyticsContext", "Multiple Reminders");
			
			String subscriptionOfferingUrl = subscriptionOffering.getOfferingUrl();
			StringBuffer remindersSubscriptionOfferingUrl = new StringBuffer(subscriptionOfferingUrl);
			// Example: ".../Offer.htm" becomes ".../Offer-Reminders.htm". The URL must contain
			// ".htm", because an index of -1 makes insert throw.
			int lastIndexOfHtm = remindersSubscriptionOfferingUrl.lastIndexOf(".htm");
			remindersSubscriptionOfferingUrl.insert(lastIndexOfHtm, "-Reminders");
			
			CoziWebView.showWebView(this, remindersSubscriptionOfferingUrl.toString()
					, upsellTitle, extras,
					subscriptionOffering.getProducts().isEmpty()?null:UpsellWebView.class);
		}
	}
	
	public void onAdClick(View v) {
		CoziWebView.showWebView(this, 
				"http://www.vendor.example/mobile/live-simply/more-apps", 
				getResources().getString(R.string.header_learn_more));
	}
	
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		// Sets a 32-bit RGBA window format once the window is attached.
		this.getWindow().setFormat(PixelFormat.RGBA_8888);
	}
	
	public GoogleAnalyticsTracker getTracker() {
		return tracker;
	}
	
	/**
	 * Callback when the state of the soft keyboard changes.
	 */
	public void keyboardStateChanged(boolean keyboardIsUp) {
		// mPageLayout must be set before keyboard changes are reported.
		mPageLayout.updateToolbar(keyboardIsUp);
	}
	
	public void setupCobrand() {
		
		// The layout is cobranded only when it already exists; the navigation views are looked up
		// either way.
		if (mPageLayout != null) {
			mPageLayout.setupCobrand(true);
		}

		// Provide a cobrand for navigation buttons
		CobrandProvider cp = CobrandProvider.getInstance(CoziBaseActivity.this);
		mUseGrayNav = cp.useGrayNavIcons();
		
		if(mUseGrayNav) {
			// The ids and icons arrays are paired by index, so both must keep the same order and
			// length.
			int ids[] = {
			         R.id.main_icon_home,
			         R.id.main_icon_calendar,
			         R.id.main_icon_todo,
			         R.id.main_icon_shopping,
			         R.id.main_icon_journal,
			         R.id.main_icon_settings
			        };
			int icons[] = {
			        		R.drawable.nav_home_gray,
			        		R.drawable.nav_calendar_gray,
			        		R.drawable.nav_todo_gray,
			        		R.drawable.nav_shopping_gray,
			        		R.drawable.nav_journal_gray,
			        		R.drawable.nav_settings_gray
			};
			
			for (int i = 0; i < ids.length; i++) {
				ImageView nav = (ImageView) findViewById(ids[i]);
				if (nav != null) {
					nav.setImageResource(icons[i]);
				}
			}
	
			// Provide a cobrand for the navigation buttons
			{
				// Every row id is passed on, even when the view is absent from this layout and
				// findViewById returns null.
				int ids2[] = {
						R.id.rowHome,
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
						R.id.marketingRow3
				};
				
				
				for (int i = 0; i < ids2.length; i++) {
					View nav = findViewById(ids2[i]);
					ActivityUtils.setBackgroundHighlight(cp, nav);
				}
			}
			
			
			
			// Update any additional buttons
			int[] buttonIds = getButtonsToCobrand();
			if (buttonIds != null) {
				for (int i = 0; i < buttonIds.length; i++) {
					View button = findViewById(buttonIds[i]);
					ActivityUtils.makeButtonGray(button);
				}
			}
		}
		
		// The cobrand link row is shown only when a home page URL exists and the layout contains
		// the row; it is not hidden again here.
		String cobrandUrl = cp.getHomePageUrl();
		if(!StringUtils.isNullOrEmpty(cobrandUrl)) {
			View v = findViewById(R.id.cobrandLinkRow);
			if(v != null) {
				v.setVisibility(View.VISIBLE);
				TextView tv = (TextView) findViewById(R.id.main_cobrand_link);
				tv.setText(cp.getHomePageUrlDisplay());
			}
		}

	}
	
	/**
	 * Empty default; subclasses override it to react to subscription changes.
	 */
	public void subscriptionChanged() {
	}
	
	
	
	// Window shade logic
	private View mWindowShade;
	protected void setupWindowShade() {
		
		// Listen for touches to the window shade so we suppress events for parent layouts
		mWindowShade = findViewById(R.id.hide_list);
		if (mWindowShade != null) {
			mWindowShade.setOnTouchListener(new View.OnTouchListener () {
				public boolean onTouch(View v, MotionEvent event) { return true; }
			});
		}
	}
	
	public void setWindowShade(boolean enable) {
		// Has no effect before setupWindowShade finds the shade, and skips calls that would not
		// change the state.
		if (mWindowShade != null && mWindowShadeEnabled != enable) {
			mWindowShadeEnabled = enable;
			mWindowShade.setVisibility(enable ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * By default all activities are considered to have an interstitial ad.
	 */
	protected boolean hasInterstitialAd() {
		// Subclasses return false to skip creating the interstitial adapter in onCreate.
		return true;
	}

	/**
	 * @return true if connected, false if not.  Shows an offline dialog if not connected.
	 */
	public boolean checkIsConnectedAndShowDialogIfNot() {
		boolean result = false;
		// Checks connectivity fresh rather than reading mIsConnected, and shows the
		// no-offline-edit dialog when disconnected.
		if (IOUtils.isConnected(this)) {
			// all is good, we're connected
			result = true;
		} else {
			doDialogShow(CoziBaseActivity.DIALOG_NO_OFFLINE_EDIT);
		}

		return result;
	}


	public abstract boolean isEditActivity();

}
