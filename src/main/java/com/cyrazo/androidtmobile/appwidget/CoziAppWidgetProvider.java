/*
 * Base for the app's home-screen widget providers: a concrete subclass builds each instance's
 * RemoteViews in updateAppWidget and answers the logo, type and size hooks, while this class
 * supplies shared cobranding helpers, a sign-in/sign-up fallback view and lifecycle handling.
 * onReceive turns any intent whose action is listed in mUpdateActions into an onUpdate call, which
 * redraws every instance of the concrete provider class. Enable and delete events go to analytics
 * tagged with the subclass's type and size strings, and onDisabled cancels a held alarm intent.
 */
package com.cyrazo.androidtmobile.appwidget;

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

import com.cyrazo.androidtmobile.CoziAndroid;
import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.activity.SignUp;
import com.cyrazo.androidtmobile.data.AccountFacade;
import com.cyrazo.androidtmobile.data.CobrandProvider;
import com.cyrazo.androidtmobile.util.AnalyticsUtils;
import com.cyrazo.androidtmobile.util.LogUtils;
import com.cyrazo.androidtmobile.util.StringUtils;

import java.io.File;
import java.util.LinkedList;

abstract public class CoziAppWidgetProvider extends AppWidgetProvider {

    private static final String TAG = "CoziAppWidgetProvider";
    /**
     * Alarm PendingIntent that onDisabled cancels and clears when it is non-null.
     */
    private android.app.PendingIntent nextUpdate;
    
    /**
     * Intent extra key that carries the app widget id to activities launched from a widget.
     */
    public static final String EXTRA_WIDGET_ID = "ExtraWidgetId"; 
    
    /**
     * The two logo flags choose between large and small artwork in cobrandLogos; the type and size
     * strings become the analytics parameters in trackEvent.
     */
    protected abstract boolean useLargeCobrandLogo();
    
    protected abstract boolean useLargeCoziLogo();
    
    protected abstract String getTypeString();
    
    protected abstract String getSizeString();
    
