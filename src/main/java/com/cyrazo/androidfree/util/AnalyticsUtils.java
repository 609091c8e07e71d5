/*
 * Sends usage events to two analytics back ends, a Google Analytics tracker and a Mixpanel client,
 * and holds the event names, property keys and values that callers pass in. startTracker loads
 * both account codes from string resources, starts the Google tracker, creates the Mixpanel client
 * if there is none and registers account and device super properties. Each trackEvent call logs
 * the action, sends it with its properties to Mixpanel when a client exists, then turns it into a
 * page path and sends a Google page view tagged with four custom variables. All state lives in
 * static fields shared by every caller, so startTracker must run before events can reach Mixpanel,
 * and clearAccountInformation drops the client until startTracker runs again.
 */
package com.cyrazo.androidfree.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Surface;
import android.view.WindowManager;

import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.activity.CoziBaseActivity;
import com.cyrazo.androidfree.data.ConfigProvider;
import com.cyrazo.androidfree.data.HouseholdProvider;
import com.cyrazo.androidfree.model.Household;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static members, so the codes, Mixpanel client and build number below are shared across
 * every caller in the process.
 */
public class AnalyticsUtils {

    // string literals used in calls to "trackEvent"
    public static final String ACTIVITY_LOG_TAG = "CoziActivity";

    /**
     * Action names are passed to trackEvent, which also makes the Google page path from them, so
     * "Sign In View" becomes "/Sign_In_View".
     */
    public static final String SIGN_IN_VIEW = "Sign In View";
    public static final String SIGN_OUT_VIEW = "Sign Out";
    public static final String SIGN_UP_DONE = "Sign Up Done";
    public static final String SIGN_UP_COMPLETED = "Sign Up Completed";
    public static final String SIGN_UP_CANCELED = "Sign Up Canceled";
    public static final String SIGN_UP_START = "Sign Up Start";

    public static final String HOME_VIEW = "Home View";
    public static final String HOME_EVENT_UPDATE = "Home Update Click";
    public static final String HOME_EVENT_PREMIUM = "Home Premium Click";
    public static final String HOME_EVENT_HELP = "Home Help Click";
    public static final String HOME_EVENT_MORE_COZI = "Home More Cozi Click";
    public static final String HOME_EVENT_COBRAND = "Home Cobrand Click";
    public static final String HOME_EVENT_MARKETING = "Home Marketing Click";
    public static final String HOME_EVENT_MARKETING_LOCATION = "Location";
    
    public static final String ACCOUNT_ID = "accountId";
    /**
     * Each name is set in trackPage together with the index and scope of the same suffix below.
     */
    private static final String CUSTOM_VAR_NAME_SKU = "SKU";
    private static final String CUSTOM_VAR_NAME_MAN = "MAN";
    private static final String CUSTOM_VAR_NAME_BUILD = "BLD";
    private static final String CUSTOM_VAR_NAME_DEVICE = "DEV";

    /**
     * Distinct slot indexes 1 to 4, so the four custom variables set in trackPage never overwrite
     * each other.
     */
    private static final int CUSTOM_VAR_INDEX_SKU = 1;
    private static final int CUSTOM_VAR_INDEX_MAN = 2;
    private static final int CUSTOM_VAR_INDEX_BUILD = 3;
    private static final int CUSTOM_VAR_INDEX_DEVICE = 4;
    /**
     * Passed unchanged as the scope argument of setCustomVar; the SKU variable uses a different
     * scope from the other three.
     */
    private static final int CUSTOM_VAR_SCOPE_SKU = 2;
    private static final int CUSTOM_VAR_SCOPE_MAN = 1;
    private static final int CUSTOM_VAR_SCOPE_BUILD = 1;
    private static final int CUSTOM_VAR_SCOPE_DEVICE = 1;

    /**
     * Key under which the creation context is sent, with its value always carrying the "from "
     * prefix.
     */
    public static final String PROPERTY_CREATION_CONTEXT = "Context";

