/*
 * Hosts a WebView that loads a URL and title passed as intent extras, with a toolbar whose buttons
 * subclasses can caption, hide or wire up. showWebView builds the launching intent, adds a
 * look-and-feel query parameter based on the household, and falls back to this class when no
 * subclass is given. setupViews starts every button disabled, and the web client enables the
 * visible ones when a page finishes loading. The client keeps a fixed set of site pages inside the
 * view and sends any other link to an external viewer. Back walks the view's history before
 * leaving the screen.
 */
package com.cyrazo.androidfree.activity;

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

import com.cyrazo.androidfree.CoziAndroid;
import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.cache.ResourceState;
import com.cyrazo.androidfree.data.CobrandProvider;
import com.cyrazo.androidfree.data.HouseholdProvider;
import com.cyrazo.androidfree.model.Household;

import java.util.Map;

public class CoziWebView extends CoziBaseActivity
{
    public static final String KEY_TITLE = "title";
    public static final String KEY_URL = "url";
    public static final String KEY_CUSTOM_WEB_VIEW = "custom_web_view";
    /**
     * Read in onCreate and returned by getAdvertisingProductArea; callers supply it through the
     * extraData map of showWebView.
     */
    public static final String EXTRA_ADVERTISING_PRODUCT_AREA = "advertising_site_id";
    
    /**
     * Ids for the two menu items added in onCreateOptionsMenu and matched in onMenuItemSelected.
     */
    protected static final int REFRESH_ITEM_ID = Menu.FIRST;
    protected static final int HOME_ITEM_ID    = Menu.FIRST + 1;
    /**
     * String resources for the menu titles; they are protected so subclasses can change the
     * captions.
     */
    protected int menuRefreshId = R.string.menu_refresh;
    protected int menuHomeId = R.string.menu_home;

