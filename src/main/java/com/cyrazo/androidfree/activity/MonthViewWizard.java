/*
 * Shows the month-view tips as an upsell wizard. It builds five page URLs from a base, and for
 * non-gold users the first and last pages use subscribe variants. Page titles come from a string
 * array. The overrides record in preferences that the wizard was shown and supply its analytics
 * names.
 */
package com.cyrazo.androidfree.activity;

import android.app.Activity;

import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.util.PreferencesUtils;

public class MonthViewWizard extends UpsellWizard 
{       
   public static void showMonthViewTips(Activity activity, boolean isGold, String URLBase)
   {
      String[] URLs;
      if (isGold)
      {
         URLs = new String[] {
               URLBase + "1.htm",
               URLBase + "2.htm",
               URLBase + "3.htm",
               URLBase + "4.htm",
               URLBase + "5.htm"};
      }
      else
      {
         URLs = new String[] {
               URLBase + "1-subscribe.htm",
               URLBase + "2.htm",
               URLBase + "3.htm",
               URLBase + "4.htm",
               URLBase + "5-subscribe.htm"};
      }

      String[] titles = activity.getResources().getStringArray(R.array.month_view_tips);
      
      UpsellWizard.showWizard(activity, isGold, URLs, titles, MonthViewWizard.class);
   }

   @Override
   protected void recordWizardShown()
   {
      // Record on the preferences that the upsell was shown at least once
      PreferencesUtils.putBoolean(this,
            PreferencesUtils.CoziPreference.MONTH_VIEW_UPSELL_SHOWN, true);
   }

   @Override
   protected String getUpsellEvent()
   {
      return "Premium Monthview Upsell View";
   }

   /**
    * Inserts "-MonthView" before the last ".htm"; for example, "offer.htm" becomes
    * "offer-MonthView.htm".
    */
   @Override
   protected String getSubscriptionOfferingUrl(String subscriptionOfferingUrl)
   {
      StringBuffer buffer = new StringBuffer(subscriptionOfferingUrl);
      int lastIndexOfHtmlExtension = buffer.lastIndexOf(".htm");
      buffer.insert(lastIndexOfHtmlExtension, "-MonthView");
      return buffer.toString();
   }

   @Override
   protected String getAnalyticsContext() {
      return "Month View";
   }

   @Override
   protected String getTipEvent(boolean showUpsell)
   {
      // Free users who see the upsell get the free tip event; all others get the premium one.
      return showUpsell ? "Free Month View Tip" : "Premium Month View Tip";
   }

}
