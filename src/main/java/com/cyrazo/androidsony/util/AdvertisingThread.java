/*
 * Loads ads into a banner view and an optional sponsorship-bar view of one activity, then keeps
 * reloading them on a Handler loop. The constructor builds one AdDetails per container, each
 * holding an Ad, a Delegate and a tag map from getRequestTags. It then posts a runnable that
 * requests both ads with one shared random view id and reposts itself every getAdInterval
 * milliseconds until stop is called; setPaused only skips the requests. Each Delegate reacts to
 * its own ad's load: it shows or hides the view, reads JavaScript values from the ad to offer an
 * add-to-list or add-to-calendar button, and sends clicks either to the ad or to an upsell.
 */
package com.cyrazo.androidsony.util;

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

import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.activity.CoziBaseActivity;
import com.cyrazo.androidsony.activity.SelectShoppingList;
import com.cyrazo.androidsony.activity.SelectToDoList;
import com.cyrazo.androidsony.activity.ViewCalendarItemList;
import com.cyrazo.androidsony.data.HouseholdProvider;
import com.cyrazo.androidsony.data.rest.GetAddToCoziDetails;
import com.cyrazo.androidsony.data.rest.RestCaller;
import com.cyrazo.androidsony.model.CalendarItem;
import com.cyrazo.androidsony.model.Household;
import com.ralnoro.ia.android.sdk.AbstractAd;
import com.ralnoro.ia.android.sdk.Ad;
import com.ralnoro.ia.android.sdk.AdDelegate;
import com.ralnoro.ia.android.sdk.AdRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

/**
 * Loads and rotates AI Match banner and sponsorship bar ads for an activity.
 */
public class AdvertisingThread {

    /**
     * These package-private tag names and values are also used by AIMatchAdapter when it builds
     * interstitial requests from getRequestTags.
     */
    static final String AREA_VALUE_INTERSTITIAL = "interstitial";

    static final String DEVICE_OS_VALUE = "android";

    static final String TAG_AREA = "area";

    static final String TAG_DEVICE = "device";

    static final String TAG_DEVICE_OS = "deviceos";

    static final String TAG_LOCATION = "geolocation";

    static final String TAG_RANDOM = "random";

    static final String TAG_SITE = "site";

    static final String TAG_SIZE = "size";

    static final String TAG_TYPE = "cz_type";

    static final String TAG_VIEW_ID = "viewid";

    static final String TYPE_VALUE_MOBILE = "mobile";

    static final String TYPE_VALUE_TABLET = "tablet";

    /**
     * Fallback rotation period in milliseconds: 20000 is 20 seconds. It applies when setAdInterval
     * has stored no positive value.
     */
    private static final int AD_ROTATION_INTERVAL = 20000;

    /**
     * Kept in the same preferences file as the interstitial settings, under its own key.
     */
    private static final String PREFERENCES_KEY_ROTATION_INTERVAL = "rotationInterval";
    
    static final String AD_SERVER_URL = "https://crtl.aimatch.com";
    static final String AD_SERVER_CUSTOMER_ID = "cozi";

    private static final String AD_SIZE_BANNER = "320x50";

    private static final String AD_SIZE_LEFT_PANE = "180x150";

    private static final String AD_SIZE_SPONSORSHIP_BAR = "320x20";

    private static final String LOG_TAG = "AIMatchAdvertisingThread";

    /**
     * Prefixes matched with startsWith against the ad's JavaScript type value to pick which
     * button, if any, the banner shows.
     */
    protected static final String ADD_TO_CALENDAR_PREFIX = "v1cozicalendar";

	protected static final String ADD_TO_SHOPPING_PREFIX = "v1cozishopping";
	
	protected static final String ADD_TO_TODO_PREFIX = "v1cozitodo";
	
    /**
     * Names of the JavaScript values that onLoaded reads from each loaded ad through
     * executeJavaScript.
     */
    protected static final String JAVASCRIPT_CLICK_OVERRIDE = "coziOverrideClickUrlType";

    protected static final String JAVASCRIPT_DETAILS_NAME = "coziDetailsUrl";

    protected static final String JAVASCRIPT_CLICK_URL = "coziTrackOnClickUrl";
	
	protected static final String JAVASCRIPT_TYPE_NAME = "coziAddToCoziType";
	
	protected static final String JAVASCRIPT_VIEW_URL = "coziTrackOnViewUrl";

