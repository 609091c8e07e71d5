/*
 * Wraps Android SharedPreferences so callers name a stored value by an enum entry instead of by a
 * file name and key string. Each CoziPreference entry pairs a CoziPreferenceFile, whose string
 * picks the private preferences file, with the key inside that file. Every accessor resolves both,
 * opens the file with MODE_PRIVATE and reads or writes through it. Overloads that take a
 * CoziPreferenceFile and a raw key reach keys the enum does not declare. String lists are kept as
 * a count key plus numbered entry keys; putBooleanWithStringList writes them and getStringList
 * reads them back, so both must use the same key naming.
 */
package com.cyrazo.androidtmobile.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * All members are static and the only field is the suffix constant, so every call works directly
 * against the stored files and nothing is cached between calls.
 */
public class PreferencesUtils {

    // The count suffix that will be added to the string list keys to store how
    // many entries are in the list.
    private static final String COUNT_SUFFIX = "_COUNT";

    // An enumeration of all the shared preference file that are used.
    public enum CoziPreferenceFile {
        /**
         * Each string here is the file name passed to getSharedPreferences. Several CoziPreference
         * entries can map to one file, such as the three COZI_GOLD keys or the two APP_RATINGS
         * keys.
         */
        AI_MATCH_ADAPTER("CoziAdMarvelAdapter"),
        APP_RATINGS("App_Ratings"),
        APP_RATING_REQUESTED("App_Ratings_Requested"),
        CALENDAR_ETAGS("com.cyrazo.androidtmobile.model.Calendar"),
        COZI_GOLD("CoziGold"),
        DEBUG_UPDATE_MESSAGE("debugUpdateMsg"),
        DEBUGGING_PREFERENCES("DebuggingPreferences"),
        DEVICE_NOTIFICATIONS("DeviceNotifications"),
        IUE("com.cyrazo.androidtmobile.activity.EditCalendarItem"),
        MONTH_VIEW_UPSELL("month_view_upsell"),
        BIRTHDAYS_UPSELL("birthdays_upsell"),
        NOTIFICATION_SERVICE("com.cyrazo.androidtmobile.notificationservice.CoziNotificationService"),
        PENDING_REMINDERS_ETAGS("com.cyrazo.androidtmobile.model.PendingReminders"),
        SIGNUP_COBRAND("com.cyrazo.androidtmobile.activity.SignUp"),
        TAKEOVER_PREFS("TakeoverPrefs"),
        TRANSACTION_CACHE("com.cyrazo.androidtmobile.cache.TransactionCache");

        /**
         * Set once by the constructor and never reassigned; each enum constant is a single shared
         * instance for the whole process.
         */
        private String mFileName;

        private CoziPreferenceFile(String fileName) {
            mFileName = fileName;
        }

        /**
         * Public so that callers of the raw-key overloads and preferencesToString can open the
         * same file the enum entries use.
         */
        public String getFileName() {
            return mFileName;
        }
    }

