/*
 * Resolves ad site identifiers for each app area and screen class, and pulls the parameters out of
 * a URL-style query string. Each getter uses the largeScreenDevice flag to pick a tablet or a
 * mobile slot, so the two screen classes never share a cached value. A slot is loaded from a
 * string resource on its first request and then served from a static field for the life of the
 * class. A later resource or locale change is therefore not picked up.
 */
package com.cyrazo.androidsony.util;

import android.content.Context;

import com.cyrazo.androidsony.R;

import java.util.HashMap;
import java.util.Map;

public class AdvertisingUtils {
    
    public static final String AREA_HOME = "home";    
    
    public static final String AREA_CALENDAR = "calendar";
    
    public static final String AREA_TODO = "todo";
    
    public static final String AREA_SHOPPING = "shopping";
    
    public static final String AREA_JOURNAL = "journal";
    
    public static final String AREA_TEST = "test";
    
    public static final String ADMOB_PUBLISHER_ID = "YOUR_ADMOB_PUBLISHER_ID";
    
    /**
     * Lazily filled caches for phone-sized screens, one per area; null means the resource has not
     * been read yet.
     */
    private static String MOBILE_APPOINTMENT_SITE_ID = null;
    private static String MOBILE_HOME_SITE_ID = null;
    private static String MOBILE_JOURNAL_SITE_ID = null;
    private static String MOBILE_SHOPPING_SITE_ID = null;
    private static String MOBILE_SIGNIN_SITE_ID = null;
    private static String MOBILE_TODO_SITE_ID = null;
    private static String MOBILE_TEST_SITE_ID = null;
    
    /**
     * Tablet counterparts of the mobile caches above, filled only when a getter is called with
     * largeScreenDevice true.
     */
    private static String TABLET_APPOINTMENT_SITE_ID = null;
    private static String TABLET_HOME_SITE_ID = null;
    private static String TABLET_JOURNAL_SITE_ID = null;
    private static String TABLET_SHOPPING_SITE_ID = null;
    private static String TABLET_SIGNIN_SITE_ID = null;
    private static String TABLET_TODO_SITE_ID = null;
    private static String TABLET_TEST_SITE_ID = null;
    
    /**
     * The Context is read only on the first call for the chosen slot; later calls return the
     * cached string and ignore the context passed in.
     */
    public static String getAppointmentSiteID(Context context, boolean largeScreenDevice) {
                
        String siteID;
        if (largeScreenDevice) {
            // Only null triggers a load, so a resource that resolves to an empty string is cached
            // and returned like any other value.
            if (TABLET_APPOINTMENT_SITE_ID == null) {
                TABLET_APPOINTMENT_SITE_ID = context.getString(R.string.appointment_tablet_site_id);
            }
            siteID = TABLET_APPOINTMENT_SITE_ID;;
        } else {
            if (MOBILE_APPOINTMENT_SITE_ID == null) {
                MOBILE_APPOINTMENT_SITE_ID = context.getString(R.string.appointment_mobile_site_id);
            }
            siteID = MOBILE_APPOINTMENT_SITE_ID;
        }
        return siteID;
    }

    /**
     * Follows the same lazy tablet-or-mobile pattern as the appointment getter, with the home
     * resources.
     */
    public static String getHomeSiteID(Context context, boolean largeScreenDevice) {
        String siteID;
        
        if (largeScreenDevice) {
            if (TABLET_HOME_SITE_ID == null) {
                TABLET_HOME_SITE_ID = context.getString(R.string.home_tablet_site_id);
            }
            siteID = TABLET_HOME_SITE_ID;;
        } else {
            if (MOBILE_HOME_SITE_ID == null) {
                MOBILE_HOME_SITE_ID = context.getString(R.string.home_mobile_site_id);
            }
            siteID = MOBILE_HOME_SITE_ID;
        }
        return siteID;
    }

    public static String getJournalSiteID(Context context, boolean largeScreenDevice) {
        String siteID;
        if (largeScreenDevice) {
            if (TABLET_JOURNAL_SITE_ID == null) {
                TABLET_JOURNAL_SITE_ID = context.getString(R.string.journal_tablet_site_id);
            }
            siteID = TABLET_JOURNAL_SITE_ID;;
        } else {
            if (MOBILE_JOURNAL_SITE_ID == null) {
                MOBILE_JOURNAL_SITE_ID = context.getString(R.string.journal_mobile_site_id);
            }
            siteID = MOBILE_JOURNAL_SITE_ID;
        }
        return siteID;
    }

