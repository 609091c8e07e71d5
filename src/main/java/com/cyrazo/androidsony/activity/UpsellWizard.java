/*
 * Shows a swipeable series of web pages, one per URL from the launching intent, with a title for
 * each page, dot indicators and an upgrade button that opens a subscription offering page.
 * showWizard packs the URLs, titles and upsell flag into an intent, and onCreate reads them back,
 * closing at once if either array is missing. setupViews must run before setupData, because it
 * creates the pager that setupData moves to the saved page. The inner pager adapter shares
 * mCurrentPage and mShowUpsell with the activity, and updates the title, dots and tip analytics
 * whenever the visible page changes. Subclasses supply the analytics event names, the analytics
 * context and the offering URL.
 */
package com.cyrazo.androidsony.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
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

import com.cyrazo.androidsony.CoziAndroid;
import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.cache.ResourceState;
import com.cyrazo.androidsony.data.CobrandProvider;
import com.cyrazo.androidsony.data.HouseholdProvider;
import com.cyrazo.androidsony.data.SubscriptionProvider;
import com.cyrazo.androidsony.model.Household;
import com.cyrazo.androidsony.model.SubscriptionOffering;
import com.cyrazo.androidsony.util.AnalyticsUtils;

import java.util.HashMap;

public abstract class UpsellWizard extends CoziBaseActivity {

    private static final String KEY_CURRENT_ITEM = "currentItem";

    /**
     * Index of the last page whose title, dots and tip event were applied; starting at -1 makes
     * the first finishUpdate apply them for page 0.
     */
    private int mCurrentPage = -1;

    private ViewPager mWizard;

    public static final String KEY_SHOW_UPSELL_BUTTON = "showUpsell";

    /**
     * Stays true when the extra is absent; false hides the upgrade button and is also passed to
     * getTipEvent.
     */
    private boolean mShowUpsell = true;

    public static final String KEY_URLS = "urls";

    /**
     * Paired by index with mTitles: the page count comes from this array, and each page index is
     * also used to read mTitles, so mTitles needs at least as many entries.
     */
    protected String[] mUrls = null;

    public static final String KEY_TITLES = "titles";

    protected String[] mTitles = null;

    protected final static int REFRESH_ITEM_ID = Menu.NONE + 1;

    protected int menuRefreshId = R.string.menu_refresh;

    protected final static int HOME_ITEM_ID = Menu.NONE + 2;

    protected int menuHomeId = R.string.menu_home;

    public UpsellWizard() {
        super();
    }

    protected static void showWizard(Activity fromActivity, boolean hasUpgradedToCozi, String[] urls, String[] titles,
            Class<?> subclass) {
        Intent intent = new Intent(fromActivity, subclass);
        // With FLAG_ACTIVITY_NO_HISTORY the wizard does not stay on the back stack once the user
        // moves to another activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.putExtra(UpsellWizard.KEY_URLS, urls);
        intent.putExtra(UpsellWizard.KEY_TITLES, titles);
        // The upgrade button is shown only when the household has not already upgraded.
        intent.putExtra(UpsellWizard.KEY_SHOW_UPSELL_BUTTON, !hasUpgradedToCozi);
        fromActivity.startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean success;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back steps one page left with animation, so from index 2 it goes to index 1; only on
            // index 0 does the key reach the default handling.
            if (mWizard.getCurrentItem() > 0) {
                mWizard.setCurrentItem(mWizard.getCurrentItem()-1, true);
                success = true;
            } else {
                success = super.onKeyDown(keyCode, event);
            }
        } else {
            success = super.onKeyDown(keyCode, event);
        }
        return success;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(Menu.NONE, REFRESH_ITEM_ID, Menu.NONE, menuRefreshId);
        menu.add(Menu.NONE, HOME_ITEM_ID, Menu.NONE, menuHomeId);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean success = true;

