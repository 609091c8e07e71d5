/*
 * Reads branding settings from a JSON document held by the Model base class. Every lookup sits
 * under the "client.android" group, in subgroups for data, colors, images, strings and urls. Each
 * getter builds a key path and hands it to the inherited getString, getBoolean or hasValue
 * helpers. Several getters try a specific subgroup first and fall back to a "default" sibling when
 * the result is null. Attendee colors come from a palette keyed by attendee index and are memoised
 * in two SparseArrays, one for normal colors and one for faded ones. The cobrand's "name" entry
 * doubles as its id.
 */
package com.cyrazo.androidfree.model;

import android.util.SparseArray;

import com.cyrazo.androidfree.util.LogUtils;
import com.cyrazo.androidfree.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object that handles retrieving and displaying resources from a cobrand file.
 * 
 */
public class Cobrand extends Model {

	// Cobrand data file structure constants
	private static final String CLIENT_GROUP = "client.android";
	/**
	 * Holds the cobrand name, the boolean flags read by getCobrandBoolean and the adSiteIds
	 * subgroup.
	 */
	private static final String DATA_GROUP = "data";
	private static final String COLOR_GROUP = "colors";
	private static final String ATTENDEE_PALETTE = "attendeePalette";
	private static final String IMAGE_GROUP = "images";
	private static final String STRINGS_GROUP = "strings";
	private static final String FOR_LOOK_AND_FEEL_GROUP = "forLookAndFeel";
	private static final String FOR_SUBSCRIPTION_PRODUCT_GROUP = "forSubscriptionProduct";
	private static final String EN_US_GROUP = "en_US";
	private static final String URL_GROUP = "urls";
	/**
	 * Sibling group used as the fallback when a look-and-feel or subscription-product subgroup
	 * lacks the requested entry.
	 */
	private static final String DEFAULT_GROUP = "default";
	private static final String AD_SITE_IDS_GROUP = "adSiteIds";
	private static final String TABLET_GROUP = "tablet";
	private static final String SMALL_SCREEN_GROUP = "smallScreen";

	// Cobrand field
	public static final String INTERSTITIAL = "interstitial";

	// Data fields
	public static final String TILE_BACKGROUND_IMAGE = "tileBackgroundImage";
	public static final String USE_ORANGE_NAV_ICONS = "useOrangeNavIcons";
	public static final String DISPLAY_FAMILY_NOTIFY_ATTRIBUTION = "familyCheckinAttribution";
	public static final String DISPLAY_HOME_PAGE_URL = "homePageUrlDisplay";
	public static final String DISPLAY_SETTINGS_PAGE_URL = "settingsPageUrlDisplay";
	public static final String DISPLAY_COBRAND_TRADEMARK_LEGAL = "trademarkLegal";
	
	// Color fields
	public static final String COLOR_TEXT = "coloredText";
	public static final String COLOR_WIDGET_TEXT = "coloredWidgetText";
	public static final String COLOR_WIDGET_HEADER_TEXT = "coloredWidgetHeaderText";
	public static final String COLOR_BACKGROUND = "backgroundColor";
	public static final String COLOR_DAY_BACKGROUND = "dayBackgroundColor";
	public static final String COLOR_HIGHLIGHT = "highlightColor";
	public static final String COLOR_WIDGET_HEADER = "appWidgetHeader";
	public static final String COLOR_HEADER_GRADIENT_START = "headerGradientStart";
	public static final String COLOR_HEADER_GRADIENT_STOP = "headerGradientStop";
	public static final String COLOR_RULE = "ruleColor";
	public static final String COLOR_DATE_HEADER_GRADIENT_START = "dateHeaderGradientStart";
	public static final String COLOR_DATE_HEADER_GRADIENT_STOP = "dateHeaderGradientStop";
	public static final String COLOR_MONTH_VIEW_SELECTED_SOLID_COLOR = "monthViewSelectedSolidColor";
	public static final String COLOR_MONTH_VIEW_SELECTED_GRADIENT_START = "monthViewSelectedGradientStart";
	public static final String COLOR_MONTH_VIEW_SELECTED_GRADIENT_STOP = "monthViewSelectedGradientStop";
	public static final String COLOR_MONTH_VIEW_DAY_NUMBER_COLOR = "monthViewDayNumberColor";
	public static final String COLOR_MONTH_VIEW_ALTERNATING_BACKGROUND_COLOR = "monthAlternatingBackgroundColor";