    public static String getShoppingSiteID(Context context, boolean largeScreenDevice) {
        String siteID;
        if (largeScreenDevice) {
            if (TABLET_SHOPPING_SITE_ID == null) {
                TABLET_SHOPPING_SITE_ID = context.getString(R.string.shopping_tablet_site_id);
            }
            siteID = TABLET_SHOPPING_SITE_ID;;
        } else {
            if (MOBILE_SHOPPING_SITE_ID == null) {
                MOBILE_SHOPPING_SITE_ID = context.getString(R.string.shopping_mobile_site_id);
            }
            siteID = MOBILE_SHOPPING_SITE_ID;
        }
        return siteID;
    }

    /**
     * Same lazy pattern; the sign-in slots have no matching AREA_ constant.
     */
    public static String getSignInSiteID(Context context, boolean largeScreenDevice) {
        String siteID;
        
        if (largeScreenDevice) {
            if (TABLET_SIGNIN_SITE_ID == null) {
                TABLET_SIGNIN_SITE_ID = context.getString(R.string.signin_tablet_site_id);
            }
            siteID = TABLET_SIGNIN_SITE_ID;;
        } else {
            if (MOBILE_SIGNIN_SITE_ID == null) {
                MOBILE_SIGNIN_SITE_ID = context.getString(R.string.signin_mobile_site_id);
            }
            siteID = MOBILE_SIGNIN_SITE_ID;
        }
        return siteID;
    }
    
    public static String getToDoSiteID(Context context, boolean largeScreenDevice) {
        String siteID;
        if (largeScreenDevice) {
            if (TABLET_TODO_SITE_ID == null) {
                TABLET_TODO_SITE_ID = context.getString(R.string.todo_tablet_site_id);
            }
            siteID = TABLET_TODO_SITE_ID;;
        } else {
            if (MOBILE_TODO_SITE_ID == null) {
                MOBILE_TODO_SITE_ID = context.getString(R.string.todo_mobile_site_id);
            }
            siteID = MOBILE_TODO_SITE_ID;
        }
        return siteID;
    }

    /**
     * Both branches read the same test resource but cache it in separate slots, so the flag
     * changes only which field is filled.
     */
    public static String getTestSiteID(Context context, boolean largeScreenDevice) {
        String siteID;
        if (largeScreenDevice) {
            if (TABLET_TEST_SITE_ID == null) {
                TABLET_TEST_SITE_ID = context.getString(R.string.test_site_id);
            }
            siteID = TABLET_TEST_SITE_ID;;
        } else {
            if (MOBILE_TEST_SITE_ID == null) {
                MOBILE_TEST_SITE_ID = context.getString(R.string.test_site_id);
            }
            siteID = MOBILE_TEST_SITE_ID;
        }
        return siteID;
    }

    
    /**
     * Example: "page?a=1&b=2" gives {a=1, b=2}. A string with no '?' gives an empty map. The
     * argument must be non-null because split is called on it directly. Values are not
     * URL-decoded.
     */
    public static Map<String, String> parseQueryString(String queryString) { 
        Map<String, String> queryNameValuePairs = new HashMap<String, String>();
        // The limit of 2 splits only at the first '?', so any later '?' stays inside the parameter
        // part.
        String[] pairs = queryString.split("\\?", 2);
        
        
        if (pairs.length > 1) {
            // A later duplicate name overwrites the earlier value in the HashMap.
            String[] nameValuePair = pairs[1].split("&");
            
            for (String queryPair : nameValuePair) {
               // Trailing empty strings are dropped by split, so "x=" and a bare "x" both yield
               // one element and are skipped. In "k=a=b" only "a" is kept.
               String[] kv = queryPair.split("=");
               if (kv.length > 1) {
                   queryNameValuePairs.put(kv[0], kv[1]);
               }
            } 
        }

        return queryNameValuePairs;
    }


    
    
}
