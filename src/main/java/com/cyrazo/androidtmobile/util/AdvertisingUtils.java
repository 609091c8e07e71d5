/*
 * Supplies ad-related constants and per-area ad site ids, where each id is read from a string
 * resource and kept in a static field after its first lookup. Each getter chooses the tablet or
 * the mobile cache field from its flag, fills that field from the Context only while it is still
 * null, and returns it. parseQueryString is a separate helper that turns the query part of a URL
 * into a parameter map.
 */
package com.cyrazo.androidtmobile.util;

import android.content.Context;

import com.cyrazo.androidtmobile.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds advertising constants and lazily loaded ad site ids.
 */
public class AdvertisingUtils {
    
    public static final String ADMOB_PUBLISHER_ID = "YOUR_ADMOB_PUBLISHER_ID";

    
    public static final String AREA_HOME = "home";
    public static final String AREA_CALENDAR = "calendar";
    public static final String AREA_TODO = "todo";
    public static final String AREA_SHOPPING = "shopping";
    public static final String AREA_JOURNAL = "journal";
    public static final String AREA_TEST = "test";
    
    /**
     * Cached phone-layout site ids; null means not yet loaded, and nothing in this class resets a
     * field once it has been set.
     */
    private static String MOBILE_HOME_SITE_ID = null;
    private static String MOBILE_APPOINTMENT_SITE_ID = null;
    private static String MOBILE_TODO_SITE_ID = null;
    private static String MOBILE_SHOPPING_SITE_ID = null;
    private static String MOBILE_JOURNAL_SITE_ID = null;
    private static String MOBILE_SIGNIN_SITE_ID = null;
    private static String MOBILE_TEST_SITE_ID = null;
    
    /**
     * Cached tablet-layout site ids, filled and read the same way as the mobile fields above.
     */
    private static String TABLET_HOME_SITE_ID = null;
    private static String TABLET_APPOINTMENT_SITE_ID = null;
    private static String TABLET_TODO_SITE_ID = null;
    private static String TABLET_SHOPPING_SITE_ID = null;
    private static String TABLET_JOURNAL_SITE_ID = null;
    private static String TABLET_SIGNIN_SITE_ID = null;
    private static String TABLET_TEST_SITE_ID = null;
    
    

    /**
     * On the first call with true, reads appointment_tablet_site_id through c and stores it. Later
     * calls with true return the stored value without touching c, so the Context matters only on
     * the first call for each branch. A missing resource makes getString throw rather than return
     * null.
     */
    public static String getAppointmentSiteID(Context c, boolean isLargeScreenDevice) {
        String siteId = null;

        if (isLargeScreenDevice) {
            if (TABLET_APPOINTMENT_SITE_ID == null) {
                TABLET_APPOINTMENT_SITE_ID = c.getString(R.string.appointment_tablet_site_id);
            }
            siteId = TABLET_APPOINTMENT_SITE_ID;

        } else {
            if (MOBILE_APPOINTMENT_SITE_ID == null) {
                MOBILE_APPOINTMENT_SITE_ID = c.getString(R.string.appointment_mobile_site_id);
            }
            siteId = MOBILE_APPOINTMENT_SITE_ID;
        }
        return siteId;
    }
    
    /**
     * Same lazy pattern as the appointment getter, using the home resources.
     */
    public static String getHomeSiteID(Context c, boolean isLargeScreenDevice) {
        String siteId = null;

        if (isLargeScreenDevice) {
            if (TABLET_HOME_SITE_ID == null) {
                TABLET_HOME_SITE_ID = c.getString(R.string.home_tablet_site_id);
            }
            siteId = TABLET_HOME_SITE_ID;

        } else {
            if (MOBILE_HOME_SITE_ID == null) {
                MOBILE_HOME_SITE_ID = c.getString(R.string.home_mobile_site_id);
            }
            siteId = MOBILE_HOME_SITE_ID;

        }
        return siteId;
    }
    
    public static String getJournalSiteID(Context c, boolean isLargeScreenDevice) {
        String siteId = null;

        if (isLargeScreenDevice) {
            if (TABLET_JOURNAL_SITE_ID == null) {
                TABLET_JOURNAL_SITE_ID = c.getString(R.string.journal_tablet_site_id);
            }
            siteId = TABLET_JOURNAL_SITE_ID;

        } else {
            if (MOBILE_JOURNAL_SITE_ID == null) {
                MOBILE_JOURNAL_SITE_ID = c.getString(R.string.journal_mobile_site_id);
            }
            siteId = MOBILE_JOURNAL_SITE_ID;

        }
        return siteId;
    }
    
