/*
 * Sends app usage analytics to two back ends: a Google Analytics tracker singleton and a Mixpanel
 * instance kept in a static field. startTracker must run first; it reads the account code and
 * token from string resources, starts the Google tracker, creates the Mixpanel instance once and
 * registers the account and device super properties. Each trackEvent call sends the event to
 * Mixpanel with its property pairs and also logs it to Google as a page view, setting four custom
 * variables first. clearAccountInformation flushes and drops the Mixpanel instance, so later
 * events skip Mixpanel until startTracker runs again.
 */
package com.cyrazo.android.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.cyrazo.android.R;
import com.cyrazo.android.activity.CoziBaseActivity;
import com.cyrazo.android.data.ConfigProvider;
import com.cyrazo.android.data.HouseholdProvider;
import com.cyrazo.android.model.Household;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the cached token, Mixpanel instance, name tag and build number are
 * shared by all callers in the process.
 */
public class AnalyticsUtils {

	/**
	 * Tag passed to LogUtils.logActivity for every event that goes through trackEvent.
	 */
	public static final String ACTIVITY_LOG_TAG = "CoziActivity";
	
    /**
     * Slot indices 1 to 4 for the Google custom variables set in trackPage; the scope values are
     * passed alongside them, and SKU uses a different scope value from the other three.
     */
    private static final int CUSTOM_VAR_INDEX_SKU = 1;
    private static final int CUSTOM_VAR_INDEX_MAN = 2;
    private static final int CUSTOM_VAR_INDEX_BUILD = 3;
    private static final int CUSTOM_VAR_INDEX_DEVICE = 4;
    private static final int CUSTOM_VAR_SCOPE_SKU = 2;
    private static final int CUSTOM_VAR_SCOPE_MAN = 1;
    private static final int CUSTOM_VAR_SCOPE_BUILD = 1;
    private static final int CUSTOM_VAR_SCOPE_DEVICE = 1;

	private static final String CUSTOM_VAR_NAME_SKU = "SKU";
	private static final String CUSTOM_VAR_NAME_MAN = "MAN";
	private static final String CUSTOM_VAR_NAME_BUILD = "BLD";
	private static final String CUSTOM_VAR_NAME_DEVICE = "DEV";

    /**
     * Format templates whose %1$s is replaced by an area name, so "To Do" gives "To Do Main" or
     * "To Do Organize Lists".
     */
    private static final String LIST_VIEW = "%1$s Main";
    private static final String LIST_ORGANIZE_LISTS_VIEW = "%1$s Organize Lists";
	
	public static final String CALENDAR_ANALYTICS_BASE = "Calendar";

	public static final String LIST_TODO_ANALYTICS_BASE = "To Do";
	public static final String LIST_SHOPPING_ANALYTICS_BASE = "Shopping";
	
	/**
	 * getListViewToken("Shopping") returns "Shopping Main".
	 */
	public static String getListViewToken(String context){
	    return String.format(LIST_VIEW, context);
	  }

	/**
	 * LIST_EVENT_NEW_LIST is declared further down; it is a compile-time constant, so the forward
	 * use is legal. getListNew("To Do") returns "To Do New List".
	 */
	public static String getListNew(String context){
	    return String.format(LIST_EVENT_NEW_LIST, context);
	  }
	
	public static String getListOrganizeLists(String context){
	    return String.format(LIST_ORGANIZE_LISTS_VIEW, context);
	  }


	public static final String ACCOUNT_ID = "accountId";

	/**
	 * Property key that trackEventWithCreationContext and trackEventWithOrientationAndContext pair
	 * with a value built by makeCreationContext.
	 */
	public static final String PROPERTY_CREATION_CONTEXT = "Context";

	/**
	 * Prepended by makeCreationContext, so CREATION_CONTEXT_WIDGET is sent as "from Widget".
	 */
	private static final String CREATION_CONTEXT_PREFIX = "from ";

	public static final String CREATION_CONTEXT_MENU = "Main Menu";
	public static final String CREATION_CONTEXT_ADD_BUTTON = "Add Button";
	public static final String CREATION_CONTEXT_SETTINGS = "Settings";
	public static final String CREATION_CONTEXT_ADD_TO_COZI = "Add to Cozi";
	public static final String CREATION_CONTEXT_WIDGET = "Widget";
	public static final String CREATION_CONTEXT_BANNER_AD="Banner Ad";
	public static final String CREATION_CONTEXT_STRIP_AD="Strip Ad";
	public static final String CREATION_CONTEXT_AREA_NAV="Area Nav";
	public static final String LIST_CONTEXT_SUB_NAV = "Sub Nav";
	public static final String LIST_CONTEXT_ORGANIZE_MENU = "Organize Menu";
	public static final String LIST_CONTEXT_NO_LIST_EXPERIENCE = "No List Experience";
	public static final String LIST_CONTEXT_CLEAN_UP_VIEW = "Clean Up View";
	public static final String LIST_CONTEXT_LIST_VIEW = "List View";

