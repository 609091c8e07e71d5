/*
 * Provides the birthdays variant of UpsellWizard: showBirthdaysTips builds four tip page URLs
 * under URLBase, using the subscribe pages for the first and last tips when the user is not Gold,
 * and passes them with the birthdays_tips titles to showWizard. The overrides supply the analytics
 * event names, the preference flag that records the wizard was shown, and a birthdays-specific
 * subscription offering URL.
 */
package com.cyrazo.androidsony.activity;

import android.app.Activity;

import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.util.PreferencesUtils;

public class BirthdaysWizard extends UpsellWizard {

    public static void showBirthdaysTips(Activity activity, boolean isGold, String URLBase) {
        String[] tipHelpPages;
        if (!isGold) {
            tipHelpPages = new String[]{
                URLBase + "1-subscribe.htm",
                URLBase + "2.htm",
                URLBase + "3.htm",
                URLBase + "4-subscribe.htm"
            };
        }
        else {
            tipHelpPages = new String[]{
                URLBase + "1.htm",
                URLBase + "2.htm",
                URLBase + "3.htm",
                URLBase + "4.htm"
            };
        }

        String[] tipPageTitles = activity.getResources().getStringArray(R.array.birthdays_tips);
        showWizard(activity, isGold, tipHelpPages, tipPageTitles, BirthdaysWizard.class);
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

    @Override
    protected String getSubscriptionOfferingUrl(String subscriptionOfferingUrl) {
        StringBuffer birthdaysSubscriptionOfferingUrl = new StringBuffer(subscriptionOfferingUrl);
        // Inserts the suffix before the last ".htm", so "offer.htm" becomes "offer-Birthdays.htm";
        // the URL must contain ".htm", since otherwise the index is -1 and insert throws
        // StringIndexOutOfBoundsException.
        int lastIndexOfHtm = birthdaysSubscriptionOfferingUrl.lastIndexOf(".htm");
        birthdaysSubscriptionOfferingUrl.insert(lastIndexOfHtm, "-Birthdays");

        return birthdaysSubscriptionOfferingUrl.toString();
    }

    @Override
    protected String getTipEvent(boolean showUpsell) {
        return showUpsell ? "Free Birthdays Tip" : "Premium Birthdays Tip";
    }
}
