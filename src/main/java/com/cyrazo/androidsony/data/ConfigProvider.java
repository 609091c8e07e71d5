/*
 * Reads app configuration values from string resources. The advertising flag, the phone-settings
 * flag and the analytics SKU are cached in static fields after the first read. Whether ads show
 * combines the advertising flag with the subscription and household providers.
 */
package com.cyrazo.androidsony.data;

import android.content.Context;

import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.model.Household;

public class ConfigProvider {

    /**
     * A null value means the resource has not been read yet. Once set, the value lasts for the
     * life of the process.
     */
    private static Boolean IS_ADVERTISING_ENABLED = null;
    private static Boolean IS_PHONE_SETTINGS_ENABLED = null;
    private static String ANALYTICS_SKU = null;

    public static boolean isAdvertisingEnabled(Context context) {
        if (IS_ADVERTISING_ENABLED == null) {
            // Boolean.valueOf yields true only for the text "true", ignoring case; any other
            // resource text disables advertising.
            IS_ADVERTISING_ENABLED = Boolean.valueOf(context.getResources().getString(R.string.config_advertising_enabled));
        }
        boolean isAdEnabled;
        isAdEnabled = IS_ADVERTISING_ENABLED;

        if (isAdEnabled) {
            // A pending purchase turns ads off even when the config flag allows them.
            isAdEnabled = !SubscriptionProvider.getInstance(context).isPurchasePending();
        }
        if (isAdEnabled) {
            // Reading the household may also start a background household refresh through
            // DataProvider.getModel.
            Household household = HouseholdProvider.getInstance(context).getHousehold();
            // Without a household, treat it as ad free.
            isAdEnabled = (household != null) ? !household.isAdFree() : false;
        }

        return isAdEnabled;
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

    public static String getApiKeyPublic(Context context) {
        return context.getString(R.string.api_key_public);
    }

    public static String getApiKeyPrivate(Context context) {
        return context.getString(R.string.api_key_private);
    }

    public static String getMarketUrl(Context context) {
        return context.getString(R.string.market_url);
    }
}
