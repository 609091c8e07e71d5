/*
 * Fills one main ad slot and an optional sponsorship-bar slot in an activity, refreshes them on a
 * timer and acts on what the loaded ads request. No separate thread is started: the constructor
 * posts a self-rescheduling Runnable to a Handler. That Runnable requests both ads with a shared
 * view id and reposts itself every rotation interval until stop() is called; setPaused only skips
 * requests and keeps the timer running. Each slot is an AdDetails holding the container view, the
 * ad and its request tags. Its Delegate reads script variables from each loaded ad to show an
 * add-to-list button, redirect clicks to an upsell, or hide the slot when no ad is available.
 */
package com.cyrazo.android.util;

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

import com.cyrazo.android.R;
import com.cyrazo.android.activity.CoziBaseActivity;
import com.cyrazo.android.activity.SelectShoppingList;
import com.cyrazo.android.activity.SelectToDoList;
import com.cyrazo.android.activity.ViewCalendarItemList;
import com.cyrazo.android.data.HouseholdProvider;
import com.cyrazo.android.data.rest.GetAddToCoziDetails;
import com.cyrazo.android.data.rest.RestCaller;
import com.cyrazo.android.model.CalendarItem;
import com.cyrazo.android.model.Household;
import com.ralnoro.ia.android.sdk.AbstractAd;
import com.ralnoro.ia.android.sdk.Ad;
import com.ralnoro.ia.android.sdk.AdDelegate;
import com.ralnoro.ia.android.sdk.AdRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class AdvertisingThread {
	
	/**
	 * Default rotation: 20 * 1000 = 20,000 ms, which is 20 seconds.
	 */
	private static final int AD_ROTATION_INTERVAL = 20 * 1000;
	private static final String PREFERENCES_KEY_ROTATION_INTERVAL = "rotationInterval";
	
	private static final String AD_SIZE_BANNER = "320x50";
	private static final String AD_SIZE_SPONSORSHIP_BAR = "320x20";
	private static final String AD_SIZE_LEFT_PANE = "180x150";
	
	static final String AD_SERVER_URL = "https://crtl.aimatch.com";
	static final String AD_SERVER_CUSTOMER_ID = "cozi";
	
	static final String TAG_SIZE = "size";
	static final String TAG_RANDOM = "random";
	static final String TAG_SITE = "site";
	static final String TAG_AREA = "area";
	static final String TAG_VIEW_ID = "viewid";
	static final String TAG_LOCATION = "geolocation";
	static final String TAG_DEVICE_OS = "deviceos";
	static final String TAG_DEVICE = "device";
	static final String TAG_TYPE = "cz_type";
	
	static final String TYPE_VALUE_TABLET = "tablet"; 
	static final String TYPE_VALUE_MOBILE = "mobile";
	
	static final String DEVICE_OS_VALUE = "android";
	
	static final String AREA_VALUE_INTERSTITIAL = "interstitial";
	
	protected static final String ADD_TO_SHOPPING_PREFIX = "v1cozishopping";
	protected static final String ADD_TO_TODO_PREFIX = "v1cozitodo";
	protected static final String ADD_TO_CALENDAR_PREFIX = "v1cozicalendar";
	protected static final String UPSELL_PREFIX = "v1coziupsell";

	protected static final String JAVASCRIPT_TYPE_NAME = "coziAddToCoziType";
	protected static final String JAVASCRIPT_DETAILS_NAME = "coziDetailsUrl";
	protected static final String JAVASCRIPT_VIEW_URL = "coziTrackOnViewUrl";
	protected static final String JAVASCRIPT_CLICK_URL = "coziTrackOnClickUrl";
	protected static final String JAVASCRIPT_CLICK_OVERRIDE = "coziOverrideClickUrlType";

	
	private static final String LOG_TAG = "AIMatchAdvertisingThread";

	/**
	 * mStopped and mPaused are read and written only while holding this object's lock, which
	 * matches the synchronized stop and setPaused.
	 */
	private boolean mStopped = false;
	private boolean mPaused = false;
	
	protected CoziBaseActivity mActivity;
	protected String mLocation = null;
	
	private AdDetails mMainAd = null;
	private AdDetails mSponsorshipBar = null;
	
	private Random mRandom = null;
	private Handler mHandler = null;

	/**
	 * Taken from adExpanded: when true, the first scheduled run makes no request, and later runs
	 * behave normally.
	 */
	private boolean mSkipFirstLoad = false;
	
	protected GetAddToCoziDetails mDetails;
	
	public AdvertisingThread(CoziBaseActivity activity, boolean isLargeScreen, boolean isBanner, int adId, int sponsorshipBarAdId, boolean isRectangleAd, boolean useSponsorshipBar, boolean adExpanded) {
		mActivity = activity;
		mLocation = getLocation(activity);
		mRandom = new Random();
		mSkipFirstLoad = adExpanded;

		// Read once here, so later setAdInterval calls don't change this instance's timer.
		final long rotationTime = getAdInterval(mActivity);
		
		// Rectangle ads use the left-pane size and all others use the banner size.
		mMainAd = new AdDetails(adId, isRectangleAd ? AD_SIZE_LEFT_PANE : AD_SIZE_BANNER, false, isLargeScreen);
		if (useSponsorshipBar) {
			mSponsorshipBar = new AdDetails(sponsorshipBarAdId, AD_SIZE_SPONSORSHIP_BAR, true, isLargeScreen);
		}
			
		// Request ads now and then again after every rotation interval
		mHandler = new Handler();
		// Posted rather than run directly, so the first request happens on a later pass of the
		// handler's looper instead of inside the constructor.
		mHandler.post(new Runnable() {
		    @Override
		    public void run() {
		    	synchronized (AdvertisingThread.this) {
					// Returning without reposting is what ends the loop after stop().
					if (mStopped) return;
				}
		
		    	boolean paused;
		    	synchronized (AdvertisingThread.this) {
					paused = mPaused;
				}
				if (!paused && !mSkipFirstLoad) {
					// Both slots share one view id within a rotation, while each gets its own
					// random number.
					int viewId = mRandom.nextInt();

					
					mMainAd.requestAd(viewId, mRandom.nextInt());
					if (mSponsorshipBar != null) {
						mSponsorshipBar.requestAd(viewId, mRandom.nextInt());
					}
				}
				// Cleared after the first pass whether or not that pass skipped, so only the first
				// run is affected.
				mSkipFirstLoad = false;
				// Reposts even when paused, so a resume takes effect on the next tick without
				// restarting the timer.
				mHandler.postDelayed(this, rotationTime);
			}
		});
	}
	
	/**
	 * A positive interval is stored; zero or a negative value removes it, so getAdInterval returns
	 * the 20-second default. This uses the same preferences file as the interstitial adapter.
	 */
	public static void setAdInterval(Context context, long interval) {
		SharedPreferences.Editor edit = context.getSharedPreferences(PreferencesUtils.CoziPreferenceFile.AI_MATCH_ADAPTER.getFileName(), Context.MODE_PRIVATE).edit();
		if (interval > 0) {
			edit.putLong(PREFERENCES_KEY_ROTATION_INTERVAL, interval);
		} else {
			edit.remove(PREFERENCES_KEY_ROTATION_INTERVAL);
		}
		edit.commit();
	}
	
	public static long getAdInterval(Context context) {
		long time = context.getSharedPreferences(PreferencesUtils.CoziPreferenceFile.AI_MATCH_ADAPTER.getFileName(), Context.MODE_PRIVATE).getLong(PREFERENCES_KEY_ROTATION_INTERVAL, AD_ROTATION_INTERVAL);
		return time;
	}

	/**
	 * One ad slot. If the container id isn't found in the activity's layout, mAd, mDelegate and
	 * mRequestTags stay null and requestAd does nothing.
	 */
	private class AdDetails {
		private Ad mAd = null;
		private Delegate mDelegate = null;
		private Map<String, String> mRequestTags = null;
		private View mAdView = null;
		private AdDetails(int adContainerId, String size, boolean isSponsorshipBar, boolean isLarge) {
			mAdView = mActivity.findViewById(adContainerId);
			if (mAdView != null) {
				mAdView.setVisibility(View.VISIBLE);
				
				mAd = new Ad(mActivity);
				mDelegate = new Delegate(isSponsorshipBar, mAdView);
				((ViewGroup)mAdView).addView(mAd.getView());
				// Tags are built once per slot, so the household cobrand and the location captured
				// at construction are reused for every rotation.
				mRequestTags = getRequestTags(mActivity, mLocation, isLarge);
				mRequestTags.put(TAG_SIZE, size);
			}
		}
		
		protected void requestAd(int viewIdNumber, int randomNumber) {
			if (mAdView != null) {
				// The same map is updated in place, overwriting the previous view id and random
				// values before each request.
				mRequestTags.put(TAG_VIEW_ID, String.valueOf(viewIdNumber));
				mRequestTags.put(TAG_RANDOM, String.valueOf(randomNumber));
				AdRequest adRequest = new AdRequest(AdvertisingThread.AD_SERVER_URL, AdvertisingThread.AD_SERVER_CUSTOMER_ID, mRequestTags);
				LogUtils.d(mActivity, LOG_TAG, "Making ad request: " + adRequest);
				mAd.setDelegate(mDelegate);
				mAd.load(adRequest);
			}
		}
	}
	
	/**
	 * Listener for one slot. mShouldUpsell is recomputed on every load, and willBeginAction uses
	 * it to decide whether a click opens the ad's own action or the upsell.
	 */
	protected class Delegate extends AdDelegate {
		private boolean mIsSponsorshipBar = false;
		private View mAdView = null;
		private boolean mShouldUpsell = false;
		
		protected Delegate(boolean isSponsorshipBar, View adView) {
			mIsSponsorshipBar = isSponsorshipBar;
			mAdView = adView;
		}
		
		@Override
		public void onLoaded(AbstractAd ad) {
			mAdView.setVisibility(View.VISIBLE);
			
			// Each value is read by evaluating a named script variable in the loaded ad; a result
			// for which StringUtils.isNullOrEmpty is true turns off the matching feature.
			String addToCoziType = ad.executeJavaScript(null, JAVASCRIPT_TYPE_NAME);
			final String addToCoziDetails = ad.executeJavaScript(null, JAVASCRIPT_DETAILS_NAME);
			String onViewURL = ad.executeJavaScript(null, JAVASCRIPT_VIEW_URL);
			final String onClickURL = ad.executeJavaScript(null, JAVASCRIPT_CLICK_URL);
			String clickOverrideType = ad.executeJavaScript(null, JAVASCRIPT_CLICK_OVERRIDE);		
			
			mShouldUpsell = false;
			// Only a prefix match counts; any other override value leaves clicks to the ad.
			if (!StringUtils.isNullOrEmpty(clickOverrideType) && clickOverrideType.startsWith(UPSELL_PREFIX)) {
				mShouldUpsell = true;
			}
			
			if (!mIsSponsorshipBar) {
				// SBN don't bother with add to cozi stuff as all SBNs will launch upsells
				ImageView addToCoziButton = (ImageView) mActivity.findViewById(R.id.add_to_cozi);
				if(null != addToCoziButton) {
					// Hidden first so that a button left over from a previous ad disappears unless
					// this ad sets it up again.
					addToCoziButton.setVisibility(View.GONE);
					
					if (!StringUtils.isNullOrEmpty(addToCoziType) && !StringUtils.isNullOrEmpty(addToCoziDetails)) {
						// add to cozi button
						if (addToCoziType.startsWith(ADD_TO_SHOPPING_PREFIX)) {
							// Shopping and to-do both use AddToListClickHandler and differ only in
							// the list-picker activity it opens.
							setupAddToCoziButton(onViewURL, addToCoziButton, (R.drawable.add_to_shopping), new AddToListClickHandler(addToCoziDetails, SelectShoppingList.class, onClickURL));
						} else if (addToCoziType.startsWith(ADD_TO_TODO_PREFIX)) {
							setupAddToCoziButton(onViewURL, addToCoziButton, (R.drawable.add_to_todo), new AddToListClickHandler(addToCoziDetails, SelectToDoList.class, onClickURL));
						} else if (addToCoziType.startsWith(ADD_TO_CALENDAR_PREFIX)) {
							// The calendar path fetches the item details before any screen opens
							// instead of passing the details URL on.
							setupAddToCoziButton(onViewURL, addToCoziButton, (R.drawable.add_to_calendar), new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (!StringUtils.isNullOrEmpty(onClickURL)) {
										RestCaller.callBackgroundUri(mActivity, onClickURL);
									}									
									
									// The shade stays up until the details request's completion
									// Runnable runs.
									mActivity.setWindowShade(true);
									
									// Kept in a field so the completion Runnable can read the
									// fetched result from it.
									mDetails = new GetAddToCoziDetails(mActivity, addToCoziDetails, new Runnable() {
										@Override
										public void run() {
											mActivity.setWindowShade(false);
											// The fetched JSON becomes a new appointment with a
											// random id, which is handed to the calendar item list
											// as its initial JSON.
											JSONObject details = mDetails.getResult();
											
											CalendarItem item = new CalendarItem(details);
											item.setType(CalendarItem.CalendarItemType.CALENDAR_TYPE_APPOINTMENT);
											item.setRandomId();
											
											Intent intent = new Intent(mActivity.getApplication(), ViewCalendarItemList.class);
											intent.putExtra("extraInitialJson", item.getJSONString());
											intent.putExtra("ExtraCreationContext", "Add to Cozi");	
											
											// show the new item in the calendar item list
											mActivity.startActivity(intent);
										}
									});
									mDetails.execute();
								}								
							});
						}
					}
				}
			}
		}
		
		@Override
		public boolean willExpand(AbstractAd ad, String url) {
			// Records the expansion and returns true, so the ad always goes on to expand.
			mActivity.recordAdExpansion();
			return true;
		}
		
		private void setupAddToCoziButton(String onViewURL, ImageView addToCoziButton, int resource, View.OnClickListener onClickListener) {
			// The view-tracking URL is called when the button is set up, once for each loaded ad
			// that offers a button.
			if (!StringUtils.isNullOrEmpty(onViewURL)) {
				RestCaller.callBackgroundUri(mActivity, onViewURL);
			}
			
			addToCoziButton.setVisibility(View.VISIBLE);
			addToCoziButton.setImageResource(resource);
			addToCoziButton.setOnClickListener(onClickListener);
		}
		
		
		@Override
		public boolean willBeginAction(AbstractAd ad, String url) {
			// Returning false stops the ad's own click action; the label tells the upsell which
			// slot was clicked.
			if (mShouldUpsell){
				// launch the upsell instead
				mActivity.performGoldUpsellClick(mIsSponsorshipBar ? "Strip Ad" : "Banner Ad");
				
				return false;
			} else {
				return true;
			}
		}
		
		@Override
		public void onDefaultLoaded(AbstractAd ad) {
			// Hiding is posted through mHandler, so it runs on the thread whose looper the handler
			// was created on.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mAdView.setVisibility(View.INVISIBLE);
					LogUtils.d(mActivity, LOG_TAG, "Default loaded");
				}
			});
		}

		@Override
		public void onLoadFailed(AbstractAd ad, int errorCode, String description, String failingUrl) {
			 // Copied into final locals so the posted Runnable can log them.
			 final int fc = errorCode;
             final String ds = description;
             final String fu = failingUrl;
             
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mAdView.setVisibility(View.INVISIBLE);
					LogUtils.d(mActivity, LOG_TAG, "onLoadFailed: " + fc + ", description: " + ds + ", failingUrl: " + fu);
				}
			});
		}
				
		public class AddToListClickHandler implements View.OnClickListener {
			private String mAddToCoziDetails; 
			private Class<?> mSelectClass;
			private String mOnClickURL; 
			public AddToListClickHandler(String addToCoziDetails, Class<?> selectClass, String onClickURL) {
				mAddToCoziDetails = addToCoziDetails;
				mSelectClass = selectClass;
				mOnClickURL = onClickURL;
			}
			@Override
			public void onClick(View v) {
				if (!StringUtils.isNullOrEmpty(mOnClickURL)) {
					RestCaller.callBackgroundUri(mActivity, mOnClickURL);
				}
				
				// The picker gets the details URL rather than fetched data, unlike the calendar
				// path.
				Intent intent = new Intent(mActivity.getApplication(), mSelectClass);
				intent.putExtra("extra_details_url", mAddToCoziDetails);
				mActivity.startActivity(intent);
			}
		}		
	}
	
	/**
	 * Common targeting tags for every request. The site tag is left out when no household is
	 * loaded, and the location value is whatever getLocation returned, which may be null.
	 */
	static Map<String, String> getRequestTags(CoziBaseActivity activity, String location, boolean isTablet) {
		Household household = HouseholdProvider.getInstance(activity).getHousehold();
		
		Map<String, String> requestTags = new HashMap<String, String>();
		if (household != null) {
			requestTags.put(TAG_SITE, household.getCobrand(activity));
		}
		requestTags.put(TAG_AREA, activity.getAdvertisingProductArea());
		requestTags.put(TAG_TYPE, isTablet ? TYPE_VALUE_TABLET : TYPE_VALUE_MOBILE);
		requestTags.put(TAG_DEVICE_OS, DEVICE_OS_VALUE);
		requestTags.put(AdvertisingThread.TAG_DEVICE, Build.MODEL);
		
		requestTags.put(AdvertisingThread.TAG_LOCATION, location);
		
		return requestTags;
	}
	
	public static String getLocation(CoziBaseActivity activity) {
		LocationManager service = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// Use the last known network location
		Location location = service.getLastKnownLocation( LocationManager.NETWORK_PROVIDER);
		// A missing network fix or a coordinate of exactly 0.0 gives null; otherwise the result is
		// "lat,long", e.g. latitude 12.5 and longitude -3.25 give "12.5,-3.25".
		if (location != null && location.getLatitude() != 0.0d && location.getLongitude() != 0.0d) {
			return location.getLatitude() + "," + location.getLongitude();
		} else {
			return null;
		}
	}

	/**
	 * Takes effect at the timer's next run, which then returns without reposting.
	 */
	public synchronized void stop() {
		mStopped = true;
	}
	
	/**
	 * While this is true, timer runs skip ad requests but keep rescheduling.
	 */
	public synchronized void setPaused(boolean newPaused) {
		mPaused = newPaused;
	}
}
