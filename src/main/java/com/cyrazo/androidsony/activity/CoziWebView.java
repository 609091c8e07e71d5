/*
 * In-app browser screen, opened through showWebView with a URL and title as intent extras.
 * onCreate reads an advertising area extra, builds a toolbar whose buttons subclasses can caption,
 * show or wire through overridable hooks, then loads the URL. Toolbar buttons start disabled, and
 * the web view client enables the visible ones once a page finishes. Only a fixed set of site
 * addresses loads inside the view, and any other link goes out to an external app. Back walks the
 * web history before leaving, and the options menu offers refresh and home.
 */
package com.cyrazo.androidsony.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.cyrazo.androidsony.CoziAndroid;
import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.cache.ResourceState;
import com.cyrazo.androidsony.data.CobrandProvider;
import com.cyrazo.androidsony.data.HouseholdProvider;
import com.cyrazo.androidsony.model.Household;

import java.util.Map;

public class CoziWebView extends CoziBaseActivity {
	
	/**
	 * Intent extra keys read by setupData; showWebView writes them.
	 */
	public static final String KEY_URL = "url";
	public static final String KEY_TITLE = "title";
	public static final String KEY_CUSTOM_WEB_VIEW = "custom_web_view";
	
	public static final String EXTRA_ADVERTISING_PRODUCT_AREA = "advertising_site_id";
	
	/**
	 * Menu item ids, starting at Menu.FIRST, matched in onMenuItemSelected.
	 */
	protected static final int REFRESH_ITEM_ID = Menu.FIRST;
	protected static final int HOME_ITEM_ID = REFRESH_ITEM_ID + 1;
	
	protected int menuRefreshId = R.string.menu_refresh;
	protected int menuHomeId = R.string.menu_home;
	
	private WebView mWebView;
	private String mAdvertisingProductArea = null;
	
	private class CoziWebViewClient extends WebViewClient {
				
		/**
		 * Stays false for the first page, whose title comes from the extra; set once an in-app
		 * link loads, so later pages show their own title.
		 */
		private boolean mLoadTitle = false;
		
    	@Override
    	public void onPageFinished(WebView view, String url) {
    		// Enables only the buttons that setupViews showed and disabled; hidden ones stay
    		// disabled.
    		ViewGroup toolbarWrapper = mPageLayout.getToolbarWrapper();
    		for(int ii = 0; ii < toolbarWrapper.getChildCount(); ii++) {
    			Button button = (Button) toolbarWrapper.getChildAt(ii);
    			if(isButtonVisible(ii)) {
    				button.setEnabled(true);
    			}
    		}
    		setReloading(false);
    		
    		if(mLoadTitle) {
    			mPageLayout.setTitle(view.getTitle());
    		}    		
    	}
    	
    	@Override 
    	public boolean shouldOverrideUrlLoading(WebView view, String url) {
    		
    		// Lowercases the URL so the prefix and equality checks ignore case; the original URL
    		// is still the one loaded.
    		String urlLower = url.toLowerCase();
    		
    		// Only these site pages are loaded in this view, with the reloading indicator shown
    		// until onPageFinished.
    		if(urlLower.startsWith("http://www.vendor.example/mobile-android") || 
				urlLower.equals("http://www.vendor.example/privacy-policy.htm") || 
				urlLower.equals("http://www.vendor.example/terms-of-use.htm") ||
				urlLower.startsWith("http://www.vendor.example/help-mobile")) {
    			
    			setReloading(true);
        		view.loadUrl(url);
        		
        		mLoadTitle = true;
    		} else {
    		    // Any other link is handed to the system; if no app handles it, the exception is
    		    // caught and the current page stays.
    		    Intent i = new Intent(Intent.ACTION_VIEW);
    	    	i.setData(Uri.parse(url));
    	    	try {
    	    		startActivity(i);
    	    	} catch (ActivityNotFoundException e) {
    	    		// no installed app handles this link; stay on the current page
    	    	}
			}
    		
			// Returns true in both branches, so the web view itself never navigates; this client
			// does the loading.
			return true;
    	}
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	
    	boolean handled = false;
    	
        // Back goes to the previous web page while there is history, and only then to the normal
        // key handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
        	mWebView.goBack();
        	handled = true;
        } else {
        	handled = super.onKeyDown(keyCode, event);
        }
    	
    	return handled;
    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	
    	super.onCreateOptionsMenu(menu);
    	
    	menu.add(0, REFRESH_ITEM_ID, 0, menuRefreshId);
    	menu.add(0, HOME_ITEM_ID, 0, menuHomeId);
    	
    	return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
    	
    	boolean handled = true;
    	
        switch (item.getItemId()) {
            case REFRESH_ITEM_ID:
            	mWebView.reload();
				break;
            case HOME_ITEM_ID:    
            	// Starts the app's main activity from the application context.
            	startActivity(new Intent(getApplication(), CoziAndroid.class));
				break;
            default:
            	handled = super.onMenuItemSelected(featureId, item);
        }
        
