/*
 * Abstract activity that shows a swipeable wizard of web pages, with URLs, titles and an upsell
 * flag passed as intent extras by showWizard. onCreate reads the extras and finishes at once if
 * either array is missing, then builds the pager and restores the saved page. The pager adapter
 * makes one WebView per page, and on each page change it updates the title, the page dots and a
 * tip analytics event. The upgrade button reads the current subscription offering and opens its
 * web page, while subclasses supply the event names, the analytics context and the offering URL.
 */
package com.cyrazo.android.activity;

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

import com.cyrazo.android.CoziAndroid;
import com.cyrazo.android.R;
import com.cyrazo.android.cache.ResourceState;
import com.cyrazo.android.data.CobrandProvider;
import com.cyrazo.android.data.HouseholdProvider;
import com.cyrazo.android.data.SubscriptionProvider;
import com.cyrazo.android.model.Household;
import com.cyrazo.android.model.SubscriptionOffering;
import com.cyrazo.android.util.AnalyticsUtils;

import java.util.HashMap;

public abstract class UpsellWizard extends CoziBaseActivity {

	public static final String KEY_URLS = "urls";
	public static final String KEY_TITLES = "titles";
	public static final String KEY_SHOW_UPSELL_BUTTON = "showUpsell";
	private static final String KEY_CURRENT_ITEM = "currentItem";
	protected static final int HOME_ITEM_ID = 2;
	protected static final int REFRESH_ITEM_ID = 1;

	/**
	 * Starts at -1, not any valid page index, so the first finishUpdate (page 0) always updates
	 * the title and dots and logs the first tip.
	 */
	private int mCurrentPage = -1;
	private ViewPager mWizard;

	/**
	 * Defaults to showing the upgrade button when the extra is absent; showWizard stores the
	 * inverse of its freemium flag here.
	 */
	private boolean mShowUpsell = true;

	protected String[] mUrls = null;
	protected String[] mTitles = null;
	protected int menuRefreshId = R.string.menu_refresh;
	protected int menuHomeId = R.string.menu_home;

	/**
	 * Its arrays hide the outer fields of the same name; the page count comes from the URL array,
	 * so the title array needs an entry for each URL position.
	 */
	public class UpsellPagerAdapter extends PagerAdapter {

		String[] mUrls = null;
		String[] mTitles = null;

		public UpsellPagerAdapter(String[] urls, String[] titles) {
			mUrls = urls;
			mTitles = titles;
		}

		@Override
		public int getCount() {
			return mUrls.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			WebView web = new WebView(container.getContext());

			web.setWebViewClient(new CoziWebViewClient());
			web.loadUrl(mUrls[position]);
			container.addView(web);
			return web;
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			// Works only with a ViewPager container, since it casts the container to read the
			// current item.
			int curItem = ((ViewPager) container).getCurrentItem();
			if (mCurrentPage != curItem) {
				mPageLayout.setTitle(mTitles[curItem]);

				TextView tv = (TextView) findViewById(R.id.page_name);
				if (tv != null) {
					tv.setText(mTitles[curItem]);
					tv.setTextColor(CobrandProvider.getInstance(UpsellWizard.this).getTodayTextColor());
				}

				ViewGroup screens = (ViewGroup) mPageLayout.getToolbarWrapper().findViewById(R.id.wizard_dots);
				CobrandProvider provider = CobrandProvider.getInstance(container.getContext());
				// Needs the wizard_dots group to hold at least getCount() ImageView children, one
				// per page in page order.
				for (int i = 0; i < getCount(); i++) {
					ImageView v = (ImageView) screens.getChildAt(i);

					if (i == curItem) {
						if (provider.useGrayNavIcons())
							v.setImageResource(R.drawable.dot_black);
						else
							v.setImageResource(R.drawable.dot_orange);
					} else {
						v.setImageResource(R.drawable.dot_gray);
					}
					v.setVisibility(View.VISIBLE);
				}

				// The tip number is 1-based, so page 0 logs 1. mCurrentPage is then updated so
				// later calls on the same page log nothing.
				trackEvent(getTipEvent(mShowUpsell), curItem + 1);
				mCurrentPage = curItem;
			}

			super.finishUpdate(container);
		}

		@Override
		public boolean isViewFromObject(View view, Object img) {
			// Pages are keyed by the WebView itself, which instantiateItem returns.
			return (view == (View) img);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object img) {
			container.removeView((View) img);
		}

