/*
 * Wraps Android SharedPreferences so that callers read and write values through enum constants
 * that pair a preference file with a key, rather than passing file names and key strings around.
 * Each accessor opens the file named by the constant's CoziPreferenceFile, and each public writer
 * commits before it returns. A string list is stored as a count key plus one numbered key per
 * element. putBooleanWithStringList writes that layout, getStringList reads it, and
 * removeStringList queues its deletion on the caller's editor, so the removal and the new values
 * are written by a single commit. A few overloads take a CoziPreferenceFile and a raw key string
 * for keys that have no CoziPreference constant.
 */
package com.cyrazo.androidfree.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

/**
 * Has only static members, so callers pass a Context to every call and no state is held between
 * calls.
 */
public class PreferencesUtils {

    /**
     * Appended to a list's key to name the key that holds its element count. For key "x", the
     * count is stored under "x_COUNT" and the elements under "x_0", "x_1", and so on.
     */
    private static final String COUNT_SUFFIX = "_COUNT";

    /**
     * Each constant names one SharedPreferences file. preferencesToString walks these constants,
     * so a file that is not listed here is left out of that dump.
     */
    public enum CoziPreferenceFile {
        AI_MATCH_ADAPTER("CoziAdMarvelAdapter"), 
        APP_RATINGS("App_Ratings"),
        APP_RATING_REQUESTED("App_Ratings_Requested"),
        CALENDAR_ETAGS("com.cyrazo.androidfree.model.Calendar"),
        COZI_GOLD("CoziGold"),
        DEBUG_UPDATE_MESSAGE("debugUpdateMsg"),
        DEBUGGING_PREFERENCES("DebuggingPreferences"),
        DEVICE_NOTIFICATIONS("DeviceNotifications"),
        IUE("com.cyrazo.androidfree.activity.EditCalendarItem"),
        MONTH_VIEW_UPSELL("month_view_upsell"),
        BIRTHDAYS_UPSELL("birthdays_upsell"),
        NOTIFICATION_SERVICE("com.cyrazo.androidfree.notificationservice.CoziNotificationService"),
        PENDING_REMINDERS_ETAGS("com.cyrazo.androidfree.model.PendingReminders"),
        SIGNUP_COBRAND("com.cyrazo.androidfree.activity.SignUp"),
        TAKEOVER_PREFS("TakeoverPrefs"),
        TRANSACTION_CACHE("com.cyrazo.androidfree.cache.TransactionCache");

        private String mFileName;

        CoziPreferenceFile(String fileName) {
            mFileName = fileName;
        }

        public String getFileName() {
            return mFileName;
        }
    }


    /**
     * Binds a stored key name to the file it lives in. Lookups always use both parts, so the same
     * key string in two different files would not collide.
     */
    public enum CoziPreference  {
        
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
        /**
         * The stored key string differs from the constant name. Only the string reaches the file,
         * so changing it would leave values already saved under the old string unread.
         */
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

        NEW_USER_USAGE(CoziPreferenceFile.APP_RATINGS, "new_user_usage"),
        ;
        
        private CoziPreferenceFile mFileName;
        private String mKeyName;

        CoziPreference(CoziPreferenceFile fileName, String keyName) {
            mFileName = fileName;
            mKeyName = keyName;
        }

        /**
         * Kept private, so code outside this class cannot open the file directly and must go
         * through the helpers below.
         */
        private CoziPreferenceFile getPreferenceFileName() {
            return mFileName;
        }

        public String getPreferenceKey() {
            return mKeyName;
        }

    }

    /**
     * Returns defaultValue when the key is absent from the file; a null default lets callers tell
     * "never stored" apart from a stored value.
     */
    public static String getString(Context context, CoziPreference key, String defaultValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(key.getPreferenceFileName().getFileName(), Context.MODE_PRIVATE);
        return sharedPreferences.getString(key.getPreferenceKey(), defaultValue);
    }

    public static int getInt(Context context, CoziPreference key, int defaultValue){
        SharedPreferences sharedPreferences = context.getSharedPreferences(key.getPreferenceFileName().getFileName(), Context.MODE_PRIVATE);
        return sharedPreferences.getInt(key.getPreferenceKey(), defaultValue);
    }

