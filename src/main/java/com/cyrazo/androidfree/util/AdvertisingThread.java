package com.cyrazo.androidfree.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.activity.CoziBaseActivity;
import com.cyrazo.androidfree.activity.SelectShoppingList;
import com.cyrazo.androidfree.activity.SelectToDoList;
import com.cyrazo.androidfree.activity.ViewCalendarItemList;
import com.cyrazo.androidfree.data.HouseholdProvider;
import com.cyrazo.androidfree.data.rest.GetAddToCoziDetails;
import com.cyrazo.androidfree.data.rest.RestCaller;
import com.cyrazo.androidfree.model.CalendarItem;
import com.cyrazo.androidfree.model.Household;
import com.ralnoro.ia.android.sdk.AbstractAd;
import com.ralnoro.ia.android.sdk.Ad;
import com.ralnoro.ia.android.sdk.AdDelegate;
import com.ralnoro.ia.android.sdk.AdRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

/**
 * The AdvertisingThread that fetches the ad images and displays them. 
 */
public class AdvertisingThread {
    static final String TAG_VIEW_ID = "viewid";
    static final String TAG_SITE = "site";
    static final String TAG_AREA = "area";
    static final String TAG_TYPE = "cz_type";
    static final String TYPE_VALUE_TABLET = "tablet";
    static final String TYPE_VALUE_MOBILE = "mobile";
    static final String TAG_DEVICE_OS = "deviceos";
    static final String DEVICE_OS_VALUE = "android";
    static final String TAG_DEVICE = "device";
    static final String TAG_SIZE = "size";
    static final String TAG_LOCATION = "geolocation";
    static final String TAG_RANDOM = "random";
    
    static final String AREA_VALUE_INTERSTITIAL = "interstitial";
    
    static final String AD_SERVER_URL = "https://crtl.aimatch.com";
    static final String AD_SERVER_CUSTOMER_ID = "cozi";
    
    protected static final String UPSELL_PREFIX = "v1coziupsell";
    protected static final String ADD_TO_SHOPPING_PREFIX = "v1cozishopping";
    protected static final String ADD_TO_TODO_PREFIX = "v1cozitodo";
    protected static final String ADD_TO_CALENDAR_PREFIX = "v1cozicalendar";
    
    protected static final String JAVASCRIPT_TYPE_NAME = "coziAddToCoziType";
    protected static final String JAVASCRIPT_DETAILS_NAME = "coziDetailsUrl";
    protected static final String JAVASCRIPT_VIEW_URL = "coziTrackOnViewUrl";
    protected static final String JAVASCRIPT_CLICK_URL = "coziTrackOnClickUrl";
    protected static final String JAVASCRIPT_CLICK_OVERRIDE = "coziOverrideClickUrlType";
    
    private static final int AD_ROTATION_INTERVAL = 20000;
    private static final String AD_SIZE_BANNER = "320x50";
    private static final String AD_SIZE_SPONSORSHIP_BAR = "320x20";
    private static final String AD_SIZE_LEFT_PANE = "180x150";
    private static final String LOG_TAG = "AIMatchAdvertisingThread";
    private static final String PREFERENCES_KEY_ROTATION_INTERVAL = "rotationInterval";
    
	protected CoziBaseActivity mActivity;
	private boolean mStopped = false;
	private boolean mPaused = false;
	private AdDetails mMainAd = null;
	private AdDetails mSponsorshipBar = null;
	private Random mRandom = null;
	private Handler mHandler = null;
	protected String mLocation = null;
	private boolean mSkipFirstLoad = false;
	
	protected GetAddToCoziDetails mDetails;
	
