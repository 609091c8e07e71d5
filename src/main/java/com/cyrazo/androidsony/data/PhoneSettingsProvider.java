/*
 * Gives one shared provider for carrier information and phone settings. Reads go through the
 * inherited getModel, refreshes through refresh, and edits through updateModel, each keyed by a
 * data type. Failed updates are looked up and cleared in the TransactionCache for the
 * PHONE_SETTINGS type. Resending an activation message starts the REST service directly with an
 * intent.
 */
package com.cyrazo.androidsony.data;

import android.content.Context;
import android.content.Intent;

import com.cyrazo.androidsony.cache.ResourceState.CoziDataType;
import com.cyrazo.androidsony.cache.TransactionCache;
import com.cyrazo.androidsony.model.CarrierInformation;
import com.cyrazo.androidsony.model.PhoneSettings;
import com.cyrazo.androidsony.service.CoziRestService;

import java.util.List;

public class PhoneSettingsProvider extends DataProvider {
	private static PhoneSettingsProvider sInstance = null;

	/**
	 * Builds the instance on the first call; later calls return that same object whatever context
	 * is passed.
	 */
	public static PhoneSettingsProvider getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new PhoneSettingsProvider(context);
		}
		return sInstance;
	}

	private PhoneSettingsProvider(Context context) {
		super(context);
	}

	public static void setInstance(PhoneSettingsProvider newInstance) {
		sInstance = newInstance;
	}

	public CarrierInformation getCarrierInformation() {
		return getModel(CoziDataType.CARRIER_INFORMATION,
				CarrierInformation.class);
	}

	public void refreshCarrierInformation() {
		refresh(CoziDataType.CARRIER_INFORMATION);
	}

	public PhoneSettings getPhoneSettings() {
		return getModel(CoziDataType.PHONE_SETTINGS, PhoneSettings.class);
	}

	public void refreshPhoneSettings() {
		refresh(CoziDataType.PHONE_SETTINGS);
	}

	/**
	 * Only the PHONE_SETTINGS type is queried, so failed carrier information updates are not
	 * included.
	 */
	public List<UpdateError> getFailedPhoneSettingUpdates() {
		TransactionCache cache = TransactionCache.getInstance(mContext);
		return cache.getUpdateErrors(new CoziDataType[] { CoziDataType.PHONE_SETTINGS });
	}

	public void clearFailedPhoneSettingUpdates() {
		TransactionCache cache = TransactionCache.getInstance(mContext);
		cache.clearFailedErrorStatus(new CoziDataType[] { CoziDataType.PHONE_SETTINGS });
	}

	public void updatePhoneSettings(PhoneSettings ps) {
		updateModel(CoziDataType.PHONE_SETTINGS, ps);
	}

	/**
	 * Starts CoziRestService explicitly by package and class name, with the phone number key
	 * carried as the phoneNumberKey extra.
	 */
	public void resendActivationMessage(String phoneNumberKey) {
		Intent intent = new Intent();
		intent.setAction("com.cyrazo.androidsony.actions.RESEND_PHONE_ACTIVATION");
		intent.putExtra("phoneNumberKey", phoneNumberKey);
		intent.setClassName("com.cyrazo.androidsony", CoziRestService.class
				.getName());
		mContext.startService(intent);
	}
}