    public static boolean getBoolean(Context context, CoziPreference key, boolean defaultValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(key.getPreferenceFileName().getFileName(), Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(key.getPreferenceKey(), defaultValue);
    }

    public static long getLong(Context context, CoziPreference key, long defaultValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(key.getPreferenceFileName().getFileName(), Context.MODE_PRIVATE);
        return sharedPreferences.getLong(key.getPreferenceKey(), defaultValue);
    }

    /**
     * commit writes the change synchronously on the calling thread before returning, so a read
     * made right after this call sees the new value.
     */
    public static void putBoolean(Context context, CoziPreference key, boolean value) {
        Editor edit = context.getSharedPreferences(key.getPreferenceFileName().getFileName(), Context.MODE_PRIVATE).edit();
        edit.putBoolean(key.getPreferenceKey(), value);
        edit.commit();
    }

    /**
     * A missing count key defaults to 0 and gives an empty list. For example, with "x_COUNT" set
     * to 2, the method reads "x_0" and then "x_1"; an element key that is missing adds null at
     * that position, so the list always has exactly the stored count.
     */
    public static List<String> getStringList(Context context, CoziPreference key) {
        String countKey = key.getPreferenceKey().concat(COUNT_SUFFIX);
        String preferenceRoot = key.getPreferenceKey().concat("_");
        SharedPreferences sharedPreferences = context.getSharedPreferences(key.getPreferenceFileName().getFileName(), Context.MODE_PRIVATE);
        int size = sharedPreferences.getInt(countKey, 0);
        List<String> selectedMembers = new ArrayList<String>(size);
        for(int i=0;i<size;i++) {
            selectedMembers.add(sharedPreferences.getString(preferenceRoot + i, null));
        }
        return selectedMembers;
    }


    /**
     * Builds a text dump of every key and value in every file listed in CoziPreferenceFile,
     * between two rows of asterisks. Each value is printed with its toString.
     */
    public static String preferencesToString(Context context) {
        StringBuilder sb = new StringBuilder();
        sb.append("**************************************************\n");
        for (CoziPreferenceFile file : CoziPreferenceFile.values()) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(file.getFileName(), Context.MODE_PRIVATE);
            sb.append("FILE: " + file.getFileName() + "\n");
            Map<String, ?> allPreferences = sharedPreferences.getAll();
            for (Entry<String, ?> entry : allPreferences.entrySet()) {
                sb.append("KEY: " + entry.getKey() + ", " + "VALUE: " + entry.getValue().toString() + "\n");
            }
        }
        sb.append("**************************************************\n");
        return sb.toString();
    }

    /**
     * Uses one editor opened on booleanPreference's file for both values and commits once, so the
     * flag and the list are written together. The old list is removed first. If booleanValue is
     * true the new list is stored; if it is false only a zero count is stored.
     */
    public static void putBooleanWithStringList(Context context, CoziPreference booleanPreference, boolean booleanValue, CoziPreference stringListPreference, List<String> stringListValue) {
        Editor edit = context.getSharedPreferences(booleanPreference.getPreferenceFileName().getFileName(), Context.MODE_PRIVATE).edit();
        edit.putBoolean(booleanPreference.getPreferenceKey(), booleanValue);

        String countKey = stringListPreference.getPreferenceKey().concat(COUNT_SUFFIX);
        String preferenceRoot = stringListPreference.getPreferenceKey().concat("_");
        // Clears every element of the previous list. Without this, shrinking a list from 3
        // elements to 2 would leave "x_2" behind in the file, because the puts below only
        // overwrite "x_0" and "x_1".
        removeStringList(context, stringListPreference, edit, countKey, preferenceRoot);
        // The removal calls were queued before these puts on the same editor, so a key that is
        // both removed and put ends up with its new value.
        if(booleanValue) {
            edit.putInt(countKey, stringListValue.size());
            for (int i = 0; i < stringListValue.size(); i++) {
                edit.putString(preferenceRoot + i, stringListValue.get(i));
            }
        } else {
            // A zero count makes getStringList return an empty list, so the list reads as empty
            // while the flag is off.
            edit.putInt(countKey, 0);
        }
        edit.commit();
    }

    /**
     * Works like putBooleanWithStringList for a single string. The string is kept only while the
     * flag is true and is removed otherwise. Both values go into booleanPreference's file in one
     * commit.
     */
    public static void putBooleanWithString(Context context, CoziPreference booleanPreference, boolean booleanValue, CoziPreference stringPreference, String stringValue) {
        Editor edit = context.getSharedPreferences(booleanPreference.getPreferenceFileName().getFileName(), Context.MODE_PRIVATE).edit();
        edit.putBoolean(booleanPreference.getPreferenceKey(), booleanValue);

        edit.remove(stringPreference.getPreferenceKey());
        if (booleanValue) {
            edit.putString(stringPreference.getPreferenceKey(), stringValue);
        }
        edit.commit();
    }

