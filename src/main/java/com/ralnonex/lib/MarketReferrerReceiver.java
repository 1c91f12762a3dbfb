/*
 * Receives an install referrer broadcast and saves the "referrer" extra in the default shared
 * preferences under market_referrer. It writes an empty string when the broadcast has no extras or
 * no referrer, so the key is always set after any broadcast.
 */
package com.ralnonex.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.ralnonex.lib.utils.Log;

public class MarketReferrerReceiver extends BroadcastReceiver {
	
	private static final String TAG = MarketReferrerReceiver.class
			.getSimpleName();
	
	public static final String PREF_REFERRER_KEY = "market_referrer";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG , "onReceive");
		Bundle extras = intent.getExtras();
		
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor;
		
		if (extras == null) {
			Log.d(TAG , "Referrer is: null") ; 
			editor = settings.edit();
		    editor.putString(PREF_REFERRER_KEY, "");
		    
		    // commit writes synchronously, so the value is saved before onReceive returns.
		    editor.commit();

			return;
		}

		// Only the "referrer" extra is used; other extras are ignored.
		if (extras.getString("referrer") != null) {

			String referrerString = extras.getString("referrer");

		    editor = settings.edit();
		    editor.putString(PREF_REFERRER_KEY, referrerString);
		    
		    editor.commit();

			Log.d(TAG , "Referrer is: " + referrerString) ; 
		}
		else {
			editor = settings.edit();
		    editor.putString(PREF_REFERRER_KEY, "");
		    
		    editor.commit();

			Log.d(TAG , "Referrer not found") ; 
		}
		
		
	}
}