    /**
     * Loaded from string resources on the first startTracker call and then kept, even across
     * clearAccountInformation.
     */
    private static String MP_METRICS_API_TOKEN = null;
    /**
     * Last id given to setUniqueId while a Mixpanel client existed; sent as the "mp_name_tag"
     * super property when not null.
     */
    private static String sMPName = null;
    private static String GOOGLE_ANALYTICS_UA_ACCOUNT = null;

    /**
     * Null until startTracker and again after clearAccountInformation; every use checks for null,
     * so events sent meanwhile reach only the Google tracker.
     */
    private static MixpanelAPI sMPMetrics;

    // lists
    public static final String LIST_TODO_ANALYTICS_BASE = "To Do";
    public static final String LIST_SHOPPING_ANALYTICS_BASE = "Shopping";
    /**
     * Patterns whose %1$s is filled with a list base, so "Shopping" gives "Shopping Organize
     * Lists".
     */
    private static final String LIST_ORGANIZE_LISTS_VIEW = "%1$s Organize Lists";
    private static final String LIST_VIEW = "%1$s Main";

    private static final String LIST_EVENT_NEW_LIST = "%1$s New List";
    public static final String LIST_EVENT_HEADER = "Change Header";
    public static final String LIST_EVENT_EMAIL = "Email";
    public static final String LIST_EVENT_DELETE_CHECKED = "Deleted Checked Items";
    public static final String LIST_EVENT_EDIT_ITEM = "Edit Item";
    public static final String LIST_EVENT_CHECK_ALL = "Check All";
    public static final String LIST_EVENT_UNCHECK_ALL = "Uncheck All";
    public static final String LIST_EVENT_SAVE_EDIT_LIST = "Save Edit List";

    public static final String LIST_PROPERTY_CHANGE_LIST_OWNER = "Change List Owner";
    public static final String LIST_PROPERTY_CHANGE_LIST_NAME = "Change List Name";

    public static final String LIST_PROPERTY_ACTION = "Action";
    public static final String LIST_PROPERTY_ACTION_VALUE_MAKE_HEADER = "Make Header";
    public static final String LIST_PROPERTY_ACTION_VALUE_REMOVE_HEADER = "Remove Header";

    // list contexts
    public static final String LIST_CONTEXT_ORGANIZE_MENU = "Organize Menu";
    public static final String LIST_CONTEXT_LIST_VIEW = "List View";
    public static final String LIST_CONTEXT_CLEAN_UP_VIEW = "Clean Up View";
    public static final String LIST_CONTEXT_SUB_NAV = "Sub Nav";
    public static final String LIST_CONTEXT_NO_LIST_EXPERIENCE = "No List Experience";

    // calendar
    public static final String CALENDAR_ANALYTICS_BASE = "Calendar";
    public static final String CALENDAR_MONTH_VIEW = "Cal Month View";
    public static final String CALENDAR_2X2_VIEW = "Cal 2X2 View";
    public static final String CALENDAR_WEEK_VIEW = "Cal Week View";

    // advanced properties for events views / events
    public static final String CALENDAR_EVENT_DELETE = "Cal Delete Appt";
    public static final String CALENDAR_EVENT_SAVE = "Cal Save Appt";
    public static final String CALENDAR_PROPERTY_NEW_APPT = "New Appointment";
    public static final String CALENDAR_PROPERTY_NOTES = "Has Notes";
    public static final String CALENDAR_PROPERTY_RECURRING = "Has Recurring";
    public static final String CALENDAR_PROPERTY_LOCATION = "Has Location";
    public static final String CALENDAR_PROPERTY_REMINDERS = "Reminders";
    public static final String CALENDAR_PROPERTY_REMINDERS_CHANGED = "Reminders Changed";
    public static final String CALENDAR_PROPERTY_HAS_YEAR = "Has Year";

    // birthday events
    public static final String CALENDAR_BDAY_VIEW = "Cal Birthdays View";
    public static final String CALENDAR_EVENT_SAVE_BIRTHDAY = "Cal Save Birthday";
    public static final String CALENDAR_PROPERTY_NEW_BDAY = "New Birthday";

