package com.cyrazo.android.data;

import android.content.Context;

import com.cyrazo.android.cache.ResourceState.CoziDataType;
import com.cyrazo.android.model.ClientStatus;

/**
 * Data provider for the client status of the app.
 */
public class ClientStatusProvider extends DataProvider {
	/**
	 * Built on first use and replaceable through setInstance.
	 */
	private static ClientStatusProvider sInstance = null;

	/**
	 * Gets a singleton instance of this class.
	 * @param context The app context for use.
	 * @return A singleton instance of this class.
	 */
	public static ClientStatusProvider getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new ClientStatusProvider(context);
		}
		return sInstance;
	}
	
	/**
	 * Sets a new singleton instance of this class.
	 * @param newInstance The new singleton instance to use.
	 */
	public static void setInstance(ClientStatusProvider newInstance) {
		// Later getInstance calls return this instance; passing null makes the next call build a
		// fresh one.
		sInstance = newInstance;
	}

	/**
	 * Constructor.
	 * @param context The app context for use.
	 */
	private ClientStatusProvider(Context context) {
		super(context);
	}

	/**
	 * Returns the current status of this app.
	 * @return The current status of this app.
	 */
	public ClientStatus getStatus() {
		// Reads the cached CLIENT_STATUS entry through DataProvider.
		return getModel(CoziDataType.CLIENT_STATUS, ClientStatus.class);
	}
	
	/**
	 * Clears the current status of this app.
	 */
	public void clearStatus() {
		clear(CoziDataType.CLIENT_STATUS);
	}
	
	/**
	 * Tells the provider to update its data.
	 */
	public void refresh() {
		// Forwards to DataProvider's refresh for the CLIENT_STATUS type.
		refresh(CoziDataType.CLIENT_STATUS);
	}
}
