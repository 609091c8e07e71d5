/*
 * Shows the subscription terms page with a toolbar: the confirm button requests a purchase of the
 * product named in the launching intent, and any other button cancels. After the purchase request,
 * a pending-subscription dialog appears, and its OK button finishes with RESULT_OK. Cancelling
 * finishes with RESULT_CANCELED. UpsellWebView launches it with KEY_PRODUCT_NAME in the extras.
 */
package com.cyrazo.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.cyrazo.android.R;
import com.cyrazo.android.data.SubscriptionProvider;
import com.cyrazo.android.util.AlertUtils;
import com.cyrazo.android.widget.CoziAlertDialog;

public class TermsOfUseWebView extends CoziWebView {

    public static final String KEY_PRODUCT_NAME = "productName";
    private static final int DIALOG_SUBSCRIPTION_PENDING = 201;
    
    private String mProductName;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        // This is read before super.onCreate, so it is set before the base class builds the page.
        // The launching intent must carry extras holding the product name.
        mProductName = getIntent().getExtras().getString(KEY_PRODUCT_NAME);
        
        super.onCreate(savedInstanceState);        
    }    
    
    @Override
    public int getToolbarLayoutId() {
        return R.layout.terms_of_use_toolbar;
    }
    
    @Override
    protected int[] getButtonsToCobrand() {
        return new int[] {R.id.confirm, R.id.cancel};
    }
    
    @Override
    public View.OnClickListener getButtonOnClickListener(final int buttonIndex) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                
                // The listener ignores buttonIndex and branches on the clicked view's id; any id
                // other than confirm cancels.
                Context context = v.getContext();
                Activity activity = null;
                if (context instanceof Activity)
                    activity = (Activity) context;
                
                if (v.getId() == R.id.confirm) {
                    // The purchase is only requested here; the activity does not finish until the
                    // user presses OK on the pending dialog.
                    SubscriptionProvider.getInstance(context).purchaseSubscription(mProductName);
                    activity.showDialog(DIALOG_SUBSCRIPTION_PENDING);
                }
                else {
                    activity.setResult(Activity.RESULT_CANCELED);
                    activity.finish();
                }
            }
        };
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        
        Dialog dialog;
        
        switch (id) {
            
            case DIALOG_SUBSCRIPTION_PENDING: {
                // The shared pending dialog gets an OK handler that reports success to whoever
                // started this activity.
                dialog = AlertUtils.getSubscriptionPendingDialog(this, mProductName);
                ((CoziAlertDialog) dialog).setOkHandler(new CoziAlertDialog.AlertButtonHandler() {
                    @Override
                    public void onButtonClick() {
                        setResult(RESULT_OK);
                        finish();
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }    
}
