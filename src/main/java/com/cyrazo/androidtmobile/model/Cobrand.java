/*
 * Reads branding settings out of a JSON document whose entries sit under a "client.android"
 * object, in groups for colors, urls, images, en_US strings and data flags. Most accessors pass a
 * key path to the inherited getString and return whatever that gives. The image, look-and-feel and
 * subscription-product lookups first try a specific sub-object and then fall back to a "default"
 * sub-object. The image lookup can also fall back to a flat image key. Attendee palette colors are
 * cached per attendee id in two sparse arrays, one for normal and one for light. The id is read
 * once from data.name and then kept.
 */
package com.cyrazo.androidtmobile.model;

import android.util.SparseArray;

import com.cyrazo.androidtmobile.util.LogUtils;
import com.cyrazo.androidtmobile.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Group names used as path segments under the root object; the public constants below are leaf
 * keys that callers pass to the accessors.
 */
public class Cobrand extends Model {
	private static final String CLIENT_GROUP = "client.android";
	private static final String DATA_GROUP = "data";
	private static final String COLOR_GROUP = "colors";
	private static final String IMAGE_GROUP = "images";
	private static final String URL_GROUP = "urls";
	private static final String STRINGS_GROUP = "strings";
	private static final String EN_US_GROUP = "en_US";
	private static final String FOR_LOOK_AND_FEEL_GROUP = "forLookAndFeel";
	private static final String FOR_SUBSCRIPTION_PRODUCT_GROUP = "forSubscriptionProduct";
	private static final String ATTENDEE_PALETTE = "attendeePalette";
	private static final String DEFAULT_GROUP = "default";
	
	private static final String AD_SITE_IDS_GROUP = "adSiteIds";
	private static final String TABLET_GROUP = "tablet";
	private static final String SMALL_SCREEN_GROUP = "smallScreen";
	
	
	public static final String INTERSTITIAL = "interstitial";

	public static final String MAIN_PAGE_MARKETING_LINK_NAME_BASE = "homePageLinkText";
	public static final String MAIN_PAGE_MARKETING_LINK_URL_BASE = "homePageLinks";

	public static final String SUB_BRAND_NAME_LONG = "brandNameLong";
	public static final String SUB_BRAND_NAME_SHORT = "brandNameShort";
	public static final String SUB_PRODUCT_NAME_LONG = "brandNameLong";
	public static final String SUB_PRODUCT_NAME_SHORT = "brandNameShort";
	public static final String SUB_APP_NAME_SHORT = "appNameShort";
	
	public static final String SUB_SETTINGS_STATUS_LABEL = "settingsStatusLabel";
	public static final String SUB_SETTINGS_STATUS = "settingsStatus";
	public static final String SUB_DECLINE_BUTTON = "declineButton";
	public static final String SUB_PURCHASE_BUTTON = "purchaseButton";
	
	// keys
	public static final String COLOR_HEADER_GRADIENT_START = "headerGradientStart";
	public static final String COLOR_HEADER_GRADIENT_STOP = "headerGradientStop";
	public static final String COLOR_DAY_BACKGROUND = "dayBackgroundColor";
	public static final String COLOR_BACKGROUND = "backgroundColor";
	public static final String COLOR_DATE_HEADER_GRADIENT_START = "dateHeaderGradientStart";
	public static final String COLOR_DATE_HEADER_GRADIENT_STOP = "dateHeaderGradientStop";
	public static final String COLOR_MONTH_VIEW_ALTERNATING_BACKGROUND_COLOR = "monthAlternatingBackgroundColor";
	public static final String COLOR_MONTH_VIEW_DAY_NUMBER_COLOR = "monthViewDayNumberColor";
	public static final String COLOR_MONTH_VIEW_SELECTED_GRADIENT_START = "monthViewSelectedGradientStart";
	public static final String COLOR_MONTH_VIEW_SELECTED_GRADIENT_STOP = "monthViewSelectedGradientStop";
	public static final String COLOR_MONTH_VIEW_SELECTED_SOLID_COLOR = "monthViewSelectedSolidColor";
	public static final String COLOR_RULE = "ruleColor";
	public static final String COLOR_TEXT = "coloredText";
	public static final String COLOR_HIGHLIGHT = "highlightColor";
	public static final String COLOR_WIDGET_HEADER = "appWidgetHeader";
	public static final String COLOR_WIDGET_TEXT = "coloredWidgetText";
	public static final String COLOR_WIDGET_HEADER_TEXT = "coloredWidgetHeaderText";
	
