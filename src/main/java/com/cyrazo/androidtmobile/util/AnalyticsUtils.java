/*
 * Sends app usage to two analytics back ends at once: a Mixpanel instance held in static state and
 * the Google Analytics singleton tracker. startTracker has to run first: it loads the account code
 * and API token from string resources, starts the tracker, creates the Mixpanel instance, then
 * registers household and device super properties. Each trackEvent call logs the event locally,
 * sends it with its name/value pairs to Mixpanel, and turns its name into a page path for Google
 * Analytics, setting custom variables on every hit. stopTracker flushes queued Mixpanel data, and
 * clearAccountInformation drops the instance so a later startTracker rebuilds it.
 */
package com.cyrazo.androidtmobile.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.activity.CoziBaseActivity;
import com.cyrazo.androidtmobile.data.ConfigProvider;
import com.cyrazo.androidtmobile.data.HouseholdProvider;
import com.cyrazo.androidtmobile.model.Household;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static-only helper; all state lives in static fields shared by every caller in the process, so
 * the order of startTracker, setUniqueId and clearAccountInformation calls decides what later
 * events carry.
 */
public class AnalyticsUtils {    

    /**
     * Read from resources on the first startTracker call and kept for the life of the process.
     */
    private static String MP_METRICS_API_TOKEN    = null; 
    /**
     * Null until startTracker runs and again after clearAccountInformation; every Mixpanel call
     * below is skipped while it is null.
     */
    private static MixpanelAPI sMPMetrics;
    /**
     * Last id passed to identify, added as the mp_name_tag super property; it is only set while
     * the Mixpanel instance exists.
     */
    private static String sMPName = null;
    
    public static final String ACCOUNT_ID = "accountId";
    
    // Names of activities in the log
    public static final String ACTIVITY_LOG_TAG = "CoziActivity";
    
    /**
     * Event and property names shared with callers; the event names become page paths for Google
     * Analytics with spaces turned into underscores, so "Sign In View" is reported as
     * /Sign_In_View.
     */
    public static final String SIGN_IN_VIEW    = "Sign In View";
    
    /**
     * Property key that trackEventWithOrientationAndContext uses; trackEventWithCreationContext
     * writes the same text as a literal.
     */
    public static final String PROPERTY_CREATION_CONTEXT                    = "Context";
    public static final String PROPERTY_ORIENTATION                         = "Orientation";
    /**
     * Values of the Orientation property; a display orientation of 0 maps to portrait and any
     * other value to landscape.
     */
    public static final String ORIENTATION_VALUE_LANDSCAPE                  = "Landscape";
    public static final String ORIENTATION_VALUE_PORTRAIT                   = "Portrait";
    /**
     * Widget events, with Type and Size properties whose size values are the grid sizes below.
     */
    public static final String WIDGET_ENABLE_EVENT                          = "Widget On";
    public static final String WIDGET_DELETE_EVENT                          = "Widget Delete";
    public static final String WIDGET_PROPERTY_TYPE                         = "Type";
    public static final String WIDGET_PROPERTY_SIZE                         = "Size";
    public static final String WIDGET_PROPERTY_SIZE_VALUE_4X4               = "4x4";
    public static final String WIDGET_PROPERTY_SIZE_VALUE_4X2               = "4x2";
    public static final String WIDGET_PROPERTY_SIZE_VALUE_2X3               = "2x3";
    public static final String WIDGET_PROPERTY_SIZE_VALUE_3X3               = "3x3";
    public static final String SIGN_OUT_VIEW                   = "Sign Out";
    public static final String CALENDAR_MONTH_VIEW         = "Cal Month View";

    
    /**
     * Sign-up and settings event names, plus property names for what a saved settings change
     * touched.
     */
    public static final String SIGN_UP_START                = "Sign Up Start";
    public static final String SIGN_UP_DONE                         = "Sign Up Done";
    public static final String SIGN_UP_COMPLETED               = "Sign Up Completed";
    public static final String SIGN_UP_CANCELED                         = "Sign Up Canceled";
    public static final String SETTINGS_VIEW			= "Settings View";
    public static final String SETTINGS_EVENT_TIME_ZONE_LEARN_MORE  = "Time Zone Learn More Click";
    public static final String SETTINGS_SAVED			= "Settings Saved";
    public static final String SETTINGS_SAVED_PROPERTY_TIME_ZONE    = "Change Time Zone";
    public static final String SETTINGS_SAVED_PROPERTY_POSTAL_CODE  = "Change Postal Code";
    public static final String SETTINGS_SAVED_PROPERTY_MEMBERS_ADDED = "Members Added";
    public static final String CALENDAR_PROPERTY_HAS_YEAR = "Has Year";
    
