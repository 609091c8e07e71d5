/*
 * Supplies brand-specific colors, images, strings and drawable ids for the current cobrand id,
 * which comes from the signup value or from the household account. Every colored or text lookup
 * goes through getCobrand(), which keeps one parsed Cobrand in memory and drops it every 24 hours.
 * While that cobrand is missing or came from bundled assets, getCobrand() re-reads the transaction
 * cache and falls back to an asset file named after the id. Downloads are not done here: on timed
 * conditions the provider starts the REST service with an intent, and later lookups pick up
 * whatever lands in the cache or the app's files. Each call to getCobrandId compares the id with
 * the one saved in shared preferences and clears the in-memory state when they differ.
 */
package com.cyrazo.androidsony.data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.cache.ResourceState;
import com.cyrazo.androidsony.cache.TransactionCache;
import com.cyrazo.androidsony.data.rest.RestCaller;
import com.cyrazo.androidsony.model.Cobrand;
import com.cyrazo.androidsony.model.Household;
import com.cyrazo.androidsony.model.JsonUtils;
import com.cyrazo.androidsony.model.Subscription;
import com.cyrazo.androidsony.service.CoziRestService;
import com.cyrazo.androidsony.util.ActivityUtils;
import com.cyrazo.androidsony.util.IOUtils;
import com.cyrazo.androidsony.util.LogUtils;
import com.cyrazo.androidsony.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

public class CobrandProvider {
	private static final String COBRAND_PROVIDER_PREFS = "CobrandProviderPrefs";
	private static final String LAST_COBRAND_KEY = "LastCobrand";
	/**
	 * Minimum gap between download requests once a cobrand or image file is present; it is also
	 * the regular refresh interval after that.
	 */
	private static long REFRESH_FREQUENCY = 1000 * 60 * 10; // 10 minutes
	/**
	 * Shorter gap used while the cobrand or an image file is still missing, so a failed download
	 * is retried after 10 s rather than 10 min.
	 */
	private static long NULL_REFRESH_FREQUENCY = 1000 * 10; // 10 seconds
	/**
	 * Interval after which the in-memory Cobrand is dropped and read again; 1000*60*60*24 =
	 * 86,400,000 ms, which fits in an int before widening to long.
	 */
	private static long CACHE_REFRESH_FREQUENCY = 1000 * 60 * 60 * 24; // 24 hours
	/**
	 * Shared instance, created lazily by getInstance or replaced through setInstance.
	 */
	private static CobrandProvider sInstance = null;
	
	private final Context mContext;
	/**
	 * Time of the last cobrand download request; 0 means none yet, so the first lookup always
	 * sends one.
	 */
	private long mLastUpdate = 0;
	/**
	 * Time mCobrand was last cleared; starting at 0 makes the first getCobrand() call pass the
	 * 24-hour check at once.
	 */
	private long mLastCacheClear = 0;
	/**
	 * Time of the last image download request, shared by all image kinds, so one timer governs
	 * requests for every image url.
	 */
	private long mLastImageUpdate = 0;
	/**
	 * True while mCobrand did not come from the cache (an asset copy or nothing), which makes
	 * getCobrand() look it up again on every call until a downloaded copy appears.
	 */
	private boolean mIsLocalCobrand = true;
	private Cobrand mCobrand;
	
	/**
	 * Returns the shared provider, building it on first use from the given context's application
	 * context; later calls ignore their argument.
	 */
	public static CobrandProvider getInstance(Context context)
	{
		if (sInstance == null)
			sInstance = new CobrandProvider(context);
		
		return sInstance;
	}

	/**
	 * Leaves mContext null, so a subclass can be built without a context and installed through
	 * setInstance; the base methods here all use mContext.
	 */
	protected CobrandProvider() {
		mContext = null;
	}

	private CobrandProvider(Context context) {
		// Keeps the application context rather than the caller's, so the long-lived singleton does
		// not hold on to an activity.
		mContext = context.getApplicationContext();
	}

