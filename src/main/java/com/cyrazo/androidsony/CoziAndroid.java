/*
 * Runs the home screen. On creation it counts launches, starts the analytics libraries and the
 * notification timer, and sets the layout. On each resume, after an OK result, and on each data
 * update, displayMain pulls subscription, carrier, phone settings, client status and household
 * data from the provider singletons. It keeps the main menu covered by a view that swallows
 * touches until the household and phone settings are both non-null. It then fills the title, the
 * photo or tip panel and the one-time dialogs. The refresh menu item and the dismissal of the
 * update-error dialog both re-fetch through the same providers.
 */
package com.cyrazo.androidsony;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.comscore.analytics.Census;
import com.cyrazo.androidsony.activity.CoziBaseActivity;
import com.cyrazo.androidsony.activity.CoziWebView;
import com.cyrazo.androidsony.activity.DebuggingTools;
import com.cyrazo.androidsony.cache.ResourceState.CoziDataType;
import com.cyrazo.androidsony.data.ClientStatusProvider;
import com.cyrazo.androidsony.data.CobrandProvider;
import com.cyrazo.androidsony.data.ConfigProvider;
import com.cyrazo.androidsony.data.HouseholdProvider;
import com.cyrazo.androidsony.data.PhoneSettingsProvider;
import com.cyrazo.androidsony.data.SubscriptionProvider;
import com.cyrazo.androidsony.model.Household;
import com.cyrazo.androidsony.model.PhoneSettings;
import com.cyrazo.androidsony.model.Subscription;
import com.cyrazo.androidsony.notificationservice.CoziNotificationService;
import com.cyrazo.androidsony.util.ActivityUtils;
import com.cyrazo.androidsony.util.AlertUtils;
import com.cyrazo.androidsony.util.AnalyticsUtils;
import com.cyrazo.androidsony.util.ClientUpdateUtils;
import com.cyrazo.androidsony.util.LogUtils;
import com.cyrazo.androidsony.util.PreferencesUtils;
import com.cyrazo.androidsony.util.PreferencesUtils.CoziPreference;
import com.cyrazo.androidsony.util.PreferencesUtils.CoziPreferenceFile;
import com.cyrazo.androidsony.util.StringUtils;
import com.cyrazo.androidsony.widget.PageLayout.CurrentPage;
import com.tapjoy.TapjoyConnect;

import java.util.Random;

public class CoziAndroid extends CoziBaseActivity {
	public final static String TAPJOY_ACTION_ID_SIGN_UP = "TAPJOY_ACTION_ID_PLACEHOLDER";

	private static final String LOG_TAG = "CoziAndroid";
	private static final String COMSCORE_ACCOUNT_ID = "COMSCORE_ACCOUNT_ID_PLACEHOLDER";
	private static final String COMSCORE_PUBLISHER_SECRET = "COMSCORE_PUBLISHER_SECRET_PLACEHOLDER";

	private static final String TAKEOVER_PREF_BASE = "Takeover";

	public static final String EXTRA_SIGN_OUT_INTENT = "EXTRA_SIGN_OUT_INTENT";

	/**
	 * The stored launch count must be greater than this, not equal to it, before onResume shows
	 * dialog 115.
	 */
	public static final int NUM_LAUNCHES_BEFORE_PROMPT = 30;
	/**
	 * Item id for the single refresh entry that onCreateOptionsMenu adds and onMenuItemSelected
	 * matches.
	 */
	private static final int REFRESH = Menu.FIRST;

