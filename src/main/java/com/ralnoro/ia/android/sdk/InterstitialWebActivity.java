/*
 * An in-app browser activity for an InterstitialWebBrowser handed over through LaggingActivity.
 * onCreate builds a button row (back, forward, refresh, close) with a thin progress bar above a
 * WebView, then calls browser.onOpen. The first onStart loads the browser's URL. The toolbar
 * buttons, options menu items and back key all go through the same back, forward, refresh and
 * finish steps. The WebView clients move the progress bar and update the forward control.
 * onDestroy stops loading and calls browser.onClose.
 */
package com.ralnoro.ia.android.sdk;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class InterstitialWebActivity extends LaggingActivity {
	// Subviews
	private MenuItem closeItem, backItem, forwardItem, refreshItem;
	private ImageView closeButton, backButton, forwardButton, refreshButton;
	private ProgressBar progressBar;
	WebView webView;

	/**
	 * Makes sure the URL loads only on the first onStart. Without it, coming back from the stopped
	 * state would load the start page again and lose where the user had navigated.
	 */
	boolean firstStart = true;

	InterstitialWebBrowser browser;

	/**
	 * Finds a drawable by name in the app's own package at runtime. getIdentifier returns 0 when
	 * no such resource exists.
	 */
	private int drawableId(String name) {
		return getResources().getIdentifier(name, "drawable", getPackageName());
	}

	@Override
	void onCreate(Bundle icicle, Object activityObject) {
		browser = (InterstitialWebBrowser) activityObject;
		// No object was registered under the intent's id, so the activity closes at once. webView
		// is never created in that case.
		if (browser == null) {
			finish();
			return;
		}

		Honeycomb.showActionBar(this, false);

		backButton = new ImageView(this);
		// The ids 1 and 2 let the views below anchor with RIGHT_OF and BELOW. The chain runs back,
		// then forward, then refresh from the left edge.
		backButton.setId(1);
		RelativeLayout.LayoutParams backLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		backLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		backLayout.setMargins(10, 0, 10, 0);
		backButton.setLayoutParams(backLayout);
		backButton.setImageResource(drawableId("ic_menu_back"));
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});

		forwardButton = new ImageView(this);
		forwardButton.setId(2);
		RelativeLayout.LayoutParams forwardLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		forwardLayout.addRule(RelativeLayout.RIGHT_OF, 1);
		forwardLayout.setMargins(10, 0, 10, 0);
		forwardButton.setLayoutParams(forwardLayout);
		forwardButton.setImageResource(drawableId("ic_menu_forward"));
		forwardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				forward();
			}
		});

		refreshButton = new ImageView(this);
		RelativeLayout.LayoutParams refreshLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		refreshLayout.addRule(RelativeLayout.RIGHT_OF, 2);
		refreshLayout.setMargins(10, 0, 10, 0);
		refreshButton.setLayoutParams(refreshLayout);
		refreshButton.setImageResource(drawableId("ic_menu_refresh"));
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refresh();
			}
		});

		closeButton = new ImageView(this);
		RelativeLayout.LayoutParams closeLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Close is pinned to the right edge on its own, outside the left-to-right chain.
		closeLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		closeButton.setLayoutParams(closeLayout);
		closeButton.setImageResource(drawableId("btn_close_normal"));
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The horizontal style is needed for setProgress to draw a 0–100 bar. It is 8 pixels tall
		// and sits below the back button. The -4 top margin pulls it up so it overlaps the button
		// row by 4 pixels.
		progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		RelativeLayout.LayoutParams progressLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 8);
		progressLayout.addRule(RelativeLayout.BELOW, 1);
		progressLayout.setMargins(0, -4, 0, 0);
		progressBar.setLayoutParams(progressLayout);

		RelativeLayout buttonView = new RelativeLayout(this);
		buttonView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));
		buttonView.addView(backButton);
		buttonView.addView(forwardButton);
		buttonView.addView(refreshButton);
		buttonView.addView(closeButton);
		buttonView.addView(progressBar);

		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setBuiltInZoomControls(true);
		Honeycomb.setLoadWithOverviewMode(webView);
		// A height of 0 with weight 1 makes the WebView take all the vertical space left below the
		// button row.
		webView.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 0, 1));
		webView.setWebViewClient(new InterstitialWebClient());
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				progressBar.setProgress(progress);
			}
		});
		// The menu does not exist yet, so forwardItem is null here and only the button is set. A
		// new WebView has no forward history, so the forward button starts dimmed or hidden.
		adjustButtons();

		LinearLayout view = new LinearLayout(this);
		view.setOrientation(LinearLayout.VERTICAL);
		view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		view.addView(buttonView);
		view.addView(webView);
		setContentView(view);

		// The browser is told only after the content view is set, so the WebView is already in
		// place.
		browser.onOpen(this);
	}

	@Override
	protected void onDestroy() {
		// Stop loading and detach the client before the browser is closed
		if (browser != null) {
			// A non-null browser means onCreate got past its early return and created webView.
			webView.stopLoading();
			webView.setWebViewClient(null);

			browser.onClose();
		}

		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		backItem = menu.add("Back");
		backItem.setIcon(drawableId("ic_menu_back"));

		forwardItem = menu.add("Forward");
		forwardItem.setIcon(drawableId("ic_menu_forward"));

		refreshItem = menu.add("Refresh");
		refreshItem.setIcon(drawableId("ic_menu_refresh"));

		closeItem = menu.add("Close");
		closeItem.setIcon(drawableId("btn_close_normal"));

		// The menu is built after onCreate, so the Forward item's enabled state is synced here.
		adjustButtons();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (firstStart) {
			firstStart = false;
			// Loading waits until the browser has been opened and the activity is starting.
			webView.loadUrl(browser.getUrl());
		}
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Items are matched by identity against the fields set in onCreateOptionsMenu. Any other
		// item goes to the superclass.
		boolean handled = true;
		if (item == backItem) {
			back();
		} else if (item == forwardItem) {
			forward();
		} else if (item == refreshItem) {
			refresh();
		} else if (item == closeItem) {
			finish();
		} else {
			handled = super.onMenuItemSelected(featureId, item);
		}
		return handled;
	}

	@Override
	public void onBackPressed() {
		// The back key steps back through history and closes only when there is no page to go back
		// to.
		back();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar's home item closes the browser, and the return value still comes from
		// super.
		case android.R.id.home:
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shows the WebView's error description in a dialog that cannot be cancelled. OK only
	 * dismisses it, and the activity stays open.
	 */
	private void showError(int errorCode, String description, String failingUrl) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Cannot load web page");
		builder.setMessage(description);
		builder.setCancelable(false);
		builder.setPositiveButton(android.R.string.ok, null);
		builder.create().show();
	}

	/**
	 * The forward control follows canGoForward. When Honeycomb.running() is true, the button fades
	 * to 0.6 alpha. Otherwise it becomes INVISIBLE, which keeps its space so refresh stays in
	 * place.
	 */
	private void adjustButtons() {
		if (forwardItem != null) {
			forwardItem.setEnabled(webView.canGoForward());
		}
		if (Honeycomb.running()) {
			Honeycomb.setViewAlpha(forwardButton, webView.canGoForward() ? 1f : 0.6f);
		} else {
			forwardButton.setVisibility(webView.canGoForward() ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * With no history left, back closes the activity.
	 */
	private void back() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			finish();
		}
	}

	private void forward() {
		if (webView.canGoForward()) {
			webView.goForward();
		}
	}

	private void refresh() {
		webView.reload();
	}

	private class InterstitialWebClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// The bar resets to 0 at each page start, so it never shows the previous page's
			// progress.
			progressBar.setProgress(0);
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			progressBar.setVisibility(View.INVISIBLE);
			// Navigation history may have changed, so forward availability is checked again.
			adjustButtons();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// A failed load also hides the bar and updates the forward control before the dialog
			// appears.
			progressBar.setVisibility(View.INVISIBLE);
			adjustButtons();
			showError(errorCode, description, failingUrl);
		}
	}
}