    public static String getShoppingSiteID(Context c, boolean isLargeScreenDevice) {
        String siteId = null;

        if (isLargeScreenDevice) {
            if (TABLET_SHOPPING_SITE_ID == null) {
                TABLET_SHOPPING_SITE_ID = c.getString(R.string.shopping_tablet_site_id);
            }
            siteId = TABLET_SHOPPING_SITE_ID;

        } else {
            if (MOBILE_SHOPPING_SITE_ID == null) {
                MOBILE_SHOPPING_SITE_ID = c.getString(R.string.shopping_mobile_site_id);
            }
            siteId = MOBILE_SHOPPING_SITE_ID;

        }
        return siteId;
    }
    
    /**
     * Sign-in ids are served only through this getter; they follow the same lazy pattern.
     */
    public static String getSignInSiteID(Context c, boolean isLargeScreenDevice) {
        String siteId = null;

        if (isLargeScreenDevice) {
            if (TABLET_SIGNIN_SITE_ID == null) {
                TABLET_SIGNIN_SITE_ID = c.getString(R.string.signin_tablet_site_id);
            }
            siteId = TABLET_SIGNIN_SITE_ID;

        } else {
            if (MOBILE_SIGNIN_SITE_ID == null) {
                MOBILE_SIGNIN_SITE_ID = c.getString(R.string.signin_mobile_site_id);
            }
            siteId = MOBILE_SIGNIN_SITE_ID;

        }
        return siteId;
    }
    
    public static String getToDoSiteID(Context c, boolean isLargeScreenDevice) {
        String siteId = null;

        if (isLargeScreenDevice) {
            if (TABLET_TODO_SITE_ID == null) {
                TABLET_TODO_SITE_ID = c.getString(R.string.todo_tablet_site_id);
            }
            siteId = TABLET_TODO_SITE_ID;

        } else {
            if (MOBILE_TODO_SITE_ID == null) {
                MOBILE_TODO_SITE_ID = c.getString(R.string.todo_mobile_site_id);
            }
            siteId = MOBILE_TODO_SITE_ID;

        }
        return siteId;
    }
    
    /**
     * Both branches read the same test_site_id resource, so the flag only chooses which field
     * caches the value.
     */
    public static String getTestSiteID(Context c, boolean isLargeScreenDevice) {
        String siteId = null;

        if (isLargeScreenDevice) {
            if (TABLET_TEST_SITE_ID == null) {
                TABLET_TEST_SITE_ID = c.getString(R.string.test_site_id);
            }
            siteId = TABLET_TEST_SITE_ID;

        } else {
            if (MOBILE_TEST_SITE_ID == null) {
                MOBILE_TEST_SITE_ID = c.getString(R.string.test_site_id);
            }
            siteId = MOBILE_TEST_SITE_ID;

        }
        return siteId;
    }
    
    /**
     * General method to parse query strings
     * @param url
     * @return
     */
    public static Map<String, String> parseQueryString(String url) {
        // The result is never null; a URL with no '?' yields an empty map, while a null url throws
        // NullPointerException at the split below.
        Map<String ,String> map = new HashMap<String, String>();
        // The limit of 2 splits only at the first '?', so any later '?' stays inside the query
        // text.
        String[] sideA = url.split("\\?", 2);// [0] is the part before '?', [1] the query string
        if (sideA.length > 1) {
            String[] paramArray = null;
            paramArray = sideA[1].split("&");// "param=value" pairs
            for (String param : paramArray) {
                // Splitting "z=2=3" gives ["z","2","3"], so only "2" is kept; a value that
                // contains '=' is cut at its first '='.
                String[] pair = param.split("=");// pair[0] = param, pair[1] = value
                // Parameters without a value are dropped: "y" gives one element, and "x=" also
                // gives one because split removes trailing empty strings.
                if (pair.length > 1) {
                    // A repeated key keeps its last value, e.g. "a?x=1&x=4" maps x to "4".
                    map.put(pair[0], pair[1]);
                }
            }
        }
        return map;
    }

}
