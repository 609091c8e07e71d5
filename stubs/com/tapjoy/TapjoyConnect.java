/*
 * Stand-in for TapjoyConnect of the old Tapjoy Connect SDK, outside code that no registry serves.
 * It contacts nothing: it only keeps, in memory, the app id and the actions reported.
 * Members: those CoziAndroid and SignUp call.
 */
package com.tapjoy;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class TapjoyConnect {

    private static TapjoyConnect instance;

    private final String appId;
    private final List<String> completedActions = new ArrayList<String>();

    private TapjoyConnect(String appId) {
        this.appId = appId;
    }

    public static synchronized void requestTapjoyConnect(Context context, String appId, String secretKey) {
        instance = new TapjoyConnect(appId);
    }

    /** Null until requestTapjoyConnect has been called. */
    public static synchronized TapjoyConnect getTapjoyConnectInstance() {
        return instance;
    }

    public synchronized void actionComplete(String actionId) {
        completedActions.add(actionId);
    }
}
