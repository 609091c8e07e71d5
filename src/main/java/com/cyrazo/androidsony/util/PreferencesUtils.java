package com.cyrazo.androidsony.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PreferencesUtils {

	/**
	 * Appended to a list's key to form the key that holds its element count.
	 */
	private static final String COUNT_SUFFIX = "_COUNT";

	public static String getString(Context ctx, CoziPreference key, String defaultValue) {
		// getString, getInt, getBoolean and getLong throw ClassCastException if the key was stored
		// with a different type.
		SharedPreferences settings = ctx.getSharedPreferences(key.getPreferenceFileName().getFileName(), Context.MODE_PRIVATE);
		return settings.getString(key.getPreferenceKey(), defaultValue);
	}

	public static int getInt(Context ctx, CoziPreference key, int defaultValue) {
		SharedPreferences settings = ctx.getSharedPreferences(key.getPreferenceFileName().getFileName(), Context.MODE_PRIVATE);
		return settings.getInt(key.getPreferenceKey(), defaultValue);
	}

	public static boolean getBoolean(Context ctx, CoziPreference key, boolean defaultValue) {
		SharedPreferences settings = ctx.getSharedPreferences(key.getPreferenceFileName().getFileName(), Context.MODE_PRIVATE);
		return settings.getBoolean(key.getPreferenceKey(), defaultValue);
	}
	
	public static long getLong(Context ctx, CoziPreference key, long defaultValue) {
		SharedPreferences settings = ctx.getSharedPreferences(key.getPreferenceFileName().getFileName(), Context.MODE_PRIVATE);
		return settings.getLong(key.getPreferenceKey(), defaultValue);
	}

	public static void putBoolean(Context ctx, CoziPreference key, boolean value) {
		SharedPreferences.Editor settings = ctx.getSharedPreferences(key.getPreferenceFileName().getFileName(), Context.MODE_PRIVATE).edit();
		settings.putBoolean(key.getPreferenceKey(), value);
		// commit writes synchronously, so the value is stored when this method returns. Its result
		// is not checked.
		settings.commit();
	}

	public static List<String> getStringList(Context ctx, CoziPreference key) {
		// A list is stored as a count under "<key>_COUNT" plus one string per index under
		// "<key>_0" to "<key>_<count-1>".
		String countKey = key.getPreferenceKey().concat(COUNT_SUFFIX);
		String preferenceRoot = key.getPreferenceKey().concat("_");

		SharedPreferences settings = ctx.getSharedPreferences(key.getPreferenceFileName().getFileName(), Context.MODE_PRIVATE);

		// A missing count gives an empty list.
		int size = settings.getInt(countKey, 0);
		List<String> selectedMembers = new ArrayList<String>(size);
		for (int i = 0; i < size; i++) {
			// An index missing from the file adds a null element, so the list always has exactly
			// count elements.
			selectedMembers.add(settings.getString(preferenceRoot + i, null));
		}
		return selectedMembers;
	}

	public static String preferencesToString(Context ctx) {
		StringBuilder sb = new StringBuilder();
		sb.append("**************************************************\n");

		// Walks every file declared in CoziPreferenceFile. Values written to other preference
		// files are not shown.
		for (CoziPreferenceFile file : CoziPreferenceFile.values()) {
			SharedPreferences settings = ctx.getSharedPreferences(file.getFileName(), Context.MODE_PRIVATE);
			sb.append("FILE: " + file.getFileName() + "\n");
			Map<String, ?> allPreferences = settings.getAll();
			for (Map.Entry<String, ?> entry : allPreferences.entrySet()) {
				sb.append("KEY: " + entry.getKey() + ", VALUE: " + entry.getValue().toString() + "\n");
			}
		}
		sb.append("**************************************************\n");
		return sb.toString();
	}

	/**
	 * Set a boolean value and a string list in a single commit rather than as a two step non-atomic process.
	 */
	public static void putBooleanWithStringList(Context ctx, CoziPreference booleanPreference, boolean booleanValue, CoziPreference stringListPreference, List<String> stringListValue) {
		// Every write below goes through this one editor on the boolean preference's file, so the
		// flag and the whole list land in a single commit.
		SharedPreferences.Editor editor = ctx.getSharedPreferences(booleanPreference.getPreferenceFileName().getFileName(), Context.MODE_PRIVATE).edit();
		editor.putBoolean(booleanPreference.getPreferenceKey(), booleanValue);

		String countKey = stringListPreference.getPreferenceKey().concat(COUNT_SUFFIX);
		String preferenceRoot = stringListPreference.getPreferenceKey().concat("_");

		// Removal is queued before the new entries, so a later put for the same key replaces it.
		// For example, with 5 stored entries and a new list of 2, keys _2 to _4 are removed, _0
		// and _1 are rewritten, and the count becomes 2.
		removeStringList(ctx, stringListPreference, editor, countKey, preferenceRoot);

		// The list is stored only while the flag is true. Otherwise it is left empty, and
		// stringListValue is never read.
		if (booleanValue) {
			editor.putInt(countKey, stringListValue.size());
			for (int i = 0; i < stringListValue.size(); i++) {
				editor.putString(preferenceRoot + i, stringListValue.get(i));
			}
		}
		else {
			editor.putInt(countKey, 0);
		}
		editor.commit();
	}

	/**
	 * Set a boolean value and a string in a single commit rather than as a two step non-atomic process.
	 */
	public static void putBooleanWithString(Context ctx, CoziPreference booleanPreference, boolean booleanValue, CoziPreference stringPreference, String stringValue) {
		SharedPreferences.Editor editor = ctx.getSharedPreferences(booleanPreference.getPreferenceFileName().getFileName(), Context.MODE_PRIVATE).edit();
		editor.putBoolean(booleanPreference.getPreferenceKey(), booleanValue);
		// The old string is removed first so that a false flag leaves no stale value behind. When
		// the flag is true, the put replaces the removal.
		editor.remove(stringPreference.getPreferenceKey());
		if (booleanValue) {
			editor.putString(stringPreference.getPreferenceKey(), stringValue);
		}

		editor.commit();
	}

	/**
	 * Reads the count from what is already committed, not from pending edits in the editor.
	 * Nothing is queued when the count is zero or missing.
	 */
	private static void removeStringList(Context ctx, CoziPreference key, SharedPreferences.Editor editor, String countKey, String preferenceRoot) {
		SharedPreferences settings = ctx.getSharedPreferences(key.getPreferenceFileName().getFileName(), Context.MODE_PRIVATE);
		int countValue = settings.getInt(countKey, 0);

		if (countValue > 0) {
			for (int i = 0; i < countValue; i++) {
				editor.remove(preferenceRoot + i);
			}
			editor.remove(countKey);
		}
	}

	public static void removePreference(Context ctx, CoziPreference key) {
		SharedPreferences.Editor settings = ctx.getSharedPreferences(key.getPreferenceFileName().getFileName(), Context.MODE_PRIVATE).edit();
		// Removes only this exact key. A string list stored under this key keeps its count and
		// indexed entries.
		settings.remove(key.getPreferenceKey());
		settings.commit();
	}

	public static void clearPreferenceFile(Context ctx, CoziPreferenceFile key) {
		SharedPreferences.Editor settings = ctx.getSharedPreferences(key.getFileName(), Context.MODE_PRIVATE).edit();
		// Removes every key in the file, including any string lists in it.
		settings.clear();
		settings.commit();
	}

	/**
	 * Put an int into preferences storage.
	 *
	 * @param ctx Application context.
	 * @param key Preference key.
	 * @param value Value placed in Shared Preferences.
	 */
	public static void putInt(Context ctx, CoziPreference key, int value) {
		SharedPreferences.Editor settings = ctx.getSharedPreferences(key.getPreferenceFileName().getFileName(), Context.MODE_PRIVATE).edit();
		settings.putInt(key.getPreferenceKey(), value);
		settings.commit();
	}

	/**
	 * Put a String into preference storage in a raw file
	 *
	 * @param ctx  Application context.
	 * @param file Preference File stored in a raw file.
	 * @param key  Preference key.
	 * @param value String placed in Shared Preferences.
	 */
	public static void putString(Context ctx, CoziPreferenceFile file, String key, String value) {
		// This overload takes a free-form key, so callers must make sure it doesn't collide with a
		// CoziPreference key in the same file.
		SharedPreferences.Editor settings = ctx.getSharedPreferences(file.getFileName(), Context.MODE_PRIVATE).edit();
		settings.putString(key, value);
		settings.commit();
	}

	/**
	 * Put a String into preference storage
	 *
	 * @param ctx Application context.
	 * @param key Preference key.
	 * @param value String placed in Shared Preferences.
	 */
	public static void putString(Context ctx, CoziPreference key, String value) {
		SharedPreferences.Editor settings = ctx.getSharedPreferences(key.getPreferenceFileName().getFileName(), Context.MODE_PRIVATE).edit();
		settings.putString(key.getPreferenceKey(), value);
		settings.commit();
	}

	public static void putLong(Context ctx, CoziPreferenceFile file, String key, long value) {
		SharedPreferences.Editor settings = ctx.getSharedPreferences(file.getFileName(), Context.MODE_PRIVATE).edit();
		settings.putLong(key, value);
		settings.commit();		
	}
	 
	public static void putLong(Context ctx, CoziPreference key, long value) {
		SharedPreferences.Editor settings = ctx.getSharedPreferences(key.getPreferenceFileName().getFileName(), Context.MODE_PRIVATE).edit();
		settings.putLong(key.getPreferenceKey(), value);
		settings.commit();		
	}	
	
	/**
	 * Return a boolean from Shared Preferences in a raw file
	 *
	 * @param ctx  Application context.
	 * @param file PreferenceFile stored in a raw file.
	 * @param key  Preference key.
	 * @param defaultValue Default value returned if no value is stored.
	 *
	 * @return Stored value.
	 */
	public static boolean getBoolean(Context ctx, CoziPreferenceFile file, String key, boolean defaultValue) {
		SharedPreferences settings = ctx.getSharedPreferences(file.getFileName(), Context.MODE_PRIVATE);
		return settings.getBoolean(key, defaultValue);
	}
	
	/**
	 * Return a String from Shared Preferences in a raw file
	 *
	 * @param ctx  Application context.
	 * @param file PreferenceFile stored in a raw file.
	 * @param key  Preference key.
	 * @param defaultValue Default value returned if stored value is null (not found).
	 *
	 * @return Stored value.
	 */
	public static String getString(Context ctx, CoziPreferenceFile file, String key, String defaultValue) {
		SharedPreferences settings = ctx.getSharedPreferences(file.getFileName(), Context.MODE_PRIVATE);
		return settings.getString(key, defaultValue);
	}
	
	/**
	 * Put a boolean into preference storage in a raw file
	 *
	 * @param ctx  Application context.
	 * @param file PreferenceFile stored in a raw file.
	 * @param key  Preference key.
	 * @param value Value placed in Shared Preferences.
	 */
	public static void putBoolean(Context ctx, CoziPreferenceFile file, String key, boolean value) {
		SharedPreferences.Editor settings = ctx.getSharedPreferences(file.getFileName(), Context.MODE_PRIVATE).edit();
		settings.putBoolean(key, value);
		settings.commit();
	}	

	/**
	 * Returns the user's device id or else generates a new one
	 */
	public static String getOrCreateAndGetDeviceId(Context context) {
		String deviceId = getString(context, CoziPreference.DEVICE_NOTIFICATIONS_DEVICE_ID, null);
		if(deviceId == null) {
			// A new id is made only when none is stored, and it is persisted before returning, so
			// later calls return the same id.
			deviceId = UUID.randomUUID().toString();
			putString(context, CoziPreference.DEVICE_NOTIFICATIONS_DEVICE_ID, deviceId);
		}
		return deviceId;
	}

	/**
	 * Each string is the on-disk SharedPreferences file name. Changing one orphans the values
	 * already stored under the old name, but the constant names can change freely.
	 */
	public enum CoziPreferenceFile {
		//Ads
		AI_MATCH_ADAPTER("CoziAdMarvelAdapter"),
		APP_RATINGS("App_Ratings"),
		APP_RATING_REQUESTED("App_Ratings_Requested"),
		CALENDAR_ETAGS("com.cyrazo.androidsony.model.Calendar"),
		COZI_GOLD("CoziGold"),
		DEBUG_UPDATE_MESSAGE("debugUpdateMsg"),
		DEBUGGING_PREFERENCES("DebuggingPreferences"),
		DEVICE_NOTIFICATIONS("DeviceNotifications"),
		IUE("com.cyrazo.androidsony.activity.EditCalendarItem"),
		MONTH_VIEW_UPSELL("month_view_upsell"),
		BIRTHDAYS_UPSELL("birthdays_upsell"),
		NOTIFICATION_SERVICE("com.cyrazo.androidsony.notificationservice.CoziNotificationService"),
		PENDING_REMINDERS_ETAGS("com.cyrazo.androidsony.model.PendingReminders"),
		SIGNUP_COBRAND("com.cyrazo.androidsony.activity.SignUp"),
		TAKEOVER_PREFS("TakeoverPrefs"),
		TRANSACTION_CACHE("com.cyrazo.androidsony.cache.TransactionCache");

		private String mFileName;

		CoziPreferenceFile(String fileName) {
			mFileName = fileName;
		}

		public String getFileName() {
			return mFileName;
		}
	}

	/**
	 * Each constant binds a key to the file it lives in, so every read and write through that
	 * constant uses the same file. Changing a key string loses the value already stored under the
	 * old key.
	 */
	public enum CoziPreference { //Name included for common usages of the preferences no matter which file and key they are stored in.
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

		CoziPreference(CoziPreferenceFile fileName, String keyName) {
			mFileName = fileName;
			mKeyName = keyName;
		}

		/**
		 * Private, but still reachable from PreferencesUtils because the enum is nested in it.
		 * This keeps the file choice inside this class.
		 */
		private CoziPreferenceFile getPreferenceFileName() {
			return mFileName;
		}

		public String getPreferenceKey() {
			return mKeyName;
		}
	}
}
