/*
 * Stand-in for Census of the comScore analytics library, outside code that no registry serves.
 * It contacts nothing: it only keeps, in memory, the customer id it was started with.
 * Members: those CoziAndroid calls.
 */
package com.comscore.analytics;

import android.content.Context;

public class Census {

    private static final Census INSTANCE = new Census();

    private String customerC2;

    private Census() {
    }

    public static Census getInstance() {
        return INSTANCE;
    }

    public synchronized void notifyStart(Context context, String customerC2, String publisherSecret) {
        this.customerC2 = customerC2;
    }
}
