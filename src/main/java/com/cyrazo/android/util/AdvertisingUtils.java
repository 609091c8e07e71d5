/*
 * Supplies ad site IDs for each app area and a small URL query parser. Each getter picks a tablet
 * or phone string resource from the caller's large-screen flag, reads it through the given Context
 * on first use, and keeps it in a static field. Later calls return that stored value without
 * touching resources again. parseQueryString is separate: it turns the part of a URL after the
 * first '?' into a key/value map.
 */
package com.cyrazo.android.util;

import android.content.Context;

import com.cyrazo.android.R;

import java.util.HashMap;
import java.util.Map;

public class AdvertisingUtils {


    public static final String ADMOB_PUBLISHER_ID = "YOUR_ADMOB_PUBLISHER_ID";
    public static final String AREA_CALENDAR = "calendar";
    public static final String AREA_HOME = "home";
    public static final String AREA_TODO = "todo";
    public static final String AREA_JOURNAL = "journal";
    public static final String AREA_SHOPPING = "shopping";
    public static final String AREA_TEST = "test";

    /**
     * Phone-size cache: null means the resource has not been read yet, and each field is filled at
     * most once per process by its getter.
     */
    private static String MOBILE_APPOINTMENT_SITE_ID = null;
    private static String MOBILE_HOME_SITE_ID = null;
    private static String MOBILE_JOURNAL_SITE_ID = null;
    private static String MOBILE_SHOPPING_SITE_ID = null;
    private static String MOBILE_SIGNIN_SITE_ID = null;
    private static String MOBILE_TODO_SITE_ID = null;
    private static String MOBILE_TEST_SITE_ID = null;

    /**
     * Tablet-size cache, kept apart from the phone fields so switching the large-screen flag loads
     * the other resource instead of reusing the wrong ID.
     */
    private static String TABLET_APPOINTMENT_SITE_ID = null;
    private static String TABLET_HOME_SITE_ID = null;
    private static String TABLET_JOURNAL_SITE_ID = null;
    private static String TABLET_SHOPPING_SITE_ID = null;
    private static String TABLET_SIGNIN_SITE_ID = null;
    private static String TABLET_TODO_SITE_ID = null;
    private static String TABLET_TEST_SITE_ID = null;

    /**
     * Lazy lookup: the first call for a screen size reads the resource, and later calls return the
     * cached string even if a different Context is passed. The other getters repeat this pattern
     * for their own resource pair.
     */
    public static String getAppointmentSiteID(Context c, boolean isLargeScreenDevice) {

        String s = null;
        if (isLargeScreenDevice) {
            if (TABLET_APPOINTMENT_SITE_ID == null) {
                TABLET_APPOINTMENT_SITE_ID = c.getString(R.string.appointment_tablet_site_id);
            }
            s = TABLET_APPOINTMENT_SITE_ID;
        } else {
            if (MOBILE_APPOINTMENT_SITE_ID == null) {
                MOBILE_APPOINTMENT_SITE_ID = c.getString(R.string.appointment_mobile_site_id);
            }
            s = MOBILE_APPOINTMENT_SITE_ID;
        }

        return s;
    }

    public static String getHomeSiteID(Context c, boolean isLargeScreenDevice) {

        String s = null;
        if (isLargeScreenDevice) {
            if (TABLET_HOME_SITE_ID == null) {
                TABLET_HOME_SITE_ID = c.getString(R.string.home_tablet_site_id);
            }
            s = TABLET_HOME_SITE_ID;
        } else {
            if (MOBILE_HOME_SITE_ID == null) {
                MOBILE_HOME_SITE_ID = c.getString(R.string.home_mobile_site_id);
            }
            s = MOBILE_HOME_SITE_ID;
        }

        return s;
    }

