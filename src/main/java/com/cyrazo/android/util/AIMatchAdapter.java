/*
 * Loads full-screen interstitial ads and shows one at most once per configurable interval, then
 * starts a caller-supplied intent when the ad closes. requestNewInterstitialAd loads an ad with
 * the shared targeting tags, and the inner delegate sets mAdLoaded when it arrives.
 * displayInterstitialAd shows the ad only if it is loaded and the interval since the last display
 * has passed. The last display time and any interval override live in one private preferences
 * file, so the throttle holds across instances that use that file.
 */
package com.cyrazo.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.cyrazo.android.activity.CoziBaseActivity;
import com.ralnoro.ia.android.sdk.AbstractAd;
import com.ralnoro.ia.android.sdk.AdDelegate;
import com.ralnoro.ia.android.sdk.AdRequest;
import com.ralnoro.ia.android.sdk.InterstitialAd;

import java.util.Map;

public class AIMatchAdapter {

	private static final String PREFERENCES_KEY_LAST_INTERSTITIAL = "lastInterstitial";
	private static final String PREFERENCES_KEY_INTERVAL = "interval";
	/**
	 * Default throttle: 8 * 60 * 60 * 1000 = 28,800,000 ms, which is eight hours.
	 */
	private static long INTERSTITIAL_INTERVAL = 8 * 60 * 60 * 1000;
	private static String AI_MATCH_SHARED_PREFERENCES_FILE_NAME = PreferencesUtils.CoziPreferenceFile.AI_MATCH_ADAPTER.getFileName();
	private static final String AD_SIZE_INTERSTITIAL = "320x480";
	
	private CoziBaseActivity mActivity = null;
	private Intent mPostAdIntent = null;
	private InterstitialAd mInterstitialAd = null;
	/**
	 * Set by Delegate.onLoaded and cleared when the ad is shown, so each loaded ad is displayed at
	 * most once.
	 */
	private boolean mAdLoaded = false;
	private Delegate mDelegate = null;

	public AIMatchAdapter(CoziBaseActivity activity) {
		mActivity = activity;
		mInterstitialAd = new InterstitialAd(mActivity);
		mDelegate = new Delegate();
	}
	
	public static long getInterstitialInterval(Context context) {
		SharedPreferences sp = context.getSharedPreferences(AI_MATCH_SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		long time = sp.getLong(PREFERENCES_KEY_INTERVAL, INTERSTITIAL_INTERVAL);
		return time;
	}
	
	/**
	 * A positive interval is stored; zero or a negative value deletes the override, so
	 * getInterstitialInterval falls back to the eight-hour default.
	 */
	public static void setInterstitialInterval(Context context, long interval) {
		if (interval > 0) {
			SharedPreferences.Editor edit = context.getSharedPreferences(AI_MATCH_SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE).edit();
			edit.putLong(PREFERENCES_KEY_INTERVAL, interval);
			edit.commit();
		} else {
			SharedPreferences.Editor edit = context.getSharedPreferences(AI_MATCH_SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE).edit();
			edit.remove(PREFERENCES_KEY_INTERVAL);
			edit.commit();
		}
	}

	private boolean shouldShowInterstitial() {
		SharedPreferences sp = mActivity.getSharedPreferences(AI_MATCH_SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		long time = sp.getLong(PREFERENCES_KEY_LAST_INTERSTITIAL, 0);
		// With no stored time the last display counts as 0 (the epoch), so the first call returns
		// true. Example: if the ad was shown at time T with the default interval, this returns
		// true again once the clock passes T + 28,800,000.
		return time + getInterstitialInterval(mActivity) < System.currentTimeMillis();
	}

	private void updateLastInterstitialTime() {
		SharedPreferences.Editor edit = mActivity.getSharedPreferences(AI_MATCH_SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE).edit();
		edit.putLong(PREFERENCES_KEY_LAST_INTERSTITIAL, System.currentTimeMillis());
		edit.commit();
	}

	public void requestNewInterstitialAd() {
		mInterstitialAd.setDelegate(mDelegate);
		// Skips loading while a loaded ad is still waiting to be shown; the delegate is set in
		// either case.
		if (!mAdLoaded) {
			Map<String, String> targetParams = AdvertisingThread.getRequestTags(mActivity, AdvertisingThread.getLocation(mActivity), mActivity.isLargeScreenDevice());
			targetParams.put(AdvertisingThread.TAG_SIZE, AD_SIZE_INTERSTITIAL);
			targetParams.put(AdvertisingThread.TAG_AREA, AdvertisingThread.AREA_VALUE_INTERSTITIAL);
			mInterstitialAd.load(new AdRequest(AdvertisingThread.AD_SERVER_URL, AdvertisingThread.AD_SERVER_CUSTOMER_ID, targetParams));
		}
	}

	/**
	 * Displays the interstitial ad if it is already loaded - if it is not loaded, this method will return false.
	 * If the interstitial ad is displayed, it will launch the provided intent after it is closed.
	 * @param intent the intent to launch once the ad is closed
	 * @return true if the ad was displayed
	 */
	public boolean displayInterstitialAd(Intent intent) {
		boolean isDisplayed = false;
		if (mAdLoaded) {
			if (shouldShowInterstitial()) {
				mPostAdIntent = intent;
				mInterstitialAd.setDelegate(mDelegate);
				mInterstitialAd.show();
				// The time is recorded when show is called, not when the ad closes.
				updateLastInterstitialTime();
				mAdLoaded = false;
				isDisplayed = true;
			}
		}
		return isDisplayed;
	}
	
	protected class Delegate extends AdDelegate {
		@Override
		public void onLoaded(AbstractAd ad) {
			mAdLoaded = true;
		}
		
		@Override
		public void onClosed(AbstractAd ad) {
			// Starts the intent stored by the latest displayInterstitialAd call that showed an ad.
			mActivity.startActivity(mPostAdIntent);
		}
	}
}
