package com.cyrazo.androidtmobile.data;

import android.content.Context;

import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.model.Household;

/**
 * Provider to read configuration values.  Unlike the other DataProviders,
 * there is no model class for this type - the information is read directly out of R.strings (the config settings).
 */
public class ConfigProvider {
    /**
     * Null means the config string has not been read yet. Once read, each value stays cached in
     * these static fields for the life of the process.
     */
    private static Boolean IS_ADVERTISING_ENABLED = null;
    private static Boolean IS_PHONE_SETTINGS_ENABLED = null;
    private static String ANALYTICS_SKU = null;


    /**
     * Is advertising enabled.
     * Cached value based on build configuration and current subscription.
     */
    public static boolean isAdvertisingEnabled(Context context) {
        // Only the build-config flag is cached. The pending-purchase and household checks below
        // run again on every call.
        if (IS_ADVERTISING_ENABLED == null) {
            String advertising = context.getResources().getString(R.string.config_advertising_enabled);
            // Boolean.valueOf yields true only for "true" in any letter case, so any other text,
            // including an empty string, disables ads.
            IS_ADVERTISING_ENABLED = Boolean.valueOf(advertising);
        }

        // Don't show ads if:
        // a) We're not configured to show ads, or
        // b) We have a pending subscription change (in-app billing item registered but not refreshed yet).
        boolean isAdvertisingEnabled = IS_ADVERTISING_ENABLED;
        if (isAdvertisingEnabled) {
            isAdvertisingEnabled = !SubscriptionProvider.getInstance(context).isPurchasePending();
        }

        // AdFreeHome adds to the combination where we shouldn't show ads
        // ad-free home if:
        // c) AdFreeHome is true
        if (isAdvertisingEnabled) {
            // getHousehold goes through getModel, so this check can also start a background
            // household refresh.
            Household h = HouseholdProvider.getInstance(context).getHousehold();
            // Default to ad-free in error conditions.
            boolean isAdFree = (h == null) ||
                    h.isAdFree();
            isAdvertisingEnabled = !isAdFree;
        }

        return isAdvertisingEnabled;
    }

    /**
     * Label SKU associated for analytics.
     */
    public static String getAnalyticsSku(Context context) {
        if (ANALYTICS_SKU == null) {
            ANALYTICS_SKU = context.getResources().getString(R.string.analytics_sku);
        }
        return ANALYTICS_SKU;
    }

    /**
     * Is the phone settings (notifications/premium) section enabled?
     */
    public static boolean isPhoneSettingsEnabled(Context context) {
        if (IS_PHONE_SETTINGS_ENABLED == null) {
            // Same parsing rule as the advertising flag: only "true", ignoring case, enables the
            // section.
            IS_PHONE_SETTINGS_ENABLED = Boolean.valueOf(context.getString(R.string.config_phone_settings_enabled));
        }
        return IS_PHONE_SETTINGS_ENABLED;
    }

    /**
     * Api key for api calls that don't require user authentication.
     */
    public static String getApiKeyPublic(Context context) {
        return context.getString(R.string.api_key_public);
    }

    /**
     * Api key for api calls that require user authentication.
     */
    public static String getApiKeyPrivate(Context context) {
        return context.getString(R.string.api_key_private);
    }

    /**
     * Url for link to the market.
     */
    public static String getMarketUrl(Context context) {
        return context.getString(R.string.market_url);
    }
}
