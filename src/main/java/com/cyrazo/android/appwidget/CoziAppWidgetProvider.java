/*
 * Draws the home-screen widgets of a concrete subclass and reacts to widget lifecycle broadcasts.
 * When a received broadcast's action matches an entry in mUpdateActions, every placed instance of
 * the runtime subclass is redrawn, and the subclass's updateAppWidget builds each one. Subclasses
 * supply the type, size and logo choices. The shared helpers apply cobrand logos, gray icons,
 * backgrounds and a sign-in or sign-up layout to RemoteViews before the subclass pushes them to
 * the host. Enabling and deleting widgets are reported to analytics with the subclass's type and
 * size strings, and disabling cancels the alarm held in nextUpdate if one is set.
 */
package com.cyrazo.android.appwidget;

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

import com.cyrazo.android.CoziAndroid;
import com.cyrazo.android.R;
import com.cyrazo.android.activity.SignUp;
import com.cyrazo.android.data.AccountFacade;
import com.cyrazo.android.data.CobrandProvider;
import com.cyrazo.android.util.AnalyticsUtils;
import com.cyrazo.android.util.LogUtils;
import com.cyrazo.android.util.StringUtils;

import java.io.File;
import java.util.LinkedList;

public abstract class CoziAppWidgetProvider extends AppWidgetProvider
{
    public static final String EXTRA_WIDGET_ID = "ExtraWidgetId";

    private static final String TAG = "CoziAppWidgetProvider";

    /**
     * Intent actions that make onReceive redraw every instance. The list starts empty, so until a
     * subclass adds entries, onReceive only hands broadcasts on to the superclass.
     */
    protected LinkedList<String> mUpdateActions = new LinkedList<String>();
    
    /**
     * Pending alarm that onDisabled cancels and then sets to null, but only when it is non-null.
     */
    private PendingIntent nextUpdate;

