/*
 * Displays a web page in an activity, with the URL and title read from intent extras that
 * showWebView builds. Subclasses can caption, hide or wire up each toolbar button. Buttons start
 * disabled, and the custom WebViewClient enables the visible ones once a page finishes loading,
 * also turning off the reloading indicator. Links to a fixed set of site pages load inside the
 * view, and any other link is handed to another app. Back walks the web history before leaving the
 * activity, which skips authentication, the gold welcome and data updates.
 */
package com.cyrazo.androidtmobile.activity;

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

import com.cyrazo.androidtmobile.CoziAndroid;
import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.cache.ResourceState;
import com.cyrazo.androidtmobile.data.CobrandProvider;
import com.cyrazo.androidtmobile.data.HouseholdProvider;
import com.cyrazo.androidtmobile.model.Household;

import java.util.Map;

/**
 * CoziWebview class definition
 * 
 * 
 */
public class CoziWebView extends CoziBaseActivity {
    public static final String KEY_CUSTOM_WEB_VIEW = "custom_web_view";
    public static final String KEY_TITLE = "title";
    public static final String KEY_URL = "url";
    /**
     * Extra naming the advertising product area that getAdvertisingProductArea reports.
     */
    public static final String EXTRA_ADVERTISING_PRODUCT_AREA = "advertising_site_id";

    /**
     * Menu item ids for refresh and home, counted from Menu.FIRST.
     */
    protected static final int REFRESH_ITEM_ID = Menu.FIRST;
    protected static final int HOME_ITEM_ID = Menu.FIRST + 1;

    private WebView mWebView;
    /**
     * String resources for the menu labels, read when the options menu is built.
     */
    protected int menuRefreshId = R.string.menu_refresh;
    protected int menuHomeId = R.string.menu_home;
    private String mAdvertisingProductArea = null;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // Back goes to the previous web page while one exists; only with an empty history does the
        // activity's own key handling run.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            mWebView.goBack();
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Add menu options:
        // Refresh
        menu.add(Menu.NONE, REFRESH_ITEM_ID, Menu.NONE, menuRefreshId);

        // Home
        menu.add(Menu.NONE, HOME_ITEM_ID, Menu.NONE, menuHomeId);

        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean ret = false;

        switch (item.getItemId()) {
        case REFRESH_ITEM_ID:
            // Refresh option is a full reload
            ret = true;
            mWebView.reload();
            break;

        case HOME_ITEM_ID:
            // simply return home
            ret = true;
            Intent intent = new Intent(getApplication(), CoziAndroid.class);
            startActivity(intent);
            break;

        default:
            ret = super.onMenuItemSelected(featureId, item);
            break;
        }

