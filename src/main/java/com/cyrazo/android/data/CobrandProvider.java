/*
 * Resolves the active cobrand id and turns it into branding: drawable resource ids, colors,
 * downloaded image file names, URLs and display strings. The id is the household's cobrand unless
 * the ignore_account_cobrand string resource parses as true; with no household it is the signup
 * cobrand. Each read of the id compares it with the one saved in shared preferences, and on a
 * change drops the in-memory cobrand and zeroes the refresh timestamps. Cobrand data comes from
 * the TransactionCache or else a bundled asset JSON, and refreshes of data and images are
 * requested by starting the rest service with an intent, throttled by those timestamps. One
 * process-wide instance is shared through getInstance and can be replaced with setInstance.
 */
package com.cyrazo.android.data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.cyrazo.android.R;
import com.cyrazo.android.cache.ResourceState;
import com.cyrazo.android.cache.TransactionCache;
import com.cyrazo.android.data.rest.RestCaller;
import com.cyrazo.android.model.Cobrand;
import com.cyrazo.android.model.Household;
import com.cyrazo.android.model.JsonUtils;
import com.cyrazo.android.model.Subscription;
import com.cyrazo.android.service.CoziRestService;
import com.cyrazo.android.util.ActivityUtils;
import com.cyrazo.android.util.IOUtils;
import com.cyrazo.android.util.LogUtils;
import com.cyrazo.android.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

/**
 * This class presents an interface into various cobrand settings.  It fetches cobrand data, images, and settings
 * through the CoziRestService and reads them back with help from the TransactionCache.
 * <p>
 * The cobrand id comes from the signup cobrand, or from the household once it is known.
 */
public class CobrandProvider {
	/**
	 * Shared preferences file and key that hold the last cobrand id seen, so a change is noticed
	 * even across process restarts.
	 */
	private static final String COBRAND_PROVIDER_PREFS = "CobrandProviderPrefs";
	private static final String LAST_COBRAND_KEY = "LastCobrand";
	/**
	 * Throttle intervals in milliseconds, compared with System.currentTimeMillis: 600000 (10
	 * minutes) between refresh requests normally, 10000 (10 seconds) while data or an image file
	 * is missing, and 86400000 (24 hours) between drops of the in-memory cobrand.
	 */
	private static long REFRESH_FREQUENCY = 600000L;
	private static long NULL_REFRESH_FREQUENCY = 10000L;
	private static long CACHE_REFRESH_FREQUENCY = 86400000L;

	private static CobrandProvider sInstance = null;

	private final Context mContext;
	/**
	 * Time of the last cobrand data refresh request; at 0 the check 0 + interval < now is true, so
	 * the next lookup requests a refresh at once.
	 */
	private long mLastUpdate = 0;
	/**
	 * At 0 the first getCobrand() call counts as a daily clear and stamps the current time.
	 */
	private long mLastCacheClear = 0;
	/**
	 * Time of the last image refresh request, throttled the same way as mLastUpdate.
	 */
	private long mLastImageUpdate = 0;
	/**
	 * Memoized cobrand for getCobrand(); null until first resolved and after clearCachedCobrand or
	 * the daily clear.
	 */
	private Cobrand mCobrand;
	/**
	 * True when the last getCobrand(String) result did not come from the cache (bundled asset or
	 * null); while true, getCobrand() re-resolves on every call so a cached copy replaces it once
	 * the service stores one.
	 */
	private boolean mIsLocalCobrand = true;

