/*
 * Declares the callbacks an activity exposes so that broadcast events about data, subscription,
 * service state, load errors and connectivity can reach it.
 */
package com.cyrazo.androidfree.receiver;

import com.cyrazo.androidfree.cache.ResourceState;

public interface CoziActivityInterface {
	public void dataUpdated();
	public void setupCobrand();
	public void subscriptionChanged();
	public void setReloading(boolean reloading);
	public void loadError(int errorCode);
	public void checkForErrors();
	public void checkConnectivity();
	public ResourceState.CoziDataType[] getDataTypes();
}