    // An enumeration of all the shared preferences that are used.
    public enum CoziPreference {
        /**
         * Each entry binds one key string to the file it lives in. The same key string in two
         * different files names two separate values, because every lookup first opens the entry's
         * own file.
         */
        COZI_GOLD_SHOWN_GOLD_WELCOME(CoziPreferenceFile.COZI_GOLD, "shownGoldWelcome"),
        COZI_GOLD_SHOWN_MONTH_VIEW_TIPS(CoziPreferenceFile.COZI_GOLD, "shownMonthViewTips"),
        COZI_GOLD_SHOWN_BIRTHDAYS_TIPS(CoziPreferenceFile.COZI_GOLD, "shownBirthdaysTips"),
        DEBUG_UPDATE_MESSAGE_DEVICE_KEY(CoziPreferenceFile.DEBUG_UPDATE_MESSAGE, "deviceKey"),
        DEBUGGING_TOOLS_APP_RATING_OVERRIDE_VALUE(CoziPreferenceFile.DEBUGGING_PREFERENCES, "AppRatingOverrideValue"),
        DEBUGGING_TOOLS_APP_RATING_OVERRIDE_RUNS_VALUE(CoziPreferenceFile.DEBUGGING_PREFERENCES, "AppRatingOverrideRunsValue"),
        DEBUGGING_TOOLS_USE_APP_RATING_OVERRIDE(CoziPreferenceFile.DEBUGGING_PREFERENCES, "UseAppRatingOverride"),
        DEBUGGING_TOOLS_COBRAND_OVERRIDE_VALUE(CoziPreferenceFile.DEBUGGING_PREFERENCES, "CobrandOverrideValue"),
        DEBUGGING_TOOLS_USE_COBRAND_OVERRIDE(CoziPreferenceFile.DEBUGGING_PREFERENCES, "UseCobrandOverride"),
        DEBUGGING_TOOLS_NOTIFICATION_SERVICE_VALUE(CoziPreferenceFile.DEBUGGING_PREFERENCES, "NotificationServiceValue"),
        DEBUGGING_TOOLS_USE_NOTIFICATION_SERVICE_VALUE(CoziPreferenceFile.DEBUGGING_PREFERENCES, "UseNotificationServiceValue"),
        DEBUGGING_TOOLS_ENABLE_LIVE_LOGS(CoziPreferenceFile.DEBUGGING_PREFERENCES, "EnableLiveLogs"),
        DEBUGGING_TOOLS_TRACE_ID(CoziPreferenceFile.DEBUGGING_PREFERENCES, "TraceId"),
        DEVICE_NOTIFICATIONS_DEVICE_ID(CoziPreferenceFile.DEVICE_NOTIFICATIONS, "DEVICE_NOTIFICATIONS_DEVICE_ID"),
        DEVICE_NOTIFICATIONS_MEMBER_ID(CoziPreferenceFile.DEVICE_NOTIFICATIONS, "DEVICE_NOTIFICATIONS_MEMBER"),
        DEVICE_NOTIFICATIONS_ON(CoziPreferenceFile.DEVICE_NOTIFICATIONS, "DEVICE_NOTIFICATIONS_ON"),
        DEVICE_NOTIFICATIONS_SHOWED_INITIAL_PROMPT(CoziPreferenceFile.DEVICE_NOTIFICATIONS, "DEVICE_NOTIFICATIONS_SHOWED_INITIAL_PROMPT"),
        DEVICE_NOTIFICATIONS_SHOWED_SECONDARY_PROMPT(CoziPreferenceFile.DEVICE_NOTIFICATIONS, "DEVICE_NOTIFICATIONS_SHOWED_SECONDARY_PROMPT"),
        DEVICE_NOTIFICATIONS_PENDING_REMINDERS_ETAG(CoziPreferenceFile.DEVICE_NOTIFICATIONS, "DEVICE_NOTIFICATIONS_PENDING_REMINDERS_ETAG"),
        DONT_PROMPT_FOR_RATINGS(CoziPreferenceFile.APP_RATINGS, "dont_prompt_for_ratings"),
        MONTH_VIEW_UPSELL_SHOWN(CoziPreferenceFile.MONTH_VIEW_UPSELL, "month_view_upsell_shown"),
        BIRTHDAYS_UPSELL_SHOWN(CoziPreferenceFile.BIRTHDAYS_UPSELL, "birthdays_upsell_shown"),
        RATINGS_REQUESTED(CoziPreferenceFile.APP_RATING_REQUESTED, "ratings_requested"),
        IUE_COUNT(CoziPreferenceFile.IUE, "iue_count"),
        NOTIFICATION_SERVICE_LAST_DELIVERY_TIME(CoziPreferenceFile.NOTIFICATION_SERVICE, "lastDeliveryTime"),
        NOTIFICATION_SERVICE_LAST_DELIVERY_TIME_INITIALIZED(CoziPreferenceFile.NOTIFICATION_SERVICE, "lastDeliveryTimeInitialized"),
        SIGNUP_COBRAND_COBRAND(CoziPreferenceFile.SIGNUP_COBRAND, "cobrand"),
        TRANSACTION_CACHE_JOURNAL_COUNT(CoziPreferenceFile.TRANSACTION_CACHE, "journalPostCount"),
        TRANSACTION_CACHE_PURCHASE_PENDING(CoziPreferenceFile.TRANSACTION_CACHE, "purchasePending"),
        NEW_USER_USAGE(CoziPreferenceFile.APP_RATINGS, "new_user_usage");

        private CoziPreferenceFile mFileName;
        private String mKeyName;

        private CoziPreference(CoziPreferenceFile fileName, String keyName) {
            mFileName = fileName;
            mKeyName = keyName;
        }

