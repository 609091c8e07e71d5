/*
 * Builds the premium upsell screen from the current subscription offering. Product names and the
 * terms URL are copied before super.onCreate, so the button callbacks can read them. Buttons with
 * an index below both the product count and 3 are product buttons, and each opens
 * TermsOfUseWebView with its product name as an extra. The one remaining visible button is the
 * decline button, which finishes with RESULT_CANCELED.
 */
package com.cyrazo.androidfree.activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.data.CobrandProvider;
import com.cyrazo.androidfree.data.SubscriptionProvider;
import com.cyrazo.androidfree.model.Household;
import com.cyrazo.androidfree.model.SubscriptionOffering;
import com.cyrazo.androidfree.model.SubscriptionProduct;
import com.cyrazo.androidfree.util.AnalyticsUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the premium features upsell window.
 *
 */
public class UpsellWebView extends CoziWebView {

    /*
     * Purchase context in which the upsell was shown.  This is used for analytics. 
     */
    public static final String EXTRA_ANALYTICS_CONTEXT = "extraAnalyticsContext";
    
    private String[] mProductNames;
    private String mTermsOfUseUrl;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SubscriptionProvider subscriptionProvider = SubscriptionProvider.getInstance(this);
        SubscriptionOffering subscriptionOffering = subscriptionProvider.getSubscriptionOffering();
        List<SubscriptionProduct> products = subscriptionOffering.getProducts();
        // Names are copied in offering order, so button index ii corresponds to product ii.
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
    public String getButtonCaption(int buttonIndex, Resources resources, CobrandProvider cobrandProvider, Household household)
    {
        // Index 0 up to the lower of the product count and 3 gets the product caption; every other
        // index gets the decline caption. With 2 products, indices 0 and 1 show products and index
        // 2 shows decline.
        return (buttonIndex < mProductNames.length && buttonIndex < 3)?
                cobrandProvider.getUpsellButtonCaption(household, mProductNames[buttonIndex]) 
                : cobrandProvider.getDeclineButtonCaption(household);
    }
    
    @Override
    public boolean isButtonVisible(int buttonIndex) {
        // One button beyond the products stays visible for decline. With 2 products, buttons 0 to
        // 2 are visible and button 3 is hidden; with 4 or more products all four show, and index 3
        // acts as decline.
        return buttonIndex <= mProductNames.length;
    }
    
    @Override
    public View.OnClickListener getButtonOnClickListener(final int buttonIndex) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same test as getButtonCaption, so each button's action matches its
                // label.
                if (buttonIndex < mProductNames.length && buttonIndex < 3) {
                    AnalyticsUtils.trackEventWithCreationContext(UpsellWebView.this, "Premium Subscribe Button", getIntent().getStringExtra(EXTRA_ANALYTICS_CONTEXT));
                    Map<String,String> extras = new HashMap<String,String>();
                    // TermsOfUseWebView reads this extra in its onCreate to know which product to
                    // purchase.
                    extras.put(TermsOfUseWebView.KEY_PRODUCT_NAME, mProductNames[buttonIndex]);
                    CoziWebView.showWebView(v.getContext(), mTermsOfUseUrl,
                            v.getContext().getString(R.string.header_terms_conditions),
                            extras, TermsOfUseWebView.class);
                } else {
                    //decline button
                    AnalyticsUtils.trackEvent(UpsellWebView.this, "Premium Subscribe Not Now Button");
                    setResult(RESULT_CANCELED);
                    UpsellWebView.this.finish();
                }
            }
        };
    }
    
    @Override
    protected int[] getButtonsToCobrand() {
        // Four buttons, covering indices 0 to 3 used by the caption and visibility rules.
        return new int[] {R.id.button1, R.id.button2, R.id.button3, R.id.button4};
    }
    
}
