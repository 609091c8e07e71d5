/*
 * Stand-in for MixpanelAPI of the old Mixpanel Android library (the registry serves it only as an
 * AAR with a newer API). It sends and keeps nothing. Members: those AnalyticsUtils calls.
 */
package com.mixpanel.android.mpmetrics;

import android.content.Context;

import org.json.JSONObject;

public class MixpanelAPI {

    private static final MixpanelAPI INSTANCE = new MixpanelAPI();

    private MixpanelAPI() {
    }

    public static MixpanelAPI getInstance(Context context, String token) {
        return INSTANCE;
    }

    public void identify(String distinctId) {
    }

    public void clearSuperProperties() {
    }

    public void registerSuperProperties(JSONObject properties) {
    }

    public void track(String eventName, JSONObject properties) {
    }

    public void flush() {
    }
}
