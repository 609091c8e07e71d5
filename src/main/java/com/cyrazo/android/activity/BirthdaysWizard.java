package com.cyrazo.android.activity;

import android.app.Activity;

import com.cyrazo.android.R;
import com.cyrazo.android.util.PreferencesUtils;

/**
 * Birthdays variant of UpsellWizard. It sets the tip pages, the analytics names and the "shown"
 * preference.
 */
public class BirthdaysWizard extends UpsellWizard
{
	/**
	 * Shows the wizard tips related to Birthdays. For users without gold, the first and
	 * last tips are the subscribe variants.
	 * 
	 * @param context the activity context within which to display the wizard view 
	 * @param isGold true if the user has a gold subscription
	 * @param URLBase the base URL of the Birthdays tip pages
	 */
	public static void showBirthdaysTips(Activity context, boolean isGold, String URLBase)
	{
		// Build the array of content tips
		String[] wizardTipUrls;

		// Both branches build four URLs from URLBase. With URLBase "b/" a non-gold user gets
		// "b/1-subscribe.htm", "b/2.htm", "b/3.htm" and "b/4-subscribe.htm".
		if (isGold)
		{
			wizardTipUrls = new String[4];
			wizardTipUrls[0] = URLBase + "1.htm";
			wizardTipUrls[1] = URLBase + "2.htm";
			wizardTipUrls[2] = URLBase + "3.htm";
			wizardTipUrls[3] = URLBase + "4.htm";
		}
		else
		{
			// Use the subscribe variants of the first and last tips
			wizardTipUrls = new String[4];
			wizardTipUrls[0] = URLBase + "1-subscribe.htm";
			wizardTipUrls[1] = URLBase + "2.htm";
			wizardTipUrls[2] = URLBase + "3.htm";
			wizardTipUrls[3] = URLBase + "4-subscribe.htm";
		}

		// Build the array of title tips
		String[] wizardTipTitles = context.getResources().getStringArray(R.array.birthdays_tips);
		
		UpsellWizard.showWizard(context, isGold, wizardTipUrls, wizardTipTitles, BirthdaysWizard.class);
	}

	/**
	 * @see UpsellWizard#recordWizardShown()
	 */
	@Override
	protected void recordWizardShown()
	{
		// Sets a preference flag recording that the Birthdays upsell wizard was shown.
		PreferencesUtils.putBoolean(this, PreferencesUtils.CoziPreference.BIRTHDAYS_UPSELL_SHOWN, true);
	}

	/**
	 * @see UpsellWizard#getUpsellEvent()
	 */
	@Override
	protected String getUpsellEvent()
	{
		return "Premium Birthdays Upsell View";
	}

	/**
	 * @see UpsellWizard#getAnalyticsContext()
	 */
	@Override
	protected String getAnalyticsContext()
	{
		return "Birthdays";
	}

	/**
	 * @see UpsellWizard#getSubscriptionOfferingUrl(String)
	 */
	@Override
	protected String getSubscriptionOfferingUrl(String subscriptionOfferingUrl)
	{
		StringBuffer birthdaysSubscriptionOfferingUrl = new StringBuffer(subscriptionOfferingUrl);
		// Put the -Birthdays bit into the href for tracking
		int lastIndexOfHtm = birthdaysSubscriptionOfferingUrl.lastIndexOf(".htm");
		birthdaysSubscriptionOfferingUrl.insert(lastIndexOfHtm, "-Birthdays");

		return birthdaysSubscriptionOfferingUrl.toString();
	}

	/**
	 * @see UpsellWizard#getTipEvent(boolean)
	 */
	@Override
	protected String getTipEvent(boolean showUpsellTip)
	{
		// The event is "Free" when the upsell tip is shown and "Premium" otherwise.
		return showUpsellTip ? "Free Birthdays Tip" : "Premium Birthdays Tip";
	}
}
