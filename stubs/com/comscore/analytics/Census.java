/*
 * Stand-in for Census of the comScore analytics library, outside code that no registry serves.
 * It contacts and keeps nothing. Members: those CoziAndroid calls.
 */
package com.comscore.analytics;

import android.content.Context;

public class Census {

    private static final Census INSTANCE = new Census();

    private Census() {
    }

    public static Census getInstance() {
        return INSTANCE;
    }

    public void notifyStart(Context context, String customerC2, String publisherSecret) {
    }
}
