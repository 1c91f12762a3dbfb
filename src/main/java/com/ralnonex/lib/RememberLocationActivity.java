/*
 * Asks the user whether to remember the location given by the coordinate extras. Remember stores
 * it through AlertedLocationHelper, dismiss resets its occurrence count, and tapping the image
 * opens the point in a map app through a geo URI. The screen closes at once if the extras are
 * missing or either coordinate is 0.0. While it is in the foreground it listens for phone-state
 * broadcasts and closes on any state other than idle. An analytics session is opened in onStart
 * and closed in onStop.
 */
package com.ralnonex.lib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.ralnonex.lib.Service.AlertedLocationHelper;
import com.ralnonex.lib.utils.Log;
import com.ralnonex.lib.utils.RalnonexFlurry;

public class RememberLocationActivity extends Activity{
	
	public static final String LONGITUDE_KEY = "location_longitude_attribute";

	public static final String LATITUDE_KEY = "location_latitude_attribute";
	
	private static final String TAG = "RememberLocationActivity";

	/**
	 * Boxed doubles that default to 0.0; the zero check in onCreate unboxes them.
	 */
	private Double longitude = 0.0;
	private Double latitude = 0.0;
	
	private BroadcastReceiver receiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
			Log.i(TAG, "state: " + state);
			// A missing state extra is null and also counts as not idle, so the screen closes in
			// that case too.
			if (!TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
				Log.i(TAG, "exiting remember location activity!");
				finish();
			}
			
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.remember_location_layout);
		
		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			Log.e(TAG, "extras = null!");
			finish();
		} else {
			// getDouble returns 0.0 for a missing key, which the check below then rejects.
			longitude = extras.getDouble(LONGITUDE_KEY); 
			latitude = extras.getDouble(LATITUDE_KEY); 
			// A coordinate of exactly 0 on either axis is rejected; for example, a point on the
			// equator closes the screen.
			if(0 == longitude || 0 == latitude){
				Log.e(TAG, "lon or lat = 0.0!!");
				finish();
			} else {
				Button btnRememberLocation = (Button)findViewById(R.id.button_remember);

				btnRememberLocation.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						RalnonexFlurry.logLocationWarningEventResult(true);
						Log.d(TAG, "remember location pressed");
						AlertedLocationHelper.setRemembered(getApplicationContext(), longitude, latitude);
						finish();
					}
				});

				Button btnDontRememberLocation = (Button)findViewById(R.id.button_dismiss);
				btnDontRememberLocation.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						RalnonexFlurry.logLocationWarningEventResult(false);
						// don't remember - reset the occurrence count for this location
						Log.d(TAG, "dont remember pressed");
						AlertedLocationHelper.zeroLocationOccurrences(getApplicationContext(), longitude, latitude);
						finish();
					}
				});
					
				((ImageView)findViewById(R.id.alert_image_high_radiation)).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
							try{
								// The geo URI puts latitude first, for example "geo:32.1,34.8".
								String uri = "geo:"+String.valueOf(latitude)+","+String.valueOf(longitude);
								Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW,Uri.parse(uri));
								startActivity(myIntent);
							}
							catch (Exception ex) {
							}
							
						}
				});
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		// Registered here and removed in onPause, so call states are watched only while the screen
		// is in the foreground.
		registerReceiver(receiver, filter);
		Log.i(TAG, "registered");
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			// The IllegalArgumentException thrown when the receiver is not registered is ignored.
			unregisterReceiver(receiver);
		} catch (IllegalArgumentException ex) {
		}
		Log.i(TAG, "unregistered");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		RalnonexFlurry.onStartSession(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		RalnonexFlurry.onEndSession(this);
	}

}
