package com.ralnoro.ia.android.sdk;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Shows a URL in an InterstitialWebActivity and tells its delegate when that browser closes.
 */
public class InterstitialWebBrowser {

    public static interface Delegate {
        public void onClose();
    }

    private String url;
    private Delegate delegate;
    private WeakReference<InterstitialWebActivity> activity = new WeakReference<InterstitialWebActivity>(null);

    public void show(Activity parentActivity, String url, Delegate delegate) {
        this.url = url;
        this.delegate = delegate;
        // Hands this object to InterstitialWebActivity, which calls onOpen() from its onCreate.
        LaggingActivity.start(parentActivity, InterstitialWebActivity.class, this);
    }

    public Activity getActivity() {
        return activity.get();
    }

    public String getUrl() {
        return url;
    }

    public void close() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    void onOpen(InterstitialWebActivity activity) {
        this.activity = new WeakReference<InterstitialWebActivity>(activity);
    }

    void onClose() {
        activity.clear();
        if (delegate != null) {
            delegate.onClose();
        }
    }
}