        return handled;
    }

	public static void showWebView(Context context, String urlText, String titleText) {
		showWebView(context, urlText, titleText, null, null);
	}

	/**
	 * Appends a query flag chosen by household tier, checked in order. For example, a Gold
	 * household turns "…/help" into "…/help?laf=1", and MlfoPlus is tested first, so it wins over
	 * Gold. With no household the URL is unchanged.
	 */
	public static void showWebView(Context context, String urlText, String titleText, Map<String, String> extras, Class<? extends CoziWebView> customWebView) {
		Household household = HouseholdProvider.getInstance(context).getHousehold();
		
		if(household != null) {
			if(household.isMlfoPlus()) {
				urlText += "?laf=2";
			} else if(household.isCoziGold()) {
				urlText += "?laf=1";
			} else {
				urlText += "?laf=0";
			}
		}
		
		// With no custom class given, this base class is the one started.
		Class<? extends CoziWebView> webViewClass = customWebView == null ? CoziWebView.class : customWebView;
		
		Intent intent = new Intent(context, webViewClass);
        intent.putExtra(KEY_URL, urlText);
		intent.putExtra(KEY_TITLE, titleText);
		
		// Extra string pairs are copied as intent extras, so subclasses can read them, for example
		// EXTRA_ADVERTISING_PRODUCT_AREA.
		if (extras != null) {
			for(Map.Entry<String, String> e : extras.entrySet()) {
				intent.putExtra(e.getKey(), e.getValue());
			}
		}
		
		// NO_HISTORY removes this screen from the back stack once the user leaves it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		context.startActivity(intent);
	}
    
    @Override
    protected void verifyAuthentication() {
    	// no authentication check on this page
    }
   
	@Override
	protected void showGoldWelcome() {
		// the gold welcome is not shown on this page
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Reads the advertising area before views are built; it stays null if the caller passed no
		// such extra.
		mAdvertisingProductArea = getIntent().getExtras().getString(EXTRA_ADVERTISING_PRODUCT_AREA);
		
		setupViews();
		setupData(savedInstanceState);
	}

	@Override
	public String getAdvertisingProductArea() {
		return mAdvertisingProductArea;
	}
	
	@Override
	protected boolean useSponsorshipBar() {
		return true;
	}
    
    private void setupViews() {
    	
    	// Subclasses choose the toolbar through getToolbarLayoutId and configure each button by
    	// its child index.
    	int toolbarLayout = getToolbarLayoutId();
    	
    	CobrandProvider cobrandProvider = CobrandProvider.getInstance(this);
		Household household = HouseholdProvider.getInstance(this).getHousehold();
		
		setContentView(R.layout.webview, R.layout.webview_content, toolbarLayout);
		
    	ViewGroup toolbarWrapper = mPageLayout.getToolbarWrapper();
        // Every toolbar child is cast to Button, so the toolbar layout must hold only buttons.
        for(int ii = 0; ii < toolbarWrapper.getChildCount(); ii++) {
        	Button button = (Button) toolbarWrapper.getChildAt(ii);
        	if(isButtonVisible(ii)) {
        		String buttonCaption = getButtonCaption(ii, getResources(), cobrandProvider, household);
        		if(buttonCaption != null) {
        			button.setText(buttonCaption);
        		}
        		
        		if(getButtonOnClickListener(ii) != null) {
        			button.setOnClickListener(getButtonOnClickListener(ii));
        		}
        		button.setVisibility(View.VISIBLE);
        	} else {
        		button.setVisibility(View.GONE);
        	}
        	// Disables every button until the first page finishes loading.
        	button.setEnabled(false);
        }
        
        mWebView = (WebView) findViewById(R.id.webview);
    	// The custom client keeps in-site navigation inside this view and opens outside links
    	// externally.
    	mWebView.setWebViewClient(new CoziWebViewClient());
    	
    	setupTitleBar();
	}
    
	public void buttonDone(View v) {
		setResult(RESULT_OK);
		finish();
	}
    
    public void buttonCancel(View v) {
		// does nothing...
    }
    
    private void setupData(Bundle savedInstanceState) {
    	Bundle extras = getIntent().getExtras();
    	
    	// Without extras no page loads and the title stays unset.
    	if(extras != null) {
	    	mPageLayout.setTitle(extras.getString(KEY_TITLE));
	    	mWebView.loadUrl(extras.getString(KEY_URL));
	        setReloading(true);
    	}
    }

	@Override
	public ResourceState.CoziDataType[] getDataTypes() {
		// Returns no data types, and the update and error hooks below are empty, since this screen
		// shows no cached data.
		return null;
	}

	@Override
	public void dataUpdated() {
	}

	@Override
	public void checkForErrors() {
	}
	
	@Override
	protected void updateErrorDialogDismissed() {
	}
	
	@Override
	public boolean isEditActivity() {
		return false;
	}
	
	
	//
	// Each subclass may define a different window type depending on 
	// what elements they would like to show.  Here we just pass in 
	// the default WebView layout xml elements.
	//
	// Each element in the toolbar is supported.  The 
	// subclass must define the getButtonCaption if they would 
	// like to override the default captions.
	//
	protected int getToolbarLayoutId() {
		// The default toolbar has a done button whose presses go to buttonDone.
		return R.layout.done_toolbar;
	}
	
	@Override
	protected int[] getButtonsToCobrand() {
		// Lists the done button's id for cobranding.
		return new int[] { R.id.confirm };
	}
	
	protected String getButtonCaption(int buttonIndex, Resources resources, CobrandProvider cobrandProvider, Household household) {
		// Null keeps the caption from the layout.
		return null;
	}
	
	protected boolean isButtonVisible(int buttonIndex) {
		// Shows every button by default; setupViews hides the ones where this returns false.
		return true;
	}
	
	protected View.OnClickListener getButtonOnClickListener(int buttonIndex) {
		// Null keeps whatever click handling the layout sets.
		return null;
	}

}