    // notify family events
    public static final String CALENDAR_EVENT_NOTIFY_FAMILY_VIEW = "Cal Notify Pageview";
    public static final String CALENDAR_EVENT_NOTIFY_FAMILY_SHARE = "Cal Notify Share";
    public static final String CALENDAR_PROPERTY_NOTIFY_EDIT_RECIPIENTS = "Edit Recipients";
    public static final String CALENDAR_PROPERTY_NOTIFY_EDIT_MESSAGE = "Edit Message";

    // appointment view events
    public static final String CALENDAR_APPOINTMENT_VIEW = "Cal Appointment View";
    public static final String CALENDAR_EVENT_POPUP_VIEW_APPT = "Cal Month Select Appt From Popup";

    // day event popups
    public static final String CALENDAR_EVENT_DAY_POPUP_VIEW = "Cal Month Popup Day";

    // natural language events
    public static final String CALENDAR_EVENT_NATLANG = "Cal Natural Lang Entry";
    public static final String CALENDAR_EVENT_NATLANG_TIPS = "Cal Natural Lang Tips";
    public static final String CALENDAR_EVENT_SPEECH = "Cal Speech";

    // minical events
    public static final String CALENDAR_EVENT_MINICAL = "Cal Minical";
    public static final String CALENDAR_EVENT_MINICAL_NAV = "Cal Minical Nav";
    public static final String CALENDAR_EVENT_FILTER_ATTENDEE = "Cal Filter Attendee";

    // weekend show/hide
    public static final String CALENDAR_EVENT_MONTH_MAIN_WEEKENDS = "Cal Side By Side Weekend";

    // cal creation context
    public static final String CALENDAR_CONTEXT_MENU = "Menu";
    public static final String CALENDAR_CONTEXT_QUICK_ACTION = "Quick Action";
    public static final String CALENDAR_CONTEXT_VIEW_APPOINTMENT = "View Appointment";
    public static final String CALENDAR_CONTEXT_EDIT_APPOINTMENT = "Edit Appointment";
    public static final String CALENDAR_CONTEXT_NATURAL_LANGUAGE = "Natural Language";

    /**
     * Values meant as the creation context argument, which makeCreationContext prefixes, so "Month
     * View" is sent as "from Month View".
     */
    public static final String CALENDAR_CONTEXT_MONTH_VIEW = "Month View";
    public static final String CALENDAR_CONTEXT_BIRTHDAYS_VIEW = "Birthdays";
    public static final String CALENDAR_CONTEXT_2X2_VIEW = "2x2 View";
    public static final String CALENDAR_CONTEXT_WEEK_VIEW = "Week View";
    public static final String CALENDAR_CONTEXT_DAY_HEADER = "Day Header";
    public static final String CALENDAR_CONTEXT_NOTIFICATION = "Notification";

    // widget events
    public static final String WIDGET_DELETE_EVENT = "Widget Delete";
    public static final String WIDGET_ENABLE_EVENT = "Widget On";

    /**
     * Property key sent with one of the size values below, e.g. names {"Size"} and values {"4x2"}
     * passed to trackEvent.
     */
    public static final String WIDGET_PROPERTY_SIZE = "Size";
    public static final String WIDGET_PROPERTY_SIZE_VALUE_2X3 = "2x3";
    public static final String WIDGET_PROPERTY_SIZE_VALUE_4X2 = "4x2";
    public static final String WIDGET_PROPERTY_SIZE_VALUE_3X3 = "3x3";
    public static final String WIDGET_PROPERTY_SIZE_VALUE_4X4 = "4x4";
    public static final String WIDGET_PROPERTY_TYPE = "Type";

    // Journal entries
    public static final String JOURNAL_VIEW = "Journal View";
    public static final String JOURNAL_EVENT_NEW_STORY = "Journal New Story";
    public static final String JOURNAL_EVENT_EDIT_STORY = "Journal Edit Story";

    // Settings View events
    public static final String SETTINGS_VIEW = "Settings View";
    public static final String SETTINGS_SAVED = "Settings Saved";
    public static final String SETTINGS_SAVED_PROPERTY_TIME_ZONE = "Change Time Zone";
    public static final String SETTINGS_SAVED_PROPERTY_POSTAL_CODE = "Change Postal Code";
    public static final String SETTINGS_SAVED_PROPERTY_MEMBERS_ADDED = "Members Added";
    public static final String SETTINGS_EVENT_TIME_ZONE_LEARN_MORE = "Time Zone Learn More Click";

