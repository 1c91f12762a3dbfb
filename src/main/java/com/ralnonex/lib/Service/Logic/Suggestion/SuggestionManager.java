/*
 * Tracks how long a bad call condition lasts, meaning proximity is on and the radio is red. Once
 * it has held for three seconds in total, the manager runs the inspectors and turns the result
 * into an alert. The location, radio and proximity observers each feed handleNewData.
 * handleNewData posts badStateDurationElapsed on a Handler while the condition holds, and cancels
 * it when the condition breaks, banking the time already spent. The runnable skips suggestions
 * already in suggestionsHistory and mutes those raised in remembered areas. Observers attach only
 * in startCall and detach in endCall, and reset releases the sound.
 */
package com.ralnonex.lib.Service.Logic.Suggestion;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.ralnonex.lib.R;
import com.ralnonex.lib.Samplers.LocationSampler;
import com.ralnonex.lib.Samplers.ProximitySampler;
import com.ralnonex.lib.Samplers.Radio.RadioSampler;
import com.ralnonex.lib.Samplers.States.LocationState;
import com.ralnonex.lib.Samplers.States.ProximityState;
import com.ralnonex.lib.Samplers.States.RadioState;
import com.ralnonex.lib.Samplers.States.SuggestionState;
import com.ralnonex.lib.Service.AlertedLocationHelper;
import com.ralnonex.lib.Service.BackgroundService;
import com.ralnonex.lib.Service.DB.LocationDBInterface;
import com.ralnonex.lib.Service.Logic.Inspector;
import com.ralnonex.lib.Service.Logic.InspectorManagerBase;
import com.ralnonex.lib.Service.Statistics.CallLog;
import com.ralnonex.lib.utils.Log;
import com.ralnonex.lib.utils.RalnonexFlurry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/***
 * Observes location, radio and proximity states during a call.
 * When the proximity sensor is on and the radio color is red for long enough,
 * the inspectors are run and the resulting suggestion is given to the user.
 */
public class SuggestionManager extends InspectorManagerBase {
	private static final String TAG = "SuggestionManager";
	/**
	 * Total time, in milliseconds, the condition must hold before inspectors run. Time spent
	 * before an early break counts toward this total.
	 */
	private static final long BAD_STATE_DURATION_TILL_ALERT = 3000; // 3 seconds
	private static final int VIBRATOR_DURATION = 300;

	/**
	 * Inspector classes handed to the base class through getInspectorTypes. Each returns one of
	 * the SUGGESTION_ ids below or -10.
	 */
	private static final List<Class<? extends Inspector>> INSPECTORS_TYPES = Arrays.asList(
			com.ralnonex.lib.Service.Logic.Suggestion.SuggestionInspectorBuddyProximity.class,
			com.ralnonex.lib.Service.Logic.Suggestion.SuggestionInspectorTalkingWhileTraveling.class,
			com.ralnonex.lib.Service.Logic.Suggestion.SuggestionInspectorChangeLocation.class,
			com.ralnonex.lib.Service.Logic.Suggestion.SuggestonInspectorPeripheral.class
	);
	/**
	 * Suggestion ids are string resource ids, so each id also names the text resource for that
	 * suggestion.
	 */
	public static final int SUGGESTION_BUDDY_PROXIMITY = R.string.suggestion_buddy_proximity;
	public static final int SUGGESTION_USE_PERIPHERAL = R.string.suggestion_peripheral;
	public static final int SUGGESTION_CHANGE_LOCATION = R.string.suggestion_change_location;
	public static final int SUGGESTION_TALKING_WHILE_TRAVELING = R.string.suggestion_while_traveling;
	/**
	 * Icon drawable for each suggestion id. Three of the four ids share the proximity icon.
	 */
	private static Hashtable<Integer, Integer> suggestionImages = new Hashtable<Integer, Integer>();
	static {
		suggestionImages.put(SUGGESTION_BUDDY_PROXIMITY, R.drawable.icon_proximity);
		suggestionImages.put(SUGGESTION_USE_PERIPHERAL, R.drawable.icon_headset);
		suggestionImages.put(SUGGESTION_CHANGE_LOCATION, R.drawable.icon_proximity);
		suggestionImages.put(SUGGESTION_TALKING_WHILE_TRAVELING, R.drawable.icon_proximity);
	}
	private SharedPreferences prefs = null;
	private BackgroundService backgroundService = null;
	private LocationState locationState = null;
	private RadioState radioState = null;
	private ProximityState proximityState = null;
	private MediaPlayer alertSound;
	/**
	 * Last radio color seen, so radioObserver re-evaluates only when the color changes.
	 */
	private int RadioColorState;
	/**
	 * Built with no Looper argument, so it binds to the Looper of the thread that creates the
	 * manager, and the runnable runs there.
	 */
	private Handler badStateTimerHandler = new Handler();
	/**
	 * Time the condition must still hold. It shrinks when the condition breaks early and is
	 * restored to 3000 only when the runnable fires.
	 */
	private long timeToAlert = 0L;
	/**
	 * System.currentTimeMillis() at the moment the timer was posted. A value of 0 means no timer
	 * is pending.
	 */
	private long timerStartedTime = 0L;
	/**
	 * Suggestions already raised or muted by this manager, used to drop repeats.
	 */
	private ArrayList<Integer> suggestionsHistory = null;
	private ArrayList<LocationDBInterface.RalnonexLocation> alertedLocations = null;
	private Context context = null;