	/**
	 * Replaces the shared instance returned by every later getInstance call.
	 */
	public static void setInstance(CobrandProvider newInstance) {
		sInstance = newInstance;
	}
	
	/**
	 * Resolves a cobrand by id from the cache first, then from the bundled asset, and may start a
	 * download request as a side effect; returns null when neither source yields one.
	 */
	Cobrand getCobrand(String cobrandId) {
		TransactionCache cache = TransactionCache.getInstance(mContext);
		Cobrand cobrand = null;
		// Reset here so that a cache miss or a failed cache parse leaves the result marked as
		// local.
		mIsLocalCobrand = true;
		
		// The transaction cache keys the downloaded cobrand JSON by the cobrand id itself.
		ResourceState r = cache.getResource(cobrandId);
		if (r != null) {
			String json = r.getJson();
			cobrand = JsonUtils.jsonStringToModel(json, Cobrand.class);
			if (cobrand != null) {
				// we found a cached copy of online cobrand information, so mark that it 
				// isn't a local copy
				mIsLocalCobrand = false;
			}
		}

		// every 10 minutes, check to see if we can get a newer cobrand, or one that 
		// we successfully downloaded; for a limit of 10 seconds if we don't have one
		// yet
		if ((cobrand == null && (mLastUpdate + NULL_REFRESH_FREQUENCY < System.currentTimeMillis())) ||
				(mLastUpdate + REFRESH_FREQUENCY < System.currentTimeMillis())) {
			// using the time here means that our updates are based on the last download attempt
			// but that is reasonably fine
			mLastUpdate = System.currentTimeMillis();
			// clearCachedCobrand sets mLastUpdate to 0, so the next lookup after it always sends
			// this request. The explicit class name targets CoziRestService in package
			// com.cyrazo.androidsony, with the id under "cobrandKey".
			Intent intent = new Intent();
			intent.setAction("com.cyrazo.androidsony.actions.UPDATE_COBRAND_STATUS");
			intent.setClassName("com.cyrazo.androidsony", CoziRestService.class.getName());
			intent.putExtra("cobrandKey", cobrandId);
			// The request is sent whether or not a cached copy exists. For example, with
			// mLastUpdate at 100,000 ms and no cobrand, a call at 111,000 ms sends one (100,000 +
			// 10,000 < 111,000); with a cached cobrand the next request waits until after 700,000
			// ms.
			mContext.startService(intent);
		}

		if (cobrand == null) {
			// there wasn't a cached copy, so get the local copy
			try {
				// Falls back to a JSON asset named after the id, e.g. id "X" reads "X.json"; an
				// IOException such as a missing asset is only logged and leaves null.
				InputStream cobrandData = mContext.getAssets().open(cobrandId + ".json");
				String jsonString = IOUtils.convertStreamToString(cobrandData);
				cobrand = JsonUtils.jsonStringToModel(jsonString, Cobrand.class);
			} catch (IOException e) {
				// ignore failure to load resource
				LogUtils.d(mContext, "CobrandProvider", e.getMessage(), e);
			}
		}
		
		return cobrand;
	}

	/**
	 * Returns the in-memory cobrand, re-resolving it through getCobrandId and getCobrand(String)
	 * when it was cleared or is not a downloaded copy.
	 */
	private Cobrand getCobrand()
	{
		// clear the cobrand information cached in memory every 24 hours
		if (mLastCacheClear + CACHE_REFRESH_FREQUENCY < System.currentTimeMillis()) {
			mLastCacheClear = System.currentTimeMillis();
			mCobrand = null; // clear out the resource cache
		}
		
		// check to see if we need to get the new cobrand resources
		if ((mCobrand == null) || mIsLocalCobrand) {
			// getCobrandId may itself call clearCachedCobrand when the id changed, which does no
			// harm here because mCobrand is reassigned right after.
			String cobrandId = getCobrandId();
			mCobrand = getCobrand(cobrandId);
		}
		
		return mCobrand;
	}
	
