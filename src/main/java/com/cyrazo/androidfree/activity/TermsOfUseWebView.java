/*
 * Shows a terms page with agree and decline buttons for a subscription product named in the intent
 * extra KEY_PRODUCT_NAME. That name is read before super.onCreate, so it is set before any base
 * setup runs. Agree starts the purchase for that product and shows a pending dialog whose OK
 * finishes with RESULT_OK. Decline finishes at once with RESULT_CANCELED.
 */
package com.cyrazo.androidfree.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.data.SubscriptionProvider;
import com.cyrazo.androidfree.util.AlertUtils;
import com.cyrazo.androidfree.widget.CoziAlertDialog;

/**
 * Displays the terms of use in a web view, if accepted it purchases the subscription chosen for the upsell.
 *
 */
public class TermsOfUseWebView extends CoziWebView {

    /*
     * String is the product name.
     */
    public static final String KEY_PRODUCT_NAME = "productName";
    
    /**
     * A managed-dialog id, used with showDialog here and matched in onCreateDialog.
     */
    private static final int DIALOG_SUBSCRIPTION_PENDING = 201;
    
    private String mProductName;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mProductName = getIntent().getExtras().getString(KEY_PRODUCT_NAME);
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public int getToolbarLayoutId() {
        return R.layout.terms_of_use_toolbar;
    }
    
    @Override
    public View.OnClickListener getButtonOnClickListener(int buttonIndex) {
        // One listener serves every toolbar button and branches on the clicked view's id: confirm
        // means agree, and any other id means decline. The activity is taken from the view's
        // context.
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                Activity activity = null;
                if (context instanceof Activity) {
                    activity = (Activity)context;
                }
                if (v.getId() == R.id.confirm) {
                    //clicked agree
                    SubscriptionProvider subscriptionProvider = SubscriptionProvider.getInstance(context);
                    // Starts the purchase for the product passed in, then shows the pending
                    // dialog, which onCreateDialog builds.
                    subscriptionProvider.purchaseSubscription(mProductName);
                    activity.showDialog(DIALOG_SUBSCRIPTION_PENDING);
                } else {
                    //clicked decline
                    activity.setResult(RESULT_CANCELED);
                    activity.finish();
                }
            }
        };
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog res = null;
        switch (id) {
            case DIALOG_SUBSCRIPTION_PENDING:
                // The pending dialog comes from AlertUtils for this product, and its OK handler
                // ends the terms screen with RESULT_OK.
                CoziAlertDialog dialog = AlertUtils.getSubscriptionPendingDialog(this,
                        mProductName);
                dialog.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {
                    @Override
                    public void onButtonClick() {
                        setResult(RESULT_OK);
                        finish();
                    }
                });
                res = dialog;
                break;
            default:
                res = super.onCreateDialog(id);
                break;
        }
        return res;
    }
    
    @Override
    protected int[] getButtonsToCobrand() {
        return new int[] {R.id.confirm, R.id.cancel};
    }
    
}
