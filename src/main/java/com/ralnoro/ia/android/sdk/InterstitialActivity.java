/*
 * Hosts an Interstitial in its own activity. onCreate takes the object handed over through
 * LaggingActivity and asks it to build the content view, and the back key, start, stop and destroy
 * events are then passed on to it.
 */
package com.ralnoro.ia.android.sdk;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

/**
 * Hosts an Interstitial
 */
public class InterstitialActivity extends LaggingActivity {
	protected Interstitial interstitial;

	@Override
	void onCreate(Bundle icicle, Object activityObject) {
		interstitial = (Interstitial) activityObject;
		if (interstitial == null) {
			finish();
			return;
		}
		// Window features must be requested before setContentView, so this block has to come
		// before the onOpen call below.
		if (interstitial.isFullScreen) {
			getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(interstitial.onOpen(this));
	}

	@Override
	public void onBackPressed() {
		interstitial.close();
	}

	@Override
	protected void onStart() {
		interstitial.onVisibilityChange(true);
		super.onStart();
	}

	@Override
	protected void onStop() {
		interstitial.onVisibilityChange(false);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (interstitial != null) {
			interstitial.onDestroy();
		}
	}
}
