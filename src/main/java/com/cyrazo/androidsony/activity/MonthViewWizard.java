/*
 * Shows the month view tips wizard and supplies its month view settings to the UpsellWizard base.
 * showMonthViewTips builds five page URLs from a given prefix plus the tip strings and passes them
 * to showWizard with this class. The overrides give the preference to record, the analytics event
 * names and the month view subscription URL.
 */
package com.cyrazo.androidsony.activity;

import android.app.Activity;

import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.util.PreferencesUtils;

public class MonthViewWizard extends UpsellWizard
{
  public static void showMonthViewTips(Activity activity,
    boolean isGold, String subscriptionOfferingUrl)
  {
    String[] urls;
    // Gold users get five plain pages; other users get "-subscribe" versions of the first and last
    // pages.
    if (isGold)
    {
      urls = new String[] { subscriptionOfferingUrl + "1.htm",
          subscriptionOfferingUrl + "2.htm",
          subscriptionOfferingUrl + "3.htm",
          subscriptionOfferingUrl + "4.htm",
          subscriptionOfferingUrl + "5.htm" };
    }
    else
    {
      urls = new String[] { subscriptionOfferingUrl + "1-subscribe.htm",
          subscriptionOfferingUrl + "2.htm",
          subscriptionOfferingUrl + "3.htm",
          subscriptionOfferingUrl + "4.htm",
          subscriptionOfferingUrl + "5-subscribe.htm" };
    }

    String[] list = activity.getResources().getStringArray(R.array.month_view_tips);
    showWizard(activity, isGold, urls, list, MonthViewWizard.class);
  }

  @Override
  protected void recordWizardShown()
  {
    PreferencesUtils.putBoolean(this,
        PreferencesUtils.CoziPreference.MONTH_VIEW_UPSELL_SHOWN, true);
  }

  @Override
  protected String getUpsellEvent()
  {
    return "Premium Monthview Upsell View";
  }

  @Override
  protected String getSubscriptionOfferingUrl(String subscriptionOfferingUrl)
  {
    // Inserts "-MonthView" before the last ".htm": "offer.htm" becomes "offer-MonthView.htm". With
    // no ".htm", lastIndexOf returns -1 and StringBuffer.insert throws
    // StringIndexOutOfBoundsException.
    StringBuffer monthViewSubscriptionOfferingUrl = new StringBuffer(subscriptionOfferingUrl);
    int lastIndexOfHtm = monthViewSubscriptionOfferingUrl.lastIndexOf(".htm");
    monthViewSubscriptionOfferingUrl.insert(lastIndexOfHtm, "-MonthView");
    return monthViewSubscriptionOfferingUrl.toString();
  }

  @Override
  protected String getAnalyticsContext()
  {
    return "Month View";
  }

  @Override
  protected String getTipEvent(boolean showUpsell)
  {
    // showUpsell true gives the free-tier tip event, false the premium one.
    return showUpsell ? "Free Month View Tip" : "Premium Month View Tip";
  }
}
