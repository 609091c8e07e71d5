/*
 * Works out which cobrand applies to the app and serves that cobrand's colors, image file names,
 * display strings and bundled drawables, falling back to app resources, fixed defaults or null
 * when no cobrand model loads. The id comes from the signup cobrand or the household's cobrand,
 * and every id lookup compares it with the last id stored in private preferences, dropping the
 * in-memory model when it changes. The model is parsed from the transaction cache, with a bundled
 * "<id>.json" asset as fallback. Refresh requests for the model and its images go to the REST
 * service as intents, throttled by stored timestamps. One shared instance lives in a static field,
 * created lazily by getInstance or replaced through setInstance.
 */
package com.cyrazo.androidfree.data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.cache.ResourceState;
import com.cyrazo.androidfree.cache.TransactionCache;
import com.cyrazo.androidfree.data.rest.RestCaller;
import com.cyrazo.androidfree.model.Cobrand;
import com.cyrazo.androidfree.model.Household;
import com.cyrazo.androidfree.model.JsonUtils;
import com.cyrazo.androidfree.model.Subscription;
import com.cyrazo.androidfree.service.CoziRestService;
import com.cyrazo.androidfree.util.ActivityUtils;
import com.cyrazo.androidfree.util.IOUtils;
import com.cyrazo.androidfree.util.LogUtils;
import com.cyrazo.androidfree.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

/**
 * Provides access to the current cobrand: its resources, colors, images and strings.
 */
public class CobrandProvider {
	
	/**
	 * Always the application context (see the private constructor), so the long-lived shared
	 * instance does not hold on to the caller's activity; null only for the protected no-argument
	 * constructor.
	 */
	private final Context mContext;

    /**
     * Private preferences file that remembers the last cobrand id seen, read and written by
     * clearCobrandIfChanged.
     */
    private static final String COBRAND_PROVIDER_PREFS = "CobrandProviderPrefs";
    
    /**
     * Key under which that last id is stored.
     */
    private static final String LAST_COBRAND_KEY = "LastCobrand";

	/**
	 * Shared instance, created on the first getInstance call unless setInstance supplied one.
	 */
	private static CobrandProvider instance = null;
	/**
	 * 10 * 60 * 1000 = 600,000 ms, so ten minutes must pass between refresh requests once a
	 * cobrand or image file is present.
	 */
	private static long REFRESH_FREQUENCY = 10 * 60 * 1000;
	/**
	 * 10 * 1000 = 10,000 ms, the shorter retry interval used while the cobrand model or an image
	 * file is still missing.
	 */
	private static long NULL_REFRESH_FREQUENCY = 10 * 1000;
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, so getCobrand() discards the in-memory model at most
	 * once a day and reloads it.
	 */
	private static long CACHE_REFRESH_FREQUENCY = 24 * 60 * 60 * 1000;
	/**
	 * Time in ms of the last cobrand refresh request; 0 makes the next getCobrand(String) call
	 * send one at once.
	 */
	private long mLastUpdate = 0;
	/**
	 * Time in ms of the last daily clear; starting at 0 makes the first getCobrand() call clear,
	 * which does nothing while mCobrand is still null.
	 */
	private long mLastCacheClear = 0;
	/**
	 * Time in ms of the last image refresh request, checked by getImageFileName and reset by
	 * clearCachedCobrand.
	 */
	private long mLastImageUpdate = 0;
    /**
     * Model last loaded by getCobrand(); null until loaded, after a daily clear, or after the
     * cobrand id changes.
     */
    private Cobrand mCobrand;
    /**
     * True when mCobrand did not come from the transaction cache (bundled asset or nothing), which
     * makes getCobrand() reload on every call until a cached copy turns up.
     */
    private boolean mIsLocalCobrand = true;
	
	/**
	 * Later calls return the existing instance and ignore their context argument.
	 */
	public static CobrandProvider getInstance(Context context){
		if (instance == null){
			instance = new CobrandProvider(context);
		}
		return instance;
	}
	
	/**
	 * Leaves mContext null; intended for subclasses, which can be installed with setInstance.
	 */
	protected CobrandProvider(){
		mContext = null;
	}
	
	/**
	 * Stores the application context rather than the given one, so any context may be passed in.
	 */
	private CobrandProvider(Context context){
        mContext = context.getApplicationContext();
	}
	
	/**
	 * Replaces the shared instance.
	 * @param newInstance The instance to use from now on.
	 */
	public static void setInstance(CobrandProvider newInstance){
		// The next getInstance call returns this object instead of creating one; passing null
		// makes it create a fresh instance.
		instance = newInstance;
	}

