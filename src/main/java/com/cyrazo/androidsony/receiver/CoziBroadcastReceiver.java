/*
 * Forwards app broadcasts to one screen through CoziActivityInterface. Each onReceive asks the
 * screen for its data types, then runs only the first matching case: an action from a data type
 * the screen lists, a cobrand or subscription change, a service start or stop, a load or update
 * error, or a connectivity change. A household action also asks CobrandProvider to check the
 * cobrand, whichever case matched before it.
 */
package com.cyrazo.androidsony.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.cyrazo.androidsony.cache.ResourceState;
import com.cyrazo.androidsony.data.CobrandProvider;

public class CoziBroadcastReceiver extends BroadcastReceiver {

    private CoziActivityInterface mCoziActivity;

    public CoziBroadcastReceiver(CoziActivityInterface ca) {
        mCoziActivity = ca;
    }

    /**
     * Returns false for a null array; otherwise returns true when any listed type's broadcast
     * action equals the given action.
     */
    private boolean hasBroadCastAction(ResourceState.CoziDataType[] dts, String action) {
        if (dts == null) {
            return false;
        }

        for (int i = 0; i < dts.length; i++) {
            if (action.equals(dts[i].getBroadcastAction())) {
                return true;
            }
        }
        return false;
    }

    private boolean hasDataType(ResourceState.CoziDataType[] dts, ResourceState.CoziDataType dt) {
        if (dts == null) {
            return false;
        }

        for (int i = 0; i < dts.length; i++) {
            if (dt.equals(dts[i])) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Fetched again on each broadcast, so the screen can change its types between broadcasts.
        ResourceState.CoziDataType[] dataTypes = mCoziActivity.getDataTypes();

        // This check comes first, so an action from a listed type never reaches the cobrand or
        // subscription cases below.
        if (hasBroadCastAction(dataTypes, intent.getAction())) {
            mCoziActivity.dataUpdated();
        } else if (intent.getAction().equals(ResourceState.CoziDataType.COBRAND.getBroadcastAction())) {
            mCoziActivity.setupCobrand();
            mCoziActivity.dataUpdated();
        } else if (intent.getAction().equals(ResourceState.CoziDataType.SUBSCRIPTION.getBroadcastAction())) {
            mCoziActivity.subscriptionChanged();
        } else if ("com.cyrazo.androidsony.actions.SERVICE_STARTED".equals(intent.getAction())) {
            mCoziActivity.setReloading(true);
        } else if ("com.cyrazo.androidsony.actions.SERVICE_STOPPED".equals(intent.getAction())) {
            mCoziActivity.setReloading(false);
        } else if ("com.cyrazo.androidsony.actions.LOAD_ERROR".equals(intent.getAction())) {
            String dt = intent.getStringExtra("dataType");
            // A load error that carries no status code is reported as 400.
            int statusCode = intent.getIntExtra("statusCode", 400);

            // Only errors for a type this screen lists are reported. valueOf throws
            // IllegalArgumentException for a name that is not a CoziDataType constant, and
            // NullPointerException when the extra is missing.
            if (hasDataType(dataTypes, ResourceState.CoziDataType.valueOf(dt))) {
                mCoziActivity.loadError(statusCode);
            }
        } else if ("com.cyrazo.androidsony.actions.UPDATE_ERROR".equals(intent.getAction())) {
            mCoziActivity.checkForErrors();
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            mCoziActivity.checkConnectivity();
        }

        // This check sits outside the chain, so a household action the screen lists also triggers
        // dataUpdated first.
        if (intent.getAction().equals(ResourceState.CoziDataType.HOUSEHOLD.getBroadcastAction())) {
            CobrandProvider.getInstance(context).checkForChangedCobrand();
        }
    }
}
