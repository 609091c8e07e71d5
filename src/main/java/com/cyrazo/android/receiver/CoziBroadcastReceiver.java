/*
 * Routes each received broadcast to one callback on the activity given at construction, choosing
 * by the intent's action. The activity's data types are fetched again on every broadcast, and a
 * match against them takes priority over the fixed actions checked after it. A household broadcast
 * also makes the cobrand provider look for a changed cobrand, whichever branch ran before.
 */
package com.cyrazo.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.cyrazo.android.cache.ResourceState;
import com.cyrazo.android.data.CobrandProvider;

import java.net.HttpURLConnection;

public class CoziBroadcastReceiver extends BroadcastReceiver {
	private CoziActivityInterface mCoziActivity;
		
	public CoziBroadcastReceiver (CoziActivityInterface ca){
		mCoziActivity = ca;
	}
	
	/**
	 * Returns true when any data type in dts broadcasts exactly this action; a null array yields
	 * false.
	 */
	private boolean hasBroadCastAction(ResourceState.CoziDataType[] dts, String action) {
		if (dts != null) {
			for (int i=0; i<dts.length; i++) {
				if (action.equals(dts[i].getBroadcastAction())) {
					return true;
				}
			}
		}
		return false;
	}
	
	private boolean hasDataType(ResourceState.CoziDataType[] dts, ResourceState.CoziDataType dt) {
		if (dts != null) {
			for (int i=0; i<dts.length; i++) {
				if (dt.equals(dts[i])) {
					return true;
				}
			}
		}
		return false;
	}
	
    @Override
    public void onReceive(Context context, Intent intent) {
    	ResourceState.CoziDataType[] dataTypes = mCoziActivity.getDataTypes();
    	
    	// Checked first, so if the activity watches the cobrand or subscription type, their
    	// actions end here with only dataUpdated and the later branches are skipped.
    	if (hasBroadCastAction(dataTypes, intent.getAction())) {
    		//	Update data		
			mCoziActivity.dataUpdated();
    	} else if (intent.getAction().equals(ResourceState.CoziDataType.COBRAND.getBroadcastAction())) {
    		// Update cobranding when we receive the cobrand broadcast since it can show up on more than one screen
    		mCoziActivity.setupCobrand();
    		
    		// Also refreshes data, because a cobrand broadcast reaches this branch only when the
    		// activity doesn't watch the cobrand type.
    		mCoziActivity.dataUpdated();
    	} else if (intent.getAction().equals(ResourceState.CoziDataType.SUBSCRIPTION.getBroadcastAction())) {
    		mCoziActivity.subscriptionChanged();
    	} else if ("com.cyrazo.android.actions.SERVICE_STARTED".equals(intent.getAction())) {
			mCoziActivity.setReloading(true);
		} else if ("com.cyrazo.android.actions.SERVICE_STOPPED".equals(intent.getAction())) {
			mCoziActivity.setReloading(false);
		} else if ("com.cyrazo.android.actions.LOAD_ERROR".equals(intent.getAction())) {
			String dt = intent.getStringExtra("dataType");
			// Without a statusCode extra the error is reported as HTTP 400.
			int statusCode = intent.getIntExtra("statusCode", HttpURLConnection.HTTP_BAD_REQUEST);
			// Call loadError if we have this data type
			if (hasDataType(dataTypes, ResourceState.CoziDataType.valueOf(dt))) {
				// Load errors for data types this activity doesn't watch are ignored.
				mCoziActivity.loadError(statusCode);
			}
		} else if ("com.cyrazo.android.actions.UPDATE_ERROR".equals(intent.getAction())) {
			mCoziActivity.checkForErrors();
		} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
			mCoziActivity.checkConnectivity();
		}
		
		// if the household has changed, check if the cobrand has changed too
		if (intent.getAction().equals(ResourceState.CoziDataType.HOUSEHOLD.getBroadcastAction())) {
			CobrandProvider provider = CobrandProvider.getInstance(context);
			
			provider.checkForChangedCobrand();
		}
	}    	
}