	/**
	 * Loads the model for one id from the transaction cache, else from the bundled asset, and may
	 * ask the REST service to refresh it; returns null when both sources fail.
	 */
	Cobrand getCobrand(String cobrandId) {

        TransactionCache cache = TransactionCache.getInstance(mContext);
        String json;
        ResourceState r;
        Cobrand cobrand = null;

        // Assume a local copy until the cache yields a parsable model.
        mIsLocalCobrand = true;
        r = cache.getResource(cobrandId);
        if (r != null) {
            json = r.getJson();
            cobrand = JsonUtils.jsonStringToModel(json, Cobrand.class);
            if (cobrand != null) {
                mIsLocalCobrand = false;
            }
        }

        // With no model the retry gap is 10 s, otherwise 10 min. Example: last request 15 s ago
        // and nothing cached gives last + 10,000 < now, so a request is sent; a cached model and a
        // request 5 min ago gives last + 600,000 > now, so none is sent.
        if ((cobrand == null && mLastUpdate + NULL_REFRESH_FREQUENCY < System.currentTimeMillis()) || (mLastUpdate
                + REFRESH_FREQUENCY < System.currentTimeMillis())) {
            // Stamped before the service starts, so calls made before the service answers do not
            // send duplicate requests.
            mLastUpdate = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.cyrazo.androidfree.actions.UPDATE_COBRAND_STATUS");
            // Explicit component, so the intent reaches the REST service class inside this
            // package.
            intent.setClassName("com.cyrazo.androidfree", CoziRestService.class.getName());
            // Tells the service which cobrand id to fetch.
            intent.putExtra("cobrandKey", cobrandId);
            mContext.startService(intent);
        }

        if (cobrand == null) {
            // when we cannot retrieve the cobrand, load the bundled asset so we do not have to
            // depend on having an active internet connection on first launch
            try {
                // Asset file name is the cobrand id plus ".json"; if opening or reading fails, the
                // IOException is logged and cobrand stays null.
                InputStream is = mContext.getAssets().open(cobrandId + ".json");
                json = IOUtils.convertStreamToString(is);
                cobrand = JsonUtils.jsonStringToModel(json, Cobrand.class );
            } catch (IOException e) {
                LogUtils.d(mContext, "CobrandProvider", e.getMessage(), e);
            }
        }

        // A model from the asset leaves mIsLocalCobrand true, so the caller keeps looking for a
        // cached one.
        return cobrand;

    }
	
    /**
     * Returns the in-memory model, reloading it once a day, after an id change, or while it is
     * missing or only local.
     */
    private Cobrand getCobrand() {
        
        // Daily forced reload, so a model that changed in the cache is picked up even if nothing
        // else clears it.
        if (mLastCacheClear + CACHE_REFRESH_FREQUENCY < System.currentTimeMillis()) {
            mLastCacheClear = System.currentTimeMillis();
            mCobrand = null;
        }
        
        if ((mCobrand == null) || mIsLocalCobrand) {
            // getCobrandId may itself clear mCobrand if the id changed; the reload on the next
            // line replaces it either way.
            String cobrandId = getCobrandId();

            mCobrand = getCobrand(cobrandId);
        }
        
        return mCobrand;
    }
	
	/**
	 * Clears the cached cobrand and forces new update checks for the cobrand and its images.
	 */
	public void clearCachedCobrand() {
	    // Resetting both timestamps to 0 makes the next model load and the next image file lookup
	    // send refresh requests immediately.
	    mCobrand = null;
		mLastUpdate = 0;
		mLastImageUpdate = 0;
	}
    
    /**
     * Clears the cached cobrand if the cobrand id differs from the last one seen, and remembers
     * the new id.
     *
     * @param cobrandId the current cobrand id.
     */
    private void clearCobrandIfChanged(String cobrandId) {

        // Runs on every getCobrandId call, so every accessor that reads the id touches these
        // preferences.
        SharedPreferences preferences = mContext.getSharedPreferences(COBRAND_PROVIDER_PREFS, Context.MODE_PRIVATE);
        // Defaults to "", so on first run any non-empty id counts as changed, clears the cache and
        // is stored.
        String lastCobrandId = preferences.getString(LAST_COBRAND_KEY, "");
        if (! lastCobrandId.equals(cobrandId)) {
            clearCachedCobrand();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(LAST_COBRAND_KEY, cobrandId);
            // commit writes synchronously, so the new id is stored before this method returns.
            editor.commit();
        }
    }

    /**
     * Use to clear a cached cobrand after a signup/signin state change.
     */
    public void checkForChangedCobrand() {

        // Same check as getCobrandId, for callers that need the cache cleared but not the id.
        String cobrandId = getCobrandIdInternal();
        clearCobrandIfChanged(cobrandId);
    }

	/**
	 * @return Returns the cobrand ID: the signup cobrand, or the household's cobrand unless account
	 * cobrands are ignored.
	 *
	 * This method has the side effect of clearing the cobrand cache if the cobrand has changed.
	 */
    public String getCobrandId() {

        String cobrandId = getCobrandIdInternal();
        clearCobrandIfChanged(cobrandId);
        return cobrandId;
    }