	/**
	 * Forces a full reload: the next getCobrand() call re-resolves, and with both timestamps at 0
	 * the next cobrand lookup and image file lookup each send a download request.
	 */
	public void clearCachedCobrand() {
		mCobrand = null;
		mLastUpdate = 0;
		mLastImageUpdate = 0;
	}

	/**
	 * Stores the id on first sight or on change and clears cached state; the default "" means a
	 * fresh install counts as a change unless the id is empty.
	 */
	private void clearCobrandIfChanged(String cobrandId) {
		// keep a last cobrand value in the cobrand provider preferences
		SharedPreferences prefs = mContext.getSharedPreferences(COBRAND_PROVIDER_PREFS, 0);
		if (!prefs.getString(LAST_COBRAND_KEY, "").equals(cobrandId)) {
			clearCachedCobrand();
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString(LAST_COBRAND_KEY, cobrandId);
			// commit writes synchronously, so the saved id is on disk before this returns.
			edit.commit();
		}		
	}
	
	/**
	 * Runs only the change check, for callers that do not need the id.
	 */
	public void checkForChangedCobrand() {
		String cobrandId = getCobrandIdInternal();
		clearCobrandIfChanged(cobrandId);
	}
	
	/**
	 * Picks the account's cobrand over the signup one unless the ignore_account_cobrand string
	 * resource parses as true; Boolean.parseBoolean accepts only "true" in any letter case.
	 */
	private String getCobrandIdInternal() {
		String cobrandId = ActivityUtils.getSignupCobrand(mContext);
		String ignoreAccountCobrandString = mContext.getString(R.string.ignore_account_cobrand);
		boolean ignoreAccountCobrand = Boolean.parseBoolean(ignoreAccountCobrandString);
		if (!ignoreAccountCobrand) {
			// Without a household the signup value stands.
			Household household = HouseholdProvider.getInstance(mContext).getHousehold();
			if (household != null) {
				cobrandId = household.getCobrand(mContext);
			}
		}

		return cobrandId;
	}
	
	/**
	 * Every caller of this method, including the drawable and image lookups below, triggers the
	 * change check, so switching accounts resets cached state on the next lookup.
	 */
	public String getCobrandId() {
		String cobrandId = getCobrandIdInternal();
		clearCobrandIfChanged(cobrandId);
		return cobrandId;
	}

	/**
	 * True for either of the two partner ids checked below; any other id, including null, gives
	 * false.
	 */
	public boolean isPreload() {
		String cobrand = getCobrandId();
		return "TMOBILE".equals(cobrand) || "USCELLULAR".equals(cobrand);
	}
	
	/**
	 * Maps the id to a bundled logo drawable; ids other than the two partner ids get the default
	 * logo, and the drawable getters below follow the same pattern.
	 */
	public int getCobrandLogoResource() {
		int resId = R.drawable.cozi_logo;
		String cobrand = getCobrandId();
		if ("TMOBILE".equals(cobrand)) {
			resId = R.drawable.tmobile_logo;
		}
		else if ("USCELLULAR".equals(cobrand)) {
			resId = R.drawable.uscellular_logo;
		}
		return resId;
	}
	
	/**
	 * Only the first partner id gets its own reminders upgrade image; every other id, the second
	 * partner included, gets the default.
	 */
	public int getCobrandRemindersUpgradeResource() {
		String cobrand = getCobrandId();
		if ("TMOBILE".equals(cobrand)) {
			return R.drawable.remindersupgrade_mobilelifepluslogo;
		} else {
			return R.drawable.remindersupgrade_cozigoldlogo;
		}
	}

	public int getCobrandTaglineResource() {
		int resId = R.drawable.cozi_tagline;
		String cobrand = getCobrandId();
		if ("TMOBILE".equals(cobrand)) {
			resId = R.drawable.tmobile_tagline;
		}
		else if ("USCELLULAR".equals(cobrand)) {
			resId = R.drawable.uscellular_tagline;
		}
		return resId;
	}

