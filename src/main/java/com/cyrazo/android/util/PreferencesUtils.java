/*
 * Wraps Android SharedPreferences behind two enums: one maps each constant to a private
 * preferences file name, and the other pairs a file constant with a key string. The static getters
 * and putters resolve the file and key, open the file with MODE_PRIVATE on every call, and return
 * the stored value or the given default. Each writer builds one editor and calls commit, so the
 * write happens synchronously. String lists are stored as a count key plus numbered keys, and the
 * combined writers set a boolean flag and its dependent value in one commit. Other helpers dump
 * every file as text and create a random device id on first use.
 */
package com.cyrazo.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PreferencesUtils {
	/**
	 * Each constant names one private preferences file. The quoted string, not the constant name,
	 * is what is stored on the device, so changing a string points later reads at a different,
	 * empty file.
	 */
	public static enum CoziPreferenceFile {
		AI_MATCH_ADAPTER("CoziAdMarvelAdapter"),
		APP_RATINGS("App_Ratings"),
		APP_RATING_REQUESTED("App_Ratings_Requested"),
		CALENDAR_ETAGS("com.cyrazo.android.model.Calendar"),
		COZI_GOLD("CoziGold"),
		DEBUG_UPDATE_MESSAGE("debugUpdateMsg"),
		DEBUGGING_PREFERENCES("DebuggingPreferences"),
		DEVICE_NOTIFICATIONS("DeviceNotifications"),
		IUE("com.cyrazo.android.activity.EditCalendarItem"),
		MONTH_VIEW_UPSELL("month_view_upsell"),
		BIRTHDAYS_UPSELL("birthdays_upsell"),
		NOTIFICATION_SERVICE("com.cyrazo.android.notificationservice.CoziNotificationService"),
		PENDING_REMINDERS_ETAGS("com.cyrazo.android.model.PendingReminders"),
		SIGNUP_COBRAND("com.cyrazo.android.activity.SignUp"),
		TAKEOVER_PREFS("TakeoverPrefs"),
		TRANSACTION_CACHE("com.cyrazo.android.cache.TransactionCache");

		/**
		 * Set once by the constructor and only read after that.
		 */
		private String mFileName = null;

		private CoziPreferenceFile(String fileName) {
			mFileName = fileName;
		}

		public String getFileName() {
			return mFileName;
		}
	}

	/**
	 * Each constant binds a key string to the file it lives in. Key strings only have to be unique
	 * within one file, because lookups always open the file first.
	 */
	public static enum CoziPreference {
		// Cozi Gold
		COZI_GOLD_SHOWN_GOLD_WELCOME(CoziPreferenceFile.COZI_GOLD, "shownGoldWelcome"),
		COZI_GOLD_SHOWN_MONTH_VIEW_TIPS(CoziPreferenceFile.COZI_GOLD, "shownMonthViewTips"),
		COZI_GOLD_SHOWN_BIRTHDAYS_TIPS(CoziPreferenceFile.COZI_GOLD, "shownBirthdaysTips"),

		// Debug Update Message
		DEBUG_UPDATE_MESSAGE_DEVICE_KEY(CoziPreferenceFile.DEBUG_UPDATE_MESSAGE, "deviceKey"),

		// Debugging Tools
		DEBUGGING_TOOLS_APP_RATING_OVERRIDE_VALUE(CoziPreferenceFile.DEBUGGING_PREFERENCES, "AppRatingOverrideValue"),
		DEBUGGING_TOOLS_APP_RATING_OVERRIDE_RUNS_VALUE(CoziPreferenceFile.DEBUGGING_PREFERENCES, "AppRatingOverrideRunsValue"),
		DEBUGGING_TOOLS_USE_APP_RATING_OVERRIDE(CoziPreferenceFile.DEBUGGING_PREFERENCES, "UseAppRatingOverride"),
		DEBUGGING_TOOLS_COBRAND_OVERRIDE_VALUE(CoziPreferenceFile.DEBUGGING_PREFERENCES, "CobrandOverrideValue"),
		DEBUGGING_TOOLS_USE_COBRAND_OVERRIDE(CoziPreferenceFile.DEBUGGING_PREFERENCES, "UseCobrandOverride"),
		DEBUGGING_TOOLS_NOTIFICATION_SERVICE_VALUE(CoziPreferenceFile.DEBUGGING_PREFERENCES, "NotificationServiceValue"),
		DEBUGGING_TOOLS_USE_NOTIFICATION_SERVICE_VALUE(CoziPreferenceFile.DEBUGGING_PREFERENCES, "UseNotificationServiceValue"),
		DEBUGGING_TOOLS_ENABLE_LIVE_LOGS(CoziPreferenceFile.DEBUGGING_PREFERENCES, "EnableLiveLogs"),
		DEBUGGING_TOOLS_TRACE_ID(CoziPreferenceFile.DEBUGGING_PREFERENCES, "TraceId"),

		// Device Notifications
		DEVICE_NOTIFICATIONS_DEVICE_ID(CoziPreferenceFile.DEVICE_NOTIFICATIONS, "DEVICE_NOTIFICATIONS_DEVICE_ID"),
		/**
		 * The stored key string differs from the constant name. Saved data is found by the string,
		 * so the string must stay the same for existing values to be read.
		 */
		DEVICE_NOTIFICATIONS_MEMBER_ID(CoziPreferenceFile.DEVICE_NOTIFICATIONS, "DEVICE_NOTIFICATIONS_MEMBER"),
		DEVICE_NOTIFICATIONS_ON(CoziPreferenceFile.DEVICE_NOTIFICATIONS, "DEVICE_NOTIFICATIONS_ON"),
		DEVICE_NOTIFICATIONS_SHOWED_INITIAL_PROMPT(CoziPreferenceFile.DEVICE_NOTIFICATIONS, "DEVICE_NOTIFICATIONS_SHOWED_INITIAL_PROMPT"),
		DEVICE_NOTIFICATIONS_SHOWED_SECONDARY_PROMPT(CoziPreferenceFile.DEVICE_NOTIFICATIONS, "DEVICE_NOTIFICATIONS_SHOWED_SECONDARY_PROMPT"),
		DEVICE_NOTIFICATIONS_PENDING_REMINDERS_ETAG(CoziPreferenceFile.DEVICE_NOTIFICATIONS, "DEVICE_NOTIFICATIONS_PENDING_REMINDERS_ETAG"),

		// App Ratings File
		DONT_PROMPT_FOR_RATINGS(CoziPreferenceFile.APP_RATINGS, "dont_prompt_for_ratings"),

		// Month view Upsell
		MONTH_VIEW_UPSELL_SHOWN(CoziPreferenceFile.MONTH_VIEW_UPSELL, "month_view_upsell_shown"),

		// Birthdays Upsell
		BIRTHDAYS_UPSELL_SHOWN(CoziPreferenceFile.BIRTHDAYS_UPSELL, "birthdays_upsell_shown"),

		// App Ratings Requested
		RATINGS_REQUESTED(CoziPreferenceFile.APP_RATING_REQUESTED, "ratings_requested"),

		// IUE Activity
		IUE_COUNT(CoziPreferenceFile.IUE, "iue_count"),

		// Notification Service
		NOTIFICATION_SERVICE_LAST_DELIVERY_TIME(CoziPreferenceFile.NOTIFICATION_SERVICE, "lastDeliveryTime"),
		NOTIFICATION_SERVICE_LAST_DELIVERY_TIME_INITIALIZED(CoziPreferenceFile.NOTIFICATION_SERVICE, "lastDeliveryTimeInitialized"),

		// Sign Up Activity
		SIGNUP_COBRAND_COBRAND(CoziPreferenceFile.SIGNUP_COBRAND, "cobrand"),

		// Transaction Cache
		TRANSACTION_CACHE_JOURNAL_COUNT(CoziPreferenceFile.TRANSACTION_CACHE, "journalPostCount"),
		TRANSACTION_CACHE_PURCHASE_PENDING(CoziPreferenceFile.TRANSACTION_CACHE, "purchasePending"),

		/**
		 * This key shares the APP_RATINGS file with DONT_PROMPT_FOR_RATINGS, so
		 * clearPreferenceFile(APP_RATINGS) wipes both keys.
		 */
		NEW_USER_USAGE(CoziPreferenceFile.APP_RATINGS, "new_user_usage");

		private CoziPreferenceFile mFileName = null;
		private String mKeyName = null;

		private CoziPreference(CoziPreferenceFile fileName, String keyName) {
			mFileName = fileName;
			mKeyName = keyName;
		}

		/**
		 * Private, so outside callers can't reach a key's file directly. They go through the
		 * static helpers, which always pair the file with the key.
		 */
		private CoziPreferenceFile getPreferenceFileName() {
			return mFileName;
		}

		public String getPreferenceKey() {
			return mKeyName;
		}
	}

	/**
	 * The file-plus-raw-key overloads let callers use keys that the enum doesn't declare. The
	 * default comes back when the key is absent, and SharedPreferences throws ClassCastException
	 * if the key holds a value of another type.
	 */
	public static boolean getBoolean(Context context, CoziPreferenceFile prefFile, String key, boolean defaultValue) {
		SharedPreferences prefs = context.getSharedPreferences(prefFile.getFileName(), Context.MODE_PRIVATE);
		return prefs.getBoolean(key, defaultValue);
	}

	public static int getInt(Context context, CoziPreference coziPreference, int defaultValue) {
		SharedPreferences prefs = context.getSharedPreferences(coziPreference.getPreferenceFileName().getFileName(), Context.MODE_PRIVATE);
		return prefs.getInt(coziPreference.getPreferenceKey(), defaultValue);
	}

	public static String getString(Context context, CoziPreferenceFile prefFile, String key, String defaultValue) {
		SharedPreferences prefs = context.getSharedPreferences(prefFile.getFileName(), Context.MODE_PRIVATE);
		return prefs.getString(key, defaultValue);
	}

	public static String getString(Context context, CoziPreference coziPreference, String defaultValue) {
		SharedPreferences prefs = context.getSharedPreferences(coziPreference.getPreferenceFileName().getFileName(), Context.MODE_PRIVATE);
		return prefs.getString(coziPreference.getPreferenceKey(), defaultValue);
	}

	public static boolean getBoolean(Context context, CoziPreference coziPreference, boolean defaultValue) {
		SharedPreferences prefs = context.getSharedPreferences(coziPreference.getPreferenceFileName().getFileName(), Context.MODE_PRIVATE);
		return prefs.getBoolean(coziPreference.getPreferenceKey(), defaultValue);
	}

	public static long getLong(Context context, CoziPreference coziPreference, long defaultValue) {
		SharedPreferences prefs = context.getSharedPreferences(coziPreference.getPreferenceFileName().getFileName(), Context.MODE_PRIVATE);
		return prefs.getLong(coziPreference.getPreferenceKey(), defaultValue);
	}

	/**
	 * commit writes to disk before returning and reports success as a boolean. Every writer here
	 * ignores that result.
	 */
	public static void putInt(Context context, CoziPreference coziPreference, int value) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(coziPreference.getPreferenceFileName().getFileName(), Context.MODE_PRIVATE).edit();
		prefs.putInt(coziPreference.getPreferenceKey(), value);
		prefs.commit();
	}

	public static void putString(Context context, CoziPreferenceFile prefFile, String key, String value) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(prefFile.getFileName(), Context.MODE_PRIVATE).edit();
		prefs.putString(key, value);
		prefs.commit();
	}

	public static void putString(Context context, CoziPreference coziPreference, String value) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(coziPreference.getPreferenceFileName().getFileName(), Context.MODE_PRIVATE).edit();
		prefs.putString(coziPreference.getPreferenceKey(), value);
		prefs.commit();
	}

	public static void putLong(Context context, CoziPreferenceFile coziPreferenceFile, String key, long value) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(coziPreferenceFile.getFileName(), Context.MODE_PRIVATE).edit();
		prefs.putLong(key, value);
		prefs.commit();
	}

	public static void putLong(Context context, CoziPreference coziPreference, long value) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(coziPreference.getPreferenceFileName().getFileName(), Context.MODE_PRIVATE).edit();
		prefs.putLong(coziPreference.getPreferenceKey(), value);
		prefs.commit();
	}


	public static void putBoolean(Context context, CoziPreferenceFile coziPreferenceFile, String key, boolean value) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(coziPreferenceFile.getFileName(), Context.MODE_PRIVATE).edit();
		prefs.putBoolean(key, value);
		prefs.commit();
	}

	public static void putBoolean(Context context, CoziPreference coziPreference, boolean value) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(coziPreference.getPreferenceFileName().getFileName(), Context.MODE_PRIVATE).edit();
		prefs.putBoolean(coziPreference.getPreferenceKey(), value);
		prefs.commit();
	}

	/**
	 * Layout for stored lists. For example, key "x" holding ["a","b"] is saved as x_COUNT=2,
	 * x_0="a" and x_1="b", all in the key's file.
	 */
	private final static String COUNT_SUFFIX = "_COUNT";

	/**
	 * Reads the count, which is 0 when absent, so a never-written list comes back empty rather
	 * than null. It then reads indexes 0 to count-1, and any missing index becomes a null element.
	 */
	public static List<String> getStringList(Context context, CoziPreference coziPreference) {

		String countKey = coziPreference.getPreferenceKey().concat(COUNT_SUFFIX);
		String preferenceRoot = coziPreference.getPreferenceKey().concat("_");
		SharedPreferences prefs = context.getSharedPreferences(coziPreference.getPreferenceFileName().getFileName(), Context.MODE_PRIVATE);
		int size = prefs.getInt(countKey, 0);
		List<String> selectedMembers = new ArrayList<String>(size);
		for (int i = 0; i < size; i++) {
			selectedMembers.add(prefs.getString(preferenceRoot + i, null));
		}
		return selectedMembers;
	}

	/**
	 * Walks every file constant in declaration order and writes a FILE header, then one line per
	 * entry. Entries come in whatever order getAll's map gives them. A file with no entries gets
	 * only its header. The cast is unchecked because getAll returns Map<String, ?>.
	 */
	@SuppressWarnings("unchecked")
	public static String preferencesToString(Context context) {
		StringBuilder sb = new StringBuilder();
		sb.append("**************************************************\n");
		for (CoziPreferenceFile prefs : CoziPreferenceFile.values()) {
			SharedPreferences sp = context.getSharedPreferences(prefs.getFileName(), Context.MODE_PRIVATE);
			sb.append("FILE: " + prefs.getFileName() + "\n");
			Map<String, Object> preferences = (Map<String, Object>) sp.getAll();
			for (Map.Entry<String, Object> entry : preferences.entrySet()) {
				sb.append("KEY: " + entry.getKey() + ", VALUE: " + entry.getValue().toString() + "\n");
			}
		}
		sb.append("**************************************************\n");
		return sb.toString();
	}

	/**
	 * All changes go into one editor on booleanPreference's file, so the flag and the list land in
	 * a single commit. stringListValue is only read when booleanValue is true, so it may be null
	 * when the flag is false.
	 */
	public static void putBooleanWithStringList(Context context, CoziPreference booleanPreference, boolean booleanValue, CoziPreference stringListPreference, List<String> stringListValue) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(booleanPreference.getPreferenceFileName().getFileName(), Context.MODE_PRIVATE).edit();
		prefs.putBoolean(booleanPreference.getPreferenceKey(), booleanValue);
		String countKey = stringListPreference.getPreferenceKey().concat(COUNT_SUFFIX);
		String preferenceRoot = stringListPreference.getPreferenceKey().concat("_");
		// Old indexed keys are queued for removal first, so a shorter list leaves no stale
		// entries. For example, an old count of 3 and a new list of 2 remove x_0 to x_2, then x_0
		// and x_1 are written again. The later puts replace the queued removals for the reused
		// keys.
		removeStringList(context, stringListPreference, prefs, countKey, preferenceRoot);
		if (booleanValue) {
			prefs.putInt(countKey, stringListValue.size());
			for (int i = 0; i < stringListValue.size(); i++) {
				prefs.putString(preferenceRoot + i, stringListValue.get(i));
			}
		} else {
			// The count is written as 0 rather than removed, so getStringList returns an empty
			// list for a false flag.
			prefs.putInt(countKey, 0);
		}
		prefs.commit();
	}

	/**
	 * Same pattern for a single string. It is removed first and written again only when the flag
	 * is true, so a false flag leaves the key absent and stringValue is ignored.
	 */
	public static void putBooleanWithString(Context context, CoziPreference booleanPreference, boolean booleanValue, CoziPreference stringValuePreference, String stringValue) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(booleanPreference.getPreferenceFileName().getFileName(), Context.MODE_PRIVATE).edit();
		prefs.putBoolean(booleanPreference.getPreferenceKey(), booleanValue);
		prefs.remove(stringValuePreference.getPreferenceKey());
		if (booleanValue) {
			prefs.putString(stringValuePreference.getPreferenceKey(), stringValue);		
		}
		prefs.commit();
	}

	/**
	 * Only queues removals on the caller's editor and commits nothing itself. The old count is
	 * read through a separate SharedPreferences handle for coziPreference's file. When that count
	 * is 0 or missing, nothing is queued.
	 */
	private static void removeStringList(Context context, CoziPreference coziPreference, SharedPreferences.Editor prefs, String countKey, String preferenceRoot) {
		SharedPreferences sp = context.getSharedPreferences(coziPreference.getPreferenceFileName().getFileName(), Context.MODE_PRIVATE);
		int oldSize = sp.getInt(countKey, 0);
		if (oldSize > 0) {
			for (int i = 0; i < oldSize; i++) {
				prefs.remove(preferenceRoot + i);
			}
			prefs.remove(countKey);
		}
	}

	/**
	 * Removes only the key itself. For a list key, the x_COUNT and numbered entries are separate
	 * keys and stay in place.
	 */
	public static void removePreference(Context context, CoziPreference coziPreference) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(coziPreference.getPreferenceFileName().getFileName(), Context.MODE_PRIVATE).edit();
		prefs.remove(coziPreference.getPreferenceKey());
		prefs.commit();
	}

	/**
	 * clear drops every key in the file, including keys written through the raw-key overloads,
	 * then commit applies it.
	 */
	public static void clearPreferenceFile(Context context, CoziPreferenceFile coziPreferenceFile) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(coziPreferenceFile.getFileName(), Context.MODE_PRIVATE).edit();
		prefs.clear();
		prefs.commit();
	}
	
	
	/**
	 * The first call finds no stored id, generates a random UUID string and saves it. Later calls
	 * return that same value. If DEVICE_NOTIFICATIONS is cleared, the next call creates and stores
	 * a new id.
	 */
	public static String getOrCreateAndGetDeviceId(Context context) {
		String deviceId = PreferencesUtils.getString(context, PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_DEVICE_ID, null);
		if (deviceId == null) {
			deviceId = UUID.randomUUID().toString();
			PreferencesUtils.putString(context, PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_DEVICE_ID, deviceId);
		}
		
		return deviceId;
	}
}
