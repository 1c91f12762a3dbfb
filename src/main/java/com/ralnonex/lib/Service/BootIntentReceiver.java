/*
 * On receiving a broadcast, starts AlwaysRunningService when the API level is above HONEYCOMB. At
 * or below that level it only logs.
 */
package com.ralnonex.lib.Service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.ralnonex.lib.utils.Log;

public class BootIntentReceiver extends BroadcastReceiver {

	private static String TAG = BootIntentReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.d(TAG, "boot intent received, build version: "
				+ Build.VERSION.SDK_INT);
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
			Log.d(TAG, "level is safe, do nothing");

		} else {
			Log.d(TAG, "level too high, start zombie service");
			context.startService(new Intent(context,
					com.ralnonex.lib.Service.AlwaysRunningService.class));

		}
	}

}