	public static final String HOME_VIEW = "Home View";

	public static final String CALENDAR_APPOINTMENT_VIEW = "Cal Appointment View";
	public static final String CALENDAR_2X2_VIEW = "Cal 2X2 View";
	public static final String CALENDAR_MONTH_VIEW = "Cal Month View";
	public static final String CALENDAR_WEEK_VIEW = "Cal Week View";
	public static final String CALENDAR_BDAY_VIEW = "Cal Birthdays View";

	public static final String LIST_EVENT_EMAIL = "Email";
	public static final String LIST_EVENT_HEADER = "Change Header";
	public static final String LIST_EVENT_CHECK_ALL = "Check All";
	public static final String LIST_EVENT_UNCHECK_ALL = "Uncheck All";
	public static final String LIST_EVENT_DELETE_CHECKED = "Deleted Checked Items";
	public static final String LIST_EVENT_SAVE_EDIT_LIST = "Save Edit List";
	public static final String LIST_EVENT_EDIT_ITEM = "Edit Item";
	private static final String LIST_EVENT_NEW_LIST = "%1$s New List";

	public static final String LIST_PROPERTY_CHANGE_LIST_NAME = "Change List Name";
	public static final String LIST_PROPERTY_CHANGE_LIST_OWNER = "Change List Owner";
	public static final String LIST_PROPERTY_ACTION = "Action";
	public static final String LIST_PROPERTY_ACTION_VALUE_MAKE_HEADER = "Make Header";
	public static final String LIST_PROPERTY_ACTION_VALUE_REMOVE_HEADER = "Remove Header";

	public static final String HOME_EVENT_PREMIUM = "Home Premium Click";
	public static final String HOME_EVENT_HELP = "Home Help Click";
	public static final String HOME_EVENT_MORE_COZI = "Home More Cozi Click";
	public static final String HOME_EVENT_UPDATE = "Home Update Click";
	public static final String HOME_EVENT_COBRAND = "Home Cobrand Click";
	public static final String HOME_EVENT_MARKETING = "Home Marketing Click";
	public static final String HOME_EVENT_MARKETING_LOCATION = "Location";

	public static final String SETTINGS_VIEW = "Settings View";
	public static final String SETTINGS_SAVED = "Settings Saved";
	public static final String SETTINGS_SAVED_PROPERTY_POSTAL_CODE = "Change Postal Code";
	public static final String SETTINGS_SAVED_PROPERTY_TIME_ZONE = "Change Time Zone";
	public static final String SETTINGS_SAVED_PROPERTY_MEMBERS_ADDED = "Members Added";
	public static final String SETTINGS_EVENT_TIME_ZONE_LEARN_MORE = "Time Zone Learn More Click";

	public static final String WIDGET_ENABLE_EVENT = "Widget On";
	public static final String WIDGET_DELETE_EVENT = "Widget Delete";
	public static final String WIDGET_PROPERTY_SIZE = "Size";
	public static final String WIDGET_PROPERTY_TYPE = "Type";
	public static final String WIDGET_PROPERTY_SIZE_VALUE_4X4 = "4x4";
	public static final String WIDGET_PROPERTY_SIZE_VALUE_4X2 = "4x2";
	public static final String WIDGET_PROPERTY_SIZE_VALUE_3X3 = "3x3";
	public static final String WIDGET_PROPERTY_SIZE_VALUE_2X3 = "2x3";

	public static final String JOURNAL_VIEW = "Journal View";
	public static final String JOURNAL_EVENT_NEW_STORY = "Journal New Story";
	public static final String JOURNAL_EVENT_EDIT_STORY = "Journal Edit Story";

