/*
 * Read-only accessors over a branding JSON document whose settings all sit under the
 * "client.android" object, split into colors, images, strings, urls and data groups. Each public
 * getter picks a fixed path of group names and passes it, with the caller's key, to the inherited
 * Model getters, so callers supply the public key constants below rather than raw paths. Several
 * lookups layer fallbacks: a per-product entry first, then a "default" entry, and for images
 * finally the group's top level. Attendee palette colors and the cobrand name are cached in fields
 * once found.
 */
package com.cyrazo.android.model;

import android.util.SparseArray;

import com.cyrazo.android.util.LogUtils;
import com.cyrazo.android.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Branding (cobranding) settings for the application, read from the cobrand JSON.
 */
public class Cobrand extends Model {

    // top-level group names
    private static final String CLIENT_GROUP = "client.android";
    /**
     * Group names are path segments under CLIENT_GROUP; each getter names the one group it reads.
     */
    private static final String COLOR_GROUP = "colors";
    private static final String IMAGE_GROUP = "images";
    private static final String STRINGS_GROUP = "strings";
    private static final String URL_GROUP = "urls";
    private static final String DATA_GROUP = "data";
    public static final String INTERSTITIAL = "interstitial";

    // group names (subgroups of "strings" group)
    private static final String EN_US_GROUP = "en_US";

    // group names (subgroups of "images" group)
    private static final String FOR_LOOK_AND_FEEL_GROUP = "forLookAndFeel";

    /**
     * Key constants are passed as the key argument of the getters below, e.g. passing
     * INTRO_DIALOG_TITLE to getDisplayString reads client.android/strings/en_US/introMessageTitle.
     */
    public static final String INTRO_DIALOG_TITLE = "introMessageTitle";
    public static final String INTRO_DIALOG_BODY = "introMessageBody";
    public static final String USE_ORANGE_NAV_ICONS = "useOrangeNavIcons";


    // group name (subgroups of "strings" group)
    private static final String FOR_SUBSCRIPTION_PRODUCT_GROUP = "forSubscriptionProduct";
    private static final String DEFAULT_GROUP = "default"; // sub-group name under "forLookAndFeel" or "forSubscriptionProduct"

    // group names (subgroups of "data" group)
    private static final String AD_SITE_IDS_GROUP = "adSiteIds";
    private static final String SMALL_SCREEN_GROUP = "smallScreen";
    private static final String TABLET_GROUP = "tablet";

    public static final String DISPLAY_FAMILY_NOTIFY_ATTRIBUTION = "familyCheckinAttribution";
    public static final String DISPLAY_HOME_PAGE_URL = "homePageUrlDisplay";
    public static final String DISPLAY_SETTINGS_PAGE_URL = "settingsPageUrlDisplay";
    public static final String DISPLAY_COBRAND_TRADEMARK_LEGAL = "trademarkLegal";



    public static final String UPSELL_PAGE_TITLE = "upsellPageTitle";

    public static final String SUB_BRAND_NAME_LONG = "brandNameLong";
    public static final String SUB_BRAND_NAME_SHORT = "brandNameShort";
    public static final String SUB_APP_NAME_SHORT = "appNameShort";
    public static final String SUB_PRODUCT_NAME_LONG = "brandNameLong";
    public static final String SUB_PRODUCT_NAME_SHORT = "brandNameShort";

    /**
     * Base names for numbered marketing links: getMarketingLinkString and getMarketingLinkUrl
     * append the index as one more path segment, so index 2 reads .../en_US/homePageLinkText/2 and
     * .../urls/homePageLinks/2.
     */
    public static final String MAIN_PAGE_MARKETING_LINK_NAME_BASE = "homePageLinkText";
    public static final String MAIN_PAGE_MARKETING_LINK_URL_BASE = "homePageLinks";

    /**
     * These two are full asset URLs rather than JSON keys; no getter in this class looks them up.
     */
    public static final String URL_UPSELL_BASE_GOLD = "file:///android_asset/mobile-android-cozigold";
    public static final String URL_UPSELL_BASE_TMOBILE = "file:///android_asset/mobile-android-mobilelifeplus";
    public static final String URL_HOME_PAGE = "homePageUrl";
    public static final String URL_SETTINGS_PAGE = "settingsPageUrl";
    public static final String SUB_PURCHASE_BUTTON = "purchaseButton";
    public static final String SUB_DECLINE_BUTTON = "declineButton";
    public static final String SUB_SETTINGS_STATUS_LABEL = "settingsStatusLabel";
    public static final String SUB_SETTINGS_STATUS = "settingsStatus";

    public static final String COLOR_HIGHLIGHT = "highlightColor";
    public static final String COLOR_TEXT = "coloredText";
    public static final String COLOR_RULE = "ruleColor";
    public static final String COLOR_BACKGROUND = "backgroundColor";