    private String getCobrandIdInternal() {
        
        // Starts from the signup cobrand; the household's cobrand overrides it unless the resource
        // flag says to ignore it.
        String cobrandId = ActivityUtils.getSignupCobrand(mContext);
        String ignoreAccountCobrand = mContext.getString(R.string.ignore_account_cobrand);
        // Boolean.parseBoolean is true only for "true" in any letter case, so any other resource
        // value lets the household's cobrand take over.
        if (!Boolean.parseBoolean(ignoreAccountCobrand)) {
            Household household = HouseholdProvider.getInstance(mContext).getHousehold();
            // With no household yet, such as before sign-in, the signup cobrand stands.
            if (household != null) {
                cobrandId = household.getCobrand(mContext);
            }
        }

        return cobrandId;
    	
    }
	
    /**
     * True only when the id equals one of the two ids checked below; any other id, or null, gives
     * false.
     */
    public boolean isPreload() {
        
        String cobrandId = getCobrandId();
        
        return ("TMOBILE".equals(cobrandId) || 
        		"USCELLULAR".equals(cobrandId));
    }
	
	/**
	 * Picks a bundled logo drawable by id; ids matching none of the checks, including null, get
	 * the same drawable as the third check.
	 */
	public int getCobrandLogoResource() {
	    
	    String cobrandId = getCobrandId();
		
		int logoResource;
		
		if ("TMOBILE".equals(cobrandId)) { 
			logoResource = R.drawable.tmobile_logo;
		} else if ("USCELLULAR".equals(cobrandId)) {
			logoResource = R.drawable.uscellular_logo;
		} else if ("COZI".equals(cobrandId)) {
			logoResource = R.drawable.cozi_logo;
		} else {
            logoResource = R.drawable.cozi_logo;
        }
		
		return logoResource;
	}

	/**
	 * Only the first checked id gets its own upgrade drawable; every other id, including null,
	 * gets the default one.
	 */
	public int getCobrandRemindersUpgradeResource() {
	    
	    String cobrandId = getCobrandId();
		
		int remindersUpgradeResource;
		
		if ("TMOBILE".equals(cobrandId)) { 
			remindersUpgradeResource = R.drawable.remindersupgrade_mobilelifepluslogo;
		} else {
			remindersUpgradeResource = R.drawable.remindersupgrade_cozigoldlogo;
		} 
		return remindersUpgradeResource;
	}
	
	/**
	 * Same id mapping as the logo: three checked ids, and unmatched ids share the third one's
	 * tagline.
	 */
	public int getCobrandTaglineResource() {
	    
	    String cobrandId = getCobrandId();
		
		int taglineResource;
		
		if ("TMOBILE".equals(cobrandId)) { 
			taglineResource = R.drawable.tmobile_tagline;
		} else if ("USCELLULAR".equals(cobrandId)) {
			taglineResource = R.drawable.uscellular_tagline;
		} else if ("COZI".equals(cobrandId)) {
			taglineResource = R.drawable.cozi_tagline;
		} else {
            taglineResource = R.drawable.cozi_tagline;
        }
		
		return taglineResource;
	}

	/**
	 * Each id branch picks a large or small widget logo from screenSizeLarge; unmatched ids get
	 * the third id's pair.
	 */
	public int getCobrandWidgetLogoResource (boolean screenSizeLarge) {
	    
	    String cobrandId = getCobrandId();
		
		int logoResource;
		
		if ("TMOBILE".equals(cobrandId)) { 
			if (screenSizeLarge)
				logoResource = R.drawable.widget_tmobile_logo_large;
			else
				logoResource = R.drawable.widget_tmobile_logo_small;
		} else if ("USCELLULAR".equals(cobrandId)) {
			if (screenSizeLarge)
				logoResource = R.drawable.widget_uscellular_logo_large;
			else
				logoResource = R.drawable.widget_uscellular_logo_small;
		} else if ("COZI".equals(cobrandId)) {
			if (screenSizeLarge)
				logoResource = R.drawable.widget_cozi_logo_large;
			else
				logoResource = R.drawable.widget_cozi_logo_small;
		} else {
            if (screenSizeLarge)
                logoResource = R.drawable.widget_cozi_logo_large;
            else
                logoResource = R.drawable.widget_cozi_logo_small;
        }

		return logoResource;
	}
	
	/**
	 * Large sign-in widget logo per id, with the third id's drawable for unmatched ids.
	 */
	public int getWidgetSigninLogoLargeResource ( ) {
	    
	    String cobrandId = getCobrandId();
		
		int logoResource;
		
		if ("TMOBILE".equals(cobrandId)) { 
			logoResource = R.drawable.widget_tmobile_signin_logo_large;
		} else if ("USCELLULAR".equals(cobrandId)) {
			logoResource = R.drawable.widget_uscellular_signin_logo_large;
		} else if ("COZI".equals(cobrandId)) {
			logoResource = R.drawable.widget_cozi_signin_logo_large;
		} else {
            logoResource = R.drawable.widget_cozi_signin_logo_large;
        }

		return logoResource;
	}
	
