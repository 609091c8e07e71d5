package com.cyrazo.androidtmobile.activity;

import android.app.Activity;

import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.util.PreferencesUtils;

/**
 * Shows a wizard for birthdays. 
 */
public class BirthdaysWizard extends UpsellWizard {
    
    /**
     * Builds the wizard for Birthdays.
     * @param activity the activity to use for building the wizard.
     * @param isPremiumUser whether or not the user is currently a premium (Gold) user.
     * @param urlBase the base URL that the tip page suffixes are appended to.
     */
    public static void showBirthdaysTips(Activity activity, boolean isPremiumUser,
            String urlBase) {
        String[] helpUrls;
        
        // Premium users see all four plain tip pages.
        if (isPremiumUser) {
            helpUrls = new String[] { urlBase + "1.htm",
                                      urlBase + "2.htm",
                                      urlBase + "3.htm",
                                      urlBase + "4.htm" };
        } else { // upsell to Gold.
            // Free users get subscribe versions of the first and last pages; pages 2 and 3 are the
            // same for both. Each array keeps four entries in the same order.
            helpUrls = new String[] { urlBase + "1-subscribe.htm",
                                      urlBase + "2.htm",
                                      urlBase + "3.htm",
                                      urlBase + "4-subscribe.htm" };
        }
        
        String[] headers = activity.getResources().getStringArray(R.array.birthdays_tips);
        UpsellWizard.showWizard(activity, isPremiumUser, helpUrls, headers, 
                BirthdaysWizard.class); 
    }
    
    @Override
    protected void recordWizardShown() {
        // Records that the birthdays wizard has been shown, stored as a persistent preference.
        PreferencesUtils.putBoolean(this, 
                PreferencesUtils.CoziPreference.BIRTHDAYS_UPSELL_SHOWN, 
                true);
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
        StringBuffer ministore = new StringBuffer(subscriptionOfferingUrl);
        // lastIndexOf targets the final ".htm", so "offer.htm" becomes "offer-Birthdays.htm". If
        // the URL has no ".htm", the index is -1 and insert throws
        // StringIndexOutOfBoundsException.
        int lastIndex = ministore.lastIndexOf(".htm");
        ministore.insert(lastIndex, "-Birthdays");
        return ministore.toString();
    }
    
    @Override
    protected String getTipEvent(boolean showUpsell) {
        return (showUpsell) ? "Free Birthdays Tip" : "Premium Birthdays Tip";
    }

}