	/**
	 * Calls displayMain first, then decides on the rating prompt. The prompt is skipped once
	 * DONT_PROMPT_FOR_RATINGS is true.
	 */
	public void onResume() {
		super.onResume();

		displayMain(true);

		boolean dontPromptAgain = PreferencesUtils.getBoolean(this, CoziPreference.DONT_PROMPT_FOR_RATINGS, false);

		if(!dontPromptAgain){
			int numLaunches = PreferencesUtils.getInt(this, CoziPreference.NEW_USER_USAGE, 0);

			boolean overridePromptTiming = PreferencesUtils.getBoolean(this, CoziPreference.DEBUGGING_TOOLS_USE_APP_RATING_OVERRIDE, false);
			// Declared long because the debugging override is read with getLong; without the
			// override it stays at 30.
			long runsTillPrompt = NUM_LAUNCHES_BEFORE_PROMPT;

			String marketUrl = ConfigProvider.getMarketUrl(this);

			if(overridePromptTiming){
				runsTillPrompt = PreferencesUtils.getLong(this, CoziPreference.DEBUGGING_TOOLS_APP_RATING_OVERRIDE_RUNS_VALUE, NUM_LAUNCHES_BEFORE_PROMPT);
			}

			// onCreate increments the counter before this runs, so the first launch reads 1. With
			// the default of 30 the dialog appears once the counter reaches 31. If the market URL
			// is empty, both flags are set instead, so later resumes never reach this branch.
			if(numLaunches > runsTillPrompt){
				if(!(marketUrl.equals(""))){
					showDialog(115);
				}
				else{
					PreferencesUtils.putBoolean(this, CoziPreference.DONT_PROMPT_FOR_RATINGS, true);
					PreferencesUtils.putBoolean(this, CoziPreference.RATINGS_REQUESTED, true);
				}
			}
		}
	}

	@Override
	protected void verifyAuthentication() {
		// Closes the home screen when the authentication check fails.
		if (!ActivityUtils.verifyAuthentication(this, true)) {
			finish();
		}

	}

	public void onPause() {

		super.onPause();

		// Clears the bitmap, background, drawable and tag of the household photo so nothing on
		// screen keeps the image referenced while paused.
		ImageView imageView = (ImageView)findViewById(R.id.household_photo_main);
		if (imageView != null) {
			imageView.setImageBitmap(null);
			imageView.setBackgroundDrawable(null);
			imageView.setImageDrawable(null);
			imageView.setTag(null);
			System.gc();
		}

	}

	public String getAdvertisingProductArea() { return "home"; }

	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	if(ActivityUtils.isAuthenticated(this)) {
    		AnalyticsUtils.trackEvent(this, "Home View");
    	}

    	//Increment new user usage counter
    	int numLaunches = PreferencesUtils.getInt(this, CoziPreference.NEW_USER_USAGE, 0);
		// Counts every creation of this activity, not every resume.
		PreferencesUtils.putInt(this, CoziPreference.NEW_USER_USAGE, numLaunches + 1);

		// parseBoolean yields true only for "true" in any letter case, so any other resource value
		// leaves Tapjoy unstarted.
		if (Boolean.parseBoolean(getString(R.string.use_tapjoy))) {
			//init tapjoy
			LogUtils.d(this, LOG_TAG, "Calling Tapjoy with app id: " + getString(R.string.tapjoy_app_id));
			TapjoyConnect.requestTapjoyConnect(this, getString(R.string.tapjoy_app_id), getString(R.string.tapjoy_secret_key));
		}

		LogUtils.d(this, LOG_TAG, "Calling comScore with account id: " + COMSCORE_ACCOUNT_ID + " using app_name: " + getString(R.string.app_name));
		Census.getInstance().notifyStart(this.getApplicationContext(), COMSCORE_ACCOUNT_ID, COMSCORE_PUBLISHER_SECRET);

		//Initialize exception handler
		LogUtils.initializeUncaughtHandler(this);

		mCurrentPage = CurrentPage.Home;
		setContentView(R.layout.main, R.layout.main_content);