	/**
	 * large selects between the large and small variant of whichever logo the id matches.
	 */
	public int getCobrandWidgetLogoResource(boolean large) {
		int resId = large ? R.drawable.widget_cozi_logo_large : R.drawable.widget_cozi_logo_small;
		String cobrand = getCobrandId();
		if ("TMOBILE".equals(cobrand)) {
			resId = large ? R.drawable.widget_tmobile_logo_large : R.drawable.widget_tmobile_logo_small;
		}
		else if ("USCELLULAR".equals(cobrand)) {
			resId = large ? R.drawable.widget_uscellular_logo_large : R.drawable.widget_uscellular_logo_small;
		}
		return resId;
	}

	public int getWidgetSigninLogoLargeResource() {
		int resId = R.drawable.widget_cozi_signin_logo_large;
		String cobrand = getCobrandId();
		if ("TMOBILE".equals(cobrand)) {
			resId = R.drawable.widget_tmobile_signin_logo_large;
		}
		else if ("USCELLULAR".equals(cobrand)) {
			resId = R.drawable.widget_uscellular_signin_logo_large;
		}
		return resId;
	}

	public int getWidgetSigninLogoSkinnyResource() {
		int resId = R.drawable.widget_cozi_signin_logo_skinny;
		String cobrand = getCobrandId();
		if ("TMOBILE".equals(cobrand)) {
			resId = R.drawable.widget_tmobile_signin_logo_skinny;
		}
		else if ("USCELLULAR".equals(cobrand)) {
			resId = R.drawable.widget_uscellular_signin_logo_skinny;
		}
		return resId;
	}

	public int getWidgetSigninButtonResource() {
		int resId = R.drawable.widget_cozi_signin_button;
		String cobrand = getCobrandId();
		if ("TMOBILE".equals(cobrand)) {
			resId = R.drawable.widget_tmobile_signin_button;
		}
		else if ("USCELLULAR".equals(cobrand)) {
			resId = R.drawable.widget_uscellular_signin_button;
		}
		return resId;
	}

	public int getWidgetSignupButtonResource() {
		int resId = R.drawable.widget_cozi_signup_button;
		String cobrand = getCobrandId();
		if ("TMOBILE".equals(cobrand)) {
			resId = R.drawable.widget_tmobile_signup_button;
		}
		else if ("USCELLULAR".equals(cobrand)) {
			resId = R.drawable.widget_uscellular_signup_button;
		}
		return resId;
	}

	/**
	 * Reversed from the other lookups: the cobranded background is the default, and the plain one
	 * is used only for the single id checked.
	 */
	public int getWidgetBackgroundResource() {
		int resId = R.drawable.widget_background_cobrand;
		String cobrand = getCobrandId();
		if ("COZI".equals(cobrand)) {
			resId = R.drawable.widget_background;
		}
		return resId;
	}

	public int getWidgetSigninBackgroundResource() {
		int resId = R.drawable.widget_cozi_signin_bg;
		String cobrand = getCobrandId();
		if ("TMOBILE".equals(cobrand)) {
			resId = R.drawable.widget_tmobile_signin_bg;
		}
		else if ("USCELLULAR".equals(cobrand)) {
			resId = R.drawable.widget_uscellular_signin_bg;
		}
		return resId;
	}

	/**
	 * defaultColor is a color resource id, not a color value. It is resolved through resources
	 * whenever no cobrand is loaded or the key has no value, while a present string is parsed with
	 * Color.parseColor, which accepts forms such as "#RRGGBB" or "#AARRGGBB".
	 */
	private int getCobrandColor(String colorKey, int defaultColor) {
		int color = defaultColor;
		Cobrand cobrand = getCobrand();
		if (cobrand != null) {
			String textColor = cobrand.getColor(colorKey);
			if (!StringUtils.isNullOrEmpty(textColor)) {
				color = Color.parseColor(textColor);
			} else {
				color = mContext.getResources().getColor(color);
			}
		} else {
			color = mContext.getResources().getColor(color);
		}

		return color;
	}
	
