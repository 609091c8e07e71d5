/*
 * Provides the shared behavior of the app's screens: lifecycle hooks that start analytics, check
 * subscription and client-version status, register a broadcast receiver for the subclass's data
 * types and start ad threads. It also holds a catalogue of numbered dialogs, built in
 * onCreateDialog and refreshed in onPrepareDialog. Most alerts go through doDialogShow, which
 * limits the offline update-error dialog to once per day of the month before calling showDialog.
 * The page layout field ties these together: setContentView or setupTitleBar sets it, and it is
 * then used for connectivity notices, ad visibility, reloading state and toolbar updates, so
 * onResume relies on it being found by the time it reaches setCurrentPage. Navigation click
 * handlers log an analytics event and launch prebuilt intents from the application object, passing
 * most of them through the interstitial ad adapter.
 */
package com.cyrazo.androidfree.activity;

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

import com.cyrazo.androidfree.CoziApplication;
import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.cache.ResourceState;
import com.cyrazo.androidfree.data.AccountFacade;
import com.cyrazo.androidfree.data.ClientStatusProvider;
import com.cyrazo.androidfree.data.CobrandProvider;
import com.cyrazo.androidfree.data.ConfigProvider;
import com.cyrazo.androidfree.data.HouseholdProvider;
import com.cyrazo.androidfree.data.SubscriptionProvider;
import com.cyrazo.androidfree.data.UpdateError;
import com.cyrazo.androidfree.model.ClientStatus;
import com.cyrazo.androidfree.model.Household;
import com.cyrazo.androidfree.model.Subscription;
import com.cyrazo.androidfree.model.SubscriptionOffering;
import com.cyrazo.androidfree.receiver.CoziActivityInterface;
import com.cyrazo.androidfree.receiver.CoziBroadcastReceiver;
import com.cyrazo.androidfree.util.AIMatchAdapter;
import com.cyrazo.androidfree.util.ActivityUtils;
import com.cyrazo.androidfree.util.AdvertisingThread;
import com.cyrazo.androidfree.util.AlertUtils;
import com.cyrazo.androidfree.util.AnalyticsUtils;
import com.cyrazo.androidfree.util.ClientUpdateUtils;
import com.cyrazo.androidfree.util.DateUtils;
import com.cyrazo.androidfree.util.IOUtils;
import com.cyrazo.androidfree.util.PreferencesUtils;
import com.cyrazo.androidfree.util.StringUtils;
import com.cyrazo.androidfree.widget.CoziAlertDialog;
import com.cyrazo.androidfree.widget.CoziAlertWithNeutral;
import com.cyrazo.androidfree.widget.EditDialog;
import com.cyrazo.androidfree.widget.PageLayout;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Abstract base class which has a common set of dialogs found on Cozi activities.
 */
public abstract class CoziBaseActivity extends Activity implements CoziActivityInterface 
{
    
    /**
     * Ids for the fixed dialogs handled in onCreateDialog; they start above the indexes used for
     * the subclass's local dialogs in mDialogs.
     */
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
     * The error dialogs use 100 and 101 and the no-offline-edit notice uses 102; together with the
     * block above, the fixed ids run from 100 to 115 with no duplicates.
     */
    static final int DIALOG_LOAD_ERROR_ID = 100;
    protected static final int DIALOG_UPDATE_ERROR_ID = 101;
    
    public static final int DIALOG_NO_OFFLINE_EDIT = 102;
    
    /** Keys for misc dialogs **/
    private static final String KEY_SUB_ERROR_TITLE="subErrorTitle";
    /**
     * Bundle keys under which the subscription error title and message survive a configuration
     * change; they are written in onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_SUB_ERROR_MSG="subErrorMsg";
        
    /**
     * Text for the subscription error dialog, filled by the failed purchase check and applied when
     * the dialog is created or prepared; a null title means no specific error text has been
     * captured.
     */
    private String mSubscriptionErrorTitle,mSubscriptionErrorMsg;
    
    /**Learn more url for Notify Family with a global default that will load if the cobrand value isn't set up **/
    public static final String LEARN_MORE_NOTIFY_FAMILY_URL = "http://www.cyrazo.com/Help-Mobile-Android-NotifyFamily.htm";
    
    /**Learn more url for Device Notifications with a global default that will load if the cobrand value isn't set up **/
    public static final String LEARN_MORE_DEVICE_NOTIFICATIONS_URL = "http://www.cyrazo.com/Help-Mobile-Android-Notifications.htm";

	/** Dialogs local to this activity.  **/
	protected  List<EditDialog> mDialogs;
	
	/**
	 * Offline update-error throttle: the flag records that the dialog was already shown and the
	 * date records when, so doDialogShow can suppress repeats on the same day of the month.
	 * Connectivity changes clear the flag.
	 */
	private boolean mOfflineDialogShown = false;
    private Date mOfflineDialogLastShown = null;
    	
	/**
	 * Errors reported by the last update attempt; doDialogShow inspects only the first entry, and
	 * the update-error dialog renders the list.
	 */
	protected List<UpdateError> mUpdateErrors;
	/**
	 * Latest client version status, loaded in onCreate and reloaded in checkClientStatus; it
	 * drives the update dialogs, the in-area update notice and launchUpdateUrl.
	 */
	protected ClientStatus mStatus;
	
	/**
	 * Page container for the screen, null until setContentView or setupTitleBar finds it.
	 * mCurrentPage is pushed into it on content setup and again on every resume, and onHomeClick
	 * compares against it.
	 */
	protected PageLayout mPageLayout = null;
	protected PageLayout.CurrentPage mCurrentPage = PageLayout.CurrentPage.SubPage;
	
	/**
	 * The shade changes only when setWindowShade is called with a value different from this flag.
	 */
	protected boolean mWindowShadeEnabled = false;
	private View mWindowShade;
	
    /**
     * Created once on the first resume and reused afterwards; it is registered on resume and
     * unregistered on pause under the same non-null data types test, so the two calls stay paired.
     */
    private BroadcastReceiver mReceiver = null;
    /**
     * Status code shown by the load error dialog; it starts at 200, and loadError overwrites it
     * before the dialog is shown.
     */
    private int mLoadStatus = 200;
        
    /**
     * Set by recordAdExpansion and handed to the next AdvertisingThread created in onResume, then
     * cleared, so an expansion carries into exactly one following resume.
     */
    private boolean mAdExpanded = false;  
    
    /** considered connected until proven otherwise **/
    protected boolean mIsConnected = true;
        
    /**
     * Ads run only when configuration enables them and the subclass names a product area; the
     * value is computed in onCreate and kept in sync by updateAdVisibility.
     */
    private boolean mAdsEnabled = false;
    
    /**
     * Threads are created in onResume and stopped in onPause; setAdvertisingThreadPaused forwards
     * to whichever of them exist.
     */
    private AdvertisingThread mAdvertisingThread = null;
	private AdvertisingThread mSponsorshipBarAdvertisingThread = null;
	
    /** Main Google Analytics Tracker **/
    protected GoogleAnalyticsTracker tracker = null; 
    
    /** Adapter for google ai match interstitial advertising **/ 
    private AIMatchAdapter mAIMatchAdapter = null;
    
