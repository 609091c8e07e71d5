package com.cyrazo.androidtmobile.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver for connectivity changes; it currently takes no action.
 */
public class ConnectivityBroadcastReceiver extends BroadcastReceiver{

	/**
	 * Called when the BroadcastReceiver is receiving an Intent broadcast.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