    public static String getJournalSiteID(Context c, boolean isLargeScreenDevice) {

        String s = null;
        if (isLargeScreenDevice) {
            if (TABLET_JOURNAL_SITE_ID == null) {
                TABLET_JOURNAL_SITE_ID = c.getString(R.string.journal_tablet_site_id);
            }
            s = TABLET_JOURNAL_SITE_ID;
        } else {
            if (MOBILE_JOURNAL_SITE_ID == null) {
                MOBILE_JOURNAL_SITE_ID = c.getString(R.string.journal_mobile_site_id);
            }
            s = MOBILE_JOURNAL_SITE_ID;
        }

        return s;
    }


    public static String getShoppingSiteID(Context c, boolean isLargeScreenDevice) {

        String s = null;
        if (isLargeScreenDevice) {
            if (TABLET_SHOPPING_SITE_ID == null) {
                TABLET_SHOPPING_SITE_ID = c.getString(R.string.shopping_tablet_site_id);
            }
            s = TABLET_SHOPPING_SITE_ID;
        } else {
            if (MOBILE_SHOPPING_SITE_ID == null) {
                MOBILE_SHOPPING_SITE_ID = c.getString(R.string.shopping_mobile_site_id);
            }
            s = MOBILE_SHOPPING_SITE_ID;
        }

        return s;
    }


    public static String getSignInSiteID(Context c, boolean isLargeScreenDevice) {

        String s = null;
        if (isLargeScreenDevice) {
            if (TABLET_SIGNIN_SITE_ID == null) {
                TABLET_SIGNIN_SITE_ID = c.getString(R.string.signin_tablet_site_id);
            }
            s = TABLET_SIGNIN_SITE_ID;
        } else {
            if (MOBILE_SIGNIN_SITE_ID == null) {
                MOBILE_SIGNIN_SITE_ID = c.getString(R.string.signin_mobile_site_id);
            }
            s = MOBILE_SIGNIN_SITE_ID;
        }

        return s;
    }

    public static String getToDoSiteID(Context c, boolean isLargeScreenDevice) {

        String s = null;
        if (isLargeScreenDevice) {
            if (TABLET_TODO_SITE_ID == null) {
                TABLET_TODO_SITE_ID = c.getString(R.string.todo_tablet_site_id);
            }
            s = TABLET_TODO_SITE_ID;
        } else {
            if (MOBILE_TODO_SITE_ID == null) {
                MOBILE_TODO_SITE_ID = c.getString(R.string.todo_mobile_site_id);
            }
            s = MOBILE_TODO_SITE_ID;
        }

        return s;
    }

    /**
     * Both branches read the same resource, but each caches it in its own field, so the tablet and
     * phone values are loaded separately.
     */
    public static String getTestSiteID(Context c, boolean isLargeScreenDevice) {
        String s = null;
        if (isLargeScreenDevice) {
            if (TABLET_TEST_SITE_ID == null) {
                TABLET_TEST_SITE_ID = c.getString(R.string.test_site_id);
            }
            s = TABLET_TEST_SITE_ID;
        } else {
            if (MOBILE_TEST_SITE_ID == null) {
                MOBILE_TEST_SITE_ID = c.getString(R.string.test_site_id);
            }
            s = MOBILE_TEST_SITE_ID;
        }

        return s;
    }

    /**
     * Returns an empty map when there is no '?'. The keys and values keep their raw text and are
     * not URL-decoded, and a null url throws NullPointerException. For example,
     * "p?a=1&b&c=2=3&a=4" yields {a=4, c=2}.
     */
    public static Map<String, String> parseQueryString(String url) {
		Map<String, String> map = new HashMap<String, String>();

		// The limit of 2 splits only at the first '?', so any later '?' characters stay inside the
		// query text.
		String[] parts = url.split("\\?", 2);
		if (parts.length > 1) {
			String[] query_parts = parts[1].split("&");
			for (String part : query_parts) {
				// A value that itself contains '=' is cut at that sign, so only the text between
				// the first and second '=' is kept.
				String[] vals = part.split("=");
				// Pairs with no '=' or an empty value (such as "b" or "b=") produce a single
				// element and are skipped. A repeated key keeps its last value.
				if (vals.length > 1) {
					map.put(vals[0], vals[1]);
				}
			}
		}
		return map;
	}



}
