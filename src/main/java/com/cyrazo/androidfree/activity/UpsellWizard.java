package com.cyrazo.androidfree.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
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

import com.cyrazo.androidfree.CoziAndroid;
import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.cache.ResourceState;
import com.cyrazo.androidfree.data.CobrandProvider;
import com.cyrazo.androidfree.data.HouseholdProvider;
import com.cyrazo.androidfree.data.SubscriptionProvider;
import com.cyrazo.androidfree.model.Household;
import com.cyrazo.androidfree.model.SubscriptionOffering;
import com.cyrazo.androidfree.util.AnalyticsUtils;

import java.util.HashMap;

/**
 * Wizard-style panel that exists to give the user a series of HTML
 * screens showing features of the Gold subscription.
 *
 */
public abstract class UpsellWizard extends CoziBaseActivity {
    private static final String KEY_CURRENT_ITEM = "currentItem";
    public static final String KEY_TITLES = "titles";
    public static final String KEY_URLS = "urls";
    public static final String KEY_SHOW_UPSELL_BUTTON = "showUpsell";
    protected static final int REFRESH_ITEM_ID = 1;
    protected static final int HOME_ITEM_ID = 2;
    private ViewPager mWizard;
    private int mCurrentPage = -1;
    private boolean mShowUpsell = true;
    protected String[] mUrls = null;
    protected String[] mTitles = null;

    protected int menuRefreshId = R.string.menu_refresh;
    protected int menuHomeId = R.string.menu_home;

    /**
     * Helper method to launch the wizard.
     *
     *
     * @param fromActivity required.  The source activity.
     * @param hasGoldAccess required.  Tells whether the user has Gold subscription or not.
     * @param urls required.  Array of urls to display in wizard.  Must not be empty.
     * @param titles required.  Array of titles for pages.  Must not be empty.
     * @param activityClass required.  The wizard activity class to launch.
     */
    protected static void showWizard(Activity fromActivity, boolean hasGoldAccess, String[] urls, String[] titles, Class<?> activityClass) {
        Intent intent = new Intent(fromActivity, activityClass);

        // Keep the wizard out of the activity history.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        intent.putExtra(UpsellWizard.KEY_URLS, urls);
        intent.putExtra(UpsellWizard.KEY_TITLES, titles);
        // Only users without Gold access see the upgrade button.
        intent.putExtra(UpsellWizard.KEY_SHOW_UPSELL_BUTTON, !hasGoldAccess);
        fromActivity.startActivity(intent);
    }

    /* (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;

        // Back goes to the previous page. Only on the first page does it fall through to the base
        // behavior and leave the wizard.
        if (keyCode == KeyEvent.KEYCODE_BACK && mWizard.getCurrentItem() > 0) {
            mWizard.setCurrentItem(mWizard.getCurrentItem() - 1, true);
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);
        // Both items use fixed ids, which onMenuItemSelected matches to handle them here.
        menu.add(Menu.NONE,REFRESH_ITEM_ID,Menu.NONE,menuRefreshId);
        menu.add(Menu.NONE,HOME_ITEM_ID,Menu.NONE,menuHomeId);

        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {

        boolean result = true;

        switch (item.getItemId()) {
            case REFRESH_ITEM_ID:
                break;
            case HOME_ITEM_ID:
                Intent intent = new Intent(getApplication(),CoziAndroid.class);
                startActivity(intent);
                break;
            default:
                result = super.onMenuItemSelected(featureId, item);
                break;
        }
        return result;
    }

    /*
     * (non-Javadoc)
     * @see com.cyrazo.androidfree.activity.CoziBaseActivity#verifyAuthentication
     * do nothing
     */
    @Override
    protected void verifyAuthentication() {}

    /* (non-Javadoc)
	 *
	 * do nothing
	 * @see com.cyrazo.androidfree.activity.CoziBaseActivity#showGoldWelcome()
	 */
    @Override
    protected void showGoldWelcome() {}


    /* (non-Javadoc)
	 * @see com.cyrazo.androidfree.activity.CoziBaseActivity#onCreate(android.os.Bundle)
	 */
    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // We'll need at least a title and a url to display in the views.
        Bundle intentExtras = getIntent().getExtras();

        if (null != intentExtras) {
            mTitles = intentExtras.getStringArray(KEY_TITLES);
            mUrls = intentExtras.getStringArray(KEY_URLS);
            // Keeps the default of true when the extra is absent, so the upgrade button shows.
            mShowUpsell = intentExtras.getBoolean(KEY_SHOW_UPSELL_BUTTON, mShowUpsell);
        }

        // Stop here if either array is missing, because setupViews builds the pager from both
        // arrays.
        if (null == mTitles || null == mUrls) {

            finish();
            return;
        }

