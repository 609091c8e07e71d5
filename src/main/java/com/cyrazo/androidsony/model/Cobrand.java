/*
 * Wraps a cobrand JSON document and reads branding values from groups nested under
 * "client.android": colors, urls, images, en_US strings and data. Most getters pass a fixed key
 * path to getString. Image, look-and-feel and subscription-product lookups try a named entry first
 * and then fall back to a "default" entry. Identity comes from data.name, cached on the first
 * getId call. Attendee palette colors are read by a hand-written JSON walk and cached per palette
 * index in two SparseArrays, one for normal shades and one for light shades.
 */
package com.cyrazo.androidsony.model;

import android.util.SparseArray;

import com.cyrazo.androidsony.util.LogUtils;
import com.cyrazo.androidsony.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The data model representation of Cobrand data for the app.
 * 
 */
public class Cobrand extends Model {
    // cobrand images
    private static final String IMAGE_GROUP = "images";
    /**
     * Image keys passed as imageType to getImagePath, where they form the last element of the
     * lookup path; most come in MDPI and HDPI pairs.
     */
    public static final String IMAGE_BACKGROUND_TILE_PATH_MDPI = "backgroundTileMDPIPath";
    public static final String IMAGE_BACKGROUND_TILE_PATH_HDPI = "backgroundTileHDPIPath";
    public static final String IMAGE_COBRAND_LOGO_PATH_MDPI = "cobrandLogoMDPIPath";
    public static final String IMAGE_COBRAND_LOGO_PATH_HDPI = "cobrandLogoHDPIPath";
    public static final String IMAGE_COBRAND_TAGLINE_PATH_MDPI = "cobrandTaglineMDPIPath";
    public static final String IMAGE_COBRAND_TAGLINE_PATH_HDPI = "cobrandTaglineHDPIPath";
    public static final String IMAGE_COBRAND_REMINDERS_UPSELL_PATH_MDPI = "cobrandRemindersUpsellMDPIPath";
    public static final String IMAGE_COBRAND_REMINDERS_UPSELL_PATH_HDPI = "cobrandRemindersUpsellHDPIPath";
    public static final String IMAGE_COBRAND_WIDGET_LOGO_LARGE_PATH_MDPI = "widgetCobrandLogoLargeMDPIPath";
    public static final String IMAGE_COBRAND_WIDGET_LOGO_LARGE_PATH_HDPI = "widgetCobrandLogoLargeHDPIPath";
    public static final String IMAGE_COBRAND_WIDGET_LOGO_SMALL_PATH_MDPI = "widgetCobrandLogoSmallMDPIPath";
    public static final String IMAGE_COBRAND_WIDGET_LOGO_SMALL_PATH_HDPI = "widgetCobrandLogoSmallHDPIPath";
    public static final String IMAGE_COZI_LOGO_PATH_MDPI = "coziLogoMDPIPath";
    public static final String IMAGE_COZI_LOGO_PATH_HDPI = "coziLogoHDPIPath";
    public static final String IMAGE_COZI_TAGLINE_PATH_MDPI = "coziTaglineMDPIPath";
    public static final String IMAGE_COZI_TAGLINE_PATH_HDPI = "coziTaglineHDPIPath";
    public static final String IMAGE_WIDGET_LOGO_LARGE_PATH_MDPI = "coziWidgetLogoLargeMDPIPath";
    public static final String IMAGE_WIDGET_LOGO_LARGE_PATH_HDPI = "coziWidgetLogoLargeHDPIPath";
    public static final String IMAGE_WIDGET_LOGO_SMALL_PATH_MDPI = "coziWidgetLogoSmallMDPIPath";
    public static final String IMAGE_WIDGET_LOGO_SMALL_PATH_HDPI = "coziWidgetLogoSmallHDPIPath";
    public static final String TILE_BACKGROUND_IMAGE = "tileBackgroundImage";
    public static final String IMAGE_COZI_GOLD_LOGO_PATH_MDPI = "coziGoldLogoMDPIPath";
    public static final String IMAGE_COZI_GOLD_LOGO_PATH_HDPI = "coziGoldLogoHDPIPath";
    public static final String MDPI_PATH = "MDPIPath";
    public static final String HDPI_PATH = "HDPIPath";
    public static final String UPSELL_PAGE_TITLE = "upsellPageTitle";