    public static final String COLOR_HEADER_GRADIENT_START = "headerGradientStart";
    public static final String COLOR_HEADER_GRADIENT_STOP = "headerGradientStop";
    public static final String COLOR_DATE_HEADER_GRADIENT_START = "dateHeaderGradientStart";
    public static final String COLOR_DATE_HEADER_GRADIENT_STOP = "dateHeaderGradientStop";
    public static final String COLOR_MONTH_VIEW_SELECTED_GRADIENT_START = "monthViewSelectedGradientStart";
    public static final String COLOR_MONTH_VIEW_SELECTED_GRADIENT_STOP = "monthViewSelectedGradientStop";
    public static final String COLOR_MONTH_VIEW_SELECTED_SOLID_COLOR = "monthViewSelectedSolidColor";
    public static final String COLOR_MONTH_VIEW_DAY_NUMBER_COLOR = "monthViewDayNumberColor";
    public static final String COLOR_MONTH_VIEW_ALTERNATING_BACKGROUND_COLOR = "monthAlternatingBackgroundColor";

    public static final String COLOR_DAY_BACKGROUND = "dayBackgroundColor";
    public static final String COLOR_WIDGET_HEADER = "appWidgetHeader";
    public static final String COLOR_WIDGET_HEADER_TEXT = "coloredWidgetHeaderText";
    public static final String COLOR_WIDGET_TEXT = "coloredWidgetText";
    public static final String IMAGE_BACKGROUND_TILE_PATH_MDPI = "backgroundTileMDPIPath";
    public static final String IMAGE_BACKGROUND_TILE_PATH_HDPI = "backgroundTileHDPIPath";
    public static final String IMAGE_COBRAND_LOGO_PATH_MDPI = "cobrandLogoMDPIPath";
    public static final String IMAGE_COBRAND_LOGO_PATH_HDPI = "cobrandLogoHDPIPath";
    // The tagline images paths.
    public static final String IMAGE_COBRAND_TAGLINE_PATH_MDPI = "cobrandTaglineMDPIPath";
    public static final String IMAGE_COBRAND_TAGLINE_PATH_HDPI = "cobrandTaglineHDPIPath";
    // App Widget image paths
    public static final String IMAGE_COBRAND_WIDGET_LOGO_SMALL_PATH_MDPI = "widgetCobrandLogoSmallMDPIPath";
    public static final String IMAGE_COBRAND_WIDGET_LOGO_SMALL_PATH_HDPI = "widgetCobrandLogoSmallHDPIPath";
    public static final String IMAGE_COBRAND_WIDGET_LOGO_LARGE_PATH_MDPI = "widgetCobrandLogoLargeMDPIPath";
    public static final String IMAGE_COBRAND_WIDGET_LOGO_LARGE_PATH_HDPI = "widgetCobrandLogoLargeHDPIPath";
    public static final String IMAGE_COBRAND_REMINDERS_UPSELL_PATH_MDPI = "cobrandRemindersUpsellMDPIPath";
    public static final String IMAGE_COBRAND_REMINDERS_UPSELL_PATH_HDPI = "cobrandRemindersUpsellHDPIPath";
    public static final String TILE_BACKGROUND_IMAGE = "tileBackgroundImage";
    public static final String IMAGE_WIDGET_LOGO_LARGE_PATH_MDPI = "coziWidgetLogoLargeMDPIPath";
    public static final String IMAGE_WIDGET_LOGO_LARGE_PATH_HDPI = "coziWidgetLogoLargeHDPIPath";
    public static final String IMAGE_WIDGET_LOGO_SMALL_PATH_MDPI = "coziWidgetLogoSmallMDPIPath";
    public static final String IMAGE_WIDGET_LOGO_SMALL_PATH_HDPI = "coziWidgetLogoSmallHDPIPath";
    public static final String IMAGE_COZI_GOLD_LOGO_PATH_MDPI = "coziGoldLogoMDPIPath";
    public static final String IMAGE_COZI_GOLD_LOGO_PATH_HDPI = "coziGoldLogoHDPIPath";
    public static final String IMAGE_COZI_LOGO_PATH_MDPI = "coziLogoMDPIPath";
    public static final String IMAGE_COZI_LOGO_PATH_HDPI = "coziLogoHDPIPath";
    public static final String IMAGE_COZI_TAGLINE_PATH_MDPI = "coziTaglineMDPIPath";
    public static final String IMAGE_COZI_TAGLINE_PATH_HDPI = "coziTaglineHDPIPath";
    /**
     * Common endings of the per-density image keys above, e.g. "backgroundTileMDPIPath" ends in
     * MDPI_PATH, so such a key is a base name followed by one of these suffixes.
     */
    public static final String MDPI_PATH = "MDPIPath";
    public static final String HDPI_PATH = "HDPIPath";