	// Image fields that may have MDPI or HDPI versions
	public static final String IMAGE_BACKGROUND_TILE_PATH_MDPI = "backgroundTileMDPIPath";
	public static final String IMAGE_BACKGROUND_TILE_PATH_HDPI = "backgroundTileHDPIPath";
	public static final String IMAGE_COBRAND_LOGO_PATH_MDPI = "cobrandLogoMDPIPath";
	public static final String IMAGE_COBRAND_LOGO_PATH_HDPI = "cobrandLogoHDPIPath";
	public static final String IMAGE_COBRAND_TAGLINE_PATH_MDPI = "cobrandTaglineMDPIPath";
	public static final String IMAGE_COBRAND_TAGLINE_PATH_HDPI = "cobrandTaglineHDPIPath";
	public static final String IMAGE_COBRAND_WIDGET_LOGO_LARGE_PATH_MDPI = "widgetCobrandLogoLargeMDPIPath";
	public static final String IMAGE_COBRAND_WIDGET_LOGO_LARGE_PATH_HDPI = "widgetCobrandLogoLargeHDPIPath";
	public static final String IMAGE_COBRAND_WIDGET_LOGO_SMALL_PATH_MDPI = "widgetCobrandLogoSmallMDPIPath";
	public static final String IMAGE_COBRAND_WIDGET_LOGO_SMALL_PATH_HDPI = "widgetCobrandLogoSmallHDPIPath";
	public static final String IMAGE_COZI_LOGO_PATH_MDPI = "coziLogoMDPIPath";
	public static final String IMAGE_COZI_LOGO_PATH_HDPI = "coziLogoHDPIPath";
	public static final String IMAGE_COZI_TAGLINE_PATH_MDPI = "coziTaglineMDPIPath";
	public static final String IMAGE_COZI_TAGLINE_PATH_HDPI = "coziTaglineHDPIPath";
	public static final String IMAGE_COZI_GOLD_LOGO_PATH_MDPI = "coziGoldLogoMDPIPath";
	public static final String IMAGE_COZI_GOLD_LOGO_PATH_HDPI = "coziGoldLogoHDPIPath";
	public static final String IMAGE_WIDGET_LOGO_LARGE_PATH_MDPI = "coziWidgetLogoLargeMDPIPath";
	public static final String IMAGE_WIDGET_LOGO_LARGE_PATH_HDPI = "coziWidgetLogoLargeHDPIPath";
	public static final String IMAGE_WIDGET_LOGO_SMALL_PATH_MDPI = "coziWidgetLogoSmallMDPIPath";
	public static final String IMAGE_WIDGET_LOGO_SMALL_PATH_HDPI = "coziWidgetLogoSmallHDPIPath";
	public static final String IMAGE_COBRAND_REMINDERS_UPSELL_PATH_MDPI = "cobrandRemindersUpsellMDPIPath";
	public static final String IMAGE_COBRAND_REMINDERS_UPSELL_PATH_HDPI = "cobrandRemindersUpsellHDPIPath";
	
	// unsubdirectoried image fields 
	public static final String MDPI_PATH = "MDPIPath";
	public static final String HDPI_PATH = "HDPIPath";

	// Display string fields
	public static final String INTRO_DIALOG_TITLE = "introMessageTitle";
	public static final String INTRO_DIALOG_BODY = "introMessageBody";
	public static final String MAIN_PAGE_MARKETING_LINK_NAME_BASE = "homePageLinkText";
	public static final String MAIN_PAGE_MARKETING_LINK_URL_BASE = "homePageLinks";
	public static final String UPSELL_PAGE_TITLE = "upsellPageTitle";
	public static final String SUB_BRAND_NAME_LONG = "brandNameLong";
	public static final String SUB_BRAND_NAME_SHORT = "brandNameShort";
	public static final String SUB_APP_NAME_SHORT = "appNameShort";
	/**
	 * Uses the same key as SUB_BRAND_NAME_LONG (and the next constant matches
	 * SUB_BRAND_NAME_SHORT), so in whatever group they are passed to, both constants read the same
	 * entry.
	 */
	public static final String SUB_PRODUCT_NAME_LONG = "brandNameLong";
	public static final String SUB_PRODUCT_NAME_SHORT = "brandNameShort";
	public static final String SUB_SETTINGS_STATUS = "settingsStatus";
	public static final String SUB_SETTINGS_STATUS_LABEL = "settingsStatusLabel";
	public static final String SUB_DECLINE_BUTTON = "declineButton";
	public static final String SUB_PURCHASE_BUTTON = "purchaseButton";

	// URLs
	public static final String URL_HOME_PAGE = "homePageUrl";
	public static final String URL_SETTINGS_PAGE = "settingsPageUrl";
	public static final String URL_LEARN_MORE_NOTIFY_FAMILY = "learnMoreNotifyFamilyUrl";
	public static final String URL_LEARN_MORE_DEVICE_NOTIFICATIONS = "learnMoreDeviceNotificationsUrl";
	public static final String URL_LEARN_MORE_FREE_FORM_ENTRY = "learnMoreFreeFormEntryUrl";
	/**
	 * Unlike the constants above, these are local asset URLs, not keys into the cobrand JSON.
	 */
	public static final String URL_UPSELL_BASE_TMOBILE = "file:///android_asset/mobile-android-mobilelifeplus";
	public static final String URL_UPSELL_BASE_GOLD = "file:///android_asset/mobile-android-cozigold";