    // cobrand colors
    public static final String COLOR_BACKGROUND = "backgroundColor";
    /**
     * Color keys passed to getColor, which reads them from client.android/colors.
     */
    public static final String COLOR_DAY_BACKGROUND = "dayBackgroundColor";
    public static final String COLOR_HIGHLIGHT = "highlightColor";
    public static final String COLOR_RULE = "ruleColor";
    public static final String COLOR_HEADER_GRADIENT_START = "headerGradientStart";
    public static final String COLOR_HEADER_GRADIENT_STOP = "headerGradientStop";
    public static final String COLOR_DATE_HEADER_GRADIENT_START = "dateHeaderGradientStart";
    public static final String COLOR_DATE_HEADER_GRADIENT_STOP = "dateHeaderGradientStop";
    public static final String COLOR_TEXT = "coloredText";
    public static final String COLOR_WIDGET_HEADER = "appWidgetHeader";
    public static final String COLOR_WIDGET_TEXT = "coloredWidgetText";
    public static final String COLOR_WIDGET_HEADER_TEXT = "coloredWidgetHeaderText";
    private static final String COLOR_GROUP = "colors";
    private static final String ATTENDEE_PALETTE = "attendeePalette";
    public static final String COLOR_MONTH_VIEW_ALTERNATING_BACKGROUND_COLOR = "monthAlternatingBackgroundColor";
    public static final String COLOR_MONTH_VIEW_SELECTED_GRADIENT_START = "monthViewSelectedGradientStart";
    public static final String COLOR_MONTH_VIEW_SELECTED_GRADIENT_STOP = "monthViewSelectedGradientStop";
    public static final String COLOR_MONTH_VIEW_SELECTED_SOLID_COLOR = "monthViewSelectedSolidColor";
    public static final String COLOR_MONTH_VIEW_DAY_NUMBER_COLOR = "monthViewDayNumberColor";

    // cobrand strings
    private static final String STRINGS_GROUP = "strings";
    public static final String INTERSTITIAL = "interstitial";
    public static final String USE_ORANGE_NAV_ICONS = "useOrangeNavIcons";

    /**
     * Every string lookup in this class goes through this en_US subgroup; no other locale key is
     * read.
     */
    private static final String EN_US_GROUP = "en_US";
    public static final String MAIN_PAGE_MARKETING_LINK_NAME_BASE = "homePageLinkText";
    private static final String SMALL_SCREEN_GROUP = "smallScreen";
    private static final String TABLET_GROUP = "tablet";
    private static final String FOR_LOOK_AND_FEEL_GROUP = "forLookAndFeel";
    private static final String DEFAULT_GROUP = "default";
    private static final String FOR_SUBSCRIPTION_PRODUCT_GROUP = "forSubscriptionProduct";
    public static final String SUB_APP_NAME_SHORT = "appNameShort";
    public static final String SUB_BRAND_NAME_SHORT = "brandNameShort";
    public static final String SUB_BRAND_NAME_LONG = "brandNameLong";
    public static final String SUB_PRODUCT_NAME_SHORT = "brandNameShort";
    public static final String SUB_PRODUCT_NAME_LONG = "brandNameLong";
    public static final String SUB_SETTINGS_STATUS = "settingsStatus";
    public static final String SUB_SETTINGS_STATUS_LABEL = "settingsStatusLabel";
    public static final String SUB_PURCHASE_BUTTON = "purchaseButton";
    public static final String SUB_DECLINE_BUTTON = "declineButton";

    public static final String INTRO_DIALOG_TITLE = "introMessageTitle";
    public static final String INTRO_DIALOG_BODY = "introMessageBody";
    /**
     * Indexed links: getMarketingLinkUrl reads the URL for index n under urls/homePageLinks/n, and
     * getMarketingLinkString reads the label for the same n under
     * strings/en_US/homePageLinkText/n.
     */
    public static final String MAIN_PAGE_MARKETING_LINK_URL_BASE = "homePageLinks";

    // cobrand strings which can be displayed directly in the UI.
    public static final String DISPLAY_COBRAND_TRADEMARK_LEGAL = "trademarkLegal";
    public static final String DISPLAY_FAMILY_NOTIFY_ATTRIBUTION = "familyCheckinAttribution";
    public static final String DISPLAY_HOME_PAGE_URL = "homePageUrlDisplay";
    public static final String DISPLAY_SETTINGS_PAGE_URL = "settingsPageUrlDisplay";