		@Override
		public Parcelable saveState() {
			// The adapter saves no state; the current page index is kept in onSaveInstanceState
			// instead.
			return null;
		}
	}

	private class CoziWebViewClient extends WebViewClient {
		/**
		 * One client is made per page, so this flag is per page; it turns on only after a link is
		 * kept inside the pane, so the wizard title changes only for pages reached that way.
		 */
		private boolean mLoadTitle = false;

		@Override
		public void onPageFinished(WebView view, String url) {
			// Turns the upgrade button on and clears the reloading state once any page finishes
			// loading.
			Button upgrade = (Button) mPageLayout.getToolbarWrapper().findViewById(R.id.upgrade);
			if (upgrade != null) {
				upgrade.setEnabled(true);
			}
			setReloading(false);

			if (mLoadTitle) {
				mPageLayout.setTitle(view.getTitle());
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Lowercased only for the checks below; the unchanged url is what gets loaded or
			// handed on.
			String tempURL = url.toLowerCase();

			if (tempURL.startsWith("http://www.familyplanner.example/mobile-android") || tempURL.equals("http://www.familyplanner.example/privacy-policy.htm") || tempURL.equals("http://www.familyplanner.example/terms-of-use.htm") || tempURL.startsWith("http://www.familyplanner.example/help-mobile")) {
				setReloading(true);
				view.loadUrl(url);
				mLoadTitle = true;
			} else {
				Intent browser = new Intent(Intent.ACTION_VIEW);
				browser.setData(Uri.parse(url));
				try {
					UpsellWizard.this.startActivity(browser);
				} catch (ActivityNotFoundException e) {
					// no installed app handles this link; stay on the current page
				}
			}

			// Returning true stops the WebView from loading the link itself in either branch,
			// because both were handled above.
			return true;
		}
	}

	protected static void showWizard(Activity parent, boolean freemium, String[] pieces, String[] propertyTitles, Class<?> theClass) {
		Intent i = new Intent(parent, theClass);

		// Without history, the wizard is not kept in the back stack once the user leaves it.
		i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		i.putExtra(KEY_URLS, pieces);
		i.putExtra(KEY_TITLES, propertyTitles);
		i.putExtra(KEY_SHOW_UPSELL_BUTTON, !freemium);
		parent.startActivity(i);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retVal = true;

		/* Back button moves to the previous wizard page, if possible */
		if (keyCode == KeyEvent.KEYCODE_BACK && mWizard.getCurrentItem() > 0) {
			// On page 1 or later, Back steps to the page before it; on page 0 (or for other keys)
			// the base class handles the key.
			mWizard.setCurrentItem(mWizard.getCurrentItem() - 1, true);
		} else {
			retVal = super.onKeyDown(keyCode, event);
		}

		return retVal;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(Menu.NONE, REFRESH_ITEM_ID, 0, menuRefreshId);
		menu.add(Menu.NONE, HOME_ITEM_ID, 0, menuHomeId);

		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		// Refresh does nothing here but still marks the item as handled.
		case REFRESH_ITEM_ID: {
			break;
		}
		case HOME_ITEM_ID: {
			Intent intent = new Intent(getApplication(), CoziAndroid.class);
			startActivity(intent);
			break;
		}
		default:
			result = super.onMenuItemSelected(featureId, item);
		}
		return result;
	}

	@Override
	protected void verifyAuthentication() {
	}

	@Override
	protected void showGoldWelcome() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/* Get the urls for the wizard pages */
		Bundle hands = getIntent().getExtras();

		if (hands != null) {
			mTitles = hands.getStringArray(KEY_TITLES);
			mUrls = hands.getStringArray(KEY_URLS);

			mShowUpsell = hands.getBoolean(KEY_SHOW_UPSELL_BUTTON, mShowUpsell);
		}

		// Both arrays must be present; the early return skips setupViews, so mWizard stays null
		// for this instance.
		if (mTitles == null || mUrls == null) {
			finish();
			return;
		}

		// setupViews must run first because setupData uses the mWizard it creates.
		setupViews();
		setupData(savedInstanceState);