		// Runs after setContentView, so the timer starts only once the layout is in place.
		CoziNotificationService.initTimer(this);

    }

	/**
	 * Any result other than RESULT_OK closes the activity, whatever the request code was.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			displayMain(true);
		}
		else {
			finish();
		}
	}

	/**
	 * isFirstLoad only decides whether the menu is hidden first. On data updates it is false, so a
	 * menu that is already visible stays up while the hide list is laid over it again.
	 */
	private void displayMain(boolean isFirstLoad) {
		//the hide list covers the main menu until household and phone settings are loaded
		View hideList = findViewById(R.id.hide_list);
		View mainMenuList = findViewById(R.id.main_menu_list);

		if (mainMenuList != null && isFirstLoad) {
			mainMenuList.setVisibility(View.GONE);
		}

		if (hideList != null) {
			hideList.setVisibility(View.VISIBLE);
			if (hideList != null) {
				// Returning true consumes every touch, so the menu underneath cannot be tapped
				// while the data is still loading.
				hideList.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return true;
					}});
			}
		}

		// The return values of these calls are dropped. Only the phone settings and the household
		// fetched below decide what is shown.
		SubscriptionProvider subProvider = SubscriptionProvider.getInstance(this);
		subProvider.getSubscriptionOffering();
		subProvider.getSubscription();

		PhoneSettingsProvider phoneProvider = PhoneSettingsProvider.getInstance(this);
		phoneProvider.getCarrierInformation();

		PhoneSettings ps = phoneProvider.getPhoneSettings();

        ClientStatusProvider clientProvider = ClientStatusProvider.getInstance(this);
        clientProvider.getStatus();

		HouseholdProvider householdProvider = HouseholdProvider.getInstance(this);
		Household household = householdProvider.getHousehold();

		// The cover stays in place unless both values are non-null; a missing household alone
		// keeps the menu hidden.
		if (household != null && ps != null) {

			// Large screens get the fixed home header. Other screens get the household name in
			// upper case, and an empty name leaves the title unchanged.
			if (mPageLayout.isLargeScreenDevice()) {
	        	mPageLayout.setTitle(getResources().getString(R.string.header_home));
	        }
	        else {
	        	if (!StringUtils.isNullOrEmpty(household.getHouseholdName())) {
					mPageLayout.setTitle(household.getHouseholdName().toUpperCase());
	        	}
	        }

	        //data is loaded: swap the hide list for the main menu
			if (hideList != null) {
				hideList.setVisibility(View.GONE);
			}
			if (mainMenuList != null) {
				mainMenuList.setVisibility(View.VISIBLE);
			}
		}

		mPageLayout.setHouseholdData();

		// The tip and photo panel exists only on large screens, and both text views take the
		// cobrand's today text color.
		if (mPageLayout.isLargeScreenDevice() && household != null) {

			mPageLayout.setHouseholdName(household, R.id.main_family_name, false);

			int color = CobrandProvider.getInstance(this).getTodayTextColor();
			TextView tt = (TextView)findViewById(R.id.main_family_name);
			if (tt != null) {
				tt.setTextColor(color);
			}
			tt = (TextView)findViewById(R.id.main_tip_title);
			if (tt != null) {
				tt.setTextColor(color);
			}

			String textToSet;
			// A default photo gets the missing-photo tip and a static drawable, and the progress
			// view is hidden by hand. A real photo gets a random tip and is loaded by the page
			// layout.
			if (household.isDefaultHouseholdPhoto()) {
				textToSet = getString(R.string.missing_photo_tip);
				ImageView iv = (ImageView)findViewById(R.id.household_photo_main);
				if (iv != null) {
					iv.setImageDrawable(getResources().getDrawable(R.drawable.large_default_photo));
					iv.setVisibility(View.VISIBLE);
					View v = findViewById(R.id.household_photo_progress_main);
					v.setVisibility(View.GONE);
				}
			}
			else {
				//Select tip in code
				String[] tips = getResources().getStringArray(R.array.tips);
				Random rnd = new Random();
				// nextInt(n) gives an index from 0 to n-1, so with 5 tips the index is 0 through
				// 4.
				textToSet = tips[(rnd.nextInt(tips.length))];
				((CoziAndroid)this).mPageLayout.setHouseholdPhoto(household, R.id.household_photo_main, R.id.household_photo_progress_main);
			}

			TextView tv = (TextView)findViewById(R.id.main_tip);
			if (tv != null) {
				tv.setText(textToSet);
			}
		}

		//committing the takeover dialog flag
		boolean takeoverDialogShownThisTime = false;
		SharedPreferences pref = getSharedPreferences(
				CoziPreferenceFile.TAKEOVER_PREFS.getFileName(), Context.MODE_PRIVATE);
		Editor edit = pref.edit();
		CobrandProvider cobrand = CobrandProvider.getInstance(this);
		// The flag becomes true only when dialog 110 is actually shown, which needs a non-empty
		// cobrand title and body. A household that is null or not a takeover resets it to false,
		// so the dialog shows again if a takeover returns.
		if (household != null && household.isInfinitiTakeoverLookAndFeel()) {
			if (!pref.getBoolean(TAKEOVER_PREF_BASE + "InfinitiTakeover", false)) {
				//show dialog if not shown before
				if (!StringUtils.isNullOrEmpty(cobrand.getIntroDialogTitle()) && !StringUtils.isNullOrEmpty(cobrand.getIntroDialogBody())) {
					doDialogShow(110);
					takeoverDialogShownThisTime = true;

					edit.putBoolean(TAKEOVER_PREF_BASE + "InfinitiTakeover", true);
				}
			}
		}
		else {
			edit.putBoolean(TAKEOVER_PREF_BASE + "InfinitiTakeover", false);
		}
		// Commits on every call, including when nothing was written.
		edit.commit();

		//ask about device notifications once, but not on sign out
		Bundle extras = getIntent().getExtras();
		// The notification prompt is skipped in the same pass that showed the takeover dialog, and
		// when the intent carries EXTRA_SIGN_OUT_INTENT set to true. Its flag is saved right away,
		// so it appears at most once.
		if (household != null  && !takeoverDialogShownThisTime &&
				( (extras == null || extras.getBoolean(EXTRA_SIGN_OUT_INTENT) != true))) {
			if (!PreferencesUtils.getBoolean(this, CoziPreference.DEVICE_NOTIFICATIONS_SHOWED_INITIAL_PROMPT, false)) {
				showDialog(113);
				PreferencesUtils.putBoolean(this, CoziPreference.DEVICE_NOTIFICATIONS_SHOWED_INITIAL_PROMPT, true);
			}
		}

		// Long-pressing the logo opens the debugging tools screen; the listener returns true so
		// the long press is consumed.
		findViewById(R.id.logo).setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				onDebuggingToolsClick(v);
				return true;
			}});
	}

    /**
     * Rebuilds the main menu whenever cobrand setup runs, since the menu rows depend on cobrand
     * values.
     */
    @Override
	public void setupCobrand() {
		super.setupCobrand();

		setupMainMenu();
	}

    /**
     * Does nothing on layouts without a main page menu. Rows are only ever made visible here,
     * never hidden again.
     */
    protected void setupMainMenu()
    {
    	if (mPageLayout.hasMainPageMenu()) {
    		//Set cobrand information
    		CobrandProvider cobrandProvider = CobrandProvider.getInstance(this);
    		HouseholdProvider householdProvider = HouseholdProvider.getInstance(this);
    		Household household = householdProvider.getHousehold();

    		if (household != null) {
    			if (!StringUtils.isNullOrEmpty(cobrandProvider.getMainPageProductName(household))) {
    				ActivityUtils.setupSubscriptionInformationBlock(this, R.id.rowPremiumInfo, 0, R.id.main_button_premium_info,
    						cobrandProvider.getMainPageProductName(household), "Home Premium Click");
    			}
    			//Show rows depending on subscription status and upsell.
    			SubscriptionProvider sp = SubscriptionProvider.getInstance(this);
                Subscription sub = sp.getSubscription();

                // An active subscription or an upsell household shows the birthdays row.
                if ((sub != null && sub.isActive()) || household.isUpsell()) {
                    findViewById(R.id.birthdaysRow).setVisibility(View.VISIBLE);
                }


    		}

    		// Row positions 0 to 3 double as the index passed to the cobrand provider for each
    		// row's link pair.
    		final int[] rowIds = {R.id.marketingRow0,R.id.marketingRow1,R.id.marketingRow2,R.id.marketingRow3};

    		for (int ii=0; ii < rowIds.length; ++ii) {
    			// A final copy of the index for the click listener, which reports it as the
    			// Location value, for example "2" for the third row.
    			final int rowId = ii;
    			final String[] linkInfo = cobrandProvider.getMainPageMarketingLink(rowId);
    			// A row is shown only when both entries of the pair are non-empty; entry 0 also
    			// becomes the button text.
    			if (!StringUtils.isNullOrEmpty(linkInfo[0]) && !StringUtils.isNullOrEmpty(linkInfo[1])) {
    				View view = findViewById(rowIds[rowId]);
    				view.setVisibility(View.VISIBLE);
    				view.setOnClickListener(new OnClickListener() {
    					@Override
    					public void onClick(View v) {
    						CoziWebView.showWebView(CoziAndroid.this, linkInfo[1], linkInfo[0]);
    						AnalyticsUtils.trackEvent(CoziAndroid.this, "Home Marketing Click", new String[] { "Location" }, new String[] { String.valueOf(rowId) });
    					}});
    				TextView text = (TextView)view.findViewById(R.id.main_button_marketing);
    				text.setText(linkInfo[0]);
    			}
    		}
    	}

	}

    /**
     * Re-runs menu setup so the premium and birthday rows follow the new subscription state.
     */
    public void subscriptionChanged() {
    	super.subscriptionChanged();
    	setupMainMenu();
    }

    public void onDebuggingToolsClick(View v) {
		startActivity(new Intent(this, DebuggingTools.class));
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	menu.add(0, REFRESH, 0, R.string.menu_refresh).setIcon(R.drawable.menu_refresh);

    	return true;
    }

    @Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
    	boolean retVal;
    	switch(item.getItemId()){
    	// Refresh is handled here; every other item goes to the base class.
    	case REFRESH:
    		refreshData();
    		retVal = true;
    		break;
    	default:
    		retVal = super.onMenuItemSelected(featureId, item);
    		break;
    	}
    	return retVal;
    }

    /**
     * Household, carrier, phone settings and client status are refreshed, but subscription data is
     * not.
     */
    private void refreshData(){
        HouseholdProvider hp = HouseholdProvider.getInstance(this);
        hp.refresh();

        PhoneSettingsProvider pp = PhoneSettingsProvider.getInstance(this);

        pp.refreshCarrierInformation();
        pp.refreshPhoneSettings();

        ClientStatusProvider clientProvider = ClientStatusProvider.getInstance(this);
        clientProvider.refresh();
    }

	@Override
	protected void checkClientStatus() {
		super.checkClientStatus();

		// The update row is left untouched when there is no status yet.
		if (mStatus != null) {
			View v = findViewById(R.id.updateRow);
			if (v != null) {
				if (ClientUpdateUtils.showHomePageMessaging(mStatus)) {
					v.setVisibility(View.VISIBLE);
				}
				else {
					v.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public CoziDataType[] getDataTypes() {
		// The same two data kinds that displayMain waits on before revealing the menu.
		return new CoziDataType[] {CoziDataType.HOUSEHOLD, CoziDataType.PHONE_SETTINGS};
	}

	@Override
	public void dataUpdated() {
		// Passes false so a menu already shown is not hidden again while the data redraws.
		displayMain(false);
	}

	@Override
	public void checkForErrors() {
		HouseholdProvider provider = HouseholdProvider.getInstance(getApplicationContext());
		// Only the first failed update is shown. A title equal to the duplicate-email string picks
		// dialog 108, and any other title picks dialog 101.
		mUpdateErrors = provider.getFailedHouseholdUpdates();

		//Only the first failed update is shown
		if (mUpdateErrors != null && mUpdateErrors.size() > 0) {
			AlertUtils.updateUpdateErrorMessaging(this, mUpdateErrors.get(0), provider.getHousehold());
			if (getString(R.string.message_email_duplicate_title).equals(mUpdateErrors.get(0).getDialogTitle())) {
				doDialogShow(108);
			}
			else {
				doDialogShow(101);
			}
		}
	}

	@Override
	protected void updateErrorDialogDismissed() {
		// Clears the failures before refreshing, so the same errors are not shown again by
		// checkForErrors.
		HouseholdProvider provider = HouseholdProvider.getInstance(getApplicationContext());
		provider.clearFailedHouseholdUpdates();

		//Failures in update should cause current item to refresh
		refreshData();
	}

	@Override
	protected int[] getButtonsToCobrand() {
		return null;
	}

	@Override
	public boolean isEditActivity() {
		return false;
	}

};