    public AdvertisingThread(CoziBaseActivity theActivity, boolean isLargeScreen, boolean isBanner, int adId, int sponsorshipBarId, boolean isPane, boolean sponsorshipBar, boolean sponsorshipBarAdExpansion) {
        
    	mActivity = theActivity;
    	mLocation = getLocation(theActivity);
        mRandom = new Random();       
        mSkipFirstLoad = sponsorshipBarAdExpansion; // If the sponsorship bar is showing an expanded ad, skip loading the ADs.
        
        // Get the rotation time so we can use the value later.
        final long rotationTime = getAdInterval(mActivity);
        
        // Setup the main ad.        
        mMainAd = new AdDetails(adId, isPane ? AD_SIZE_LEFT_PANE : AD_SIZE_BANNER, false, isLargeScreen);
        
      	// If we are displaying the sponsorship bar, set that up as well.
        if (sponsorshipBar) {
        	mSponsorshipBar = new AdDetails(sponsorshipBarId, AD_SIZE_SPONSORSHIP_BAR, true, isLargeScreen);
        }

        
        // Rotate the ads on a Handler that reposts itself every rotation interval.
        mHandler = new Handler();
        mHandler.post(new Runnable() {
			@Override
			public void run() {
				
				// Exit if the timer has been turned off
                synchronized (AdvertisingThread.this) {
                	if (mStopped) {
                		return;
                	}
                }
				
				// Load a new ad if we are active.
                boolean skipFetchAd = false;
                synchronized (AdvertisingThread.this) {
					skipFetchAd = mPaused;
				}
                
                if (!skipFetchAd && !mSkipFirstLoad) { 
                	int viewId = mRandom.nextInt();
                	mMainAd.requestAd(viewId, mRandom.nextInt());
                	if (mSponsorshipBar != null) {
                		mSponsorshipBar.requestAd(viewId, mRandom.nextInt());
                	}
                }
				
            	mSkipFirstLoad = false;  // Only skip the initial load of the ads. All other ad loads will occur normally.
            	
            	// Execute the thread again in the set time interval.
            	mHandler.postDelayed(this, rotationTime);
			}
        });
    }
    protected class Delegate extends AdDelegate {
    	private boolean mIsSponsorshipBar = false;  // flag indicating if this advertisement is for the sponsorship bar on the bottom of the screen
    	private View mAdView = null;  // The view of the add this delegate supports
    	private boolean mShouldUpsell = false;  // flag indicating if this add should upsell the customer instead of performing there normal action
    	
    	protected Delegate(boolean isSpshipBar, View adView) {
    		 mIsSponsorshipBar = isSpshipBar;
    		 mAdView = adView;
    	}
    	
    	// A class used to handle clicks on the add-to button.  
    	// It is passed the appropriate parameters for the button that was clicked.
    	public class AddToListClickHandler implements OnClickListener {
    		private String mAddToCoziDetails;
    		private  Class<?> mSelectClass;
    		private String mOnClickURL;
    		
    		public AddToListClickHandler(String addToCoziDetails, Class<?> selectClass, String onClickURL) {
    			mAddToCoziDetails = addToCoziDetails;
    			mSelectClass = selectClass;
    			mOnClickURL = onClickURL;
    		}

    		public void onClick(View v) {
    			if(!StringUtils.isNullOrEmpty(mOnClickURL)) {
    				RestCaller.callBackgroundUri(mActivity, mOnClickURL);
    			}

    			Intent intent = new Intent(mActivity.getApplication(), mSelectClass);
    			intent.putExtra("extra_details_url", mAddToCoziDetails);
    			mActivity.startActivity(intent);
    		}
    	}
    	
    	// This function simplifies the configuration of the add to list button.  It centralizes several common tasks when configuring the add to button.
    	private void setupAddToCoziButton(String onViewURL, ImageView addToCoziButton, int buttonResource, OnClickListener clickListener) {
    		// if we have a view url, then immediately call it.
    		if (!StringUtils.isNullOrEmpty(onViewURL)) {
    			RestCaller.callBackgroundUri(mActivity, onViewURL);
    		}

    		addToCoziButton.setVisibility(View.VISIBLE);
    		addToCoziButton.setImageResource(buttonResource);
    		addToCoziButton.setOnClickListener(clickListener);
    	}
    	