		recordWizardShown();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_CURRENT_ITEM, mWizard.getCurrentItem());
	}

	private void setupViews() {
		int titleLayout = getToolbarLayoutId();

		CobrandProvider p = CobrandProvider.getInstance(this);
		Household house = HouseholdProvider.getInstance(this).getHousehold();

		// Uses the subclass toolbar layout from getToolbarLayoutId along with the wizard layouts.
		setContentView(R.layout.upsell_wizard, R.layout.upsell_wizard_content, titleLayout);

		if (mPageLayout.isLargeScreenDevice()) {
			mPageLayout.setWhitePaneHeaderView(R.layout.upsell_wizard_header, true);
		}

		/* Set up the add button */
		ImageView button = (ImageView) findViewById(R.id.btn_title_add);
		if (button != null) {
			button.setImageResource(R.drawable.btn_close);
		}

		/* Set up the upgrade button */
		Button upgrade = (Button) findViewById(R.id.upgrade);
		// The button label uses the short brand name for the current household.
		String productShortName = p.getBrandNameShort(house);

		upgrade.setText(getString(R.string.get_product, productShortName));

		if (!mShowUpsell) {
			upgrade.setVisibility(View.GONE);
		}

		/* Grab the wizard controller */
		mWizard = (ViewPager) findViewById(R.id.upsell_pager);
		// The pager gets the same arrays read from the intent extras.
		mWizard.setAdapter(new UpsellPagerAdapter(mUrls, mTitles));

		setupTitleBar();
	}

	/**
	 * Called once from onCreate after the views and saved page are set up.
	 */
	protected abstract void recordWizardShown();

	protected abstract String getUpsellEvent();

	protected abstract String getTipEvent(boolean showUpsell);

	protected abstract String getAnalyticsContext();

	protected abstract String getSubscriptionOfferingUrl(String offeringUrl);

	@Override
	public boolean isEditActivity() {
		return false;
	}

	@Override
	public ResourceState.CoziDataType[] getDataTypes() {
		return null;
	}

	@Override
	public void dataUpdated() {
	}

	@Override
	public void checkForErrors() {
	}

	/**
	 * Closing the wizard returns RESULT_OK, the same as buttonCancel.
	 */
	public void onAddClick(View view) {
		setResult(Activity.RESULT_OK);
		finish();
	}

	public void buttonCancel(View theButton) {
		setResult(Activity.RESULT_OK);
		finish();
	}

	public void trackEvent(String event, int tipNumber) {

		// Each event carries one variable, the tip number, as a string.
		String[] vars = { "Tip Number" };
		String[] values = { String.valueOf(tipNumber) };

		AnalyticsUtils.trackEvent(this, event, vars, values);
	}

	public void buttonUpgrade(View view) {
		// Go to gold page
		SubscriptionProvider provider = SubscriptionProvider.getInstance(this);
		SubscriptionOffering offering = provider.getSubscriptionOffering();

		// With no offering available, tapping upgrade does nothing, and no event is logged.
		if (offering != null) {
			// Unlike finishUpdate, this passes the zero-based page index.
			trackEvent(getUpsellEvent(), mWizard.getCurrentItem());
			Household house = HouseholdProvider.getInstance(this).getHousehold();
			String textTitle = CobrandProvider.getInstance(this).getUpsellPageTitle(house);

			HashMap<String, String> properties = new HashMap<String, String>();
			properties.put("extraAnalyticsContext", getAnalyticsContext());
			// When the offering lists no products, null is passed as the activity class instead of
			// UpsellWebView.
			Class<? extends CoziWebView> activityClass = offering.getProducts().isEmpty() ? null : UpsellWebView.class;
			CoziWebView.showWebView(this, getSubscriptionOfferingUrl(offering.getOfferingUrl()), textTitle, null, activityClass);
		}
	}

	@Override
	protected void updateErrorDialogDismissed() {
	}

	private void setupData(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Jumps to the saved page without animation; 0 is used if the key is missing.
			mWizard.setCurrentItem(savedInstanceState.getInt(KEY_CURRENT_ITEM, 0), false);
		}
	}

	/**
	 * Subclasses may override this to supply their own toolbar layout.
	 */
	protected int getToolbarLayoutId() {
		return R.layout.wizard_upsell_toolbar;
	}

	@Override
	protected int[] getButtonsToCobrand() {
		// Only the upgrade button gets cobrand styling.
		return new int[] { R.id.upgrade };
	}
}
