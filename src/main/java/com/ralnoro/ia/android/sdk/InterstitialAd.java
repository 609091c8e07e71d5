/*
 * Full-screen ad that puts the inherited webView inside an Interstitial and passes itself as that
 * Interstitial's Delegate. It keeps a strong reference to itself from show until closeView.
 */
package com.ralnoro.ia.android.sdk;

import android.app.Activity;
import android.view.View;

/**
 * Interstitial full-screen Ad.
 */
public class InterstitialAd extends AbstractAd implements Interstitial.Delegate {
	private Interstitial mraidInterstitial;
	private boolean hasCustomCloseIcon = false;
	private InterstitialAd retainedThis;
	
	public InterstitialAd(Activity parentActivity) {
		super(parentActivity);
		isInterstitial = true;
		mraidInterstitial = new Interstitial(webView);
	}

	@Override
	public View getView() {
		return mraidInterstitial.view;
	}

	public void show() {
		// No activity exists yet, so this only stores the flag. onOpen applies it when it builds
		// the close area.
		mraidInterstitial.setUsesCloseIcon(!hasCustomCloseIcon);
		retainedThis = this; // prevent garbage collection while interstitial
		mraidInterstitial.show(parentActivity, this);
	}

	@Override
	protected void closeView() {
		mraidInterstitial.doClose();
		retainedThis = null; // allow original reference to garbage collect
	}

	@Override
	protected void mraidUseCustomClose(boolean useCustomClose) {
		// Regular interstitial case
		if (expansionInterstitial == null) {
			hasCustomCloseIcon = useCustomClose;
			mraidInterstitial.setUsesCloseIcon(!hasCustomCloseIcon);
		}
		// Expanded banner or MRAID interstitial case
		else {
			// This only stores the flag. It changes the icon when that interstitial next builds
			// its close area.
			expansionInterstitial.usesCloseIcon = !useCustomClose;
		}
	}
}
