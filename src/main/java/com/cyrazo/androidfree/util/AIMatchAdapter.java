package com.cyrazo.androidfree.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.cyrazo.androidfree.activity.CoziBaseActivity;
import com.ralnoro.ia.android.sdk.AbstractAd;
import com.ralnoro.ia.android.sdk.AdDelegate;
import com.ralnoro.ia.android.sdk.AdRequest;
import com.ralnoro.ia.android.sdk.InterstitialAd;

import java.util.Map;

public class AIMatchAdapter {
	
	// The interstitial interval before the next interstitial ad is shown, default is 8 hours
	private static long INTERSTITIAL_INTERVAL = 8 * 60 * 60 * 1000;
	
	private static String AI_MATCH_SHARED_PREFERENCES_FILE_NAME = PreferencesUtils.CoziPreferenceFile.AI_MATCH_ADAPTER.getFileName();
	private static final String PREFERENCES_KEY_INTERVAL = "interval";	
	private static final String PREFERENCES_KEY_LAST_INTERSTITIAL = "lastInterstitial";
	private static final String AD_SIZE_INTERSTITIAL = "320x480";
	
	private CoziBaseActivity mActivity = null;
	private Intent mPostAdIntent = null;
	private InterstitialAd mInterstitialAd = null;
	private boolean mAdLoaded = false;
	private Delegate mDelegate = null;
	
	public AIMatchAdapter(CoziBaseActivity activity) {
		mActivity = activity;
		mInterstitialAd = new InterstitialAd(mActivity);
		mDelegate = new Delegate();
	}
	
	/**
	 * Returns the current interstitial interval.  This is the amount of time between the display of interstitials.
	 * @param context The context to use in getSharedPreferences.
	 * @return the interval between interstitials in milliseconds
	 */
	public static long getInterstitialInterval(Context context) {
		SharedPreferences sp = context.getSharedPreferences(AI_MATCH_SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		long time = sp.getLong(PREFERENCES_KEY_INTERVAL, INTERSTITIAL_INTERVAL);
		return time;
	}
	
	/**
	 * Sets the interstitial interval.  This is the amount of time between the display of interstitials.
	 * @param context the context to use in getSharedPreferences.
	 * @param interval the interval between interstitials in milliseconds
	 */
	public static void setInterstitialInterval(Context context, long interval) {
		// only put the value if the interval is greater than zero
		if (interval > 0) {
			SharedPreferences.Editor edit = context.getSharedPreferences(AI_MATCH_SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE).edit();
			edit.putLong(PREFERENCES_KEY_INTERVAL, interval);
			edit.commit();
		} else {
			// a non-positive value indicates that the default should be used
			SharedPreferences.Editor edit = context.getSharedPreferences(AI_MATCH_SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE).edit();
			edit.remove(PREFERENCES_KEY_INTERVAL);
			edit.commit();
		}
	}
	
	private boolean shouldShowInterstitial() {
		// retrieve the last interstitial time from shared preferences
		long time = mActivity.getSharedPreferences(AI_MATCH_SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE).getLong(PREFERENCES_KEY_LAST_INTERSTITIAL, 0);
		return ((time + getInterstitialInterval(mActivity)) < System.currentTimeMillis());
	}
	
	private void updateLastInterstitialTime() {
		SharedPreferences.Editor edit = mActivity.getSharedPreferences(AI_MATCH_SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE).edit();
		edit.putLong(PREFERENCES_KEY_LAST_INTERSTITIAL, System.currentTimeMillis());
		edit.commit();
	}
	
	public void requestNewInterstitialAd() {
		mInterstitialAd.setDelegate(mDelegate);
		
		if (!mAdLoaded) {
			Map<String,String> targetParams = AdvertisingThread.getRequestTags(mActivity, AdvertisingThread.getLocation(mActivity), mActivity.isLargeScreenDevice());
			targetParams.put(AdvertisingThread.TAG_SIZE, AD_SIZE_INTERSTITIAL);
			targetParams.put(AdvertisingThread.TAG_AREA, AdvertisingThread.AREA_VALUE_INTERSTITIAL);
			mInterstitialAd.load(new AdRequest(AdvertisingThread.AD_SERVER_URL, AdvertisingThread.AD_SERVER_CUSTOMER_ID, targetParams));
		}
	}
	
	public boolean displayInterstitialAd(Intent postAdIntent) {
		boolean retVal = false;
		if(mAdLoaded && shouldShowInterstitial()) {
			mPostAdIntent = postAdIntent;
			mInterstitialAd.setDelegate(mDelegate);
			mInterstitialAd.show();
			updateLastInterstitialTime();
			mAdLoaded = false;
			
			retVal = true;
		}
		
		return retVal;
	}
	
	protected class Delegate extends AdDelegate {
		@Override
		public void onLoaded(AbstractAd ad) {
			mAdLoaded = true;
		}
		
		@Override
		public void onClosed(AbstractAd ad) {
			mActivity.startActivity(mPostAdIntent);
		}
	}
}
