package com.cyrazo.android.data;

import android.content.Context;
import android.content.Intent;

import com.cyrazo.android.cache.ResourceState;
import com.cyrazo.android.cache.TransactionCache;
import com.cyrazo.android.model.CarrierInformation;
import com.cyrazo.android.model.PhoneSettings;
import com.cyrazo.android.service.CoziRestService;

import java.util.List;

/**
 * Provides access to PhoneSettings
 * 
 */
public class PhoneSettingsProvider extends DataProvider {

	/**
	 * Instance of this singleton.
	 */
	private static PhoneSettingsProvider sInstance = null;

	/**
	 * Returns the instance of the PhoneSettingsProvider.
	 * 
	 * @param context
	 *            The android platform provided Context
	 * 
	 * @return the instance of this singleton
	 */
	public static PhoneSettingsProvider getInstance(Context context) {
		// Created on the first call only; later calls ignore the context they pass.
		if (sInstance == null) {
			sInstance = new PhoneSettingsProvider(context);
		}

		return sInstance;
	}

	/**
	 * Private constructor to insure singleton.
	 * 
	 * @param context
	 *            The android platform provided Context
	 */
	private PhoneSettingsProvider(Context context) {
		super(context);
	}

	/**
	 * Replaces the singleton. Setting null makes the next getInstance build a new one.
	 */
	public static void setInstance(PhoneSettingsProvider newInstance) {

		sInstance = newInstance;
	}

	/**
	 * Get the CarrierInformation object from the cache
	 * 
	 * @return the CarrierInformation object
	 */
	public CarrierInformation getCarrierInformation() {
		return getModel(ResourceState.CoziDataType.CARRIER_INFORMATION,
				CarrierInformation.class);
	}

	public void refreshCarrierInformation() {

		refresh(ResourceState.CoziDataType.CARRIER_INFORMATION);
	}

	/**
	 * Get the PhoneSettings object from the cache
	 * 
	 * @return the PhoneSettings object
	 */
	public PhoneSettings getPhoneSettings() {
		return getModel(ResourceState.CoziDataType.PHONE_SETTINGS, PhoneSettings.class);
	}

	public void refreshPhoneSettings() {

		refresh(ResourceState.CoziDataType.PHONE_SETTINGS);
	}

	/**
	 * Only PHONE_SETTINGS errors are reported; carrier information failures are not included.
	 */
	public List<UpdateError> getFailedPhoneSettingUpdates() {
		TransactionCache cache = TransactionCache.getInstance(mContext);
		return cache
				.getUpdateErrors(new ResourceState.CoziDataType[] { ResourceState.CoziDataType.PHONE_SETTINGS });
	}

	public void clearFailedPhoneSettingUpdates() {
		TransactionCache cache = TransactionCache.getInstance(mContext);
		cache.clearFailedErrorStatus(new ResourceState.CoziDataType[] { ResourceState.CoziDataType.PHONE_SETTINGS });
	}

	public void updatePhoneSettings(PhoneSettings ps) {

		updateModel(ResourceState.CoziDataType.PHONE_SETTINGS, ps);
	}

	/**
	 * The resend runs in CoziRestService, started explicitly by package and class name. The phone
	 * number key travels as the "phoneNumberKey" extra, so the service must read that exact name.
	 */
	public void resendActivationMessage(String phoneNumberKey) {

		Intent intent = new Intent();
		intent.setAction("com.cyrazo.android.actions.RESEND_PHONE_ACTIVATION");
		intent.putExtra("phoneNumberKey", phoneNumberKey);
		intent.setClassName("com.cyrazo.android", CoziRestService.class.getName());
		mContext.startService(intent);
	}

}