    /** Base name for google analytics UA account. */
    private static String GOOGLE_ANALYTICS_UA_ACCOUNT = null;
    
    // Slots of the Google Analytics custom variables.
    private static final int CUSTOM_VAR_INDEX_SKU    = 1;
    private static final int CUSTOM_VAR_INDEX_MAN   = 2;
    private static final int CUSTOM_VAR_INDEX_BUILD = 3;
    private static final int CUSTOM_VAR_INDEX_DEVICE = 4;
    
    /**
     * Variable names written into slots 1 to 4 by trackPage.
     */
    private static final String CUSTOM_VAR_NAME_SKU = "SKU";
    private static final String CUSTOM_VAR_NAME_MAN = "MAN";
    private static final String CUSTOM_VAR_NAME_DEVICE = "DEV";
    private static final String CUSTOM_VAR_NAME_BUILD = "BLD";
    
    /**
     * Scopes follow the table in trackPage: 1 is visitor-level and 2 is session-level, so only SKU
     * is kept per session.
     */
    private static final int CUSTOM_VAR_SCOPE_BUILD = 1;
    private static final int CUSTOM_VAR_SCOPE_SKU = 2;
    private static final int CUSTOM_VAR_SCOPE_DEVICE = 1;
    private static final int CUSTOM_VAR_SCOPE_MAN = 1;
    
    /**
     * Start the google analytics tracker for this account.  Caller should call stopTracker() before exiting.
     * @param context used to get application resources.  Should be the base activity or service from which we
     *                are invoking analytics.
     * @return started google analytics tracker
     */
    public static GoogleAnalyticsTracker startTracker(Context context) {
        // Both resource lookups happen once; later calls reuse the cached strings even with a
        // different context.
        if (GOOGLE_ANALYTICS_UA_ACCOUNT == null) {
            GOOGLE_ANALYTICS_UA_ACCOUNT = context.getString(R.string.analytics_ua_code);
        }
        if (MP_METRICS_API_TOKEN == null) {
            MP_METRICS_API_TOKEN = context.getString(R.string.mixpanel_api_token);
        }
        
        // getInstance returns the shared tracker, so start is called on the same object each time
        // startTracker runs.
        GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
        tracker.start(GOOGLE_ANALYTICS_UA_ACCOUNT, context);
        
        // The Mixpanel instance is made once and kept until clearAccountInformation nulls it;
        // after that the next startTracker creates it again.
        if (sMPMetrics == null) {
            sMPMetrics = MixpanelAPI.getInstance(context, MP_METRICS_API_TOKEN);
        }
        // Runs after the instance exists, because setAnalyticsProperties only registers super
        // properties when sMPMetrics is non-null.
        setAnalyticsProperties(context);
        
        return tracker;
    }
    
    /**
     * Does nothing before startTracker or after clearAccountInformation, so an id given then is
     * neither stored nor sent.
     */
    public static void setUniqueId(String uniqueId) {
        if (sMPMetrics != null) {
            sMPName = uniqueId;
        	sMPMetrics.identify(uniqueId);
        }
    }

    /**
     * Reads the is_tablet string resource; "true" in any letter case gives "Android Tablet", and
     * anything else, including null, gives "Android Phone".
     */
    private static String getDeviceType(Context context) {
        String deviceType = "Android ";
        deviceType += Boolean.parseBoolean(context.getString(R.string.is_tablet)) ? "Tablet" : "Phone";
        return deviceType;
    }
    
    /**
     * Falls back to "None" when the network operator name is null or empty, for example on a
     * device with no cellular service.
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
     * Flushes queued events before dropping the instance, so events already tracked for the old
     * account are sent under it. setUniqueId(null) still reaches identify while the instance
     * exists; the two assignments then reset the state so later calls are no-ops until the next
     * startTracker.
     */
    public static void clearAccountInformation() {
        if (sMPMetrics != null) {
        	stopTracker();
        }
        setUniqueId(null);
        sMPMetrics = null;
        sMPName = null;
    }
    