    	@Override
    	public void onLoaded(AbstractAd thisAdObject) {
    		mAdView.setVisibility(View.VISIBLE);
    		
			String addToCoziType = thisAdObject.executeJavaScript(null, JAVASCRIPT_TYPE_NAME);
			final String addToCoziDetails = thisAdObject.executeJavaScript(null, JAVASCRIPT_DETAILS_NAME);
			String onViewURL = thisAdObject.executeJavaScript(null, JAVASCRIPT_VIEW_URL);
			final String onClickURL = thisAdObject.executeJavaScript(null, JAVASCRIPT_CLICK_URL);
			String clickOverrideType = thisAdObject.executeJavaScript(null, JAVASCRIPT_CLICK_OVERRIDE);
			
			mShouldUpsell = false;
			if (!StringUtils.isNullOrEmpty(clickOverrideType) && clickOverrideType.startsWith(UPSELL_PREFIX)) {
				// Clicks on this ad show the upsell instead of the normal action.
				mShouldUpsell = true;
			}
			
			// If this is not the ad for the sponsorship bar, then set the button
			if (!mIsSponsorshipBar) {
				final ImageView addToCoziButton = (ImageView)mActivity.findViewById(R.id.add_to_cozi);
				
				if (addToCoziButton != null) {
					addToCoziButton.setVisibility(View.GONE);
										
					// Make sure we have details and a button type
					if (!StringUtils.isNullOrEmpty(addToCoziType) && !StringUtils.isNullOrEmpty(addToCoziDetails)) {
						if (addToCoziType.startsWith(AdvertisingThread.ADD_TO_SHOPPING_PREFIX)) {
							AddToListClickHandler clickListener = new AddToListClickHandler(addToCoziDetails, SelectShoppingList.class, onClickURL);
							setupAddToCoziButton(onViewURL, addToCoziButton, R.drawable.add_to_shopping, clickListener);
						} else if (addToCoziType.startsWith(AdvertisingThread.ADD_TO_TODO_PREFIX)) {
							AddToListClickHandler clickListener = new AddToListClickHandler(addToCoziDetails, SelectToDoList.class, onClickURL);
							setupAddToCoziButton(onViewURL, addToCoziButton, R.drawable.add_to_todo, clickListener);
						} else if (addToCoziType.startsWith(AdvertisingThread.ADD_TO_CALENDAR_PREFIX)) {
							setupAddToCoziButton(onViewURL, addToCoziButton, R.drawable.add_to_calendar, new OnClickListener() {
		    					public void onClick(View v) {
		    						if(!StringUtils.isNullOrEmpty(onClickURL)) {
		    							RestCaller.callBackgroundUri(mActivity, onClickURL);
		    						}
		
		    						// Set the window shade.
		    						mActivity.setWindowShade(true);
		    						mDetails = new GetAddToCoziDetails(mActivity, addToCoziDetails, new Runnable() {
												public void run() {
													// Turn off the curtain.
													mActivity.setWindowShade(false);
													
													// Calls get result and create a calendar item form the returned raw json data
													JSONObject details = mDetails.getResult();
													CalendarItem calItem = new CalendarItem(details);
													calItem.setType(CalendarItem.CalendarItemType.CALENDAR_TYPE_APPOINTMENT);
													calItem.setRandomId();
													
													// Start up the create calendar item 
													Intent intent = new Intent(mActivity.getApplication(), ViewCalendarItemList.class);
													intent.putExtra("extraInitialJson", calItem.getJSONString());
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
    	
    	@Override
    	public boolean willBeginAction(AbstractAd thisAdObject, String url) {
    		boolean retVal = true;
    		if (mShouldUpsell) {
    			// Cancel the click action and show the gold upsell dialog instead.
    			String customInsertion = (mIsSponsorshipBar) ? "Strip Ad" : "Banner Ad"; // If this is the sponsorship bar use the right label for the custom insertion
    			mActivity.performGoldUpsellClick(customInsertion);
    			retVal = false;
			}
    		
    		return retVal;
    	}
    	
    	@Override
    	public void onDefaultLoaded(AbstractAd thisAdObject) {
    		mHandler.post(new Runnable() {
				@Override
				public void run() {
		    		
		    		// Hide the ad view when a default is loaded.
		    		mAdView.setVisibility(View.INVISIBLE);

		    		LogUtils.d(mActivity, LOG_TAG, "Default loaded");
				}
    		});
    	}
    	
    	@Override
    	public void onLoadFailed(AbstractAd thisAdObject, int errorCode, String description, String failingUrl) {
    		mHandler.post(new Runnable() {
				@Override
				public void run() {
        			
        			// Hide the ad view when a failed load happens.
		    		mAdView.setVisibility(View.INVISIBLE);

		    		LogUtils.d(mActivity, LOG_TAG, "onLoadFailed: "+errorCode+", description: "+description+", failingUrl: "+failingUrl);
				}
    		});
    	}
    	
    	@Override
    	public boolean willExpand(AbstractAd thisAdObject, String url) {
    		mActivity.recordAdExpansion();
    		// Always allow the ad to expand.
    		return true;
    	}
    }
    
    /**
     * Sets the amount of time between advertisement rotations.
     * @param context the context to use for getSharedPreferences
     * @param interval the interval in milliseconds.  If the interval is not positive, then the default is used.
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

    /**
     * Returns the interval in milliseconds to wait between displaying ads. 
     * @param context a context to get shared preferences from
     * @return the amount of time to wait between loading advertisements (in milliseconds).
     */
    public static long getAdInterval(Context context) {
    	long time = context.getSharedPreferences(PreferencesUtils.CoziPreferenceFile.AI_MATCH_ADAPTER.getFileName(), Context.MODE_PRIVATE).getLong(PREFERENCES_KEY_ROTATION_INTERVAL, AD_ROTATION_INTERVAL);
    	return time;
    }
    
    static Map<String,String> getRequestTags(CoziBaseActivity activity, String location, boolean isLargeScreen) {
    	// Get the household. Without a household no site tag is added.
    	Household h = HouseholdProvider.getInstance(activity).getHousehold();
    	    	
        // Build the ad request tags.
        Map<String,String> targetParams = new HashMap<String,String>();
        if (h != null) {
        	targetParams.put(TAG_SITE, h.getCobrand(activity));
        }
        targetParams.put(TAG_AREA, activity.getAdvertisingProductArea());
        targetParams.put(TAG_TYPE, (isLargeScreen) ? TYPE_VALUE_TABLET : TYPE_VALUE_MOBILE);
        targetParams.put(TAG_DEVICE_OS, DEVICE_OS_VALUE);
        targetParams.put(TAG_DEVICE, Build.MODEL);
        targetParams.put(TAG_LOCATION, location);

        return targetParams;
    }
    
    /**
     * Provides the geolocation for the current device.
     * @param activity is the activity for this device.
     * @return the last known network location as "latitude,longitude", or null if none is known
     */
    public static String getLocation(CoziBaseActivity activity) {
    	LocationManager locationManager = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
    	Location nwl = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        String location = null;
		if (nwl != null && nwl.getLatitude() != 0 && nwl.getLongitude() != 0) {
			location = nwl.getLatitude() + "," + nwl.getLongitude();
		}
		
		return location;
    }
    
    
    // Nest class used to hold the details for the ad 
    private class AdDetails {
    	private Ad mAd = null;
    	private Delegate mDelegate = null;
    	private Map<String,String> mRequestTags = null;
    	private View mAdView = null;
    	
		private AdDetails(int adId, String adSize, boolean isSponsorshipBar, boolean isLargeScreen) {
			// Get the ad view
    		mAdView = mActivity.findViewById(adId);
			
			if (mAdView != null) {
				mAdView.setVisibility(View.VISIBLE);
			
				// Setup the ad view
				mAd = new Ad(mActivity);
				mDelegate = new Delegate(isSponsorshipBar, mAdView);
				((ViewGroup)mAdView).addView(mAd.getView());
				
				mRequestTags = getRequestTags(mActivity, mLocation, isLargeScreen);
				mRequestTags.put(TAG_SIZE, adSize);
			}
    	}
		
    	protected void requestAd(int viewIdNumber, int randomNumber) {
    		// Load a new ad if we have an ad view.
			if (mAdView != null) { 
				mRequestTags.put(TAG_VIEW_ID, String.valueOf(viewIdNumber));
				mRequestTags.put(TAG_RANDOM, String.valueOf(randomNumber));
				AdRequest request = new AdRequest(AD_SERVER_URL, AD_SERVER_CUSTOMER_ID, mRequestTags);
				LogUtils.d(mActivity, LOG_TAG, "Making ad request: " + request.toString());
				mAd.setDelegate(mDelegate);
				mAd.load(request);
			}		
		}
    }
    
    public synchronized void stop() {
    	mStopped = true;
    }
    
    public synchronized void setPaused(boolean newPaused) {
    	mPaused = newPaused;
    }
}