	public static final String IMAGE_COZI_LOGO_PATH_MDPI = "coziLogoMDPIPath";
	public static final String IMAGE_COZI_LOGO_PATH_HDPI = "coziLogoHDPIPath";
	public static final String IMAGE_COZI_TAGLINE_PATH_MDPI = "coziTaglineMDPIPath";
	public static final String IMAGE_COZI_TAGLINE_PATH_HDPI = "coziTaglineHDPIPath";
	public static final String IMAGE_COBRAND_LOGO_PATH_MDPI = "cobrandLogoMDPIPath";
	public static final String IMAGE_COBRAND_LOGO_PATH_HDPI = "cobrandLogoHDPIPath";
	public static final String IMAGE_COBRAND_REMINDERS_UPSELL_PATH_MDPI = "cobrandRemindersUpsellMDPIPath";
	public static final String IMAGE_COBRAND_REMINDERS_UPSELL_PATH_HDPI = "cobrandRemindersUpsellHDPIPath";
	public static final String IMAGE_COBRAND_TAGLINE_PATH_MDPI = "cobrandTaglineMDPIPath";
	public static final String IMAGE_COBRAND_TAGLINE_PATH_HDPI = "cobrandTaglineHDPIPath";
	public static final String IMAGE_COZI_GOLD_LOGO_PATH_MDPI = "coziGoldLogoMDPIPath";
	public static final String IMAGE_COZI_GOLD_LOGO_PATH_HDPI = "coziGoldLogoHDPIPath";
	public static final String IMAGE_COBRAND_WIDGET_LOGO_SMALL_PATH_HDPI = "widgetCobrandLogoSmallHDPIPath";
	public static final String IMAGE_COBRAND_WIDGET_LOGO_SMALL_PATH_MDPI = "widgetCobrandLogoSmallMDPIPath";
	public static final String IMAGE_COBRAND_WIDGET_LOGO_LARGE_PATH_HDPI = "widgetCobrandLogoLargeHDPIPath";
	public static final String IMAGE_COBRAND_WIDGET_LOGO_LARGE_PATH_MDPI = "widgetCobrandLogoLargeMDPIPath";
	public static final String IMAGE_WIDGET_LOGO_SMALL_PATH_HDPI = "coziWidgetLogoSmallHDPIPath";
	public static final String IMAGE_WIDGET_LOGO_SMALL_PATH_MDPI = "coziWidgetLogoSmallMDPIPath";
	public static final String IMAGE_WIDGET_LOGO_LARGE_PATH_HDPI = "coziWidgetLogoLargeHDPIPath";
	public static final String IMAGE_WIDGET_LOGO_LARGE_PATH_MDPI = "coziWidgetLogoLargeMDPIPath";
	public static final String IMAGE_BACKGROUND_TILE_PATH_HDPI = "backgroundTileHDPIPath";
	public static final String IMAGE_BACKGROUND_TILE_PATH_MDPI = "backgroundTileMDPIPath";

	/**
	 * Suffixes that every image key above ends with, so "coziLogo" + MDPI_PATH gives
	 * IMAGE_COZI_LOGO_PATH_MDPI.
	 */
	public static final String MDPI_PATH = "MDPIPath";
	public static final String HDPI_PATH = "HDPIPath";
	
	public static final String URL_HOME_PAGE = "homePageUrl";
	public static final String URL_SETTINGS_PAGE = "settingsPageUrl";
	public static final String URL_LEARN_MORE_NOTIFY_FAMILY = "learnMoreNotifyFamilyUrl";
	public static final String URL_LEARN_MORE_DEVICE_NOTIFICATIONS = "learnMoreDeviceNotificationsUrl";
	public static final String URL_LEARN_MORE_FREE_FORM_ENTRY = "learnMoreFreeFormEntryUrl";
	
	public static final String URL_UPSELL_BASE_GOLD = "file:///android_asset/mobile-android-cozigold";
	public static final String URL_UPSELL_BASE_TMOBILE = "file:///android_asset/mobile-android-mobilelifeplus";

	public static final String UPSELL_PAGE_TITLE = "upsellPageTitle";
	