	/**
	 * True only when a cobrand is loaded and has a non-empty value for the key; whether the value
	 * parses as a color is not checked.
	 */
	private boolean isColorAvailable(String colorKey) {
		boolean available = false;
		Cobrand cobrand = getCobrand();
		if (cobrand != null) {
			String textColor = cobrand.getColor(colorKey);
			
			if (!StringUtils.isNullOrEmpty(textColor)) {
				available = true;
			}
		}
		
		return available;
	}
	
	/**
	 * Uses the cobrand's attendee color when present; otherwise it reads a generated R.color field
	 * by reflection, so value 3 with pastDate true looks up color_3_alt. Any reflection failure,
	 * such as no field for that index, falls back to color_0.
	 */
	public int getAttendeeColor(int value, boolean pastDate) {
		int color;
		Cobrand cobrand = getCobrand();
		if (cobrand != null) {
			String textColor = cobrand.getAttendeeColor(value, pastDate);
			if (!StringUtils.isNullOrEmpty(textColor)) {
				return Color.parseColor(textColor);
			}
		}

		// fall back to the color resource named after the attendee index
		try {
			String fieldName = "color_" + value;
			if (pastDate) {
				fieldName += "_alt";
			}
			Field f = R.color.class.getDeclaredField(fieldName);
			// The field is static, so the instance argument to getInt is null.
			int id = f.getInt(null);
			color = mContext.getResources().getColor(id);
		} catch (IllegalArgumentException e) {
			color = mContext.getResources().getColor(R.color.color_0);
		} catch (SecurityException e) {
			color = mContext.getResources().getColor(R.color.color_0);
		} catch (IllegalAccessException e) {
			color = mContext.getResources().getColor(R.color.color_0);
		} catch (NoSuchFieldException e) {
			color = mContext.getResources().getColor(R.color.color_0);
		}

		return color;
	}

	/**
	 * Each color getter below passes one cobrand color key and a resource fallback to
	 * getCobrandColor.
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
	 * Lets callers tell a cobrand background apart from the white fallback that getBackgroundColor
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
	 * Inverts the cobrand's orange-icon flag; with no cobrand loaded the result is false.
	 */
	public boolean useGrayNavIcons() {
		boolean grayNavIcons = false;
		Cobrand cobrand = getCobrand();
		if (cobrand != null) {
			grayNavIcons = !cobrand.getCobrandBoolean("useOrangeNavIcons");
		}
		
		return grayNavIcons;		
	}

	/**
	 * Defaults to tiling when no cobrand is loaded; otherwise the cobrand flag decides.
	 */
	public boolean tileBackgroundImage() {
		boolean tileImage = true;
		Cobrand cobrand = getCobrand();
		if (cobrand != null) {
			tileImage = cobrand.getCobrandBoolean("tileBackgroundImage");
		}
		
		return tileImage;		
	}

	/**
	 * Builds an absolute image url by appending the cobrand's relative path to the image base url
	 * for its id; null when no cobrand is loaded or the path is empty.
	 */
	private String getCobrandImageUrl(String lookAndFeelString, String imageKey) {
		String url = null;
		Cobrand cobrand = getCobrand();
		if (cobrand != null) {
			String imagePath = cobrand.getImagePath(lookAndFeelString, imageKey);
			if (!StringUtils.isNullOrEmpty(imagePath)) {
				url = RestCaller.getCobrandImageUrl(mContext, cobrand.getId()) + imagePath;
			}
		}
		
		return url;
	}
	
	/**
	 * Reads the default display's density on every call rather than caching it.
	 */
	private boolean isHdpi() {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager mgr = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		mgr.getDefaultDisplay().getMetrics(dm);
		// determine if it is a high definition phone or not:
		// ldpi = 120, mdpi = 160, hdpi = 240
		// choose the hdpi path for anything 1.5 times mdpi (240) and higher
		return (240 <= dm.densityDpi);
	}