    /**
     * Build and push the RemoteViews for a single widget instance.
     */
    protected abstract void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
            int appWidgetId);
    
    /**
     * trackEvent sends this value and getSizeString as the "Type" and "Size" analytics parameters.
     */
    protected abstract String getTypeString();
    protected abstract String getSizeString();
    /**
     * ListAppWidgetProvider passes this and useLargeCobrandLogo to cobrandLogos as useLargeLogo
     * and useLargeHeader.
     */
    protected abstract boolean useLargeCoziLogo();
    protected abstract boolean useLargeCobrandLogo();

    
      
    /**
     * Takes one of two paths. Preloaded cobrands use packaged resources and always show the
     * cobrand logo and divider. Other cobrands, except the "COZI" id, read a logo file from the
     * app's private file storage, and only when that file exists do the cobrand logo and divider
     * become visible. In both paths the main logo switches to the small drawable only when
     * useLargeLogo is false; otherwise R.id.logo keeps what the layout gives it.
     */
    protected void cobrandLogos(Context context,  CobrandProvider cp, RemoteViews views, boolean useLargeLogo, boolean useLargeHeader){
    	
    	if (cp.isPreload()){
    		if (!useLargeLogo){
    			views.setImageViewResource(R.id.logo,R.drawable.widget_cozi_logo_small);
    		}
    		
    		views.setImageViewResource(R.id.logo_cobrand,cp.getCobrandWidgetLogoResource(useLargeHeader));
    		views.setViewVisibility(R.id.logo_cobrand, View.VISIBLE);
    		views.setViewVisibility(R.id.divider, View.VISIBLE);
    	}else{
    		
    		// The "COZI" id has no cobrand logo, so the layout's own logo visibility is left as it
    		// is.
    		if (!"COZI".equals(cp.getCobrandId())) {
    			
    			 
		        // The screen metrics are passed to setTargetDensity below, so the decoded bitmap
		        // is scaled for this display's density.
		        DisplayMetrics metrics = new DisplayMetrics();
		        WindowManager wm = (WindowManager) context
		                .getSystemService(Context.WINDOW_SERVICE);
		        wm.getDefaultDisplay().getMetrics(metrics);
    			
	    		String filename;
	    		filename = cp.getCobrandWidgetLogoSmallFileName();
	    		// The large file name replaces the small one only when the large header is
	    		// requested.
	    		if (useLargeHeader){
	    			filename = cp.getCobrandWidgetLogoLargeFileName();
	    			
	    		}
				
				if (!StringUtils.isNullOrEmpty(filename)) {
					
					File file = context.getFileStreamPath(filename);
					
					// When the file is missing, nothing is changed, so logo_cobrand and divider
					// keep the visibility the layout gives them.
					if (file != null && file.exists()) {
						
						String filepath = file.getAbsolutePath();
						BitmapDrawable logo = new BitmapDrawable(context.getResources(), filepath); 
						logo.setTargetDensity(metrics);
						
						views.setImageViewBitmap(R.id.logo_cobrand, logo.getBitmap());
						
						if (!useLargeLogo){
							views.setImageViewResource(R.id.logo,R.drawable.widget_cozi_logo_small);
						}

						views.setViewVisibility(R.id.logo_cobrand, View.VISIBLE);
						views.setViewVisibility(R.id.divider, View.VISIBLE);
					}	
				}	
    		}		
   		}
       
        // Runs on SDK levels 8 and above only; the background is applied whether or not a cobrand
        // logo was shown.
        if(Build.VERSION.SDK_INT > 7)
        {
    		// Apply the background resource the cobrand wants for the widget.
    		views.setInt(R.id.widget_container, "setBackgroundResource", cp.getWidgetBackgroundResource());
        }    	
    }
    
    /**
     * Picks a layout from AccountFacade.hasSignedIn. If the user has signed in before, it uses
     * widget_signin: the main button opens CoziAndroid and the secondary one opens SignUp.
     * Otherwise it uses widget_signup, with those roles reversed. The size hooks then change logos
     * or text. Both branches assign signinViews, so the result is never null.
     */
    protected RemoteViews cobrandSignIn(Context context, CobrandProvider cp){

    	RemoteViews signinViews = null;
      	
  		// if signed in need sign in otherwise need signup
  		AccountFacade accountFacade = new AccountFacade();
  		
  		if (accountFacade.hasSignedIn(context)) {
					
  			signinViews = new RemoteViews(context.getPackageName(),
  					R.layout.widget_signin);
					
  			Intent intent = new Intent(context, CoziAndroid.class);
  			// Both PendingIntents use request code 0 and flags 0, but they stay separate because
  			// their explicit target classes differ.
  			PendingIntent pending = PendingIntent.getActivity(
  					context, 0, intent, 0);
  			signinViews.setOnClickPendingIntent(R.id.button_sign_in,
  					pending);
					
  			// Update the button to sign up
  			Intent signupIntent = new Intent(context, SignUp.class);
  			PendingIntent signupPendingIntent = PendingIntent
  					.getActivity(context, 0, signupIntent, 0);
  			signinViews.setOnClickPendingIntent(R.id.button_sign_up1,
  					signupPendingIntent);
					
  			signinViews.setImageViewResource(R.id.logo_signin,cp.getWidgetSigninLogoLargeResource());
  			signinViews.setImageViewResource(R.id.button_sign_in,cp.getWidgetSigninButtonResource());
  			signinViews.setTextColor(R.id.sign_in_text, cp.getWidgetTextColor());
  			
  			// This is an else-if chain, so only the first size hook that returns true changes
  			// anything; in this class all of them return false.
  			if(this.is4x2()){
  				signinViews.setImageViewResource(R.id.logo_signin,cp.getWidgetSigninLogoSkinnyResource());
  			}else if(this.is2x3() ){
  				// hide the long text, show the short text
  				signinViews.setViewVisibility(R.id.need_acct_short, View.VISIBLE);
  				signinViews.setViewVisibility(R.id.need_acct,View.GONE);
  			} else if (this.is3x3()) {
  				// use the medium length text on a 3x3
  				signinViews.setTextViewText(R.id.need_acct,
  						context.getString(R.string.label_no_account_widget_1_medium));
  			}
						
  		} else {

  			signinViews = new RemoteViews(context.getPackageName(),
  					R.layout.widget_signup);
			
  			Intent intent = new Intent(context, SignUp.class);
			
  			PendingIntent pending = PendingIntent.getActivity(
  					context, 0, intent, 0);
  			signinViews.setOnClickPendingIntent(R.id.button_sign_up,
  					pending);
			
  			// Update the button to sign in
  			Intent signupIntent = new Intent(context, CoziAndroid.class);
  			PendingIntent signupPendingIntent = PendingIntent
  					.getActivity(context, 0, signupIntent, 0);
  			signinViews.setOnClickPendingIntent(R.id.button_sign_in_1,
  					signupPendingIntent);
  					
  			signinViews.setTextColor(R.id.get_organized, cp.getWidgetHeaderTextColor());
  			signinViews.setTextColor(R.id.get_started, cp.getWidgetTextColor());
  			signinViews.setImageViewResource(R.id.logo_signin,cp.getWidgetSigninLogoLargeResource());
  			signinViews.setImageViewResource(R.id.button_sign_up,cp.getWidgetSignupButtonResource());
  					
  			if(this.is4x4()){
  				signinViews.setTextViewText(R.id.get_started, context.getString(R.string.widget_get_started));
  			}else if(this.is4x2()){
  				signinViews.setImageViewResource(R.id.logo_signin,cp.getWidgetSigninLogoSkinnyResource());
  				// hide the "get organized" text
  				signinViews.setViewVisibility(R.id.get_organized, View.GONE);
  			} else if(this.is2x3()){
  				// hide the long text, show the short text
  				signinViews.setViewVisibility(R.id.already_have_short, View.VISIBLE);
  				signinViews.setViewVisibility(R.id.already_have,View.GONE);
  			}
  		}
  		
      
        // On SDK 8 and above, the content and container backgrounds and the divider rule colour
        // come from the cobrand; the rule uses the cobrand's "today" text colour.
        if(Build.VERSION.SDK_INT > 7)
        {
    		// Apply the background resource the cobrand wants for the widget.
        	signinViews.setInt(R.id.widget_content, "setBackgroundResource", cp.getWidgetSigninBackgroundResource());
        	signinViews.setInt(R.id.widget_container, "setBackgroundResource", cp.getWidgetBackgroundResource());

    		// color the divider bar color
    		signinViews.setInt(R.id.rule, "setBackgroundColor", cp.getTodayTextColor());
        }

  		
    	return signinViews;
    	
    }
    
    /**
     * Changes icons only for cobrands that use gray navigation icons; the settings icon is changed
     * only when the layout has one (hasSettings).
     */
    protected void cobrandIcons(CobrandProvider cp, RemoteViews views, boolean hasSettings){

    	if (cp.useGrayNavIcons()) {
			views.setImageViewResource(R.id.create,
					    R.drawable.add_icon_gray);
			if(hasSettings){
				views.setImageViewResource(R.id.settings,R.drawable.nav_settings_gray);
			}
		}

    }
    
    /**
     * Swaps only the create icon to gray, for cobrands that use gray navigation icons.
     */
    protected void cobrandButton(CobrandProvider cp, RemoteViews views, boolean isiue){

    	if (cp.useGrayNavIcons()) {
			views.setImageViewResource(R.id.create,R.drawable.add_icon_gray);
		}

    }

    
    /**
     * Tints the view with the given id in the cobrand header colour, but only for cobrands other
     * than "COZI" and only on SDK 8 or later; otherwise the layout's colour stays.
     */
    protected void doCobrand(Context context, CobrandProvider cp, RemoteViews views, int id){

    	if (!"COZI".equals(cp.getCobrandId())){
    		if (android.os.Build.VERSION.SDK_INT > 7){
    			views.setInt(id, "setBackgroundColor", cp.getAppWidgetHeaderColor());    		
    		}
    	}
    }

    /**
     * A matching action redraws all instances. super.onReceive runs in every case, so the standard
     * widget broadcasts still reach onUpdate, onEnabled, onDisabled and onDeleted.
     */
    public void onReceive(Context context, Intent intent)
    {
        boolean matchedString = false;
        for (String action : mUpdateActions)
        {
            if (action.equals(intent.getAction()))
            {
                matchedString = true;
                break;
            }
        }

        if (matchedString)
        {
            AppWidgetManager awm = AppWidgetManager.getInstance(context);
            // getClass() gives the runtime subclass, so only that provider's instances are looked
            // up.
            int[] ids = awm.getAppWidgetIds(new ComponentName(context, getClass()));
            onUpdate(context, awm, ids);
        }

        super.onReceive(context, intent);
    }

    /**
     * Ignores appWidgetIds and queries the ids again, so every instance of this provider is
     * redrawn even when the host asked for only one.
     */
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        // Get all ids
        int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, getClass()));
        for (int i = 0; i < ids.length; i++)
        {
            int appWidgetId = ids[i];
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Each event starts the tracker and stops it again, so no tracker stays open between events.
     */
    protected void trackEvent(Context context, String action)
    {
        AnalyticsUtils.startTracker(context);
        AnalyticsUtils.trackEvent(context, action,
                new String[] { "Type", "Size" },
                new String[] { getTypeString(), getSizeString() });
        AnalyticsUtils.stopTracker();
    }

    public void onEnabled(Context context)
    {
        LogUtils.d(context, TAG, "onEnabled");
        trackEvent(context, "Widget On");
        super.onEnabled(context);
    }

    /**
     * Runs when the last instance of this provider is removed.
     */
    public void onDisabled(Context context)
    {
        LogUtils.d(context, TAG, "onDisabled");
        if (nextUpdate != null)
        {
            AlarmManager alarms = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            alarms.cancel(nextUpdate);
            nextUpdate = null;
        }        
        super.onDisabled(context);
    }
    
    public void onDeleted(Context context, int[] appWidgetIds)
    {
        trackEvent(context, "Widget Delete");
        super.onDeleted(context, appWidgetIds);
    }
    
    /**
     * Size hooks default to false. Subclasses override them so that cobrandSignIn changes text and
     * logos for that widget size.
     */
    protected boolean is4x4(){return false;}
    protected boolean is4x2(){return false;}
    protected boolean is2x3(){return false;}
    protected boolean is3x3(){return false;}
   

}