	/**
	 * Skinny sign-in widget logo, with the same id mapping.
	 */
	public int getWidgetSigninLogoSkinnyResource ( ) {
	    
	    String cobrandId = getCobrandId();
		
		int logoResource;
		
		if ("TMOBILE".equals(cobrandId)) { 
			logoResource = R.drawable.widget_tmobile_signin_logo_skinny;
		} else if ("USCELLULAR".equals(cobrandId)) {
			logoResource = R.drawable.widget_uscellular_signin_logo_skinny;
		} else if ("COZI".equals(cobrandId)) {
			logoResource = R.drawable.widget_cozi_signin_logo_skinny;
		} else {
            logoResource = R.drawable.widget_cozi_signin_logo_skinny;
        }

		return logoResource;
	}

	/**
	 * Sign-in button drawable, with the same id mapping.
	 */
	public int getWidgetSigninButtonResource ( ) {
	
	    String cobrandId = getCobrandId();
		
		int resource;
		
		if ("TMOBILE".equals(cobrandId)) { 
			resource = R.drawable.widget_tmobile_signin_button;
		} else if ("USCELLULAR".equals(cobrandId)) {
			resource = R.drawable.widget_uscellular_signin_button;
		} else if ("COZI".equals(cobrandId)) {
			resource = R.drawable.widget_cozi_signin_button;
		} else {
            resource = R.drawable.widget_cozi_signin_button;
        }

		return resource;
	}

	/**
	 * Sign-up button drawable, with the same id mapping.
	 */
	public int getWidgetSignupButtonResource ( ) {
	
	    String cobrandId = getCobrandId();
		
		int resource;
		
		if ("TMOBILE".equals(cobrandId)) { 
			resource = R.drawable.widget_tmobile_signup_button;
		} else if ("USCELLULAR".equals(cobrandId)) {
			resource = R.drawable.widget_uscellular_signup_button;
		} else if ("COZI".equals(cobrandId)) {
			resource = R.drawable.widget_cozi_signup_button;
		} else {
            resource = R.drawable.widget_cozi_signup_button;
        }

		return resource;
	}

	/**
	 * Unlike the other widget lookups, only the checked id gets the plain background; every other
	 * id, including null, gets the cobrand background.
	 */
	public int getWidgetBackgroundResource ( ) {
	
	    String cobrandId = getCobrandId();
		
		int resource;
		
		if ("COZI".equals(cobrandId)) { 
			resource = R.drawable.widget_background;
		} else {
			resource = R.drawable.widget_background_cobrand;
		}

		return resource;
	}
	
	/**
	 * Sign-in background drawable, with the three-id mapping and the third id's drawable as
	 * fallback.
	 */
	public int getWidgetSigninBackgroundResource ( ) {
	
	    String cobrandId = getCobrandId();
		
		int resource;
		
		if ("TMOBILE".equals(cobrandId)) { 
			resource = R.drawable.widget_tmobile_signin_bg;
		} else if ("USCELLULAR".equals(cobrandId)) {
			resource = R.drawable.widget_uscellular_signin_bg;
		} else if ("COZI".equals(cobrandId)) {
			resource = R.drawable.widget_cozi_signin_bg;
		} else {
            resource = R.drawable.widget_cozi_signin_bg;
        }

		return resource;
	}
	
	/**
	 * Returns the cobrand's color for colorName when set, else the color resource;
	 * Color.parseColor accepts forms such as "#FF8800" (giving 0xFFFF8800) and throws
	 * IllegalArgumentException for text it cannot parse.
	 */
	private int getCobrandColor(String colorName, int defaultResource) {
		
		String color;
		int colorValue;
		
		Cobrand cobrand = getCobrand();
		
		if (cobrand != null) {
			color = cobrand.getColor(colorName);
			if (!StringUtils.isNullOrEmpty(color))
				colorValue = Color.parseColor(color);
			else
				colorValue = mContext.getResources().getColor(defaultResource);
		} else {
			colorValue = mContext.getResources().getColor(defaultResource);
		}
		
		return colorValue;
	}
	