	/**
	 * Lists the eight image urls for the current density in a fixed order for the service; entries
	 * may be null where the cobrand has no path, and some keys are looked up with a null
	 * look-and-feel.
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
			}
			else {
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
	 * Maps one image key to the local file name its download is expected to be saved under.
	 */
	private String getCobrandImageFileName(String lookAndFeelString, String imageKey) {
		String url = getCobrandImageUrl(lookAndFeelString, imageKey);
		return getImageFileName(url, lookAndFeelString);
	}
	
	private String getImageFileName(String url, String lookAndFeelString) {
		String fileName = null;
		if (url != null) {
			fileName = getCobrandId() + "_" + url.replaceAll("/", "-");
	
			Cobrand cobrand = getCobrand();
			if (cobrand != null) {
				// getFileStreamPath resolves the name inside the app's private files directory;
				// the file is only checked for existence here, never read.
				File f = mContext.getFileStreamPath(fileName);
				// if we don't have the file, or every 10 minutes, make sure we double check its availability
				if (((f == null || !f.exists()) && 
					(mLastImageUpdate + NULL_REFRESH_FREQUENCY < System.currentTimeMillis())) || 
					(mLastImageUpdate + REFRESH_FREQUENCY < System.currentTimeMillis())) {
					// using the time here means that our updates are based on the last download attempt
					// but that is reasonably fine
					mLastImageUpdate = System.currentTimeMillis();
					// The request carries the whole url list from getCobrandImageUrls, not only
					// this image, so one request can fetch every image; the name is returned even
					// when the file does not exist yet.
					Intent intent = new Intent();
					intent.setAction("com.cyrazo.androidsony.actions.UPDATE_COBRAND_IMAGES");
					intent.setClassName("com.cyrazo.androidsony", CoziRestService.class.getName());
					intent.putExtra("cobrandKey", getCobrandId());
					intent.putExtra("imageUrls", getCobrandImageUrls(lookAndFeelString));
					mContext.startService(intent);
				}
			}
		}
		
		return fileName;
	}
	
	/**
	 * Each file name getter below picks the HDPI or MDPI key by density and returns null when the
	 * cobrand has no url for that key.
	 */
	public String getCoziLogoFileName(String lookAndFeelString) {
		String fileName = null;
		if (isHdpi()) {
			fileName = getCobrandImageFileName(lookAndFeelString, "coziLogoHDPIPath");
		}
		else {
			fileName = getCobrandImageFileName(lookAndFeelString, "coziLogoMDPIPath");
		}
		
		return fileName;
	}

	public String getCobrandLogoFileName(String lookAndFeelString) {
		String fileName = null;
		if (isHdpi()) {
			fileName = getCobrandImageFileName(lookAndFeelString, "cobrandLogoHDPIPath");
		}
		else {
			fileName = getCobrandImageFileName(lookAndFeelString, "cobrandLogoMDPIPath");
		}
		
		return fileName;
	}

	public String getCobrandRemindersUpsellFileName(String lookAndFeelString) {
		String fileName = null;
		if (isHdpi()) {
			fileName = getCobrandImageFileName(lookAndFeelString, "cobrandRemindersUpsellHDPIPath");
		}
		else {
			fileName = getCobrandImageFileName(lookAndFeelString, "cobrandRemindersUpsellMDPIPath");
		}
		
		return fileName;
	}

	/**
	 * Tagline and widget images are looked up without a look-and-feel.
	 */
	public String getCobrandTaglineFileName() {
		String fileName = null;
		if (isHdpi()) {
			fileName = getCobrandImageFileName(null, "cobrandTaglineHDPIPath");
		}
		else {
			fileName = getCobrandImageFileName(null, "cobrandTaglineMDPIPath");
		}
		
		return fileName;
	}
	
	public String getCobrandWidgetLogoLargeFileName() {
		String fileName = null;
		if (isHdpi()) {
			fileName = getCobrandImageFileName(null, "widgetCobrandLogoLargeHDPIPath");
		}
		else {
			fileName = getCobrandImageFileName(null, "widgetCobrandLogoLargeMDPIPath");
		}
		
		return fileName;
	}
	
