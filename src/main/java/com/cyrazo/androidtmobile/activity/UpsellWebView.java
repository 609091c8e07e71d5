/*
 * Offers a premium upgrade in a web view with one button per subscription product, up to three,
 * plus a decline button. onCreate reads the product names and terms URL from
 * SubscriptionProvider's current offering before the base setup. The caption, visibility and click
 * methods all index into that name array. A product button opens TermsOfUseWebView for that
 * product, and decline finishes with RESULT_CANCELED.
 */
package com.cyrazo.androidtmobile.activity;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.data.CobrandProvider;
import com.cyrazo.androidtmobile.data.SubscriptionProvider;
import com.cyrazo.androidtmobile.model.Household;
import com.cyrazo.androidtmobile.model.SubscriptionOffering;
import com.cyrazo.androidtmobile.model.SubscriptionProduct;
import com.cyrazo.androidtmobile.util.AnalyticsUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Show an offer to upgrade to premium. Variable number of buttons depending on subscription options from backend. 
 */
public class UpsellWebView extends CoziWebView
{
	public static final String EXTRA_ANALYTICS_CONTEXT = "extraAnalyticsContext";

	private String[] mProductNames;
	private String mTermsOfUseUrl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		SubscriptionOffering subscriptionOffering = SubscriptionProvider.getInstance(this).getSubscriptionOffering();

		List<SubscriptionProduct> products = subscriptionOffering.getProducts();
		// Names are copied in offering order, so button index i maps to product i.
		mProductNames = new String [products.size()];
		mTermsOfUseUrl = subscriptionOffering.getTermsOfUseUrl();
		for(int ii = 0 ; ii < products.size() ; ii++ )
		{
			mProductNames[ii] = products.get(ii).getName();
		}
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public int getToolbarLayoutId() {
		return R.layout.upsell_toolbar;
	}
	
	@Override
	public String getButtonCaption(int buttonIndex, Resources resources, CobrandProvider cobrandProvider, Household household)
	{
		// Indices below both the product count and 3 are product buttons; every other index gets
		// the decline caption.
		if (buttonIndex < mProductNames.length && buttonIndex < 3)
		{
			return cobrandProvider.getUpsellButtonCaption(household, mProductNames[buttonIndex]);
		}
		else
		{
			return cobrandProvider.getDeclineButtonCaption(household);
		}
	}
	
	@Override
	public boolean isButtonVisible(int buttonIndex)
	{
		// One more button than there are products is visible, and the extra one declines. With 2
		// products, 0 and 1 are products, 2 (2 <= 2) declines and 3 is hidden. With 4 products,
		// index 3 is visible and fails the < 3 test, so it declines.
		return (buttonIndex <= mProductNames.length);
	}
	
	@Override
	public View.OnClickListener getButtonOnClickListener(final int buttonIndex) {
		return new View.OnClickListener() {
			public void onClick(View v) {
				if (buttonIndex < mProductNames.length && buttonIndex < 3)
				{
	    			// The analytics context comes from the launching intent's extra. The product
	    			// name is passed to TermsOfUseWebView under its KEY_PRODUCT_NAME key.
	    			AnalyticsUtils.trackEventWithCreationContext(UpsellWebView.this, "Premium Subscribe Button", getIntent().getStringExtra(EXTRA_ANALYTICS_CONTEXT));
					Map<String, String> extras = new HashMap<String, String>();
					extras.put(TermsOfUseWebView.KEY_PRODUCT_NAME, mProductNames[buttonIndex]);
	    			CoziWebView.showWebView(v.getContext(), mTermsOfUseUrl, v.getContext().getString(R.string.header_terms_conditions), extras, TermsOfUseWebView.class);
				}
				else
				{
    				AnalyticsUtils.trackEvent(UpsellWebView.this, "Premium Subscribe Not Now Button");
    				setResult(Activity.RESULT_CANCELED);
    				finish();
				}
			}
		};
	}

	@Override
	protected int[] getButtonsToCobrand() {
		// Four ids: three product slots plus the decline button.
		return new int[]{ R.id.button1, R.id.button2, R.id.button3, R.id.button4 };
	}	
}