        // setupViews creates mWizard, so it has to run before setupData restores the page and
        // before the back key or state saving use it.
        setupViews();
        setupData(savedState);
        recordWizardShown();
    }

    /* (non-Javadoc)
	 * @see com.cyrazo.androidfree.activity.CoziBaseActivity#onSaveInstanceState(android.os.Bundle)
	 */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the page index is kept across recreation. The adapter saves no state of its own.
        outState.putInt(KEY_CURRENT_ITEM, mWizard.getCurrentItem());
    }

    /**
     * Initialize widgets.
     */
    private void setupViews() {
        int toolbarLayoutId = getToolbarLayoutId();

        CobrandProvider cobrandProvider = CobrandProvider.getInstance(this);
        Household hh = HouseholdProvider.getInstance(this).getHousehold();

        setContentView(R.layout.upsell_wizard, R.layout.upsell_wizard_content, toolbarLayoutId);

        if (mPageLayout.isLargeScreenDevice()) {
            mPageLayout.setWhitePaneHeaderView(R.layout.upsell_wizard_header, true);
        }

        // Set the cancel button icon to the close regardless of brand.
        ImageView cancel = (ImageView) findViewById(R.id.btn_title_add);
        if (null != cancel) {
            cancel.setImageResource(R.drawable.btn_close);
        }

        // Set the text for the button to include our cobranded product name.
        Button upgrade = (Button) findViewById(R.id.upgrade);
        String prodNameShort = cobrandProvider.getBrandNameShort(hh);
        // The brand name comes from the household's cobrand, so the label differs per brand.
        upgrade.setText(getString(R.string.get_product, prodNameShort));

        // Hide the upgrade button for gold users.
        if (!mShowUpsell) {
            upgrade.setVisibility(View.GONE);
        }

        mWizard = (ViewPager) findViewById(R.id.upsell_pager);
        mWizard.setAdapter(new UpsellPagerAdapter(mUrls, mTitles));

        setupTitleBar();
    }

    /**
     * Callback handler for the cancel "x" button on the title bar.
     *
     *
     * @param v ignored
     */
    public void onAddClick(View v) {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Callback handler for the cancel button on the action bar. Closes the activity.
     *
     *
     * @param v ignored
     */
    public void buttonCancel(View v) {
        setResult(RESULT_OK);
        finish();
    }

    public void trackEvent(String eventString, int pageNum) {
        // Sends one analytics property, "Tip Number", with the page number as text.
        AnalyticsUtils.trackEvent(this, eventString, new String[]{"Tip Number"}, new String[]{String.valueOf(pageNum)});
    }

    /**
     * Callback handler for the Upgrade button.
     *
     *
     * @param v ignored
     */
    public void buttonUpgrade(View v) {
        SubscriptionProvider sp = SubscriptionProvider.getInstance(this);
        SubscriptionOffering offering = sp.getSubscriptionOffering();
        // With no offering the button does nothing, and no event is recorded.
        if (null != offering) {
            // This passes the zero-based page index, so the first page reports 0.
            trackEvent(getUpsellEvent(), mWizard.getCurrentItem());
            Household hh = HouseholdProvider.getInstance(this).getHousehold();
            String upsellPageTitle = CobrandProvider.getInstance(this).getUpsellPageTitle(hh);
            HashMap<String, String> extras = new HashMap<String, String>();
            extras.put("extraAnalyticsContext", getAnalyticsContext());
            // If there are products, we'd like to use an activity which is notified when web browsing is over
            CoziWebView.showWebView(this, getSubscriptionOfferingUrl(offering.getOfferingUrl()), upsellPageTitle, null, offering.getProducts().isEmpty() ? null : UpsellWebView.class);
        }
    }

    /**
     * Get the saved position of the choice and set that in the ViewPager.
     */
    private void setupData(Bundle savedInstanceState) {
        if (null != savedInstanceState) {
            // Jumps to the saved page without animation. It falls back to page 0 if no page was
            // saved.
            mWizard.setCurrentItem(savedInstanceState.getInt(KEY_CURRENT_ITEM, 0), false);
        }
    }

    /**
     * @return resource ID of the toolbar/menubar for this activity.
     */
    protected int getToolbarLayoutId() {
        return R.layout.wizard_upsell_toolbar;
    }

    /* (non-Javadoc)
	 * @see com.cyrazo.androidfree.activity.CoziBaseActivity#dataUpdated()
	 */
    @Override
    public void dataUpdated() {

    }

    /* (non-Javadoc)
     * @see com.cyrazo.androidfree.activity.CoziBaseActivity#checkForErrors()
     */
    @Override
    public void checkForErrors() {

    }

    /* (non-Javadoc)
     * @see com.cyrazo.androidfree.activity.CoziBaseActivity#getDataTypes()
     */
    @Override
    public ResourceState.CoziDataType[] getDataTypes() {

        // Asks for no data types, since the wizard shows only web pages.
        return null;
    }

    @Override
    protected int[] getButtonsToCobrand() {
        return new int[]{R.id.upgrade};
    }

    @Override
    public boolean isEditActivity() {
        return false;
    }

    protected abstract String getSubscriptionOfferingUrl(String offeringUrl);

    protected abstract String getTipEvent(boolean showUpsell);

    protected abstract String getUpsellEvent();

    protected abstract void recordWizardShown();

    protected abstract String getAnalyticsContext();

    /*
     * (non-Javadoc)
     * @see com.cyrazo.androidfree.activity.CoziBaseActivity#updateErrorDialogDismissed()
     */
    @Override
    protected void updateErrorDialogDismissed() {
    }

    public class UpsellPagerAdapter extends PagerAdapter {
        String[] mUrls = null;
        String[] mTitles = null;

        public UpsellPagerAdapter(String[] urls, String[] titles) {
            mUrls = urls;
            mTitles = titles;
        }

        @Override
        public int getCount() {
            // The page count comes from the URLs alone. An empty array gives a wizard with no
            // pages.
            return mUrls.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page is a new WebView that loads its own URL. destroyItem removes it from the
            // pager again.
            WebView wv = new WebView(container.getContext());

            wv.setWebViewClient(new CoziWebViewClient());
            wv.loadUrl(mUrls[position]);

            container.addView(wv);

            return wv;
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            int curItem = ((ViewPager) container).getCurrentItem();

            // Starts at -1, so the first update after creation always sets the title, dots and tip
            // event. Later ones repeat only when the page really changes, which sends the tip
            // event once per page shown.
            if (mCurrentPage != curItem) {
                // load the title and page name or number
                mPageLayout.setTitle(mTitles[curItem]);

                TextView pageName = (TextView) findViewById(R.id.page_name);
                if (null != pageName) {
                    pageName.setText(mTitles[curItem]);
                    pageName.setTextColor(CobrandProvider.getInstance(UpsellWizard.this).getTodayTextColor());
                }

                // load the indicator dots
                ViewGroup wizardDots = (ViewGroup) mPageLayout.getToolbarWrapper().findViewById(R.id.wizard_dots);

                CobrandProvider cobrandProvider = CobrandProvider.getInstance(container.getContext());

                // Assumes the wizard_dots layout has at least as many ImageView children as there
                // are pages. Dots past the page count are left as the layout sets them.
                for (int n = 0; n < getCount(); n++) {
                    ImageView iv = (ImageView) wizardDots.getChildAt(n);

                    if (n == curItem) {
                        if (cobrandProvider.useGrayNavIcons()) {
                            iv.setImageResource(R.drawable.dot_black);
                        } else {
                            iv.setImageResource(R.drawable.dot_orange);
                        }

                    } else {
                        iv.setImageResource(R.drawable.dot_gray);
                    }
                    iv.setVisibility(View.VISIBLE);

                }
                // The tip number is one-based here: the first page reports 1.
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
            // The page key and the page view are the same object, as instantiateItem returns.
            return view == (View) object;
        }

        @Override
        public Parcelable saveState() {
            return null;
        }
    }

    /**
     * Each page gets its own client, so mLoadTitle is kept per page.
     */
    private class CoziWebViewClient extends WebViewClient {

        private boolean mLoadTitle = false;

        @Override
        public void onPageFinished(WebView view, String url) {
            // The upgrade button is turned on once any page has finished loading.
            Button upgradeButton = (Button) mPageLayout.getToolbarWrapper().findViewById(R.id.upgrade);
            if (null != upgradeButton) {
                upgradeButton.setEnabled(true);
            }
            setReloading(false);

            if (mLoadTitle) {
                mPageLayout.setTitle(view.getTitle());
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean internal = false;

            String urlLower = url.toLowerCase();

            if (urlLower.startsWith("http://www.vendor.example/mobile-android") || urlLower.equals("http://www.vendor.example/privacy-policy.htm")
                    || urlLower.equals("http://www.vendor.example/terms-of-use.htm") || urlLower.startsWith("http://www.vendor.example/help-mobile")) {

                internal = true;
            }

            if (internal) {
                setReloading(true);
                view.loadUrl(url);
                // From the first followed internal link on, each finished load in this view
                // replaces the wizard title with the HTML page title. The first loadUrl for a page
                // does not pass through here, so it keeps the wizard title.
                mLoadTitle = true;

            } else {

                // If not internal, show external url.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No installed app handles this link; stay on the current page.
                }

            }

            // Always returns true, so the WebView never follows a link by itself. Listed site URLs
            // are loaded again in this same page view, and every other URL goes to an outside app
            // through ACTION_VIEW.
            return true;
        }
    }

}