    /**
     * Builds one JSON object of super properties; household fields come first and are left out
     * when no household is stored yet.
     */
    public static void setAnalyticsProperties(Context context) {
        JSONObject properties = new JSONObject();

        Household household = HouseholdProvider.getInstance(context).getHousehold();
        if (household != null) {
            // Sets sMPName before the mp_name_tag check further down, so the tag carries the
            // current household id on the same call.
            setUniqueId(household.getId());
            try {
                properties.put("Account ID", household.getId());
                properties.put("Family Size", household.getMembers(false).size());
                // True when either premium flag is set on the household.
                properties.put("Premium", household.isCoziGold() || household.isMlfoPlus());
                properties.put("Account Cobrand", household.getCobrand(context));
            } catch (JSONException e) {
                // Really can't happen.
            }
        }
        
        try {
            // Device and build fields are written even with no household, so events sent before
            // sign-in still carry them.
            properties.put("SKU", ConfigProvider.getAnalyticsSku(context));    
            // A build number of -1 shows that the package version could not be read.
            properties.put("Build", String.valueOf(getBuildNumber(context)));
	        properties.put("Device", getDeviceType(context));
	        properties.put("carrier", getCarrierName(context));
	        properties.put("model", android.os.Build.MODEL);
	        properties.put("version", Build.VERSION.RELEASE);
	        properties.put("Platform", "Android");
	        
	        // Without a household, sMPName keeps any earlier id, or is null after
	        // clearAccountInformation and the tag is left out.
	        if (sMPName != null) {
	        	properties.put("mp_name_tag", sMPName);
	        }
		} catch (JSONException e) {
			// Really can't happen.
		}

        if (sMPMetrics != null) {
        	// Clearing first removes keys left from an earlier registration, such as Account ID
        	// after a household is gone, instead of merging with them.
        	sMPMetrics.clearSuperProperties();
        	sMPMetrics.registerSuperProperties(properties);
        }
    }

    /**
     * Only flushes queued Mixpanel data; the Google Analytics tracker is never stopped here, and
     * trackPage already dispatches after each hit.
     */
    public static void stopTracker() {
        if (sMPMetrics != null) {
            sMPMetrics.flush();
        }
    }
    
    /**
     * Track page for google analytics.  This will make sure that all
     * the custom variables are correctly set.
     * @param context used to get application information.
     */
    private static void trackPage(Context context, GoogleAnalyticsTracker tracker, String pageUri) {
        // Device label depends on the context: an activity on a large screen gives "Android
        // Tablet", any other activity "Android Phone", and a context that is not a
        // CoziBaseActivity, such as a service, "Android Phone or Tablet".
        String deviceType = "Android Phone";
        if ( context instanceof CoziBaseActivity ) {
            if (((CoziBaseActivity)context).isLargeScreenDevice()) {
                deviceType = "Android Tablet";
            }
        } else {
            deviceType = "Android Phone or Tablet";
        }
        
        // Set custom variables here.  Setting it multiple times just updates, such as if the value
        // changes.
        //  * index: Location in user-defined slots to set the variable (1 - 5)
        //  * name: The parameter name of the variable
        //  * value: the value
        //  * scope:  The scope of the slot size.  Valid values:  1 (visitor-level), 2 (session-level), 3 (page-level)
        // 
        if (tracker != null) {
            // Slots 1 to 4 are passed as literals in the same order as the CUSTOM_VAR_INDEX
            // constants; the variables are set before trackPageView so the page view carries them.
            tracker.setCustomVar(1, CUSTOM_VAR_NAME_SKU, ConfigProvider.getAnalyticsSku(context), CUSTOM_VAR_SCOPE_SKU);
            tracker.setCustomVar(2, CUSTOM_VAR_NAME_MAN, getManufacturerLowerCase(), CUSTOM_VAR_SCOPE_MAN);
            tracker.setCustomVar(3, CUSTOM_VAR_NAME_BUILD, String.valueOf(getBuildNumber(context)), CUSTOM_VAR_SCOPE_BUILD);
            tracker.setCustomVar(4, CUSTOM_VAR_NAME_DEVICE, deviceType, CUSTOM_VAR_SCOPE_DEVICE);
        
            tracker.trackPageView(pageUri);
            // Sends the queued hit right away instead of waiting for a later batch.
            tracker.dispatch();
        }
    }
    