        switch (item.getItemId()) {
        case REFRESH_ITEM_ID:
            break;
        case HOME_ITEM_ID:
            // Opens the main activity; this wizard stays open only while it remains in front.
            Intent intent = new Intent(getApplication(), CoziAndroid.class);
            startActivity(intent);
            break;
        default:
            // Any other item goes to the base class, and its result is returned.
            success = super.onMenuItemSelected(featureId, item);
        }
        return success;
    }

    @Override
    protected void verifyAuthentication() {
        // Left empty, so the base class's version of this step does not run for this screen.
        return;
    }

    @Override
    protected void showGoldWelcome() {
        return;
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Populate with URLs and titles from intent extras
        Bundle extras = getIntent().getExtras();
        if (extras != null)  {
            mTitles = extras.getStringArray(KEY_TITLES);
            mUrls = extras.getStringArray(KEY_URLS);
            mShowUpsell = extras.getBoolean(KEY_SHOW_UPSELL_BUTTON, mShowUpsell);
        }
        // With either array missing there is nothing to page through, so the activity closes
        // before setupViews, which would use both arrays.
        if (null == mTitles || null == mUrls) {
            finish();
            return;
        }

        setupViews();
        setupData(icicle);

        // The subclass records the showing only after the views and the restored page are in
        // place.
        recordWizardShown();
    }

    /**
     * Side-effect for recording that the wizard was shown.
     */
    protected abstract void recordWizardShown();

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that setupData can return to the same page when the activity is recreated.
        outState.putInt(KEY_CURRENT_ITEM, mWizard.getCurrentItem());
    }

    private void setupViews() {
        int titleBarLayoutID = getToolbarLayoutId();

        CobrandProvider cobrandMgr = CobrandProvider.getInstance(this);
        Context context = UpsellWizard.this;
        Household household = HouseholdProvider.getInstance(context).getHousehold();

        setContentView(R.layout.upsell_wizard, R.layout.upsell_wizard_content, titleBarLayoutID);
        if (mPageLayout.isLargeScreenDevice()) {
            mPageLayout.setWhitePaneHeaderView(R.layout.upsell_wizard_header, true);
        }
        ImageView addButton = (ImageView) findViewById(R.id.btn_title_add);
        if (addButton != null) {
            // The title bar's add button is shown as a close button, and onAddClick handles it.
            addButton.setImageResource(R.drawable.btn_close);
        }

        Button buyButton = (Button) findViewById(R.id.upgrade);
        String prodNameShort = cobrandMgr.getBrandNameShort(household);
        // The short brand name for this household is formatted into the get_product string for the
        // button label.
        buyButton.setText(getString(R.string.get_product, prodNameShort));
        if (!mShowUpsell) {
            buyButton.setVisibility(View.GONE);
        }

        mWizard = (ViewPager) findViewById(R.id.upsell_pager);
        // The adapter takes the activity's arrays into fields of the same names, which hide the
        // activity's fields inside the adapter.
        mWizard.setAdapter(new UpsellPagerAdapter(mUrls, mTitles));
        
        setupTitleBar();
    }

    protected int getToolbarLayoutId() {
        return R.layout.wizard_upsell_toolbar;
    }

    /*****
     * 
     * click handlers
     * 
     *****/

    public void onAddClick(View view) {
        // Closing through the title-bar button reports RESULT_OK, the same as buttonCancel.
        setResult(RESULT_OK);
        finish();
    }

    public void buttonCancel(View view) {
        setResult(RESULT_OK);
        finish();
    }

    public void buttonUpgrade(View view) {
        // When no offering is available, the click does nothing.
        SubscriptionOffering subscriptionOffering = SubscriptionProvider.getInstance(this).getSubscriptionOffering();
        if (subscriptionOffering != null) {
            // This event carries the zero-based page index, while tip events add one, so on the
            // first page this sends 0 and the tip event sends 1.
            trackEvent(getUpsellEvent(), mWizard.getCurrentItem());
            Household household = HouseholdProvider.getInstance(this).getHousehold();
            String upsellTitle = CobrandProvider.getInstance(this).getUpsellPageTitle(household);
            HashMap<String, String> extras = new HashMap<String, String>();
            extras.put("extraAnalyticsContext", getAnalyticsContext());
            // UpsellWebView is passed only when the offering lists products; otherwise null is
            // passed.
            CoziWebView.showWebView(this, getSubscriptionOfferingUrl(subscriptionOffering.getOfferingUrl()),
                    upsellTitle, null, subscriptionOffering.getProducts().isEmpty() ? null : UpsellWebView.class);
        }
    }
    
    protected abstract String getUpsellEvent();

    protected abstract String getTipEvent(boolean showUpsell);

    protected abstract String getAnalyticsContext();

    /**
     * Builds a fresh WebView for each page position and removes it when the pager drops that page.
     * Because instantiateItem returns the view itself, isViewFromObject can compare by identity.
     */
    public class UpsellPagerAdapter extends PagerAdapter {

        String[] mUrls = null;

        String[] mTitles = null;

        public UpsellPagerAdapter(String[] urls, String[] data) {
            mUrls = urls;
            mTitles = data;
        }

        @Override
        public int getCount() {
            return mUrls.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            WebView webview = new WebView(container.getContext());
            webview.setWebViewClient(new CoziWebViewClient());
            webview.loadUrl(mUrls[position]);
            container.addView(webview);
            return webview;
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            // finishUpdate runs after every pager update, so the check against mCurrentPage limits
            // the title, dot and analytics work to real page changes.
            int curItem = ((ViewPager) container).getCurrentItem();
            if (mCurrentPage != curItem) {
                mPageLayout.setTitle(mTitles[curItem]);
                TextView pageNum = (TextView) findViewById(R.id.page_name);
                if (pageNum != null) {
                    pageNum.setText(mTitles[curItem]);
                    Context context = UpsellWizard.this;
                    int textColor = CobrandProvider.getInstance(context).getTodayTextColor();
                    pageNum.setTextColor(textColor);
                }
                // The dot container must have at least getCount() children, one per page, for this
                // loop to index into it.
                ViewGroup dotContainer = (ViewGroup) mPageLayout.getToolbarWrapper().findViewById(R.id.wizard_dots);
                CobrandProvider cobrandProvider = CobrandProvider.getInstance(container.getContext());
                for (int i = 0; i < getCount(); i++) {
                    ImageView dot = (ImageView) dotContainer.getChildAt(i);
                    if (i == curItem) {
                        // The current dot is black for brands that use gray nav icons and orange
                        // otherwise; every other dot is gray.
                        if (cobrandProvider.useGrayNavIcons()) {
                            dot.setImageResource(R.drawable.dot_black);
                        } else {
                            dot.setImageResource(R.drawable.dot_orange);
                        }
                    } else {
                        dot.setImageResource(R.drawable.dot_gray);
                    }
                    dot.setVisibility(View.VISIBLE);
                }

                // The tip number is one-based, so page index 0 is tracked as tip 1.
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
        public boolean isViewFromObject(View view, Object object) {
            return view == (View) object;
        }

        @Override
        public Parcelable saveState() {
            // The adapter keeps no state of its own; the current page is restored through
            // KEY_CURRENT_ITEM instead.
            return null;
        }
    }

    public void trackEvent(String eventStr, int viewPagerPosition) {
        // Sends a single "Tip Number" property holding the position as text.
        AnalyticsUtils.trackEvent(UpsellWizard.this, eventStr, new String[] { "Tip Number" }, new String[] { String.valueOf(viewPagerPosition) });
    }

    private class CoziWebViewClient extends WebViewClient {
        
        /**
         * Set after the first in-wizard navigation to an allowed link; from then on each finished
         * page puts the web page's own title in the title bar.
         */
        private boolean mLoadTitle = false;

        public void onPageFinished(WebView view, String url) {
            // Each finished load enables the upgrade button and clears the reloading indicator.
            Button upgradeButton = (Button) mPageLayout.getToolbarWrapper().findViewById(R.id.upgrade);
            if (upgradeButton != null) {
                upgradeButton.setEnabled(true);
            }
            setReloading(false);

            if (mLoadTitle) {
                mPageLayout.setTitle(view.getTitle());
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean shouldOverride = false;
            // Lowercased only for matching; the URL is loaded exactly as it was given.
            String iUrl = url.toLowerCase();
            // Allowed vendor links load inside this WebView with the reloading indicator shown,
            // and every other link is handed to an external app. Both branches return true, so the
            // WebView never navigates on its own.
            if (iUrl.startsWith("http://www.app-vendor.example/mobile-android") || iUrl.equals("http://www.app-vendor.example/privacy-policy.htm")
                    || iUrl.equals("http://www.app-vendor.example/terms-of-use.htm") || iUrl.startsWith("http://www.app-vendor.example/help-mobile")) {
                shouldOverride = true;
                setReloading(true);
                view.loadUrl(url);
                mLoadTitle = true;
            } else {
                // if we have a url, but it doesn't match the above, then send it in the external browser
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                // If no installed app can open the link, the exception is caught and the current
                // page stays in place.
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    // no installed app handles this link; stay on the current page
                }
                shouldOverride = true;
            }
            return shouldOverride;
        }
    }

    private void setupData(Bundle icicle) {
        // Only a recreated activity restores a page; a fresh start stays on page 0.
        if (icicle != null) {
            mWizard.setCurrentItem(icicle.getInt(KEY_CURRENT_ITEM, 0), false);
        }
    }

    @Override
    public ResourceState.CoziDataType[] getDataTypes() {
        // Reports no cached data types for this screen.
        return null;
    }

    @Override
    public void checkForErrors() {
    }

    @Override
    public void dataUpdated() {
    }

    @Override
    public boolean isEditActivity() {
        return false;
    }

    @Override
    protected void updateErrorDialogDismissed() {
    }

    @Override
    protected int[] getButtonsToCobrand() {
        // Only the upgrade button receives the cobrand styling.
        return new int[] { R.id.upgrade };
    }

    /**
     * Subclasses turn the offering's URL into the URL that buttonUpgrade opens.
     */
    protected abstract String getSubscriptionOfferingUrl(String offeringUrl);

}
