/*
 * Stand-in for MixpanelAPI of the old Mixpanel Android library (the registry serves it only as an
 * AAR with a newer API). It sends nothing: it only keeps, in memory, what the app tells it.
 * Members: those AnalyticsUtils calls.
 */
package com.mixpanel.android.mpmetrics;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MixpanelAPI {

    private static final Map<String, MixpanelAPI> INSTANCES = new HashMap<String, MixpanelAPI>();

    private final String token;
    private String distinctId;
    private JSONObject superProperties = new JSONObject();
    /** Events tracked since the last flush(), each with the super properties of its time. */
    private final List<JSONObject> pendingEvents = new ArrayList<JSONObject>();

    private MixpanelAPI(String token) {
        this.token = token;
    }

    /** One instance per token. */
    public static synchronized MixpanelAPI getInstance(Context context, String token) {
        MixpanelAPI instance = INSTANCES.get(token);
        if (instance == null) {
            instance = new MixpanelAPI(token);
            INSTANCES.put(token, instance);
        }
        return instance;
    }

    public synchronized void identify(String distinctId) {
        this.distinctId = distinctId;
    }

    public synchronized void clearSuperProperties() {
        superProperties = new JSONObject();
    }

    public synchronized void registerSuperProperties(JSONObject properties) {
        try {
            for (Iterator<?> keys = properties.keys(); keys.hasNext();) {
                String key = (String) keys.next();
                superProperties.put(key, properties.get(key));
            }
        } catch (JSONException e) {
            // keep what was copied
        }
    }

    public synchronized void track(String eventName, JSONObject properties) {
        JSONObject event = new JSONObject();
        try {
            event.put("event", eventName);
            event.put("properties", properties);
            event.put("superProperties", new JSONObject(superProperties.toString()));
            event.put("distinctId", distinctId);
        } catch (JSONException e) {
            // keep what was put
        }
        pendingEvents.add(event);
    }

    /** There is no network here: flushing just drops the pending events. */
    public synchronized void flush() {
        pendingEvents.clear();
    }
}