    /** Whether the cobrand uses gray navigation icons and highlighted rows. **/
    protected boolean mUseGrayNav = false;
       
    
    @Override
    protected void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);

    	// getAdvertisingProductArea returns null unless a subclass overrides it, so the base class
    	// keeps ads off.
    	this.mAdsEnabled = ConfigProvider.isAdvertisingEnabled(this) && (getAdvertisingProductArea() != null);

		// Started here and stopped in onDestroy, which ties the tracker to the activity's
		// lifetime.
		tracker = AnalyticsUtils.startTracker(this);
    	
    	mStatus = ClientStatusProvider.getInstance(this).getStatus();    	
    	// Restores the subscription error text so that a dialog recreated after rotation still has
    	// its title and message.
    	if (savedInstanceState != null){
    		mSubscriptionErrorTitle  = savedInstanceState.getString(KEY_SUB_ERROR_TITLE);
        	mSubscriptionErrorMsg  = savedInstanceState.getString(KEY_SUB_ERROR_MSG);
    	}    	
    		
    	Household h = HouseholdProvider.getInstance( this) .getHousehold();
        // The interstitial adapter is made only when the subclass allows interstitials and the
        // loaded household has them enabled. With no household yet there is no adapter, and
        // navigation falls back to plain startActivity.
        if (hasInterstitialAd() && h != null ){
        	if (h.hasInterstitialAds()){            	 
		     	mAIMatchAdapter = new AIMatchAdapter( this);
            }
        }        	     
    }    
    
    @Override
	protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// Both strings are saved together, gated on the title alone, the same way onPrepareDialog
    	// tests only the title.
    	if (mSubscriptionErrorTitle != null){
    		outState.putString(KEY_SUB_ERROR_TITLE, mSubscriptionErrorTitle);
        	outState.putString(KEY_SUB_ERROR_MSG, mSubscriptionErrorMsg);    		
    	}    	
	}

	@Override
    protected void onDestroy(){
	    super.onDestroy();	    
    	// Stops the tracker started in onCreate.
    	AnalyticsUtils.stopTracker();
    }
    
	@Override
	protected void onStart(){
		super.onStart();
		// Cobrand styling is reapplied on every start, so navigation icons, row highlights and the
		// cobrand link row follow the current cobrand data.
		setupCobrand();
		
		// A fresh interstitial is requested on every start so that one may be ready for the next
		// navigation click.
		if (mAIMatchAdapter != null){
			mAIMatchAdapter.requestNewInterstitialAd();    	 	
		}
	}		

    protected void verifyAuthentication() {
        // Runs the shared authentication check with its second flag false; onResume calls this
        // first.
        ActivityUtils.verifyAuthentication( this, false);
    }
    
    
    /**
     * Stored preference that makes the ad-free welcome page appear only once while the preference
     * stays set.
     */
    private boolean hasShownGoldWelcome(){        
        return PreferencesUtils.getBoolean( this, PreferencesUtils.CoziPreference.COZI_GOLD_SHOWN_GOLD_WELCOME, false);
    }
    
    private void setHasShownGoldWelcome( boolean hasShownGoldWelcome){        
        PreferencesUtils.putBoolean( this, PreferencesUtils.CoziPreference.COZI_GOLD_SHOWN_GOLD_WELCOME, hasShownGoldWelcome);
    }

    protected void showGoldWelcome(){
       // Defaults to not gold when no household is loaded, so nothing is shown.
       boolean isCoziGold = false;
       Household h = HouseholdProvider.getInstance( this).getHousehold();
       if ( h != null){
    	   isCoziGold = h.isCoziGold();
       }
       if ( isCoziGold){       
    	   if ( ! hasShownGoldWelcome()){
    		   // The flag is written before the web view opens, so the page is not offered again
    		   // even if it fails to load.
    		   setHasShownGoldWelcome( true);
    		   CoziWebView.showWebView( CoziBaseActivity.this, "http://www.cyrazo.com/Mobile-Android-Gold-Welcome.htm", getResources().getString( R.string.header_ad_free_welcome));
    	   }
       }
    }

    /**
     * Do a subscription lookup, only to be called if a subscription has been purchased
     * 
     * Check the current subscription status and update Cozi if needed
     */
    private void checkSubscription()
    {
    	SubscriptionProvider subProv = SubscriptionProvider.getInstance(this);
    	
    	//If subscription needs to be refreshed, do that and notify if there was an error
    	if(subProv.isPurchasePending()){
	    	// Refreshes first so that getSubscription below reads the newest state.
	    	subProv.refreshSubscription();
	    	Subscription sub = subProv.getSubscription();
	    	// A missing subscription, or one whose status is canceled, counts as a failed
	    	// purchase. Any other state leaves the pending flag set, so the check runs again on
	    	// the next resume.
	    	if (sub == null || ( sub != null && sub.getStatus() != null && sub.getStatus().equals("canceled")))
	    	{
	    		AnalyticsUtils.trackEvent( this, "Premium Subscribe Failure Notification");
	    		// Refreshes the household so that subscription-related state is reloaded after the
	    		// failure.
	    		HouseholdProvider.getInstance( this)
	    						 .refresh();  // clear this status if we detect an error    		    	
	    		// The helper returns a two-element array: index 0 holds the title and index 1 the
	    		// message.
	    		String[] titleAndMessage = AlertUtils.getSubscriptionErrorMessaging(this, sub);
	    		mSubscriptionErrorTitle = titleAndMessage[0];
	    		mSubscriptionErrorMsg  = titleAndMessage[1];
	    		// The text fields must be set before the dialog is shown, because both
	    		// onCreateDialog and onPrepareDialog read them.
	    		doDialogShow(DIALOG_SUBSCRIPTION_ERROR);	    		
	    		// The pending flag is cleared only after the error is reported, which ends the
	    		// repeated check.
	    		subProv.setIsPurchasePending(false);
	    	}
    	}
    }

    
    @Override
    public void onResume()
    {
        // Order matters here: authentication and subscription are checked before the receiver is
        // set up. Connectivity is checked before setCurrentPage, because checkConnectivity is what
        // locates the page layout when neither setContentView overload ran.
        super.onResume();
                
        // Check if user needs to signup
        verifyAuthentication();
        
        // Perform check to see if subscription change is pending
        checkSubscription();        
        
        // Set up the broadcast refreshfilter
        if (mReceiver==null){
            // The receiver is created once and reused across resumes.
            mReceiver = new CoziBroadcastReceiver(this);
        }
        ResourceState.CoziDataType[] dataTypes = getDataTypes();
        // Screens that report no data types get no receiver registration here, and onPause skips
        // unregistering under the same test.
        if (dataTypes != null){
	        IntentFilter filter = new IntentFilter();
	        
	        // Example: a subclass returning two data types yields two data actions plus the
	        // cobrand, subscription, service start, service stop, load error, update error and
	        // connectivity actions, nine actions in all.
	        for (int i=0; i<dataTypes.length; i++){
	            filter.addAction( dataTypes[ i].getBroadcastAction());
	        } 
	        filter.addAction( ResourceState.CoziDataType.COBRAND.getBroadcastAction());
            filter.addAction( ResourceState.CoziDataType.SUBSCRIPTION.getBroadcastAction());
	        filter.addAction( "com.cyrazo.androidfree.actions.SERVICE_STARTED");
	        filter.addAction( "com.cyrazo.androidfree.actions.SERVICE_STOPPED");
	        filter.addAction( "com.cyrazo.androidfree.actions.LOAD_ERROR");
	        filter.addAction( "com.cyrazo.androidfree.actions.UPDATE_ERROR");
	        // Connectivity broadcasts let the receiver react to network changes while the screen
	        // is visible.
	        filter.addAction( ConnectivityManager.CONNECTIVITY_ACTION);
	        
	        registerReceiver( mReceiver, filter);
        }       
                
        // Check the client status and connectivity.
        checkClientStatus();
        // Re-reads the network state and updates the in-area notification; when no layout has been
        // set up yet, this call may also set mPageLayout through setupTitleBar.
        checkConnectivity();
        checkForErrors();
        
        // Reapplies the page marker on each resume; this dereferences mPageLayout, so a layout
        // must have been found by this point.
        mPageLayout.setCurrentPage( mCurrentPage);
        // Lastly, set up any new ads.
        updateAdVisibility();
        // Ad setup runs only after updateAdVisibility has re-evaluated mAdsEnabled.
        if (this.mAdsEnabled){
			
        	// show the sponsorship bar if this page uses one
			View sponsorshipBar =  findViewById( R.id.sponsorship_bar_container);
			// The bar is shown only when the subclass opts in and its container exists in the
			// layout.
			if (useSponsorshipBar() && sponsorshipBar != null){
				sponsorshipBar.setVisibility(View.VISIBLE);
			}
			// A new thread is made on each resume and stopped in onPause. The ad id, rectangle
			// flag and large-screen flag come from the page layout, and the pending expansion flag
			// is passed in.
			mAdvertisingThread = new AdvertisingThread( this,  mPageLayout.isLargeScreenDevice(), false
					, mPageLayout.getAdIdAIMatch() ,R.id.sponsorship_bar, mPageLayout.isRectangleAd()
					, useSponsorshipBar(), mAdExpanded);
			
        	// Cleared after use, so an expansion recorded before this resume affects only this
        	// thread.
        	this.mAdExpanded = false;
        }                
    }
    
    /**
     * Called when an ad expands; the flag is consumed by the next onResume.
     */
    public void recordAdExpansion(){
    	this.mAdExpanded = true;
    }
       
	@Override
	public void onPause() {
		// The ad threads stop before the receiver is unregistered and before the superclass pause
		// runs.
		if ( mAdvertisingThread != null){
			mAdvertisingThread.stop();
		}
		if ( mSponsorshipBarAdvertisingThread != null){
			mSponsorshipBarAdvertisingThread.stop();
		}
		// Mirrors the registration test in onResume, because unregistering a receiver that was
		// never registered throws.
		if ( getDataTypes() != null){
		    unregisterReceiver( mReceiver);
	    }
		
		super.onPause();
	}	  
	
	public boolean isLargeScreenDevice(){
		// Returns false when no page layout has been set up.
		return mPageLayout != null ? mPageLayout.isLargeScreenDevice() : false;
	}	

	/**
	 * Pauses or resumes whichever ad threads exist, without stopping them.
	 */
	public void setAdvertisingThreadPaused( boolean paused){
		if ( mAdvertisingThread != null){
			mAdvertisingThread.setPaused( paused);
		}
		if ( mSponsorshipBarAdvertisingThread != null){
			mSponsorshipBarAdvertisingThread.setPaused( paused);
		}		
	}

	/**
	 * Hook for subclasses; the base returns false, so no sponsorship bar is shown.
	 */
	protected boolean useSponsorshipBar() {
		return false;
	}	
    
    public String getAdvertisingProductArea(){
    	
    	// Null keeps ads disabled; a subclass enables ads by returning a non-null area.
    	String productArea = null; // do not allow ads by default.  
    	
    	return productArea;
    }

	/**
	 * Called when the update error dialog is dismissed, when OK is pressed on the duplicate-email
	 * dialog, and when the daily throttle suppresses the offline update-error dialog.
	 */
	protected abstract void updateErrorDialogDismissed();

	public void showNotifyFamilyLearnMore( CobrandProvider c) {
		// Uses the cobrand's URL when it is set, otherwise the global default constant.
		String url = c.getLearnMoreNotifyFamilyUrl();
		if (StringUtils.isNullOrEmpty(url)){
			url = LEARN_MORE_NOTIFY_FAMILY_URL; // global default
		}
		CoziWebView.showWebView( this, url, getResources().getString( R.string.header_learn_more));
	}
	
	public void showDeviceNotificationsLearnMore( CobrandProvider c) {
		// Same fallback as the notify family link, using the device notifications default instead.
		String url = c.getLearnMoreDeviceNotificationsUrl();
		if (StringUtils.isNullOrEmpty(url)){
			url = LEARN_MORE_DEVICE_NOTIFICATIONS_URL; // global default
		}
		CoziWebView.showWebView( this, url, getResources().getString( R.string.header_learn_more));
	}
	
	@Override
	protected Dialog onCreateDialog( final int id) {

		Dialog result = null;
		// Local dialogs in mDialogs are looked up by index first, and any id below the list size
		// maps to a local dialog. The fixed ids from 100 upward therefore reach the switch only
		// while the list has at most 100 entries.
		if ( (mDialogs != null) && (id < mDialogs.size()) ){
			result = mDialogs.get( id);
		}
		else{
			CoziAlertDialog alert;
			switch (id){
				case DIALOG_LOAD_ERROR_ID:
		        {   			
					// Uses the first data type the subclass reports together with the last load
					// status; onPrepareDialog refreshes the dialog each time it is shown.
					result = AlertUtils.getLoadErrorDialog( this, getDataTypes()[0], mLoadStatus);
					break;
		        }   
				case DIALOG_UPDATE_ERROR_ID:
		        {    			
					alert = AlertUtils.getUpdateErrorDialog( this, mUpdateErrors);
					// Dismissal is routed to the subclass hook, however the dialog closes.
					alert.setOnDismissListener( new DialogInterface.OnDismissListener() {
						
						@Override
						public void onDismiss(DialogInterface dialog) {
							updateErrorDialogDismissed();							
						}
					});
					result = alert;
					break;
		        }
				case DIALOG_NO_OFFLINE_EDIT:
				{
		    		alert = new CoziAlertDialog( this);
		    		alert.setTitle( R.string.label_offline_1);
		    		alert.setMessage( R.string.label_offline_2);					
		    		result = alert;
		    		break;
				}
		        case DIALOG_CLIENT_CRITICAL_UPDATE:
		        {   // re-use
		            // The critical, important and deprecated variants share one builder keyed off
		            // mStatus, and all three send OK to launchUpdateUrl; only the unsupported
		            // variant behaves differently.
		            alert = ClientUpdateUtils.getUpdateDialog( this, mStatus);
			           alert.setOkHandler(
			            	new CoziAlertDialog.AlertButtonHandler(){
								@Override
								public void onButtonClick() {
									launchUpdateUrl();		
								}
			            	}
			            );
		            result = alert;				
		            break;
		        }
		        case DIALOG_CLIENT_IMPORTANT_UPDATE:
		        {	
		            alert = ClientUpdateUtils.getUpdateDialog( this, mStatus);
		            alert.setOkHandler(
		            	new CoziAlertDialog.AlertButtonHandler(){
							@Override
							public void onButtonClick() {
								launchUpdateUrl();		
							}
		            	}
		            );
		            result = alert;
		            break;
		        }
		        case DIALOG_CLIENT_DEPRECATED:
		        {
		            alert = ClientUpdateUtils.getUpdateDialog( this, mStatus);
		            alert.setOkHandler(
			            	new CoziAlertDialog.AlertButtonHandler(){
								@Override
								public void onButtonClick() {
									launchUpdateUrl();		
								}
			            	}
			            );
		            
		            result = alert;
		            break;
		        }
		        case DIALOG_CLIENT_UNSUPPORTED:
		        {
		            alert = ClientUpdateUtils.getUpdateDialog( this, mStatus);
		            // For an unsupported client, OK ends the process outright instead of opening
		            // the update page.
		            alert.setOkHandler(
			            	new CoziAlertDialog.AlertButtonHandler(){
								@Override
								public void onButtonClick() {
							        //Exit program
									int pid = android.os.Process.myPid();
									android.os.Process.killProcess(pid);
								}
			            	}
			            );
		            
		            result = alert;
		            break;
		        }
		        case DIALOG_OFFLINE:
		        {   			
		    		// Same title as the no-offline-edit notice, but with the offline-mode
		    		// explanation text.
		    		alert = new CoziAlertDialog( this);
		    		alert.setTitle( R.string.label_offline_1);
		    		alert.setMessage( R.string.label_offline_3);			        
		            result = alert;
		            break;
		        }		        
		        case DIALOG_DUP_EMAIL:
		        {
		            // The cancel button is relabeled Learn More below and opens help, while OK
		            // hands off to the screen's email view.
		            alert = new CoziAlertDialog( this, true, true);
		    	    alert.setCancelHandler(
		    	    	new CoziAlertDialog.AlertButtonHandler(){
							@Override
							public void onButtonClick() {
								CoziWebView.showWebView( CoziBaseActivity.this, "http://www.cyrazo.com/Help-Mobile-Email-Addresses.htm", getResources().getString( R.string.header_learn_more));
							}
		    	    	}
		    	    );
		            alert.setOkHandler(
		            	new CoziAlertDialog.AlertButtonHandler(){
							@Override
							public void onButtonClick() {
								// Notifies the subclass first, then simulates a click on the email
								// field if this layout has one, so that the screen's own handler
								// starts the email change.
								updateErrorDialogDismissed();
								TextView emailText = (TextView) findViewById( R.id.view_email); 
								if (emailText != null){
									emailText.performClick(); // have calling activity launch email change
								}
						        
							}
		            	}
		            );
		            
		            alert.setTitle( R.string.message_signup_duplicate_email_title);
		            alert.setMessage( R.string.message_signup_duplicate_email);
		            alert.setOkButtonText( R.string.button_ok);
		            alert.setCancelButtonText( R.string.button_learn_more);
	        		result = alert;
		            break;
		        }	
		        case DIALOG_SUBSCRIPTION_ERROR:{
		    		alert = new CoziAlertDialog( this);
		    		// Built from the fields set by checkSubscription or restored from saved state;
		    		// onPrepareDialog refreshes them when the dialog is reused.
		    		alert.setTitle( mSubscriptionErrorTitle);
		    		alert.setMessage( mSubscriptionErrorMsg);			        
		            result = alert;
		            break;
		        }
		        case DIALOG_TAKEOVER_INTRO:{		        	
		        	// Title and body come from cobrand data.
		        	CobrandProvider cobrandProvider = CobrandProvider.getInstance( this);
		        	
		            alert = new CoziAlertDialog( this, false, true); // disply as a spotlight
		            alert.setTitle( cobrandProvider.getIntroDialogTitle());
		            alert.setMessage( cobrandProvider.getIntroDialogBody());
		            alert.setOkButtonText( R.string.button_ok);
		            result = alert;
		            break;
		        }
		        case DIALOG_NOTIFY_FAMILY:{
		        	
		        	final CobrandProvider cobrandProvider = CobrandProvider.getInstance( this);		        	
		            alert = new CoziAlertDialog( this, true, true); // capable of displaying as a spotlight
		            alert.setTitle( cobrandProvider.getNotifyFamilyTitle());		            		            
		            alert.setCancelButtonText( R.string.button_ok);
		            // Both buttons finish the activity; OK also opens the learn-more page, which
		            // is started from the finishing activity.
		            alert.setCancelHandler( new CoziAlertDialog.AlertButtonHandler(){
						@Override
						public void onButtonClick() {
							finish();  // turn off
						}});
		            
		            alert.setOkButtonText( R.string.button_learn_more);
		            alert.setOkHandler( new CoziAlertDialog.AlertButtonHandler(){
						@Override
						public void onButtonClick() {
							finish();  // turn off
							showNotifyFamilyLearnMore( cobrandProvider);
						}});
		            result = alert;
		            break;
		        }
		        case DIALOG_SUBSCRIPTION_PENDING:{
		        	Subscription subscription = SubscriptionProvider.getInstance( this).getSubscription();
		        	// Defaults to an empty product name when no subscription is loaded.
		        	String product = "";        	
		        	if (subscription != null){
		        		product = subscription.getProduct();
		        	}
		        	
		        	CoziAlertDialog alrt = AlertUtils.getSubscriptionPendingDialog( this, product);
		            result = alrt;
		            
		            break;
		        }
		        case DIALOG_DEVICE_NOTIFICATIONS_PROMPT_SIGNUP_PRIMARY:{		        	
		            alert = new CoziAlertDialog( this, true, true);		            
		            alert.setCancelButtonText( R.string.button_not_now);
		            // OK opens the device notification settings with the turn-on-by-default extra;
		            // no cancel handler is set here.
		            alert.setOkHandler( new CoziAlertDialog.AlertButtonHandler(){
						@Override
						public void onButtonClick() {							
							Intent intent = new Intent( CoziBaseActivity.this, SettingsEditDeviceNotifications.class);
                            intent.putExtra( "EXTRA_TURN_ON_BY_DEFAULT", true);
                            AnalyticsUtils.trackEventWithCreationContext( CoziBaseActivity.this, "ODN View", "Launch ODN Prompt");
                            startActivity( intent);
						}});
		            
		            alert.setTitle( R.string.dialog_signup_for_device_notifications_title);
		            // The body is formatted with the cobrand's short app name. The analytics event
		            // below fires when the dialog is built, and the managed dialog path builds
		            // each id once per activity instance.
		            alert.setMessage( getString( R.string.dialog_signup_for_device_notifications_body, CobrandProvider.getInstance( this).getAppNameShort()));
		            // track for marketing email list
		            AnalyticsUtils.trackEvent( this, "ODN Prompt", new String[]{"Alert Type"}, new String[]{"Launch ODN Prompt"});
		            
		            result = alert;
		            break;
		        }			        
		        case DIALOG_REDUCED_REMINDERS:{
		        	CobrandProvider cobrandProvider = CobrandProvider.getInstance( this);
		        	// Title and message are formatted with the brand short name for the current
		        	// household, which may be null.
		        	Household h = HouseholdProvider.getInstance( this).getHousehold();
		            alert = new CoziAlertDialog( this, true);
		            alert.setTitle( getString(R.string.label_no_longer_subscribed, cobrandProvider.getBrandNameShort(h)));
		            alert.setMessage( getString(R.string.message_no_longer_subscribed, cobrandProvider.getBrandNameShort(h)));
		            alert.setCancelButtonText( R.string.button_cancel);
		            alert.setOkButtonText( R.string.button_continue_editing);
		            result = alert;
		            break;
		        }
		        case PROMPT_FOR_RATINGS: {
		            // Three outcomes: No Thanks stops future prompts, Remind Me Later resets the
		            // usage counter to zero so the prompt can come back, and OK opens the market
		            // page. All three record that ratings were requested.
		            CoziAlertWithNeutral alertWithNeutral = new CoziAlertWithNeutral( this, true, true);		            
		            alertWithNeutral.setTitle( getString( R.string.dialog_prompt_for_ratings_title, CobrandProvider.getInstance( this).getAppNameShort()));
		            alertWithNeutral.setMessage( getString( R.string.dialog_prompt_for_ratings_body, CobrandProvider.getInstance( this).getAppNameShort()));
		            alertWithNeutral.setCancelButtonText( R.string.button_no_thanks);
		            alertWithNeutral.setCancelHandler( new CoziAlertDialog.AlertButtonHandler(){
                        @Override
                        public void onButtonClick() {
                            PreferencesUtils.putBoolean( CoziBaseActivity.this, PreferencesUtils.CoziPreference.DONT_PROMPT_FOR_RATINGS, true);
                            PreferencesUtils.putBoolean( CoziBaseActivity.this, PreferencesUtils.CoziPreference.RATINGS_REQUESTED, true);
                        }});
		            //if the user clicks on the remind me later, simply reset usage so the prompt can occur again
		            alertWithNeutral.setNeutralButtonText( R.string.button_remind_me_later);
		            alertWithNeutral.setNeutralHandler( new CoziAlertDialog.AlertButtonHandler(){
		                @Override
		                public void onButtonClick() {
		                    PreferencesUtils.putInt( CoziBaseActivity.this, PreferencesUtils.CoziPreference.NEW_USER_USAGE, 0);
		                    PreferencesUtils.putBoolean( CoziBaseActivity.this, PreferencesUtils.CoziPreference.DONT_PROMPT_FOR_RATINGS, false);
		                    PreferencesUtils.putBoolean( CoziBaseActivity.this, PreferencesUtils.CoziPreference.RATINGS_REQUESTED, true);
		                }});
		            alertWithNeutral.setOkHandler( new CoziAlertDialog.AlertButtonHandler(){
                        @Override
                        public void onButtonClick() {
                            // The market URL comes from configuration.
                            Intent intent = new Intent (Intent.ACTION_VIEW, Uri.parse(ConfigProvider.getMarketUrl( CoziBaseActivity.this)));
                            try
                            {
                                // Preferences are written before the activity starts, so the
                                // prompt is turned off even when no market app handles the intent
                                // and the exception is swallowed.
                                PreferencesUtils.putBoolean( CoziBaseActivity.this, PreferencesUtils.CoziPreference.DONT_PROMPT_FOR_RATINGS, true);
                                PreferencesUtils.putBoolean( CoziBaseActivity.this, PreferencesUtils.CoziPreference.RATINGS_REQUESTED, true);
                                startActivity(intent);
                            }
                            catch (ActivityNotFoundException ex) {
                                //ignore, no market available
                            }                        }});
	                result = alertWithNeutral;
	                break;		            
		        }
			}
		}
        // Null for an id that is neither a local index nor a case in the switch.
        return result;
    }
		
	public void doDialogShow( int id) {
	    // Decides whether this request is the offline variant of the update-error dialog.
	    boolean showedOfflineDialog = false;
		if (id == DIALOG_UPDATE_ERROR_ID){
		    //Special case for the offline dialog, only show it onces
		    if (null != mUpdateErrors) {
	    	    // Only the first error is inspected, and the list must hold at least one entry.
	    	    UpdateError ue = mUpdateErrors.get(0);
	    	    
		        // Detect the offline error either by its dialog title or by its status code.
		        if ((null == ue.getDialogMessage()) || (null == ue.getDialogTitle())){
		    	    if (599 == ue.getStatusCode()) {
		    		    showedOfflineDialog = true;
		    	    }
		        }
		        else {
		    	    String s = ue.getDialogTitle();
		    	    if (s.equals(getString(R.string.message_update_saved))) {
		    		    showedOfflineDialog = true;
		    	    }
		        }
		    }
		}
		
		//If we're showing the offline dialog and it has been shown before
		//check if it is a day later.
		boolean canceledDialog = false;
		// Example: if the dialog was shown on the 14th and is requested again on the 14th, the
		// request is suppressed. If it is requested on the 15th, the flag resets and the dialog
		// shows again with a fresh timestamp.
		if(showedOfflineDialog){
	        if(mOfflineDialogShown){
	            Date currentTime = new Date();
	            // Only the day of the month is compared, not the full date.
	            if(null != mOfflineDialogLastShown
	            		&& DateUtils.getDayOfMonth(mOfflineDialogLastShown)
	            				  == DateUtils.getDayOfMonth(currentTime)){
	            	  canceledDialog = true;
	            }
	            else{
	            	  //Reset since we're showing on a new day
	            	  mOfflineDialogShown = false;
	            }
	        }
	        if(!mOfflineDialogShown){
	        	mOfflineDialogShown = true;
	        	mOfflineDialogLastShown = new Date();
	        } 
		}
		
        // A suppressed offline dialog still notifies the subclass as though it had been dismissed,
        // so any flow waiting on dismissal continues.
        if ( canceledDialog && showedOfflineDialog) {
        	updateErrorDialogDismissed();
        }
        else {
        	// Every other id, and offline dialogs that pass the throttle, go through the
        	// platform's managed dialog path, which calls onCreateDialog once per id and
        	// onPrepareDialog on every show.
        	showDialog( id);
        }
		
    } 
	
    /**
     * A connectivity change in either direction clears the throttle, so the next offline update
     * error is shown even on the same day.
     */
    protected void userWentOnline(){	    
	    //Reset the shown since the user has been connected
        mOfflineDialogShown = false;
	}
	
	protected void userWentOffline(){	    
	    //Reset the shown since the user has been disconnected
        mOfflineDialogShown = false;
	}
        
	@Override
    protected void onPrepareDialog( int id, Dialog dialog) {
	    // If this is a large screen device re-size the local dialogs to the width of the page content,
	    // less a margin on each side.
		if (mDialogs != null && mPageLayout.isLargeScreenDevice() && (id < mDialogs.size()) ){
			int width = mPageLayout.getContentView().getWidth();
	    	int x = mPageLayout.getContentView().getLeft(); 
	    	if (width > 0 && x > 0){
				WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
				int margin = getResources().getDimensionPixelSize( R.dimen.spotlight_margin);
				// Example: content 800 pixels wide with a 20-pixel margin gives a dialog 760
				// pixels wide, placed 20 pixels in from the right edge because the gravity
				// includes RIGHT.
				lp.width = (width - (margin + margin));
				lp.gravity |= Gravity.RIGHT;
				lp.x = margin;
	            dialog.getWindow().setAttributes(lp);
	    	}	
		}		
        // Reused dialogs get fresh content on each show: load and update errors are rebuilt from
        // current state, and the duplicate-email dialog is also filled from the update errors.
        switch ( id) { 
            case DIALOG_LOAD_ERROR_ID:
                AlertUtils.updateLoadErrorDialog(  (CoziAlertDialog) dialog, this, getDataTypes()[0], mLoadStatus);
                break;
            case DIALOG_UPDATE_ERROR_ID:
                AlertUtils.updateUpdateErrorDialog( (CoziAlertDialog) dialog, this, mUpdateErrors);
                break;
            case DIALOG_DUP_EMAIL:
                AlertUtils.updateUpdateErrorDialog( (CoziAlertDialog) dialog, this, mUpdateErrors);
                break;
            case DIALOG_SUBSCRIPTION_ERROR:
                CoziAlertDialog d = (CoziAlertDialog) dialog;
                if (mSubscriptionErrorTitle != null){//Check for null since subscription error dialog is generic
            		d.setTitle(mSubscriptionErrorTitle);
            		d.setMessage(mSubscriptionErrorMsg);    		
                }
                break;
    
        }
    }
    
    /**
     * SubClasses that want to access the Nav rows
     * need to call this to check and update the pageLayout
     */
    protected void setupTitleBar() {

        //Get pageLayout so we can set the title and setup listeners
		mPageLayout = (PageLayout)this.findViewById( R.id.page_layout);	
    }
    
	protected void setContentView( int mainLayout, int contentLayout){
		// Inflates the outer layout without a parent, places the content layout inside its page
		// container, and only then installs it as the activity's view.
		final View main = getLayoutInflater().inflate( mainLayout, null);		
        mPageLayout = (PageLayout) main.findViewById( R.id.page_layout);
        mPageLayout.setContentView( contentLayout);
        mPageLayout.setCurrentPage( mCurrentPage);
        super.setContentView( main);
	}	
	
	protected void setContentView( int mainLayout, int contentLayout, int toolbarLayout){
		// The three-layout form adds a toolbar view after the two-layout setup.
		setContentView( mainLayout, contentLayout);
        mPageLayout.setToolbarView( toolbarLayout);
	}	

    public void setReloading( boolean reloading) {
        // May be called before the layout is known, so it locates the page container on demand and
        // does nothing if the container is still absent.
        if (null == mPageLayout)
            setupTitleBar();
        
        if (null != mPageLayout)
            mPageLayout.setReloading( reloading);
    }

    public void loadError(int statusCode) {
        
        // Load errors are reported only while connected; the offline notice covers failures that
        // happen while offline.
        if (mIsConnected) {
            mLoadStatus = statusCode;
            doDialogShow(DIALOG_LOAD_ERROR_ID);
        }
    }
	
    public void checkConnectivity() { 

		//Make sure the setupTitleBar is called
        if (null == mPageLayout)
            setupTitleBar();
        
        if (null != mPageLayout) {
            // The previous state is kept so that only real transitions trigger the online or
            // offline callbacks.
            boolean wasConnected = mIsConnected;
        	mIsConnected = IOUtils.isConnected(this);
        	// When online and the client status calls for in-area messaging, the update notice
        	// takes the notification slot, and tapping it opens the matching update dialog.
        	if (mIsConnected && ClientUpdateUtils.showInAreaMesssaging(mStatus) ){  // opportunity for version update messaging
        		mPageLayout.setInAreaNotification( true, ClientUpdateUtils.getInAreaMessaging(mStatus), new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						showUpdateDialog();
					}
				});        			
        	}
        	else{
	            // Otherwise the notification is shown only while offline, with the subclass's
	            // offline text, and tapping it shows the offline dialog.
	            mPageLayout.setInAreaNotification( ! mIsConnected, getDisconnectedMessageId(), new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						doDialogShow( DIALOG_OFFLINE);
					}
	            });
	            
		        // The transition callbacks are reached only on this branch, so a change that
		        // happens while the update notice is showing is not reported.
		        if (wasConnected != mIsConnected) {
		        	if (mIsConnected)
		        		userWentOnline();
		        	else
		        		userWentOffline();	        	
		        }
        	}
        }
    }

    protected void checkClientStatus() {
        
        // Reloads the status and opens the update dialog when the helper says messaging is due.
        mStatus = ClientStatusProvider.getInstance( this).getStatus();
        if ( (null != mStatus) && ClientUpdateUtils.showDialogMessaaging(this, mStatus))
            showUpdateDialog();
    }
    
	private void launchUpdateUrl() {
		
		// Does nothing without a status and an update URL. Otherwise it opens the URL, clears the
		// stored status and finishes this screen.
		if ( ( mStatus != null) && (mStatus.getupdateUrl() != null) ){
		    Intent intent = new Intent( Intent.ACTION_VIEW);
		    intent.setData( Uri.parse( mStatus.getupdateUrl()));
		    startActivity( intent);
		    
		    ClientStatusProvider.getInstance( this).clearStatus();
		    finish();
		}		
	}

	private void showUpdateDialog() {
	    if ( mStatus != null){
	        // Maps the status string to a dialog id; any status other than the three named ones
	        // gets the important-update dialog.
	        if ( "clientDeprecated".equals( mStatus.getStatus())){
	            doDialogShow( CoziBaseActivity.DIALOG_CLIENT_DEPRECATED);
	        }
	        else if ( "unsupported".equals( mStatus.getStatus())){
	            doDialogShow( CoziBaseActivity.DIALOG_CLIENT_UNSUPPORTED);
	        }
	        else if ( "criticalUpdate".equals( mStatus.getStatus())){
	        	doDialogShow( CoziBaseActivity.DIALOG_CLIENT_CRITICAL_UPDATE);
	        }
	        else{  // important or standard update
	            doDialogShow( CoziBaseActivity.DIALOG_CLIENT_IMPORTANT_UPDATE);
	        }
	    }
    }
	
    /**
     * Subclasses can overide this to specify a different
     * string id for the GUI "in Offline mode" on the connectivty row.
     */
    protected int getDisconnectedMessageId() {
        return R.string.label_offline_mode;
    }

    /**
     * Sub classes can override this if they want some behavior 
     * for the title click.
     */
    protected  void onTitleClick(View v){
    }
    
    /**
     * Sub classes can override this if they want some behavior 
     * for the subtitle click.
     */
    protected  void onSubtitleClick(View v){
    }
    
	/**
	 * Reflects the ad state computed in onCreate or by the last updateAdVisibility.
	 */
	public boolean getAdsEnabled(){
		return this.mAdsEnabled;
	}	
	
	private void updateAdVisibility(){
		// Recomputed on each resume; the layout is told only when the result differs from the
		// stored value.
		boolean shouldShowAds = ConfigProvider.isAdvertisingEnabled(this) && (getAdvertisingProductArea() != null);
		if(shouldShowAds != this.mAdsEnabled){
			//If the visibility changed update state and the
			//visibilty of the advertising
			this.mAdsEnabled = shouldShowAds;
			mPageLayout.showAdvertising( mAdsEnabled);
				        
		}
	}
    
    /**
     * Close keyboard if open
     */
    protected void closeKeyboard(){     
        // Looks up the keyboard view and closes the keyboard only when one is found.
        View v = getKeyboardView();
        if (v != null){
        	closeKeyboard( v);
        }
    }
    
	/**
    * Closes the soft keyboard 
    */
   protected void closeKeyboard(View v){
     	Log.d( "CoziBaseAcitivity", "Closed soft keyboard");
       // Hides the keyboard using the view's window token, with no flags.
       InputMethodManager mgr = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE);           
       mgr.hideSoftInputFromWindow( v.getWindowToken(), 0);
   }
   
   
   /**
    * Returns the soft keyboard view assuming it is on the page or null
    * if not found.
    */
   protected View getKeyboardView(){
	   // Searches from the parent of the page layout, so mPageLayout must already be set.
	   return ActivityUtils.getSoftkeyboardView( this, (View) mPageLayout.getParent());
   }
   
   /**
    * Opens the soft keyboard for the given view.
    */
   protected void openKeyboard( View v){
   		InputMethodManager mgr = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE);           
   		// SHOW_IMPLICIT makes this an implicit request for the keyboard rather than a forced one.
   		mgr.showSoftInput( v, InputMethodManager.SHOW_IMPLICIT);
   }     
    
	public void baseTitleClick(View v){
	    // The layout handles the click first, then the subclass hook runs.
	    mPageLayout.onTitleClick(v);
	    onTitleClick(v);
	}	
	
   /**
    * Closes the soft keyboard if it is open, otherwise
    * handles the subtitle click.
    */
	public void baseSubtitleClick(View v){
	    //See if the keyboard is open and handled	     
	    View keyboardV = getKeyboardView();
	    // With no keyboard view open the subtitle action runs; otherwise the click only closes the
	    // keyboard.
	    if(keyboardV == null){
	        onSubtitleClick(v);
	        return;
	    }

	    closeKeyboard( keyboardV);	    
	}

	private void startActivityWithInterstitial(Intent intent) {
    	// When the adapter reports that it displayed an interstitial for the intent, startActivity
    	// is skipped here. With no adapter, or no ad shown, the intent starts directly.
    	if (mAIMatchAdapter != null && mAIMatchAdapter.displayInterstitialAd( intent) ){    			
    		// let the add adapter handle it if we need too.
    	}
    	else{
    		startActivity(intent);
    	}
	}
    
	/**
	 * Launches the home activity from the app class.  So that it can use pre-created intents.
	 */
	public void onHomeClick(View v){
	    // Tapping Home while already on the home page does nothing.
	    if ( mCurrentPage != PageLayout.CurrentPage.Home) {
	    	// Intents are prebuilt and held by the application object.
	    	Intent intent = ((CoziApplication) getApplication()).getHomeIntent();
	    	
	    	startActivityWithInterstitial(intent);
	    }
	}
		
	/**
	 * Launches the main calendar activity from the app class.  
	 * So that it can use pre-created intents.
	 */
	public void onCalendarClick(View v){
		performCalendarClick( "Main Menu");
	}	
	
	/**
	 * Launches the main calendar activity from the app class.  
	 * So that it can use pre-created intents.
	 */
	public void performCalendarClick( String creationContext){	

		// Restores the user's preferred calendar view as the last view before navigating; the
		// birthdays path sets its own view instead.
		ViewCalendarItemList.setViewLast(this, ViewCalendarItemList.getViewPreference( this));
		
		goToCalendar(creationContext);
	}
	
	public void goToCalendar( String creationContext){
	        
        // The analytics event records the view and days of the week the calendar will show, both
        // read from the saved settings.
        ViewCalendarItemList.trackViewCalendarItemList(this, 
                ViewCalendarItemList.viewThatWillBeShown(this), 
                creationContext, 
                ViewCalendarItemList.daysOfWeekThatWillBeShown(this));	
		
		Intent intent = ((CoziApplication) getApplication()).getCalendarItemsIntent();
		startActivityWithInterstitial(intent);	
	}
	
	public void performBirthdaysClick( String creationContext){
		ViewCalendarItemList.setViewLast( this, ViewCalendarItemList.SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW);
		goToCalendar( creationContext);
	}
	
	
	/**
	 * Launches the main to do list activity from the app class.  
	 * So that it can use pre-created intents.
	 */
	public void onToDoClick(View v){
		performToDoClick( "Main Menu");
	}	

	/**
	 * Launches the main to do list activity from the app class.  
	 * So that it can use pre-created intents.
	 */
	public void performToDoClick( String creationContext){
	    // Logs a list view event tagged with orientation and the caller's context before
	    // navigating.
	    AnalyticsUtils.trackEventWithOrientationAndContext( this, AnalyticsUtils.getListViewToken("To Do"), creationContext);
	    
		Intent intent = ((CoziApplication) getApplication()).getToDoListsIntent();        		
		startActivityWithInterstitial(intent);		
	}
	
	
	/**
	 * Launches the shopping list activity from the app class.  So that it can use pre-created intents.
	 */
	public void onShoppingClick(View v){
		performShoppingClick( "Main Menu");
	}	

	public void performShoppingClick( String creationContext){
        AnalyticsUtils.trackEventWithOrientationAndContext( this, AnalyticsUtils.getListViewToken("Shopping"), creationContext);
		Intent intent = ((CoziApplication) getApplication()).getShoppingListsIntent();        		
		startActivityWithInterstitial(intent);			    
	}

    /**
     * Launches the journals activity from the app class.  So that it can use pre-created intents.
     */
	public void onJournalClick(View v){
		performJournalClick( "Main Menu");
	}
	
    public void performJournalClick( String creationContext) {
        AnalyticsUtils.trackEventWithCreationContext( this, "Journal View", creationContext);
        
        Intent intent = ((CoziApplication) getApplication()).getJournalIntent();
        startActivityWithInterstitial(intent);        
    }
	
	
    /**
     * Launches the settings activity from the app class.  So that it can use pre-created intents.
     */
    public void onSettingsClick(View v){
		performSettingsClick( "Main Menu");
    }
    
    public void performSettingsClick( String creationContest){
        AnalyticsUtils.trackEventWithCreationContext( this, "Settings View", creationContest);
        Intent intent = ((CoziApplication) getApplication()).getSettingsIntent();
        startActivity(intent);   // no interstitial for settings
    }

    public void onHelpClick(View v){
    	AnalyticsUtils.trackEvent( this, "Home Help Click");
    	// Logs the click, then opens the help page in the in-app web view with the help header.
    	CoziWebView.showWebView( this, "http://www.cyrazo.com/Help-Mobile-Android.htm", getResources().getString( R.string.header_help));
    }
    
	public void onInfoClick(View v){
		performInfoClick( "Main Menu");
    }
    
    public void performInfoClick( String creationContext){
    	AnalyticsUtils.trackEventWithCreationContext( this, "Home More Cozi Click", creationContext);        	
        CoziWebView.showWebView( this, "http://www.cyrazo.com/mobile/live-simply/more-apps-cozi", getResources().getString( R.string.header_learn_more));
    }

	public void onBirthdaysClick(View v){
		performBirthdaysClick( "Main Menu");
    }
    
	/**
     * Shows url
     */
    public void onCobrandLinkClick(View v){
        AnalyticsUtils.trackEvent( this, "Home Cobrand Click");
        
        CobrandProvider cp = CobrandProvider.getInstance( this); 
        String url = cp.getHomePageUrl();
        // Does nothing when the cobrand has no home page URL.
        if ( ! StringUtils.isNullOrEmpty(url)){
            Uri uri = Uri.parse( url);
            Intent intent = new Intent( Intent.ACTION_VIEW, uri);
            startActivity( intent);
        }
    }
    
	   /** 
     * Calls the update utility.  
     */
    public void onUpdateClick(View v){
        if ( mStatus != null){
	    	AnalyticsUtils.trackEvent( this, "Home Update Click");
		    // The three update statuses launch the update URL at once; any other status, such as
		    // deprecated or unsupported, shows the matching dialog instead.
		    if ("criticalUpdate".equals( mStatus.getStatus()) ||
		    		"update".equals( mStatus.getStatus()) ||  
		    		"importantUpdate".equals( mStatus.getStatus())) {  // update immedietly if status is need to update
		        launchUpdateUrl();
		    }
		    else {
		    	showUpdateDialog();  // any other status we will show the update dialog they get the message.
		    }
        }
    }
	    
    /**
     * Signs out of Cozi    
     */
    public void onSignOutClick(View v) {

        AnalyticsUtils.trackEvent( this, "Sign Out");
        // Account details are cleared from analytics before sign-out runs.
        AnalyticsUtils.clearAccountInformation();
        AccountFacade a = new AccountFacade();     
        a.performSignOut( this);   
    }	
    
    /**
     * CoziGold upsell click handler.  Loads the subscription offering and shows it in a web view.
     */    
    public void onGoldUpsellClick(View v) {
		performGoldUpsellClick( "Close Ad");
    }
    
    public void performGoldUpsellClick( String creationContext){    	
        AnalyticsUtils.trackEventWithCreationContext( this, "Premium Ad-Free Upsell View", creationContext);
        SubscriptionOffering subscriptionOffering = SubscriptionProvider.getInstance( this).getSubscriptionOffering();
        // Nothing happens until an offering has been loaded.
        if ( subscriptionOffering != null){        	        
        	Household h = HouseholdProvider.getInstance( this).getHousehold();
        	String upsellTitle = CobrandProvider.getInstance( this).getUpsellPageTitle( h);
        	
        	final HashMap<String, String> extras = new HashMap<String, String>();
        	extras.put( "extraAnalyticsContext", "Close Ad");
        	// The upsell web view class is passed only when the offering lists products; with an
        	// empty product list, null is passed.
        	CoziWebView.showWebView( this, subscriptionOffering.getOfferingUrl(), upsellTitle, extras
        			, subscriptionOffering.getProducts().isEmpty() ? null : UpsellWebView.class);        	
        }
    }
    
    /**
     * Reminders upsell click
     */    
    public void onRemindersUpsellClick(View v) {
        AnalyticsUtils.trackEvent( this, "Premium Reminders Upsell view");
        SubscriptionOffering subscriptionOffering = SubscriptionProvider.getInstance( this).getSubscriptionOffering();
        if ( subscriptionOffering != null){        	        
        	Household h = HouseholdProvider.getInstance( this).getHousehold();
        	String upsellTitle = CobrandProvider.getInstance( this).getUpsellPageTitle( h);
        	
        	final HashMap<String, String> extras = new HashMap<String, String>();
        	extras.put( "extraAnalyticsContext", "Multiple Reminders");
        	String subscriptionOfferingUrl = subscriptionOffering.getOfferingUrl(); 
        	
        	StringBuffer remindersSubscriptionOfferingUrl = new StringBuffer( subscriptionOfferingUrl);
        	
        	// Example: an offering URL ending in Offer.htm becomes Offer-Reminders.htm, because
        	// the suffix is inserted just before the last .htm.
        	int lastIndexOfHtm = remindersSubscriptionOfferingUrl.lastIndexOf( ".htm");
        	remindersSubscriptionOfferingUrl.insert( lastIndexOfHtm, "-Reminders");  // reminders variant of the offering page
        	CoziWebView.showWebView( this, remindersSubscriptionOfferingUrl.toString(), upsellTitle, extras
        			, subscriptionOffering.getProducts().isEmpty() ? null : UpsellWebView.class);        	
        }
    }    
    
    /**
     * Generic Ad Click handler.  Shows the more Cozi apps page.
     */
    public void onAdClick(View v) {
        // Opens the same more-apps page as performInfoClick, with the learn-more header but no
        // analytics event.
        CoziWebView.showWebView( this, "http://www.cyrazo.com/mobile/live-simply/more-apps-cozi", getResources().getString( R.string.header_learn_more));
        
    }

    /**
     * Sets the pixel format of the window once it is attached.
     */
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // RGBA_8888 gives the window a 32-bit pixel format with alpha.
        this.getWindow().setFormat( PixelFormat.RGBA_8888);   
      }

	public GoogleAnalyticsTracker getTracker() {		
		return this.tracker;
	}	
	
	public void keyboardStateChanged( boolean open){
		// Passes the keyboard state to the page layout so it can update the toolbar.
		mPageLayout.updateToolbar( open);
	}
	
	public void setupCobrand() {
	    //call in case subclasses don't have the toolbar etc.
	    if (null != mPageLayout)
	        mPageLayout.setupCobrand(true);
	    
        // The gray navigation flag is kept for subclasses and gates all the gray styling below.
        CobrandProvider cp = CobrandProvider.getInstance( this);
        mUseGrayNav = cp.useGrayNavIcons();
        
        if (mUseGrayNav){       	        	
	        // use gray icons for the main navigation row
	        int[] ids = {R.id.main_icon_home, R.id.main_icon_calendar
	        		, R.id.main_icon_todo, R.id.main_icon_shopping
	        		, R.id.main_icon_journal, R.id.main_icon_settings};
	        // The two arrays are parallel, six entries each: every icon goes to the view at the
	        // same index.
	        int[] icons = {R.drawable.nav_home_gray, R.drawable.nav_calendar_gray
	        		, R.drawable.nav_todo_gray, R.drawable.nav_shopping_gray
	                , R.drawable.nav_journal_gray, R.drawable.nav_settings_gray};	                
	        for (int i = 0 ; i < ids.length; i++){
	        	ImageView nav =  (ImageView) this.findViewById( ids[ i]);
	        	// Icons whose views are missing from this layout are skipped.
	        	if (nav != null){
	        		nav.setImageResource( icons[ i]);
	        	}
	        }
	                
	        // apply the cobrand background highlight to the navigation rows
	        int[] navIds = { R.id.rowHome, R.id.rowCalendar
	        		,R.id.rowTodo, R.id.rowShopping
	        		,R.id.rowJournal, R.id.rowSettings
	        		,R.id.rowHelp, R.id.rowInfo
	        		,R.id.updateRow, R.id.cobrandLinkRow
	        		,R.id.rowPremiumInfo
	        		,R.id.marketingRow0
	        		,R.id.marketingRow1
	        		,R.id.marketingRow2
	        		,R.id.marketingRow3
                    };
            // Each of the fifteen rows gets the cobrand highlight; findViewById yields null for
            // rows absent from this layout.
            for (int i = 0; i < navIds.length; i++) {
                View nav =  findViewById( navIds[ i]);                
                ActivityUtils.setBackgroundHighlight( cp, nav);                
            }
		    
		    // Subclasses list extra buttons to turn gray; null means none.
		    int[] buttonIds = getButtonsToCobrand();   
		    if (buttonIds != null){
	            for (int i = 0; i < buttonIds.length; i++) {
	                View button =  findViewById( buttonIds[ i]);
	                ActivityUtils.makeButtonGray( button);
	            }
		    }
        }
        
	    // show the cobrand link row if the cobrand has a home page
	    String cobrandUrl = cp.getHomePageUrl();
	    // The link row is revealed only when the cobrand has a home page and the row exists in the
	    // layout.
	    if ( !StringUtils.isNullOrEmpty( cobrandUrl)){
	        View v = findViewById( R.id.cobrandLinkRow);
	        if ( v != null){
	            v.setVisibility( View.VISIBLE);	            
	    	    TextView tv = (TextView) findViewById( R.id.main_cobrand_link);
	    	    tv.setText( cp.getHomePageUrlDisplay());
	        }
	    }
	}
	
	/** This programmatically installs the touch listener that effectively disables all items when window shade is on. **/
	protected void setupWindowShade(){
    	// Must run before setWindowShade, which does nothing while the shade view is null.
    	mWindowShade =  (View) this.findViewById( R.id.hide_list);
    	if (mWindowShade != null){
	    	mWindowShade.setOnTouchListener(new View.OnTouchListener() {			
				@Override
				public boolean onTouch(View v, MotionEvent event) {
	                return true; // eats the touch event so that it never goes through to the underlying list.
				}
			});
    	}
	}	
	
	
	/**
	 * Turns on or off the window shade.
	 */
	public void setWindowShade(boolean windowShadeEnabled){
		if ( ( mWindowShade != null) && mWindowShadeEnabled != windowShadeEnabled ){ // only set when state changes
			mWindowShadeEnabled = windowShadeEnabled;
			// GONE removes the shade from layout when it is turned off.
			mWindowShade.setVisibility( windowShadeEnabled ? View.VISIBLE : View.GONE);
		}
	}
	
	protected boolean hasInterstitialAd(){		
		// Base screens allow interstitials; a subclass that returns false keeps onCreate from
		// creating the adapter.
		return true;
	}
	
	public void subscriptionChanged(){
	}	
	
    public boolean checkIsConnectedAndShowDialogIfNot() {
    	final CoziBaseActivity activity = CoziBaseActivity.this;
    	
    	// Checks the network directly rather than reading mIsConnected, and shows the
    	// no-offline-edit notice when offline.
    	boolean result = IOUtils.isConnected(activity);
    	if (!result)  {
    		doDialogShow(DIALOG_NO_OFFLINE_EDIT); 
    	}
    	
    	return result;
    }	
	
	/**
	 * Ids of buttons to style gray when the cobrand uses gray navigation.
	 */
	protected abstract int[] getButtonsToCobrand();
	
	/**
	 * Subclasses report whether they are an edit screen.
	 */
	public abstract boolean isEditActivity();
}
