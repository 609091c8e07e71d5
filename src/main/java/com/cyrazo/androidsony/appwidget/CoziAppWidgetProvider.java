package com.cyrazo.androidsony.appwidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.cyrazo.androidsony.CoziAndroid;
import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.activity.SignUp;
import com.cyrazo.androidsony.data.AccountFacade;
import com.cyrazo.androidsony.data.CobrandProvider;
import com.cyrazo.androidsony.util.AnalyticsUtils;
import com.cyrazo.androidsony.util.LogUtils;
import com.cyrazo.androidsony.util.StringUtils;

import java.io.File;
import java.util.LinkedList;

/*
 * Base class for the app widget providers. The class abstracts the notion of creating a cobranded widget.
 * Subclasses should be autonomous and define themselves.
 * <br/>
 * Widgets are querying the cache for information. The content for the widget will not be available until the user has synced, so any
 * content presented in the widget should also be available by using the sign-in button to get the user into the application
 */
public abstract class CoziAppWidgetProvider extends AppWidgetProvider {

        /**
         * Tag passed to LogUtils for this class's debug lines.
         */
        private static final String TAG = "CoziAppWidgetProvider";

        /**
         * Extra key for the widget id. ListAppWidgetProvider writes the same key as the literal
         * "ExtraWidgetId", so both must stay equal.
         */
        public static final String EXTRA_WIDGET_ID = "ExtraWidgetId";

        /**
         * Actions that onReceive treats as a request to refresh every instance of this provider.
         * Subclasses fill it. While it is empty, only the platform broadcasts handled by the
         * superclass do anything.
         */
        protected LinkedList<String> mUpdateActions = new LinkedList<String>();

        private PendingIntent nextUpdate;

        /**
         * Update the widget to display a certain cobranded logo in either position
         *
         * @param cp
         * @param view
         * @param isLargeCozi  determines the size of the cozi string placeholder so the cobrand logo fits
         * @param isLargeCobrand indicates if the cobrand is the large variant
         */
        protected void cobrandLogos(Context context, CobrandProvider cp, RemoteViews view, boolean isLargeCozi,
                                    boolean isLargeCobrand) {
                // Preloaded cobrands use packaged drawables. Other non-COZI brands load the logo
                // from a file in the app's private files directory. The plain COZI brand gets no
                // cobrand logo, only the background below.
                if (cp.isPreload()) {
                        // When the Cozi logo is not the large variant, it is swapped for the small
                        // one so the cobrand logo fits beside it.
                        if (!isLargeCozi) {
                                view.setImageViewResource(R.id.logo, R.drawable.widget_cozi_logo_small);
                        }
                        view.setImageViewResource(R.id.logo_cobrand, cp.getCobrandWidgetLogoResource(isLargeCobrand));
                        view.setViewVisibility(R.id.logo_cobrand, View.VISIBLE);
                        view.setViewVisibility(R.id.divider, View.VISIBLE);
                } else if (!"COZI".equals(cp.getCobrandId())) {
                        // The default display's metrics set the target density, so the bitmap
                        // decoded from the file is scaled for this screen.
                        DisplayMetrics dm = new DisplayMetrics();
                        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                        wm.getDefaultDisplay().getMetrics(dm);
                        // The small file name is the default; the large one replaces it only when
                        // the large cobrand variant is asked for.
                        String logoFileName = cp.getCobrandWidgetLogoSmallFileName();
                        if (isLargeCobrand) {
                                logoFileName = cp.getCobrandWidgetLogoLargeFileName();
                        }
                        // A null or empty name, or a file that does not exist, leaves the logo,
                        // cobrand logo and divider as the layout defines them, with no error.
                        if (!StringUtils.isNullOrEmpty(logoFileName)) {
                                File logoFile = context.getFileStreamPath(logoFileName);
                                if (logoFile != null && logoFile.exists()) {
                                        String filepath = logoFile.getAbsolutePath();
                                        BitmapDrawable bd = new BitmapDrawable(context.getResources(), filepath);
                                        bd.setTargetDensity(dm);
                                        view.setImageViewBitmap(R.id.logo_cobrand, bd.getBitmap());
                                        if (!isLargeCozi) {
                                                view.setImageViewResource(R.id.logo, R.drawable.widget_cozi_logo_small);
                                        }
                                        view.setViewVisibility(R.id.logo_cobrand, View.VISIBLE);
                                        view.setViewVisibility(R.id.divider, View.VISIBLE);
                                }
                        }
                }

                // The background resource is set through RemoteViews only on API level 8 and
                // above, for every brand including COZI. Older platforms keep the layout's own
                // background.
                if (Build.VERSION.SDK_INT > 7) {
                        view.setInt(R.id.widget_container, "setBackgroundResource", cp.getWidgetBackgroundResource());
                }
        }