    /**
     * Takes the old count from the stored values, not from edits still pending on edit, and queues
     * one removal per element plus the count key. It does not commit; the caller's commit applies
     * the removals. With a count of 0 or less nothing is queued, not even removal of the count
     * key.
     */
    private static void removeStringList(Context context, CoziPreference key, Editor edit, String countKey, String preferenceRoot) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(key.getPreferenceFileName().getFileName(), Context.MODE_PRIVATE);
        int countValue = sharedPreferences.getInt(countKey, 0);
        if(countValue > 0) {
            for(int i=0;i<countValue;i++) {
                edit.remove(preferenceRoot + i);
            }
            edit.remove(countKey);
        }
    }

    /**
     * Removes one key from its file and leaves the other keys in that file untouched.
     */
    public static void removePreference(Context context, CoziPreference key) {
        Editor edit = context.getSharedPreferences(key.getPreferenceFileName().getFileName(), Context.MODE_PRIVATE).edit();
        edit.remove(key.getPreferenceKey());
        edit.commit();
    }

    /**
     * clear drops every key in the file, including keys that have no CoziPreference constant, such
     * as those written through the raw-key overloads.
     */
    public static void clearPreferenceFile(Context context, CoziPreferenceFile coziPreferenceFile) {
        Editor edit = context.getSharedPreferences(coziPreferenceFile.getFileName(), Context.MODE_PRIVATE).edit();
        edit.clear();
        edit.commit();
    }

    public static void putInt(Context context, CoziPreference key, int value) {
        Editor edit = context.getSharedPreferences(key.getPreferenceFileName().getFileName(), Context.MODE_PRIVATE).edit();
        edit.putInt(key.getPreferenceKey(), value);
        edit.commit();
    }

    /**
     * Uses key exactly as given inside the chosen file. Here the caller is responsible for keeping
     * key names from clashing with CoziPreference keys in the same file.
     */
    public static void putString(Context context, CoziPreferenceFile file, String key, String value) {
        Editor edit = context.getSharedPreferences(file.getFileName(), Context.MODE_PRIVATE).edit();
        edit.putString(key, value);
        edit.commit();
    }

    public static void putString(Context context, CoziPreference key, String value) {
        Editor edit = context.getSharedPreferences(key.getPreferenceFileName().getFileName(), Context.MODE_PRIVATE).edit();
        edit.putString(key.getPreferenceKey(), value);
        edit.commit();
    }

    public static void putLong(Context context, CoziPreferenceFile file, String key, long value) {
        Editor edit = context.getSharedPreferences(file.getFileName(), Context.MODE_PRIVATE).edit();
        edit.putLong(key, value);
        edit.commit();
    }

    public static void putLong(Context context, CoziPreference key, long value) {
        Editor edit = context.getSharedPreferences(key.getPreferenceFileName().getFileName(), Context.MODE_PRIVATE).edit();
        edit.putLong(key.getPreferenceKey(), value);
        edit.commit();
    }

    /**
     * Raw-key counterpart of the enum-based getBoolean; returns defaultValue when the key is
     * absent.
     */
    public static boolean getBoolean(Context context, CoziPreferenceFile file, String key, boolean defaultValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(file.getFileName(), Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(key, defaultValue);
    }

    public static String getString(Context context, CoziPreferenceFile file, String key, String defaultValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(file.getFileName(), Context.MODE_PRIVATE);
        return sharedPreferences.getString(key, defaultValue);
    }

    public static void putBoolean(Context context, CoziPreferenceFile file, String key, boolean value) {
        Editor edit = context.getSharedPreferences(file.getFileName(), Context.MODE_PRIVATE).edit();
        edit.putBoolean(key, value);
        edit.commit();
    }

    /**
     * The first call finds no stored id, generates a random UUID string, stores it and returns it.
     * Later calls return that stored string, so the id stays the same until the
     * DeviceNotifications file is cleared or the key is removed.
     */
    public static String getOrCreateAndGetDeviceId(Context context) {
        String deviceId = PreferencesUtils.getString(context, CoziPreference.DEVICE_NOTIFICATIONS_DEVICE_ID, null);
        if(deviceId == null ) {
            // Generate the deviceId
            deviceId = UUID.randomUUID().toString();
            PreferencesUtils.putString(context, CoziPreference.DEVICE_NOTIFICATIONS_DEVICE_ID, deviceId);
        }
        return deviceId;
    }
}
