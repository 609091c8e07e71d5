/*
 * Web view for subscription terms with a confirm/cancel toolbar. The product comes from the launch
 * intent. Confirm starts the purchase through SubscriptionProvider and shows a pending dialog
 * whose OK finishes with RESULT_OK, while cancel finishes with RESULT_CANCELED.
 */
package com.cyrazo.androidtmobile.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.data.SubscriptionProvider;
import com.cyrazo.androidtmobile.util.AlertUtils;
import com.cyrazo.androidtmobile.widget.CoziAlertDialog;

/**
 * Shows the subscription terms and purchases the chosen product on confirm.
 */
public class TermsOfUseWebView extends CoziWebView
{
	public static final String KEY_PRODUCT_NAME = "productName";
	private static final int DIALOG_SUBSCRIPTION_PENDING = 201; 
	private String mProductName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Read before super.onCreate so the product name is set before any base setup runs; the
		// launch intent must carry extras.
		mProductName = getIntent().getExtras().getString(KEY_PRODUCT_NAME);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public int getToolbarLayoutId() {
		return R.layout.terms_of_use_toolbar;
	}
	
	@Override
	public View.OnClickListener getButtonOnClickListener(final int buttonIndex) {
		return new View.OnClickListener() {
			public void onClick(View v) {
				Context context = v.getContext();
				Activity activity = null;
				if (context instanceof Activity) {
					activity = (Activity)context;
				}
    			if (v.getId() == R.id.confirm) {
    				// The purchase is started first; the pending dialog then stays up until its OK
    				// sets RESULT_OK and finishes.
    				SubscriptionProvider.getInstance(context).purchaseSubscription(mProductName);
	    			activity.showDialog(DIALOG_SUBSCRIPTION_PENDING);
    			} else {
    				activity.setResult(Activity.RESULT_CANCELED);
    				activity.finish();
    			}		
			}
		};
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog ret;
		switch(id) {
			case DIALOG_SUBSCRIPTION_PENDING: {
				ret = AlertUtils.getSubscriptionPendingDialog(this, mProductName);
				((CoziAlertDialog)ret).setOkHandler(new CoziAlertDialog.AlertButtonHandler() {
							@Override
							public void onButtonClick() {
								setResult(RESULT_OK);
								finish();
							}
						});
				break;
			}
			default: {
				ret = super.onCreateDialog(id); 		
			}	
		}
		return ret;
	}

	@Override
	protected int[] getButtonsToCobrand() {
		return new int[]{ R.id.confirm, R.id.cancel };
	}	

}