        /**
         * Return whether or not the Cozi logo should be large
          */
        protected abstract boolean useLargeCoziLogo();

        /**
         * Return whether or not the cobrand logo should be large
          */
        protected abstract boolean useLargeCobrandLogo();

        /**
         * Configure the sign in / sign up form
         *
         * @param context
         * @param cp
         */
        protected RemoteViews cobrandSignIn(Context context, CobrandProvider cp) {
                // Users who have signed in before get the sign-in form; everyone else gets the
                // sign-up form.
                AccountFacade af = new AccountFacade();
                RemoteViews screenView;
                if (af.hasSignedIn(context)) {
                        screenView = new RemoteViews(context.getPackageName(), R.layout.widget_signin);
                        // Both PendingIntents use request code 0 and no flags. They stay distinct
                        // because their component classes differ.
                        screenView.setOnClickPendingIntent(R.id.button_sign_in,
                                        PendingIntent.getActivity(context, 0, new Intent(context, CoziAndroid.class), 0));
                        screenView.setOnClickPendingIntent(R.id.button_sign_up1,
                                        PendingIntent.getActivity(context, 0, new Intent(context, SignUp.class), 0));

                        // cobrand colors for the text
                        screenView.setImageViewResource(R.id.logo_signin, cp.getWidgetSigninLogoLargeResource());
                        screenView.setImageViewResource(R.id.button_sign_in, cp.getWidgetSigninButtonResource());
                        screenView.setTextColor(R.id.sign_in_text, cp.getWidgetTextColor());

                        // The size checks are exclusive and the first true one wins. With the
                        // default overrides, all return false and the form keeps its base look.
                        if (is4x2()) {
                                // This replaces the large logo set a few lines above, so the
                                // large-logo call must come first.
                                screenView.setImageViewResource(R.id.logo_signin, cp.getWidgetSigninLogoSkinnyResource());
                        } else if (is2x3()) {
                                screenView.setViewVisibility(R.id.need_acct_short, View.VISIBLE);
                                screenView.setViewVisibility(R.id.need_acct, View.GONE);
                        } else if (is3x3()) {
                                screenView.setTextViewText(R.id.need_acct, context.getString(R.string.label_no_account_widget_1_medium));
                        }
                } else {
                        screenView = new RemoteViews(context.getPackageName(), R.layout.widget_signup);
                        screenView.setOnClickPendingIntent(R.id.button_sign_up,
                                        PendingIntent.getActivity(context, 0, new Intent(context, SignUp.class), 0));
                        screenView.setOnClickPendingIntent(R.id.button_sign_in_1,
                                        PendingIntent.getActivity(context, 0, new Intent(context, CoziAndroid.class), 0));

                        // cobrand where needed
                        screenView.setTextColor(R.id.get_organized, cp.getWidgetHeaderTextColor());
                        screenView.setTextColor(R.id.get_started, cp.getWidgetTextColor());
                        screenView.setImageViewResource(R.id.logo_signin, cp.getWidgetSigninLogoLargeResource());
                        screenView.setImageViewResource(R.id.button_sign_up, cp.getWidgetSignupButtonResource());

                        if (is4x4()) {
                                screenView.setTextViewText(R.id.get_started, context.getString(R.string.widget_get_started));
                        } else if (is4x2()) {
                                screenView.setImageViewResource(R.id.logo_signin, cp.getWidgetSigninLogoSkinnyResource());
                                screenView.setViewVisibility(R.id.get_organized, View.GONE);
                        } else if (is2x3()) {
                                screenView.setViewVisibility(R.id.already_have_short, View.VISIBLE);
                                screenView.setViewVisibility(R.id.already_have, View.GONE);
                        }
                }

                // Sign-in and sign-up share these background and rule colors on API level 8 and
                // above. Older platforms keep the layout colors.
                if (Build.VERSION.SDK_INT > 7) {
                        screenView.setInt(R.id.widget_content, "setBackgroundResource", cp.getWidgetSigninBackgroundResource());
                        screenView.setInt(R.id.widget_container, "setBackgroundResource", cp.getWidgetBackgroundResource());

                        screenView.setInt(R.id.rule, "setBackgroundColor", cp.getTodayTextColor());
                }

                return screenView;
        }

        /**
         * Only gray-icon cobrands change anything. Pass settings as false for layouts that have no
         * settings icon.
         */
        protected void cobrandIcons(CobrandProvider cp, RemoteViews screenView, boolean settings) {
                if (cp.useGrayNavIcons()) {
                        screenView.setImageViewResource(R.id.create, R.drawable.add_icon_gray);
                        if (settings) {
                                screenView.setImageViewResource(R.id.settings, R.drawable.nav_settings_gray);
                        }
                }

        }