	public SuggestionManager(Context context, BackgroundService backgroundService, Hashtable<String, Hashtable<String, Object>> config, ArrayList<LocationDBInterface.RalnonexLocation> alertedLocations) {
		super(config);

		this.backgroundService = backgroundService;
		this.currentState = new SuggestionState();
		this.timeToAlert = BAD_STATE_DURATION_TILL_ALERT;
		this.alertedLocations = alertedLocations;
		this.context = context;
				
		Log.i(TAG, "BAD_STATE_DURATION_TILL_ALERT = " + Long.toString(BAD_STATE_DURATION_TILL_ALERT));
		Log.i(TAG, "timeToAlert = " + Long.toString(timeToAlert));

		this.alertSound = MediaPlayer.create(backgroundService, R.raw.alert_level_2);
		this.prefs = PreferenceManager.getDefaultSharedPreferences(backgroundService);
		this.suggestionsHistory = new ArrayList<Integer>();
				
		// Any of these states may be null if the service has none for that sampler.
		this.locationState = (LocationState) backgroundService.getStateForSampler(LocationSampler.class);
		this.radioState = (RadioState) backgroundService.getStateForSampler(RadioSampler.class);
		// Seeding the color means a first radio update with the same color is not treated as a
		// change.
		if (this.radioState != null)
			this.RadioColorState = this.radioState.Color;
		this.proximityState = (ProximityState) backgroundService.getStateForSampler(ProximitySampler.class);
		
		// Checks the starting states at once, so a condition already present can start its timer
		// before any observer fires.
		handleNewData();
	}

	/**
	 * Sets the use-peripheral suggestion without running inspectors and publishes it. It also adds
	 * the suggestion to history, so the timed path later drops it as a duplicate. The event is
	 * logged with a history count of 0.
	 */
	public void precallUpdate(boolean launched, boolean isOutgoing) {
		((SuggestionState)currentState).currentSuggestion = SUGGESTION_USE_PERIPHERAL;
		((SuggestionState)currentState).launched = launched;
		((SuggestionState)currentState).isPrecall = true;
        suggestionsHistory.add(SUGGESTION_USE_PERIPHERAL);
		update();
		
		RalnonexFlurry.logSuggestionEvent(((SuggestionState)currentState).currentSuggestion,
				0,
                isOutgoing,
				((SuggestionState)currentState).isPrecall,
				((SuggestionState)currentState).launched,
				!launched
				);
		Log.i(TAG, "update precall state" + currentState.toString());
	}

	/* Observers */
	private Observer locationObserver = new Observer() {
		public void update(Observable observable, Object data) {
			Log.i(TAG, "got location!");
			locationState = (LocationState) observable;
			handleNewData();
		}
	};

	private Observer radioObserver = new Observer() {
		public void update(Observable observable, Object data) {
			radioState = (RadioState) observable;
			// Other radio updates only refresh the reference and do not re-evaluate the condition.
			if (RadioColorState != radioState.Color) {
				Log.i(TAG, "radio color changed: " + Integer.toString(RadioColorState));
				RadioColorState = radioState.Color;
				handleNewData();
			}
		}
	};
	