	public String getCobrandWidgetLogoSmallFileName() {
		String fileName = null;
		if (isHdpi()) {
			fileName = getCobrandImageFileName(null, "widgetCobrandLogoSmallHDPIPath");
		}
		else {
			fileName = getCobrandImageFileName(null, "widgetCobrandLogoSmallMDPIPath");
		}
		
		return fileName;
	}

	public String getBackgroundTileFileName() {
		String fileName = null;
		if (isHdpi()) {
			fileName = getCobrandImageFileName(null, "backgroundTileHDPIPath");
		}
		else {
			fileName = getCobrandImageFileName(null, "backgroundTileMDPIPath");
		}
		
		return fileName;
	}
	
	/**
	 * The url and text getters below return null when no cobrand is loaded or the key has no
	 * value.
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
		String tml = null;
		Cobrand cobrand = getCobrand();
		if (cobrand != null) {
			tml = cobrand.getDisplayString("trademarkLegal"); 
		}
		return tml;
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
	
	/**
	 * Formats the attribution into the title resource, using "" when there is no cobrand or no
	 * attribution, so a title is always produced.
	 */
	public String getNotifyFamilyTitle() {
		String attribution = "";
		Cobrand cobrand = getCobrand();
		if (cobrand != null) {
			attribution = cobrand.getDisplayString("familyCheckinAttribution");
			if (attribution == null) {
				attribution = "";
			}
		}
		return mContext.getResources().getString(R.string.dialog_notify_family_title, attribution);
	}
	
	/**
	 * These header strings come only from resources and do not depend on the cobrand.
	 */
	public String getAuthenticateHeader() {
		return mContext.getResources().getString(R.string.header_authenticate);
	}

	public String getSignupHeader() {
		return mContext.getResources().getString(R.string.header_sign_up);
	}
	
	/**
	 * household is dereferenced only once a cobrand is loaded; its upsell look-and-feel, not the
	 * regular one, selects the string set.
	 */
	public String getUpsellPageTitle(Household household) {
		String title = null;
		Cobrand cobrand = getCobrand();
		if (cobrand != null) {
		  String upsellLookAndFeel = household.getUpsellLookAndFeel();
		  title = cobrand.getLookAndFeelString(upsellLookAndFeel, "upsellPageTitle");
		}
		return title;
	}

	/**
	 * Uses the household's regular look-and-feel, unlike the upsell getters.
	 */
	public String getPremiumStatusLabel(Household household) {
		String label = null;
		Cobrand cobrand = getCobrand();
		if (cobrand != null) {
			label = cobrand.getLookAndFeelString(household.getLookAndFeelString(), "settingsStatusLabel");
		}
		
		return label;
	}
	
	/**
	 * household is not read; the caption depends only on the product id.
	 */
	public String getUpsellButtonCaption(Household household, String productId) {
		String caption = null;
		Cobrand cobrand = getCobrand();
		if (cobrand != null) {
			caption = cobrand.getSubscriptionProductString(productId, "purchaseButton");
		}
		return caption;
	}

	/**
	 * Returns a base url into the app's bundled assets; one partner id has its own folder and
	 * every other id shares the default.
	 */
	public String getUpsellURLBase() {
		// see if this Cobrand is using Cozi or own version of Premium Page.
		String cobrand = getCobrandId();
		if ("TMOBILE".equals(cobrand)) {
			return "file:///android_asset/mobile-android-mobilelifeplus";
		} else {
			return "file:///android_asset/mobile-android-cozigold";
		}
	}

	public String getMainPageProductName(Household household) {
		String productNameShort = null;
		Cobrand cobrand = getCobrand();
		if (cobrand != null) {
			productNameShort = cobrand.getLookAndFeelString(household.getLookAndFeelString(), "brandNameShort");
		}
		return productNameShort;
	}

