/*
 * Shows a paged walkthrough of web pages, one WebView per page, with an optional upgrade button
 * that opens a subscription offering. A caller starts it through showWizard, which packs URL and
 * title arrays and an upsell flag into the intent. onCreate reads these back and finishes at once
 * if either array is missing; otherwise it builds the views, restores the saved page and calls
 * recordWizardShown. The pager adapter creates pages as needed and, in finishUpdate, refreshes the
 * title, the dot indicator and a tip analytics event when the current page changes. mCurrentPage
 * is the state it checks so that each change is handled once. Subclasses supply the event names,
 * the analytics context, the offering URL and the shown-recording hook.
 */
package com.cyrazo.androidtmobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrazo.androidtmobile.CoziAndroid;
import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.cache.ResourceState;
import com.cyrazo.androidtmobile.data.CobrandProvider;
import com.cyrazo.androidtmobile.data.HouseholdProvider;
import com.cyrazo.androidtmobile.data.SubscriptionProvider;
import com.cyrazo.androidtmobile.model.Household;
import com.cyrazo.androidtmobile.model.SubscriptionOffering;
import com.cyrazo.androidtmobile.util.AnalyticsUtils;

import java.util.HashMap;

public abstract class UpsellWizard extends CoziBaseActivity {

    /**
     * Menu item ids added in onCreateOptionsMenu and matched in onMenuItemSelected; the home id is
     * offset by one from Menu.FIRST so the two differ.
     */
    protected static final int REFRESH_ITEM_ID = Menu.FIRST;
    protected static final int HOME_ITEM_ID = Menu.FIRST + 1;

    /**
     * Key under which onSaveInstanceState stores the pager position and setupData reads it back.
     */
    private static final String KEY_CURRENT_ITEM = "currentItem";
    /**
     * Extra keys written by showWizard and read in onCreate.
     */
    public static final String KEY_URLS = "urls";
    public static final String KEY_TITLES = "titles";
    public static final String KEY_SHOW_UPSELL_BUTTON = "showUpsell";

    private ViewPager mWizard;
    /**
     * Starts at -1, which matches no pager position, so the first finishUpdate always sets the
     * title and fires the tip event for page 0.
     */
    private int mCurrentPage = -1;

    /**
     * Kept as true when the intent carries no upsell extra.
     */
    private boolean mShowUpsell = true;

    protected String[] mUrls = null;
    protected String[] mTitles = null;

    /**
     * String resource ids for the two menu labels; subclasses may assign other ids before the menu
     * is created.
     */
    protected int menuRefreshId = R.string.menu_refresh;
    protected int menuHomeId = R.string.menu_home;

    /**
     * Receives mShowUpsell, so a subclass can report tips differently when the upgrade button is
     * hidden.
     */
    protected abstract String getTipEvent(boolean showUpsell);
    protected abstract String getUpsellEvent();
    protected abstract String getAnalyticsContext();
    /**
     * Takes the offering URL from the subscription offering and returns the URL that buttonUpgrade
     * actually opens.
     */
    protected abstract String getSubscriptionOfferingUrl(String windowUrl);
    protected abstract void recordWizardShown();


    /**
     * The upsell flag is the inverse of isGold, so a gold caller gets a wizard without the upgrade
     * button; NO_HISTORY keeps the activity off the back stack once the user leaves it.
     */
    protected static void showWizard(Activity activity, boolean isGold, String[] urls, String[] titles, Class<?> wizardClass) {
        final Intent intent = new Intent(activity, wizardClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.putExtra(KEY_URLS, urls);
        intent.putExtra(KEY_TITLES, titles);
        intent.putExtra(KEY_SHOW_UPSELL_BUTTON, !isGold);
        
        activity.startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;

        // Back steps one page left with animation while not on the first page and consumes the
        // key; on page 0, and for every other key, the base activity decides.
        if (keyCode == KeyEvent.KEYCODE_BACK && mWizard.getCurrentItem() > 0) {
            // Handle backbutton by individual pages
            mWizard.setCurrentItem(mWizard.getCurrentItem() - 1, true);
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    @Override
    protected void verifyAuthentication() {
    }

    /**
     * Returns null because the wizard displays web pages and declares no data types for the cache.
     */
    @Override
    public ResourceState.CoziDataType[] getDataTypes() {
        return null;
    }

    @Override
    public void dataUpdated() {
    }

    @Override
    public boolean isEditActivity() {
        return false;
    }

    @Override
    public void checkForErrors() {
    }
    
    @Override
    protected void updateErrorDialogDismissed() {
    }

    @Override
    protected void showGoldWelcome() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The base menu is built first, then refresh and home are appended in group 0 with order
        // 0.
        super.onCreateOptionsMenu(menu);
        menu.add(0, REFRESH_ITEM_ID, 0, menuRefreshId);
        menu.add(0, HOME_ITEM_ID, 0, menuHomeId);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            // Refresh is consumed without any action; the method still returns true.
            case REFRESH_ITEM_ID :
                break;

            case HOME_ITEM_ID :
                // Home starts the main activity from the application context.
                final Intent homeIntent = new Intent(this.getApplication(), CoziAndroid.class);
                startActivity(homeIntent);
                break;

            default :
                result = super.onMenuItemSelected(featureId, item);
                break;
        }

        return result;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extras may be absent; the array fields then stay null and the check below ends the
        // activity.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mTitles = bundle.getStringArray(KEY_TITLES);
            mUrls = bundle.getStringArray(KEY_URLS);
            mShowUpsell = bundle.getBoolean(KEY_SHOW_UPSELL_BUTTON, mShowUpsell);
        }

        // Returning here skips setupViews, so no pager or adapter is created for a wizard without
        // URLs or titles.
        if (mTitles == null || mUrls == null) {
            finish();
            return;
        }

        // setupViews must come first because setupData moves mWizard, which setupViews assigns.
        setupViews();
        setupData(savedInstanceState);

        recordWizardShown();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the pager position is saved; setupData restores it without animation.
        outState.putInt(KEY_CURRENT_ITEM, mWizard.getCurrentItem());
    }