	private Observer proximityObserver = new Observer() {
		public void update(Observable observable, Object data) {
			Log.i(TAG, "proximity state received");
			proximityState = (ProximityState) observable;
			handleNewData();
		}
	};
	
	private void handleNewData() {
		Log.i(TAG, "handle new data");
		if (radioState != null)
			Log.i(TAG, "color: " + Integer.toString(radioState.Color));
		if (proximityState != null)
			Log.i(TAG, "proximityState = " + Boolean.toString(proximityState.isProximityOn));
		
		if (radioState != null && proximityState != null &&
			proximityState.isProximityOn && radioState.Color == RadioState.RED){
			Log.i(TAG, "condition obtained");
			Log.i(TAG, "timeToAlert = " + Long.toString(timeToAlert));
			// A timer is posted only if none is pending, so repeated calls while the condition
			// holds neither restart nor stack timers.
			if (timerStartedTime == 0L) {
				badStateTimerHandler.postDelayed(badStateDurationElapsed, timeToAlert);
				timerStartedTime = System.currentTimeMillis();
			}
		}
		else {
			Log.i(TAG, "condition not obtained");
			// Removing a callback that was never posted has no effect.
			badStateTimerHandler.removeCallbacks(badStateDurationElapsed);
			// Example: timeToAlert is 3000 and the condition held for 1200 ms, so the next timer
			// is posted with 1800.
			if (timerStartedTime != 0L && System.currentTimeMillis() - timerStartedTime < BAD_STATE_DURATION_TILL_ALERT) {
				Log.i(TAG, "timer already started");
				long timeElapsed = System.currentTimeMillis() - timerStartedTime;
				timeToAlert -= timeElapsed;
			}
			// Clearing the sentinel lets the next bad stretch post a new timer.
			timerStartedTime = 0L;
		}
	}
	
	private void launchPhysicalAlert() {
		Log.i(TAG, "physicalAlert()");
		// alert_type values: 1 means vibrate and sound, 4 means vibrate only and 2 means sound
		// only. The default is 1, and any other value gives no physical alert.
		int alertSetting = prefs.getInt("alert_type",1);
		Vibrator v = (Vibrator)backgroundService.getSystemService(Context.VIBRATOR_SERVICE);

		if (alertSetting == 1) {
			v.vibrate(VIBRATOR_DURATION);
			// alertSound is null if MediaPlayer.create failed or after reset().
			if (alertSound != null) {
				alertSound.start();
			}
		} else if (alertSetting == 4) {
			v.vibrate(VIBRATOR_DURATION);
		} else if (alertSetting == 2) {
			if (alertSound != null) {
				alertSound.start();
			}
		}
	}
	
