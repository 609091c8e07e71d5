package com.cyrazo.androidtmobile.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.activity.CoziBaseActivity;
import com.cyrazo.androidtmobile.activity.SelectShoppingList;
import com.cyrazo.androidtmobile.activity.SelectToDoList;
import com.cyrazo.androidtmobile.activity.ViewCalendarItemList;
import com.cyrazo.androidtmobile.data.HouseholdProvider;
import com.cyrazo.androidtmobile.data.rest.GetAddToCoziDetails;
import com.cyrazo.androidtmobile.data.rest.RestCaller;
import com.cyrazo.androidtmobile.model.CalendarItem;
import com.cyrazo.androidtmobile.model.Household;
import com.ralnoro.ia.android.sdk.AbstractAd;
import com.ralnoro.ia.android.sdk.Ad;
import com.ralnoro.ia.android.sdk.AdDelegate;
import com.ralnoro.ia.android.sdk.AdRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class AdvertisingThread {
	
	private static final String LOG_TAG = "AIMatchAdvertisingThread";

	// How often our ads should rotate, by default (updatable in SharedPreferences)
	private static final int AD_ROTATION_INTERVAL = 20 * 1000;	// every 20 seconds
	static final String AD_SERVER_CUSTOMER_ID = "cozi";
	static final String AD_SERVER_URL = "https://crtl.aimatch.com";

	private static final String AD_SIZE_BANNER = "320x50";
	private static final String AD_SIZE_SPONSORSHIP_BAR = "320x20";
	private static final String AD_SIZE_LEFT_PANE = "180x150";

	private static final String PREFERENCES_KEY_ROTATION_INTERVAL = "rotationInterval";

	// Known values for the area paramter
	static final String AREA_VALUE_INTERSTITIAL = "interstitial";

	// Parameters we send to the ad server
	static final String DEVICE_OS_VALUE = "android";
	static final String TAG_VIEW_ID = "viewid";
	static final String TAG_RANDOM = "random";
	static final String TAG_SIZE = "size";
	static final String TAG_AREA = "area";
	static final String TAG_LOCATION = "geolocation";
	static final String TAG_SITE = "site";
	static final String TAG_TYPE = "cz_type";
	static final String TAG_DEVICE_OS = "deviceos";
	static final String TAG_DEVICE = "device";

	// Possible values for the type field
	static final String TYPE_VALUE_MOBILE = "mobile";
	static final String TYPE_VALUE_TABLET = "tablet";
	
	// JavaScript variable names read from a loaded ad
	protected static final String JAVASCRIPT_DETAILS_NAME = "coziDetailsUrl";
	protected static final String JAVASCRIPT_TYPE_NAME = "coziAddToCoziType";
	protected static final String JAVASCRIPT_VIEW_URL = "coziTrackOnViewUrl";
	protected static final String JAVASCRIPT_CLICK_URL = "coziTrackOnClickUrl";  // This field is called CLICK even though it's used for all types.

	// Upsell ads are handled differently: their click override type starts with this value.
	protected static final String JAVASCRIPT_CLICK_OVERRIDE = "coziOverrideClickUrlType";
	protected static final String UPSELL_PREFIX = "v1coziupsell";

	// Prefixes of the add-to-Cozi type, which select the button to show:
	protected static final String ADD_TO_SHOPPING_PREFIX = "v1cozishopping";
	protected static final String ADD_TO_TODO_PREFIX = "v1cozitodo";
	protected static final String ADD_TO_CALENDAR_PREFIX = "v1cozicalendar";

	protected CoziBaseActivity mActivity;
	protected String mLocation;
	private boolean mStopped, mPaused;
	private AdDetails mMainAd;
	
	// Sponsor bar ad:
	private AdDetails mSponsorshipBar;
	protected GetAddToCoziDetails mDetails;
	
	// Utilities used for determining when next to load ads
	private Handler mHandler;
	private Random mRandom;
	
	// Records whether we should skip the first ad load.
	private boolean mSkipFirstLoad;
		
	/**
	 * Constructor which takes the context to construct the advertising thread against, along with 
	 * the information about the ad placement and whether this is intended to reside within a large
	 * screen area. Immediately upon construction this thread will begin to load banner or sponsorship 
	 * bar advertisements on a regular schedule.
	 * 
	 * @param activity The activity for which this advertising is taking place. 
	 * @param largeScreen Set to true if in a large screen container, false otherwise.
	 * @param isBanner Unused.
	 * @param banner_ad The ID within the activity of the banner advertising layout.
	 * @param sponsorship_bar_ad The ID within the activity of the sponsorship bar layout.
	 * @param isSwatch Set to true to request the left pane ad size instead of the banner size.
	 * @param hasSponsorshipBar Set to true if a sponsorship bar ad should be shown as well.
	 * @param skipFirstLoad Set to true to skip the first ad load.
	 */
	public AdvertisingThread(CoziBaseActivity activity, boolean largeScreen, boolean isBanner, int banner_ad, int sponsorship_bar_ad, boolean isSwatch, boolean hasSponsorshipBar, boolean skipFirstLoad) {
		
		// Store ourselves on the activity and get our current position
		mActivity = activity;
		mLocation = getLocation(mActivity);
		mRandom = new Random();
				
		// Should we skip our first load
		mSkipFirstLoad = skipFirstLoad;
		
		// Find out our ad update interval for our repeating calls
		final long rotationTime = getAdInterval(mActivity);

		mMainAd = new AdDetails(banner_ad, (isSwatch ? AD_SIZE_LEFT_PANE : AD_SIZE_BANNER), false, largeScreen);
		
		// Initialize the sponsor bar, if we have it
		if (hasSponsorshipBar) {
			mSponsorshipBar = new AdDetails(sponsorship_bar_ad, AD_SIZE_SPONSORSHIP_BAR, true, largeScreen);
		}

		// Request our ads every rotationTime milliseconds
		mHandler = new Handler();
		mHandler.post(new Runnable(){
			public void run() {
				
				// Check if we've been stopped, don't request new ads
				synchronized (AdvertisingThread.this) {
					if (mStopped) {
						return;
					}
				}
				
				// Check if we've been paused, don't request new ads
				boolean paused;
				synchronized (AdvertisingThread.this) {
					paused = mPaused;
				}
								
				// Request our ad here, if not paused
				if (!paused && !mSkipFirstLoad) {
					int viewID = mRandom.nextInt();
							
					// Request our ads in turn
					mMainAd.requestAd(viewID, mRandom.nextInt());
					if (mSponsorshipBar != null) {
						mSponsorshipBar.requestAd(viewID, mRandom.nextInt());
					}
				}
				
				// If we skipped the first load, clear that flag now that we've passed it
				mSkipFirstLoad = false;
				
				// And do this again after rotationTime milliseconds
				mHandler.postDelayed(this, (long)rotationTime);
			}
		});

	}
	
	/**
	 * Sets the amount of time between ad requests.
	 * Specifying a value less than or equal to 0 will result in this setting being cleared
	 * from the preferences, and the default value being used.
	 * 
	 * @param context Context from which the applications preferences may be loaded.
	 * @param interval Time in milliseconds between ad requests. 
	 */
	public static void setAdInterval(Context context, long interval) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PreferencesUtils.CoziPreferenceFile.AI_MATCH_ADAPTER.getFileName(), Context.MODE_PRIVATE).edit();
		if (interval > 0) {
			editor.putLong(PREFERENCES_KEY_ROTATION_INTERVAL, interval);
		} else {
			editor.remove(PREFERENCES_KEY_ROTATION_INTERVAL);
		}
		editor.commit();
	}
	
	/**
	 * Retrieves the amount of time between ad requests.
	 * 
	 * @param context Context from which the applications preferences may be loaded.
	 * @return Time in milliseconds between ad requests. 
	 */
	public static long getAdInterval(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PreferencesUtils.CoziPreferenceFile.AI_MATCH_ADAPTER.getFileName(), Context.MODE_PRIVATE);
		return prefs.getLong(PREFERENCES_KEY_ROTATION_INTERVAL, AD_ROTATION_INTERVAL);
	}
	
	/**
	 * Generate the Map to be used as the request tags for all ad requests.
	 * 
	 * @param activity The activity providing request parameters.
	 * @param location The geographic location of the current device.
	 * @param largeScreen True if the activity is in a large screen container, false otherwise.
	 */
	static Map<String, String> getRequestTags (CoziBaseActivity activity, String location, boolean largeScreen) {
		
		// Get our cobrand
		Household household = HouseholdProvider.getInstance(activity).getHousehold();
		
		// Build the request tags
		Map<String, String> tags = new HashMap<String,String>();
		if (household != null) {
			tags.put(TAG_SITE,		 household.getCobrand(activity));
		}
		tags.put(TAG_AREA,       activity.getAdvertisingProductArea());
		tags.put(TAG_TYPE,       ((largeScreen) ? TYPE_VALUE_TABLET : TYPE_VALUE_MOBILE));
		tags.put(TAG_DEVICE_OS,  DEVICE_OS_VALUE);
		tags.put(TAG_DEVICE,     Build.MODEL);
		tags.put(TAG_LOCATION,	 location);
		
		return tags;
	}

	/**
	 * Determine the current location of this mobile device. Latitude and longitude 
	 * will be joined by a comma to create a single identifier for the location.
	 * 
	 * @param context The context from which to retrieve the device location.
	 */
	public static String getLocation(CoziBaseActivity context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (location != null && location.getLatitude() != 0 && location.getLongitude() != 0) {
			return location.getLatitude() + "," + location.getLongitude();
		}
		return null;
	}
	
	/**
	 * Informs the advertising thread it should be stopped and not restart, regardless of existing
	 * state. Once an instance has been stopped, it cannot be restarted.
	 */
	public synchronized void stop() {
		mStopped = true;
	}
	
	/**
	 * Allows callers to pause the activity by indicating whether or not ads should be requested.
	 */
	public synchronized void setPaused(boolean newPaused) {
		mPaused = newPaused;
	}
	
	/**
	 * Class which holds an ad, its delegate, the request tags and the view in which
	 * the ad is displayed.
	 */
	private class AdDetails {
		private Ad mAd;
		private Delegate mDelegate;
		private Map<String, String> mRequestTags;
		
		private View mAdView;
		
		/** 
		 * Constructor which takes all necessary parameters to define the look and feel of an
		 * ad bar to be requested from the ad server.
		 * 
		 * @param viewID The ID of the view into which the advertisement should be placed.
		 * @param adSize The size (as geometrical width x height) of the view.
		 * @param swatchAd Set to true if this ad is the sponsorship bar, false otherwise.
		 * @param largeScreen True if the view is a large screen view, false otherwise.
		 */
		private AdDetails(int viewID, String adSize, boolean swatchAd, boolean largeScreen) {
			mAd = null;
			mDelegate = null;
			mRequestTags = null;
			mAdView = null;
			
			// Find and initialize our ad holder
			mAdView = mActivity.findViewById(viewID);
			if (mAdView != null) {
				mAdView.setVisibility(View.VISIBLE);
				mAd = new Ad(mActivity);
				mDelegate = new Delegate(swatchAd, mAdView);
				((ViewGroup)mAdView).addView(mAd.getView());
				
				mRequestTags = getRequestTags(mActivity, mLocation, largeScreen);
				mRequestTags.put(TAG_SIZE, adSize);
			}
		}
		
		/**
		 * Makes the request to the server for a new ad to be loaded into the view.
		 * 
		 * @param viewIDNumber The random number identifying the current batch of ad requests. 
		 * @param randomNumber The random number identifying this particular ad request.
		 */
		protected void requestAd(int viewIDNumber, int randomNumber) {
			if (mAdView != null) {
				mRequestTags.put(TAG_VIEW_ID, String.valueOf(viewIDNumber));
				mRequestTags.put(TAG_RANDOM,  String.valueOf(randomNumber));
				
				AdRequest adRequest = new AdRequest(AD_SERVER_URL, AD_SERVER_CUSTOMER_ID, mRequestTags);
				LogUtils.d(mActivity, LOG_TAG, "Making ad request: " + adRequest.toString());
				mAd.setDelegate(mDelegate);
				mAd.load(adRequest);
			}
		}
	}
	
	/**
	 * Custom delegate class which provides specialized callback methods to indicate how ad
	 * components should be displayed the ad is being loaded.
	 */
	protected class Delegate extends AdDelegate {
		private boolean mIsSponsorshipBar = false;
		private View mAdView = null;
		private boolean mShouldUpsell = false;
				
		protected Delegate(boolean isSponsorshipBar, View adView) {
			mIsSponsorshipBar = isSponsorshipBar;
			mAdView = adView;
		}
		
		private void setupAddToCoziButton(String viewUrl, ImageView addToCoziButton, int imgResId, View.OnClickListener listener) {
			if (!StringUtils.isNullOrEmpty(viewUrl)) {
				RestCaller.callBackgroundUri(mActivity, viewUrl);
			}
			addToCoziButton.setVisibility(View.VISIBLE);
			addToCoziButton.setImageResource(imgResId);
			addToCoziButton.setOnClickListener(listener);
		}
		
		@Override
		public void onLoaded(AbstractAd ad) {  
			mAdView.setVisibility(View.VISIBLE);
			
			//  Handle TODO/Shopping/Cal logic
			// Grab the details from the ad itself:
			String addToCoziType = ad.executeJavaScript(null, JAVASCRIPT_TYPE_NAME);
			String addToCoziDetails = ad.executeJavaScript(null, JAVASCRIPT_DETAILS_NAME);
			String viewUrl = ad.executeJavaScript(null, JAVASCRIPT_VIEW_URL);
			String clickUrl = ad.executeJavaScript(null, JAVASCRIPT_CLICK_URL);
			String clickOverrideType = ad.executeJavaScript(null, JAVASCRIPT_CLICK_OVERRIDE);
			mShouldUpsell = false;
			if (!StringUtils.isNullOrEmpty(clickOverrideType) && clickOverrideType.startsWith(UPSELL_PREFIX)) {
				mShouldUpsell = true;
			}

			// If this is a sponsor bar, we're done:
			if (mIsSponsorshipBar) {
				return;
			}
		    ImageView addToCoziButton = (ImageView)mActivity.findViewById(R.id.add_to_cozi);
			// If the button is unavailable, or either the details url or type is not set, we're done.
		    if (addToCoziButton == null) {
		    	return;
		    }
		    
			addToCoziButton.setVisibility(View.GONE);
		    if (StringUtils.isNullOrEmpty(addToCoziType) || StringUtils.isNullOrEmpty(addToCoziDetails)) {
				return;
			}
			
			// Show the button matching the add-to-Cozi type:
			if (addToCoziType.startsWith(ADD_TO_SHOPPING_PREFIX)) {
				setupAddToCoziButton(viewUrl, addToCoziButton, R.drawable.add_to_shopping, new AddToListClickHandler(addToCoziDetails, SelectShoppingList.class, clickUrl));
			} else if (addToCoziType.startsWith(ADD_TO_TODO_PREFIX)) {
				setupAddToCoziButton(viewUrl, addToCoziButton, R.drawable.add_to_todo, new AddToListClickHandler(addToCoziDetails, SelectToDoList.class, clickUrl));
			} else if (addToCoziType.startsWith(ADD_TO_CALENDAR_PREFIX)) {
				setupAddToCoziButton(viewUrl, addToCoziButton, R.drawable.add_to_calendar, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!StringUtils.isNullOrEmpty(clickUrl)) {
							RestCaller.callBackgroundUri(mActivity, clickUrl);
						}
						mActivity.setWindowShade(true);
						mDetails = new GetAddToCoziDetails(mActivity, addToCoziDetails, new Runnable(){
							@Override
							public void run() {
								mActivity.setWindowShade(false);

								// Create initial calendar item
								JSONObject details = mDetails.getResult();
								CalendarItem item = new CalendarItem(details);
								item.setType(CalendarItem.CalendarItemType.CALENDAR_TYPE_APPOINTMENT);
								item.setRandomId();

								// Launch the calendar item creation activity
								Intent intent = new Intent(mActivity.getApplication(), ViewCalendarItemList.class);
								intent.putExtra("extraInitialJson", item.getJSONString());
								intent.putExtra("ExtraCreationContext", "Add to Cozi");
								mActivity.startActivity(intent);
							}
						});
						mDetails.execute();		
					}
				});
			}
		}

		@Override
		public boolean willExpand(AbstractAd ad, String url) {
			// Always flag that the ad has been expanded for any situation that contains advertising
			mActivity.recordAdExpansion();
						
			// They really want to expand this ad
			return true;
		}
		
		@Override
		public void onDefaultLoaded(AbstractAd ad) {  
			// If the main advertisement loads, but it turns out this is the default
			// advertisement, then hide it.
			mHandler.post(new Runnable(){
				public void run() {
					mAdView.setVisibility(View.INVISIBLE);
					LogUtils.d(mActivity, LOG_TAG, "Default loaded");
				}
			});
		}
		
		@Override
		public boolean willBeginAction(AbstractAd ad, String url) {
				
			if (mShouldUpsell) {
				mActivity.performGoldUpsellClick(mIsSponsorshipBar ? "Strip Ad" : "Banner Ad");
				return false;
			}
			return true;
		}

		@Override
		public void onLoadFailed(AbstractAd ad, final int errorCode, final String description, final String failingUrl) {          
			// If the advertisement failed to load, hide it
			mHandler.post(new Runnable(){
				public void run() {
					mAdView.setVisibility(View.INVISIBLE);
					LogUtils.d(mActivity, LOG_TAG, "onLoadFailed: " + errorCode + 
							", description: " + description + ", failingUrl: " + 
							failingUrl);
				}
			});
		}
		
		public class AddToListClickHandler implements View.OnClickListener {
			private String mAddToCoziDetails;
			private Class<?> mSelectClass;
			private String mOnClickURL;

			public AddToListClickHandler(String addToCoziDetails, Class<?> selectClass, String onClickURL) {
				this.mAddToCoziDetails = addToCoziDetails;
				this.mSelectClass = selectClass;
				this.mOnClickURL = onClickURL;
			}

			@Override
			public void onClick(View v) {
				if (!StringUtils.isNullOrEmpty(mOnClickURL)) {
					RestCaller.callBackgroundUri(mActivity, mOnClickURL);
				}

				// Add To list
				Intent intent = new Intent(mActivity.getApplication(), mSelectClass);
				intent.putExtra("extra_details_url", mAddToCoziDetails);
				mActivity.startActivity(intent);
			}
		}
	}
}