	/**
	 * Checks only that the cobrand supplies a non-empty value, not that the value parses as a
	 * color.
	 */
	private boolean isColorAvailable(String colorName ) {
		
		String color;
		
		Cobrand cobrand = getCobrand();
		
		if (cobrand != null) {
			color = cobrand.getColor(colorName);
			if (StringUtils.isNullOrEmpty(color))
				return false;
			else
				return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Prefers the cobrand's attendee color, else reads a color resource by name through reflection
	 * on R.color, falling back to color_0.
	 */
	public int getAttendeeColor(int attendeeCode, boolean muted){
		String cobrandColor;
		int attendeeColor;
		
		Cobrand cobrand = getCobrand();
		if (cobrand != null) {
			cobrandColor = cobrand.getAttendeeColor(attendeeCode, muted);
			if (!StringUtils.isNullOrEmpty(cobrandColor))
				return Color.parseColor(cobrandColor);
		}

		try {
			// Get the color_1, color_0_alt, etc. fields in R.color
			String colorString = "color_" + attendeeCode;
			if (muted){
				colorString = colorString + "_alt"; 
			}
			
			// Example: code 3 with muted builds "color_3_alt"; a code with no such field, such as
			// 99 or -1, raises NoSuchFieldException and falls back to color_0.
			Field field = R.color.class.getDeclaredField(colorString);
			// Static field, so the instance argument is null; the value read is the resource id.
			int colorResourceId = field.getInt(null);
			
			attendeeColor = mContext.getResources().getColor(colorResourceId);
		} catch (IllegalArgumentException e) {
			// Fall back to color 0.
			attendeeColor = mContext.getResources().getColor(R.color.color_0);
		} catch (SecurityException e) {
			// Fall back to color 0.
			attendeeColor = mContext.getResources().getColor(R.color.color_0);
		} catch (IllegalAccessException e) {
			// Fall back to color 0.
			attendeeColor = mContext.getResources().getColor(R.color.color_0);
		} catch (NoSuchFieldException e) {
			// There's no color resource corresponding to this attendee's code.  Fall back to 0.
			attendeeColor = mContext.getResources().getColor(R.color.color_0);
		}
		
		return attendeeColor;
	}
	
	public int getHeaderGradientStart() {
		// First argument is the key in the cobrand's color map, second the resource used when the
		// key is missing or no cobrand is loaded.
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
	
	public boolean isBackgroundColorAvailable() {
		// Lets callers tell a cobrand background color from the white fallback returned by
		// getBackgroundColor.
		return isColorAvailable("backgroundColor");
	}
	
	public int getAppWidgetHeaderColor() {
		return getCobrandColor("appWidgetHeader", R.color.color_0);
	}
	
	public int getRuleColor() {
		return getCobrandColor("ruleColor", R.color.rule);
	}
	
	public int getTodayTextColor() {
		// Shares its fallback resource with getWidgetHeaderTextColor but reads a different cobrand
		// key.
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
	 * Inverts the cobrand's useOrangeNavIcons flag; with no cobrand the result is false.
	 */
	public boolean useGrayNavIcons() {
		boolean result;
		Cobrand cobrand = getCobrand();
		
		if (cobrand != null)
			result = !(cobrand.getCobrandBoolean("useOrangeNavIcons"));
		else
			result = false;
		
		return result;
	}
	
	/**
	 * Unlike useGrayNavIcons, the no-cobrand result here is true.
	 */
	public boolean tileBackgroundImage() {
		boolean result;
		Cobrand cobrand = getCobrand();
		
		if (cobrand != null)
			result = cobrand.getCobrandBoolean("tileBackgroundImage");
		else
			result = true;
		
		return result;
	}
	
	/**
	 * Builds the full URL as the cobrand image base URL for the model's id plus the relative path;
	 * null when no model is loaded or the path is empty.
	 */
	private String getCobrandImageUrl(String lookAndFeelString, String imageName) {
		
		String cobrandImageUrl = null;
		
		Cobrand cobrand = getCobrand();
		
		String imagePath;
		
		if (cobrand != null) {
			imagePath = cobrand.getImagePath(lookAndFeelString, imageName);
			if (!StringUtils.isNullOrEmpty(imagePath)) {
				cobrandImageUrl = RestCaller.getCobrandImageUrl(mContext, cobrand.getId()) + imagePath;
			}
		}
		
		return cobrandImageUrl;
	}
	
	/**
	 * Counts any density of 240 dpi or more as high: 240, 320 and 480 give true, 160 gives false.
	 */
	private boolean isHdpi() {
		boolean isHdpi;
		DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        int dpi = metrics.densityDpi;
		
		if (240 <= dpi ) {
			isHdpi = true;
		} else {
			isHdpi = false;
		}
		
		return isHdpi;
	}
	
	/**
	 * Builds the eight image URLs for the current density in a fixed order that matches in both
	 * branches; entries are null where the cobrand has no path, and the whole array is null with
	 * no model.
	 */
	private String[] getCobrandImageUrls(String lookAndFeelString) {

		String imageUrls[] = null;
		
		Cobrand cobrand = getCobrand();
		
		if (cobrand != null) {
			if (isHdpi()) {
				imageUrls = new String[] { 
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
				imageUrls = new String[] { 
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
		
		return imageUrls;
	}

	/**
	 * Resolves the image's URL and turns it into a local file name, possibly sending a refresh
	 * request on the way.
	 */
	private String getCobrandImageFileName(String lookAndFeelString, String imageName) {

		String imageFileName;

		String imageUrl = getCobrandImageUrl(lookAndFeelString, imageName);

		imageFileName = getImageFileName(imageUrl, lookAndFeelString);
		
 		return imageFileName;
	}

	private String getImageFileName(String imageUrl, String lookAndFeelString) {

		String imageFileName = null;
		
		if (imageUrl != null) {
			imageFileName = getCobrandId() + "_" + imageUrl.replaceAll("/", "-");

			Cobrand cobrand = getCobrand();

			if (cobrand != null) {
				// getFileStreamPath resolves the name inside the app's private files directory,
				// where the downloaded image is looked for.
				File file = mContext.getFileStreamPath(imageFileName);
				// && binds before ||, so this reads (file missing and 10 s passed) or 10 min
				// passed.
				if ((file == null || !file.exists()) && mLastImageUpdate + NULL_REFRESH_FREQUENCY < System.currentTimeMillis() 
						|| mLastImageUpdate + REFRESH_FREQUENCY < System.currentTimeMillis()) {
					mLastImageUpdate = System.currentTimeMillis();
					Intent imageIntent = new Intent();
					imageIntent.setAction("com.cyrazo.androidfree.actions.UPDATE_COBRAND_IMAGES");
					imageIntent.setClassName("com.cyrazo.androidfree", CoziRestService.class.getName());
					imageIntent.putExtra("cobrandKey", getCobrandId());
					// Sends every URL for this look-and-feel and density, not just the one asked
					// for.
					imageIntent.putExtra("imageUrls", getCobrandImageUrls(lookAndFeelString));
					mContext.startService(imageIntent);
				}
			}
		}
		return imageFileName;
	}
	
	/**
	 * Chooses the HDPI or MDPI key by screen density; each file-name getter below follows the same
	 * pattern.
	 */
	public String getCoziLogoFileName(String lookAndFeelString) {

		String imageFileName;

		if (isHdpi()) {
			imageFileName = getCobrandImageFileName(lookAndFeelString, "coziLogoHDPIPath");
		} else {
			imageFileName = getCobrandImageFileName(lookAndFeelString, "coziLogoMDPIPath");
		}

		return imageFileName;
	}
	
	public String getCobrandLogoFileName(String lookAndFeelString) {

		String imageFileName;

		if (isHdpi()) {
			imageFileName = getCobrandImageFileName(lookAndFeelString, "cobrandLogoHDPIPath");
		} else {
			imageFileName = getCobrandImageFileName(lookAndFeelString, "cobrandLogoMDPIPath");
		}

		return imageFileName;
	}
	
	public String getCobrandRemindersUpsellFileName(String lookAndFeelString) {

		String imageFileName;

		if (isHdpi()) {
			imageFileName = getCobrandImageFileName(lookAndFeelString, "cobrandRemindersUpsellHDPIPath");
		} else {
			imageFileName = getCobrandImageFileName(lookAndFeelString, "cobrandRemindersUpsellMDPIPath");
		}

		return imageFileName;
	}
	
	/**
	 * Tagline and the widget and background images below use null as the look-and-feel, matching
	 * the null entries in getCobrandImageUrls.
	 */
	public String getCobrandTaglineFileName() {

		String imageFileName;

		if (isHdpi()) {
			imageFileName = getCobrandImageFileName(null, "cobrandTaglineHDPIPath");
		} else {
			imageFileName = getCobrandImageFileName(null, "cobrandTaglineMDPIPath");
		}

		return imageFileName;
	}
	
	public String getCobrandWidgetLogoLargeFileName() {

		String imageFileName;

		if (isHdpi()) {
			imageFileName = getCobrandImageFileName(null, "widgetCobrandLogoLargeHDPIPath");
		} else {
			imageFileName = getCobrandImageFileName(null, "widgetCobrandLogoLargeMDPIPath");
		}

		return imageFileName;
	}

	public String getCobrandWidgetLogoSmallFileName() {

		String imageFileName;

		if (isHdpi()) {
			imageFileName = getCobrandImageFileName(null, "widgetCobrandLogoSmallHDPIPath");
		} else {
			imageFileName = getCobrandImageFileName(null, "widgetCobrandLogoSmallMDPIPath");
		}

		return imageFileName;
	}
	
	public String getBackgroundTileFileName() {

		String imageFileName;

		if (isHdpi()) {
			imageFileName = getCobrandImageFileName(null, "backgroundTileHDPIPath");
		} else {
			imageFileName = getCobrandImageFileName(null, "backgroundTileMDPIPath");
		}

		return imageFileName;
	}
	
	/**
	 * Returns null when no cobrand is loaded; the following string getters behave the same way.
	 */
	public String getHomePageUrl() {
		String result;
		Cobrand cobrand = getCobrand();
		if (cobrand != null)
			result = cobrand.getUrl("homePageUrl");
		else
			result = null;
		
		return result;
	}

	public String getHomePageUrlDisplay() {
		String result;
		Cobrand cobrand = getCobrand();
		if (cobrand != null)
			result = cobrand.getDisplayString("homePageUrlDisplay");
		else
			result = null;
		
		return result;
	}

	public String getLearnMoreNotifyFamilyUrl() {
		String result;
		Cobrand cobrand = getCobrand();
		if (cobrand != null)
			result = cobrand.getUrl("learnMoreNotifyFamilyUrl");
		else
			result = null;
		
		return result;
	}

	public String getLearnMoreFreeFormEntryUrl() {
		String result;
		Cobrand cobrand = getCobrand();
		if (cobrand != null)
			result = cobrand.getUrl("learnMoreFreeFormEntryUrl");
		else
			result = null;
		
		return result;
	}
    
    /**
     * Read with getDisplayString, the same lookup as the display-text getters below.
     */
    public String getLearnMoreDeviceNotificationsUrl() {
        String result;
        Cobrand cobrand = getCobrand();
        if (cobrand != null)
            result = cobrand.getDisplayString("learnMoreDeviceNotificationsUrl");
        else
            result = null;
        
        return result;
    }

	public String getCobrandTrademarkLegal() {
		String result;
		Cobrand cobrand = getCobrand();
		if (cobrand != null)
			result = cobrand.getDisplayString("trademarkLegal");
		else
			result = null;
		
		return result;
	}
	
	public String getIntroDialogTitle() {
		String result;
		Cobrand cobrand = getCobrand();
		if (cobrand != null)
			result = cobrand.getDisplayString("introMessageTitle");
		else
			result = null;

		return result;		
	}

	public String getIntroDialogBody() {
		String result;
		Cobrand cobrand = getCobrand();
		if (cobrand != null)
			result = cobrand.getDisplayString("introMessageBody");
		else
			result = null;

		return result;		
	}

	/**
	 * Formats the cobrand's attribution into the title resource; a missing cobrand or attribution
	 * becomes "" so the text never shows "null".
	 */
	public String getNotifyFamilyTitle() {
		String result;
		String attributionText = "";
		Cobrand cobrand = getCobrand();
		if (cobrand != null) {
		    attributionText = cobrand.getDisplayString("familyCheckinAttribution");
		    if (attributionText == null) {
		        attributionText = "";
		    }
		}
		result = mContext.getResources().getString(R.string.dialog_notify_family_title, attributionText);
		
		return result;		
	}

	/**
	 * Plain app resource, the same for every cobrand.
	 */
	public String getAuthenticateHeader() {
		return mContext.getResources().getString(R.string.header_authenticate);
	}

	public String getSignupHeader() {
		return mContext.getResources().getString(R.string.header_sign_up);
	}
	
	/**
	 * Uses the household's upsell look-and-feel; household must be non-null whenever a cobrand is
	 * loaded, but is not read otherwise.
	 */
	public String getUpsellPageTitle(Household household) {
		
		String result;
		
		Cobrand cobrand = getCobrand( );
		if (cobrand != null) {
			String lookAndFeelString = household.getUpsellLookAndFeel();
			result = cobrand.getLookAndFeelString(lookAndFeelString, "upsellPageTitle");
		} else {
			result = null;
		}
		
		return result;
	}
	
	/**
	 * Uses the household's regular look-and-feel, not the upsell one.
	 */
	public String getPremiumStatusLabel(Household household) {

		String result;

		Cobrand cobrand = getCobrand();
		if (cobrand != null) {
			String lookAndFeelString = household.getLookAndFeelString();
			result = cobrand.getLookAndFeelString(lookAndFeelString, "settingsStatusLabel");
		} else {
			result = null;
		}

		return result;
	}

	/**
	 * Reads the product's purchaseButton string; null with no cobrand.
	 */
	public String getUpsellButtonCaption(Household household, String product) {

		String result;

		Cobrand cobrand = getCobrand();
		if (cobrand != null) {
			result = cobrand.getSubscriptionProductString(product, "purchaseButton");
		} else {
			result = null;
		}

		return result;
	}

	public String getUpsellURLBase() {
		String cobrandId = getCobrandId();
	    String URLBase;
		if ("TMOBILE".equals(cobrandId)) { 
			URLBase = "file:///android_asset/mobile-android-mobilelifeplus";
		} else { 
			URLBase = "file:///android_asset/mobile-android-cozigold";
		}
		
		return URLBase;
	}
	
	/**
	 * Short brand name for the household's regular look-and-feel.
	 */
	public String getMainPageProductName(Household household) {
		String result;
		
		Cobrand cobrand = getCobrand();
		if (cobrand != null) {
			String lookAndFeelString = household.getLookAndFeelString(); 
			result = cobrand.getLookAndFeelString(lookAndFeelString, "brandNameShort");
		} else {
			result = null;
		}
		
		return result;
	}
	
	/**
	 * Always a two-element array of link text then link URL, both null with no cobrand, so callers
	 * may index 0 and 1 directly.
	 */
	public String[] getMainPageMarketingLink(int linkNumber) {
		
		String result[] = new String[] {null, null};
		
		Cobrand cobrand = getCobrand();
		if (cobrand != null) {
			result = new String[] {
						cobrand.getMarketingLinkString(linkNumber),
						cobrand.getMarketingLinkUrl(linkNumber)
					};
		}
		
		return result;
	}
	
	/**
	 * Decline button caption for the household's regular look-and-feel.
	 */
	public String getDeclineButtonCaption(Household household) {
		
		String result;
		
		Cobrand cobrand = getCobrand();
		if (cobrand != null) {
			String lookAndFeelString = household.getLookAndFeelString(); 
			result = cobrand.getLookAndFeelString(lookAndFeelString, "declineButton");
		} else {
			result = null;
		}
		
		return result;
	}
	
	/**
	 * Only status "active" counts as subscribed. Example: null or "expired" gives the unsubscribed
	 * label; active and pending gives the pending label; active and confirmed gives the product's
	 * settingsStatus string, or the plain subscribed label with no cobrand.
	 */
	public String getPremiumStatusText(Subscription subscription) {
		
		String result;
		
		if (subscription != null && "active".equals(subscription.getStatus())) {
			if (subscription.getStatusPendingConfirmation()) {
				result = mContext.getString(R.string.label_subscription_pending);
			} else {
				Cobrand cobrand = getCobrand();
				if (cobrand != null) {
					result = cobrand.getSubscriptionProductString(subscription.getProduct(), "settingsStatus");
				} else {
					result = mContext.getString(R.string.label_subscribed);
				}
			}
		} else {
			result = mContext.getString(R.string.label_unsubscribed);
		}
		
		return result;
	}
	
	/**
	 * The default label is kept only when no cobrand is loaded; a loaded cobrand's value replaces
	 * it unconditionally.
	 */
	public String getProductNameShort(String subscriptionProduct) {
		
		String result = mContext.getString(R.string.label_cozi_gold);
		
		Cobrand cobrand = getCobrand();
		if (cobrand != null) {
			result = cobrand.getSubscriptionProductString(subscriptionProduct, "brandNameShort");
		}
		
		return result;
	}
	
	/**
	 * Same rule as getProductNameShort, reading brandNameLong.
	 */
	public String getProductNameLong(String subscriptionProduct) {
		
		String result = mContext.getString(R.string.label_cozi_gold);
		
		Cobrand cobrand = getCobrand();
		if (cobrand != null) {
			result = cobrand.getSubscriptionProductString(subscriptionProduct, "brandNameLong");
		}
		
		return result;
	}
	
	/**
	 * Formats the short product name into the notification ticker string resource.
	 */
	public String getNotificationTickerText(String subscriptionProduct) {
	    
	    String productName = getProductNameShort(subscriptionProduct);
	    
	    String tickerText = mContext.getString(R.string.notif_subscription_ticker, productName);
	    
	    return tickerText;
	}
	
	/**
	 * The tablet flag selects which of the cobrand's ad site ids is returned for the interstitial
	 * slot.
	 */
	public String getInterstitialSiteId(boolean tablet) {

		String result;

		Cobrand cobrand = getCobrand();
		if (cobrand != null) {
			result = cobrand.getAdSiteId(tablet, "interstitial");
		} else {
			result = null;
		}

		return result;
	}

	/**
	 * Returns "" rather than null with no cobrand; household must be non-null when a cobrand is
	 * loaded.
	 */
	public String getBrandNameLong(Household household) {

		String result = "";

		Cobrand cobrand = getCobrand();
		if (cobrand != null) {
			String lookAndFeelString = household.getUpsellLookAndFeel();
			result = cobrand.getLookAndFeelString(lookAndFeelString, "brandNameLong");
		}

		return result;
	}
	
	/**
	 * Same as getBrandNameLong but reads brandNameShort.
	 */
	public String getBrandNameShort(Household household) {

		String result = "";

		Cobrand cobrand = getCobrand();
		if (cobrand != null) {
			String lookAndFeelString = household.getUpsellLookAndFeel();
			result = cobrand.getLookAndFeelString(lookAndFeelString, "brandNameShort");
		}

		return result;
	}
	
	/**
	 * Short app name from the cobrand's display strings; null with no cobrand.
	 */
	public String getAppNameShort() {

		String result;

		Cobrand cobrand = getCobrand();
		if (cobrand != null) {
			result  = cobrand.getDisplayString("appNameShort");
		} else {
			result = null;
		}

		return result;
	}
}
