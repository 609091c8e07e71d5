package com.cyrazo.androidtmobile.activity;

import android.app.Activity;

import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.util.PreferencesUtils;

/**
 * Upsell screens related to the Month view calendar.
 */
public class MonthViewWizard extends UpsellWizard {
    
    /**
     * Specifies the kind of month view tips we should be showing
     * @param source - upgrade activity
     * @param isGold - whether or not the household is currently gold
     * @param URLBase - base of the tip page urls
     */
    public static void showMonthViewTips(Activity source, boolean isGold, String URLBase) {

        String[] htmlUrls;

        // Gold households get the plain pages; others get subscribe versions of the first and last
        // pages. For example, base "tip" gives "tip1-subscribe.htm".
        if (isGold) {
            htmlUrls = new String[] { URLBase + "1.htm", 
                    URLBase + "2.htm", 
                    URLBase + "3.htm", 
                    URLBase + "4.htm",
                    URLBase + "5.htm" };
        }
        else {
            htmlUrls = new String[] { URLBase + "1-subscribe.htm", 
                    URLBase + "2.htm", 
                    URLBase + "3.htm", 
                    URLBase + "4.htm",
                    URLBase + "5-subscribe.htm" };
        }

        String[] titleBarIds = source.getResources().getStringArray(R.array.month_view_tips);
        
        UpsellWizard.showWizard(source, isGold, htmlUrls, titleBarIds, MonthViewWizard.class);
    }
    
    /* (non-Javadoc)
     * @see com.cyrazo.androidtmobile.activity.UpsellWizard#recordWizardShown()
     */
    @Override
    protected void recordWizardShown() {
        // set flag so we don't show this guy again
        PreferencesUtils.putBoolean(MonthViewWizard.this, PreferencesUtils.CoziPreference.MONTH_VIEW_UPSELL_SHOWN, true);
    }

    /* (non-Javadoc)
     * @see com.cyrazo.androidtmobile.activity.UpsellWizard#getUpsellEvent()
     */
    @Override
    protected String getUpsellEvent() {
        return "Premium Monthview Upsell View";
    }
    
    /* (non-Javadoc)
     * @see com.cyrazo.androidtmobile.activity.UpsellWizard#getSubscriptionOfferingUrl(String)
     */
    @Override
    protected String getSubscriptionOfferingUrl(String subscriptionOfferingUrl) {
    	StringBuffer monthViewSubscriptionOfferingUrl = new StringBuffer(subscriptionOfferingUrl);
    	// The URL must contain ".htm". Otherwise the index is -1 and insert throws
    	// StringIndexOutOfBoundsException. The suffix goes before the last match: "offer.htm"
    	// becomes "offer-MonthView.htm".
    	int lastIndexOfHtm = monthViewSubscriptionOfferingUrl.lastIndexOf(".htm");
    	monthViewSubscriptionOfferingUrl.insert(lastIndexOfHtm, "-MonthView");
        return monthViewSubscriptionOfferingUrl.toString();
    }

    /* (non-Javadoc)
     * @see com.cyrazo.androidtmobile.activity.UpsellWizard#getAnalyticsContext()
     */
    @Override
    protected String getAnalyticsContext() {
        return "Month View";
    }

    /* (non-Javadoc)
     * @see com.cyrazo.androidtmobile.activity.UpsellWizard#getTipEvent(boolean)
     */
    @Override
    protected String getTipEvent(boolean showUpsell) {
        // showUpsell true means the household is free, so the free tip event is used.
        String ret = showUpsell ? "Free Month View Tip" : "Premium Month View Tip";
        return ret;
    }
}
