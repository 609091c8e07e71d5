/*
 * Sends the app's usage analytics to two backends, Mixpanel and Google Analytics, and holds the
 * event and property name strings that callers pass in. startTracker must run first. It reads the
 * account code and token from string resources, starts the shared Google Analytics tracker,
 * creates the Mixpanel instance once and registers the super properties. trackEvent then sends
 * each event to Mixpanel as a named event with a property map, and to Google Analytics as a page
 * view whose path comes from the event name, with custom variables set before it. All state is
 * static and shared by every caller; clearAccountInformation flushes and drops the Mixpanel
 * instance, so the next startTracker creates a new one.
 */
package com.cyrazo.androidsony.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Surface;
import android.view.WindowManager;

import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.activity.CoziBaseActivity;
import com.cyrazo.androidsony.data.ConfigProvider;
import com.cyrazo.androidsony.data.HouseholdProvider;
import com.cyrazo.androidsony.model.Household;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsUtils {

    /**
     * Google Analytics custom variable slots 1 to 4, each paired with a name and scope constant
     * below; trackPage sets all four before every page view, with the SKU passed scope 2 and the
     * other three scope 1.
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
     * Shared Mixpanel instance, null until startTracker creates it and again after
     * clearAccountInformation; every Mixpanel call in this class is skipped while it is null.
     */
    private static MixpanelAPI sMPMetrics;
    /**
     * The token and the account code are read from string resources only the first time
     * startTracker sees them null, then reused; clearAccountInformation does not reset them.
     */
    private static String MP_METRICS_API_TOKEN = null;
    /**
     * Last id given to setUniqueId while the Mixpanel instance existed; setAnalyticsProperties
     * sends it as the "mp_name_tag" super property when it is non-null.
     */
    private static String sMPName = null;
    private static String GOOGLE_ANALYTICS_UA_ACCOUNT = null;

    /**
     * The build number of this application, once it's been retrieved from the package manager
     */
    private static int BUILD_NUMBER = -1;

    /**
     * Log tag used for analytics activity logging
     */
    public static final String ACTIVITY_LOG_TAG = "CoziActivity";

    // general Analytics events and properties
    public static final String PROPERTY_CREATION_CONTEXT = "Context";
    public static final String PROPERTY_ORIENTATION = "Orientation";
    public static final String SIGN_UP_START = "Sign Up Start";
    public static final String SIGN_UP_CANCELED = "Sign Up Canceled";
    public static final String SIGN_UP_COMPLETED = "Sign Up Completed";
    public static final String SIGN_UP_DONE = "Sign Up Done";
    public static final String SIGN_OUT_VIEW = "Sign Out";
    public static final String SIGN_IN_VIEW = "Sign In View";
    public static final String CALENDAR_PROPERTY_NEW_APPT = "New Appointment";
    public static final String CALENDAR_PROPERTY_NEW_BDAY = "New Birthday";
    public static final String CALENDAR_CONTEXT_DAY_HEADER = "Day Header";
    public static final String CALENDAR_CONTEXT_WEEK_VIEW = "Week View";
    public static final String CALENDAR_CONTEXT_MONTH_VIEW = "Month View";
    public static final String CALENDAR_CONTEXT_2X2_VIEW = "2x2 View";
    public static final String CALENDAR_CONTEXT_BIRTHDAYS_VIEW = "Birthdays";
    public static final String CALENDAR_CONTEXT_NATURAL_LANGUAGE = "Natural Language";
    public static final String CALENDAR_CONTEXT_MENU = "Menu";
    public static final String CALENDAR_CONTEXT_VIEW_APPOINTMENT = "View Appointment";
    public static final String CALENDAR_CONTEXT_EDIT_APPOINTMENT = "Edit Appointment";
    public static final String CALENDAR_CONTEXT_QUICK_ACTION = "Quick Action";
    public static final String CALENDAR_CONTEXT_NOTIFICATION = "Notification";
    public static final String CALENDAR_PROPERTY_RECURRING = "Has Recurring";
    public static final String CALENDAR_PROPERTY_LOCATION = "Has Location";
    public static final String CALENDAR_PROPERTY_NOTES = "Has Notes";
    public static final String CALENDAR_PROPERTY_REMINDERS = "Reminders";
    public static final String CALENDAR_PROPERTY_REMINDERS_CHANGED = "Reminders Changed";
    public static final String CALENDAR_PROPERTY_HAS_YEAR ="Has Year";
    public static final String CALENDAR_ANALYTICS_BASE = "Calendar";
    public static final String CALENDAR_BDAY_VIEW = "Cal Birthdays View";
    public static final String CALENDAR_APPOINTMENT_VIEW = "Cal Appointment View";
    public static final String CALENDAR_MONTH_VIEW = "Cal Month View";
    public static final String CALENDAR_WEEK_VIEW = "Cal Week View";
    public static final String CALENDAR_2X2_VIEW = "Cal 2X2 View";
    public static final String CALENDAR_EVENT_NATLANG = "Cal Natural Lang Entry";
    public static final String CALENDAR_EVENT_NATLANG_TIPS = "Cal Natural Lang Tips";
    public static final String CALENDAR_EVENT_MINICAL = "Cal Minical";
    public static final String CALENDAR_EVENT_MINICAL_NAV = "Cal Minical Nav";
    public static final String CALENDAR_EVENT_SAVE = "Cal Save Appt";
    public static final String CALENDAR_EVENT_SAVE_BIRTHDAY = "Cal Save Birthday";
    public static final String CALENDAR_EVENT_DELETE = "Cal Delete Appt";
    public static final String CALENDAR_EVENT_SPEECH = "Cal Speech";
    public static final String CALENDAR_EVENT_POPUP_VIEW_APPT =
            "Cal Month Select Appt From Popup";
    public static final String CALENDAR_EVENT_MONTH_MAIN_WEEKENDS =
            "Cal Side By Side Weekend";
    public static final String CALENDAR_EVENT_DAY_POPUP_VIEW =
            "Cal Month Popup Day";
    public static final String CALENDAR_EVENT_FILTER_ATTENDEE =
            "Cal Filter Attendee";
    public static final String CALENDAR_EVENT_NOTIFY_FAMILY_VIEW = "Cal Notify Pageview";
    public static final String CALENDAR_EVENT_NOTIFY_FAMILY_SHARE =
            "Cal Notify Share";

    public static final String CALENDAR_PROPERTY_NOTIFY_EDIT_RECIPIENTS = "Edit Recipients";
    public static final String CALENDAR_PROPERTY_NOTIFY_EDIT_MESSAGE = "Edit Message";

    // account
    public static final String ACCOUNT_ID = "accountId";


    public static final String SETTINGS_VIEW = "Settings View";
    public static final String SETTINGS_SAVED = "Settings Saved";
    public static final String SETTINGS_SAVED_PROPERTY_MEMBERS_ADDED = "Members Added";
    public static final String SETTINGS_SAVED_PROPERTY_POSTAL_CODE = "Change Postal Code";
    public static final String SETTINGS_SAVED_PROPERTY_TIME_ZONE = "Change Time Zone";
    public static final String SETTINGS_EVENT_TIME_ZONE_LEARN_MORE = "Time Zone Learn More Click";

    // lists
    public static final String LIST_SHOPPING_ANALYTICS_BASE = "Shopping";
    public static final String LIST_TODO_ANALYTICS_BASE = "To Do";
    public static final String LIST_CONTEXT_LIST_VIEW = "List View";
    public static final String LIST_CONTEXT_CLEAN_UP_VIEW = "Clean Up View";
    public static final String LIST_CONTEXT_NO_LIST_EXPERIENCE = "No List Experience";
    public static final String LIST_CONTEXT_ORGANIZE_MENU = "Organize Menu";
    public static final String LIST_CONTEXT_SUB_NAV = "Sub Nav";
    /**
     * Format template whose %1$s takes the list name, so getListViewToken("Shopping") returns
     * "Shopping Main".
     */
    private static final String LIST_VIEW = "%1$s Main";
    public static final String LIST_EVENT_EDIT_ITEM = "Edit Item";
    public static final String LIST_EVENT_SAVE_EDIT_LIST = "Save Edit List";
    public static final String LIST_EVENT_EMAIL = "Email";
    public static final String LIST_EVENT_CHECK_ALL = "Check All";
    public static final String LIST_EVENT_UNCHECK_ALL = "Uncheck All";
    public static final String LIST_EVENT_DELETE_CHECKED = "Deleted Checked Items";
    public static final String LIST_EVENT_HEADER = "Change Header";
    public static final String LIST_PROPERTY_CHANGE_LIST_NAME = "Change List Name";
    public static final String LIST_PROPERTY_CHANGE_LIST_OWNER = "Change List Owner";
    public static final String LIST_PROPERTY_ACTION = "Action";
    public static final String LIST_PROPERTY_ACTION_VALUE_MAKE_HEADER = "Make Header";
    public static final String LIST_PROPERTY_ACTION_VALUE_REMOVE_HEADER= "Remove Header";
    /**
     * Filled the same way: "To Do" gives "To Do New List" here and "To Do Organize Lists" in the
     * next template.
     */
    private static final String LIST_EVENT_NEW_LIST = "%1$s New List";
    private static final String LIST_ORGANIZE_LISTS_VIEW = "%1$s Organize Lists";

    // journal
    public static final String JOURNAL_VIEW = "Journal View";
    public static final String JOURNAL_EVENT_NEW_STORY = "Journal New Story";
    public static final String JOURNAL_EVENT_EDIT_STORY = "Journal Edit Story";


    /**
     * Home page
     */
    public static final String HOME_VIEW = "Home View";
    public static final String HOME_EVENT_MORE_COZI = "Home More Cozi Click";
    public static final String HOME_EVENT_COBRAND = "Home Cobrand Click";
    public static final String HOME_EVENT_HELP = "Home Help Click";
    public static final String HOME_EVENT_MARKETING = "Home Marketing Click";
    public static final String HOME_EVENT_MARKETING_LOCATION = "Location";
    public static final String HOME_EVENT_UPDATE = "Home Update Click";
    public static final String HOME_EVENT_PREMIUM = "Home Premium Click";

    /**
     * device notifications
     */
    public static final String DEVICE_NOTIFICATIONS_VIEW = "ODN View";
    public static final String DEVICE_NOTIFICATIONS_CONTEXT_REMINDER_PROMPT = "Reminder ODN Prompt";
    public static final String DEVICE_NOTIFICATIONS_CONTEXT_LAUNCH_PROMPT = "Launch ODN Prompt";
    public static final String DEVICE_NOTIFICATIONS_SAVED = "ODN Saved";
    public static final String DEVICE_NOTIFICATIONS_PROPERTY_CHANGE_MEMBER = "ODN Change Member";
    public static final String DEVICE_NOTIFICATIONS_PROPERTY_ENABLED = "ODN Enabled";
    public static final String DEVICE_NOTIFICATIONS_PROPERTY_ALERT_TYPE = "Alert Type";
    public static final String DEVICE_NOTIFICATIONS_VALUE_ON = "On";
    public static final String DEVICE_NOTIFICATIONS_VALUE_OFF = "Off";
    public static final String DEVICE_NOTIFICATIONS_VALUE_NO_CHANGE = "No Change";

    /**
     * Notification NAG prompt
     */
    public static final String DEVICE_NOTIFICATIONS_PROMPT = "ODN Prompt";

    /**
     * Orientation value for Portrait view
     */
    public static final String ORIENTATION_VALUE_PORTRAIT = "Portrait";

    /**
     * Orientation value for Landscape view
     */
    public static final String ORIENTATION_VALUE_LANDSCAPE = "Landscape";

    /**
     * A strip ad as a creation context property value
     */
    public static final String CREATION_CONTEXT_STRIP_AD = "Strip Ad";

    /**
     * A banner as a creation context property value
     */
    public static final String CREATION_CONTEXT_BANNER_AD = "Banner Ad";

    /**
     * Main Menu as a creation context property value
     */
    public static final String CREATION_CONTEXT_MENU = "Main Menu";

    /**
     * Area nav as a creation context property value
     */
    public static final String CREATION_CONTEXT_AREA_NAV = "Area Nav";

    /**
     * Clicked in the settings page as a creation context property value
     */
    public static final String CREATION_CONTEXT_SETTINGS = "Settings";

    /**
     * A widget as a creation context property value
     */
    public static final String CREATION_CONTEXT_WIDGET = "Widget";

    /**
     * add buttons as a creation context property value
     */
    public static final String CREATION_CONTEXT_ADD_BUTTON = "Add Button";

    /**
     * add to cozi link as a creation context property value
     */
    public static final String CREATION_CONTEXT_ADD_TO_COZI = "Add to Cozi";

    /**
     * Widget properties and events
     */
    public static final String WIDGET_PROPERTY_TYPE = "Type";
    public static final String WIDGET_PROPERTY_SIZE = "Size";
    public static final String WIDGET_PROPERTY_SIZE_VALUE_2X3 = "2x3";
    public static final String WIDGET_PROPERTY_SIZE_VALUE_3X3 = "3x3";
    public static final String WIDGET_PROPERTY_SIZE_VALUE_4X2 = "4x2";
    public static final String WIDGET_PROPERTY_SIZE_VALUE_4X4 = "4x4";
    public static final String WIDGET_ENABLE_EVENT = "Widget On";
    public static final String WIDGET_DELETE_EVENT = "Widget Delete";

    /**
     * Premium
     */
    public static final String PREMIUM_CONTEXT_CLOSE_AD = "Close Ad";
    public static final String PREMIUM_EVENT_SUBSCRIBE_BUTTON = "Premium Subscribe Button";
    public static final String PREMIUM_EVENT_NOT_NOW_BUTTON = "Premium Subscribe Not Now Button";
    public static final String PREMIUM_EVENT_SUCCESS_NOTIF = "Premium Subscribe Success Notification";
    public static final String PREMIUM_EVENT_FAILURE_NOTIF = "Premium Subscribe Failure Notification";
    public static final String PREMIUM_EVENT_MONTH_VIEW_TIP = "Premium Month View Tip";
    public static final String PREMIUM_EVENT_MONTH_VIEW_TIP_UPSELL = "Premium Monthview Upsell View";
    public static final String PREMIUM_EVENT_BIRTHDAYS_TIP = "Premium Birthdays Tip";
    public static final String PREMIUM_EVENT_BIRTHDAYS_TIP_UPSELL = "Premium Birthdays Upsell View";
    public static final String PREMIUM_EVENT_FREE_MONTH_VIEW_TIP = "Free Month View Tip";
    public static final String PREMIUM_EVENT_FREE_BIRTHDAYS_TIP = "Free Birthdays Tip";
    public static final String PREMIUM_EVENT_AD_FREE_UPSELL = "Premium Ad-Free Upsell View";
    public static final String PREMIUM_CONTEXT_MULTIPLE_REMINDERS = "Multiple Reminders";
    public static final String PREMIUM_EVENT_MULTIPLE_REMINDERS_UPSELL_VIEW = "Premium Reminders Upsell view";

    public static final String PREMIUM_PROPERTY_TIP_NUMBER = "Tip Number";

    /**
     * String.format renders a null name as "null", so a null argument yields "null Main" rather
     * than an exception.
     */
    public static String getListViewToken(String listNameForEvent) {
        return String.format(LIST_VIEW, listNameForEvent);
    }

    public static String getListNew(String listNameForEvent) {
        return String.format(LIST_EVENT_NEW_LIST, listNameForEvent);
    }

    public static String getListOrganizeLists(String listNameForEvent) {
        return String.format(LIST_ORGANIZE_LISTS_VIEW, listNameForEvent);
    }

    /**
     * Can be called repeatedly. The Google Analytics tracker is the library's singleton and is
     * restarted on each call, while the Mixpanel instance is created only once and then reused.
     * Returns that same singleton tracker, which trackEvent also fetches.
     */
    public static GoogleAnalyticsTracker startTracker(Context context) {
        if (GOOGLE_ANALYTICS_UA_ACCOUNT == null) {
            GOOGLE_ANALYTICS_UA_ACCOUNT = context.getString(R.string.analytics_ua_code);
        }

        if (MP_METRICS_API_TOKEN == null) {
            MP_METRICS_API_TOKEN = context.getString(R.string.mixpanel_api_token);
        }

        final GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
        // Starts the tracker with the cached account code on every call, including calls after
        // clearAccountInformation.
        tracker.start(GOOGLE_ANALYTICS_UA_ACCOUNT, context);

        if (sMPMetrics == null) {
            sMPMetrics = MixpanelAPI.getInstance(context, MP_METRICS_API_TOKEN);
        }

        // Must come after the Mixpanel instance is created, because setAnalyticsProperties
        // registers super properties and calls setUniqueId only when sMPMetrics is non-null.
        setAnalyticsProperties(context);

        return tracker;
    }

    /**
     * The id is recorded and sent only when the Mixpanel instance exists; before startTracker or
     * after clearAccountInformation the call is ignored and sMPName keeps its old value.
     */
    public static void setUniqueId(String uniqueUserId) {
        if (sMPMetrics != null) {
            sMPName = uniqueUserId;
            sMPMetrics.identify(uniqueUserId);
        }
    }

    /**
     * Boolean.parseBoolean returns true only for "true" in any case, so any other resource text
     * reports a phone. This reads a resource, while trackPage asks the activity, so the two labels
     * can be worked out differently.
     */
    private static String getDeviceType(Context context) {

        boolean isTablet = Boolean.parseBoolean(context.getString(R.string.is_tablet));

        return isTablet ? "Android Tablet" : "Android Phone";

    }

    /**
     * Falls back to "None" when the network operator name is null or empty, so the carrier super
     * property is never empty.
     */
    private static String getCarrierName(Context context) {

        String carrierName = "None";
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        carrierName = tm.getNetworkOperatorName();
        if (StringUtils.isNullOrEmpty(carrierName)) {
            carrierName = "None";
        }
        return carrierName;

    }

    /**
     * Order matters: stopTracker and setUniqueId act only while sMPMetrics is non-null, so they
     * must run before the instance is dropped. The pending events are flushed and identify
     * receives null, and then the instance and the name are cleared.
     */
    public static void clearAccountInformation() {

        stopTracker();
        setUniqueId(null);

        sMPMetrics = null;
        sMPName = null;

    }

    /**
     * Builds one JSON object of super properties, with account keys only when a household is
     * loaded and device keys always. It then replaces every existing super property, so values
     * left from a previous account do not carry over.
     */
    public static void setAnalyticsProperties(Context context) {

        JSONObject sp = new JSONObject();

        Household h = HouseholdProvider.getInstance(context).getHousehold();
        if (h != null) {
            // Runs before the device block below so that sMPName already holds this household's id
            // when "mp_name_tag" is added.
            setUniqueId(h.getId());
            // Has its own try block, so a JSONException here stops only the remaining account
            // keys, and the device keys below are still added.
            try {
                sp.put("Account ID", h.getId());
                // Counts the members returned by getMembers(false), so Family Size follows
                // whatever that flag selects.
                sp.put("Family Size", h.getMembers(false).size());
                // True when either of the two household checks holds, false only when both fail.
                sp.put("Premium", h.isCoziGold() || h.isMlfoPlus() ? true : false);
                sp.put("Account Cobrand", h.getCobrand(context));
            } catch (JSONException e) {
                // no op
            }

        }

        try {
            sp.put("SKU", ConfigProvider.getAnalyticsSku(context));
            // Sent as a string; it reads "-1" when getBuildNumber could not load the package info.
            sp.put("Build", String.valueOf(getBuildNumber(context)));
            sp.put("Device", getDeviceType(context));
            // Uses getCarrierName, so a device with no operator name reports "None".
            sp.put("carrier", getCarrierName(context));
            sp.put("model", Build.MODEL);
            sp.put("version", Build.VERSION.RELEASE);
            sp.put("Platform", "Android");
            if (sMPName != null) {
                sp.put("mp_name_tag", sMPName);
            }
        } catch( JSONException e) {

        }

        // Clearing first means a key that this call does not set, such as the account keys when no
        // household is loaded, is removed and not kept from an earlier call.
        if (sMPMetrics != null) {
            sMPMetrics.clearSuperProperties();
            sMPMetrics.registerSuperProperties(sp);
        }

    }

    /**
     * Only flushes the queued Mixpanel events; the Google Analytics tracker is not stopped here
     * and keeps its started state.
     */
    public static void stopTracker() {
        if (sMPMetrics != null) {
            sMPMetrics.flush();
        }
    }

    /**
     * A null manufacturer is passed through unchanged, so the MAN custom variable can receive
     * null.
     */
    private static String getManufacturerLowerCase() {
        String manufacturer = Build.MANUFACTURER;

        if (manufacturer != null) {
            manufacturer = manufacturer.toLowerCase();
        }
        return manufacturer;
    }

    /**
     * Helper method to set the custom vars and track a page view
     *
     * @param context          the context
     * @param tracker          the analytics tracker
     * @param pageUri          the page URI to track
     */
    private static void trackPage(final Context context, final GoogleAnalyticsTracker tracker, final String pageUri) {
        // determine the type of device just for simplicity in analytics reporting
        String device;
        // An activity picks the label through isLargeScreenDevice; any other context, such as a
        // service or the application, gets the combined label because the screen size isn't
        // checked.
        if (context instanceof CoziBaseActivity) {
            final CoziBaseActivity activity = (CoziBaseActivity) context;

            device = activity.isLargeScreenDevice() ? "Android Tablet" : "Android Phone";
        } else {
            device = "Android Phone or Tablet";
        }

        // With a null tracker no custom variables are set and no page view is sent, though the
        // device label above has already been computed.
        if (tracker != null) {

            // add the custom vars
            tracker.setCustomVar(
                    CUSTOM_VAR_INDEX_SKU,
                    CUSTOM_VAR_NAME_SKU,
                    ConfigProvider.getAnalyticsSku(context),
                    CUSTOM_VAR_SCOPE_SKU);

            tracker.setCustomVar(
                    CUSTOM_VAR_INDEX_MAN,
                    CUSTOM_VAR_NAME_MAN,
                    getManufacturerLowerCase(),
                    CUSTOM_VAR_SCOPE_MAN);

            tracker.setCustomVar(
                    CUSTOM_VAR_INDEX_BUILD,
                    CUSTOM_VAR_NAME_BUILD,
                    String.valueOf(getBuildNumber(context)),
                    CUSTOM_VAR_SCOPE_BUILD);

            tracker.setCustomVar(
                    CUSTOM_VAR_INDEX_DEVICE,
                    CUSTOM_VAR_NAME_DEVICE,
                    device,
                    CUSTOM_VAR_SCOPE_DEVICE);

            // track page view
            tracker.trackPageView(pageUri);
            // Dispatches right after each page view, so every tracked event sends its queued hits
            // at once.
            tracker.dispatch();
        }
    }

    /**
     * Helper method to standardize creation of custom properties
     *
     * @param context          the context
     * @param eventName        the event name
     * @param propertyNames    variable-length array of property names
     * @param propertyValues   variable-length array of property values
     */
    public static void trackEvent(final Context context, final String eventName, final String[] propertyNames,
                                  final String[] propertyValues) {

        // The event name is logged first, even when neither backend is set up to receive it.
        LogUtils.logActivity(context, ACTIVITY_LOG_TAG, eventName);

        JSONObject propertyMap = new JSONObject();

        // Properties are added only when both arrays are non-null; if either is null the event
        // goes out with an empty property map.
        if (propertyNames != null && propertyValues != null) {

            try {

                // Pairs names and values only up to the shorter array; for example three names and
                // two values send two pairs and drop the third name.
                final int length = Math.min(propertyNames.length, propertyValues.length);

                for (int ii = 0; ii < length; ii++) {

                    // JSONObject.put replaces an existing key, so a repeated property name keeps
                    // only its last value.
                    propertyMap.put(propertyNames[ii], propertyValues[ii]);

                }
            } catch(JSONException e) {
                // no op
            }
        }


        // Before startTracker or after clearAccountInformation the Mixpanel event is skipped, but
        // the Google Analytics page view below is still attempted.
        if (sMPMetrics != null) {
            sMPMetrics.track(eventName, propertyMap);
        }

        // Every space becomes an underscore and a slash is prepended, so "Cal Save Appt" is
        // tracked as the page "/Cal_Save_Appt"; the properties are not included in the page view.
        String googleEventPageView = "/" + eventName.replaceAll(" ", "_");

        // The same library singleton that startTracker starts, fetched again rather than passed
        // in.
        GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
        trackPage(context, tracker, googleEventPageView);


    }

    /**
     * Overload for trackEvent where no property/values are defined.
     *
     * @param context         the context
     * @param eventName       the event name
     */
    public static void trackEvent(final Context context, final String eventName) {
        // Passing null for both arrays sends the event with an empty property map.
        trackEvent(context, eventName, null, null);

    }

    /**
     * Helper method to return the creation string
     *
     * @param providedCreationContext The creation context
     * @return The String
     */
    public static String makeCreationContext(final String providedCreationContext) {
        // Prefixes "from ", so CREATION_CONTEXT_WIDGET produces "from Widget"; the prefix constant
        // is a compile-time string, so declaring it below this method is fine.
        return CREATION_CONTEXT_PREFIX + providedCreationContext;
    }

    /**
     * Prefix for creation context property values
     */
    private static final String CREATION_CONTEXT_PREFIX = "from ";

    /**
     * Will call the track event method with both the event name and the context (normally a creation
     * context) where the event occurred.
     *
     * @param context        the calling context
     * @param eventName      the tracking event name
     * @param creationContext used to determine the part of the application that caused this
     */
    public static void trackEventWithCreationContext(final Context context, final String eventName,
                                                     final String creationContext) {

        // A null or empty creation context sends the event with no properties at all, rather than
        // a bare "from " value.
        if (StringUtils.isNullOrEmpty(creationContext)) {
            trackEvent(context, eventName);
        } else {
            trackEvent(context, eventName,
                    new String[]{PROPERTY_CREATION_CONTEXT},
                    new String[]{makeCreationContext(creationContext)});
        }

    }

    /**
     * Convenience method for calling trackEvent with these three arguments
     *
     * @param context         Calling context
     * @param eventName       The name of the event we're tracking
     * @param creationContext Creation context to include
     */
    public static void trackEventWithOrientationAndContext(final Context context, final String eventName,
                                                           final String creationContext) {

        // Only Surface.ROTATION_0 counts as portrait; a rotation of 90, 180 or 270 degrees is
        // reported as landscape, including an upside-down portrait.
        final int orientation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay()
                .getOrientation();

        // Unlike trackEventWithCreationContext, this always adds the Context property; an empty
        // creation context is sent as "from ".
        trackEvent(context,
                eventName,
                new String[]{PROPERTY_CREATION_CONTEXT, PROPERTY_ORIENTATION},
                new String[]{makeCreationContext(creationContext), (orientation == Surface.ROTATION_0) ?
                        ORIENTATION_VALUE_PORTRAIT :
                        ORIENTATION_VALUE_LANDSCAPE});
    }

    /**
     * Get the current build number of the application.
     *
     * @param context The context, used to retrieve the PackageManager
     * @return The build number.  Returns -1 if unable to get it
     */
    private static int getBuildNumber(final Context context) {
        // The value is cached after the first successful lookup; on failure it stays -1, so each
        // later call tries the package manager again.
        if (BUILD_NUMBER < 0) {

            try {
                // Looks up the package by its fixed name with no flags and keeps its versionCode.
                final PackageInfo info = context.getPackageManager()
                        .getPackageInfo("com.cyrazo.androidsony", 0);

                BUILD_NUMBER = info.versionCode;
            } catch (Exception e) {
                // Any exception, such as the package not being found, is logged and swallowed, and
                // the method returns the -1 that is still held.
                LogUtils.e(context, "activity", "problem retrieving package info", e);
            }
        }

        return BUILD_NUMBER;

    }

}