	public static final String TILE_BACKGROUND_IMAGE = "tileBackgroundImage";
	

	public static final String DISPLAY_FAMILY_NOTIFY_ATTRIBUTION = "familyCheckinAttribution";
	public static final String DISPLAY_COBRAND_TRADEMARK_LEGAL = "trademarkLegal";
	public static final String DISPLAY_HOME_PAGE_URL = "homePageUrlDisplay";
	public static final String DISPLAY_SETTINGS_PAGE_URL = "settingsPageUrlDisplay";
	public static final String USE_ORANGE_NAV_ICONS = "useOrangeNavIcons";
	
	public static final String INTRO_DIALOG_TITLE = "introMessageTitle";
	public static final String INTRO_DIALOG_BODY = "introMessageBody";
	

	
	/**
	 * Caches of palette lookups keyed by attendee id; a null entry counts as a miss.
	 */
	private SparseArray<String> mAttendeeColorNormal = new SparseArray<String>();
	private SparseArray<String> mAttendeeColorLight = new SparseArray<String>();
	/**
	 * Filled lazily by getId from client.android.data.name.
	 */
	private String mCobrandId = null;
	
	public Cobrand(String string) {
		super(string);
	}
	
	public Cobrand(JSONObject ob) {
		super(ob);
	}

	/**
	 * Left empty because the id comes from the JSON through getId and is never generated.
	 */
	@Override
	public void setRandomId() {
	}

	@Override
	public String getId() {
		// If the name is missing the field stays null, so the lookup runs again on every call.
		if (mCobrandId == null) {
			mCobrandId = getString(CLIENT_GROUP, DATA_GROUP, "name");
		}
		return mCobrandId;
	}
	
	@Override
	protected String getIdFieldName() {
		return null;
	}

	public String getColor(String colorKey) {
		String color = getString(CLIENT_GROUP, COLOR_GROUP, colorKey);
		return color;
	}
	
	/**
	 * Picks the "normal" or "light" leaf key and the matching cache together. For example,
	 * attendee 3 with isLightColor true reads client.android.colors.attendeePalette."3".light.
	 */
	public String getAttendeeColor(int attendeeId, boolean isLightColor) {
		String group = "normal";
		SparseArray<String> colorMap = mAttendeeColorNormal;
		if (isLightColor) {
			group = "light";
			colorMap = mAttendeeColorLight;
		}
		
		String result = null;
		// A colour that was not found is stored as null, so it is not served from the cache and
		// the JSON is searched again on the next call.
		if (colorMap.get(attendeeId) != null) {
			result = colorMap.get(attendeeId);
		}
		else {
			result = getAttendeeColor(CLIENT_GROUP, group, attendeeId);
			colorMap.put(attendeeId, result);
		}
		
		return result;
	}
	
	/**
	 * The attendee id is turned into a string to index the palette object. Each has() check
	 * returns null quietly when a level is absent.
	 */
	private String getAttendeeColor(String outerGroupString, String innerGroupString, int attendeeId) {
		JSONObject ob = getJSONObject();
		try {
			// Unlike the levels below, the outer group is not checked with has(), so a missing
			// "client.android" throws and ends in the catch block.
			JSONObject outerGroup = ob.getJSONObject(outerGroupString);
			if (outerGroup.has(COLOR_GROUP)) {
				JSONObject innerGroup = outerGroup.getJSONObject(COLOR_GROUP);
				if (innerGroup.has(ATTENDEE_PALETTE)) {
					JSONObject palette = innerGroup.getJSONObject(ATTENDEE_PALETTE);
					if (palette.has(String.valueOf(attendeeId))) {
						JSONObject attendee = palette.getJSONObject(String.valueOf(attendeeId));
						// getString throws if the attendee entry lacks the normal or light key;
						// the catch block then logs it and null is returned.
						return attendee.getString(innerGroupString);
					}
				}
			}
			
		}
		catch(JSONException ex) {
			LogUtils.log("model", "problem with JSON", ex);
		}
		return null;
	}
	
	/**
	 * Reads a flag from client.android.data and returns false when the key is absent, so callers
	 * cannot tell a missing key from an explicit false.
	 */
	public boolean getCobrandBoolean(String booleanKey) {
		boolean bool = false;
		if (hasValue(CLIENT_GROUP, DATA_GROUP, booleanKey))
			bool = getBoolean(CLIENT_GROUP, DATA_GROUP, booleanKey);
		return bool;
	}
	
