/*
 * Supplies brand-specific colors, drawable ids, image file names and display strings for the UI,
 * all keyed by a cobrand id taken from the signup cobrand or, unless a resource flag says
 * otherwise, from the current household. The parsed Cobrand model is read from the transaction
 * cache, or from a bundled asset JSON when the cache has none, and is held in mCobrand until a day
 * passes or the id changes. Refreshes of the cached cobrand and of its downloaded images are
 * requested by starting CoziRestService with explicit intents, throttled by the timestamp fields.
 * Most public getters first call getCobrandId, which compares the id with the one stored in shared
 * preferences and drops cached state on a change, or getCobrand, and then fall back to a bundled
 * resource or null when no cobrand is loaded. One lazily created instance is shared through
 * getInstance.
 */
package com.cyrazo.androidtmobile.data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.cache.ResourceState;
import com.cyrazo.androidtmobile.cache.TransactionCache;
import com.cyrazo.androidtmobile.data.rest.RestCaller;
import com.cyrazo.androidtmobile.model.Cobrand;
import com.cyrazo.androidtmobile.model.Household;
import com.cyrazo.androidtmobile.model.JsonUtils;
import com.cyrazo.androidtmobile.model.Subscription;
import com.cyrazo.androidtmobile.service.CoziRestService;
import com.cyrazo.androidtmobile.util.ActivityUtils;
import com.cyrazo.androidtmobile.util.IOUtils;
import com.cyrazo.androidtmobile.util.LogUtils;
import com.cyrazo.androidtmobile.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class CobrandProvider {

    /**
     * Name of the private SharedPreferences file that stores the last seen cobrand id, so a change
     * can be detected even after a restart.
     */
    private static final String COBRAND_PROVIDER_PREFS = "CobrandProviderPrefs";

    /**
     * Key in that preferences file under which the cobrand id is stored.
     */
    private static final String LAST_COBRAND_KEY = "LastCobrand";

    /**
     * Minimum gap between refresh requests when a cobrand is already known: 10 minutes, which is
     * 600000 ms.
     */
    private static long REFRESH_FREQUENCY = 10 * DateUtils.MINUTE_IN_MILLIS;
    /**
     * Shorter retry gap of 10 s (10000 ms), used while no cobrand is available or a needed image
     * file is missing.
     */
    private static long NULL_REFRESH_FREQUENCY = 10 * DateUtils.SECOND_IN_MILLIS;
    /**
     * After 24 h (86400000 ms) the in-memory mCobrand is dropped by getCobrand() and parsed again.
     */
    private static long CACHE_REFRESH_FREQUENCY = 24 * DateUtils.HOUR_IN_MILLIS;

    /**
     * Time of the last cobrand status refresh request; 0 means the next getCobrand(String) call
     * requests one at once, since 0 plus either gap is already in the past.
     */
    private long mLastUpdate = 0L;

    /**
     * Starts at 0, so the first getCobrand() call passes the daily check, clears the still-null
     * mCobrand and stamps the current time.
     */
    private long mLastCacheClear = 0L;

    /**
     * Time of the last image fetch request, throttled the same way as mLastUpdate.
     */
    private long mLastImageUpdate = 0L;

    /**
     * True when the last lookup did not come from the transaction cache (asset copy or nothing
     * found); getCobrand() then reloads on every call, so a cached copy is used as soon as one
     * exists.
     */
    private boolean mIsLocalCobrand = true;

    private Cobrand mCobrand;

    // Context
    private final Context mContext;

    // Singleton instance
    private static CobrandProvider sInstance = null;

    /**
     * The first caller's context builds the instance; contexts passed on later calls are ignored.
     */
    public static CobrandProvider getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CobrandProvider(context);
        }
        return sInstance;
    }

    // Constructor without a context
    protected CobrandProvider() {
        // Leaves mContext null, so an instance built this way fails in any method that uses the
        // context unless a subclass overrides it; with setInstance such a subclass can take the
        // singleton's place.
        mContext = null;
    }

    // Constructor
    private CobrandProvider(Context context) {
        // Keeps the application context, so the singleton does not hold on to whichever activity
        // first asked for it.
        mContext = context.getApplicationContext();
    }

    // Replaces the singleton instance
    public static void setInstance(CobrandProvider newInstance) {
        // Passing null makes the next getInstance call build a fresh instance.
        sInstance = newInstance;
    }

    /**
     * Looks up the cobrand for a key: it parses the cached JSON first, requests a background
     * refresh if the throttle allows, and reads the bundled asset file only when no cached copy
     * could be parsed. It returns null when none of these gives a model. mIsLocalCobrand ends up
     * false only when the cached JSON parsed.
     */
    Cobrand getCobrand(String cobrandKey) {
        TransactionCache cache = TransactionCache.getInstance(mContext);
        Cobrand cobrand = null;
        // Reset before the lookup so a stale false from an earlier key cannot survive a cache
        // miss.
        mIsLocalCobrand = true;

        ResourceState r = cache.getResource(cobrandKey);
        if (r != null) {
            String json = r.getJson();
            cobrand = JsonUtils.jsonStringToModel(json, Cobrand.class);
            if (cobrand != null) {
                mIsLocalCobrand = false;
            }
        }

        // With no cobrand the 10 s gap applies, otherwise 10 min; e.g. after a request at time t,
        // a call at t+11 s starts another only if nothing was cached, and with a cached cobrand
        // the next one waits until t+600 s.
        if (((cobrand == null) && (mLastUpdate + NULL_REFRESH_FREQUENCY) < System.currentTimeMillis()) ||
            (mLastUpdate + REFRESH_FREQUENCY < System.currentTimeMillis())) {

            // Stamped before the service starts, so calls inside the window do not start it again
            // whatever the service's outcome.
            mLastUpdate = System.currentTimeMillis();

            // Kick off background refresh of the cobrand status
            Intent intent = new Intent();
            intent.setAction("com.cyrazo.androidtmobile.actions.UPDATE_COBRAND_STATUS");
            // Explicit component intent aimed at CoziRestService in this package; the key travels
            // as the "cobrandKey" extra.
            intent.setClassName("com.cyrazo.androidtmobile", CoziRestService.class.getName());
            intent.putExtra("cobrandKey", cobrandKey);
            mContext.startService(intent);
        }

        if (cobrand == null) {
            // No cobrand found - try to read from assets
            try {
                // Asset name is the key plus ".json"; a missing file raises IOException, which is
                // logged, and null is returned.
                final InputStream stream = mContext.getAssets().open(cobrandKey + ".json");
                String json = IOUtils.convertStreamToString(stream);
                cobrand = JsonUtils.jsonStringToModel(json, Cobrand.class);
            } catch (IOException e) {
                LogUtils.d(mContext, "CobrandProvider", e.getMessage(), e);
            }
        }

        return cobrand;
    }

    /**
     * Returns the held cobrand, dropping it once per 24 h and reloading while it is null or came
     * from assets. Each reload calls getCobrandId, which can itself clear mCobrand if the id
     * changed.
     */
    private Cobrand getCobrand() {
        if ((mLastCacheClear + CACHE_REFRESH_FREQUENCY) < System.currentTimeMillis()) {
           mLastCacheClear = System.currentTimeMillis();
           mCobrand = null;
        }

        if ((mCobrand == null) || mIsLocalCobrand) {
            String cobrandKey = getCobrandId();
            mCobrand = getCobrand(cobrandKey);
        }
        return mCobrand;
    }

    /**
     * Zeroing both timestamps makes the next lookups request a status refresh and an image fetch
     * at once; mLastCacheClear and mIsLocalCobrand are left as they are.
     */
    public void clearCachedCobrand() {
        mCobrand = null;
        mLastUpdate = 0L;
        mLastImageUpdate = 0L;
    }

    /**
     * On a mismatch with the stored id it clears the cached state and stores the new id; commit
     * writes synchronously, so the new id is saved before the method returns.
     */
    private void clearCobrandIfChanged(String cobrandKey) {

        SharedPreferences prefs = mContext.getSharedPreferences(COBRAND_PROVIDER_PREFS, Context.MODE_PRIVATE);

        if (!prefs.getString(LAST_COBRAND_KEY, "").equals(cobrandKey)) {
            clearCachedCobrand();

            SharedPreferences.Editor edit = prefs.edit();
            edit.putString(LAST_COBRAND_KEY, cobrandKey);
            edit.commit();
        }
    }

    /**
     * Runs the same change check as getCobrandId but discards the id.
     */
    public void checkForChangedCobrand() {
        final String cobrandKey = getCobrandIdInternal();

        clearCobrandIfChanged(cobrandKey);
    }

    // note - ignores caches - future calls to getCobrand() will handle that
    private String getCobrandIdInternal() {

        String signupCobrand = ActivityUtils.getSignupCobrand(mContext);
        String ignoreOverride = mContext.getString(R.string.ignore_account_cobrand);
        boolean ignore = Boolean.parseBoolean(ignoreOverride);

        if (!ignore) {
            Household household = HouseholdProvider.getInstance(mContext).getHousehold();
            if (household != null) {
                signupCobrand = household.getCobrand(mContext);
            }
        }

        return signupCobrand;
    }

    /**
     * Every public brand getter goes through here, so each call reads preferences and may reset
     * the cached cobrand.
     */
    public String getCobrandId() {
        String cobrandId = getCobrandIdInternal();

        // side effect: clear cached cobrand if cobrand id changed
        clearCobrandIfChanged(cobrandId);

        return cobrandId;
    }

    public boolean isPreload() {
        final String cobrandKey = getCobrandId();

        // True only for the two hard-coded keys that also get their own drawables below.
        if ("TMOBILE".equals(cobrandKey) || "USCELLULAR".equals(cobrandKey)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Each drawable getter below tests the same two hard-coded keys in order; any other key, null
     * included, falls through to the default drawable.
     */
    public int getCobrandLogoResource() {
        final String cobrandKey = getCobrandId();
        return "TMOBILE".equals(cobrandKey) ?
               R.drawable.tmobile_logo :
               "USCELLULAR".equals(cobrandKey) ?
               R.drawable.uscellular_logo :
               R.drawable.cozi_logo;
    }

    /**
     * Only the first hard-coded key gets its own image here; the second shares the default.
     */
    public int getCobrandRemindersUpgradeResource() {
        final String cobrandKey = getCobrandId();
        return "TMOBILE".equals(cobrandKey) ?
               R.drawable.remindersupgrade_mobilelifepluslogo :
               R.drawable.remindersupgrade_cozigoldlogo;
    }

    public int getCobrandTaglineResource() {
        final String cobrandKey = getCobrandId();
        return "TMOBILE".equals(cobrandKey) ?
               R.drawable.tmobile_tagline :
               "USCELLULAR".equals(cobrandKey) ?
               R.drawable.uscellular_tagline :
               R.drawable.cozi_tagline;
    }

    /**
     * isLarge picks between the large and small variant within each brand's pair.
     */
    public int getCobrandWidgetLogoResource(boolean isLarge) {
        final String cobrandKey = getCobrandId();
        return "TMOBILE".equals(cobrandKey) ?
               (isLarge ? R.drawable.widget_tmobile_logo_large : R.drawable.widget_tmobile_logo_small) :
               "USCELLULAR".equals(cobrandKey) ?
               (isLarge ? R.drawable.widget_uscellular_logo_large : R.drawable.widget_uscellular_logo_small) :
               (isLarge ? R.drawable.widget_cozi_logo_large : R.drawable.widget_cozi_logo_small);
    }

    public int getWidgetSigninLogoLargeResource() {
        final String cobrandKey = getCobrandId();
        return "TMOBILE".equals(cobrandKey) ?
               R.drawable.widget_tmobile_signin_logo_large :
               "USCELLULAR".equals(cobrandKey) ?
               R.drawable.widget_uscellular_signin_logo_large :
               R.drawable.widget_cozi_signin_logo_large;
    }
    public int getWidgetSigninLogoSkinnyResource() {
        final String cobrandKey = getCobrandId();
        return "TMOBILE".equals(cobrandKey) ?
               R.drawable.widget_tmobile_signin_logo_skinny :
               "USCELLULAR".equals(cobrandKey) ?
               R.drawable.widget_uscellular_signin_logo_skinny :
               R.drawable.widget_cozi_signin_logo_skinny;
    }

    public int getWidgetSigninButtonResource() {
        final String cobrandKey = getCobrandId();
        return "TMOBILE".equals(cobrandKey) ?
               R.drawable.widget_tmobile_signin_button :
               "USCELLULAR".equals(cobrandKey) ?
               R.drawable.widget_uscellular_signin_button :
               R.drawable.widget_cozi_signin_button;
    }

    public int getWidgetSignupButtonResource() {
        final String cobrandKey = getCobrandId();
        return "TMOBILE".equals(cobrandKey) ?
               R.drawable.widget_tmobile_signup_button :
               "USCELLULAR".equals(cobrandKey) ?
               R.drawable.widget_uscellular_signup_button :
               R.drawable.widget_cozi_signup_button;
    }

    /**
     * Reversed test: only an exact match on this key gets the plain background, and every other
     * key, null included, gets the cobrand background.
     */
    public int getWidgetBackgroundResource() {
        final String cobrandKey = getCobrandId();
        return "COZI".equals(cobrandKey) ?
               R.drawable.widget_background :
               R.drawable.widget_background_cobrand;
    }

    public int getWidgetSigninBackgroundResource() {
        final String cobrandKey = getCobrandId();
        return "TMOBILE".equals(cobrandKey) ?
               R.drawable.widget_tmobile_signin_bg :
               "USCELLULAR".equals(cobrandKey) ?
               R.drawable.widget_uscellular_signin_bg :
               R.drawable.widget_cozi_signin_bg;
    }

    /**
     * Parses the cobrand's color string for the field with Color.parseColor, e.g. "#FF0000" gives
     * opaque red; a null cobrand or an empty value falls back to the given color resource.
     */
    private int getCobrandColor(String colorField, int defaultResource) {
        Cobrand cobrand = getCobrand();

        if (cobrand != null) {
            String value = cobrand.getColor(colorField);
            if (!StringUtils.isNullOrEmpty(value)) {
                return Color.parseColor(value);
            }
        }

        // not found - use default
        return mContext.getResources().getColor(defaultResource);
    }

    /**
     * Same test as getCobrandColor without parsing, so callers can tell a cobrand color from the
     * resource fallback.
     */
    private boolean isColorAvailable(String colorField) {
        Cobrand cobrand = getCobrand();

        if (cobrand != null) {
            String value = cobrand.getColor(colorField);
            if (!StringUtils.isNullOrEmpty(value)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Uses the cobrand's attendee color when it has one; otherwise it looks up a resource by name
     * through reflection on R.color. For example, colorNumber 3 with alternate set looks for
     * color_3_alt, and a number with no such field falls back to color_0.
     */
    public int getAttendeeColor(int colorNumber, boolean alternate) {
        Cobrand cobrand = getCobrand();

        if (cobrand != null) {
            String value = cobrand.getAttendeeColor(colorNumber, alternate);
            if (!StringUtils.isNullOrEmpty(value)) {
                return Color.parseColor(value);
            }
        }

        int color;

        // not found - use default
        try {
            String colorFieldName = "color_" + colorNumber;
            if (alternate) {
                colorFieldName = colorFieldName + "_alt";
            }
            // getInt(null) works because R.color fields are static int constants.
            int resId = R.color.class.getDeclaredField(colorFieldName).getInt(null);
            color = mContext.getResources().getColor(resId);
        } catch (IllegalArgumentException | SecurityException | IllegalAccessException |
                NoSuchFieldException e) {
            // shouldn't get here, but default to color_0 just in case
            color = mContext.getResources().getColor(R.color.color_0);
        }

        return color;

    }

    /**
     * Each color getter from here on passes a JSON field name and a bundled fallback resource to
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
     * Lets callers tell a cobrand-supplied background from the white fallback that
     * getBackgroundColor would return.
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
     * Inverts the cobrand's "useOrangeNavIcons" flag; with no cobrand the result is false.
     */
    public boolean useGrayNavIcons() {
        boolean useGrayNavIcons = false;
        String jsonKey = "useOrangeNavIcons";
        Cobrand cobrand = getCobrand();

        if (cobrand != null) {
            useGrayNavIcons = !cobrand.getCobrandBoolean(jsonKey);
        }

        return useGrayNavIcons;
    }

    /**
     * Defaults to true with no cobrand; otherwise the cobrand's flag decides.
     */
    public boolean tileBackgroundImage() {
        boolean tileBackgroundImage = true;
        String jsonKey = "tileBackgroundImage";
        Cobrand cobrand = getCobrand();

        if (cobrand != null) {
            tileBackgroundImage = cobrand.getCobrandBoolean(jsonKey);
        }

        return tileBackgroundImage;
    }

    /**
     * Joins the cobrand image base URL from RestCaller for the cobrand id with the relative path
     * stored for the field; null when there is no cobrand or the path is empty. A null lookAndFeel
     * is passed for fields that do not vary by look and feel.
     */
    private String getCobrandImageUrl(String lookAndFeel, String field) {
        String url = null;
        Cobrand cobrand = getCobrand();
        if (cobrand != null) {
            String urlPart = cobrand.getImagePath(lookAndFeel, field);
            if (!StringUtils.isNullOrEmpty(urlPart)) {
                url = RestCaller.getCobrandImageUrl(mContext, cobrand.getId()) + urlPart;
            }
        }
        return url;
    }

    /**
     * High density means densityDpi of at least DENSITY_HIGH (240); e.g. 320 dpi gives true and
     * 160 dpi gives false.
     */
    private boolean isHdpi() {
        boolean hdpi;
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        hdpi = (DisplayMetrics.DENSITY_HIGH <= metrics.densityDpi);
        return hdpi;
    }

    /**
     * Builds the full list of eight image URLs for one density, in a fixed order; entries may be
     * null, and the array is null when there is no cobrand. Only the logo, cobrand logo and
     * reminders upsell entries use lookAndFeel.
     */
    private String[] getCobrandImageUrls(String lookAndFeel) {
        String[] urls = null;
        if (getCobrand() != null) {
            if (isHdpi()) {
                urls = new String[] {
                        getCobrandImageUrl(lookAndFeel, "coziLogoHDPIPath"),
                        getCobrandImageUrl(null, "coziGoldLogoHDPIPath"),
                        getCobrandImageUrl(lookAndFeel, "cobrandLogoHDPIPath"),
                        getCobrandImageUrl(lookAndFeel, "cobrandRemindersUpsellHDPIPath"),
                        getCobrandImageUrl(null, "cobrandTaglineHDPIPath"),
                        getCobrandImageUrl(null, "widgetCobrandLogoLargeHDPIPath"),
                        getCobrandImageUrl(null, "widgetCobrandLogoSmallHDPIPath"),
                        getCobrandImageUrl(null, "backgroundTileHDPIPath")
                };
            } else {
                urls = new String[] {
                        getCobrandImageUrl(lookAndFeel, "coziLogoMDPIPath"),
                        getCobrandImageUrl(null, "coziGoldLogoMDPIPath"),
                        getCobrandImageUrl(lookAndFeel, "cobrandLogoMDPIPath"),
                        getCobrandImageUrl(lookAndFeel, "cobrandRemindersUpsellMDPIPath"),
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
     * Resolves the URL for the field and turns it into a local file name, which may also start a
     * fetch of every image.
     */
    private String getCobrandImageFileName(String lookAndFeel, String field) {

        String filename = getCobrandImageUrl(lookAndFeel, field);
        return getImageFileName(filename, lookAndFeel);

    }

    /**
     * Turns an image URL into a local file name and, when the throttle allows, asks the service to
     * download all images. The name is returned even if the file does not exist yet, so callers
     * must handle a missing file.
     */
    private String getImageFileName(String filename, String lookAndFeel) {

        if (filename != null) {
            // Prefixes the cobrand id and replaces each slash with a dash, e.g. id K and
            // "/img/a.png" give "K_-img-a.png", so the name can be used with getFileStreamPath.
            filename = getCobrandId() + "_" + filename.replaceAll("/", "-");

            if (getCobrand() != null) {
                File file = mContext.getFileStreamPath(filename);
                // && binds tighter than ||, so this reads (file missing and 10 s passed) or 10 min
                // passed; with the file present a fetch waits the full 10 minutes.
                if (((file == null) || !file.exists()) &&
                        (mLastImageUpdate + NULL_REFRESH_FREQUENCY) < System.currentTimeMillis() ||
                    (mLastImageUpdate + REFRESH_FREQUENCY < System.currentTimeMillis())) {

                    // Stamped before the service starts, so repeated lookups inside the window
                    // send only one request.
                    mLastImageUpdate = System.currentTimeMillis();

                    // Kick off background fetch of the cobrand images
                    Intent intent = new Intent();
                    intent.setAction("com.cyrazo.androidtmobile.actions.UPDATE_COBRAND_IMAGES");
                    intent.setClassName("com.cyrazo.androidtmobile", CoziRestService.class.getName());
                    intent.putExtra("cobrandKey", getCobrandId());
                    // Sends the whole URL list for this lookAndFeel, so one request covers every
                    // image, not just the one asked for.
                    intent.putExtra("imageUrls", getCobrandImageUrls(lookAndFeel));
                    mContext.startService(intent);
                }
            }
        }

        return filename;
    }

    /**
     * Each file-name getter below picks the HDPI or MDPI field by screen density and resolves it
     * through getCobrandImageFileName; null comes back when no URL exists.
     */
    public String getCoziLogoFileName(String lookAndFeel) {

        String filename = null;

        if (isHdpi()) {
            filename = getCobrandImageFileName(lookAndFeel, "coziLogoHDPIPath");
        } else {
            filename = getCobrandImageFileName(lookAndFeel, "coziLogoMDPIPath");
        }

        return filename;
    }

    public String getCobrandLogoFileName(String lookAndFeel) {
        String filename = null;

        if (isHdpi()) {
            filename = getCobrandImageFileName(lookAndFeel, "cobrandLogoHDPIPath");
        } else {
            filename = getCobrandImageFileName(lookAndFeel, "cobrandLogoMDPIPath");
        }

        return filename;
    }

    public String getCobrandRemindersUpsellFileName(String lookAndFeel) {
        String filename = null;
        if (isHdpi()) {
            filename = getCobrandImageFileName(lookAndFeel, "cobrandRemindersUpsellHDPIPath");
        } else {
            filename = getCobrandImageFileName(lookAndFeel, "cobrandRemindersUpsellMDPIPath");
        }

        return filename;
    }

    /**
     * The tagline, widget logo and background tile getters pass a null lookAndFeel, matching how
     * getCobrandImageUrls requests those images.
     */
    public String getCobrandTaglineFileName() {
        String filename = null;
        if (isHdpi()) {
            filename = getCobrandImageFileName(null, "cobrandTaglineHDPIPath");
        } else {
            filename = getCobrandImageFileName(null, "cobrandTaglineMDPIPath");
        }

        return filename;
    }

    public String getCobrandWidgetLogoLargeFileName() {
        String filename = null;

        if (isHdpi()) {
            filename = getCobrandImageFileName(null, "widgetCobrandLogoLargeHDPIPath");
        } else {
            filename = getCobrandImageFileName(null, "widgetCobrandLogoLargeMDPIPath");
        }

        return filename;
    }

    public String getCobrandWidgetLogoSmallFileName() {
        String filename = null;

        if (isHdpi()) {
            filename = getCobrandImageFileName(null, "widgetCobrandLogoSmallHDPIPath");
        } else {
            filename = getCobrandImageFileName(null, "widgetCobrandLogoSmallMDPIPath");
        }

        return filename;
    }

    public String getBackgroundTileFileName() {
        String filename = null;

        if (isHdpi()) {
            filename = getCobrandImageFileName(null, "backgroundTileHDPIPath");
        } else {
            filename = getCobrandImageFileName(null, "backgroundTileMDPIPath");
        }
        return filename;
    }

    /**
     * The URL and text getters that follow return null when no cobrand is loaded or the field is
     * absent.
     */
    public String getHomePageUrl() {
        String value = null;
        Cobrand cobrand = getCobrand();

        if (cobrand != null) {
            value = cobrand.getUrl("homePageUrl");
        }
        
        return value;
    }
    
    public String getHomePageUrlDisplay() {
        String value = null;
        Cobrand cobrand = getCobrand();

        if (cobrand != null) {
            value = cobrand.getDisplayString("homePageUrlDisplay");
        }
        
        return value;
    }

    public String getLearnMoreNotifyFamilyUrl() {
        String value = null;
        Cobrand cobrand = getCobrand();

        if (cobrand != null) {
            value = cobrand.getUrl("learnMoreNotifyFamilyUrl");
        }
        
        return value;
    }
    
    public String getLearnMoreFreeFormEntryUrl() {
        String value = null;
        Cobrand cobrand = getCobrand();

        if (cobrand != null) {
            value = cobrand.getUrl("learnMoreFreeFormEntryUrl");
        }
        
        return value;
    }

    /**
     * Read with getDisplayString, unlike the other learn-more links, which use getUrl.
     */
    public String getLearnMoreDeviceNotificationsUrl() {
        String value = null;
        Cobrand cobrand = getCobrand();

        if (cobrand != null) {
            value = cobrand.getDisplayString("learnMoreDeviceNotificationsUrl");
        }
        
        return value;
    }
    
    public String getCobrandTrademarkLegal() {
        String value = null;
        Cobrand cobrand = getCobrand();

        if (cobrand != null) {
            value = cobrand.getDisplayString("trademarkLegal");
        }
        
        return value;
    }

    public String getIntroDialogTitle() {
        String value = null;
        Cobrand cobrand = getCobrand();

        if (cobrand != null) {
            value = cobrand.getDisplayString("introMessageTitle");
        }
        
        return value;
    }

    public String getIntroDialogBody() {
        String value = null;
        Cobrand cobrand = getCobrand();

        if (cobrand != null) {
            value = cobrand.getDisplayString("introMessageBody");
        }
        
        return value;
    }

    /**
     * A missing cobrand or attribution becomes an empty string before it is passed as the format
     * argument of dialog_notify_family_title.
     */
    public String getNotifyFamilyTitle() {
        String attribution = "";
        Cobrand cobrand = getCobrand();

        if (cobrand != null) {
            attribution = cobrand.getDisplayString("familyCheckinAttribution");
        }
        
        if (attribution == null) {
            attribution = "";
        }
        
        return mContext.getResources().getString(R.string.dialog_notify_family_title, attribution);
    }

    /**
     * The two header getters read fixed string resources and do not depend on the cobrand.
     */
    public String getAuthenticateHeader() {
        String value = mContext.getResources().getString(R.string.header_authenticate);
        return value;
    }

    public String getSignupHeader() {
        String value = mContext.getResources().getString(R.string.header_sign_up);
        return value;
    }

    /**
     * Uses the household's upsell look and feel; household must be non-null whenever a cobrand is
     * loaded, since it is dereferenced here.
     */
    public String getUpsellPageTitle(Household household) {
        String value = null;
        Cobrand cobrand = getCobrand();

        if (cobrand != null) {
            value = cobrand.getLookAndFeelString(household.getUpsellLookAndFeel(), "upsellPageTitle");
        }
        
        return value;
    }

    /**
     * Uses the household's current look and feel, not the upsell one used by getUpsellPageTitle.
     */
    public String getPremiumStatusLabel(Household household) {
        String value = null;
        Cobrand cobrand = getCobrand();

        if (cobrand != null) {
            value = cobrand.getLookAndFeelString(household.getLookAndFeelString(), "settingsStatusLabel");
        }
        
        return value;
    }

    /**
     * Looked up by product name; household is not read.
     */
    public String getUpsellButtonCaption(Household household, String productName) {
        String value = null;
        Cobrand cobrand = getCobrand();

        if (cobrand != null) {
            value = cobrand.getSubscriptionProductString(productName, "purchaseButton");
        }
        
        return value;
    }

    public String getUpsellURLBase() {
        String URLBase;
        final String cobrandKey = getCobrandId();
        if ("TMOBILE".equals(cobrandKey)) {
            URLBase = "file:///android_asset/mobile-android-mobilelifeplus";
        } else {
            URLBase = "file:///android_asset/mobile-android-cozigold";
        }
        return URLBase;
    }

    public String getMainPageProductName(Household household) {
        String value = null;
        Cobrand cobrand = getCobrand();

        if (cobrand != null) {
            value = cobrand.getLookAndFeelString(household.getLookAndFeelString(), "brandNameShort");
        }
        
        return value;
    }

    /**
     * Always returns a two-element array {text, url}; both entries are null when no cobrand is
     * loaded.
     */
    public String[] getMainPageMarketingLink(int linkNumber) {
        String text = null;
        String url = null;
        Cobrand cobrand = getCobrand();

        if (cobrand != null) {
            text = cobrand.getMarketingLinkString(linkNumber);
            url = cobrand.getMarketingLinkUrl(linkNumber);
        }

        return new String[] {text, url};
    }

    public String getDeclineButtonCaption(Household household) {
        String value = null;
        Cobrand cobrand = getCobrand();

        if (cobrand != null) {
            value = cobrand.getLookAndFeelString(household.getLookAndFeelString(), "declineButton");
        }
        
        return value;
    }

    /**
     * Checks run in this order: no subscription or a status other than "active" gives
     * unsubscribed, then a pending confirmation gives pending, and only then is the cobrand's
     * product text used. For example, "active" with a pending confirmation shows the pending
     * label.
     */
    public String getPremiumStatusText(Subscription currentSubscription) {
        String result;

        if (currentSubscription == null || !"active".equals(currentSubscription.getStatus())) {
            result = mContext.getString(R.string.label_unsubscribed);
        } else if (currentSubscription.getStatusPendingConfirmation()) {
            result = mContext.getString(R.string.label_subscription_pending);
        } else {
            Cobrand cobrand = getCobrand();

            if (cobrand != null) {
                result = cobrand.getSubscriptionProductString(currentSubscription.getProduct(), "settingsStatus");
            } else {
                result = mContext.getString(R.string.label_subscribed);
            }
        }

        return result;
    }

    /**
     * The bundled label is only a default; with a cobrand loaded, its value replaces it even when
     * that value is null.
     */
    public String getProductNameShort(String productName) {

        String productNameShort = mContext.getString(R.string.label_cozi_gold);
        Cobrand cobrand = getCobrand();

        if (cobrand != null) {
            productNameShort = cobrand.getSubscriptionProductString(productName, "brandNameShort");
        }

        return productNameShort;
    }

    public String getProductNameLong(String productName) {

        String productNameLong = mContext.getString(R.string.label_cozi_gold);
        Cobrand cobrand = getCobrand();

        if (cobrand != null) {
            productNameLong = cobrand.getSubscriptionProductString(productName, "brandNameLong");
        }

        return productNameLong;
    }

    /**
     * Formats the short product name, as chosen by getProductNameShort, into the ticker string
     * resource.
     */
    public String getNotificationTickerText(String productName) {
        String productNameShort = getProductNameShort(productName);
        return mContext.getString(R.string.notif_subscription_ticker, productNameShort);
    }

    /**
     * Asks the cobrand for the "interstitial" ad site id for the given screen size; null with no
     * cobrand.
     */
    public String getInterstitialSiteId(boolean isLargeScreen) {
        String adSiteId = null;
        Cobrand cobrand = getCobrand();

        if (cobrand != null) {
            adSiteId = cobrand.getAdSiteId(isLargeScreen, "interstitial");
        }

        return adSiteId;
    }

    /**
     * Defaults to an empty string rather than null when no cobrand is loaded; with one, the upsell
     * look and feel of household selects the value.
     */
    public String getBrandNameLong(Household household) {
        String value = "";
        Cobrand cobrand = getCobrand();

        if (cobrand != null) {
            value = cobrand.getLookAndFeelString(household.getUpsellLookAndFeel(), "brandNameLong");
        }

        return value;
    }

    public String getBrandNameShort(Household household) {
        String value = "";
        Cobrand cobrand = getCobrand();

        if (cobrand != null) {
            value = cobrand.getLookAndFeelString(household.getUpsellLookAndFeel(), "brandNameShort");
        }

        return value;
    }

    /**
     * Returns the cobrand's "appNameShort" display string, or null when no cobrand is loaded.
     */
    public String getAppNameShort() {
        String appNameShort = null;
        Cobrand cobrand = getCobrand();

        if (cobrand != null) {
            appNameShort = cobrand.getDisplayString("appNameShort");
        }

        return appNameShort;
    }

}
