package com.cyrazo.androidtmobile.util;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.cyrazo.androidtmobile.activity.CoziBaseActivity;
import com.ralnoro.ia.android.sdk.AbstractAd;
import com.ralnoro.ia.android.sdk.AdDelegate;
import com.ralnoro.ia.android.sdk.AdRequest;
import com.ralnoro.ia.android.sdk.InterstitialAd;

import java.util.Map;

/**
 * Adapter for the AIMatch ads. This class shows interstitial ads for the user, tracking how often they have been shown.
 * When the ad is closed, a specified Intent is launched. 
 */
public class AIMatchAdapter {
	
	private static final String AD_SIZE_INTERSTITIAL = "320x480";
	private static final String PREFERENCES_KEY_LAST_INTERSTITIAL = "lastInterstitial";
	private static final String PREFERENCES_KEY_INTERVAL = "interval";
	private static long INTERSTITIAL_INTERVAL = AlarmManager.INTERVAL_HOUR * 8; // don't show more than once every 8 hours
	private static String AI_MATCH_SHARED_PREFERENCES_FILE_NAME = PreferencesUtils.CoziPreferenceFile.AI_MATCH_ADAPTER.getFileName();
	
	private CoziBaseActivity mActivity;
	private Intent mPostAdIntent;
	private InterstitialAd mInterstitialAd;
	private boolean mAdLoaded;
	private Delegate mDelegate;
	
	/**
	 * Construct the adapter for an activity. 
	 * 
	 * @param activity The activity on which the adapter active.
	 */
	public AIMatchAdapter(CoziBaseActivity activity) {
		mPostAdIntent = null;
		mAdLoaded = false;
		mInterstitialAd = null;
		mDelegate = null;
		mActivity = activity;
		mInterstitialAd = new InterstitialAd(mActivity);
		mDelegate = new Delegate();
	}
	
	/**
	 * Obtain the current interstitial interval.
	 * 
	 * @param context The context from which the interval is retrieved.
	 * @return The interval, in milliseconds, after which an interstitial ad will be shown.
	 */
	public static long getInterstitialInterval(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(AI_MATCH_SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		return prefs.getLong(PREFERENCES_KEY_INTERVAL, INTERSTITIAL_INTERVAL);
	}
	
	/**
	 * Set the current interstitial interval in the application preferences.
	 * @param context The context from which the interval is set.
	 * @param interval The interval, in milliseconds, after which an interstitial ad will be shown.
	 */
	public static void setInterstitialInterval(Context context, long interval) {
		if (interval > 0) {
			SharedPreferences.Editor editor = context.getSharedPreferences(AI_MATCH_SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE).edit();
			editor.putLong(PREFERENCES_KEY_INTERVAL, interval);
			editor.commit();
		} else {
			SharedPreferences.Editor editor = context.getSharedPreferences(AI_MATCH_SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE).edit();
			editor.remove(PREFERENCES_KEY_INTERVAL);
			editor.commit();
		}
	}
	
	/**
	 * Given the time since the last interstitial was shown, determines whether to show one now.
	 *
	 * @return True if the current time exceeds the last time plus the interstitial interval, false otherwise. 
	 */
	private boolean shouldShowInterstitial() {
		SharedPreferences prefs = mActivity.getSharedPreferences(AI_MATCH_SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		long lastInterstitial = prefs.getLong(PREFERENCES_KEY_LAST_INTERSTITIAL, 0);
		return ((lastInterstitial + getInterstitialInterval(mActivity)) < System.currentTimeMillis());
	}
	
	/**
	 * Update the application preferences with the current time of the last interstitial, to keep track of how often
	 * we have shown an interstitial.
	 */
	private void updateLastInterstitialTime() {
		SharedPreferences.Editor editor = mActivity.getSharedPreferences(AI_MATCH_SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE).edit();
		editor.putLong(PREFERENCES_KEY_LAST_INTERSTITIAL, System.currentTimeMillis());
		editor.commit();
	}
			
	/**
	 * Request to see if a new interstitial ad is available.
	 */
	public void requestNewInterstitialAd() {
		// Set our delegate to receive callbacks from ads
		mInterstitialAd.setDelegate(mDelegate);

		// If we've got an ad, don't try to load a new one
		if (!mAdLoaded) {
			// Create an AdRequest object
			Map<String, String> tags = AdvertisingThread.getRequestTags(mActivity, AdvertisingThread.getLocation(mActivity), mActivity.isLargeScreenDevice());
			tags.put(AdvertisingThread.TAG_SIZE, AD_SIZE_INTERSTITIAL);
			tags.put(AdvertisingThread.TAG_AREA, AdvertisingThread.AREA_VALUE_INTERSTITIAL);
			AdRequest adRequest = new AdRequest(AdvertisingThread.AD_SERVER_URL, AdvertisingThread.AD_SERVER_CUSTOMER_ID, tags);

			mInterstitialAd.load(adRequest);
		}
	}
	
	/**
	 * Display the current interstitial ad
	 * 
	 * @param postAdIntent Intent to be launched after the shown ad has been closed.
	 * @return True if the ad will be displayed, false otherwise.
	 */
	public boolean displayInterstitialAd(Intent postAdIntent) {
		boolean willShowAd = false;
		
		if (mAdLoaded && shouldShowInterstitial()) {
			mPostAdIntent = postAdIntent;
			
			// Make sure the delegate is active
			mInterstitialAd.setDelegate(mDelegate);
			
			// Display the ad
			mInterstitialAd.show();
			updateLastInterstitialTime();
			
			// This ad is now gone
			mAdLoaded = false;
			willShowAd = true;
		}
		return willShowAd;
	}
	
	/**
	 * Delegate to receive callbacks from the AIMatch SDK regarding the status of the ad being loaded.
	 */
	protected class Delegate extends AdDelegate {
		
		@Override
		public void onLoaded(AbstractAd ad) {
			// A new ad is ready to be shown
			mAdLoaded = true;
		}
		
		@Override
		public void onClosed(AbstractAd ad) {
			mActivity.startActivity(mPostAdIntent);
		}
	}

}