    /**
     * Overridden with no body, so the base class check does not run here; subclasses may add their
     * own.
     */
    @Override
    protected void verifyAuthentication()
    {
        /* Do nothing, defer to child classes */
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result = false;

        // Back first steps through the page history, so after two in-site links, two presses
        // return to the first page. Only when no history is left does the base class handle Back.
        if((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack())
        {
            mWebView.goBack();
            result = true;
        }
        else
        {
            result = super.onKeyDown(keyCode, event);
        }

        return(result);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        menu.add(Menu.NONE, REFRESH_ITEM_ID, 0, menuRefreshId);
        menu.add(Menu.NONE, HOME_ITEM_ID, 0, menuHomeId);

        return(true);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        boolean result = true;

        // Refresh reloads the current page, Home starts the main activity, and other items go to
        // the base class.
        switch (item.getItemId())
        {
            case REFRESH_ITEM_ID:
                mWebView.reload();
                break;

            case HOME_ITEM_ID:
                startActivity(new Intent(getApplication(), CoziAndroid.class));
                break;

            default:
                result = super.onMenuItemSelected(featureId, item);
                break;
        }

        return(result);
    }

    /**
     * Shows the WebView.
     * @param context
     *            the context that is starting this
     * @param url
     *            the URL to load
     */
    public static void showWebView(Context context, String url, String title)
    {
        showWebView(context, url, title, null, null);
    }

    /**
     * Shows the WebView.
     * @param context
     *            the context that is starting this
     * @param url
     *            the URL to load
     */
    public static void showWebView(Context context, String url, String title,
            Map<String, String> extraData, Class<? extends CoziWebView> customWebView)
    {
        // Look-and-feel codes appended as the laf query parameter: 2 takes priority over 1, and 0
        // is used otherwise. With no household, the URL is left unchanged.
        final int lafBlack = 0;
        final int lafGold = 1;
        final int lafMlfoPlus = 2;

        // Append the household's look and feel code to the outgoing URL.
        Household household = HouseholdProvider.getInstance(context).getHousehold();
        if (household != null)
        {
            if (household.isMlfoPlus())
            {
                url = url + "?laf=" + lafMlfoPlus;
            }
            else if (household.isCoziGold())
            {
                url = url + "?laf=" + lafGold;
            }
            else
            {
                url = url + "?laf=" + lafBlack;
            }
        }

        // If no custom web view class provided, use this one as the default.
        if (customWebView == null)
        {
            customWebView = CoziWebView.class;
        }

        Intent intent = new Intent(context, customWebView);
        intent.putExtra(KEY_URL, url);
        intent.putExtra(KEY_TITLE, title);

        if (extraData != null)
        {
            // Each entry is copied as a string extra, which lets a caller pass values such as the
            // advertising product area key read in onCreate.
            for (Map.Entry<String, String> item : extraData.entrySet())
            {
                intent.putExtra(item.getKey(), item.getValue());
            }
        }

        // NO_HISTORY keeps this page out of the back stack once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        context.startActivity(intent);
    }

    private class CoziWebViewClient extends WebViewClient
    {

        /**
         * Set once an in-site link is loaded through the client. After that, each finished page
         * replaces the title with the page's own, while the first page keeps the title from the
         * intent.
         */
        private boolean mLoadTitle = false;

        public CoziWebViewClient()
        {
            super();
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            // setupViews disabled the buttons; they are enabled here once a page finishes, but
            // only where isButtonVisible allows. Every toolbar child is treated as a Button.
            ViewGroup toolbar = mPageLayout.getToolbarWrapper();
            Button button;
            for(int ii = 0; ii < toolbar.getChildCount(); ii++)
            {
                button = (Button)toolbar.getChildAt(ii);
                if(isButtonVisible(ii))
                {
                    button.setEnabled(true);                
                }
            }

            setReloading(false);
            if(mLoadTitle)
            {
                mPageLayout.setTitle(view.getTitle());
            }
        }

        /**
         * Known pages of the site are loaded in this webview; any other link is handed
         * to an external viewer.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            boolean result = true;
            
            // Matching uses the lower-cased URL so that case differences still match, while the
            // URL as given is the one loaded.
            String urlLower = url.toLowerCase();

            if ((urlLower.startsWith("http://www.site.example/mobile-android")) ||
                (urlLower.equals("http://www.site.example/privacy-policy.htm")) ||
                (urlLower.equals("http://www.site.example/terms-of-use.htm")) ||
                (urlLower.startsWith("http://www.site.example/help-mobile")))
            {
                // Site pages load in this view, with the reloading state on until onPageFinished
                // turns it off.
                setReloading(true);
                view.loadUrl(url);
                mLoadTitle = true;
            }
            else
            {
                // Any other link goes to whichever app handles ACTION_VIEW for it. True is
                // returned in both branches, so the view never loads such a URL on its own.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                
                try
                {
                    startActivity(i);
                }
                catch (ActivityNotFoundException e)
                {
                    // No installed app handles this link; stay on the current page.
                }
            }

            return(result);
        }
    }

    private WebView mWebView;
    private String mAdvertisingProductArea = null;

    @Override
    protected void showGoldWelcome()
    {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Expects the intent to carry extras; showWebView always adds at least the url and title.
        mAdvertisingProductArea = this.getIntent().getExtras().getString(EXTRA_ADVERTISING_PRODUCT_AREA);

        // setupViews creates mWebView, and setupData then loads the page into it.
        setupViews();
        setupData(savedInstanceState);
    }

    @Override
    public String getAdvertisingProductArea()
    {
        return mAdvertisingProductArea;
    }

    @Override
    protected boolean useSponsorshipBar()
    {
        return true;
    }

    private void setupViews()
    {
        // Subclasses choose the toolbar layout and, for each button index, its visibility, caption
        // and click listener through the hooks below.
        int buttonLayoutId = getToolbarLayoutId();
        CobrandProvider cobrandProvider = CobrandProvider.getInstance(this);
        Household household = HouseholdProvider.getInstance(this).getHousehold();

        setContentView(R.layout.webview, R.layout.webview_content, buttonLayoutId);

        ViewGroup toolbar = mPageLayout.getToolbarWrapper();
        Button button;
        for(int ii = 0; ii < toolbar.getChildCount(); ii++)
        {
            button = (Button)toolbar.getChildAt(ii);
            if(isButtonVisible(ii))
            {
                // A null caption keeps the text from the layout, and a null listener keeps
                // whatever handler the layout already sets.
                String buttonCaption = getButtonCaption(ii, getResources(), cobrandProvider, household);
                if(buttonCaption != null)
                {
                    button.setText(buttonCaption);
                }

                if(getButtonOnClickListener(ii) != null)
                {
                    button.setOnClickListener(getButtonOnClickListener(ii));
                }

                button.setVisibility(View.VISIBLE);
            }
            else
            {
                button.setVisibility(View.GONE);
            }
            // Every button starts disabled, visible or not, until the first page finishes loading.
            button.setEnabled(false);
        }

        mWebView = (WebView)findViewById(R.id.webview);
        mWebView.setWebViewClient(new CoziWebViewClient());
        setupTitleBar();
    }
    
    public void buttonDone(View v)
    {
        // Done returns RESULT_OK to a caller that used startActivityForResult, then closes the
        // page.
        setResult(RESULT_OK);
        finish();
    }

    public void buttonCancel(View v)
    {
    }
    

    private void setupData(Bundle savedInstanceState)
    {
        Bundle bundle = getIntent().getExtras();

        // With extras present, the title and URL come from the intent, and the reloading state
        // stays on until onPageFinished.
        if (bundle != null)
        {
            mPageLayout.setTitle(bundle.getString(KEY_TITLE));
            mWebView.loadUrl(bundle.getString(KEY_URL));
            setReloading(true);
        }
    }

    @Override
    protected int[] getButtonsToCobrand()
    {
        // Only the confirm button is handed to the base class for cobranding.
        return new int[] { R.id.confirm };
    }
    
    protected int getToolbarLayoutId()
    {
        return(R.layout.done_toolbar);
    }

    protected String getButtonCaption(int buttonIndex, Resources resources, CobrandProvider cobrandProvider, Household household)
    {
        // Default hooks: no caption override, every button visible and no added click listener.
        return(null);
    }
    
    protected boolean isButtonVisible(int buttonIndex)
    {
        return(true);
    }
    
    protected View.OnClickListener getButtonOnClickListener(int buttonIndex)
    {
        return(null);
    }
    
    @Override
    public boolean isEditActivity()
    {
        return false;
    }
    
    @Override
    public ResourceState.CoziDataType[] getDataTypes()
    {
        // No data types and empty update and error hooks, because the page content is loaded by
        // the WebView rather than from cached data.
        return(null);
    }
    
    @Override
    public void dataUpdated()
    {
    }
    
    @Override
    public void checkForErrors()
    {
    }
    
    @Override
    protected void updateErrorDialogDismissed()
    {
    }
}