    // creation contexts
    private static final String CREATION_CONTEXT_PREFIX = "from ";
    public static final String CREATION_CONTEXT_MENU = "Main Menu";
    public static final String CREATION_CONTEXT_WIDGET = "Widget";
    public static final String CREATION_CONTEXT_ADD_BUTTON = "Add Button";
    public static final String CREATION_CONTEXT_SETTINGS = "Settings";
    public static final String CREATION_CONTEXT_ADD_TO_COZI = "Add to Cozi";
    public static final String CREATION_CONTEXT_STRIP_AD = "Strip Ad";
    public static final String CREATION_CONTEXT_BANNER_AD = "Banner Ad";
    public static final String CREATION_CONTEXT_AREA_NAV = "Area Nav";

    // On-device notification events
    public static final String DEVICE_NOTIFICATIONS_VIEW = "ODN View";
    public static final String DEVICE_NOTIFICATIONS_SAVED = "ODN Saved";
    public static final String DEVICE_NOTIFICATIONS_PROMPT = "ODN Prompt";
    public static final String DEVICE_NOTIFICATIONS_PROPERTY_CHANGE_MEMBER = "ODN Change Member";
    public static final String DEVICE_NOTIFICATIONS_PROPERTY_ENABLED = "ODN Enabled";
    public static final String DEVICE_NOTIFICATIONS_PROPERTY_ALERT_TYPE = "Alert Type";
    public static final String DEVICE_NOTIFICATIONS_VALUE_NO_CHANGE = "No Change";
    public static final String DEVICE_NOTIFICATIONS_VALUE_ON = "On";
    public static final String DEVICE_NOTIFICATIONS_VALUE_OFF = "Off";

    // On-device notification contexts
    public static final String DEVICE_NOTIFICATIONS_CONTEXT_LAUNCH_PROMPT = "Launch ODN Prompt";
    public static final String DEVICE_NOTIFICATIONS_CONTEXT_REMINDER_PROMPT = "Reminder ODN Prompt";

    // Premium
    public static final String PREMIUM_EVENT_MONTH_VIEW_TIP = "Premium Month View Tip";
    public static final String PREMIUM_EVENT_FREE_MONTH_VIEW_TIP = "Free Month View Tip";

    public static final String PREMIUM_EVENT_MULTIPLE_REMINDERS_UPSELL_VIEW = "Premium Reminders Upsell view";
    public static final String PREMIUM_EVENT_BIRTHDAYS_TIP = "Premium Birthdays Tip";
    public static final String PREMIUM_EVENT_FREE_BIRTHDAYS_TIP = "Free Birthdays Tip";

    public static final String PREMIUM_EVENT_BIRTHDAYS_TIP_UPSELL = "Premium Birthdays Upsell View";
    public static final String PREMIUM_EVENT_MONTH_VIEW_TIP_UPSELL = "Premium Monthview Upsell View";
    public static final String PREMIUM_EVENT_AD_FREE_UPSELL = "Premium Ad-Free Upsell View";
    public static final String PREMIUM_EVENT_SUBSCRIBE_BUTTON = "Premium Subscribe Button";
    public static final String PREMIUM_EVENT_NOT_NOW_BUTTON = "Premium Subscribe Not Now Button";
    public static final String PREMIUM_EVENT_SUCCESS_NOTIF = "Premium Subscribe Success Notification";
    public static final String PREMIUM_EVENT_FAILURE_NOTIF = "Premium Subscribe Failure Notification";
    public static final String PREMIUM_PROPERTY_TIP_NUMBER = "Tip Number";
    public static final String PREMIUM_CONTEXT_MULTIPLE_REMINDERS = "Multiple Reminders";
    public static final String PREMIUM_CONTEXT_CLOSE_AD = "Close Ad";

    // Global event property names
    public static final String PROPERTY_ORIENTATION = "Orientation";

