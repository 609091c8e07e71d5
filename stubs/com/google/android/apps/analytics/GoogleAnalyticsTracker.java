/*
 * Stand-in for GoogleAnalyticsTracker of the Google Analytics SDK for Android v1 (libGoogleAnalytics.jar),
 * outside code that no registry serves. It sends nothing: it only keeps, in memory, what the app
 * tells it. Members: those AnalyticsUtils and CoziBaseActivity call.
 */
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleAnalyticsTracker {

    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

    private String accountId;
    private final Map<Integer, String> customVars = new HashMap<Integer, String>();
    /** Page views tracked since the last dispatch(). */
    private final List<String> pendingPageViews = new ArrayList<String>();

    private GoogleAnalyticsTracker() {
    }

    public static GoogleAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public synchronized void start(String accountId, Context context) {
        this.accountId = accountId;
    }

    public synchronized void setCustomVar(int index, String name, String value, int scope) {
        customVars.put(index, name + "=" + value);
    }

    public synchronized void trackPageView(String pageUri) {
        pendingPageViews.add(pageUri);
    }

    /** There is no network here: dispatching just drops the pending page views. */
    public synchronized void dispatch() {
        pendingPageViews.clear();
    }
}