        return ret;
    }

    /**
     * Display a URL in a webview activity.
     * 
     * @param context
     *            Context to use to push the WebView activity.
     * @param url
     *            URL to display in the web view.
     * @param title
     *            Title to display in the toolbar title bar.
     */
    public static void showWebView(Context context, String url, String title) {
        showWebView(context, url, title, null, null);
    }

    public static void showWebView(Context context, String url, String title, Map<String, String> extras, Class<? extends CoziWebView> webView) {
        Household household = HouseholdProvider.getInstance(context).getHousehold();
        // Adds a laf query parameter chosen by the household tier: 2 for MlfoPlus, 1 for Gold and
        // 0 otherwise, with nothing added when no household is loaded; for example, "page" becomes
        // "page?laf=1" for a Gold household.
        if (household != null) {
            if (household.isMlfoPlus()) {
                url += "?laf=2";
            } else if (household.isCoziGold()) {
                url += "?laf=1";
            } else {
                url += "?laf=0";
            }
        }
        
        // A caller may pass a subclass to launch, and a null class falls back to this class.
        if (webView == null) {
            webView = CoziWebView.class;
        }
        
        Intent intent = new Intent(context, webView);
        intent.putExtra(KEY_URL, url);
        intent.putExtra(KEY_TITLE, title);
        
        if (extras != null) {
            for (Map.Entry<String, String> e : extras.entrySet()) {
                intent.putExtra(e.getKey(), e.getValue());
            }
        }
        
        // With this flag the web view leaves the back stack once the user moves away from it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        context.startActivity(intent);
    }

    @Override
    protected void verifyAuthentication() {
        // Don't check authentication for WebViews
    }

    @Override
    protected void showGoldWelcome() {
        // Don't show Gold Welcome for WebViews
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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

    /**
     * Set up our activity views and basic attributes.
     */
    private void setupViews() {
        int toolbar = getToolbarLayoutId();
        CobrandProvider co = CobrandProvider.getInstance(this);
        Household h = HouseholdProvider.getInstance(this).getHousehold();

        setContentView(R.layout.webview, R.layout.webview_content, toolbar);

        // Configure toolbar buttons; they stay disabled until the page loads.
        ViewGroup buttonBar = mPageLayout.getToolbarWrapper();
        // Each toolbar child is cast to Button, and its child index is the index passed to the
        // subclass hooks; hidden buttons are gone, and all buttons start disabled until
        // onPageFinished.
        for (int i = 0; i < buttonBar.getChildCount(); i++) {
            Button b = (Button) buttonBar.getChildAt(i);
            if (isButtonVisible(i)) {
                // Subclasses may supply custom button text.
                String s = getButtonCaption(i, getResources(), co, h);
                if (s != null) {
                    b.setText(s);
                }

                if (getButtonOnClickListener(i) != null) {
                    b.setOnClickListener(getButtonOnClickListener(i));
                }

                b.setVisibility(View.VISIBLE);
            } else {
                b.setVisibility(View.GONE);
            }
            b.setEnabled(false);
        }

        mWebView = (WebView) findViewById(R.id.webview);
        mWebView.setWebViewClient(new CoziWebViewClient());

        setupTitleBar();
    }

    /**
     * Set up our data from the incoming intent.
     */
    private void setupData(Bundle savedInstanceState) {
        // Get any values passed into the intent.
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // This title holds until an in-place navigation, after which onPageFinished replaces
            // it with the page's own title.
            mPageLayout.setTitle(extras.getString(KEY_TITLE));
            mWebView.loadUrl(extras.getString(KEY_URL));

            // Show the loading indicator until the page finishes
            setReloading(true);
        }
    }

    /**
     * Subclasses override these hooks to pick the toolbar layout and, per button index, its
     * caption, visibility and click listener; a null caption or listener leaves what the layout
     * set.
     */
    protected int getToolbarLayoutId() {
        return R.layout.done_toolbar;
    }

    protected String getButtonCaption(int index, Resources res, CobrandProvider co, Household h) {
        return null;
    }

    protected boolean isButtonVisible(int index) {
        return true;
    }

    protected View.OnClickListener getButtonOnClickListener(int index) {
        return null;
    }

    /**
     * Finishes with RESULT_OK so a caller started for a result sees success.
     */
    public void buttonDone(View v) {
        setResult(RESULT_OK);
        finish();
    }

    public void buttonCancel(View v) {

    }

    private class CoziWebViewClient extends WebViewClient {
        /**
         * Set on the first in-place navigation and never cleared, so from then on every finished
         * page sets the title.
         */
        private boolean mLoadTitle = false;

        @Override
        public void onPageFinished(WebView view, String url) {
            ViewGroup buttonBar = mPageLayout.getToolbarWrapper();
            for (int i = 0; i < buttonBar.getChildCount(); i++) {
                Button b = (Button) buttonBar.getChildAt(i);

                // Only visible buttons are enabled, so hidden ones stay disabled.
                if (isButtonVisible(i)) {
                    b.setEnabled(true);
                }
            }

            setReloading(false);
            if (mLoadTitle) {
                mPageLayout.setTitle(view.getTitle());
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Matching is done on the lower-cased URL, so letter case in the link does not matter.
            String lowerCaseUrl = url.toLowerCase();

            // Known pages load in place; everything else opens externally
            if (lowerCaseUrl.startsWith("http://www.webapp.example/mobile-android") || lowerCaseUrl.equals("http://www.webapp.example/privacy-policy.htm")
                    || lowerCaseUrl.equals("http://www.webapp.example/terms-of-use.htm") || lowerCaseUrl.startsWith("http://www.webapp.example/help-mobile")) {

                // The indicator shows until onPageFinished turns it off.
                setReloading(true);
                view.loadUrl(url);
                mLoadTitle = true;
            } else {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No installed app handles this link; stay on the current page.
                }
            }

            // Returning true stops the web view from loading the URL by itself; in-place pages are
            // loaded only by the explicit loadUrl above.
            return true;
        }
    }

    @Override
    protected int[] getButtonsToCobrand() {
        // Only the confirm button's id is returned for cobranding.
        return new int[] { R.id.confirm };
    }

    /**
     * Returning null gives the base class no data types to follow for this screen.
     */
    @Override
    public ResourceState.CoziDataType[] getDataTypes() {
        // Don't do data updates for web views
        return null;
    }

    @Override
    public void dataUpdated() {
        // Do nothing
    }

    @Override
    public void checkForErrors() {
        // Do nothing
    }

    @Override
    protected void updateErrorDialogDismissed() {
        // Do nothing
    }

    @Override
    public boolean isEditActivity() {
        return false;
    }
}