    /**
     * Log information about the event.
     * @param context used to get package information if necessary
     * @param eventName name of pageview to set
     * @param additionalProperties an array of names of additional properties to add to the pageview
     * @param propertyValues an array of property values to add to the pageview
     */
    public static void trackEvent(Context context, String eventName, String[] additionalProperties, String[] propertyValues) {
    	// The local log entry is written before anything else, even when no tracker has been
    	// started.
    	LogUtils.logActivity(context, ACTIVITY_LOG_TAG, eventName);
        // First, copy in all the event properties.
        JSONObject properties = new JSONObject();
        // Properties are added only when both arrays are given; if either is null the event goes
        // out with an empty property object.
        if ((additionalProperties != null) && (propertyValues != null)) {
        	try {
        		// Pairs names with values by index and drops any extra on the longer array; names
        		// {"Context","Orientation"} with values {"from Menu"} give only Context = "from
        		// Menu". A repeated name keeps the later value.
        		int numProperties = Math.min(additionalProperties.length, propertyValues.length);
        		
        		for (int ii=0; ii<numProperties; ++ii) {
        			properties.put(additionalProperties[ii], propertyValues[ii]);
        		}
        	} catch (JSONException e) {
        		// Really can't happen.
        	}
        }
        
        // Before startTracker, or after clearAccountInformation, the event reaches only the local
        // log and Google Analytics.
        if (sMPMetrics != null) {
        	sMPMetrics.track(eventName, properties);
        }

        // Google Analytics still operates on a page view model.  So, we'll do some translation here.
        // All event analytics get logged as page views of /<eventName>.  We ignore any event details,
        // but make this fact clear in the page view.
        String googlePageView = "/" + eventName.replaceAll(" ", "_");
        
        GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
        // Uses the shared tracker whether or not startTracker ran; trackPage only checks it for
        // null.
        trackPage(context, tracker, googlePageView);
    }

    /** 
     * Track an event without additional properties.
     * @param context used for accessing resources and application settings
     * @param eventName name of pageview to set
     */    
    public static void trackEvent(Context context, String eventName) {
    	// Passing null arrays makes the event go out with no properties.
    	trackEvent(context, eventName, null, null);
    }

    private static final String CREATION_CONTEXT_PREFIX = "from ";

    /**
     * "Widget" becomes "from Widget"; by Java string joining, a null name gives "from null".
     */
    public static String makeCreationContext(String contextName) {
        return "from " + contextName;
    }
    
    public static void trackEventWithCreationContext(Context context, String eventName, String creationContext) {
        // Null or empty context sends the bare event; otherwise it adds one Context property, so
        // "Menu" is sent as Context = "from Menu".
        if (StringUtils.isNullOrEmpty(creationContext)) {
        	trackEvent(context, eventName);
        } else {
        	String[] properties = { "Context" };
        	String[] values = { makeCreationContext(creationContext) };
        	trackEvent(context, eventName, properties, values);
        }
    }

    /**
     * Call this method to add orientation as a property to a track event.
     * @param context
     * @param eventName
     */
    public static void trackEventWithOrientationAndContext(Context context, String eventName, String creationContext) {
        // Unlike trackEventWithCreationContext, there is no empty check, so a null creationContext
        // is sent as "from null".
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        int orientation = wm.getDefaultDisplay().getOrientation();
        String[] properties = { PROPERTY_CREATION_CONTEXT, PROPERTY_ORIENTATION };
        // Orientation 0 is reported as portrait; 1, 2 or 3 are all reported as landscape.
        String[] values = { makeCreationContext(creationContext), (orientation == 0) ? ORIENTATION_VALUE_PORTRAIT : ORIENTATION_VALUE_LANDSCAPE };
        
        trackEvent(context, eventName, properties, values);        
    }

    // Cached version code of the package; negative until it has been read.
    private static int BUILD_NUMBER = -1;
    
    private static int getBuildNumber(Context context) {
        // Reads the version code once; if that fails the field stays -1, the error is logged, and
        // the next call tries again.
        if (BUILD_NUMBER < 0) {
            try {
                PackageManager pm = context.getPackageManager();
                // Looks the package up by a fixed name rather than by context.getPackageName(), so
                // it reads the version of that package only.
                PackageInfo questionPackageInfo = pm.getPackageInfo("com.cyrazo.androidtmobile", 0);
                BUILD_NUMBER = questionPackageInfo.versionCode;
            } catch (Exception e) {
                LogUtils.e(context, "activity", "problem retrieving package info", e);
            }
        }
        
        return BUILD_NUMBER;
    }
    
