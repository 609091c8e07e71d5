package com.cyrazo.androidsony.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.cyrazo.androidsony.activity.CoziBaseActivity;
import com.ralnoro.ia.android.sdk.AbstractAd;
import com.ralnoro.ia.android.sdk.AdDelegate;
import com.ralnoro.ia.android.sdk.AdRequest;
import com.ralnoro.ia.android.sdk.InterstitialAd;

import java.util.Map;

/**
 * Manages interstitial advertising loaded through AI Match.
 */
public class AIMatchAdapter {
    private static final String PREFERENCES_KEY_INTERVAL = "interval";

    private static final String AD_SIZE_INTERSTITIAL = "320x480";

    // Default interval between interstitials; a value stored through
    // setInterstitialInterval takes precedence.
    private static long INTERSTITIAL_INTERVAL = 8 * 60 * 60 * 1000;

    /**
     * This file also holds the banner rotation interval set through AdvertisingThread, so key
     * names must stay distinct.
     */
    private static String AI_MATCH_SHARED_PREFERENCES_FILE_NAME = PreferencesUtils.CoziPreferenceFile.AI_MATCH_ADAPTER.getFileName();
    private static final String PREFERENCES_KEY_LAST_INTERSTITIAL = "lastInterstitial";

    // The activity the ad will display over		
    private CoziBaseActivity mActivity = null;

    // The next activity intent to execute at the conclusion of an interstitial ad
    private Intent mPostAdIntent = null;
    // The InterstitialAd
    private InterstitialAd mInterstitialAd = null;
    // Loaded ad waiting to be viewed
    private boolean mAdLoaded = false;

    /**
     * Marks an ad as ready when it loads and starts the pending intent once the user closes it.
     */
    protected class Delegate extends AdDelegate {
        @Override
        public void onLoaded(AbstractAd ad) {
            mAdLoaded = true;
        }

        @Override
        public void onClosed(AbstractAd ad) {
            // mPostAdIntent is set by displayInterstitialAd just before show().
            mActivity.startActivity(mPostAdIntent);
        }
    }

    private Delegate mDelegate = null;

    public AIMatchAdapter(CoziBaseActivity activity) {
        mActivity = activity;
        mInterstitialAd = new InterstitialAd(mActivity);
        mDelegate = new Delegate();
    }

    public static long getInterstitialInterval(Context context) {
        SharedPreferences sp = context.getSharedPreferences(AI_MATCH_SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        // Without a stored value this is the default of 8 * 60 * 60 * 1000 = 28,800,000 ms, or 8
        // hours.
        long time = sp.getLong(PREFERENCES_KEY_INTERVAL, INTERSTITIAL_INTERVAL);
        return time;
    }

    /**
     * A zero or negative interval removes the stored value, so the 8-hour default applies again.
     */
    public static void setInterstitialInterval(Context context, long interval) {
        if(interval > 0) {
            SharedPreferences sp = context.getSharedPreferences(AI_MATCH_SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.putLong(PREFERENCES_KEY_INTERVAL, interval);
            edit.commit();
        } else {
            SharedPreferences sp = context.getSharedPreferences(AI_MATCH_SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.remove(PREFERENCES_KEY_INTERVAL);
            edit.commit();
        }
    }

    /**
     * With no recorded show the last time reads as 0, so the first ad may show at once.
     */
    private boolean shouldShowInterstitial() {
        SharedPreferences sp = mActivity.getSharedPreferences(AI_MATCH_SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        long time = sp.getLong(PREFERENCES_KEY_LAST_INTERSTITIAL, 0);

        // Example: shown at time t with the default interval, the next ad may show only after t +
        // 28,800,000 ms.
        return (time + getInterstitialInterval(mActivity) < System.currentTimeMillis());
    }

    private void updateLastInterstitialTime() {
        SharedPreferences sp = mActivity.getSharedPreferences(AI_MATCH_SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putLong(PREFERENCES_KEY_LAST_INTERSTITIAL, System.currentTimeMillis());
        edit.commit();
    }

    public void requestNewInterstitialAd() {
        // Set on every request so onLoaded can flag the ad as ready.
        mInterstitialAd.setDelegate(mDelegate);

        // No new load while a loaded ad is still waiting to be shown.
        if (!mAdLoaded) {
            Map<String, String> targetParams = AdvertisingThread.getRequestTags(mActivity,
            	AdvertisingThread.getLocation(mActivity), mActivity.isLargeScreenDevice());
            // Adds the interstitial size and replaces the generic area tag with the interstitial
            // area.
            targetParams.put(AdvertisingThread.TAG_SIZE, AD_SIZE_INTERSTITIAL);
            targetParams.put(AdvertisingThread.TAG_AREA, AdvertisingThread.AREA_VALUE_INTERSTITIAL);
            mInterstitialAd.load(new AdRequest(AdvertisingThread.AD_SERVER_URL,
                AdvertisingThread.AD_SERVER_CUSTOMER_ID, targetParams));
        }
    }

    /**
     * Display interstitial ad.
     * Displays the newly loaded ad and starts any activity intent that accompanies the interstitial.
     * The accompanying activity will not run until the ad is dismissed by the user.
     *
     * If either
     * 1) an ad has not been retrieved
     * 2) the interstitial interval has not passed since the previous ad shown
     * it will return false and not run the indicated post ad activity.
     *
     * @param intent the activity intent to start once the ad is closed
     * @return true if ad is displayed. false otherwise. If false, the caller must run the accompanying activity separately.
     */
    public boolean displayInterstitialAd(Intent intent) {
        boolean result = false;

        if (mAdLoaded && shouldShowInterstitial()) {
            mPostAdIntent = intent;
            mInterstitialAd.setDelegate(mDelegate);
            mInterstitialAd.show();
            // Recording the time starts the next interval; clearing mAdLoaded lets the next
            // request load a fresh ad.
            updateLastInterstitialTime();
            result = true;
            mAdLoaded = false;
        }
        return result;
    }
}