	/** A cache of the normal attendee colors, by attendee index. */
	private SparseArray<String> mAttendeeColorNormal = new SparseArray<String>();

	/**
	 * A cache of the light attendee colors, by attendee index, used for
	 * 'faded' attendees.
	 */
	private SparseArray<String> mAttendeeColorLight = new SparseArray<String>();
	
	/**
	 * Filled lazily by getId; a null here means either not yet looked up or looked up and absent,
	 * and both cases repeat the lookup on the next call.
	 */
	private String mCobrandId = null;

	public Cobrand(String jsonString) {
		super(jsonString);
	}

	public Cobrand(JSONObject jsonObj) {
		super(jsonObj);
	}

	/**
	 * Get the cobrand id, which is the cobrand's name.
	 */
	@Override
	public String getId() {
		// Only the first successful call walks the JSON; the name is not expected to change for
		// the life of this object.
		if (mCobrandId == null)
		{
			mCobrandId = getString(CLIENT_GROUP, DATA_GROUP, "name");
		}
		return mCobrandId;
	}

	/**
	 * Get a cobrand color value as a string.
	 * 
	 * @param colorKey
	 *            The name of the color, as one of the COLOR_ values in the
	 *            cobrand model.
	 * @return The color string.
	 */
	public String getColor(String colorKey) {
		String color = getString(CLIENT_GROUP, COLOR_GROUP, colorKey);
		return color;
	}

	/**
	 * Get the app color for a given attendee.
	 * 
	 * @param attendeeIndex
	 *            The index of the attendee.
	 * @param isFaded
	 *            true if the color needs to be faded.
	 */
	public String getAttendeeColor(int attendeeIndex, boolean isFaded) {
		// The boolean chooses both the JSON key inside a palette entry and the cache that matching
		// results go into, so normal and faded colors never mix.
		String colorKey = "normal";
		SparseArray<String> colorMap = mAttendeeColorNormal;
		if (isFaded) {
			colorKey = "light";
			colorMap = mAttendeeColorLight;
		}

		String color;
		// A missing color is stored as null, and get then returns null, so absent entries are
		// looked up again on every call. Only found colors are effectively cached. Example: index
		// 3 with isFaded true reads client.android/colors/attendeePalette/"3"/light and stores it
		// in mAttendeeColorLight.
		if (colorMap.get(attendeeIndex) != null) {
			// we cache attendee colors as this function can be called a lot
			color = colorMap.get(attendeeIndex);
		} else {
			// Resolves to the private overload because of the extra String arguments.
			color = getAttendeeColor(CLIENT_GROUP, colorKey, attendeeIndex);
			colorMap.put(attendeeIndex, color);
		}
		return color;
	}

	/**
	 * Look up an attendee color in the attendee palette of the given group.
	 * Returns null if the color is not there.
	 */
	private String getAttendeeColor(String outerGroup, String colorKey, int attendeeIndex) {
		JSONObject ob = getJSONObject();
		String ret = null;

		try {
			// getJSONObject throws when the outer group is missing; the exception is caught below
			// and the method returns null. The inner groups are checked with has() instead, so
			// only a missing outer group or a wrong value type gets logged.
			JSONObject outer = ob.getJSONObject(outerGroup);
			if (!outer.has(COLOR_GROUP)) {
				return null;
			}

			JSONObject obj = outer.getJSONObject(COLOR_GROUP);
			if (!obj.has(ATTENDEE_PALETTE)) {
				return null;
			}

            JSONObject pal = obj.getJSONObject(ATTENDEE_PALETTE);
            // Palette entries are keyed by the decimal string of the index, for example "0", "1",
            // "2".
            if (!pal.has(String.valueOf(attendeeIndex))) {
                return null;
            }

            JSONObject col = pal.getJSONObject(String.valueOf(attendeeIndex));
            // If the palette entry lacks "normal" or "light", getString throws, the error is
            // logged, and ret stays null.
            ret = col.getString(colorKey);
		} catch (JSONException e) {
			LogUtils.log("model", "problem with JSON", e);
		}

		return ret;
	}

	
	/**
	 * Returns false when the key is absent, instead of relying on getBoolean's behaviour for a
	 * missing value.
	 */
	public boolean getCobrandBoolean(String key) {
		boolean toReturn = false;
		if (hasValue(Cobrand.CLIENT_GROUP, Cobrand.DATA_GROUP, key)) {
			toReturn = getBoolean(Cobrand.CLIENT_GROUP, Cobrand.DATA_GROUP, key);
		}		
		return toReturn;
	}
	