        /**
         * Although private, this accessor is reachable from every method of PreferencesUtils,
         * because Java permits access to private members of nested types within the same top-level
         * class; code outside this class can only get the key.
         */
        private CoziPreferenceFile getPreferenceFileName() {
            return mFileName;
        }

        /**
         * Returns only the key inside the file; on its own it does not identify the file.
         */
        public String getPreferenceKey() {
            return mKeyName;
        }
    }

    /**
     * Reads the string stored under the key associated with this enum entry.
     */
    public static String getString(Context context, CoziPreference key,
            String defaultValue) {
        // This initial assignment is overwritten by the next read. SharedPreferences.getString
        // already returns defaultValue when the key is absent, so a missing key yields
        // defaultValue, which is null if null was passed.
        String coziPreferenceString = defaultValue;

        SharedPreferences sharedPreferences = context.getSharedPreferences(
                key.getPreferenceFileName().getFileName(), Context.MODE_PRIVATE);
        coziPreferenceString = sharedPreferences.getString(
                key.getPreferenceKey(), defaultValue);

        return coziPreferenceString;
    }

    /**
     * Reads the int stored under the key associated with this enum entry.
     */
    public static int getInt(Context context, CoziPreference key,
            int defaultValue) {
        // As in getString, a missing key gives defaultValue. If the key holds a value of another
        // type, the library getter throws ClassCastException. The same applies to getBoolean and
        // getLong below.
        int coziPreferenceInt = defaultValue;

        SharedPreferences sharedPreferences = context.getSharedPreferences(
                key.getPreferenceFileName().getFileName(), Context.MODE_PRIVATE);
        coziPreferenceInt = sharedPreferences.getInt(key.getPreferenceKey(),
                defaultValue);

        return coziPreferenceInt;
    }

    /**
     * Reads the boolean stored under the key associated with this enum entry.
     */
    public static boolean getBoolean(Context context, CoziPreference key,
            boolean defaultValue) {
        boolean coziBoolean = defaultValue;

        SharedPreferences sharedPreferences = context.getSharedPreferences(
                key.getPreferenceFileName().getFileName(), Context.MODE_PRIVATE);
        coziBoolean = sharedPreferences.getBoolean(key.getPreferenceKey(),
                defaultValue);

        return coziBoolean;
    }

    /**
     * Reads the long stored under the key associated with this enum entry.
     */
    public static long getLong(Context context, CoziPreference key,
            long defaultValue) {
        long coziPreferenceLong = defaultValue;

        SharedPreferences sharedPreferences = context.getSharedPreferences(
                key.getPreferenceFileName().getFileName(), Context.MODE_PRIVATE);
        coziPreferenceLong = sharedPreferences.getLong(key.getPreferenceKey(),
                defaultValue);

        return coziPreferenceLong;
    }

    /**
     * Stores the boolean under the key associated with this enum entry.
     */
    public static void putBoolean(Context context, CoziPreference key,
            boolean value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                key.getPreferenceFileName().getFileName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean(key.getPreferenceKey(), value);
        // commit writes synchronously, so the value is on disk when this method returns, but the
        // calling thread blocks until then.
        edit.commit();
    }

    /**
     * Retrieves the list of String that was stored using a call to
     * putBooleanWithStringList.
     * 
     * @return The strings stored in the list.
     */
    public static List<String> getStringList(Context context,
            CoziPreference key) {
        // For a key named k the count is stored under k_COUNT and the entries under k_0, k_1 and
        // so on. These names must match the ones built in putBooleanWithStringList.
        String sizeKey = key.getPreferenceKey().concat(COUNT_SUFFIX);
        String keyRoot = key.getPreferenceKey().concat("_");

        SharedPreferences sharedPreferences = context.getSharedPreferences(
                key.getPreferenceFileName().getFileName(), Context.MODE_PRIVATE);
        // A missing count reads as 0 and yields an empty list rather than null. If an entry key
        // below the count is missing, null is added at that position.
        int size = sharedPreferences.getInt(sizeKey, 0);
        List<String> selectedMembers = new ArrayList<String>(size);

        for (int i = 0; i < size; i++) {
            selectedMembers.add(sharedPreferences.getString(keyRoot + i, null));
        }

        return selectedMembers;
    }

