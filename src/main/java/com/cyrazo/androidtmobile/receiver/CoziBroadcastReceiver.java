package com.cyrazo.androidtmobile.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.cyrazo.androidtmobile.cache.ResourceState;
import com.cyrazo.androidtmobile.cache.ResourceState.CoziDataType;
import com.cyrazo.androidtmobile.data.CobrandProvider;

import java.net.HttpURLConnection;

/**
 * Defines callbacks for broadcast receivers relating to the CoziActivity. 
 */
public class CoziBroadcastReceiver extends BroadcastReceiver{

	private CoziActivityInterface mCoziActivity;
	
	/**
	 * Constructor that takes the activity that will be receiving intent callbacks.
	 * @param coziActivity The activity that will be receiving callbacks.
	 */
	public CoziBroadcastReceiver(CoziActivityInterface coziActivity){
		mCoziActivity = coziActivity;
	}
	
	/**
	 * Determines whether a given action is contained in a set of datatypes.
	 * @param dts The set of datatypes.
	 * @param action The action to check for.
	 * @return True if the action corresponds to a datatype in the array, false otherwise.
	 */
	private boolean hasBroadCastAction(CoziDataType[] dts, String action) {
		if (dts != null) {
			for (int i = 0; i < dts.length; i++) {
				if (action.equals(dts[i].getBroadcastAction())) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Determine whether a given datatype is listed in this activity's callbacks.
	 * @param dts The array of broadcast types.
	 * @param dt The data type to check for.
	 * @return True if the datatype exists in the array, false otherwise.
	 */
	private boolean hasDataType(CoziDataType[] dts, CoziDataType dt){
		if (dts != null) {
			for (int i = 0; i < dts.length; i++) {
				if (dt.equals(dts[i])) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Called when the BroadcastReceiver is receiving an Intent broadcast.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		CoziDataType[] dataTypes = mCoziActivity.getDataTypes();
		
		if (hasBroadCastAction(dataTypes, intent.getAction())) {
			mCoziActivity.dataUpdated();
		} else if (intent.getAction().equals(CoziDataType.COBRAND.getBroadcastAction())) {
			mCoziActivity.setupCobrand();
			mCoziActivity.dataUpdated();
		} else if(intent.getAction().equals(CoziDataType.SUBSCRIPTION.getBroadcastAction())){
			mCoziActivity.subscriptionChanged();
		} else if ("com.cyrazo.androidtmobile.actions.SERVICE_STARTED".equals(intent.getAction())) {
			mCoziActivity.setReloading(true);
		} else if ("com.cyrazo.androidtmobile.actions.SERVICE_STOPPED".equals(intent.getAction())) {
			mCoziActivity.setReloading(false);
		} else if ("com.cyrazo.androidtmobile.actions.LOAD_ERROR".equals(intent.getAction())) {
			String dt = intent.getStringExtra("dataType");
			int statusCode = intent.getIntExtra("statusCode", HttpURLConnection.HTTP_BAD_REQUEST);

			if (hasDataType(dataTypes, CoziDataType.valueOf(dt))) {
				mCoziActivity.loadError(statusCode);
			}
		} else if ("com.cyrazo.androidtmobile.actions.UPDATE_ERROR".equals(intent.getAction())) {
			mCoziActivity.checkForErrors();
		} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
			mCoziActivity.checkConnectivity();
		}

		if (ResourceState.CoziDataType.HOUSEHOLD.getBroadcastAction().equals(intent.getAction())) {
			// Check whether the cobrand has changed
			CobrandProvider.getInstance(context).checkForChangedCobrand();
		}
		
	}	

}