        /**
         * Only the create icon is recolored, and only for gray-icon cobrands.
         */
        protected void cobrandButton(CobrandProvider cp, RemoteViews view, boolean hasIcon) {
                if (cp.useGrayNavIcons()) {
                        view.setImageViewResource(R.id.create, R.drawable.add_icon_gray);
                }
        }

        /**
         * Paint the background of the given element with the cobrand header color, unless this is the plain Cozi brand.
         *
         * @param cp
         * @param view
         */
        protected void doCobrand(Context context, CobrandProvider cp, RemoteViews view, int elementId) {
                // The plain COZI brand keeps the layout's color. Other brands get the header color
                // only on API level 8 and above.
                if (!"COZI".equals(cp.getCobrandId())) {
                        if (Build.VERSION.SDK_INT > 7) {
                                view.setInt(elementId, "setBackgroundColor", cp.getAppWidgetHeaderColor());
                        }
                }
        }

        /**
         * Refresh the widgets when one of the registered update actions is received
         *
         * @param context
         * @param intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
                // The match is exact and case-sensitive. A null action never matches.
                boolean matchedString = false;
                for (String s : mUpdateActions) {
                        if (s.equals(intent.getAction())) {
                                matchedString = true;
                                break;
                        }
                }

                if (matchedString) {
                        // refresh every instance of this widget
                        AppWidgetManager gm = AppWidgetManager.getInstance(context);
                        // getClass() names the concrete subclass, so only instances of this
                        // provider are refreshed.
                        ComponentName cn = new ComponentName(context, getClass());

                        int[] widgetids = gm.getAppWidgetIds(cn);

                        // The refresh runs before super.onReceive, and the superclass still
                        // dispatches the standard widget broadcasts afterwards.
                        this.onUpdate(context, gm, widgetids);
                }
                super.onReceive(context, intent);
        }

        /**
         * In onUpdate we iterate over and update each instance of the widget
         */
        @Override
        public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

                // Get all ids
                ComponentName thisWidget = new ComponentName(context, getClass());
                // The ids passed in are ignored. Every instance of this provider is rebuilt, so an
                // update for one id refreshes them all.
                int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

                // An empty id array updates nothing.
                for (int i = 0; i < allWidgetIds.length; i++) {
                        // Create a view for each widget
                        updateAppWidget(context, appWidgetManager, allWidgetIds[i]);
                }
        }

        /**
         * This is the main method for updating a widget and each subclass should implement it. It updates the layout of the widget with
         * information loaded from Model
         */
        protected abstract void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId);

        /**
         * track different widget usages - including deletions
          */
        protected void trackEvent(Context context, String event) {
                // The tracker is started and stopped around each single event. Type and Size come
                // from the subclass.
                AnalyticsUtils.startTracker(context);
                AnalyticsUtils.trackEvent(context, event, new String[] {"Type", "Size"}, new String[] {getTypeString(),
                                getSizeString()});
                AnalyticsUtils.stopTracker();
        }

        // String value of type
        abstract protected String getTypeString();

        // String value of the size
        abstract protected String getSizeString();

        /**
         * The platform calls this when the first instance of this provider is placed.
         */
        @Override
        public void onEnabled(final Context context) {

                LogUtils.d(context, TAG, "onEnabled");
                trackEvent(context, "Widget On");

                super.onEnabled(context);
        }

        /**
         * The platform calls this when the last instance is removed. A pending alarm held by this
         * object is cancelled and the field cleared, so a second call does nothing.
         */
        @Override
        public void onDisabled(Context context) {
                LogUtils.d(context, TAG, "onDisabled");
                if (nextUpdate != null) {
                        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        mgr.cancel(nextUpdate);
                        nextUpdate = null;
                }
                super.onDisabled(context);
        }

        /**
         * One "Widget Delete" event is tracked per call, even when several ids are deleted
         * together.
         */
        @Override
        public void onDeleted(Context context, int[] appWidgetIds) {
                trackEvent(context, "Widget Delete");
                super.onDeleted(context, appWidgetIds);
        }

        /**
         * Utility method to determine whether or not this widget is a particular size. It is not mandatory to overwrite, but if the
         * subclass wishes to act differently based on the size, the override is necessary
          */
        protected boolean is4x4() {
                // All size checks default to false, so the base class shows no size-specific
                // variants.
                return false;
        }

        protected boolean is4x2() {
                return false;
        }

        protected boolean is2x3() {
                return false;
        }

        protected boolean is3x3() {
                return false;
        }
}