    /**
     * Display the contents of all settings.
     */
    public static String preferencesToString(Context context) {
        StringBuilder sb = new StringBuilder();

        sb.append("**************************************************\n");

        // Walks every declared file in enum order. A file with no stored values prints only its
        // FILE line. Keys written through the raw-key overloads into a declared file also appear;
        // files not in the enum are never listed.
        for (CoziPreferenceFile file : CoziPreferenceFile.values()) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(
                    file.getFileName(), Context.MODE_PRIVATE);
            sb.append("FILE: " + file.getFileName() + "\n");
            // Keys within a file come out in the order of the returned map and are not sorted.
            Map<String, ?> allPreferences = sharedPreferences.getAll();
            for (Map.Entry<String, ?> preference : allPreferences.entrySet()) {
                sb.append("KEY: " + preference.getKey() + ", VALUE: "
                        + preference.getValue().toString() + "\n");
            }
        }

        sb.append("**************************************************\n");

        return sb.toString();
    }

    /**
     * Stores a boolean in one preference and a string list in another.
     * 
     * Passing both preferences at once makes the removal of the old string
     * list and the storing of the new values a single commit.
     */
    public static void putBooleanWithStringList(Context context,
            CoziPreference booleanPreference, boolean booleanValue,
            CoziPreference stringListPreference, List<String> stringListValue) {
        // All writes go through one editor on the booleanPreference file. The boolean, the
        // removals of the old entries and the new entries are therefore saved together by the
        // single commit at the end, and the list entries land in that file.
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                booleanPreference.getPreferenceFileName().getFileName(),
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean(booleanPreference.getPreferenceKey(), booleanValue);

        // Store the key list.
        String sizeKey = stringListPreference.getPreferenceKey().concat(
                COUNT_SUFFIX);
        String keyRoot = stringListPreference.getPreferenceKey().concat("_");

        // Clean out old list.
        removeStringList(context, stringListPreference, edit, sizeKey, keyRoot);

        // Add new list only when the boolean is true.
        if (booleanValue) {
            // Worked example: for key k, an old list of three and a new list ["a", "b"], the
            // removal step queues k_0, k_1, k_2 and k_COUNT. These puts then set k_COUNT to 2, k_0
            // to "a" and k_1 to "b". The editor applies all removals before any puts at commit, so
            // the new values survive and the old k_2 is gone.
            edit.putInt(sizeKey, stringListValue.size());

            for (int i = 0; i < stringListValue.size(); i++) {
                edit.putString(keyRoot + i, stringListValue.get(i));
            }
        }
        else {
            // When the boolean is false the count is still written as 0, so getStringList returns
            // an empty list. stringListValue is not read on this path.
            edit.putInt(sizeKey, 0);
        }

        edit.commit();
    }

    /**
     * Stores the boolean value in one preference key and the string value in
     * a separate preference key. If the boolean value is true, it overwrites
     * the string, otherwise it removes the string.
     * Both shared preference fields will be changed in an atomic manner
     * (i.e. the key-value pairs will be removed/added in the same operation).
     */
    public static void putBooleanWithString(Context context,
            CoziPreference booleanPreference, boolean booleanValue,
            CoziPreference stringPreference, String stringValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                booleanPreference.getPreferenceFileName().getFileName(),
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        // One editor carries both the boolean and the string changes, so a single commit saves
        // them together.
        edit.putBoolean(booleanPreference.getPreferenceKey(), booleanValue);

        // Always remove the string preference but
        // it's okay to ask to remove a key that
        // isn't in the map.
        edit.remove(stringPreference.getPreferenceKey());

        // Removals on an editor are applied before puts when it commits, so the remove above does
        // not cancel this put. When the boolean is false the string key ends up absent, and
        // getString then returns its default.
        if (booleanValue)
            edit.putString(stringPreference.getPreferenceKey(), stringValue);

        edit.commit();
    }

    /**
     * Only queues removals on the caller's editor and commits nothing; the caller's commit saves
     * them. The count is read from the stringListPreference file as it is before that commit, so
     * it describes the list stored earlier.
     */
    private static void removeStringList(Context context,
            CoziPreference stringListPreference,
            SharedPreferences.Editor editor, String sizeKey, String keyRoot) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                stringListPreference.getPreferenceFileName().getFileName(),
                Context.MODE_PRIVATE);
        int removalSize = sharedPreferences.getInt(sizeKey, 0);

        // With no stored count, or a count of 0, nothing is queued, not even removal of the count
        // key.
        if (removalSize > 0) {
            for (int i = 0; i < removalSize; i++) {
                editor.remove(keyRoot + i);
            }

            editor.remove(sizeKey);
        }
    }

    /**
     * Removes the key associated with this enum entry.
     */
    public static void removePreference(Context context, CoziPreference key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                key.getPreferenceFileName().getFileName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        // List data is stored under derived keys such as k_COUNT and k_0, never under the bare
        // enum key. Calling this on a list preference therefore leaves the count and the entries
        // in place.
        edit.remove(key.getPreferenceKey());
        edit.commit();
    }
    
    /**
     * Removes every key in the file. That includes the keys of every CoziPreference entry mapped
     * to this file and any keys written through the raw-key overloads.
     */
    public static void clearPreferenceFile(Context context, CoziPreferenceFile coziPreferenceFile) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
            coziPreferenceFile.getFileName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.clear();
        edit.commit();
    }

    /**
     * Counterpart of getInt. The write is committed synchronously, the same as the other put
     * methods.
     */
    public static void putInt(Context context, CoziPreference key, int value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                key.getPreferenceFileName().getFileName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putInt(key.getPreferenceKey(), value);
        edit.commit();
    }

    /**
     * Raw-key overload: the key string is used exactly as given and is not checked against
     * CoziPreference, which lets callers write keys that the enum does not declare.
     */
    public static void putString(Context context,
            CoziPreferenceFile prerferenceFileName, String key, String value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                prerferenceFileName.getFileName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString(key, value);
        edit.commit();
    }

    public static void putString(Context context, CoziPreference key,
            String value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                key.getPreferenceFileName().getFileName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString(key.getPreferenceKey(), value);
        edit.commit();
    }

    /**
     * Raw-key overload of putLong. The key is used as given inside the chosen file.
     */
    public static void putLong(Context context,
            CoziPreferenceFile preferenceFileName, String key, long value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                preferenceFileName.getFileName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putLong(key, value);
        edit.commit();
    }

    /**
     * Counterpart of getLong. The key and file come from the enum entry.
     */
    public static void putLong(Context context, CoziPreference key, long value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                key.getPreferenceFileName().getFileName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putLong(key.getPreferenceKey(), value);
        edit.commit();
    }

    /**
     * Returns defaultValue when the file lacks the key. Without the contains check the getter
     * would return the same result, so the check only skips the getter call for a missing key.
     */
    public static boolean getBoolean(Context context,
            CoziPreferenceFile preferenceFileName, String key,
            boolean defaultValue) {
        boolean toReturn = defaultValue;
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                preferenceFileName.getFileName(), Context.MODE_PRIVATE);

        if (sharedPreferences.contains(key)) {
            toReturn = sharedPreferences.getBoolean(key, defaultValue);
        }

        return toReturn;
    }

    /**
     * Same pattern as the raw-key getBoolean: a missing key returns defaultValue, which may be
     * null.
     */
    public static String getString(Context context,
            CoziPreferenceFile preferenceFileName, String key,
            String defaultValue) {
        String returnString = defaultValue;
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                preferenceFileName.getFileName(), Context.MODE_PRIVATE);

        if (sharedPreferences.contains(key)) {
            returnString = sharedPreferences.getString(key, defaultValue);
        }

        return returnString;
    }

    /**
     * Raw-key overload of putBoolean. The key is written exactly as given into the chosen file.
     */
    public static void putBoolean(Context context,
            CoziPreferenceFile preferenceFileName, String key, boolean value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                preferenceFileName.getFileName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean(key, value);
        edit.commit();
    }
    
    /**
     * Returns the id stored under DEVICE_NOTIFICATIONS_DEVICE_ID and creates one when none is
     * stored.
     */
    public static String getOrCreateAndGetDeviceId(Context context) {
        String deviceId = PreferencesUtils.getString(context,
            PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_DEVICE_ID, null);

        // null here means no id is stored, because null was passed as the default. A new random
        // UUID is saved in its 36-character text form. Later calls return that same value until
        // the key is removed or the DEVICE_NOTIFICATIONS file is cleared.
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();

            PreferencesUtils.putString(context,
                PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_DEVICE_ID, deviceId);
        }

        return deviceId;
    }
}