    // event property values
    public static final String ORIENTATION_VALUE_PORTRAIT = "Portrait";
    /**
     * Chosen in trackEventWithOrientationAndContext: only rotation 0 reports Portrait, any other
     * rotation reports Landscape.
     */
    public static final String ORIENTATION_VALUE_LANDSCAPE = "Landscape";

    /**
     * returns the view path for the list view. pass in analytics base from
     * "LIST_"-prefixed constants
     */
    public static String getListViewToken(String listType) {
        // With LIST_TODO_ANALYTICS_BASE this returns "To Do Main".
        return String.format(LIST_VIEW, listType);
    }

    /**
     * returns the token for creating a new list for the given list type. pass
     * in analytics base from "LIST_"-prefixed constants
     */
    public static String getListNew(String listType) {
        // With LIST_SHOPPING_ANALYTICS_BASE this returns "Shopping New List".
        return String.format(LIST_EVENT_NEW_LIST, listType);
    }

    /**
     * returns the token for looking at the organization menu for a list type.
     * pass in analytics base from "LIST_"-prefixed constants
     */
    public static String getListOrganizeLists(String listType) {
        return String.format(LIST_ORGANIZE_LISTS_VIEW, listType);
    }

    /**
	 * @param context
	 * @return the started Analytics tracker
	 */
	public static GoogleAnalyticsTracker startTracker(final Context context) {
        
		// The codes are read once and cached, so later calls reuse them whatever context they
		// pass.
		if (GOOGLE_ANALYTICS_UA_ACCOUNT == null){
        	GOOGLE_ANALYTICS_UA_ACCOUNT = context.getString(R.string.analytics_ua_code);
        }
		
        if (MP_METRICS_API_TOKEN == null) {
            MP_METRICS_API_TOKEN = context.getString(R.string.mixpanel_api_token);
        }
        
        // The Google tracker comes from the library's shared instance and is started on every call
        // with the cached account code.
        final GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();

        tracker.start(GOOGLE_ANALYTICS_UA_ACCOUNT, context);

        // Only the first call after start-up or after clearAccountInformation creates a client;
        // later calls keep the existing one.
        if (sMPMetrics == null) {
            sMPMetrics = MixpanelAPI.getInstance(context, MP_METRICS_API_TOKEN);
        }

        // Must follow client creation, because setAnalyticsProperties and the setUniqueId it calls
        // do nothing for Mixpanel while the client is null.
        setAnalyticsProperties(context);
        return tracker;
    }

    /**
     * With no client the call is ignored and sMPName keeps its old value.
     */
    public static void setUniqueId(String uniqueId) {
        if (sMPMetrics != null) {
            sMPName = uniqueId;
            sMPMetrics.identify(uniqueId);
        }
    }

    private static String getDeviceType(final Context context) {
        // parseBoolean yields true only for the text "true" in any case, so any other resource
        // value reports a phone.
        final boolean isTablet = Boolean.parseBoolean(context.getString(R.string.is_tablet));
        return (isTablet) ? "Android Tablet" : "Android Phone";
    }

    private static String getCarrierName(final Context context) {
        final TelephonyManager tMan = (TelephonyManager) context.getSystemService(
                Context.TELEPHONY_SERVICE);
        String carrier;

        // A null or empty operator name is reported as "None", so the carrier property always has
        // text.
        carrier = tMan.getNetworkOperatorName();
        if (StringUtils.isNullOrEmpty(carrier)) {
            carrier = "None";
        }
        return carrier;
    }

    /**
     * Called when clearing account information
     */
    public static void clearAccountInformation() {
        // Order matters: pending Mixpanel events are flushed first, then setUniqueId runs while
        // the client still exists so identify gets null and sMPName is cleared, and only then is
        // the client dropped.
        stopTracker();
        setUniqueId(null);
        sMPMetrics = null;
        sMPName = null;
    }

