/*
 * Routes broadcast intents to the callbacks of the CoziActivityInterface given at construction,
 * choosing the callback by the intent's action. The activity's data types are read again on each
 * receipt, and a household action also asks the shared CobrandProvider to check for a changed
 * cobrand.
 */
package com.cyrazo.androidfree.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.cyrazo.androidfree.cache.ResourceState.CoziDataType;
import com.cyrazo.androidfree.data.CobrandProvider;

import org.apache.http.HttpStatus;

public class CoziBroadcastReceiver extends BroadcastReceiver
{
	private CoziActivityInterface mCoziActivity;
	
	public CoziBroadcastReceiver(CoziActivityInterface ca) {
		mCoziActivity = ca;
	}
	
	/**
	 * Returns true when any listed data type broadcasts this action; a null array gives false.
	 */
	private boolean hasBroadCastAction(CoziDataType[] dts, String action) {
		if(dts != null) {
			for(int i = 0; i < dts.length; i++) {
				if(action.equals(dts[i].getBroadcastAction())) {
					return true;
				}
			}
		}
		return false;
	}
	
	private boolean hasDataType(CoziDataType[] dts, CoziDataType dt) {
		if(dts != null) {
			for(int i =0; i < dts.length; i++) {
				if(dt.equals(dts[i])) {
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		CoziDataType dts[] = mCoziActivity.getDataTypes();
		
		// The first matching branch wins, so a cobrand or subscription action that is also among
		// the activity's data types only triggers dataUpdated.
		if(hasBroadCastAction(dts, intent.getAction())) {
			mCoziActivity.dataUpdated();	
		} else if(intent.getAction().equals(CoziDataType.COBRAND.getBroadcastAction())) {
			mCoziActivity.setupCobrand();
			mCoziActivity.dataUpdated();
		} else if(intent.getAction().equals(CoziDataType.SUBSCRIPTION.getBroadcastAction())) {
			mCoziActivity.subscriptionChanged();
		} else if("com.cyrazo.androidfree.actions.SERVICE_STARTED".equals(intent.getAction())) {
			mCoziActivity.setReloading(true);
		} else if("com.cyrazo.androidfree.actions.SERVICE_STOPPED".equals(intent.getAction())) {
			mCoziActivity.setReloading(false);
		} else if("com.cyrazo.androidfree.actions.LOAD_ERROR".equals(intent.getAction())) {
			String datatypeStr = intent.getStringExtra("dataType");
			// A missing status code is reported as HTTP 400.
			int errorCode = intent.getIntExtra("statusCode", HttpStatus.SC_BAD_REQUEST);
			// Errors are forwarded only for data types this activity follows; Enum.valueOf throws
			// if the dataType extra is absent or names no constant.
			if(hasDataType(dts, CoziDataType.valueOf(datatypeStr))) {
				mCoziActivity.loadError(errorCode);
			}
		} else if("com.cyrazo.androidfree.actions.UPDATE_ERROR".equals(intent.getAction())) {
			mCoziActivity.checkForErrors();
		} else if(ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
			mCoziActivity.checkConnectivity();
		}
		
		// This check runs after the chain above and apart from it, so a household broadcast can
		// both update the activity and trigger the cobrand check.
		if(intent.getAction().equals(CoziDataType.HOUSEHOLD.getBroadcastAction())) {
			CobrandProvider cp = CobrandProvider.getInstance(context);
			cp.checkForChangedCobrand();
		}
	}
}