    public static final String URL_LEARN_MORE_FREE_FORM_ENTRY = "learnMoreFreeFormEntryUrl";
    public static final String URL_LEARN_MORE_NOTIFY_FAMILY = "learnMoreNotifyFamilyUrl";
    public static final String URL_LEARN_MORE_DEVICE_NOTIFICATIONS = "learnMoreDeviceNotificationsUrl";

    // subgroup of "colors" group
    private static final String ATTENDEE_PALETTE = "attendeePalette";

    // sparse arrays to lazily cache attendee colors
    private SparseArray<String> mAttendeeColorNormal = new SparseArray<String>();
    /**
     * Keyed by palette index, with one map per shade so normal and light lookups for the same
     * index don't overwrite each other.
     */
    private SparseArray<String> mAttendeeColorLight = new SparseArray<String>();

    /**
     * Holds the cobrand name once getId has found it; null means it has not been looked up yet or
     * was not found.
     */
    private String mCobrandId = null;

    /**
     * Both constructors hand the JSON straight to Model, whose underlying object every getter here
     * reads through getJSONObject and the inherited getters.
     */
    public Cobrand(JSONObject obj) {
        super(obj);
    }
    
    public Cobrand(String entireJsonAsString) {
    	super(entireJsonAsString);    
    }

    /**
     * The JSON has no id field of its own; getId is overridden to derive the id from the cobrand
     * name instead.
     */
    @Override
    protected String getIdFieldName() {
        return null;
    }

    /**
     * Empty, so a random id is never assigned to a cobrand.
     */
    @Override
    public void setRandomId() {
    }

    /*
     * This will return the cobrand name to be used as the id
     */
    @Override
    public String getId() {
    	// Only a null result is retried; once a name is found it is kept for the object's
    	// lifetime, even if the underlying JSON later changes.
    	if (mCobrandId == null) 
    		mCobrandId = getString(Cobrand.CLIENT_GROUP, Cobrand.DATA_GROUP, "name");
        return mCobrandId;
    }

    /**
     * Returns the stored color string from client.android/colors/<key>; no conversion to a color
     * int happens here.
     */
    public String getColor(String key) {
        return getString(Cobrand.CLIENT_GROUP, Cobrand.COLOR_GROUP, key);
    }

    /**
     * Returns palette entry <iteration> in its normal or light shade, going through the cache for
     * that shade. E.g. iteration 3 with returnLightColor true reads
     * client.android/colors/attendeePalette/"3"/light on the first call and serves later calls
     * from mAttendeeColorLight.
     */
    public String getAttendeeColor(int iteration, boolean returnLightColor) {
        String outputColor;

        SparseArray<String> colorSet;
        String colorKey;
        if (returnLightColor) {
            colorKey = "light";
            colorSet = mAttendeeColorLight;
        } else {
            colorKey = "normal";
            colorSet = mAttendeeColorNormal;
        }

        // SparseArray.get returns null for an absent index, so a stored null looks like a miss and
        // is looked up again on the next call.
        if (colorSet.get(iteration) != null) {
            outputColor = colorSet.get(iteration);
        } else {
            outputColor = getAttendeeColor(Cobrand.CLIENT_GROUP, colorKey, iteration);
            colorSet.put(iteration, outputColor);
        }

        return outputColor;
    }

    /**
     * Walks the palette path with has() checks so a missing colors group, palette or entry yields
     * null without an exception; a missing client object, a missing shade key inside an existing
     * entry, or a value of the wrong type throws instead.
     */
    private String getAttendeeColor(String clientName, String colorKey, int iteration) {
        String outputColor = null;
        JSONObject parentObj = getJSONObject();
        try {
            JSONObject clientObj = parentObj.getJSONObject(clientName);
            if (clientObj.has(Cobrand.COLOR_GROUP)) {
                JSONObject colorObj = clientObj.getJSONObject(Cobrand.COLOR_GROUP);
                if (colorObj.has(Cobrand.ATTENDEE_PALETTE)) {
                    JSONObject attendeesObj = colorObj.getJSONObject(Cobrand.ATTENDEE_PALETTE);
                    if (attendeesObj.has(String.valueOf(iteration))) {
                        JSONObject iterationObj = attendeesObj.getJSONObject(String.valueOf(iteration));
                        outputColor = iterationObj.getString(colorKey);
                    }
                }
            }
        } catch (JSONException e) {
            // Any JSON error is logged and the method falls through to return null, so callers
            // never see the exception.
            LogUtils.log("model", "problem with JSON", e);
        }

        return outputColor;
    }