	public static final String DEVICE_NOTIFICATIONS_VIEW = "ODN View";
	public static final String DEVICE_NOTIFICATIONS_PROMPT = "ODN Prompt";
	public static final String DEVICE_NOTIFICATIONS_SAVED = "ODN Saved";
	public static final String DEVICE_NOTIFICATIONS_PROPERTY_CHANGE_MEMBER = "ODN Change Member";
	public static final String DEVICE_NOTIFICATIONS_PROPERTY_ENABLED = "ODN Enabled";
	public static final String DEVICE_NOTIFICATIONS_PROPERTY_ALERT_TYPE = "Alert Type";
	public static final String DEVICE_NOTIFICATIONS_VALUE_ON ="On";
	public static final String DEVICE_NOTIFICATIONS_VALUE_OFF ="Off";
	public static final String DEVICE_NOTIFICATIONS_VALUE_NO_CHANGE ="No Change";
	public static final String DEVICE_NOTIFICATIONS_CONTEXT_LAUNCH_PROMPT = "Launch ODN Prompt";
	public static final String DEVICE_NOTIFICATIONS_CONTEXT_REMINDER_PROMPT = "Reminder ODN Prompt";

	public static final String PREMIUM_EVENT_MONTH_VIEW_TIP = "Premium Month View Tip";
	public static final String PREMIUM_EVENT_BIRTHDAYS_TIP = "Premium Birthdays Tip";
	public static final String PREMIUM_EVENT_FREE_MONTH_VIEW_TIP = "Free Month View Tip";
	public static final String PREMIUM_EVENT_FREE_BIRTHDAYS_TIP = "Free Birthdays Tip";
	public static final String PREMIUM_EVENT_SUBSCRIBE_BUTTON = "Premium Subscribe Button";
	public static final String PREMIUM_EVENT_NOT_NOW_BUTTON = "Premium Subscribe Not Now Button";
	public static final String PREMIUM_EVENT_MONTH_VIEW_TIP_UPSELL = "Premium Monthview Upsell View";
	public static final String PREMIUM_EVENT_BIRTHDAYS_TIP_UPSELL = "Premium Birthdays Upsell View";
	public static final String PREMIUM_PROPERTY_TIP_NUMBER = "Tip Number";
	public static final String PREMIUM_CONTEXT_CLOSE_AD = "Close Ad";
	public static final String PREMIUM_EVENT_SUCCESS_NOTIF = "Premium Subscribe Success Notification";
	public static final String PREMIUM_EVENT_FAILURE_NOTIF = "Premium Subscribe Failure Notification";
	// Multi reminder premium events
	public static final String PREMIUM_EVENT_MULTIPLE_REMINDERS_UPSELL_VIEW = "Premium Reminders Upsell view";
	public static final String PREMIUM_CONTEXT_MULTIPLE_REMINDERS = "Multiple Reminders";

	public static final String SIGN_IN_VIEW = "Sign In View";
	public static final String SIGN_OUT_VIEW = "Sign Out";
	public static final String SIGN_UP_START = "Sign Up Start";
	public static final String SIGN_UP_DONE = "Sign Up Done";
	public static final String SIGN_UP_COMPLETED = "Sign Up Completed";
	public static final String SIGN_UP_CANCELED = "Sign Up Canceled";
	
	public static final String PREMIUM_EVENT_AD_FREE_UPSELL="Premium Ad-Free Upsell View";
	
	public static final String PROPERTY_ORIENTATION = "Orientation";
	public static final String ORIENTATION_VALUE_PORTRAIT ="Portrait";
	public static final String ORIENTATION_VALUE_LANDSCAPE ="Landscape";

    // Calendar events
    public static final String CALENDAR_EVENT_MINICAL = "Cal Minical";
    public static final String CALENDAR_EVENT_MINICAL_NAV = "Cal Minical Nav";
    public static final String CALENDAR_EVENT_NATLANG = "Cal Natural Lang Entry";
    public static final String CALENDAR_EVENT_NATLANG_TIPS = "Cal Natural Lang Tips";
    public static final String CALENDAR_EVENT_SPEECH = "Cal Speech";
    public static final String CALENDAR_EVENT_SAVE = "Cal Save Appt";
    public static final String CALENDAR_EVENT_SAVE_BIRTHDAY = "Cal Save Birthday";
    public static final String CALENDAR_EVENT_DELETE = "Cal Delete Appt";
    public static final String CALENDAR_EVENT_FILTER_ATTENDEE = "Cal Filter Attendee";
    public static final String CALENDAR_EVENT_NOTIFY_FAMILY_VIEW = "Cal Notify Pageview";
    public static final String CALENDAR_EVENT_NOTIFY_FAMILY_SHARE = "Cal Notify Share";   
    public static final String CALENDAR_EVENT_MONTH_MAIN_WEEKENDS = "Cal Side By Side Weekend";