    /**
     * Passes a null manufacturer through unchanged; otherwise lowercases it with the default
     * locale before it is sent as custom variable 2.
     */
    private static String getManufacturerLowerCase() {
        String man = android.os.Build.MANUFACTURER;
        if (man != null) {
            man = man.toLowerCase();
        }
        return man;
    }

    /**
     * Home screen events; HOME_EVENT_MARKETING_LOCATION is a property name that goes with the
     * marketing click.
     */
    public final static String HOME_EVENT_UPDATE = "Home Update Click";
    public final static String HOME_EVENT_COBRAND = "Home Cobrand Click";
    public final static String HOME_VIEW = "Home View";
    public final static String HOME_EVENT_MORE_COZI = "Home More Cozi Click";
    public final static String HOME_EVENT_MARKETING = "Home Marketing Click";
    public final static String HOME_EVENT_MARKETING_LOCATION = "Location";
    public final static String HOME_EVENT_PREMIUM = "Home Premium Click";
    public final static String HOME_EVENT_HELP = "Home Help Click";


    // Calendar constants
    public static final String CALENDAR_CONTEXT_MONTH_VIEW = "Month View";
    public static final String CALENDAR_CONTEXT_WEEK_VIEW = "Week View";
    public static final String CALENDAR_CONTEXT_2X2_VIEW = "2x2 View";
    public static final String CALENDAR_CONTEXT_BIRTHDAYS_VIEW = "Birthdays";
    public static final String CALENDAR_CONTEXT_DAY_HEADER = "Day Header";
    public static final String CALENDAR_CONTEXT_NATURAL_LANGUAGE = "Natural Language";
    public static final String CALENDAR_CONTEXT_MENU = "Menu";
    public static final String CALENDAR_CONTEXT_NOTIFICATION = "Notification";
    public static final String CALENDAR_CONTEXT_VIEW_APPOINTMENT = "View Appointment";
    public static final String CALENDAR_CONTEXT_EDIT_APPOINTMENT = "Edit Appointment";
    public static final String CALENDAR_CONTEXT_QUICK_ACTION = "Quick Action";
    /**
     * Base name for the calendar area; the event names below share the "Cal" prefix.
     */
    public static final String CALENDAR_ANALYTICS_BASE = "Calendar";
    public static final String CALENDAR_EVENT_MINICAL = "Cal Minical";
    public static final String CALENDAR_EVENT_MINICAL_NAV = "Cal Minical Nav";
    public static final String CALENDAR_EVENT_MONTH_MAIN_WEEKENDS = "Cal Side By Side Weekend";
    public static final String CALENDAR_EVENT_SAVE = "Cal Save Appt";
    public static final String CALENDAR_EVENT_SAVE_BIRTHDAY = "Cal Save Birthday";
    public static final String CALENDAR_EVENT_DAY_POPUP_VIEW = "Cal Month Popup Day";
    public static final String CALENDAR_EVENT_POPUP_VIEW_APPT = "Cal Month Select Appt From Popup";
    public static final String CALENDAR_EVENT_DELETE = "Cal Delete Appt";
    /**
     * Property names sent with save and delete events, describing what the appointment contains or
     * which reminder and notify fields changed.
     */
    public static final String CALENDAR_PROPERTY_NEW_APPT = "New Appointment";
    public static final String CALENDAR_PROPERTY_NEW_BDAY = "New Birthday";
    public static final String CALENDAR_PROPERTY_RECURRING = "Has Recurring";
    public static final String CALENDAR_PROPERTY_LOCATION = "Has Location";
    public static final String CALENDAR_PROPERTY_NOTES = "Has Notes";
    public static final String CALENDAR_PROPERTY_REMINDERS = "Reminders";
    public static final String CALENDAR_PROPERTY_REMINDERS_CHANGED = "Reminders Changed";
    public static final String CALENDAR_PROPERTY_NOTIFY_EDIT_RECIPIENTS = "Edit Recipients";
    public static final String CALENDAR_PROPERTY_NOTIFY_EDIT_MESSAGE = "Edit Message";