    private void setupViews() {
        // Overridable so a subclass can supply a different toolbar layout.
        final int toolbarLayout = getToolbarLayoutId();

        final CobrandProvider cp = CobrandProvider.getInstance(this);
        final Household h = HouseholdProvider.getInstance(this).getHousehold();

        setContentView(R.layout.upsell_wizard, R.layout.upsell_wizard_content, toolbarLayout);

        if (mPageLayout.isLargeScreenDevice()) {
            mPageLayout.setWhitePaneHeaderView(R.layout.upsell_wizard_header, true);
        }

        // The toolbar's add button is reused as a close button when the layout has one.
        final ImageView cancel = ((ImageView) findViewById(R.id.btn_title_add));
        if (cancel != null) {
            cancel.setImageResource(R.drawable.btn_close);
        }

        Button upgrade = (Button) findViewById(R.id.upgrade);

        final String prodNameShort = cp.getBrandNameShort(h);
        // The button text is the get-product string filled with the short brand name for the
        // current household.
        upgrade.setText(getString(R.string.get_product, prodNameShort));

        // GONE rather than INVISIBLE, so the hidden button takes no layout space.
        if (!mShowUpsell) {
            upgrade.setVisibility(View.GONE);
        }

        mWizard = (ViewPager) findViewById(R.id.upsell_pager);
        // Titles are indexed by the same position as URLs, so the titles array needs at least as
        // many entries as the URLs array.
        mWizard.setAdapter(new UpsellPagerAdapter(mUrls, mTitles));

        setupTitleBar();
    }

    public void onAddClick(View v) {
        setResult(Activity.RESULT_OK);
        finish();
    }

    public void buttonCancel(View v) {
        setResult(Activity.RESULT_OK);
        finish();
    }

    public void trackEvent(String eventName, int position) {
        AnalyticsUtils.trackEvent(
                this,
                eventName,
                new String[] {"Tip Number"},
                new String[] {String.valueOf(position)});
    }

    public void buttonUpgrade(View v) {
        SubscriptionProvider sp = SubscriptionProvider.getInstance(this);
        SubscriptionOffering so = sp.getSubscriptionOffering();

        // With no offering loaded the button does nothing and no event is tracked.
        if (so == null) {
            return;
        }
        
        // The position here is zero-based while finishUpdate reports tips one-based: on the second
        // page this sends 1, the tip event sent 2.
        trackEvent(getUpsellEvent(), mWizard.getCurrentItem());

        Household h = HouseholdProvider.getInstance(this).getHousehold();

        String title = CobrandProvider.getInstance(this).getUpsellPageTitle(h);

        HashMap<String, String> extraParams = new HashMap<String, String>();
        extraParams.put("extraAnalyticsContext", getAnalyticsContext());

        String url = getSubscriptionOfferingUrl(so.getOfferingUrl());

        // An offering with no products opens with a null window class, otherwise with
        // UpsellWebView.
        final Class<?> windowClass = so.getProducts().isEmpty() ?
                null : UpsellWebView.class;
        CoziWebView.showWebView(this, url, title, null, windowClass);
    }

    private void setupData(Bundle savedState) {
        // On a fresh start the pager stays on its first page.
        if (savedState != null) {
            mWizard.setCurrentItem(savedState.getInt(KEY_CURRENT_ITEM, 0), false);
        }
    }

