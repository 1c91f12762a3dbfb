/*
 * Checks each new outgoing call before it is placed. A number carrying PRE_NUMBER_IDENTIFIER was
 * re-dialed by the app itself, so the prefix is stripped and the call proceeds. On devices
 * supporting the pre-call step, video, emergency, airplane-mode and USSD calls also proceed
 * untouched. Any other call, when BackgroundService is not in a call, is cancelled if the stored
 * permission flag and device support allow it, and its number, call type and that flag are sent to
 * BackgroundService.
 */
package com.ralnonex.lib.Service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;

import com.ralnonex.lib.DeviceManager.ModelValues;
import com.ralnonex.lib.RalnonexApplication;
import com.ralnonex.lib.utils.Log;

import java.util.Iterator;
import java.util.Set;

public class OutgoingCallReceiver extends BroadcastReceiver {
	
	/**
	 * PrecallSuggestionManager.launchCall puts this prefix in front of the number when re-dialing,
	 * which marks a call that already passed the check.
	 */
	public static final String PRE_NUMBER_IDENTIFIER = "0000";
	private static final String TAG = OutgoingCallReceiver.class.getSimpleName();
	public static final String EXTRA_CALL_TYPE = "android.phone.extra.calltype";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "Received outgoing call!");
		if (!intent.getAction().equalsIgnoreCase("android.intent.action.NEW_OUTGOING_CALL")) {
			return;
		}
		Log.i(TAG, "Received outgoing call!");

		RalnonexApplication app = (RalnonexApplication)context.getApplicationContext();
		if (!app.getEulaAccepted()) {
			Log.d(TAG, "EULA not accepted yet. returning!");
			return;
		}
		
		Bundle bundle = intent.getExtras();
		Set<String> keys = bundle.keySet();	        
		Log.d(TAG,bundle.toString());
		Iterator<String> iterate = keys.iterator();
		while (iterate.hasNext()) {
			String k = iterate.next();
			Log.d(TAG,k+"["+bundle.get(k)+"]");
		}
		
		String phonenumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
		// The call type defaults to 1 when absent. Value 2 is treated as a video call here and in
		// PrecallSuggestionManager.
		int calltype = intent.getIntExtra(EXTRA_CALL_TYPE, 1);
		Log.i(TAG, "number = " + phonenumber);
		Log.i(TAG, "calltype = " + calltype);
		
		if (phonenumber == null) {
			Log.e(TAG, "phone number == null");
			return;
		}
			
		if (!ModelValues.isOutgoingPrecallSupported()) {
			Log.i(TAG, "This device not supported with pre-outgoing calls. let call begin.");
		} else {
			
			if (phonenumber.startsWith(PRE_NUMBER_IDENTIFIER)) {
				Log.i(TAG, "Can dial!!!");
				// For example, "00005551234" is passed on as "5551234", so the re-dialed call is
				// not intercepted a second time.
				setResultData(phonenumber.substring(PRE_NUMBER_IDENTIFIER.length()));
				return;
			} 
		
			// Do not monitor video calls, let the call happen.
			if (calltype == 2) {
				Log.i(TAG, "Video call, not monitoring.");
				return;
			}
			
			if (PhoneNumberUtils.isEmergencyNumber(phonenumber)) {
				Log.i(TAG, "Emergency Call!!");
				return;
			}
			
			if (isAirplaneModeOn(context)) {
				Log.i(TAG, "Device is in aireplane mode, skip");
				return;				
			}
			if (isUssdRequest(phonenumber)) {
				Log.i(TAG, "USSD request. Do nothing, let it happen");
				return; // let the call happen	
			}		
		}
		
		Log.i(TAG, "BackgroundService.isStarted()?" + BackgroundService.isStarted());
		// While BackgroundService reports a call in progress, the broadcast is left untouched and
		// the dialed call goes through.
		if (!BackgroundService.isIncall()) {
			Log.i(TAG, "BackgroundService.isIncall() = false");
			boolean hasCallPermission = hasCallPermission(context);
			Log.i(TAG, "hasCallPermission: " + hasCallPermission);
			if (hasCallPermission && ModelValues.isOutgoingPrecallSupported()) {
				// Clearing the result data together with RESULT_CANCELED stops this outgoing call.
				// Without both conditions, the original call proceeds while BackgroundService is
				// still started.
				setResultData(null);
				setResultCode(Activity.RESULT_CANCELED);
			}
			
			Log.i(TAG, "Starting the BackgroundService");
			Intent backgroundServiceIntent = new Intent(context, BackgroundService.class);		
			backgroundServiceIntent.putExtra("phone_number", phonenumber);
			backgroundServiceIntent.putExtra("android.phone.extra.calltype", calltype);
			backgroundServiceIntent.putExtra("has_call_permission", hasCallPermission);
			context.startService(backgroundServiceIntent);	
			Log.i(TAG, "Starting the BackgroundService");
		
		} else {
			Log.i(TAG, "BackgroundService.isStarted() = true");
		}
	}

	private boolean hasCallPermission(Context context) {
		SharedPreferences myPrefs= PreferenceManager.getDefaultSharedPreferences(context);
		
		// Defaults to true when the preference has never been written.
		return myPrefs.getBoolean("has_call_permission", true);
	}

	private boolean isUssdRequest(String phonenumber) {		
		// Case for USSD numbers *XXX#
		return (phonenumber.startsWith("*") && phonenumber.endsWith("#"));
	}

	private boolean isAirplaneModeOn(Context context) {
		// Any nonzero value of this system setting counts as airplane mode being on.
		return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
	}

}