    /**
     * Checks presence first so an absent key gives false rather than depending on how getBoolean
     * handles a missing path.
     */
    public boolean getCobrandBoolean(String key) {
        return (hasValue(Cobrand.CLIENT_GROUP, Cobrand.DATA_GROUP, key)
                ? getBoolean(Cobrand.CLIENT_GROUP, Cobrand.DATA_GROUP, key)
                : false);
    }

    /**
     * Reads client.android/urls/<key>.
     */
    public String getUrl(String key) {
        return getString(Cobrand.CLIENT_GROUP, Cobrand.URL_GROUP, key);
    }

    /**
     * Display strings come only from the en_US subgroup; no other locale is consulted.
     */
    public String getDisplayString(String key) {
        return getString(Cobrand.CLIENT_GROUP, Cobrand.STRINGS_GROUP, EN_US_GROUP, key);
    }

    /**
     * The index becomes a string path segment, so the links are stored as an object keyed by
     * numeral strings rather than as a JSON array.
     */
    public String getMarketingLinkString(int index) {
        return getString(Cobrand.CLIENT_GROUP, Cobrand.STRINGS_GROUP, EN_US_GROUP, Cobrand.MAIN_PAGE_MARKETING_LINK_NAME_BASE, String.valueOf(index));
    }

    public String getMarketingLinkUrl(int index) {
        return getString(Cobrand.CLIENT_GROUP, Cobrand.URL_GROUP, Cobrand.MAIN_PAGE_MARKETING_LINK_URL_BASE, String.valueOf(index));
    }

    /**
     * Resolves an image path in up to three steps: the product's own entry under
     * images/forLookAndFeel, then that group's default entry, then images/<key> at the top level.
     * With a null product only the last step runs.
     */
    public String getImagePath(String subscriptionProduct, String key) {
        String result = null;
        if (subscriptionProduct != null) {
            result = getString(Cobrand.CLIENT_GROUP, Cobrand.IMAGE_GROUP, FOR_LOOK_AND_FEEL_GROUP, subscriptionProduct, key);
            // Only null triggers the default entry; an empty product value skips it and goes
            // straight to the top-level lookup below.
            if (result == null) {
                result = getString(Cobrand.CLIENT_GROUP, Cobrand.IMAGE_GROUP, FOR_LOOK_AND_FEEL_GROUP, DEFAULT_GROUP, key);
            }
        }
        // Catches both a null and an empty result from either earlier step.
        if (StringUtils.isNullOrEmpty(result)) {
            result = getString(Cobrand.CLIENT_GROUP, Cobrand.IMAGE_GROUP, key);
        }
        return result;
    }

    /**
     * Same product-then-default order as getImagePath, under strings/en_US/forLookAndFeel, but
     * with no top-level step and no separate branch for a null product.
     */
    public String getLookAndFeelString(String subscriptionProduct, String key) {
        String result = getString(Cobrand.CLIENT_GROUP, Cobrand.STRINGS_GROUP, EN_US_GROUP, FOR_LOOK_AND_FEEL_GROUP, subscriptionProduct, key);

        // An empty string counts as found here, unlike the final check in getImagePath.
        if (result == null) {
            result = getString(Cobrand.CLIENT_GROUP, Cobrand.STRINGS_GROUP, EN_US_GROUP, FOR_LOOK_AND_FEEL_GROUP, DEFAULT_GROUP, key);
        }

        return result;
    }

    /**
     * Same two-step lookup as getLookAndFeelString, under strings/en_US/forSubscriptionProduct.
     */
    public String getSubscriptionProductString(String subscriptionProduct, String key) {
        String result = getString(Cobrand.CLIENT_GROUP, Cobrand.STRINGS_GROUP, EN_US_GROUP, FOR_SUBSCRIPTION_PRODUCT_GROUP, subscriptionProduct, key);

        if (result == null) {
            result = getString(Cobrand.CLIENT_GROUP, Cobrand.STRINGS_GROUP, EN_US_GROUP, FOR_SUBSCRIPTION_PRODUCT_GROUP, DEFAULT_GROUP, key);
        }

        return result;
    }

    /**
     * isLarge selects the tablet subgroup, otherwise smallScreen, under data/adSiteIds; neither
     * falls back to the other.
     */
    public String getAdSiteId(boolean isLarge, String key) {
        return (isLarge
                ? getString(Cobrand.CLIENT_GROUP, Cobrand.DATA_GROUP, AD_SITE_IDS_GROUP, TABLET_GROUP, key)
                : getString(Cobrand.CLIENT_GROUP, Cobrand.DATA_GROUP, AD_SITE_IDS_GROUP, SMALL_SCREEN_GROUP, key));
    }
}