    protected int getToolbarLayoutId() {
        return R.layout.wizard_upsell_toolbar;
    }

    /**
     * Each page gets its own client instance, so mLoadTitle is tracked per page.
     */
    private class CoziWebViewClient extends WebViewClient {
        /**
         * Becomes true once this page follows an in-app link; later loads then replace the wizard
         * title with the web page title.
         */
        private boolean mLoadTitle = false;
        

        @Override
        public void onPageFinished(WebView view, String url) {
            // After each load the upgrade button in the toolbar is re-enabled and the reloading
            // indicator cleared.
            final Button button = (Button) mPageLayout.getToolbarWrapper().findViewById(R.id.upgrade);
            if (button != null) {
                button.setEnabled(true);
            }
            setReloading(false);
            
            if (mLoadTitle) {
                mPageLayout.setTitle(view.getTitle());
            }

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Lowercased only for matching; the original URL is what gets loaded or handed off.
            String lurl = url.toLowerCase();

            // The first and last patterns match by prefix, the middle two only as exact pages.
            if (lurl.startsWith("http://www.app.example/mobile-android")
                    || lurl.equals("http://www.app.example/privacy-policy.htm")
                    || lurl.equals("http://www.app.example/terms-of-use.htm")
                    || lurl.startsWith("http://www.app.example/help-mobile")) {

                // Known app pages are loaded within the webView.
                setReloading(true);
                view.loadUrl(url);
                
                mLoadTitle = true;
                
            } else {
                // Other URLs are loaded in a different browser.
                Intent getNewWindowIntent = new Intent(Intent.ACTION_VIEW);
                getNewWindowIntent.setData(Uri.parse(url));
                UpsellWizard.this.startActivity(getNewWindowIntent);
            }

            // Returning true in both branches stops the WebView's own navigation; in-app links
            // load through the explicit loadUrl above instead.
            return true;
        }
    }

    /**
     * Holds its own references to the URL and title arrays, which shadow the activity fields of
     * the same names.
     */
    public class UpsellPagerAdapter extends PagerAdapter {
        String[] mUrls = null;
        String[] mTitles = null;

        public UpsellPagerAdapter(String[] urls, String[] titles) {
            mUrls = urls;
            mTitles = titles;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A new WebView is built each time the pager needs a page; destroyItem removes it from
            // the container again.
            WebView view = new WebView(container.getContext());
            view.setWebViewClient(new CoziWebViewClient());
            view.loadUrl(mUrls[position]);
            container.addView(view);
            return view;
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            // Runs after every pager update pass, so comparing with mCurrentPage limits the title,
            // dots and tracking to real page changes.
            int curItem = ((ViewPager) container).getCurrentItem();

            if (mCurrentPage != curItem) {
                mPageLayout.setTitle(mTitles[curItem]);

                TextView title = ((TextView) findViewById(R.id.page_name));
                if (title != null) {
                    title.setText(mTitles[curItem]);
                    title.setTextColor(CobrandProvider.getInstance(UpsellWizard.this).getTodayTextColor());
                }

                // The dots container needs at least getCount children, one per page.
                final ViewGroup dots = (ViewGroup) mPageLayout.getToolbarWrapper().findViewById(R.id.wizard_dots);
                final CobrandProvider cb = CobrandProvider.getInstance(container.getContext());

                ImageView dot;
                // With 3 pages and page 1 current: dot 0 gray, dot 1 black or orange depending on
                // the cobrand, dot 2 gray, all made visible.
                for (int i = 0; i < getCount(); i++) {
                    dot = (ImageView) dots.getChildAt(i);
                    if (i == curItem) {
                        if (cb.useGrayNavIcons()) {
                            dot.setImageResource(R.drawable.dot_black);
                        } else {
                            dot.setImageResource(R.drawable.dot_orange);
                        }
                    } else {
                        dot.setImageResource(R.drawable.dot_gray);
                    }

                    dot.setVisibility(View.VISIBLE);
                }

                // Tip numbers are reported one-based, so the first page sends 1.
                trackEvent(getTipEvent(mShowUpsell), curItem + 1);
                mCurrentPage = curItem;
            }
            super.finishUpdate(container);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return mUrls.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are the WebViews themselves, so identity comparison is enough.
            return view == (View) object;
        }

        @Override
        public Parcelable saveState() {
            // No adapter state is saved; the position is kept separately under KEY_CURRENT_ITEM.
            return null;
        }
    }

    @Override
    protected int[] getButtonsToCobrand() {
        // Only the upgrade button is handed to the base activity for cobranding.
        return new int[] {
                R.id.upgrade
        };
    }
}
