/*
 * Supplies screen-specific site id strings and splits a URL's query string into a key/value map.
 * Each getter picks a tablet or mobile slot from its flag. On the first call it reads the matching
 * string resource and keeps it in a static field, so later calls return the cached value. The area
 * constants and the parsing helper share no state with the getters.
 */
package com.cyrazo.androidfree.util;

import android.content.Context;

import com.cyrazo.androidfree.R;

import java.util.HashMap;
import java.util.Map;

public class AdvertisingUtils {	
	//Admob 
	public static final String ADMOB_PUBLISHER_ID = "YOUR_ADMOB_PUBLISHER_ID";
	public static final String AREA_TODO = "todo";
	public static final String AREA_CALENDAR = "calendar";
	public static final String AREA_HOME = "home";
	public static final String AREA_JOURNAL = "journal";
	public static final String AREA_SHOPPING = "shopping";
	public static final String AREA_TEST = "test";
	
	// Site ids, loaded lazily from string resources
	private static String MOBILE_APPOINTMENT_SITE_ID = null;
	private static String MOBILE_HOME_SITE_ID = null;
	private static String MOBILE_JOURNAL_SITE_ID = null;
	private static String MOBILE_SHOPPING_SITE_ID = null;
	private static String MOBILE_SIGNIN_SITE_ID = null;
	private static String MOBILE_TODO_SITE_ID = null;
	private static String MOBILE_TEST_SITE_ID = null;
	
	/**
	 * Tablet slots mirror the mobile ones, so each screen can cache two different ids side by
	 * side.
	 */
	private static String TABLET_APPOINTMENT_SITE_ID = null;
	private static String TABLET_HOME_SITE_ID = null;
	private static String TABLET_JOURNAL_SITE_ID = null;
	private static String TABLET_SHOPPING_SITE_ID = null;
	private static String TABLET_SIGNIN_SITE_ID = null;
	private static String TABLET_TODO_SITE_ID = null;
	private static String TABLET_TEST_SITE_ID = null;
	
	/**
	 * Later calls for a slot that is already filled ignore the Context, because the cached string
	 * is returned without reading resources again. Every getter below follows this same pattern.
	 */
	public static String getAppointmentSiteID(Context context, boolean tablet) {
		if (tablet) {
			if (TABLET_APPOINTMENT_SITE_ID == null) {
				TABLET_APPOINTMENT_SITE_ID = context.getString(R.string.appointment_tablet_site_id);
			}
			return TABLET_APPOINTMENT_SITE_ID; 
		} else {
			if (MOBILE_APPOINTMENT_SITE_ID == null) {
				MOBILE_APPOINTMENT_SITE_ID = context.getString(R.string.appointment_mobile_site_id);
			}
			return MOBILE_APPOINTMENT_SITE_ID; 
		}
	}

	public static String getHomeSiteID(Context context, boolean tablet) {
		if (tablet) {
			if (TABLET_HOME_SITE_ID == null) {
				TABLET_HOME_SITE_ID = context.getString(R.string.home_tablet_site_id);
			}
			return TABLET_HOME_SITE_ID; 
		} else {
			if (MOBILE_HOME_SITE_ID == null) {
				MOBILE_HOME_SITE_ID = context.getString(R.string.home_mobile_site_id);
			}
			return MOBILE_HOME_SITE_ID; 
		}
	}
	
	public static String getJournalSiteID(Context context, boolean tablet) {
		if (tablet) {
			if (TABLET_JOURNAL_SITE_ID == null) {
				TABLET_JOURNAL_SITE_ID = context.getString(R.string.journal_tablet_site_id);
			}
			return TABLET_JOURNAL_SITE_ID; 
		} else {
			if (MOBILE_JOURNAL_SITE_ID == null) {
				MOBILE_JOURNAL_SITE_ID = context.getString(R.string.journal_mobile_site_id);
			}
			return MOBILE_JOURNAL_SITE_ID; 
		}
	}	
	
	public static String getShoppingSiteID(Context context, boolean tablet) {
		if (tablet) {
			if (TABLET_SHOPPING_SITE_ID == null) {
				TABLET_SHOPPING_SITE_ID = context.getString(R.string.shopping_tablet_site_id);
			}
			return TABLET_SHOPPING_SITE_ID; 
		} else {
			if (MOBILE_SHOPPING_SITE_ID == null) {
				MOBILE_SHOPPING_SITE_ID = context.getString(R.string.shopping_mobile_site_id);
			}
			return MOBILE_SHOPPING_SITE_ID; 
		}
	}
	
	public static String getSignInSiteID(Context context, boolean tablet) {
		if (tablet) {
			if (TABLET_SIGNIN_SITE_ID == null) {
				TABLET_SIGNIN_SITE_ID = context.getString(R.string.signin_tablet_site_id);
			}
			return TABLET_SIGNIN_SITE_ID; 
		} else {
			if (MOBILE_SIGNIN_SITE_ID == null) {
				MOBILE_SIGNIN_SITE_ID = context.getString(R.string.signin_mobile_site_id);
			}
			return MOBILE_SIGNIN_SITE_ID; 
		}
	}
	
	public static String getToDoSiteID(Context context, boolean tablet) {
		if (tablet) {
			if (TABLET_TODO_SITE_ID == null) {
				TABLET_TODO_SITE_ID = context.getString(R.string.todo_tablet_site_id);
			}
			return TABLET_TODO_SITE_ID; 
		} else {
			if (MOBILE_TODO_SITE_ID == null) {
				MOBILE_TODO_SITE_ID = context.getString(R.string.todo_mobile_site_id);
			}
			return MOBILE_TODO_SITE_ID; 
		}
	}
	
	/**
	 * Both branches read the same resource but fill separate fields, so each slot is loaded on its
	 * own first call.
	 */
	public static String getTestSiteID(Context context, boolean tablet) {
		if (tablet) {
			if (TABLET_TEST_SITE_ID == null) {
				TABLET_TEST_SITE_ID = context.getString(R.string.test_site_id);
			}
			return TABLET_TEST_SITE_ID;
		} else {
			if (MOBILE_TEST_SITE_ID == null) {
				MOBILE_TEST_SITE_ID = context.getString(R.string.test_site_id);
			}
			return MOBILE_TEST_SITE_ID; 
		}
	}
	
	
	/**
	 * Keys and values are stored as written, with no percent-decoding. A URL without '?' gives an
	 * empty map, and later duplicate keys overwrite earlier ones. A null url throws
	 * NullPointerException at the first split.
	 */
	public static Map<String,String> parseQueryString(String url) {		
		Map<String,String> params = new HashMap<String,String>();

		// The limit of 2 keeps any later '?' inside the query part instead of splitting on it
		// again.
		String[] qs = url.split("\\?", 2);

		if (qs.length > 1) {
			for (String q : qs[1].split("&")) {
				String[] splitted = q.split("=");
				// For "p?a=1&b=&c=2=3" the map is {a=1, c=2}. "b=" splits into one element and is
				// dropped, and "c=2=3" keeps only the piece after the first '='.
				if (splitted.length > 1) {
					params.put(splitted[0], splitted[1]);
				}
			}
		}

		return params;
	}
}
