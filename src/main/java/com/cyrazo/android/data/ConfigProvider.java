/*
 * Reads app configuration from string resources and caches the flag and SKU values in static
 * fields on first access, so later calls skip the resource lookup. The advertising flag is further
 * narrowed at each call by the subscription's pending-purchase state and the current household's
 * ad-free setting. API keys and the market URL are read fresh on every call.
 */
package com.cyrazo.android.data;

import android.content.Context;

import com.cyrazo.android.R;
import com.cyrazo.android.model.Household;

public class ConfigProvider {
	
	/**
	 * Null means not yet read; once set, each value stays for the life of the process.
	 */
	private static Boolean IS_ADVERTISING_ENABLED = null;
	private static Boolean IS_PHONE_SETTINGS_ENABLED = null;
	private static String ANALYTICS_SKU = null;
	
	public static boolean isAdvertisingEnabled(Context context) {
		if (IS_ADVERTISING_ENABLED == null) {
			// Boolean.valueOf yields true only for "true" (any case), so any other resource text
			// disables ads.
			IS_ADVERTISING_ENABLED = Boolean.valueOf(context.getResources().getString(R.string.config_advertising_enabled));
		}
		boolean enabled = IS_ADVERTISING_ENABLED;
		if (enabled) {
			// Ads are suppressed while a purchase is pending.
			enabled = !SubscriptionProvider.getInstance(context).isPurchasePending();
		}
		if (enabled) {
			// getHousehold may also start a background household refresh through
			// DataProvider.getModel.
			Household household = HouseholdProvider.getInstance(context).getHousehold();
			// a missing household is treated as ad-free
			enabled = household != null && !household.isAdFree();
		}
		return enabled;
	}
	
	public static String getAnalyticsSku(Context context) {
		if (ANALYTICS_SKU == null) {
			ANALYTICS_SKU = context.getResources().getString(R.string.analytics_sku);
		}
		return ANALYTICS_SKU;
	}
	
	public static boolean isPhoneSettingsEnabled(Context context) {
		if (IS_PHONE_SETTINGS_ENABLED == null) {
			IS_PHONE_SETTINGS_ENABLED = Boolean.valueOf(context.getString(R.string.config_phone_settings_enabled));
		}
		return IS_PHONE_SETTINGS_ENABLED;
	}
	public static String getApiKeyPublic(Context context)
	{
	    return context.getString(R.string.api_key_public);
	}
	public static String getApiKeyPrivate(Context context)
    {
        return context.getString(R.string.api_key_private);
    }
	public static String getMarketUrl(Context context)
	{
	    return context.getString(R.string.market_url);
	}
}
