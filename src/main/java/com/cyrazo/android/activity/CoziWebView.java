/*
 * Shows a URL in a WebView under a title, with a toolbar whose buttons subclasses caption, hide
 * and wire up by index. showWebView builds the launch intent, appending a laf query value chosen
 * from the household and copying any extra strings. onCreate then runs setupViews, which builds
 * the toolbar and WebView, and setupData, which starts the load. Toolbar buttons stay disabled
 * until the page client reports a finished load. Links to a fixed set of site pages load in place,
 * while every other link is passed to another app through ACTION_VIEW.
 */
package com.cyrazo.android.activity;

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

import com.cyrazo.android.CoziAndroid;
import com.cyrazo.android.R;
import com.cyrazo.android.cache.ResourceState;
import com.cyrazo.android.data.CobrandProvider;
import com.cyrazo.android.data.HouseholdProvider;
import com.cyrazo.android.model.Household;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class CoziWebView extends CoziBaseActivity {

	public static final String KEY_URL = "url";

	public static final String KEY_TITLE = "title";

	public static final String KEY_CUSTOM_WEB_VIEW = "custom_web_view";

	public static final String EXTRA_ADVERTISING_PRODUCT_AREA = "advertising_site_id";

	protected static final int REFRESH_ITEM_ID = Menu.FIRST;

	protected static final int HOME_ITEM_ID = Menu.FIRST + 1;

	/**
	 * Menu title string resources; subclasses can replace them.
	 */
	protected int menuRefreshId = R.string.menu_refresh;

	protected int menuHomeId = R.string.menu_home;

	private WebView mWebView;

	private String mAdvertisingProductArea = null;

	/**
	 * Back steps through the page history first and only leaves the activity when there is none.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
			mWebView.goBack();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(Menu.NONE, REFRESH_ITEM_ID, Menu.NONE, menuRefreshId);
		menu.add(Menu.NONE, HOME_ITEM_ID, Menu.NONE, menuHomeId);
		return true;
	}

	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean retValue;
		switch (item.getItemId()) {
		case REFRESH_ITEM_ID:
			mWebView.reload();
			retValue = true;
			break;
		case HOME_ITEM_ID:
			// Opens the app's main activity rather than going back.
			startActivity(new Intent(getApplication(), CoziAndroid.class));
			retValue = true;
			break;
		default:
			retValue = super.onMenuItemSelected(featureId, item);
			break;

		}
		return retValue;
	}

	private class CoziWebViewClient extends WebViewClient {

		/**
		 * Turns true after the first in-place link and stays true, so later finished pages set the
		 * toolbar title from the page; the first page keeps the title from the intent.
		 */
		private boolean mLoadTitle = false;

		public void onPageFinished(WebView view, String url) {

			ViewGroup viewGroup = mPageLayout.getToolbarWrapper();
			Button button;

			// Enables only the buttons the subclass marks visible, since setupViews disabled all
			// of them; every toolbar child is cast to Button, so the toolbar may hold only
			// buttons.
			for (int i = 0; i < viewGroup.getChildCount(); i++) {
				button = (Button) viewGroup.getChildAt(i);

				if (isButtonVisible(i)) {
					button.setEnabled(true);
				}

			}

			setReloading(false);
			if (mLoadTitle) {
				mPageLayout.setTitle(view.getTitle());
			}
		}

		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			String urlLower = url.toLowerCase();

			// Lowercasing makes the match ignore case, but the unchanged URL is the one loaded.
			if (urlLower.startsWith("http://www.cyrazo.com/mobile-android")
					|| urlLower.equals("http://www.cyrazo.com/privacy-policy.htm")
					|| urlLower.equals("http://www.cyrazo.com/terms-of-use.htm")
					|| urlLower.startsWith("http://www.cyrazo.com/help-mobile")) {
				setReloading(true);
				view.loadUrl(url);
				mLoadTitle = true;
			} else {
				// Otherwise, the link is not for a page on Cozi so launch
				// another Activity that handles URLs
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				try {
					CoziWebView.this.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// no installed app handles this link; stay on the current page
				}
			}
			// Always true, so the WebView never follows a link itself: it is either loaded
			// explicitly above or handed to another app.
			return true;
		}
	}

	public static void showWebView(Context context, String url, String title) {
		showWebView(context, url, title, null, null);
	}

	public static void showWebView(Context context, String url, String title,
			Map<String, String> extradataMap, Class<? extends CoziWebView> cls) {

		Household household = HouseholdProvider.getInstance(context)
				.getHousehold();

		if (household != null) {
			// Example: with isMlfoPlus false and isCoziGold true, "…/page" becomes "…/page?laf=1";
			// with no household the URL is unchanged.
			if (household.isMlfoPlus()) {
				url += "?laf=2";
			} else if (household.isCoziGold()) {
				url += "?laf=1";
			} else {
				url += "?laf=0";
			}
		}

		// A null class launches this base screen; subclasses pass their own class to change the
		// toolbar.
		if (cls == null) {
			cls = CoziWebView.class;
		}
		Intent i = new Intent(context, cls);
		i.putExtra(KEY_URL, url);
		i.putExtra(KEY_TITLE, title);

		if (extradataMap != null) {
			Iterator<Entry<String, String>> iterator = extradataMap.entrySet()
					.iterator();
			Entry<String, String> entrySet;
			while (iterator.hasNext()) {
				entrySet = iterator.next();
				// Copied as string extras after url and title, so a key equal to either replaces
				// that value.
				i.putExtra(entrySet.getKey(), entrySet.getValue());
			}
		}
		// keep the web view out of the activity history
		i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		context.startActivity(i);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getIntent().getExtras();

		mAdvertisingProductArea = bundle
				.getString(EXTRA_ADVERTISING_PRODUCT_AREA);
		setupViews();
		setupData(savedInstanceState);
	}
	
	/**
	 * Empty overrides of base hooks, so on this screen they do nothing.
	 */
	protected void verifyAuthentication() {

	}

	protected void showGoldWelcome() {

	}

	public String getAdvertisingProductArea() {
		return mAdvertisingProductArea;
	}

	protected boolean useSponsorshipBar() {
		return true;
	}

	private void setupViews() {
		// Subclasses choose the toolbar by overriding getToolbarLayoutId; the default is the done
		// toolbar.
		final int toolbar = getToolbarLayoutId();

		CobrandProvider provider = CobrandProvider.getInstance(this);
		Household household = HouseholdProvider.getInstance(this)
				.getHousehold();
		setContentView(R.layout.webview, R.layout.webview_content, toolbar);

		ViewGroup viewGroup = mPageLayout.getToolbarWrapper();
		Button button;
		String buttonText;
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			button = (Button) viewGroup.getChildAt(i);

			if (isButtonVisible(i)) {
				buttonText = getButtonCaption(i, getResources(), provider,
						household);
				// A null caption keeps the text from the layout.
				if (buttonText != null) {
					button.setText(buttonText);
				}
				if (getButtonOnClickListener(i) != null) {
					button.setOnClickListener(getButtonOnClickListener(i));
				}
				button.setVisibility(View.VISIBLE);
			} else {
				button.setVisibility(View.GONE);
			}
			// Every button starts disabled, visible or not, until onPageFinished enables the
			// visible ones.
			button.setEnabled(false);
		}
		mWebView = (WebView) findViewById(R.id.webview);
		mWebView.setWebViewClient(new CoziWebViewClient());
		setupTitleBar();
	}

	public void buttonDone(View v) {
		setResult(RESULT_OK);
		finish();
	}

	public void buttonCancel(View v) {
	}

	private void setupData(Bundle savedInstanceState) {
		Bundle bundle = getIntent().getExtras();

		// Without extras nothing loads and the title stays unset.
		if (bundle != null) {
			mPageLayout.setTitle(bundle.getString(KEY_TITLE));
			mWebView.loadUrl(bundle.getString(KEY_URL));
			// Reloading shows from load start until onPageFinished clears it.
			setReloading(true);
		}
	}

	protected int getToolbarLayoutId() {
		return R.layout.done_toolbar;
	}

	/**
	 * Hooks keyed by toolbar child index; the defaults show every button with its layout caption
	 * and no added listener.
	 */
	protected String getButtonCaption(int buttonIndex, Resources resources,
			CobrandProvider cobrandProvider, Household household) {
		return null;
	}

	protected boolean isButtonVisible(int buttonIndex) {
		return true;
	}

	protected View.OnClickListener getButtonOnClickListener(int buttonIndex) {
		return null;
	}

	@Override
	public ResourceState.CoziDataType[] getDataTypes() {
		// Returns null for data types, and the update and error hooks below are empty.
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
	protected int[] getButtonsToCobrand() {
		// Only the confirm button is handed to the base class for cobranding.
		return new int[] { R.id.confirm };
	}

	public boolean isEditActivity() {
		return false;
	}
}