	/**
	 * Returns a two-element pair, text then url, for marketing link i; both stay null when no
	 * cobrand is loaded.
	 */
	public String[] getMainPageMarketingLink(int i) {
		String[] ret = new String[] { null, null };
		Cobrand cobrand = getCobrand();
		if (cobrand != null) {
			ret[0] = cobrand.getMarketingLinkString(i);
			ret[1] = cobrand.getMarketingLinkUrl(i);
		}
		return ret;
	}

	public String getDeclineButtonCaption(Household household) {
		String caption = null;
		Cobrand cobrand = getCobrand();
		if (cobrand != null) {
			caption = cobrand.getLookAndFeelString(household.getLookAndFeelString(), "declineButton");
		}
		return caption; 
	}

	// settings display, details 
	public String getPremiumStatusText(Subscription sub) {
		String status;
		if (sub != null && "active".equals(sub.getStatus())) {
			if (sub.getStatusPendingConfirmation()) {
				status = mContext.getString(R.string.label_subscription_pending);	
			} else {
				Cobrand cobrand = getCobrand();
				if (cobrand != null) {
					status = cobrand.getSubscriptionProductString(sub.getProduct(), "settingsStatus");
				} else {
					status = mContext.getString(R.string.label_subscribed);
				}
			}
		}
		else {
			status = mContext.getString(R.string.label_unsubscribed);
		}
		return status;
	}

	/**
	 * The resource label is used only when no cobrand loads; once one is loaded, its value for the
	 * product is returned as is.
	 */
	public String getProductNameShort(String productId) {
		String brandNameShort = mContext.getString(R.string.label_cozi_gold);
		Cobrand cobrand = getCobrand();
		if (cobrand != null) {
			brandNameShort = cobrand.getSubscriptionProductString(productId, "brandNameShort");
		}
		return brandNameShort;
	}

	public String getProductNameLong(String productId) {
		String brandNameLong = mContext.getString(R.string.label_cozi_gold);
		Cobrand cobrand = getCobrand();
		if (cobrand != null) {
			brandNameLong = cobrand.getSubscriptionProductString(productId, "brandNameLong");
		}
		return brandNameLong;
	}

	/**
	 * Formats the short product name from getProductNameShort into the ticker string resource.
	 */
	public String getNotificationTickerText(String product) {
		String brandNameShort = getProductNameShort(product);		
		return mContext.getString(R.string.notif_subscription_ticker, brandNameShort);
	}

	/**
	 * tablet selects the device-type variant of the interstitial ad site id.
	 */
	public String getInterstitialSiteId(boolean tablet) {
		String siteId = null;
		Cobrand cobrand = getCobrand();
		if (cobrand != null) {
			siteId = cobrand.getAdSiteId(tablet, "interstitial");
		}
		return siteId;
	}

	/**
	 * Starts from "" rather than null, so callers get an empty string when no cobrand is loaded.
	 */
	public String getBrandNameLong(Household household) {
		String brandNameLong = "";
		Cobrand cobrand = getCobrand();
		if (cobrand != null) {
		  String upsellLookAndFeel = household.getUpsellLookAndFeel();
		  brandNameLong = cobrand.getLookAndFeelString(upsellLookAndFeel, "brandNameLong");
		}
		return brandNameLong;
	}

	public String getBrandNameShort(Household household) {
		String brandNameShort = "";
		Cobrand cobrand = getCobrand();
		if (cobrand != null) {
		  String upsellLookAndFeel = household.getUpsellLookAndFeel();
		  brandNameShort = cobrand.getLookAndFeelString(upsellLookAndFeel, "brandNameShort");
		}
		return brandNameShort;
	}
	
	/**
	 * Returns the cobrand's short app name, or null when none is loaded or the key has no value.
	 */
	public String getAppNameShort() {
		String brandNameLong = null;
		Cobrand cobrand = getCobrand();
		if (cobrand != null) {
			brandNameLong = cobrand.getDisplayString("appNameShort");
		}
		return brandNameLong;		
	}

}