    /**
     * Calendar view and entry events; these go through trackEvent like the others, so
     * /Cal_Week_View for instance.
     */
    public static final String CALENDAR_BDAY_VIEW = "Cal Birthdays View";
    public static final String CALENDAR_2X2_VIEW = "Cal 2X2 View";
    public static final String CALENDAR_WEEK_VIEW = "Cal Week View";
    public static final String CALENDAR_EVENT_SPEECH = "Cal Speech";
    public static final String CALENDAR_EVENT_NATLANG = "Cal Natural Lang Entry";
    public static final String CALENDAR_EVENT_NATLANG_TIPS = "Cal Natural Lang Tips";
    public static final String CALENDAR_EVENT_NOTIFY_FAMILY_VIEW = "Cal Notify Pageview";
    public static final String CALENDAR_EVENT_NOTIFY_FAMILY_SHARE = "Cal Notify Share";

    /**
     * Values handed to makeCreationContext, so "Add Button" is sent as "from Add Button".
     */
    public static final String CREATION_CONTEXT_ADD_BUTTON = "Add Button";
    public static final String CREATION_CONTEXT_MENU = "Main Menu";
    public static final String CREATION_CONTEXT_AREA_NAV = "Area Nav";
    public static final String CREATION_CONTEXT_ADD_TO_COZI = "Add to Cozi";
    public static final String CREATION_CONTEXT_SETTINGS = "Settings";
    public static final String CREATION_CONTEXT_BANNER_AD = "Banner Ad";
    public static final String CREATION_CONTEXT_WIDGET = "Widget";
    public static final String CREATION_CONTEXT_STRIP_AD = "Strip Ad";


    /**
     * Premium tip, upsell and subscribe events; PREMIUM_PROPERTY_TIP_NUMBER is the property key
     * that goes with the tip events.
     */
    public static final String PREMIUM_EVENT_FREE_MONTH_VIEW_TIP = "Free Month View Tip";
    public static final String PREMIUM_EVENT_MONTH_VIEW_TIP = "Premium Month View Tip";
    public static final String PREMIUM_EVENT_MONTH_VIEW_TIP_UPSELL = "Premium Monthview Upsell View";
    public static final String PREMIUM_PROPERTY_TIP_NUMBER = "Tip Number";
    public static final String PREMIUM_CONTEXT_CLOSE_AD = "Close Ad";

    public static final String PREMIUM_EVENT_FREE_BIRTHDAYS_TIP = "Free Birthdays Tip";
    public static final String PREMIUM_EVENT_BIRTHDAYS_TIP = "Premium Birthdays Tip";
    public static final String PREMIUM_EVENT_BIRTHDAYS_TIP_UPSELL = "Premium Birthdays Upsell View";

    public static final String PREMIUM_EVENT_MULTIPLE_REMINDERS_UPSELL_VIEW = "Premium Reminders Upsell view";
    public static final String PREMIUM_CONTEXT_MULTIPLE_REMINDERS = "Multiple Reminders";

    public static final String PREMIUM_EVENT_AD_FREE_UPSELL = "Premium Ad-Free Upsell View";

    public static final String PREMIUM_EVENT_SUBSCRIBE_BUTTON = "Premium Subscribe Button";
    public static final String PREMIUM_EVENT_NOT_NOW_BUTTON = "Premium Subscribe Not Now Button";
    public static final String PREMIUM_EVENT_SUCCESS_NOTIF = "Premium Subscribe Success Notification";
    public static final String PREMIUM_EVENT_FAILURE_NOTIF = "Premium Subscribe Failure Notification";


    /**
     * Journal events for the view and for new and edited stories.
     */
    public static final String JOURNAL_VIEW = "Journal View";
    public static final String JOURNAL_EVENT_NEW_STORY = "Journal New Story";
    public static final String JOURNAL_EVENT_EDIT_STORY = "Journal Edit Story";

    /**
     * Format patterns whose %1$s is filled with a list base name by the getters below; they stay
     * private so callers build names only through those getters.
     */
    private static final String LIST_ORGANIZE_LISTS_VIEW = "%1$s Organize Lists";

    /**
     * Context value for when a list area is reached with no list to show.
     */
    public static final String LIST_CONTEXT_NO_LIST_EXPERIENCE = "No List Experience";

