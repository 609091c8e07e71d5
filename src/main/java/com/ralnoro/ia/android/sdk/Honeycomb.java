package com.ralnoro.ia.android.sdk;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;

/**
 * Calls that exist only from Honeycomb (API 11) on. Callers check running() or rely on each call
 * doing nothing on older systems.
 */
class Honeycomb {

    static boolean running() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    static void showActionBar(Activity activity, boolean show) {
        if (running()) {
            ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                if (show) {
                    actionBar.show();
                } else {
                    actionBar.hide();
                }
            }
        }
    }

    static void setLoadWithOverviewMode(WebView webView) {
        if (running()) {
            webView.getSettings().setLoadWithOverviewMode(true);
        }
    }

    static void setViewAlpha(View view, float alpha) {
        if (running()) {
            view.setAlpha(alpha);
        }
    }
}