    /**
     * Builds the super properties sent with every later Mixpanel event: account values only when a
     * household exists, build and device values always.
     */
    public static void setAnalyticsProperties(Context context) {
        // Set information about the current user
        JSONObject jsonObject = new JSONObject();

        // Set unique user information if a household exists
        HouseholdProvider householdProvider = HouseholdProvider.getInstance(context);
        Household household = householdProvider.getHousehold();
        if (household != null) {
            // Runs before the "mp_name_tag" check below, so that tag carries this household id
            // while a client exists.
            setUniqueId(household.getId());
            try {
                jsonObject.put("Account ID", household.getId());
                jsonObject.put("Family Size", household.getMembers(false).size());
                // True when either of the two premium flags is set.
                jsonObject.put("Premium", (household.isCoziGold() || household.isMlfoPlus()));
                jsonObject.put("Account Cobrand", household.getCobrand(context));
            } catch (JSONException jsonException) {
                // Just ignore
            }
        }

        // A separate try block, so a JSONException among the household keys does not drop the
        // device keys; within one block a failing put skips the keys after it.
        try {
            jsonObject.put("SKU", ConfigProvider.getAnalyticsSku(context));
            // Sent as text; if the package lookup failed this is "-1".
            jsonObject.put("Build", String.valueOf(getBuildNumber(context)));
            jsonObject.put("Device", getDeviceType(context));
            jsonObject.put("carrier", getCarrierName(context));
            jsonObject.put("model", android.os.Build.MODEL);
            jsonObject.put("version", android.os.Build.VERSION.RELEASE);
            jsonObject.put("Platform", "Android");
            // Left out until some id has been set.
            if (sMPName != null) {
                jsonObject.put("mp_name_tag", sMPName);
            }
        } catch (JSONException jsonException) {
            // Just ignore
        }

        // Register these properties
        if (sMPMetrics != null) {
            // Clearing first replaces the whole set, so account keys from an earlier household do
            // not linger once no household is present.
            sMPMetrics.clearSuperProperties();
            sMPMetrics.registerSuperProperties(jsonObject);
        }
    }

    /**
     * Only flushes queued Mixpanel events; the Google tracker is left as it is.
     */
    public static void stopTracker() {
        if (sMPMetrics != null) {
            sMPMetrics.flush();
        }
    }

    /**
     * A null manufacturer is passed on as null rather than lowercased.
     */
    private static String getManufacturerLowerCase() {
        String man = android.os.Build.MANUFACTURER;
        if (man != null) {
            man = man.toLowerCase();
        }
        return man;
    }

    /**
     * Unlike getDeviceType, the device label here comes from the activity's screen check, and
     * falls back to a generic label when the context is not a CoziBaseActivity.
     */
    private static void trackPage(final Context context, GoogleAnalyticsTracker tracker, String path) {
        String device = "Android Phone or Tablet";
        if (context instanceof CoziBaseActivity) {
            CoziBaseActivity activity = (CoziBaseActivity) context;

            device = "Android Phone";
            if (activity.isLargeScreenDevice()) {
                device = "Android Tablet";
            }
        }

        // Set tracker attributes
        if (tracker != null) {

            // The four custom variables are set before the page view so they apply to it.
            tracker.setCustomVar(CUSTOM_VAR_INDEX_SKU, CUSTOM_VAR_NAME_SKU,
                    ConfigProvider.getAnalyticsSku(context), CUSTOM_VAR_SCOPE_SKU);

            tracker.setCustomVar(CUSTOM_VAR_INDEX_MAN, CUSTOM_VAR_NAME_MAN,
                    getManufacturerLowerCase(), CUSTOM_VAR_SCOPE_MAN);

            tracker.setCustomVar(CUSTOM_VAR_INDEX_BUILD, CUSTOM_VAR_NAME_BUILD,
                    String.valueOf(getBuildNumber(context)), CUSTOM_VAR_SCOPE_BUILD);

            // After this the page view is recorded and dispatched at once, so each event is sent
            // immediately rather than batched.
            tracker.setCustomVar(CUSTOM_VAR_INDEX_DEVICE, CUSTOM_VAR_NAME_DEVICE,
                    device, CUSTOM_VAR_SCOPE_DEVICE);

            // Track a page view
            tracker.trackPageView(path);

            // Dispatch everything.
            tracker.dispatch();
        }
    }