	/**
	 * Get some url
	 * 
	 * @param urlName
	 *            Name of the url to be retrieved
	 */
	public String getUrl(String urlName) {
		String url = getString(CLIENT_GROUP, URL_GROUP, urlName);
		return url;
	}

	/**
	 * Always returns the en_US version of the string.
	 */
	public String getDisplayString(String stringName) {
		// The en_US group is hard-coded, so device locale has no effect on which strings are
		// returned.
		String text = getString(CLIENT_GROUP, STRINGS_GROUP, EN_US_GROUP, stringName);
		return text;
	}

	/**
	 * The index becomes the last key of the path. For example, 2 reads
	 * client.android/strings/en_US/homePageLinkText/"2"; the matching URL comes from
	 * getMarketingLinkUrl with the same index.
	 */
	public String getMarketingLinkString(int index) {
		return getString(CLIENT_GROUP, STRINGS_GROUP, EN_US_GROUP,
						MAIN_PAGE_MARKETING_LINK_NAME_BASE, String.valueOf(index));
	}

	/**
	 * Pairs with getMarketingLinkString: the same index selects the link under
	 * client.android/urls/homePageLinks.
	 */
	public String getMarketingLinkUrl(int index) {
		return getString(CLIENT_GROUP, URL_GROUP, MAIN_PAGE_MARKETING_LINK_URL_BASE, String.valueOf(index));
	}

	/**
	 * Lookup order is images/forLookAndFeel/<lookAndFeel>, then images/forLookAndFeel/default,
	 * then images/<imageName>. A null lookAndFeelString skips the first two steps. For example,
	 * with lookAndFeel "blue" and no blue or default entry, the top-level images value is used.
	 */
	public String getImagePath(String lookAndFeelString, String imageName) {
		String value = null;
		if (lookAndFeelString != null) {
			value = getString(CLIENT_GROUP, IMAGE_GROUP, FOR_LOOK_AND_FEEL_GROUP, lookAndFeelString, imageName);
			if (value == null) {
				value = getString(CLIENT_GROUP, IMAGE_GROUP, FOR_LOOK_AND_FEEL_GROUP, DEFAULT_GROUP, imageName);
			}
		}
		// This last fallback fires on an empty string as well as null, while the default step
		// above fires only on null, so an empty look-and-feel entry skips straight to the
		// top-level images group.
		if (StringUtils.isNullOrEmpty(value)) {
			// Fallback if it doesn't exist in the lookAndFeel subfolder
			value = getString(CLIENT_GROUP, IMAGE_GROUP, imageName);
		}
		return value;
	}

	

	/**
	 * Falls back to the default look-and-feel subgroup only when the specific value is null; an
	 * empty string is returned as is. No top-level fallback exists, unlike getImagePath.
	 */
	public String getLookAndFeelString(String lookAndFeelString, String stringName) {

		String value = getString(CLIENT_GROUP, STRINGS_GROUP, EN_US_GROUP, FOR_LOOK_AND_FEEL_GROUP, lookAndFeelString, stringName);
		if (value == null) {
			value = getString(CLIENT_GROUP, STRINGS_GROUP, EN_US_GROUP, FOR_LOOK_AND_FEEL_GROUP, DEFAULT_GROUP, stringName);
		}
		return value;
	}

	/**
	 * Same two-step lookup as getLookAndFeelString, keyed by subscription product name under
	 * forSubscriptionProduct.
	 */
	public String getSubscriptionProductString(String productName, String stringName) {

		String value = getString(CLIENT_GROUP, STRINGS_GROUP, EN_US_GROUP, FOR_SUBSCRIPTION_PRODUCT_GROUP, productName, stringName);
		if (value == null) {
			value = getString(CLIENT_GROUP, STRINGS_GROUP, EN_US_GROUP, FOR_SUBSCRIPTION_PRODUCT_GROUP, DEFAULT_GROUP, stringName);
		}
		return value;
	}
	
	/**
	 * The flag picks between the tablet and smallScreen subgroups of data/adSiteIds; the site type
	 * string is the final key in either case.
	 */
	public String getAdSiteId(boolean isTablet, String siteTypeString) {
		if (isTablet) {
			return getString(CLIENT_GROUP, DATA_GROUP, AD_SITE_IDS_GROUP, TABLET_GROUP, siteTypeString);
		} else {
			return getString(CLIENT_GROUP, DATA_GROUP, AD_SITE_IDS_GROUP, SMALL_SCREEN_GROUP, siteTypeString);
		}
	}

	/**
	 * Having no id field is why getId is overridden to read the cobrand name instead.
	 */
	@Override
	protected String getIdFieldName() {
		// cobrands have no id field
		return null;
	}
	
	/**
	 * Left empty so a cobrand's identity always stays its name from the JSON.
	 */
	@Override
	public void setRandomId() {
		// cobrands have no id field to set
	}
}