    private static final String LIST_VIEW = "%1$s Main";
    private static final String LIST_EVENT_NEW_LIST = "%1$s New List";
    /**
     * Base names substituted into the list patterns; "Shopping" gives "Shopping Main" and "To Do"
     * gives "To Do Main".
     */
    public static final String LIST_SHOPPING_ANALYTICS_BASE = "Shopping";
    public static final String LIST_TODO_ANALYTICS_BASE = "To Do";
    public static final String LIST_CONTEXT_SUB_NAV = "Sub Nav";
    public static final String LIST_CONTEXT_ORGANIZE_MENU = "Organize Menu";
    public static final String LIST_CONTEXT_CLEAN_UP_VIEW = "Clean Up View";
    public static final String LIST_CONTEXT_LIST_VIEW = "List View";
    /**
     * List events and the property names and values that describe each change.
     */
    public static final String LIST_EVENT_HEADER = "Change Header";
    public static final String LIST_EVENT_EDIT_ITEM = "Edit Item";
    public static final String LIST_EVENT_SAVE_EDIT_LIST = "Save Edit List";
    public static final String LIST_EVENT_DELETE_CHECKED = "Deleted Checked Items";
    public static final String LIST_EVENT_CHECK_ALL = "Check All";
    public static final String LIST_EVENT_UNCHECK_ALL = "Uncheck All";
    public static final String LIST_EVENT_EMAIL = "Email";
    public static final String LIST_PROPERTY_ACTION = "Action";
    public static final String LIST_PROPERTY_ACTION_VALUE_MAKE_HEADER = "Make Header";
    public static final String LIST_PROPERTY_ACTION_VALUE_REMOVE_HEADER = "Remove Header";
    public static final String LIST_PROPERTY_CHANGE_LIST_NAME = "Change List Name";
    public static final String LIST_PROPERTY_CHANGE_LIST_OWNER = "Change List Owner";

    /**
     * Get the name used to look up the main list view page across analytics implementations.
     * @param venue either LIST_SHOPPING_ANALYTICS_BASE or LIST_TODO_ANALYTICS_BASE
     * @return name used in analytics to report page views to the list view
     */
    public static String getListViewToken(String venue) {
        // getListViewToken("Shopping") returns "Shopping Main", which trackEvent reports as
        // /Shopping_Main.
        return String.format(LIST_VIEW, venue);
    }

    /**
     * Get the name used to look up the new list event within a page view, across analytics implementations.
     * @param venue either LIST_SHOPPING_ANALYTICS_BASE or LIST_TODO_ANALYTICS_BASE
     * @return name used in analytics to report page views to the new list view
     */
    public static String getListNew(String venue) {
        // getListNew("To Do") returns "To Do New List", reported as /To_Do_New_List.
        return String.format(LIST_EVENT_NEW_LIST, venue);
    }

    /**
     * Get the name used to look up the organize lists view across analytics implementations.
     * @param venue either LIST_SHOPPING_ANALYTICS_BASE or LIST_TODO_ANALYTICS_BASE
     * @return name used in analytics to report page views to the organize lists view
     */
    public static String getListOrganizeLists(String venue) {
        // getListOrganizeLists("Shopping") returns "Shopping Organize Lists".
        return String.format(LIST_ORGANIZE_LISTS_VIEW, venue);
    }

    // Device notification constants
    public static final String DEVICE_NOTIFICATIONS_VIEW = "ODN View";
    /**
     * Prompt and saved events for device notifications, alongside the view event above.
     */
    public static final String DEVICE_NOTIFICATIONS_PROMPT = "ODN Prompt";
    public static final String DEVICE_NOTIFICATIONS_SAVED = "ODN Saved";
    
    /**
     * Properties sent with the saved event: alert type, whether notifications are enabled and
     * whether the member changed.
     */
    public static final String DEVICE_NOTIFICATIONS_PROPERTY_ALERT_TYPE = "Alert Type";
    public static final String DEVICE_NOTIFICATIONS_PROPERTY_ENABLED = "ODN Enabled";
    public static final String DEVICE_NOTIFICATIONS_PROPERTY_CHANGE_MEMBER = "ODN Change Member";
    
    /**
     * Context values saying which prompt led to the notification settings.
     */
    public static final String DEVICE_NOTIFICATIONS_CONTEXT_LAUNCH_PROMPT = "Launch ODN Prompt";
    public static final String DEVICE_NOTIFICATIONS_CONTEXT_REMINDER_PROMPT = "Reminder ODN Prompt";
    
    /**
     * Values for the enabled and change properties, including a no-change value when the setting
     * was left as it was.
     */
    public static final String DEVICE_NOTIFICATIONS_VALUE_NO_CHANGE = "No Change";
    public static final String DEVICE_NOTIFICATIONS_VALUE_ON = "On";
    public static final String DEVICE_NOTIFICATIONS_VALUE_OFF = "Off";
}
