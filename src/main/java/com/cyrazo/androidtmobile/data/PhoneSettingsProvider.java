package com.cyrazo.androidtmobile.data;

import android.content.Context;
import android.content.Intent;

import com.cyrazo.androidtmobile.cache.ResourceState.CoziDataType;
import com.cyrazo.androidtmobile.cache.TransactionCache;
import com.cyrazo.androidtmobile.model.CarrierInformation;
import com.cyrazo.androidtmobile.model.PhoneSettings;
import com.cyrazo.androidtmobile.service.CoziRestService;

import java.util.List;

/**
 * Provides access for phone settings.
 */

public class PhoneSettingsProvider extends DataProvider {

	// Single instance
	private static PhoneSettingsProvider sInstance = null;

	/**
	 * Get the instance of the PhoneSettingsProvider.
	 */
	public static PhoneSettingsProvider getInstance(Context context) {
		// Created on first call. Later calls return the same instance and ignore the context they
		// pass.
		if (sInstance == null) {
			sInstance = new PhoneSettingsProvider(context);
		}
		return sInstance;
	}

	/**
	 * Private constructor for the PhoneSettingsProvider.
	 */
	private PhoneSettingsProvider(Context context) {
		super(context);
	}

	/**
	 * Set the instance of the PhoneSettingsProvider.
	 */
	public static void setInstance(PhoneSettingsProvider instance) {
		// Replaces the shared instance returned by getInstance(). After null is set, a new one is
		// built on the next call.
		sInstance = instance;
	}

	/**
	 * Get the carrier information object.
	 */
	public CarrierInformation getCarrierInformation() {
		return (CarrierInformation) getModel(CoziDataType.CARRIER_INFORMATION, CarrierInformation.class);
	}

	/**
	 * Request a refresh of the carrier information.
	 */
	public void refreshCarrierInformation() {
		refresh(CoziDataType.CARRIER_INFORMATION);
	}

	/**
	 * Get the phone settings.
	 */
	public PhoneSettings getPhoneSettings() {
		return (PhoneSettings) getModel(CoziDataType.PHONE_SETTINGS, PhoneSettings.class);
	}

	/**
	 * Request a refresh of the phone settings.
	 */
	public void refreshPhoneSettings() {
		refresh(CoziDataType.PHONE_SETTINGS);
	}

	/**
	 * Get failed phone setting updates.
	 */
	public List<UpdateError> getFailedPhoneSettingUpdates() {
		TransactionCache cache = TransactionCache.getInstance(mContext);
		// Only phone settings errors are returned; carrier information is not included.
		return cache.getUpdateErrors(new CoziDataType[]{CoziDataType.PHONE_SETTINGS});
	}

	/**
	 * Clear failed phone setting updates.
	 */
	public void clearFailedPhoneSettingUpdates() {
		TransactionCache cache = TransactionCache.getInstance(mContext);
		cache.clearFailedErrorStatus(new CoziDataType[]{CoziDataType.PHONE_SETTINGS});
	}

	/**
	 * Set the new phone settings
	 */
	public void updatePhoneSettings(PhoneSettings ps) {
		updateModel(CoziDataType.PHONE_SETTINGS, ps);
	}

	/**
	 * Resend the activation message for a given phone number.
	 */
	public void resendActivationMessage(String phoneNumberKey) {
		// Request the service to resend the activation message
		Intent intent = new Intent();
		intent.setAction("com.cyrazo.androidtmobile.actions.RESEND_PHONE_ACTIVATION");
		// The service reads the number from this extra, so the key must match on both sides.
		intent.putExtra("phoneNumberKey", phoneNumberKey);
		// The explicit component sends the request to CoziRestService in this package, with no
		// intent resolution.
		intent.setClassName("com.cyrazo.androidtmobile", CoziRestService.class.getName());
		mContext.startService(intent);
	}
}
