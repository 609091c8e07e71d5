/*
 * Shows a subscription product's terms page with a two-button toolbar: confirm starts purchase of
 * the product named in the launching intent and shows a pending dialog whose OK ends the activity
 * with RESULT_OK, while the other button ends it with RESULT_CANCELED.
 */
package com.cyrazo.androidsony.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.data.SubscriptionProvider;
import com.cyrazo.androidsony.util.AlertUtils;
import com.cyrazo.androidsony.widget.CoziAlertDialog;

/**
 * WebView Activity for subscription product "Terms of Use" link
 * 
 */
public class TermsOfUseWebView extends CoziWebView
{
    public static final String KEY_PRODUCT_NAME = "productName";
    private static final int DIALOG_SUBSCRIPTION_PENDING = 201;
    private String mProductName;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Expects the product name under KEY_PRODUCT_NAME in the launching intent's extras, and
        // reads it before the base onCreate runs.
        mProductName = getIntent().getExtras().getString(KEY_PRODUCT_NAME);

        super.onCreate(savedInstanceState);
    }

    @Override
    public int getToolbarLayoutId()
    {
        return R.layout.terms_of_use_toolbar;
    }

    @Override
    public View.OnClickListener getButtonOnClickListener(final int buttonIndex)
    {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The activity is taken from the clicked view's context; the button is told apart
                // by view id, not by buttonIndex.
                Context context = v.getContext();
                Activity activity = null;
                if (context instanceof Activity)
                {
                    activity = (Activity)context;
                }

                if (v.getId() == R.id.confirm)
                {
                    SubscriptionProvider.getInstance(context).purchaseSubscription(mProductName);
                    activity.showDialog(DIALOG_SUBSCRIPTION_PENDING);
                }
                else
                {
                    activity.setResult(Activity.RESULT_CANCELED);
                    activity.finish();
                }
            }
        };
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_SUBSCRIPTION_PENDING:
                CoziAlertDialog subscriptionPendingDialog =
                        AlertUtils.getSubscriptionPendingDialog(this, mProductName);
                dialog = subscriptionPendingDialog;
                subscriptionPendingDialog.setOkHandler(new CoziAlertDialog.AlertButtonHandler()
                {
                    public void onButtonClick()
                    {
                        // The pending dialog's OK reports RESULT_OK to the caller, meaning a
                        // purchase was started.
                        setResult(RESULT_OK);
                        finish();
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected int[] getButtonsToCobrand()
    {
        return new int[] { R.id.confirm, R.id.cancel };
    }
}
