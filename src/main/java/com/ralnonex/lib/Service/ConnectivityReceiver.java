/*
 * Starts RalnonexUpdaterIntentService whenever a connectivity-change broadcast does not report
 * that all networks are gone.
 */
package com.ralnonex.lib.Service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.ralnonex.lib.utils.Log;

public class ConnectivityReceiver extends BroadcastReceiver {
	private final String TAG = ConnectivityReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		// Defaulting to false means a broadcast without this extra counts as connected.
		boolean isNetworkDown = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY,false);
		Log.d(TAG, "action: " + intent.getAction() + ",isNetworkDown?" + isNetworkDown);
		// network discovered
		if (	intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE") && 
				!isNetworkDown) {
			Intent msgIntent = new Intent(context, RalnonexUpdaterIntentService.class);
			context.startService(msgIntent);
		}		
	}	 

}
