/*
 * Reads the current subscription offering into a list of product names and a terms URL, then
 * drives a toolbar of up to four buttons. A button whose index is below both the product count and
 * 3 subscribes to that product and opens TermsOfUseWebView with the product name. The button just
 * past the products, or any index of 3 or more, is the decline button, which ends the activity
 * with RESULT_CANCELED. Caption, visibility and click handling all use the same index rules.
 */
package com.cyrazo.androidsony.activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.data.CobrandProvider;
import com.cyrazo.androidsony.data.SubscriptionProvider;
import com.cyrazo.androidsony.model.Household;
import com.cyrazo.androidsony.model.SubscriptionOffering;
import com.cyrazo.androidsony.model.SubscriptionProduct;
import com.cyrazo.androidsony.util.AnalyticsUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * WebView Activity for Premium Subscription Upgrade opt-in pages
 * 
 */
public class UpsellWebView extends CoziWebView
{
    private String[] mProductNames;
    private String mTermsOfUseUrl;
    public static final String EXTRA_ANALYTICS_CONTEXT = "extraAnalyticsContext";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Access subscription data
        SubscriptionOffering subscriptionOffering =
                SubscriptionProvider.getInstance(this).getSubscriptionOffering();
        List<SubscriptionProduct> products = subscriptionOffering.getProducts();
        // Names are copied in offering order, so button i maps to product i; both fields are
        // filled before the base onCreate runs.
        mProductNames = new String[products.size()];
        mTermsOfUseUrl = subscriptionOffering.getTermsOfUseUrl();
        
        for (int ii = 0; ii < products.size(); ii++)
        {
            mProductNames[ii] = products.get(ii).getName();
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public int getToolbarLayoutId()
    {
        return R.layout.upsell_toolbar;
    }

    @Override
    public String getButtonCaption(int buttonIndex, Resources resources,
            CobrandProvider cobrandProvider, Household household)
    {
        // For example, with 2 products indices 0 and 1 get product captions and index 2 the
        // decline caption; with 5 products only 0 to 2 are products and index 3 declines.
        return (buttonIndex < mProductNames.length && buttonIndex < 3) ? cobrandProvider
                .getUpsellButtonCaption(household, mProductNames[buttonIndex]) : cobrandProvider
                .getDeclineButtonCaption(household);
    }

    @Override
    public boolean isButtonVisible(int buttonIndex)
    {
        // Visible through index == product count, the decline slot; with 2 products indices 0 to 2
        // show and 3 is hidden.
        return buttonIndex <= mProductNames.length;
    }

    @Override
    public View.OnClickListener getButtonOnClickListener(final int buttonIndex)
    {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Same test as the caption, so each button's label and action agree.
                if (buttonIndex < mProductNames.length && buttonIndex < 3)
                {
                    // Track specific premium sub click & load Terms Of Use screen
                    AnalyticsUtils.trackEventWithCreationContext(UpsellWebView.this,
                            "Premium Subscribe Button", getIntent()
                                    .getStringExtra(EXTRA_ANALYTICS_CONTEXT));

                    // The product name travels as an extra under the key TermsOfUseWebView reads
                    // in its onCreate.
                    Map<String, String> extras = new HashMap<String, String>();
                    extras.put(TermsOfUseWebView.KEY_PRODUCT_NAME, mProductNames[buttonIndex]);
                    CoziWebView.showWebView(v.getContext(), mTermsOfUseUrl, v.getContext()
                            .getString(R.string.header_terms_conditions), extras,
                            TermsOfUseWebView.class);
                }
                else
                {
                    // Track decline
                    AnalyticsUtils.trackEvent(UpsellWebView.this,
                            "Premium Subscribe Not Now Button");
                    // Declining ends the upsell with RESULT_CANCELED.
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
        };
    }

    @Override
    protected int[] getButtonsToCobrand()
    {
        return new int[] { R.id.button1, R.id.button2, R.id.button3, R.id.button4 };
    }
}