    /**
     * Builds and pushes the RemoteViews for one widget instance; onUpdate calls it once per bound
     * id.
     */
    protected abstract void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId);
    
    /**
     * Intent actions that onReceive treats as a request to redraw all instances; this class adds
     * no entries, so it matches nothing unless a subclass fills it.
     */
    protected LinkedList<String> mUpdateActions = new LinkedList<String>();
    
    /**
     * Shows a partner logo next to the Cozi logo when the cobrand has one. Preloaded cobrands use
     * a packaged drawable; other cobrands that are not "COZI" load a bitmap file from app-private
     * storage, and an empty file name or a missing file changes nothing. Whenever a partner logo
     * is shown, the divider is made visible, and the Cozi logo switches to its small drawable
     * unless the large one was requested.
     */
    protected void cobrandLogos(Context context, CobrandProvider cp, RemoteViews view, boolean isLargeCozi, 
            boolean isLargeCobrand) {

        if (cp.isPreload()){
            if (!isLargeCozi){
                view.setImageViewResource(R.id.logo, R.drawable.widget_cozi_logo_small);
            }
            view.setImageViewResource(R.id.logo_cobrand, cp.getCobrandWidgetLogoResource(isLargeCobrand));
            view.setViewVisibility(R.id.logo_cobrand, View.VISIBLE);
            view.setViewVisibility(R.id.divider, View.VISIBLE);
        } else if (!"COZI".equals(cp.getCobrandId())) {
            
     	    // Display metrics let the file bitmap be scaled for the screen density rather than
     	    // drawn at the default density.
     	    DisplayMetrics metrics = new DisplayMetrics();
    	    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    	    wm.getDefaultDisplay().getMetrics(metrics);
            String logoFileName = cp.getCobrandWidgetLogoSmallFileName();
            
            // The large file name replaces the small one only when the large cobrand logo is
            // requested.
            if (isLargeCobrand){
                logoFileName = cp.getCobrandWidgetLogoLargeFileName();
            }

            if (!StringUtils.isNullOrEmpty(logoFileName)) {
                File file = context.getFileStreamPath(logoFileName);

                if (file != null && file.exists()) {
                    String filepath = file.getAbsolutePath();

                    BitmapDrawable drawable = new BitmapDrawable(context.getResources(), filepath);
                    drawable.setTargetDensity(metrics);
                    view.setImageViewBitmap(R.id.logo_cobrand, drawable.getBitmap());
                    if (!isLargeCozi){
                        view.setImageViewResource(R.id.logo, R.drawable.widget_cozi_logo_small);
                    }
                    view.setViewVisibility(R.id.logo_cobrand, View.VISIBLE);
                    view.setViewVisibility(R.id.divider, View.VISIBLE);
                }
            }
        }
        
        // The background goes through a reflective setter and only above API level 7; on older
        // levels the layout's own background stays.
        if (Build.VERSION.SDK_INT > 7) {
            view.setInt(R.id.widget_container, "setBackgroundResource", cp.getWidgetBackgroundResource());
        }
    }
    
    /**
     * Returns the view for a widget that cannot show data. When hasSignedIn is true it uses the
     * sign-in layout, otherwise the sign-up layout; in both, one button opens CoziAndroid and the
     * other opens SignUp. The size checks then adjust logo, text and visibility, and because every
     * is... method returns false here, only a subclass that overrides one gets these variants.
     */
    protected RemoteViews cobrandSignIn(Context context, CobrandProvider cp) {
        
        RemoteViews views;
        AccountFacade af = new AccountFacade();
        
        if (af.hasSignedIn(context)){
            
            views = new RemoteViews(context.getPackageName(),R.layout.widget_signin);
            // Both PendingIntents use request code 0, but they target different activity classes,
            // so they stay separate intents.
            views.setOnClickPendingIntent(R.id.button_sign_in, PendingIntent.getActivity(context,
                    0, new Intent(context, CoziAndroid.class), 0));
            views.setOnClickPendingIntent(R.id.button_sign_up1, PendingIntent.getActivity(context,
                    0, new Intent(context, SignUp.class), 0));
            views.setImageViewResource(R.id.logo_signin, cp.getWidgetSigninLogoLargeResource());
            views.setImageViewResource(R.id.button_sign_in, cp.getWidgetSigninButtonResource());
            views.setTextColor(R.id.sign_in_text, cp.getWidgetTextColor());

            	
            // Only the first matching size applies; a 4x2 widget replaces the large logo set above
            // with the skinny one.
            if (is4x2()) {
                views.setImageViewResource(R.id.logo_signin, cp.getWidgetSigninLogoSkinnyResource());
            } else if (is2x3()) {
                views.setViewVisibility(R.id.need_acct_short, View.VISIBLE);
                views.setViewVisibility(R.id.need_acct, View.GONE);
            } else if (is3x3()){
                views.setTextViewText(R.id.need_acct,
                        context.getString(R.string.label_no_account_widget_1_medium));
            }
            
        } else {
            views = new RemoteViews(context.getPackageName(),R.layout.widget_signup);
            views.setOnClickPendingIntent(R.id.button_sign_up, PendingIntent.getActivity(context,
                    0, new Intent(context, SignUp.class), 0));
            views.setOnClickPendingIntent(R.id.button_sign_in_1, PendingIntent.getActivity(context,
                    0, new Intent(context, CoziAndroid.class), 0));
            views.setTextColor(R.id.get_organized, cp.getWidgetHeaderTextColor());
            views.setTextColor(R.id.get_started, cp.getWidgetTextColor());
            views.setImageViewResource(R.id.logo_signin, cp.getWidgetSigninLogoLargeResource());
            views.setImageViewResource(R.id.button_sign_up, cp.getWidgetSignupButtonResource());

            if (is4x4()){
                views.setTextViewText(R.id.get_started, context.getString(R.string.widget_get_started));
            } else if (is4x2()) {
                views.setImageViewResource(R.id.logo_signin, cp.getWidgetSigninLogoSkinnyResource());
                views.setViewVisibility(R.id.get_organized, View.GONE);
            } else if (is2x3()) {
                views.setViewVisibility(R.id.already_have_short, View.VISIBLE);
                views.setViewVisibility(R.id.already_have, View.GONE);
            }
            
        }
        
        // Background, container and rule colours are applied after the layout-specific changes,
        // again only above API level 7.
        if (Build.VERSION.SDK_INT > 7) {
            views.setInt(R.id.widget_content, "setBackgroundResource", cp.getWidgetSigninBackgroundResource());
            views.setInt(R.id.widget_container, "setBackgroundResource", cp.getWidgetBackgroundResource());
            views.setInt(R.id.rule, "setBackgroundColor", cp.getTodayTextColor());
        }
        
        return views;
    }
    
    /**
     * Swaps in the gray create icon, and optionally the gray settings icon, for cobrands that ask
     * for them; otherwise the layout's icons stay.
     */
    protected void cobrandIcons(CobrandProvider cp, RemoteViews view, boolean includeSettingsIcon) {
        if (cp.useGrayNavIcons()) {
            view.setImageViewResource(R.id.create, R.drawable.add_icon_gray);
            
            if (includeSettingsIcon){
                view.setImageViewResource(R.id.settings, R.drawable.nav_settings_gray);
            }
        }
    }
    
    /**
     * Like cobrandIcons, but touches only the create icon.
     */
    protected void cobrandButton(CobrandProvider cp, RemoteViews view, boolean isWide) {
        if (cp.useGrayNavIcons()) {
            view.setImageViewResource(R.id.create, R.drawable.add_icon_gray);
        }
    }
    
    
    /**
     * Paints the given view with the cobrand's header colour for any cobrand other than "COZI",
     * and only above API level 7.
     */
    protected void doCobrand(Context context, CobrandProvider cp, RemoteViews view, int viewId){
        if (!"COZI".equals(cp.getCobrandId())) {
            if (Build.VERSION.SDK_INT > 7) {
                view.setInt(viewId, "setBackgroundColor", cp.getAppWidgetHeaderColor());
            }
        }
    }
    
    
    /**
     * Compares the incoming action with each entry of mUpdateActions, and a match redraws every
     * instance of this provider class. A null action matches nothing. The intent then still goes
     * to the superclass, so the standard widget broadcasts keep reaching onUpdate, onEnabled,
     * onDisabled and onDeleted.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    	
        boolean matchedString = false;
        
        for(String action : mUpdateActions) {
            if (action.equals(intent.getAction())) {
                matchedString = true;
                break;
            }
        }
        
        if (matchedString) {
            AppWidgetManager awm = AppWidgetManager.getInstance(context);
            int[] ids = awm.getAppWidgetIds(new ComponentName(context, this.getClass()));
            onUpdate(context, awm, ids);
        }
        
        super.onReceive(context, intent);
    }    
    
	/**
	 * Ignores the passed id array and asks the manager for every id bound to the runtime class, so
	 * each call redraws all instances, including the calls made from onReceive.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
	    int[] widgetIds = appWidgetManager.getAppWidgetIds(
	            new ComponentName(context, getClass()));
	    for (int ii = 0; ii < widgetIds.length; ii++) {
	        updateAppWidget(context, appWidgetManager, widgetIds[ii]);
	    }
	}
	
    /**
     * Starts the tracker, sends one event with Type and Size parameters taken from the subclass
     * hooks, then stops the tracker.
     */
    protected void trackEvent(Context context, String eventName) {
        AnalyticsUtils.startTracker(context);
        AnalyticsUtils
                .trackEvent(context, eventName, new String[] { "Type", "Size" }, new String[] {
                        getTypeString(), getSizeString() });
        AnalyticsUtils.stopTracker();
    }
 
    /**
     * Size predicates used by cobrandSignIn; all of them return false here, and a subclass
     * overrides the one that matches its layout.
     */
    protected boolean is4x4() {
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
    
    /**
     * Runs when the first instance of this provider is placed and records a "Widget On" event.
     */
    @Override
    public void onEnabled(Context context) {
        LogUtils.d(context, TAG, "onEnabled");
        trackEvent(context, "Widget On");
        super.onEnabled(context);
    }
    
    /**
     * Runs when the last instance is removed. It cancels the stored alarm intent, if there is one,
     * and clears the reference so a repeated call does nothing.
     */
    @Override
    public void onDisabled(Context context) {
        LogUtils.d(context, TAG, "onDisabled");

        if (nextUpdate != null) {
            AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarms.cancel(nextUpdate);
            nextUpdate = null;
        }
        
        super.onDisabled(context);
    }
    
    /**
     * Records one "Widget Delete" event per deletion broadcast, however many ids it carries.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        trackEvent(context, "Widget Delete");
        super.onDeleted(context, appWidgetIds);
    }
}