    // cobrand urls
    private static final String URL_GROUP = "urls";
    public static final String URL_HOME_PAGE = "homePageUrl";
    public static final String URL_LEARN_MORE_FREE_FORM_ENTRY = "learnMoreFreeFormEntryUrl";
    public static final String URL_LEARN_MORE_NOTIFY_FAMILY = "learnMoreNotifyFamilyUrl";
    public static final String URL_SETTINGS_PAGE = "settingsPageUrl";
    public static final String URL_LEARN_MORE_DEVICE_NOTIFICATIONS = "learnMoreDeviceNotificationsUrl";
    // cobrand upsell dialog urls
    public static final String URL_UPSELL_BASE_TMOBILE = "file:///android_asset/mobile-android-mobilelifeplus" ;
    public static final String URL_UPSELL_BASE_GOLD = "file:///android_asset/mobile-android-cozigold" ;

    // cobrand data
    private static final String CLIENT_GROUP = "client.android";
    private static final String DATA_GROUP = "data";
    private static final String AD_SITE_IDS_GROUP = "adSiteIds" ;

    /**
     * Palette caches keyed by the member's palette index and filled on demand by getAttendeeColor;
     * nothing in this class clears them.
     */
    private SparseArray<String> mAttendeeColorNormal = new SparseArray<String>();
    private SparseArray<String> mAttendeeColorLight = new SparseArray<String>();

    /**
     * Null means not yet looked up, so a cobrand without data.name repeats the lookup on every
     * getId call.
     */
    private String mCobrandId = null; // cached value of name field

    // Public Methods
    public Cobrand(String jsonString) {
        super(jsonString);
    }

    public Cobrand(JSONObject jo) {
        super(jo);
    }

    @Override
    protected String getIdFieldName() {
        // No identity field; our identity comes from data.name.
        return null;
    }

    @Override
    public void setRandomId() {
        // Do nothing.
    }

    /**
     * Reads client.android/data/name once and returns the cached value after that.
     */
    @Override
    public String getId() {
        // Use our cobrand name instead of default id.
        if (mCobrandId == null) mCobrandId = getString(CLIENT_GROUP, DATA_GROUP, "name");
        return mCobrandId;
    }
    /**
     * Returns the raw string stored under client.android/colors/type; it is not parsed into a
     * color int here.
     */
    public String getColor(String type) {
        return getString(CLIENT_GROUP, COLOR_GROUP, type);
    }
    
    /**
     * alt selects the "light" entry and cache, otherwise "normal". For example,
     * getAttendeeColor(3, true) reads client.android/colors/attendeePalette/"3"/light and stores
     * the result at index 3 of mAttendeeColorLight. A null result is stored as well, but the cache
     * test below checks for non-null, so a missing color is looked up again on every call.
     */
    public String getAttendeeColor(int memberColor, boolean alt) {
        // Find pre-calculated value for this member.
        String rval;
        String colorKey = "normal";
        SparseArray<String> colorMap = mAttendeeColorNormal;
        if (alt) {
            colorKey = "light";
            colorMap = mAttendeeColorLight;
        }
        if (colorMap.get(memberColor) != null) {
            // Color already calculated for this key, return the cached value.

            rval = colorMap.get(memberColor);
        } else {
            // Color not cached for this key. Search the JSON and save the value.
            rval = getAttendeeColor(Cobrand.CLIENT_GROUP, colorKey, memberColor);
            colorMap.put(memberColor, rval);
        }
        return rval;
    }
    /**
     * The has() checks make a missing colors group, palette or palette entry return null without
     * logging. A JSONException, which is logged, comes only from a missing or non-object
     * client.android, a non-object level, or an entry that lacks key2. The index is turned into a
     * string because JSON object keys are strings.
     */
    private String getAttendeeColor(String key, String key2, int attendeeColor) {
        // Walks the JSON by hand; returns null when any level is missing or cannot be parsed.
        final String attendeePaletteKey = "attendeePalette";
        JSONObject jo = getJSONObject();
        try {
            jo = jo.getJSONObject(key);
            if (jo.has("colors")) {
                jo = jo.getJSONObject("colors");
                if (jo.has(attendeePaletteKey)) {
                    jo = jo.getJSONObject(attendeePaletteKey);
                    if (jo.has(String.valueOf(attendeeColor))) {
                        jo = jo.getJSONObject(String.valueOf(attendeeColor));
                        return jo.getString(key2);
                    }
                }
            }
        } catch (JSONException e) {
            LogUtils.log("model", "problem with JSON", e);
        }
        return null;
    }

