/*
 * When the phone state turns to ringing, starts BackgroundService flagged as an incoming call. It
 * does nothing until the EULA is accepted, or while BackgroundService already reports a call.
 */
package com.ralnonex.lib.Service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.ralnonex.lib.RalnonexApplication;
import com.ralnonex.lib.utils.Log;

public class IncomingCallReceiver extends BroadcastReceiver {
	private static final String TAG = IncomingCallReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

		Log.i(TAG, "onReceive()");
		Log.i(TAG, "state: " + state);
		RalnonexApplication app = (RalnonexApplication)context.getApplicationContext();
		if (!app.getEulaAccepted()) {
			Log.d(TAG, "EULA not accepted yet. returning!");
			return;
		}
		// Calling equals on the constant keeps a null state extra from throwing. Off-hook and idle
		// states are ignored.
		if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
			Log.i(TAG, "background service started? " + BackgroundService.isStarted());
			Log.i(TAG, "background service isIncall? " + BackgroundService.isIncall());
			// Skipping the start while a call is tracked keeps another start command from reaching
			// the running service.
			if (!BackgroundService.isIncall( )) {
				Intent i = new Intent(context, BackgroundService.class);
				i.putExtra("call_direction_incoming", true);
				context.startService(i);
			}
		}
	}
}
