/*
 * Callbacks through which a broadcast receiver drives an activity, plus the list of data types
 * that activity watches.
 */
package com.cyrazo.android.receiver;

import com.cyrazo.android.cache.ResourceState;

public interface CoziActivityInterface {
	void setReloading(boolean reloading);
	void subscriptionChanged();
	void setupCobrand();
	void dataUpdated();
	void loadError(int statusCode);
	void checkConnectivity();
	void checkForErrors();
	ResourceState.CoziDataType[] getDataTypes();
}
