/*
 * Decides, for one intercepted outgoing call, whether to show a pre-call alert or re-dial the
 * number directly. The constructor subscribes to the radio, location and audio-route sampler
 * states and posts precallSuggestionTask. That task polls every KEEP_ALIVE_INTERVAL ms until a
 * radio color and a settled audio route are known, while startCallIfNoData dials anyway after
 * NO_DATA_TIMER ms. Whichever of the two acts first calls removeObservers, which cancels the
 * other. With the alert on, a RED color on the earpiece or Bluetooth route outside a remembered
 * area opens RalnonexAlertActivity; every other outcome re-dials through launchCall.
 */
package com.ralnonex.lib.Service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.bugsense.trace.BugSenseHandler;
import com.ralnonex.lib.DeviceManager.ModelValues;
import com.ralnonex.lib.Samplers.AudioRouteSampler;
import com.ralnonex.lib.Samplers.LocationSampler;
import com.ralnonex.lib.Samplers.Radio.RadioSampler;
import com.ralnonex.lib.Samplers.SamplersManager;
import com.ralnonex.lib.Samplers.States.AudioRouteState;
import com.ralnonex.lib.Samplers.States.AudioRouteState.AudioRoute;
import com.ralnonex.lib.Samplers.States.LocationState;
import com.ralnonex.lib.Samplers.States.RadioState;
import com.ralnonex.lib.Service.DB.LocationDBInterface.RalnonexLocation;
import com.ralnonex.lib.RalnonexAlertActivity;
import com.ralnonex.lib.RalnonexApplication;
import com.ralnonex.lib.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class PrecallSuggestionManager {

	private static final String TAG = PrecallSuggestionManager.class.getSimpleName();

	// In milliseconds, delay after which the call is launched if not enough data was obtained
	private static final long NO_DATA_TIMER = 1500;

	// In milliseconds, will be used to resend the query of enough data
	private static final long KEEP_ALIVE_INTERVAL = 100;

	private Context context = null;
	private LocationState locationState = null;
	private RadioState radioState = null;
	/**
	 * The value -1 means no color has been seen yet, so the first real color triggers a check, and
	 * isDataReady treats -1 as not ready.
	 */
	private int currentColor = -1;
	private AudioRouteState audioRouteState = null;

	// outgoing call parameters
	private String phoneNumber = null;
	private int calltype = 1;

	private BackgroundService service = null;
	/**
	 * Limits recordLocation to a single write per manager.
	 */
	private boolean locationAlreadyRecorded = false;
	/**
	 * Handler() binds to the looper of the thread running the constructor, so every runnable
	 * posted through these handlers runs on that thread.
	 */
	private Handler precallSuggestionHandler = new Handler();
	private Handler startCallOnGalaxyS3Handler = new Handler();
	private Handler precallCannotObtainDataHandler = new Handler();
	private ArrayList<RalnonexLocation> alertedLocations = null;
	private long serviceStartTime;
	private boolean isPrecallAlertTurnedOn = true;

	public PrecallSuggestionManager(Context context, SamplersManager samplersManager, String number, int calltype, ArrayList<RalnonexLocation> alertedLocations, long startedTimestamp, boolean isOn) {
		super();
		this.context = context;
		this.phoneNumber = number;
		this.calltype = calltype;
		this.alertedLocations = alertedLocations;
		this.service = BackgroundService.getBackgroundService();
		this.serviceStartTime = startedTimestamp;
		isPrecallAlertTurnedOn = isOn;

		// Any of these states can be null. Every later use checks for null before reading it.
		this.radioState = (RadioState)samplersManager.getSamplerState(RadioSampler.class); // @todo extract this from here.
		this.locationState = (LocationState)samplersManager.getSamplerState(LocationSampler.class); // @todo extract that from here.
		this.audioRouteState = (AudioRouteState)samplersManager.getSamplerState(AudioRouteSampler.class); // @todo extract that from here.
		// addObservers also arms the no-data fallback, so the 1500 ms countdown starts at
		// construction.
		addObservers();

		// If the suggestion task could not be posted, launch the call right away
		if (!precallSuggestionHandler.post(precallSuggestionTask)) {
			launchCall(phoneNumber, calltype);
		}
	}

	private void addObservers() {
		if (this.radioState != null) {
			this.radioState.addObserver(this.radioObserver);
		}
		if (this.locationState != null) {
			this.locationState.addObserver(this.locationObserver);
		}
		if (this.audioRouteState != null) {
			this.audioRouteState.addObserver(this.audioRouteObserver);
		}
		Log.i(TAG, "post a call launcher if not getting data");
		this.precallCannotObtainDataHandler.postDelayed(this.startCallIfNoData, NO_DATA_TIMER);
	}

	private void removeObservers() {
		Log.i(TAG, "removeObservers()");
		try {
			if (this.radioState != null) {
				this.radioState.deleteObserver(this.radioObserver);
			}
			if (this.locationState != null) {
				this.locationState.deleteObserver(this.locationObserver);
			}
			if (this.audioRouteState != null) {
				this.audioRouteState.deleteObserver(this.audioRouteObserver);
			}
		} catch (Exception e) {
			Log.e(TAG, "could not delete observer!!");
		}

		this.precallSuggestionHandler.removeCallbacks(this.precallSuggestionTask);
		// Remove task that starts call, if no data was available.
		this.precallCannotObtainDataHandler.removeCallbacks(this.startCallIfNoData);
	}

	private Observer locationObserver = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			Log.i(TAG, "got location!");
			// This observer only keeps the latest state. A location update does not repost the
			// check, because readiness does not depend on location.
			locationState = (LocationState)observable;
		}
	};

	private Observer radioObserver = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			// Reposting only when the color differs avoids repeated checks on radio updates that
			// leave the color the same.
			if (currentColor != ((RadioState)observable).Color) {
				Log.i(TAG, "got radio!");
				currentColor = ((RadioState)observable).Color;
				// run precallSuggestion check only on color changes
				PrecallSuggestionManager.this.precallSuggestionHandler.post(precallSuggestionTask);
			}
		}
	};

	private Observer audioRouteObserver = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			Log.i(TAG, "got location!");
			audioRouteState = (AudioRouteState)observable;			
			// Unlike the radio observer, this observer reposts the check on every audio-route
			// update.
			PrecallSuggestionManager.this.precallSuggestionHandler.post(precallSuggestionTask);		
		}
	};

	// Starts the call if the samplers did not provide enough data in time
	private Runnable startCallIfNoData = new Runnable() {
		@Override
		public void run() {
			Log.i(TAG, "startCallIfNoData");
			// removeObservers also cancels precallSuggestionTask, so the check cannot dial a
			// second time after this.
			removeObservers();

			launchCall(phoneNumber, calltype);
		}
	};

	private Runnable precallSuggestionTask = new Runnable() {
		@Override
		public void run() {
			Log.i(TAG, "precallSuggestionTask");
			if (radioState != null) {
				Log.i(TAG, "color: " + Integer.toString(radioState.Color));
			}
			
			if (audioRouteState != null){
				Log.i(TAG, "audioRoute: " + audioRouteState.CurrentAudioRoute.toString());
			}			
			if (locationState != null) {
				Log.i(TAG, "location: lon=" + locationState.currentLon + ", lat=" + locationState.currentLat);
			}
			
			if (!isDataReady()) {	
				Log.i(TAG, "no enough data , try next time");	
				// Remove previous post.
				precallSuggestionHandler.removeCallbacks(precallSuggestionTask);	
				// Reschedule post	
				precallSuggestionHandler.postDelayed(this, KEEP_ALIVE_INTERVAL);

			} else {	
				// isDataReady guarantees that audioRouteState is not null here.
				Log.i(TAG, "has enough data, current audio route is " + audioRouteState.CurrentAudioRoute.toString());		
				removeObservers();

				// With the alert turned off, the call is re-dialed even when the popup conditions
				// hold.
				if (isPrecallAlertTurnedOn && toPopupPrecallSuggestion()) {				
					handleOutgoingCall();
				} else {
					launchCall(phoneNumber, calltype);
				}
			}
		}
	};

	/**
	 * Ready requires a radio state whose color is not -1 and an audio route other than Searching.
	 * Location is not required.
	 */
	private boolean isDataReady() {		
		if (radioState == null || radioState.Color == -1 || audioRouteState == null || audioRouteState.CurrentAudioRoute == AudioRouteState.AudioRoute.Searching) {			
			if (radioState == null) {
				Log.e(TAG, "radioState == null");				
			} else if (radioState.Color == -1) {
				Log.e(TAG, "radioState == null");				
			}
			if (audioRouteState == null) {
				Log.e(TAG, "audioRouteState == null");
			} else if (audioRouteState.CurrentAudioRoute == AudioRouteState.AudioRoute.Searching) {
				Log.e(TAG, "audioRouteState.CurrentAudioRoute==AudioRoute.Searching");
			}			
			return false;		
		}
		return true;
	}

	private boolean toPopupPrecallSuggestion() {
		// The popup is shown only for color RED with the earpiece or a Bluetooth route. Any other
		// route places the call directly.
		return (radioState!= null && audioRouteState != null && radioState.Color == RadioState.RED && (audioRouteState.CurrentAudioRoute == AudioRoute.Earpiece || audioRouteState.CurrentAudioRoute == AudioRoute.Bluetooth));
	}

	/**
	 * A null location state is handled like a remembered area: the location is not recorded,
	 * precallUpdateSuggestion(false) is called and the call is re-dialed.
	 */
	private void handleOutgoingCall() {
		if (	locationState != null &&
				!AlertedLocationHelper.isRememberedArea(context, locationState.currentLon, locationState.currentLat)) {
			Log.i(TAG, "not remembered area");

			recordLocation();
			// Once this location is recorded, the helper's result over alertedLocations is handed
			// to service.flagRememberLocation.
			RalnonexLocation locationReachedMininalOccurrences = AlertedLocationHelper.locationReachedMininalOccurrences(context, alertedLocations);
			service.flagRememberLocation(locationReachedMininalOccurrences);

			Log.i(TAG, "launching alert activity!");
			// This branch does not place the call itself; the number is handed to
			// RalnonexAlertActivity.
			Intent alertIntent = new Intent(context, RalnonexAlertActivity.class);
			alertIntent.putExtra("alert_type", 1);
			alertIntent.putExtra("callnumber", phoneNumber);
			alertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			alertIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Log.d(TAG, "start dialog");
			// The suggestion flag is set to true before the alert activity starts.
			service.precallUpdateSuggestion(true);
			context.startActivity(alertIntent);
		} else {
			recordLocation();
			service.precallUpdateSuggestion(false);
			launchCall(phoneNumber, calltype);
		}
	}

	private void recordLocation() {
		if (!locationAlreadyRecorded && (locationState != null)) {
			AlertedLocationHelper.recordLocation(context, alertedLocations, locationState.currentLon, locationState.currentLat);
			locationAlreadyRecorded = true;
		}
	}

	/**
	 * Dials "tel:" + PRE_NUMBER_IDENTIFIER + number so that OutgoingCallReceiver recognizes the
	 * prefix, strips it and lets the call through. For example, "5551234" becomes
	 * "tel:00005551234".
	 */
	private void launchCall(String number, int calltype) {
		Log.i(TAG, "launching call!");
		Log.d(TAG, "calltype: " + calltype);
		Intent callIntent = new Intent();
		callIntent.setAction(Intent.ACTION_CALL);
		callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
		callIntent.setData(Uri.parse("tel:" + OutgoingCallReceiver.PRE_NUMBER_IDENTIFIER + number));
		if (calltype == 2) {
			// For call type 2, ACTION_VIDEO_CALL replaces ACTION_CALL and the "videocall" extra is
			// added.
			callIntent.setAction(ACTION_VIDEO_CALL);
			callIntent.putExtra("videocall", true);
		}
		Log.d(TAG, "start call");
		try {
			// On Galaxy S3 devices, delay the call so that it starts
			// at least 500ms after the service was started.
			if (ModelValues.isSamsungGalaxyS3Device()) {				
				// For example, a service started 200 ms ago gives d = 300 and a 300 ms delay. One
				// started 800 ms ago gives d = -300, which is clamped to 0.
				long d = 500 - (System.currentTimeMillis() - serviceStartTime);
				Log.d(TAG, "delta: " + d);
				// On this path startActivity runs later inside StartCallOnGalaxyS3.run, outside
				// this try block.
				startCallOnGalaxyS3Handler.postDelayed(new StartCallOnGalaxyS3(callIntent, context), d <= 0 ? 0 : d);				
			} 
			else {
				context.startActivity(callIntent);
			}		
		} catch (Exception e) {
			// Any exception from starting the call directly is reported as a missing call
			// permission, and the call permission flag in RalnonexApplication is cleared.
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("SecurityException", "CALL_PERMISSION");
			map.put("location", "PrecallSuggestionManager");
			BugSenseHandler.sendExceptionMap(map, e);

			((RalnonexApplication)context.getApplicationContext()).setHasCallPermission(false);
		}
	}

	/**
	 * Holds the prepared call intent and context so the delayed post can start the call.
	 */
	class StartCallOnGalaxyS3 implements Runnable {
		private Intent callIntent;
		private Context context;

		public StartCallOnGalaxyS3(Intent i, Context c) {
			this.callIntent = i;
			this.context = c;
		}

		@Override
		public void run() {
			context.startActivity(callIntent);
		}
	}

	/**
	 * For call type 2, launchCall uses this action in place of ACTION_CALL.
	 */
	public static final String ACTION_VIDEO_CALL = "com.android.phone.videocall";

}
