/*
 * Stand-in for TapjoyConnect of the old Tapjoy Connect SDK, outside code that no registry serves.
 * It contacts and keeps nothing. Members: those CoziAndroid and SignUp call.
 */
package com.tapjoy;

import android.content.Context;

public class TapjoyConnect {

    private static final TapjoyConnect INSTANCE = new TapjoyConnect();

    private TapjoyConnect() {
    }

    public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
    }

    public static TapjoyConnect getTapjoyConnectInstance() {
        return INSTANCE;
    }

    public void actionComplete(String actionId) {
    }
}