	public static final String CALENDAR_EVENT_POPUP_VIEW_APPT = "Cal Month Select Appt From Popup";

	public static final String CALENDAR_EVENT_DAY_POPUP_VIEW = "Cal Month Popup Day";

	public static final String CALENDAR_CONTEXT_DAY_HEADER = "Day Header";

	public static final String CALENDAR_CONTEXT_MONTH_VIEW = "Month View";

	public static final String CALENDAR_CONTEXT_WEEK_VIEW = "Week View";

    public static final String CALENDAR_CONTEXT_2X2_VIEW = "2x2 View";

    public static final String CALENDAR_CONTEXT_VIEW_APPOINTMENT = "View Appointment";

    public static final String CALENDAR_CONTEXT_EDIT_APPOINTMENT = "Edit Appointment";

    public static final String CALENDAR_CONTEXT_BIRTHDAYS_VIEW = "Birthdays";

    public static final String CALENDAR_CONTEXT_NATURAL_LANGUAGE = "Natural Language";

    public static final String CALENDAR_CONTEXT_NOTIFICATION = "Notification";

    public static final String CALENDAR_CONTEXT_QUICK_ACTION = "Quick Action";

    public static final String CALENDAR_CONTEXT_MENU = "Menu";

    public static final String CALENDAR_PROPERTY_REMINDERS = "Reminders";

    public static final String CALENDAR_PROPERTY_NEW_APPT = "New Appointment";

    public static final String CALENDAR_PROPERTY_NEW_BDAY = "New Birthday";

    public static final String CALENDAR_PROPERTY_LOCATION = "Has Location";

    public static final String CALENDAR_PROPERTY_NOTES = "Has Notes";

    public static final String CALENDAR_PROPERTY_RECURRING = "Has Recurring";

    public static final String CALENDAR_PROPERTY_HAS_YEAR = "Has Year";

	public static final String CALENDAR_PROPERTY_REMINDERS_CHANGED = "Reminders Changed";

    public static final String CALENDAR_PROPERTY_NOTIFY_EDIT_MESSAGE = "Edit Message";

    public static final String CALENDAR_PROPERTY_NOTIFY_EDIT_RECIPIENTS = "Edit Recipients";

    /**
     * Filled from resources on the first startTracker call and never reset, so it outlives
     * clearAccountInformation.
     */
    private static String GOOGLE_ANALYTICS_UA_ACCOUNT = null;

	private static String MP_METRICS_API_TOKEN = null;

	/**
	 * Last account id given to setUniqueId while a Mixpanel instance existed;
	 * setAnalyticsProperties sends it as mp_name_tag.
	 */
	private static String sMPName = null;

	/**
	 * Null until startTracker and again after clearAccountInformation; each Mixpanel call checks
	 * for null, so events tracked before startTracker reach Google only.
	 */
	private static MixpanelAPI sMPMetrics;
    
	/**
	 * -1 means the version code has not been read yet; getBuildNumber fills it in.
	 */
	private static int BUILD_NUMBER = -1;

	/**
	 * Only the resource lookups and Mixpanel creation are done once; the Google tracker is started
	 * again on every call. setAnalyticsProperties runs last because it registers super properties
	 * only when sMPMetrics is non-null.
	 */
	public static GoogleAnalyticsTracker startTracker(Context context) {
		if (GOOGLE_ANALYTICS_UA_ACCOUNT == null) {
			GOOGLE_ANALYTICS_UA_ACCOUNT = context.getString(R.string.analytics_ua_code);
		}

		if (MP_METRICS_API_TOKEN == null) {
			MP_METRICS_API_TOKEN = context.getString(R.string.mixpanel_api_token);
		}

		GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
		tracker.start(GOOGLE_ANALYTICS_UA_ACCOUNT, context);
		
        if (sMPMetrics == null) {
			sMPMetrics = MixpanelAPI.getInstance(context, MP_METRICS_API_TOKEN);
        }
		setAnalyticsProperties(context);

		return tracker;
	}

	/**
	 * Ignored entirely when there is no Mixpanel instance: sMPName keeps its old value and nothing
	 * is identified.
	 */
	public static void setUniqueId(String accountId) {
		if(sMPMetrics != null) {
			sMPName = accountId;
			sMPMetrics.identify(accountId);
		}
	}

