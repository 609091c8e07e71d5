/*
 * Callbacks a screen implements so CoziBroadcastReceiver can ask which data types the screen shows
 * and report reloads, updates, errors and connectivity changes.
 */
package com.cyrazo.androidsony.receiver;

import com.cyrazo.androidsony.cache.ResourceState;

public interface CoziActivityInterface {

    void loadError(int statusCode);

    void dataUpdated();

    void setReloading(boolean updating);

    void subscriptionChanged();

    void setupCobrand();

    void checkForErrors();

    ResourceState.CoziDataType[] getDataTypes();

    void checkConnectivity();

}