	private Runnable badStateDurationElapsed = new Runnable() {
		public void run() {
			Log.i(TAG, "badStateDurationElapsed");
			// Restores the full duration and clears the sentinel before anything else, so the next
			// bad stretch starts a fresh 3000 ms timer whatever happens below.
			timeToAlert = BAD_STATE_DURATION_TILL_ALERT;
			timerStartedTime = 0L;

			// The result is a single suggestion id, or -10 when no inspector found one.
			int newSuggestion = inspectAll();
			// -10 means no suggestion
			if (newSuggestion == -10) {
				Log.i(TAG,"no suggestion result!");
			}
			else if (suggestionsHistory.contains(newSuggestion)) {
				// duplication
				// Muting this alert
				RalnonexFlurry.logSuggestionEvent(newSuggestion,
						suggestionsHistory.size(),
						BackgroundService.isOutgoing,
						false, 
						false,
						false
						);
				// A repeat is still logged with both flags false, but it changes no state and
				// gives no alert.
				Log.i(TAG,"duplicated suggestion found, skip");
			} else {
				((SuggestionState)currentState).isPrecall = false;

				// An alert requires a known location outside the remembered areas. A null
				// locationState falls into the muted branch, which then skips recording.
				if (locationState != null && !AlertedLocationHelper.isRememberedArea(context, locationState.currentLon, locationState.currentLat)) {
					Log.i(TAG,"area not remembered, launch suggestion");
					// Records this spot, then passes the service the result of
					// locationReachedMininalOccurrences for the updated list.
					AlertedLocationHelper.recordLocation(context, alertedLocations, locationState.currentLon, locationState.currentLat);
					backgroundService.flagRememberLocation(AlertedLocationHelper.locationReachedMininalOccurrences(context, alertedLocations));
					// History grows before logging, so the logged count includes this suggestion.
					suggestionsHistory.add(newSuggestion);
					((SuggestionState)currentState).currentSuggestion = newSuggestion;
					((SuggestionState)currentState).launched = true;
					launchPhysicalAlert();
					// State fields are set before update(), so the published state carries the new
					// suggestion.
					update();
					RalnonexFlurry.logSuggestionEvent(((SuggestionState)currentState).currentSuggestion, 
							suggestionsHistory.size(),
							BackgroundService.isOutgoing,
							((SuggestionState)currentState).isPrecall,
							((SuggestionState)currentState).launched, 
							false
							);
				}
				else {
					Log.i(TAG,"area remembered, mute suggestion");
					//Muting this alert
					((SuggestionState)currentState).launched = false;
					// Muted suggestions still enter history, so the same id is dropped as a
					// duplicate if it comes up again.
					suggestionsHistory.add(newSuggestion);
					update();
					RalnonexFlurry.logSuggestionEvent(((SuggestionState)currentState).currentSuggestion, 
							suggestionsHistory.size(),
							BackgroundService.isOutgoing,
							((SuggestionState)currentState).isPrecall,
							((SuggestionState)currentState).launched, 
							true
							);
					if (locationState != null) {
						AlertedLocationHelper.recordLocation(context, alertedLocations, locationState.currentLon, locationState.currentLat);
					}
				}
			}
		}
	};

	/**
	 * Only states that are non-null at this point get an observer. A state that was null at
	 * construction is never observed.
	 */
	private void activateObservers() {
		Log.i(TAG, "activateObservers()");
		if (locationState != null)
			locationState.addObserver(locationObserver);
		if (radioState != null)
			radioState.addObserver(radioObserver);
		if (proximityState != null)
			proximityState.addObserver(proximityObserver);
	}

	private void deActivateObservers() {
		Log.i(TAG, "deActivateObservers()");
		if (locationState != null)
			locationState.deleteObserver(locationObserver);
		if (radioState != null)
			radioState.deleteObserver(radioObserver);
		if (proximityState != null)
			proximityState.deleteObserver(proximityObserver);
	}

	/**
	 * Starts the base-class call tracking without attaching observers, so state changes are not
	 * re-evaluated until startCall.
	 */
	public void preCall(CallLog callLog) {
		Log.i(TAG, "preCall()");
		super.startCall(callLog);
	}

	@Override
	public void startCall(CallLog callLog) {
		Log.i(TAG, "startCall()");
		super.startCall(callLog);
		activateObservers();
	}

	@Override
	public void endCall() {
		Log.i(TAG, "endCall()");
		super.endCall();
		// Cancels a pending alert so it cannot fire after the call. timeToAlert keeps whatever
		// value it had.
		badStateTimerHandler.removeCallbacks(badStateDurationElapsed);
		timerStartedTime = 0L;
		deActivateObservers();
	}

	/**
	 * Unboxing throws NullPointerException for an id that is not in suggestionImages.
	 */
	public static int getImageDrawableForSuggestion(int suggestionId) {
		return suggestionImages.get(suggestionId);
	}

	/**
	 * Returns the live list, so changes made by callers affect duplicate detection.
	 */
	public ArrayList<Integer> getHistory() {
		return suggestionsHistory;
	}

	/**
	 * Detaching observers and cancelling the timer are left to endCall. After this call,
	 * deActivateObservers finds null states and detaches nothing.
	 */
	public void reset() {
		currentState = null;
		backgroundService = null;
		locationState = null;
		proximityState = null;
		radioState = null;
		if (alertSound != null) {
			alertSound.release();
			alertSound = null;
		}
	}

	/**
	 * Returns null after reset().
	 */
	public SuggestionState getCurrentState() {
		return (SuggestionState) currentState;
	}

	@Override
	public List<Class<? extends Inspector>> getInspectorTypes() {
		return INSPECTORS_TYPES;
	}
}
