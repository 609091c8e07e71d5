package com.cyrazo.androidfree.data;

import android.content.Context;

import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.model.Household;

/**
 * A credentials / configuration data provider based on opaque keys (integer
 * identifiers) that are found in the strings.xml file.
 * 
 */
public class ConfigProvider {

	/**
	 * Cached for the life of the process after the first read, so a changed resource value is not
	 * seen until restart. Boolean.valueOf yields true only for "true" in any case; any other value
	 * yields false.
	 */
	private static Boolean IS_ADVERTISING_ENABLED = null;
	private static Boolean IS_PHONE_SETTINGS_ENABLED = null;
	private static String ANALYTICS_SKU = null;

	/**
	 * Gets the public api key from strings.xml
	 * 
	 * @param context
	 * @return
	 */
	public static String getApiKeyPublic(Context context) {
		return context.getString(R.string.api_key_public);
	}

	/**
	 * Gets the private api key from strings.xml
	 * 
	 * @param context
	 * @return
	 */
	public static String getApiKeyPrivate(Context context) {
		return context.getString(R.string.api_key_private);
	}

	/**
	 * Gets the market URL from strings.xml
	 * 
	 * @param context
	 * @return
	 */
	public static String getMarketUrl(Context context) {
		return context.getString(R.string.market_url);
	}

	/**
	 * Determines whether the advertising bar should be displayed
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isAdvertisingEnabled(Context context) {
		if (IS_ADVERTISING_ENABLED == null) {
			// see if it's enabled in the config file
			IS_ADVERTISING_ENABLED = Boolean.valueOf(context.getResources()
					.getString(R.string.config_advertising_enabled));
		}

		// if it's enabled in the config then get the subscription provider
		// and determine if the user is pending a purchase or if they are already
		// ad free
		boolean pendingUpdate = IS_ADVERTISING_ENABLED && SubscriptionProvider
				.getInstance(context).isPurchasePending();

		// Ads are hidden when switched off in config or while a purchase is pending, before the
		// household is checked.
		if (!IS_ADVERTISING_ENABLED || pendingUpdate) {
			return false;
		}

		// without a household the user is treated as ad free
		Household household = HouseholdProvider.getInstance(context).getHousehold();
		return household != null && !household.isAdFree();
	}

	/**
	 * Gets the analytics SKU from strings.xml
	 * 
	 * @param context
	 * @return
	 */
	public static String getAnalyticsSku(Context context) {
		// Read once and kept in a static, so later resource changes such as a locale switch are
		// not picked up.
		if (ANALYTICS_SKU == null) {
			ANALYTICS_SKU = context.getResources().getString(
					R.string.analytics_sku);
		}

		return ANALYTICS_SKU;
	}

	/**
	 * Same lazy caching as advertising: only the text "true", ignoring case, enables phone
	 * settings.
	 */
	public static boolean isPhoneSettingsEnabled(Context context) {
		if (IS_PHONE_SETTINGS_ENABLED == null) {
			IS_PHONE_SETTINGS_ENABLED = Boolean.valueOf(context.getString(R.string.config_phone_settings_enabled));
		}
		return IS_PHONE_SETTINGS_ENABLED;
	}

}
