/*
 * Month-view tips wizard built on UpsellWizard; this class supplies the page URLs, the
 * shown-preference flag, the analytics names and the subscription URL for month view.
 * showMonthViewTips builds five page URLs from URLBase, and for non-Gold users the first and last
 * pages use the "-subscribe" variants.
 */
package com.cyrazo.android.activity;

import android.app.Activity;

import com.cyrazo.android.R;
import com.cyrazo.android.util.PreferencesUtils;

public class MonthViewWizard extends UpsellWizard {

	public static void showMonthViewTips(Activity activity, boolean isGold, String URLBase) {
		String[] UrlList;
		if(isGold) {
			UrlList = new String[] {URLBase + "1.htm", 
									URLBase + "2.htm", 
									URLBase + "3.htm", 
									URLBase + "4.htm", 
									URLBase + "5.htm"}; 
		} else {
			UrlList = new String[] {URLBase + "1-subscribe.htm", 
									URLBase + "2.htm", 
									URLBase + "3.htm", 
									URLBase + "4.htm", 
									URLBase + "5-subscribe.htm"}; 
		}
		String[] tipTitles =  activity.getResources().getStringArray(R.array.month_view_tips);
		// Passes this class to the shared wizard, which uses the overridden hooks below.
		UpsellWizard.showWizard(activity, isGold, UrlList, tipTitles, MonthViewWizard.class);
	}

	@Override
	protected void recordWizardShown() {
		// Sets a preference recording that the month-view upsell has been shown.
		PreferencesUtils.putBoolean(this, PreferencesUtils.CoziPreference.MONTH_VIEW_UPSELL_SHOWN, true);
	}

	@Override
	protected String getUpsellEvent() {
		return "Premium Monthview Upsell View";
	}

	@Override
	protected String getSubscriptionOfferingUrl(String url) {
		StringBuffer monthViewSubscriptionOfferingUrl = new StringBuffer(url);
		// Inserts "-MonthView" before the last ".htm"; for example, "offer.htm" becomes
		// "offer-MonthView.htm".
		int lastIndexOfHtm = monthViewSubscriptionOfferingUrl.lastIndexOf(".htm");
		monthViewSubscriptionOfferingUrl.insert(lastIndexOfHtm, "-MonthView");
		return monthViewSubscriptionOfferingUrl.toString();
	}
	
	@Override
	protected String getAnalyticsContext() {
		return "Month View";
	}
	
	@Override
	protected String getTipEvent(boolean showUpsell) {
		// The free tip event is used when showUpsell is true, and the premium one otherwise.
		return showUpsell? "Free Month View Tip" : "Premium Month View Tip";
	}
}
