/*
 * Stand-in for GoogleAnalyticsTracker of the Google Analytics SDK for Android v1 (libGoogleAnalytics.jar),
 * outside code that no registry serves. It sends and keeps nothing. Members: those AnalyticsUtils
 * and CoziBaseActivity call.
 */
package com.google.android.apps.analytics;

import android.content.Context;

public class GoogleAnalyticsTracker {

    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

    private GoogleAnalyticsTracker() {
    }

    public static GoogleAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public void start(String accountId, Context context) {
    }

    public void setCustomVar(int index, String name, String value, int scope) {
    }

    public void trackPageView(String pageUri) {
    }

    public void dispatch() {
    }
}
