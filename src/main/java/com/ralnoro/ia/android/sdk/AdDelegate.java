package com.ralnoro.ia.android.sdk;

/**
 * Receives the events of an ad. Every callback does nothing by default, and the will* questions
 * answer true, so a subclass overrides only what it cares about.
 */
public class AdDelegate {

    /** The server had no ad to show and sent its default (house) content. */
    public void onDefaultLoaded(AbstractAd ad) {
    }

    public void onLoaded(AbstractAd ad) {
    }

    public void onLoadFailed(AbstractAd ad, int errorCode, String description, String failingUrl) {
    }

    /** @param url the page to expand into, or null to expand the ad itself */
    public boolean willExpand(AbstractAd ad, String url) {
        return true;
    }

    public void onExpandFinished(AbstractAd ad) {
    }

    public boolean willClose(AbstractAd ad) {
        return true;
    }

    public void onClosed(AbstractAd ad) {
    }

    public boolean willBeginAction(AbstractAd ad, String url) {
        return true;
    }

    public void onActionFinished(AbstractAd ad) {
    }
}