	/**
	 * Boolean.parseBoolean is true only for "true" in any case, so any other resource value
	 * reports a phone.
	 */
	private static String getDeviceType(Context context) {
		final String isTabletString = context.getString(R.string.is_tablet);
		boolean isTablet = Boolean.parseBoolean(isTabletString);
		return isTablet ? "Android Tablet" : "Android Phone";
	}

	/**
	 * A null or empty operator name is reported as "None" rather than left blank.
	 */
	private static String getCarrierName(Context context) {
		TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String carrierName = manager.getNetworkOperatorName();
		if (StringUtils.isNullOrEmpty(carrierName)) {
			carrierName = "None";
		}
		return carrierName;
	}

	/**
	 * Order matters: flushing and the null identify both need the instance still present, and the
	 * field is cleared only afterwards. The resource strings and the build number stay cached.
	 */
	public static void clearAccountInformation() {
		stopTracker();
		setUniqueId(null);
		sMPMetrics = null;
		sMPName = null;
	}

	/**
	 * Super properties are cleared before registering, so account properties from a previous
	 * household do not survive when none is loaded now. A JSONException ends only the rest of the
	 * block it occurs in; the other block still runs.
	 */
	public static void setAnalyticsProperties(Context context) {
		JSONObject mpMetricsProps = new JSONObject();

		// Set account id and other account properties here.
		Household household = HouseholdProvider.getInstance(context).getHousehold();
		
		if (household != null) {
			// setUniqueId also stores the id in sMPName, so the mp_name_tag added below carries
			// this household's id.
			setUniqueId(household.getId());
			try {
				mpMetricsProps.put("Account ID", household.getId());
				mpMetricsProps.put("Family Size", household.getMembers(false).size());
				// True when either subscription flag is set.
				mpMetricsProps.put("Premium", household.isCoziGold() || household.isMlfoPlus());
				mpMetricsProps.put("Account Cobrand", household.getCobrand(context));
			} catch (JSONException e) {
				// quiet
			}
		}

		try {
			mpMetricsProps.put("SKU", ConfigProvider.getAnalyticsSku(context));
			// Sent as text; it is "-1" when the package lookup in getBuildNumber failed.
			mpMetricsProps.put("Build", String.valueOf(getBuildNumber(context)));
			mpMetricsProps.put("Device", getDeviceType(context));
			mpMetricsProps.put("carrier", getCarrierName(context));
			mpMetricsProps.put("model", android.os.Build.MODEL);
			mpMetricsProps.put("version", android.os.Build.VERSION.RELEASE);
			mpMetricsProps.put("Platform", "Android");
			
			if (sMPName != null) {
				mpMetricsProps.put("mp_name_tag", sMPName);
			}
		} catch (JSONException e) {
			// quiet
		}

	    // When startTracker has not run, the properties built above are discarded.
	    if (sMPMetrics != null) {
			sMPMetrics.clearSuperProperties();
			sMPMetrics.registerSuperProperties(mpMetricsProps);
	    }
	}

	/**
	 * Flushes queued Mixpanel events only; the Google tracker is not stopped here.
	 */
	public static void stopTracker() {
		if (sMPMetrics != null) {
			sMPMetrics.flush();
		}
	}

	/**
	 * Returns null when MANUFACTURER is null; lower-casing uses the default locale.
	 */
	private static String getManufacturerLowerCase() {
		String man = android.os.Build.MANUFACTURER;
		if (man != null) {
			man = man.toLowerCase();
		}

		return man;
	}

	/**
	 * A CoziBaseActivity context reports phone or tablet from isLargeScreenDevice; any other
	 * Context reports "Android Phone or Tablet", so the initial value is always overwritten. The
	 * four custom variables are set before every page view, and dispatch sends the hit at once.
	 */
	private static void trackPage(Context context, GoogleAnalyticsTracker tracker, String pageUri) {
		String device = "Android Phone";

		if (context instanceof CoziBaseActivity) {
			boolean isTablet = ((CoziBaseActivity)context).isLargeScreenDevice();
			device = isTablet ? "Android Tablet" : "Android Phone";
		} else {
			device = "Android Phone or Tablet";
		}

		if(tracker != null) {
			tracker.setCustomVar(CUSTOM_VAR_INDEX_SKU, CUSTOM_VAR_NAME_SKU,
					ConfigProvider.getAnalyticsSku(context),
					CUSTOM_VAR_SCOPE_SKU);

			tracker.setCustomVar(CUSTOM_VAR_INDEX_MAN, CUSTOM_VAR_NAME_MAN,
					getManufacturerLowerCase(), CUSTOM_VAR_SCOPE_MAN);

			tracker.setCustomVar(CUSTOM_VAR_INDEX_BUILD, CUSTOM_VAR_NAME_BUILD,
					String.valueOf(getBuildNumber(context)),
					CUSTOM_VAR_SCOPE_BUILD);

			tracker.setCustomVar(CUSTOM_VAR_INDEX_DEVICE, CUSTOM_VAR_NAME_DEVICE,
					device, CUSTOM_VAR_SCOPE_DEVICE);
	
			tracker.trackPageView(pageUri);
			tracker.dispatch();
		}
	}