    /**
     * Use this for events that need extra properties attached
     *
     * @param context
     * @param action      the name of the action that you want to track.  Generally of the form Object Verb.
     * @param propertyNames
     * @param propertyValues
     */
    public static void trackEvent(final Context context, String action, String[] propertyNames, String[] propertyValues) {
        // The action is logged before any sending, even when neither back end is ready.
        LogUtils.logActivity(context, ACTIVITY_LOG_TAG, action);

        // Create properties object
        JSONObject jsonObj = new JSONObject();

        // Add event-specific properties
        if (propertyNames != null && propertyValues != null) {
            try {
                // Mismatched arrays are cut to the shorter length: two names and one value send
                // only the first pair.
                int numProps = Math.min(propertyNames.length, propertyValues.length);
                for (int ii = 0; ii < numProps; ii++) {
                    // A repeated name keeps its last value; a JSONException, such as from a null
                    // name, stops the loop and sends only the pairs added so far.
                    jsonObj.put(propertyNames[ii], propertyValues[ii]);
                }
            } catch (JSONException e) {
                // Just ignore
            }
        }
        // Without a client, after clearAccountInformation or before startTracker, the Mixpanel
        // send is skipped but the Google page view below still happens.
        if (sMPMetrics != null) {
            sMPMetrics.track(action, jsonObj);
        }

        // Each space becomes an underscore after a leading slash, so "Cal Save Appt" becomes
        // "/Cal_Save_Appt"; the action must be non-null for replaceAll.
        final String googlePageView = "/" + action.replaceAll(" ", "_");
        final GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
        trackPage(context, tracker, googlePageView);
    }

    /**
	 * Use this for events that do not require additional properties
	 *
	 * @param context
	 * @param action
	 *            the name of the action that you want to track. Generally of the
	 *            form Object Verb.
	 */
    public static void trackEvent(final Context context, String action) {
        // Null arrays skip the property loop, so Mixpanel gets the action with an empty property
        // object.
        trackEvent(context, action, null, null);
    }

    /**
     * Creates a string of the form "from x".
     */
    public static String makeCreationContext(String contextString) {
        // Plain concatenation, so null gives "from null".
        return CREATION_CONTEXT_PREFIX + contextString;
    }

    /**
     * Same as trackEvent, but also sets creation context
     */
    public static void trackEventWithCreationContext(Context context, String event, String creationContext) {
        // A null or empty context sends the bare event with no Context property instead of "from "
        // alone.
        if (StringUtils.isNullOrEmpty(creationContext)) {
            trackEvent(context, event);
        } else {
            trackEvent(context, event, new String[]{PROPERTY_CREATION_CONTEXT},
                    new String[]{makeCreationContext(creationContext)});
        }
    }
   /**
    * Same as trackEvent, but also sets screen orientation and creation context.
    */
    public static void trackEventWithOrientationAndContext(Context context, String event, String creationContext) {
        // Unlike trackEventWithCreationContext there is no empty check, so a null creation context
        // is sent as "from null".
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        int orientation =  wm.getDefaultDisplay().getOrientation();
        String[] propertyNames = new String[] {PROPERTY_CREATION_CONTEXT, PROPERTY_ORIENTATION};
        String[] propertyValues = new String[] {
                makeCreationContext(creationContext),
                (orientation == Surface.ROTATION_0) ? ORIENTATION_VALUE_PORTRAIT : ORIENTATION_VALUE_LANDSCAPE};

        trackEvent(context, event, propertyNames, propertyValues);
    }

    /**
     * -1 marks the value as not yet loaded; a failed lookup leaves it at -1, so the next call
     * retries.
     */
    private static int BUILD_NUMBER = -1;

    private static int getBuildNumber(Context context) {
        if (BUILD_NUMBER < 0) {
            try {
                // Looks up the fixed package name, not the one the context reports.
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(
                        "com.cyrazo.androidfree", 0);
                BUILD_NUMBER = pInfo.versionCode;
            } catch (Exception ex) {
                // The failure is only logged; the caller still gets -1.
                LogUtils.e(context, "activity", "problem retrieving package info", ex);
            }
        }
        return BUILD_NUMBER;
    }
}
