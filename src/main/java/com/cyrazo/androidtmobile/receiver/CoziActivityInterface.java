package com.cyrazo.androidtmobile.receiver;

import com.cyrazo.androidtmobile.cache.ResourceState;

public interface CoziActivityInterface {
	
	/**
	 * Determines which broadcast types the activity is interested in receiving.
	 * @return array of CoziDataTypes that this activity is interested in.
	 */
	public ResourceState.CoziDataType[] getDataTypes();
	
	public void checkForErrors();
	
	public void checkConnectivity();
	
	public void dataUpdated();
	
	public void setupCobrand();
	
	public void subscriptionChanged();

	public void setReloading(boolean reloading);

	public void loadError(int errorResId);
}