	/**
	 * Logs the event locally first, then sends it to Mixpanel and, as a page view, to Google. If
	 * either array is null the event goes out with no properties. A JSONException on one pair
	 * stops the remaining pairs, but the event is still sent.
	 */
	public static void trackEvent(Context context, String eventName, String[] additionalProperties, String[] values) {
		LogUtils.logActivity(context, ACTIVITY_LOG_TAG, eventName);
		
		JSONObject eventNameToProps = new JSONObject();

		if ((additionalProperties != null) && (values != null)) {
			try {
				int ii;
				// Keys and values are paired by index and the extras in the longer array are
				// dropped; two keys with one value send only the first pair.
				int length = Math.min(additionalProperties.length, values.length);
				for (ii = 0; ii < length; ii++) {
					eventNameToProps.put(additionalProperties[ii], values[ii]);
				}
			} catch (JSONException e) {
				// quiet, fall through
			}
		}

		if (sMPMetrics != null) {
			sMPMetrics.track(eventName, eventNameToProps);
		}

		// Google wants a _, not a space, so turn all eventNames into _ instead
		// of space. So, "Cal Minical Navigation" = "Cal_Minical_Navigation"
		String googlePageView = "/" + eventName.replaceAll(" ", "_");
		// trackPage checks this tracker for null before using it.
		GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
		trackPage(context, tracker, googlePageView);
	}

	public static void trackEvent(Context context, String eventName) {
		trackEvent(context, eventName, null, null);
	}

	/**
	 * No null check: a null argument yields "from null".
	 */
	public static String makeCreationContext(String creationContext) {
		return CREATION_CONTEXT_PREFIX + creationContext;
	}

	/**
	 * A null or empty context sends the event with no properties instead of a bare "from " value.
	 */
	public static void trackEventWithCreationContext(Context context, String eventName, String creationContext) {
		if(StringUtils.isNullOrEmpty(creationContext)){
			AnalyticsUtils.trackEvent(context, eventName);
		}
		else{
			AnalyticsUtils.trackEvent(context,
				eventName,
				new String [] { AnalyticsUtils.PROPERTY_CREATION_CONTEXT },
				new String []{ AnalyticsUtils.makeCreationContext(creationContext) });
		}
	}

	/**
	 * Display rotation 0 is reported as Portrait and any other rotation as Landscape. The creation
	 * context is not checked here, so null is sent as "from null".
	 */
	public static void trackEventWithOrientationAndContext(Context context, String eventName, String creationContext) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	    int orientation = wm.getDefaultDisplay().getOrientation();

	    AnalyticsUtils.trackEvent(context,
				eventName,
				new String [] { AnalyticsUtils.PROPERTY_CREATION_CONTEXT,
					            AnalyticsUtils.PROPERTY_ORIENTATION },
				new String []{ AnalyticsUtils.makeCreationContext(creationContext),
					            orientation == 0 ? AnalyticsUtils.ORIENTATION_VALUE_PORTRAIT :
					            	AnalyticsUtils.ORIENTATION_VALUE_LANDSCAPE });
	}

	/**
	 * The version code is cached after the first successful lookup. A failure leaves -1, so each
	 * later call retries and logs the error again. The lookup uses the hard-coded package name,
	 * not the context's own package.
	 */
	private static int getBuildNumber(Context context) {
	    if (BUILD_NUMBER < 0) {
	    	try {
		    	PackageInfo pInfo = context.getPackageManager().getPackageInfo("com.cyrazo.android", 0);
		        BUILD_NUMBER = pInfo.versionCode;
			} catch (Exception e) {
				LogUtils.e(context, "activity", "problem retrieving package info", e);
			}
	    }

	    return BUILD_NUMBER;
	}
}