	/**
	 * When the override click value starts with this prefix, the ad's clicks go to an upsell
	 * instead.
	 */
	protected static final String UPSELL_PREFIX = "v1coziupsell";	

    /**
     * A positive interval is stored. Zero or a negative value removes the key, so getAdInterval
     * falls back to 20000 ms. commit writes synchronously.
     */
    public static void setAdInterval(Context context, long interval) {
        if(interval > 0) {
            SharedPreferences sp = context.getSharedPreferences(PreferencesUtils.CoziPreferenceFile.AI_MATCH_ADAPTER.getFileName(),
            		Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.putLong(PREFERENCES_KEY_ROTATION_INTERVAL, interval);
            edit.commit();
        } else {
            SharedPreferences sp = context.getSharedPreferences(PreferencesUtils.CoziPreferenceFile.AI_MATCH_ADAPTER.getFileName(),
            		Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.remove(PREFERENCES_KEY_ROTATION_INTERVAL);
            edit.commit();
        }
    }

    /**
     * Returns the stored rotation period, or 20000 ms when none is stored. The constructor reads
     * it once, so a change affects only instances created afterwards.
     */
    public static long getAdInterval(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PreferencesUtils.CoziPreferenceFile.AI_MATCH_ADAPTER.getFileName(),
                Context.MODE_PRIVATE);
        long time = sp.getLong(PREFERENCES_KEY_ROTATION_INTERVAL, AD_ROTATION_INTERVAL);
        return time;
    }

    /**
     * Gets the last known network location for use as an ad targeting tag.
     *
     * @param activity
     *        The CoziBaseActivity.
     *
     * @return the location or null if no location is available.
     */
    public static String getLocation(CoziBaseActivity activity) {
    	LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    	String location = null;
    	Location provider = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    	// A fix at exactly 0 latitude or 0 longitude counts as no location, so 12.5,0.0 yields
    	// null. Any other fix is formatted like "12.5,-3.25".
    	if(provider != null && provider.getLatitude() != 0 && provider.getLongitude() != 0) {
    	    location = provider.getLatitude() + "," + provider.getLongitude();
    	}
		return location;
    }

    /**
     * Creates a Map containing the generic ad targeting tags, except view id, random,
     * and size.
     * 
     * @return 
     *        name-value pairs of generic ad targeting tags
     */
	static Map<String, String> getRequestTags(CoziBaseActivity activity, String location, boolean largeScreen) {
        // The cobrand is provided as the "site" tag.
 		Household household = HouseholdProvider.getInstance(activity).getHousehold();
 		// The map is mutable so callers can add size, view id and random tags or replace the area.
 		Map<String, String> requestTags = new HashMap<String, String>();
 		// Without a household, the site tag is not set at all.
 		if (household != null) {
 			requestTags.put(TAG_SITE, household.getCobrand(activity));
 		}
 		// Use whether the screen size is large or small.
 		requestTags.put(TAG_AREA, activity.getAdvertisingProductArea());
        requestTags.put(TAG_TYPE, largeScreen ? TYPE_VALUE_TABLET : TYPE_VALUE_MOBILE);         
        requestTags.put(TAG_DEVICE_OS, DEVICE_OS_VALUE);
        // Device model
        requestTags.put(TAG_DEVICE, Build.MODEL);
        // location may be null here. HashMap accepts a null value, so the tag is still present in
        // the map.
        requestTags.put(TAG_LOCATION, location);
        return requestTags;
	}

	/**
     * Holds an ad view together with its ad, delegate and request tags.
     */
	private class AdDetails {
        /**
         * All four fields stay null when the container view is not found, and requestAd then does
         * nothing.
         */
        private Ad mAd = null;
        private Delegate mDelegate = null;
        private Map<String, String> mRequestTags = null;
        private View mAdView = null;

        /**
         * This must run after mLocation is set, because the tags take the location when they are
         * built. The container must be a ViewGroup for the cast that adds the ad view.
         */
        private AdDetails(int adContainer, String size, boolean isStripAd, boolean largeScreen) {
        	mAdView = mActivity.findViewById(adContainer);
            if (mAdView != null) {
            	mAdView.setVisibility(View.VISIBLE);
            	mAd = new Ad(mActivity);
            	mDelegate = new Delegate(isStripAd, mAdView);
            	((ViewGroup) mAdView).addView(mAd.getView());
        		mRequestTags = getRequestTags(mActivity, mLocation, largeScreen);
                mRequestTags.put(TAG_SIZE, size);
            }
        }

        /**
         * Writes the view id and random value into the same tag map each time, overwriting the
         * previous rotation's values. It then sets the delegate and starts the load.
         */
        protected void requestAd(int viewidNumber, int randomNumber) {
            if (mAdView != null) {
                mRequestTags.put(TAG_VIEW_ID, String.valueOf(viewidNumber));
                mRequestTags.put(TAG_RANDOM, String.valueOf(randomNumber));
    	        AdRequest request = new AdRequest(AD_SERVER_URL, AD_SERVER_CUSTOMER_ID, mRequestTags);
    	        LogUtils.d(mActivity, LOG_TAG, "Making ad request: " + request.toString());
    	        mAd.setDelegate(mDelegate);
    	        mAd.load(request);
            }
        }
    }

    /**
     * Handles load, failure and click events for one ad view. mIsStripAd is true for the
     * sponsorship bar and false for the main banner.
     */
    protected class Delegate extends AdDelegate {
        private View mAdView = null;

        private boolean mIsStripAd = false;

        /**
         * Set on each load in onLoaded and read in willBeginAction, so clicks follow the most
         * recently loaded creative.
         */
        private boolean mShouldUpsell = false;

        protected Delegate(boolean isStripAd, View adView) {
            mIsStripAd = isStripAd;
            mAdView = adView;
        }

        /**
         * Fires the ad's view-tracking URL in the background when there is one, then shows the
         * button with the chosen image and click handler.
         */
        private void setupAddToCoziButton(String onViewURL, ImageView addToCoziButton, int resource, View.OnClickListener listener) {
		    if (!StringUtils.isNullOrEmpty(onViewURL)) {
		        RestCaller.callBackgroundUri(mActivity, onViewURL);
		    }
    
		    addToCoziButton.setVisibility(View.VISIBLE);
		    addToCoziButton.setImageResource(resource);
		    addToCoziButton.setOnClickListener(listener);
        }

        /**
         * Makes the view visible and reads five JavaScript values from the ad. For the main banner
         * it first hides the add-to-Cozi button. It shows the button again only when the type and
         * details are both non-empty and the type starts with the shopping, to-do or calendar
         * prefix. For example, a type of "v1cozitodo-x" gives the to-do image and a SelectToDoList
         * handler.
         */
        @Override
        public void onLoaded(AbstractAd ad) {
            mAdView.setVisibility(View.VISIBLE);
		    String addToCoziType = ad.executeJavaScript(null, JAVASCRIPT_TYPE_NAME);
		    final String addToCoziDetails = ad.executeJavaScript(null, JAVASCRIPT_DETAILS_NAME);
		    String onViewURL = ad.executeJavaScript(null, JAVASCRIPT_VIEW_URL);
		    final String onClickURL = ad.executeJavaScript(null, JAVASCRIPT_CLICK_URL);
		    String onClickOverrideURL = ad.executeJavaScript(null, JAVASCRIPT_CLICK_OVERRIDE);

		    // Cleared first so an upsell flag from an earlier creative does not carry over to this
		    // one.
		    mShouldUpsell = false;
		    if (!StringUtils.isNullOrEmpty(onClickOverrideURL)) {
		        if (onClickOverrideURL.startsWith(UPSELL_PREFIX)) {
		            mShouldUpsell = true;
		        }
		    }
	
		    // The sponsorship bar never touches the add-to-Cozi button.
		    if (!mIsStripAd) {
		        ImageView addToCoziButton = (ImageView) mActivity.findViewById(R.id.add_to_cozi);
		
		        if (addToCoziButton != null) {
		            addToCoziButton.setVisibility(View.GONE);
		            if (!StringUtils.isNullOrEmpty(addToCoziType) && !StringUtils.isNullOrEmpty(addToCoziDetails)) {
		                if (addToCoziType.startsWith(ADD_TO_SHOPPING_PREFIX)) {
		                	setupAddToCoziButton(onViewURL, addToCoziButton, R.drawable.add_to_shopping,
		                	        new AddToListClickHandler(addToCoziDetails, SelectShoppingList.class, onClickURL));
		                	
		                } else if (addToCoziType.startsWith(ADD_TO_TODO_PREFIX)) {
		                	setupAddToCoziButton(onViewURL, addToCoziButton, R.drawable.add_to_todo,
		                	        new AddToListClickHandler(addToCoziDetails, SelectToDoList.class, onClickURL));
		                	
		                } else if (addToCoziType.startsWith(ADD_TO_CALENDAR_PREFIX)) {
		                	// Calendar items are not picked from a list: the click fetches the
		                	// details and opens the calendar editor directly.
		                	setupAddToCoziButton(onViewURL, addToCoziButton, R.drawable.add_to_calendar,
		                	        new View.OnClickListener() {
		                    @Override
	                        public void onClick(View view) {
		                        if (!StringUtils.isNullOrEmpty(onClickURL)) {
		                            RestCaller.callBackgroundUri(mActivity, onClickURL);
	                            }
		                        // The shade stays up until the details request finishes and its
		                        // runnable lowers it.
		                        mActivity.setWindowShade(true);
		
		                        // The request is kept in the outer mDetails field, and the
		                        // completion runnable reads the result from that field when it
		                        // runs.
		                        mDetails = new GetAddToCoziDetails(mActivity, addToCoziDetails, new Runnable() {
		                            @Override
                                    public void run() {
		                                mActivity.setWindowShade(false);
		                                
		                                JSONObject responseJson = mDetails.getResult();
		                                
		                                /*
		                                 * raw calendar item object, add to calendar
		                                 */
		                                CalendarItem item = new CalendarItem(responseJson);
		                                // The fetched JSON becomes an appointment with a fresh
		                                // random id. It is passed as JSON to ViewCalendarItemList
		                                // with an "Add to Cozi" creation context.
		                                item.setType(CalendarItem.CalendarItemType.CALENDAR_TYPE_APPOINTMENT);
		                                item.setRandomId();
		                                
		                                // start ViewCalendarItemList, to add new item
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
		    }
        }
        }

        /**
         * The server returned its default ad instead of a targeted one. The view is set to
         * INVISIBLE rather than GONE, so it keeps its space.
         */
        @Override
        public void onDefaultLoaded(AbstractAd ad) {
	    	// Posted to the Handler created in the constructor, so the view change runs on that
	    	// Handler's thread.
	    	mHandler.post(new Runnable() {
	    		@Override
	    		public void run() {
	    			mAdView.setVisibility(View.INVISIBLE);
	    			LogUtils.d(mActivity, LOG_TAG, "Default loaded");
	    		}
	    	});
        }

        /**
         * Hides the view in the same way and logs the error code, description and failing URL.
         */
        @Override
        public void onLoadFailed(AbstractAd ad, final int errorCode, final String description, final String failingURL) {
	    	mHandler.post(new Runnable() {
	    		@Override
	    		public void run() {
	    			mAdView.setVisibility(View.INVISIBLE);
	    			LogUtils.d(mActivity, LOG_TAG, "onLoadFailed: " + errorCode + ", description: " + description + ", failingUrl: " + failingURL);
	    		}
	    	});
        }

        /**
         * Used for the shopping and to-do buttons. It fires the click-tracking URL if there is
         * one, then opens the given list-selection activity with the details URL as an extra.
         */
        public class AddToListClickHandler implements View.OnClickListener {

            private String mAddToCoziDetails;

            private String mOnClickURL;

            private Class<?> mSelectClass;

            public AddToListClickHandler(String addToCoziDetails, Class<?> selectClass, String onClickURL) {
                mAddToCoziDetails = addToCoziDetails;
                mSelectClass = selectClass;
                mOnClickURL = onClickURL;
            }

            @Override
            public void onClick(View view) {
                if (!StringUtils.isNullOrEmpty(mOnClickURL)) {
                    RestCaller.callBackgroundUri(mActivity, mOnClickURL);
                }
                Intent selectListIntent = new Intent(mActivity.getApplication(), mSelectClass);
                selectListIntent.putExtra("extra_details_url", mAddToCoziDetails);
                mActivity.startActivity(selectListIntent);
            }
        }

        /**
         * Returns true to let the ad handle the click. For an upsell creative it instead starts
         * the upsell flow, labelled by ad kind, and returns false.
         */
        @Override
        public boolean willBeginAction(AbstractAd ad, String url) {
            boolean handleClickInternally = true;
            if (mShouldUpsell) {
                mActivity.performGoldUpsellClick(mIsStripAd ? "Strip Ad" : "Banner Ad");
                handleClickInternally = false;
            }
            return handleClickInternally;
        }

        /**
         * Records each expansion and always allows it.
         */
        @Override
        public boolean willExpand(AbstractAd ad, String url) {
        	mActivity.recordAdExpansion();
        	return true;
        }
    }
    
    /**
     * Read by AdDetails when it builds tag maps, so it must be filled in before they are created.
     */
    protected String mLocation = null;

    // The activity hosting the ads.
    protected CoziBaseActivity mActivity;
    
    // Pending request for add-to-Cozi details.
    protected GetAddToCoziDetails mDetails;
    // Flag for the refresh thread indicating the ad rotation should stop.
    private boolean mStopped = false;

    // Flag for the refresh thread indicating the ad rotation has been paused.
    private boolean mPaused = false;

    // Banner ad details
    private AdDetails mMainAd = null;

    // Sponsorship bar details.
    private AdDetails mSponsorshipBar = null;

    // This is used for generating those random numbers for the AI Match server requests
    private Random mRandom = null;

	/**
	 * Created in the constructor. It runs the rotation loop and the delegates' posted view
	 * updates.
	 */
	private Handler mHandler = null;

    /**
     * Skips only the first run of the rotation loop and is cleared after that run.
     */
    private boolean mSkipFirstLoad = false;

    /**
     * Create an instance of the advertising interface.
     * The initial refresh schedule is immediate.
     * The refresh interval is the time between refreshes in ms.
     * @param activity The specific CoziBaseActivity context. This will be the place where ads are sourced.
     * @param largeScreen whether or not this is a tablet or phone
     * @param isLeftPane whether or not this ad is in the left pane and should get a rectangular image
     * @param skipLoad whether the first scheduled ad request should be skipped
     */
    public AdvertisingThread(CoziBaseActivity activity, boolean largeScreen,
            boolean midSizeTop, int bannerContainer, int sponsorshipBarContainer,
            boolean isLeftPane, boolean needSponsorshipBar, boolean skipLoad) {
    	mActivity = activity;
        // The location must be known before the AdDetails below build their tag maps.
        mLocation = getLocation(mActivity);

        // Initialize the random number generator
        mRandom = new Random();

        mSkipFirstLoad = skipLoad;

        // Read once, so the loop below keeps this period for the life of the instance.
        long interval = getAdInterval(mActivity);

        /* Establish ad details. */
        mMainAd = new AdDetails(bannerContainer, isLeftPane ? AD_SIZE_LEFT_PANE : AD_SIZE_BANNER, false, largeScreen);
        // Without a sponsorship bar the field stays null, and the loop requests only the main ad.
        if (needSponsorshipBar) {
            mSponsorshipBar = new AdDetails(sponsorshipBarContainer, AD_SIZE_SPONSORSHIP_BAR, true, largeScreen);
        }

        /* begin rotating ads */
        mHandler = new Handler();
        // The first run is posted rather than run inline, so it happens after the constructor
        // returns, on the Handler's thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Once stopped, the runnable returns without reposting, which ends the loop for
                // good; setPaused(false) cannot restart it.
                synchronized(AdvertisingThread.this) {
                    if (mStopped) {
                        return;
                    }
                }

                boolean paused;
                synchronized(AdvertisingThread.this) {
                    paused = mPaused;
                }
                // While paused, no requests are sent, but the loop keeps reposting itself, so
                // requests resume at the first run after unpausing.
                if (!paused) {
                    if (!mSkipFirstLoad) {
	                    // Both ads in one rotation share this view id but each gets its own random
	                    // value.
	                    int viewid = mRandom.nextInt();
	                    mMainAd.requestAd(viewid, mRandom.nextInt());
	                    if (mSponsorshipBar != null) {
	                        mSponsorshipBar.requestAd(viewid, mRandom.nextInt());
	                    }
                    }
                }
                // With skipLoad true, the first ad request happens one interval later, which is 20
                // s with the default.
                mSkipFirstLoad = false;
                mHandler.postDelayed(this, interval);
            }
        });
    }

    /**
     * Takes effect at the loop's next run; this method does not cancel ads that are already
     * loading.
     */
    public synchronized void stop() {
        mStopped = true;
    }

    /**
     * Pauses or resumes this thread's scheduled ad requests.
     *
     * @param paused
     *        true pauses the thread,
     *        false unpauses the thread.
     */
    public synchronized void setPaused(boolean paused) {
        // Synchronized like stop, so the loop reads the current value under the same lock.
        this.mPaused = paused;
    }
}