	public String getUrl(String urlKey) {
		String url = getString(CLIENT_GROUP, URL_GROUP, urlKey);
		return url;
	}

	/**
	 * Only the en_US strings group is read; no other locale is consulted.
	 */
	public String getDisplayString(String stringKey) {
		String text = getString(CLIENT_GROUP, STRINGS_GROUP, EN_US_GROUP, stringKey);
		return text;
	}
	
	/**
	 * The link number becomes a key inside homePageLinkText, so link 2 reads
	 * ...en_US.homePageLinkText."2".
	 */
	public String getMarketingLinkString(int linkNumber) {
		return getString(new String[]{CLIENT_GROUP, STRINGS_GROUP, EN_US_GROUP, MAIN_PAGE_MARKETING_LINK_NAME_BASE, String.valueOf(linkNumber)});
	}

	/**
	 * Matches getMarketingLinkString by number, but under urls.homePageLinks instead of the
	 * strings group.
	 */
	public String getMarketingLinkUrl(int linkNumber) {
		return getString(new String[]{CLIENT_GROUP, URL_GROUP, MAIN_PAGE_MARKETING_LINK_URL_BASE, String.valueOf(linkNumber)});
	}

	/**
	 * Tries three places in turn: the look-and-feel entry, then the "default" look-and-feel entry,
	 * then images.imageKey directly. With a null lookAndFeel only the flat key is tried.
	 */
	public String getImagePath(String lookAndFeel, String imageKey) {
		String value = null;
		if (lookAndFeel != null) {
			value = getString(new String[]{CLIENT_GROUP, IMAGE_GROUP, FOR_LOOK_AND_FEEL_GROUP, lookAndFeel, imageKey});
			// Only null moves on to the default entry here.
			if ( value == null )
				value = getString(new String[]{CLIENT_GROUP, IMAGE_GROUP, FOR_LOOK_AND_FEEL_GROUP, DEFAULT_GROUP, imageKey});
		}
		// The last fallback also fires on an empty string, so an empty specific value skips the
		// default entry and goes straight to the flat key.
		if ( StringUtils.isNullOrEmpty(value) ){
			value = getString(CLIENT_GROUP, IMAGE_GROUP, imageKey);
		}
		return value;
			
	}
	
	/**
	 * Falls back to the "default" look-and-feel entry only when the specific value is null; an
	 * empty string is returned as it is.
	 */
	public String getLookAndFeelString(String lookAndFeel, String stringKey) {
		String value = getString(new String[]{CLIENT_GROUP, STRINGS_GROUP, EN_US_GROUP, FOR_LOOK_AND_FEEL_GROUP, lookAndFeel, stringKey});
		if ( value == null )
			value = getString(new String[]{CLIENT_GROUP, STRINGS_GROUP, EN_US_GROUP, FOR_LOOK_AND_FEEL_GROUP, DEFAULT_GROUP, stringKey});
		
		return value;
	}

	/**
	 * Same two-step fallback as getLookAndFeelString, keyed by product id under
	 * forSubscriptionProduct.
	 */
	public String getSubscriptionProductString(String productId, String stringKey) {
		String value = getString(new String[]{CLIENT_GROUP, STRINGS_GROUP, EN_US_GROUP, FOR_SUBSCRIPTION_PRODUCT_GROUP, productId, stringKey});
		if ( value == null )
			value = getString(new String[]{CLIENT_GROUP, STRINGS_GROUP, EN_US_GROUP, FOR_SUBSCRIPTION_PRODUCT_GROUP, DEFAULT_GROUP, stringKey});
		
		return value;
	}

	/**
	 * Chooses the tablet or smallScreen sub-object under data.adSiteIds; there is no fallback
	 * between the two.
	 */
	public String getAdSiteId(boolean isLargeScreen, String stringKey) {
		String value = null;
		if (isLargeScreen) {
			value = getString(new String[]{CLIENT_GROUP, DATA_GROUP, AD_SITE_IDS_GROUP, TABLET_GROUP, stringKey});
		}
		else
			value = getString(new String[]{CLIENT_GROUP, DATA_GROUP, AD_SITE_IDS_GROUP, SMALL_SCREEN_GROUP, stringKey});
		
		return value;
	}
}
