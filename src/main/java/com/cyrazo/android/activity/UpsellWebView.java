/*
 * Shows an upsell page whose toolbar has a subscribe button for each offered product, plus a
 * decline button. Product names and the terms URL are read from the subscription offering before
 * the base page is built. A subscribe button opens the terms page for its product, passing the
 * name as an extra, while the decline button finishes with RESULT_CANCELED. Captions come from the
 * cobrand provider.
 */
package com.cyrazo.android.activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import com.cyrazo.android.R;
import com.cyrazo.android.data.CobrandProvider;
import com.cyrazo.android.data.SubscriptionProvider;
import com.cyrazo.android.model.Household;
import com.cyrazo.android.model.SubscriptionOffering;
import com.cyrazo.android.model.SubscriptionProduct;
import com.cyrazo.android.util.AnalyticsUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UpsellWebView extends CoziWebView {

    /**
     * Optional intent extra that is passed along with the subscribe analytics event.
     */
    public static final String EXTRA_ANALYTICS_CONTEXT = "extraAnalyticsContext";
    
    private String[] mProductNames;
    private String mTermsOfUseUrl;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        // Setup the subscription products from the subscription provider.
        SubscriptionOffering subscriptionOffering =
            SubscriptionProvider.getInstance(this).getSubscriptionOffering();
        // Product order sets button order: button i subscribes to product i.
        List<SubscriptionProduct> products = subscriptionOffering.getProducts();
        mProductNames = new String[products.size()];
        mTermsOfUseUrl = subscriptionOffering.getTermsOfUseUrl();
        
        for (int ii = 0; ii < products.size(); ii++) {
            mProductNames[ii] = products.get(ii).getName();
        }
        
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public int getToolbarLayoutId() {
        return R.layout.upsell_toolbar;
    }
    
    @Override
    public String getButtonCaption(
        int buttonIndex,
        Resources resources,
        CobrandProvider cobrandProvider,
        Household household) {
        
        // Only indexes below both the product count and 3 get a product caption; all others get
        // the decline caption. With 2 products, buttons 0 and 1 are products and button 2 is
        // decline.
        return (buttonIndex < mProductNames.length) && (buttonIndex < 3)
            ? cobrandProvider.getUpsellButtonCaption(household, mProductNames[buttonIndex])
            : cobrandProvider.getDeclineButtonCaption(household);
    }
    
    @Override
    public boolean isButtonVisible(int buttonIndex) {
        // This allows one button per product plus one more for decline. With 2 products, indexes 0
        // to 2 are visible and index 3 is hidden.
        return (buttonIndex <= mProductNames.length);
    }
    
    @Override
    public View.OnClickListener getButtonOnClickListener(final int buttonIndex) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                
                // This uses the same test as getButtonCaption, so the click action matches the
                // caption shown.
                if ((buttonIndex < mProductNames.length) && (buttonIndex < 3)) {
                    AnalyticsUtils.trackEventWithCreationContext(
                        UpsellWebView.this,
                        "Premium Subscribe Button",
                        getIntent().getStringExtra(EXTRA_ANALYTICS_CONTEXT));
                    
                    Map<String, String> extras = new HashMap<String, String>();
                    // The terms page reads this name in its own onCreate and uses it for the
                    // purchase.
                    extras.put(TermsOfUseWebView.KEY_PRODUCT_NAME, mProductNames[buttonIndex]);
                    CoziWebView.showWebView(
                        v.getContext(),
                        mTermsOfUseUrl,
                        v.getContext().getString(R.string.header_terms_conditions),
                        extras,
                        TermsOfUseWebView.class);
                }
                else {
                    AnalyticsUtils.trackEvent(UpsellWebView.this, "Premium Subscribe Not Now Button");
                    
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
        };
    }
    
    @Override
    protected int[] getButtonsToCobrand() {
        // There are four toolbar button ids, but index 3 can only ever be a decline button,
        // because product buttons need an index below 3.
        return new int[] {R.id.button1, R.id.button2, R.id.button3, R.id.button4};
    }
}
