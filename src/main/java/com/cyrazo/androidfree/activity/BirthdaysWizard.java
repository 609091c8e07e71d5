/*
 * Sets up the generic upsell wizard for birthday tips. It builds four tip page URLs from a base
 * URL, with different first and last pages for free users, loads the titles from a string array
 * and starts the wizard through showWizard. The overrides supply the preference flag that records
 * the wizard was shown, the analytics names and a birthdays version of the subscription URL.
 */
package com.cyrazo.androidfree.activity;

import android.app.Activity;

import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.util.PreferencesUtils;

public class BirthdaysWizard extends UpsellWizard {

    /**
     * For example, with URLBase "t", a free user gets t1-subscribe.htm, t2.htm, t3.htm and
     * t4-subscribe.htm, while a premium user gets t1.htm to t4.htm.
     */
    public static void showBirthdaysTips(Activity activity, boolean isPremiumUser, final String URLBase) {
        String [] tipUrls;
        if (isPremiumUser) {
            tipUrls = new String[]{URLBase + "1.htm", URLBase + "2.htm", URLBase + "3.htm", URLBase + "4.htm"};
        } else {
            tipUrls = new String[]{URLBase + "1-subscribe.htm", URLBase + "2.htm", URLBase + "3.htm", URLBase + "4-subscribe.htm"};
        }

        String[] titles;    
        titles = activity.getResources().getStringArray(R.array.birthdays_tips);

        showWizard(activity, isPremiumUser, tipUrls, titles, BirthdaysWizard.class);
    }
    
    @Override
    protected void recordWizardShown() {
        PreferencesUtils.putBoolean(this, PreferencesUtils.CoziPreference.BIRTHDAYS_UPSELL_SHOWN, true);
    }

    @Override
    protected String getUpsellEvent() {
        return "Premium Birthdays Upsell View";
    }

    @Override
    protected String getAnalyticsContext() {
        return "Birthdays";
    }

    /**
     * Inserts "-Birthdays" before the last ".htm", so "offer.htm" becomes "offer-Birthdays.htm".
     * With no ".htm", lastIndexOf gives -1 and insert throws StringIndexOutOfBoundsException.
     */
    @Override
    protected String getSubscriptionOfferingUrl(String subscriptionOfferingUrl) {
        StringBuffer birthdaysSubscriptionOfferingUrl = new StringBuffer(subscriptionOfferingUrl);
        int lastIndexOfHtm = birthdaysSubscriptionOfferingUrl.lastIndexOf(".htm");
        birthdaysSubscriptionOfferingUrl.insert(lastIndexOfHtm, "-Birthdays");
        return birthdaysSubscriptionOfferingUrl.toString();
    }

    @Override
    protected String getTipEvent(boolean showUpsell) {
        return showUpsell ? "Free Birthdays Tip" : "Premium Birthdays Tip";
    }    
    
}