    /**
     * Missing flags read as false. hasValue is checked first, so getBoolean is only reached for
     * keys that exist.
     */
    public boolean getCobrandBoolean(String type) {
        return hasValue(CLIENT_GROUP, DATA_GROUP, type) ? getBoolean(CLIENT_GROUP, DATA_GROUP, type) : false;
    }

    public String getUrl(String type) {
        return getString(CLIENT_GROUP, URL_GROUP, type);
    }

    /**
     * Pair with the DISPLAY_ keys, whose values are meant to be shown in the UI as they are.
     */
    public String getDisplayString(String type) {
        return getString(CLIENT_GROUP, STRINGS_GROUP, EN_US_GROUP, type);
    }

    public String getMarketingLinkString(int x) {
        return getString(CLIENT_GROUP, STRINGS_GROUP, EN_US_GROUP, MAIN_PAGE_MARKETING_LINK_NAME_BASE, String.valueOf(x));
    }

    public String getMarketingLinkUrl(int x) {
        return getString(CLIENT_GROUP, URL_GROUP, MAIN_PAGE_MARKETING_LINK_URL_BASE, String.valueOf(x));
    }
    
    /**
     * Three-step fallback. With bundleName "b" it tries images/forLookAndFeel/b/imageType, then
     * images/forLookAndFeel/default/imageType, then images/imageType. The default step runs only
     * on null, but the last step also runs on an empty string, so an empty value in the "b" entry
     * skips the default and goes straight to the top-level image. With a null bundleName, only the
     * top-level key is read.
     */
    public String getImagePath(String bundleName, String imageType) {
        String value = null;

        if (bundleName != null) {
            value = getString(CLIENT_GROUP, IMAGE_GROUP, FOR_LOOK_AND_FEEL_GROUP, bundleName, imageType);

            // Look for a default value
            if (value == null) value = getString(CLIENT_GROUP, IMAGE_GROUP, FOR_LOOK_AND_FEEL_GROUP, DEFAULT_GROUP, imageType);
        }

        if (StringUtils.isNullOrEmpty(value)) value = getString(CLIENT_GROUP, IMAGE_GROUP, imageType);

        return value;
    }
    
    /**
     * Two-step lookup under strings/en_US/forLookAndFeel: the named bundle, then "default". There
     * is no top-level fallback, so this returns null when both are missing, and an empty string in
     * the bundle entry is returned as it is.
     */
    public String getLookAndFeelString(String bundleName, String stringType) {
        String value = getString(CLIENT_GROUP, STRINGS_GROUP, EN_US_GROUP, FOR_LOOK_AND_FEEL_GROUP, bundleName, stringType);

        // Look for a default value
        if (value == null) value = getString(CLIENT_GROUP, STRINGS_GROUP, EN_US_GROUP, FOR_LOOK_AND_FEEL_GROUP, DEFAULT_GROUP, stringType);

        return value;
    }

    /**
     * Same two-step lookup as getLookAndFeelString, but under forSubscriptionProduct and keyed by
     * product name.
     */
    public String getSubscriptionProductString(String productName, String stringType) {
        String value = getString(CLIENT_GROUP, STRINGS_GROUP, EN_US_GROUP, FOR_SUBSCRIPTION_PRODUCT_GROUP, productName,
                stringType);

        // Look for a default value
        if (value == null) {
            value = getString(CLIENT_GROUP, STRINGS_GROUP, EN_US_GROUP, FOR_SUBSCRIPTION_PRODUCT_GROUP, DEFAULT_GROUP, stringType);
        }

        return value;
    }
    /**
     * Chooses the tablet or smallScreen subgroup of data/adSiteIds, then reads the entry for type.
     */
    public String getAdSiteId(boolean isTablet, String type) {
        if (isTablet) {
            return getString(CLIENT_GROUP, DATA_GROUP, AD_SITE_IDS_GROUP, TABLET_GROUP, type);
        } else {
            return getString(CLIENT_GROUP, DATA_GROUP, AD_SITE_IDS_GROUP, SMALL_SCREEN_GROUP, type);
        }
    }
}