	/**
	 * Lazily creates the shared instance on the first call; later calls ignore their context
	 * argument.
	 */
	public static CobrandProvider getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new CobrandProvider(context);
		}

		return sInstance;
	}

	/**
	 * Leaves mContext null; used with setInstance to let a subclass instance take the singleton's
	 * place.
	 */
	protected CobrandProvider() {
		mContext = null;
	}

	private CobrandProvider(Context context) {
		// Keeps the application context rather than the caller's, since the instance outlives any
		// single caller.
		mContext = context.getApplicationContext();
	}

	/**
	 * Replaces the instance every later getInstance call returns; passing null makes the next
	 * getInstance build a new one.
	 */
	public static void setInstance(CobrandProvider newInstance) {
		sInstance = newInstance;
	}

	/**
	 * Returns a Cobrand object for a cobrand id.  Looks in the TransactionCache first, requests a refresh from the
	 * service when one is due, and falls back to the bundled asset copy when the cache has none.
	 *
	 * @param cobrandKey - the key to lookup a cobrand by
	 */
	Cobrand getCobrand(String cobrandKey) {
		TransactionCache transactionCache = TransactionCache.getInstance(mContext);
		Cobrand cobrand = null;

		// Reset before each lookup, so it turns false only when the cache yields JSON that parses
		// into a Cobrand.
		mIsLocalCobrand = true;

		ResourceState resource = transactionCache.getResource(cobrandKey);

		if (resource != null) {
			String cobrandJsonString = resource.getJson();
			cobrand = JsonUtils.jsonStringToModel(cobrandJsonString, Cobrand.class);
			if (cobrand != null) {
				mIsLocalCobrand = false;
			}
		}

		// Missing data is retried after 10 seconds, present data after 10 minutes; for example
		// with a cached cobrand and a request 5 minutes ago nothing is sent, but with no cache
		// entry and a request 15 seconds ago a new request goes out.
		if ((cobrand == null && (mLastUpdate + NULL_REFRESH_FREQUENCY < System.currentTimeMillis()))
				|| mLastUpdate + REFRESH_FREQUENCY < System.currentTimeMillis()) { // check for updates
			// Stamped before starting the service, so a failed refresh is not retried until the
			// interval passes again.
			mLastUpdate = System.currentTimeMillis(); // update may not succeed, but we don't want to spam
			Intent intent = new Intent();
			intent.setAction("com.cyrazo.android.actions.UPDATE_COBRAND_STATUS");
			// Explicit component targets the rest service class in the app package; the key
			// travels in the "cobrandKey" extra.
			intent.setClassName("com.cyrazo.android", CoziRestService.class.getName());
			intent.putExtra("cobrandKey", cobrandKey);
			mContext.startService(intent);
		}

		// The refresh request above has already been sent, so the asset copy serves only until the
		// cache is filled.
		if (cobrand == null) {
			// load the bundled cobrand asset
			try {
				// The asset is named after the key plus ".json"; a missing asset throws
				// IOException, which is logged, and null is returned.
				InputStream inStream = mContext.getAssets().open(cobrandKey + ".json");
				String json = IOUtils.convertStreamToString(inStream);
				cobrand = JsonUtils.jsonStringToModel(json, Cobrand.class);
			} catch (IOException e) {
				LogUtils.d(mContext, "CobrandProvider", e.getMessage(), e);
			}
		}

		return cobrand;
	}

	/**
	 * This is the main method responsible for returning and updating a cobrand
	 */
	private Cobrand getCobrand() {
		// First deal with "periodic" cache clearings from memory.
		if (mLastCacheClear + CACHE_REFRESH_FREQUENCY < System.currentTimeMillis()) {
			// Dropping the memo once a day forces a fresh read from the cache even when a server
			// copy is held.
			mLastCacheClear = System.currentTimeMillis();
			mCobrand = null;
		}

		// getCobrandId may clear mCobrand and zero mLastUpdate on an id change; the lookup right
		// after then resolves the new id and requests its refresh at once.
		if (mCobrand == null || mIsLocalCobrand) {
			// Calling getCobrandId here will result in a cache clear if the last stored cobrand id no longer
			// matches the signup cobrand or the contents of the household.
			String cobrandId = getCobrandId();
			mCobrand = getCobrand(cobrandId);
		}

		return mCobrand;
	}

	/**
	 * Zeroed timestamps make the next data lookup and the next image file name lookup request
	 * refreshes immediately; mLastCacheClear is left alone.
	 */
	public void clearCachedCobrand() {
		mCobrand = null;
		mLastUpdate = 0;
		mLastImageUpdate = 0;
	}

	/**
	 * The stored value defaults to "", so on first run any non-empty id counts as a change; commit
	 * writes synchronously before returning.
	 */
	private void clearCobrandIfChanged(String newCobrandId) {
		SharedPreferences prefs = mContext.getSharedPreferences(COBRAND_PROVIDER_PREFS, 0);
		String lastCobrand = prefs.getString(LAST_COBRAND_KEY, "");

		if (lastCobrand.equals(newCobrandId) == false) {
			clearCachedCobrand();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(LAST_COBRAND_KEY, newCobrandId);
			editor.commit();
		}
	}

	/**
	 * Runs the change check for callers that do not need the id.
	 */
	public void checkForChangedCobrand() {
		String newCobrandId = getCobrandIdInternal();
		clearCobrandIfChanged(newCobrandId);
	}

	/**
	 * This is identical to getCobrandId below, but will not cause a cache-clear
	 */
	private String getCobrandIdInternal() {
		String cobrandId = ActivityUtils.getSignupCobrand(mContext); // This is the fallback cobrand
		// Boolean.parseBoolean yields true only for "true" in any case, so any other value lets
		// the household decide.
		String ignoreAccountCobrand = mContext.getString(R.string.ignore_account_cobrand);

		if (!Boolean.parseBoolean(ignoreAccountCobrand)) {
			Household h = HouseholdProvider.getInstance(mContext).getHousehold();
			if (h != null) {
				// A known household overrides the signup cobrand.
				cobrandId = h.getCobrand(mContext);
			}
		}

		return cobrandId;
	}

	/**
	 * Every id-based getter below goes through here, so each call reads preferences and may clear
	 * the cached cobrand.
	 */
	public String getCobrandId() {
		// The household cobrand is in charge of the cobrand.  If there is no household yet, the fallback signup
		// cobrand is used.  When the id differs from the last one seen, the cached cobrand is cleared.
		String newCobrandId = getCobrandIdInternal();
		clearCobrandIfChanged(newCobrandId);

		return newCobrandId;
	}

	/**
	 * True for just the two literal ids; the literal-first equals makes a null id give false.
	 */
	public boolean isPreload() {
		String cobrandId = getCobrandId();

		return "TMOBILE".equals(cobrandId) || "USCELLULAR".equals(cobrandId);
	}

	/**
	 * Picks a drawable by comparing the id with literals; any other id, null included, gets the
	 * default logo.
	 */
	public int getCobrandLogoResource() {
		int resource;
		String cobrandId = getCobrandId();

		if ("TMOBILE".equals(cobrandId)) {
			resource = R.drawable.tmobile_logo;
		} else if ("USCELLULAR".equals(cobrandId)) {
			resource = R.drawable.uscellular_logo;
		} else {
			resource = R.drawable.cozi_logo;
		}

		return resource;
	}

	/**
	 * Only the first literal id gets its own art; every other id gets the default.
	 */
	public int getCobrandRemindersUpgradeResource() {
		int resource;
		String cobrandId = getCobrandId();

		if ("TMOBILE".equals(cobrandId)) {
			resource = R.drawable.remindersupgrade_mobilelifepluslogo;
		} else {
			resource = R.drawable.remindersupgrade_cozigoldlogo;
		}

		return resource;
	}

	public int getCobrandTaglineResource() {
		int resource;
		String cobrandId = getCobrandId();

		if ("TMOBILE".equals(cobrandId)) {
			resource = R.drawable.tmobile_tagline;
		} else if ("USCELLULAR".equals(cobrandId)) {
			resource = R.drawable.uscellular_tagline;
		} else {
			resource = R.drawable.cozi_tagline;
		}

		return resource;
	}

	/**
	 * size true selects the large variant and false the small one, within the same three-way id
	 * choice.
	 */
	public int getCobrandWidgetLogoResource(boolean size) {
		int resource;
		String cobrandId = getCobrandId();

		if ("TMOBILE".equals(cobrandId)) {
			resource = size ? R.drawable.widget_tmobile_logo_large : R.drawable.widget_tmobile_logo_small;
		} else if ("USCELLULAR".equals(cobrandId)) {
			resource = size ? R.drawable.widget_uscellular_logo_large : R.drawable.widget_uscellular_logo_small;
		} else {
			resource = size ? R.drawable.widget_cozi_logo_large : R.drawable.widget_cozi_logo_small;
		}

		return resource;
	}

	public int getWidgetSigninLogoLargeResource() {
		String cobrandId = getCobrandId();

		int resource;

		if ("TMOBILE".equals(cobrandId)) {
			resource = R.drawable.widget_tmobile_signin_logo_large;
		} else if ("USCELLULAR".equals(cobrandId)) {
			resource = R.drawable.widget_uscellular_signin_logo_large;
		} else {
			resource = R.drawable.widget_cozi_signin_logo_large;
		}

		return resource;
	}

	public int getWidgetSigninLogoSkinnyResource() {
		String cobrandId = getCobrandId();

		int resource;

		if ("TMOBILE".equals(cobrandId)) {
			resource = R.drawable.widget_tmobile_signin_logo_skinny;
		} else if ("USCELLULAR".equals(cobrandId)) {
			resource = R.drawable.widget_uscellular_signin_logo_skinny;
		} else {
			resource = R.drawable.widget_cozi_signin_logo_skinny;
		}

		return resource;
	}

	public int getWidgetSigninButtonResource() {
		String cobrandId = getCobrandId();

		int resource;

		if ("TMOBILE".equals(cobrandId)) {
			resource = R.drawable.widget_tmobile_signin_button;
		} else if ("USCELLULAR".equals(cobrandId)) {
			resource = R.drawable.widget_uscellular_signin_button;
		} else {
			resource = R.drawable.widget_cozi_signin_button;
		}

		return resource;
	}

	public int getWidgetSignupButtonResource() {
		String cobrandId = getCobrandId();
		int resource;

		if ("TMOBILE".equals(cobrandId)) {
			resource = R.drawable.widget_tmobile_signup_button;
		} else if ("USCELLULAR".equals(cobrandId)) {
			resource = R.drawable.widget_uscellular_signup_button;
		} else {
			resource = R.drawable.widget_cozi_signup_button;
		}

		return resource;
	}

	/**
	 * Inverted from the other getters: only the one literal id gets the plain background, and
	 * every other id, null included, gets the cobrand background.
	 */
	public int getWidgetBackgroundResource() {
		String cobrandId = getCobrandId();
		int resource;

		if ("COZI".equals(cobrandId)) {
			resource = R.drawable.widget_background;
		} else {
			resource = R.drawable.widget_background_cobrand;
		}

		return resource;
	}

	public int getWidgetSigninBackgroundResource() {
		String cobrandId = getCobrandId();
		int resource;

		if ("TMOBILE".equals(cobrandId)) {
			resource = R.drawable.widget_tmobile_signin_bg;
		} else if ("USCELLULAR".equals(cobrandId)) {
			resource = R.drawable.widget_uscellular_signin_bg;
		} else {
			resource = R.drawable.widget_cozi_signin_bg;
		}

		return resource;
	}

	/**
	 * Uses the cobrand's value for the key, parsed with Color.parseColor, for example "#FF8800"
	 * becomes 0xFFFF8800; with no cobrand or an empty value it loads the default resource, and an
	 * unparsable value throws IllegalArgumentException to the caller.
	 */
	private int getCobrandColor(String cobrandColorKey, int cobrandDefaultResource) {
		Cobrand cobrand = getCobrand();

		int color;

		if (cobrand == null) {
			color = mContext.getResources().getColor(cobrandDefaultResource);
		} else {
			String cobrandColor = cobrand.getColor(cobrandColorKey);
			if (!StringUtils.isNullOrEmpty(cobrandColor)) {
				color = Color.parseColor(cobrandColor);
			} else {
				color = mContext.getResources().getColor(cobrandDefaultResource);
			}
		}

		return color;
	}

	/**
	 * True only when a cobrand exists and has a non-empty value for the key; the value is not
	 * parsed here.
	 */
	private boolean isColorAvailable(String cobrandColorKey) {
		boolean isAvailable;
		Cobrand cobrand = getCobrand();

		if (cobrand == null) {
			isAvailable = false;
		} else {
			String cobrandColor = cobrand.getColor(cobrandColorKey);
			if (!StringUtils.isNullOrEmpty(cobrandColor)) {
				isAvailable = true;
			} else {
				isAvailable = false;
			}
		}

		return isAvailable;
	}

	/**
	 * Returns the cobrand attendee color, or else the matching "color_N" (or "color_N_alt") resource,
	 * falling back to color_0.
	 */
	public int getAttendeeColor(int attendeeId, boolean alt) {
		int color;
		Cobrand cobrand = getCobrand();

		if (cobrand == null) {
			try {
				// The resource name is built from the id, for example attendee 3 with alt gives
				// "color_3_alt", and read reflectively from the generated R.color class;
				// getInt(null) works because its fields are static.
				String colorField = "color_" + attendeeId;
				if (alt) {
					colorField += "_alt";
				}

				Field field = R.color.class.getDeclaredField(colorField);
				int resource = field.getInt(null);
				color = mContext.getResources().getColor(resource);
			} catch (IllegalArgumentException e) {
				// Any reflection failure, such as NoSuchFieldException for an id with no matching
				// color resource, falls back to color_0.
				color = mContext.getResources().getColor(R.color.color_0);
			} catch (SecurityException e) {
				color = mContext.getResources().getColor(R.color.color_0);
			} catch (IllegalAccessException e) {
				color = mContext.getResources().getColor(R.color.color_0);
			} catch (NoSuchFieldException e) {
				color = mContext.getResources().getColor(R.color.color_0);
			}
		} else {
			// A non-empty cobrand value wins; an empty or null one falls through to the same
			// resource lookup as the no-cobrand branch.
			String cobrandColor = cobrand.getAttendeeColor(attendeeId, alt);
			if (!StringUtils.isNullOrEmpty(cobrandColor)) {
				color = Color.parseColor(cobrandColor);
			} else {
				try {
					String colorField = "color_" + attendeeId;
					if (alt) {
						colorField += "_alt";
					}

					Field field = R.color.class.getDeclaredField(colorField);
					int resource = field.getInt(null);
					color = mContext.getResources().getColor(resource);
				} catch (IllegalArgumentException e) {
					color = mContext.getResources().getColor(R.color.color_0);
				} catch (SecurityException e) {
					color = mContext.getResources().getColor(R.color.color_0);
				} catch (IllegalAccessException e) {
					color = mContext.getResources().getColor(R.color.color_0);
				} catch (NoSuchFieldException e) {
					color = mContext.getResources().getColor(R.color.color_0);
				}
			}
		}

		return color;
	}

	/**
	 * Each color getter pairs a cobrand key with the resource used when the cobrand has no value
	 * for it.
	 */
	public int getHeaderGradientStart() {
		return getCobrandColor("headerGradientStart", R.color.header_start);
	}

	public int getHeaderGradientStop() {
		return getCobrandColor("headerGradientStop", R.color.header_stop);
	}

	public int getDateHeaderStart() {
		return getCobrandColor("dateHeaderGradientStart", R.color.date_header_start);
	}

	public int getDateHeaderStop() {
		return getCobrandColor("dateHeaderGradientStop", R.color.date_header_stop);
	}

	public int getCurrentDayBackground() {
		return getCobrandColor("dayBackgroundColor", R.color.appt_active);
	}

	public int getBackgroundColor() {
		return getCobrandColor("backgroundColor", R.color.white);
	}

	/**
	 * Lets callers tell a real cobrand background color from the white fallback getBackgroundColor
	 * would return.
	 */
	public boolean isBackgroundColorAvailable() {
		return isColorAvailable("backgroundColor");
	}

	public int getAppWidgetHeaderColor() {
		return getCobrandColor("appWidgetHeader", R.color.color_0);
	}

	public int getRuleColor() {
		return getCobrandColor("ruleColor", R.color.rule);
	}

	public int getTodayTextColor() {
		return getCobrandColor("coloredText", R.color.text_today);
	}

	public int getWidgetHeaderTextColor() {
		return getCobrandColor("coloredWidgetHeaderText", R.color.text_today);
	}

	public int getWidgetTextColor() {
		return getCobrandColor("coloredWidgetText", R.color.cozi_dark_gray_text);
	}

	public int getHighlightColor() {
		return getCobrandColor("highlightColor", R.color.color_0);
	}

	/**
	 * Returns cobrand gradient color for selected days in month view
	 */
	public int getMonthViewSelectedGradientStart() {
		return getCobrandColor("monthViewSelectedGradientStart", R.color.color_0);
	}

	public int getMonthViewSelectedGradientStop() {
		return getCobrandColor("monthViewSelectedGradientStop", R.color.color_0);
	}

	public int getMonthViewSelectedSolidColor() {
		return getCobrandColor("monthViewSelectedSolidColor", R.color.color_0);
	}

	public int getMonthViewDayNumberColor() {
		return getCobrandColor("monthViewDayNumberColor", R.color.text_day_of_month);
	}

	public int getMonthViewAlternatingBackgroundColor() {
		return getCobrandColor("monthAlternatingBackgroundColor", R.color.white);
	}

	/**
	 * The flag is inverted, so gray icons mean the cobrand does not ask for orange ones; with no
	 * cobrand the answer is false.
	 */
	public boolean useGrayNavIcons() {
		boolean grayNavIcons;
		Cobrand cobrand = getCobrand();

		if (cobrand == null) {
			grayNavIcons = false;
		} else {
			grayNavIcons = !cobrand.getCobrandBoolean("useOrangeNavIcons");
		}

		return grayNavIcons;
	}

	/**
	 * With no cobrand the background image is tiled.
	 */
	public boolean tileBackgroundImage() {
		boolean result;
		Cobrand cobrand = getCobrand();

		if (cobrand == null) {
			result = true;
		} else {
			result = cobrand.getCobrandBoolean("tileBackgroundImage");
		}

		return result;
	}

	/**
	 * Builds the URL from the RestCaller prefix for the cobrand id plus the relative path; returns
	 * null with no cobrand or an empty path, and callers pass a null look and feel for images that
	 * do not vary by it.
	 */
	private String getCobrandImageUrl(String lookAndFeelString, String displayString) {
		String url = null;

		Cobrand cobrand = getCobrand();

		if (cobrand != null) {
			String imagePath = cobrand.getImagePath(lookAndFeelString, displayString);

			if (!StringUtils.isNullOrEmpty(imagePath)) {
				url = RestCaller.getCobrandImageUrl(mContext, cobrand.getId()) + imagePath;
			}
		}

		return url;
	}

	/**
	 * 240 dpi is the high-density bucket, so a 320 dpi screen takes the HDPI paths and a 160 dpi
	 * screen the MDPI ones.
	 */
	private boolean isHdpi() {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		@SuppressWarnings("deprecation")
		int d = metrics.densityDpi;
		return 240 <= d;
	}

	/**
	 * Eight URLs in a fixed order for the service's "imageUrls" extra; single entries are null
	 * where the cobrand has no path, and the whole array is null with no cobrand.
	 */
	private String[] getCobrandImageUrls(String lookAndFeelString) {
		String[] urls = null;

		Cobrand cobrand = getCobrand();
		if (cobrand != null) {
			if (isHdpi()) {
				urls = new String[] {
					getCobrandImageUrl(lookAndFeelString, "coziLogoHDPIPath"),
					getCobrandImageUrl(null, "coziGoldLogoHDPIPath"),
					getCobrandImageUrl(lookAndFeelString, "cobrandLogoHDPIPath"),
					getCobrandImageUrl(lookAndFeelString, "cobrandRemindersUpsellHDPIPath"),
					getCobrandImageUrl(null, "cobrandTaglineHDPIPath"),
					getCobrandImageUrl(null, "widgetCobrandLogoLargeHDPIPath"),
					getCobrandImageUrl(null, "widgetCobrandLogoSmallHDPIPath"),
					getCobrandImageUrl(null, "backgroundTileHDPIPath")
				};
			} else {
				urls = new String[] {
					getCobrandImageUrl(lookAndFeelString, "coziLogoMDPIPath"),
					getCobrandImageUrl(null, "coziGoldLogoMDPIPath"),
					getCobrandImageUrl(lookAndFeelString, "cobrandLogoMDPIPath"),
					getCobrandImageUrl(lookAndFeelString, "cobrandRemindersUpsellMDPIPath"),
					getCobrandImageUrl(null, "cobrandTaglineMDPIPath"),
					getCobrandImageUrl(null, "widgetCobrandLogoLargeMDPIPath"),
					getCobrandImageUrl(null, "widgetCobrandLogoSmallMDPIPath"),
					getCobrandImageUrl(null, "backgroundTileMDPIPath")
				};
			}
		}

		return urls;
	}

	/**
	 * Composes the URL lookup with the file naming and refresh check below.
	 */
	private String getCobrandImageFileName(String lookAndFeelString, String displayString) {
		String imgUrl = getCobrandImageUrl(lookAndFeelString, displayString);

		return getImageFileName(imgUrl, lookAndFeelString);
	}

	private String getImageFileName(String imgUrl, String lookAndFeelString) {
		String result = null;

		if (imgUrl != null) {
			// Prefixes the id and flattens slashes so the URL fits one private file name, for
			// example id "ID" and URL "p/q/logo.png" give "ID_p-q-logo.png".
			result = getCobrandId() + "_" + imgUrl.replaceAll("/", "-");

			Cobrand cobrand = getCobrand();
			if (cobrand != null) {
				// Checks the app-private file of that name; the name is returned whether or not
				// the file exists yet.
				File file = mContext.getFileStreamPath(result);

				// Groups as (file missing and 10 seconds passed) or 10 minutes passed, so a
				// missing image is retried quickly and a present one is refreshed every 10
				// minutes.
				if ((file == null || !file.exists()) && (mLastImageUpdate + NULL_REFRESH_FREQUENCY < System.currentTimeMillis())
						|| mLastImageUpdate + REFRESH_FREQUENCY < System.currentTimeMillis()) {
					// Stamped before starting the service so a failed download is not retried
					// until the interval passes.
					mLastImageUpdate = System.currentTimeMillis(); // update may not succeed, but we don't want to spam
					Intent intent = new Intent();
					intent.setAction("com.cyrazo.android.actions.UPDATE_COBRAND_IMAGES");
					intent.setClassName("com.cyrazo.android", CoziRestService.class.getName());
					intent.putExtra("cobrandKey", getCobrandId());
					// Asks for all eight images of this look and feel, not only the one requested,
					// so one request fills the set.
					intent.putExtra("imageUrls", getCobrandImageUrls(lookAndFeelString));
					mContext.startService(intent);
				}
			}
		}

		return result;
	}

	/**
	 * Each file name getter picks the HDPI or MDPI key by screen density and returns null when the
	 * cobrand has no such image.
	 */
	public String getCoziLogoFileName(String lookAndFeel) {
		String name;

		if (isHdpi()) {
			name = getCobrandImageFileName(lookAndFeel, "coziLogoHDPIPath");
		} else {
			name = getCobrandImageFileName(lookAndFeel, "coziLogoMDPIPath");
		}

		return name;
	}

	public String getCobrandLogoFileName(String lookAndFeel) {
		String name;

		if (isHdpi()) {
			name = getCobrandImageFileName(lookAndFeel, "cobrandLogoHDPIPath");
		} else {
			name = getCobrandImageFileName(lookAndFeel, "cobrandLogoMDPIPath");
		}

		return name;
	}

	public String getCobrandRemindersUpsellFileName(String lookAndFeel) {
		String name;

		if (isHdpi()) {
			name = getCobrandImageFileName(lookAndFeel, "cobrandRemindersUpsellHDPIPath");
		} else {
			name = getCobrandImageFileName(lookAndFeel, "cobrandRemindersUpsellMDPIPath");
		}

		return name;
	}

	/**
	 * A null look and feel is used for images shared by all looks and feels, matching the null
	 * entries in getCobrandImageUrls.
	 */
	public String getCobrandTaglineFileName() {
		String name;

		if (isHdpi()) {
			name = getCobrandImageFileName(null, "cobrandTaglineHDPIPath");
		} else {
			name = getCobrandImageFileName(null, "cobrandTaglineMDPIPath");
		}

		return name;
	}

	public String getCobrandWidgetLogoLargeFileName() {
		String name;

		if (isHdpi()) {
			name = getCobrandImageFileName(null, "widgetCobrandLogoLargeHDPIPath");
		} else {
			name = getCobrandImageFileName(null, "widgetCobrandLogoLargeMDPIPath");
		}

		return name;
	}

	public String getCobrandWidgetLogoSmallFileName() {
		String name;

		if (isHdpi()) {
			name = getCobrandImageFileName(null, "widgetCobrandLogoSmallHDPIPath");
		} else {
			name = getCobrandImageFileName(null, "widgetCobrandLogoSmallMDPIPath");
		}

		return name;
	}

	public String getBackgroundTileFileName() {
		String name;

		if (isHdpi()) {
			name = getCobrandImageFileName(null, "backgroundTileHDPIPath");
		} else {
			name = getCobrandImageFileName(null, "backgroundTileMDPIPath");
		}

		return name;
	}

	/**
	 * Each of these URL and text getters returns null when no cobrand is resolved.
	 */
	public String getHomePageUrl() {
		String url = null;
		Cobrand cobrand = getCobrand();
		if (cobrand != null) {
			url = cobrand.getUrl("homePageUrl");
		}

		return url;
	}

	public String getHomePageUrlDisplay() {
		String url = null;
		Cobrand cobrand = getCobrand();
		if (cobrand != null) {
			url = cobrand.getDisplayString("homePageUrlDisplay");
		}

		return url;
	}

	public String getLearnMoreNotifyFamilyUrl() {
		String url = null;
		Cobrand cobrand = getCobrand();
		if (cobrand != null) {
			url = cobrand.getUrl("learnMoreNotifyFamilyUrl");
		}

		return url;
	}

	public String getLearnMoreFreeFormEntryUrl() {
		String url = null;
		Cobrand cobrand = getCobrand();
		if (cobrand != null) {
			url = cobrand.getUrl("learnMoreFreeFormEntryUrl");
		}

		return url;
	}

	public String getLearnMoreDeviceNotificationsUrl() {
		String url = null;
		Cobrand cobrand = getCobrand();
		if (cobrand != null) {
			url = cobrand.getDisplayString("learnMoreDeviceNotificationsUrl");
		}

		return url;
	}

	public String getCobrandTrademarkLegal() {
		String trademarkLegal = null;
		Cobrand cobrand = getCobrand();
		if (cobrand != null) {
			trademarkLegal = cobrand.getDisplayString("trademarkLegal");
		}

		return trademarkLegal;
	}

	public String getIntroDialogTitle() {
		String title = null;
		Cobrand cobrand = getCobrand();

		if (cobrand != null) {
			title = cobrand.getDisplayString("introMessageTitle");
		}

		return title;
	}

	public String getIntroDialogBody() {
		String body = null;
		Cobrand cobrand = getCobrand();

		if (cobrand != null) {
			body = cobrand.getDisplayString("introMessageBody");
		}
		return body;
	}

	public String getNotifyFamilyTitle() {
		// Starts empty so the formatted title still works when there is no cobrand or no
		// attribution string.
		String attribution = "";
		Cobrand cobrand = getCobrand();

		if (cobrand != null) {
			attribution = cobrand.getDisplayString("familyCheckinAttribution");
			if (attribution==null) {
				attribution = "";
			}
		}

		return mContext.getResources().getString(R.string.dialog_notify_family_title, attribution);
	}

	public String getAuthenticateHeader() {
		return mContext.getResources().getString(R.string.header_authenticate);
	}

	public String getSignupHeader() {
		return mContext.getResources().getString(R.string.header_sign_up);
	}

	public String getUpsellPageTitle(Household household) {
		String originalValue = null;
		Cobrand cobrand = getCobrand();

		if (cobrand != null) {
			// The household is dereferenced only when a cobrand exists, so it must be non-null in
			// that case.
			originalValue = cobrand.getLookAndFeelString(household.getUpsellLookAndFeel(), "upsellPageTitle");
		}

		return originalValue;
	}

	public String getPremiumStatusLabel(Household household) {
		String originalValue = null;
		Cobrand cobrand = getCobrand();

		if (cobrand != null) {
			originalValue = cobrand.getLookAndFeelString(household.getLookAndFeelString(), "settingsStatusLabel");
		}

		return originalValue;
	}

	public String getUpsellButtonCaption(Household h, String productCode) {
		String originalValue = null;
		Cobrand cobrand = getCobrand();

		if (cobrand != null) {
			originalValue = cobrand.getSubscriptionProductString(productCode, "purchaseButton");
		}

		return originalValue;
	}

	/**
	 * Asset base path for the upsell pages; only one literal id gets its own folder.
	 */
	public String getUpsellURLBase() {
		String cobrandId = getCobrandId();

		String upsellPath;
		if ("TMOBILE".equals(cobrandId)) {
			upsellPath = "file:///android_asset/mobile-android-mobilelifeplus";
		} else {
			upsellPath = "file:///android_asset/mobile-android-cozigold";
		}

		return upsellPath;
	}

	public String getMainPageProductName(Household household) {
		String productName = null;
		Cobrand cobrand = getCobrand();

		if (cobrand != null) {
			productName = cobrand.getLookAndFeelString(household.getLookAndFeelString(), "brandNameShort");
		}

		return productName;
	}

	/**
	 * Returns a two-element array of link text and link URL; both are null with no cobrand.
	 */
	public String[] getMainPageMarketingLink(int linkIndex) {
		Cobrand cobrand = getCobrand();

		if(cobrand != null) {
			return new String[]{cobrand.getMarketingLinkString(linkIndex), cobrand.getMarketingLinkUrl(linkIndex)};
		}

		return new String[]{null,null};
	}

	public String getDeclineButtonCaption(Household household) {
		String originalValue = null;
		Cobrand cobrand = getCobrand();

		if (cobrand != null) {
			originalValue = cobrand.getLookAndFeelString(household.getLookAndFeelString(), "declineButton");
		}

		return originalValue;
	}

	/**
	 * Inactive or null subscriptions read as unsubscribed; an active one pending confirmation
	 * reads as pending; otherwise the cobrand's product status is used, or a generic subscribed
	 * label with no cobrand.
	 */
	public String getPremiumStatusText(Subscription subscription) {
		String statusText;

		if (subscription != null && "active".equals(subscription.getStatus())) {
			if (subscription.getStatusPendingConfirmation()) {
				statusText = mContext.getString(R.string.label_subscription_pending);
			} else {
				Cobrand cobrand = getCobrand();

				if (cobrand != null) {
					statusText = cobrand.getSubscriptionProductString(subscription.getProduct(), "settingsStatus");
				} else {
					statusText = mContext.getString(R.string.label_subscribed);
				}
			}
		} else {
			statusText = mContext.getString(R.string.label_unsubscribed);
		}

		return statusText;
	}

	public String getProductNameShort(String registeredProductName) {
		// The default label is replaced by the cobrand's value whenever a cobrand exists, without
		// checking what that value is.
		String productName = mContext.getString(R.string.label_cozi_gold);
		Cobrand cobrand = getCobrand();

		if (cobrand != null) {
			productName = cobrand.getSubscriptionProductString(registeredProductName, "brandNameShort");
		}

		return productName;
	}

	public String getProductNameLong(String registeredProductName) {
		String productName = mContext.getString(R.string.label_cozi_gold);
		Cobrand cobrand = getCobrand();

		if (cobrand != null) {
			productName = cobrand.getSubscriptionProductString(registeredProductName, "brandNameLong");
		}

		return productName;
	}

	/**
	 * Formats the short product name into the ticker string resource.
	 */
	public String getNotificationTickerText(String productName) {
		String productNameShort = getProductNameShort(productName);
		return mContext.getString(R.string.notif_subscription_ticker, productNameShort);
	}

	public String getInterstitialSiteId(boolean isTablet) {
		String siteId = null;
		Cobrand cobrand = getCobrand();

		if (cobrand != null) {
			// Selects the interstitial ad site id for a tablet or a phone layout.
			siteId = cobrand.getAdSiteId(isTablet, "interstitial");
		}

		return siteId;
	}

	public String getBrandNameLong(Household household) {
		// Starts empty rather than null, so callers get "" when no cobrand is resolved.
		String brandName = "";
		Cobrand cobrand = getCobrand();

		if (cobrand != null) {
			brandName = cobrand.getLookAndFeelString(household.getUpsellLookAndFeel(), "brandNameLong");
		}

		return brandName;
	}

	public String getBrandNameShort(Household household) {
		String brandName = "";
		Cobrand cobrand = getCobrand();

		if (cobrand != null) {
			brandName = cobrand.getLookAndFeelString(household.getUpsellLookAndFeel(), "brandNameShort");
		}

		return brandName;
	}

	public String getAppNameShort() {
		String brandName = null;
		Cobrand cobrand = getCobrand();

		if (cobrand != null) {
			brandName = cobrand.getDisplayString("appNameShort");
		}

		return brandName;
	}
}
