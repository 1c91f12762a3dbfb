/*
 * Turns one finished call's CallLog into a CallStatistics record. analyze() runs fixed steps:
 * direction and times first, because the callDuration set by setCallTimes decides whether state
 * times are computed at all. countStateTimes walks the proximity, radio and audio-route samples
 * merged in sorted order. It charges each gap to the states in force through accumulateTime, which
 * fills the per-instance maps and tri. copyTimesToStatistics then copies those millisecond sums
 * and correctTimeUnit converts them to seconds. The accumulators are zeroed only in the
 * constructor, so a second analyze() on the same instance adds onto the first one's sums.
 */
package com.ralnonex.lib.Service.Statistics;

import com.ralnonex.lib.Samplers.States.AudioRouteState;
import com.ralnonex.lib.Samplers.States.FeedbackState;
import com.ralnonex.lib.Samplers.States.LocationState;
import com.ralnonex.lib.Samplers.States.PhoneState;
import com.ralnonex.lib.Samplers.States.ProximityState;
import com.ralnonex.lib.Samplers.States.RadioState;
import com.ralnonex.lib.Samplers.States.State;
import com.ralnonex.lib.Samplers.States.SuggestionState;
import com.ralnonex.lib.Server.ServerUpdaterUtil;
import com.ralnonex.lib.utils.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;

public class CallAnalyzer {

	private static final String TAG = CallAnalyzer.class.getSimpleName();
	private CallLog callLog = null;
	CallStatistics callStatistics = null;

	/**
	 * accumulateTime looks routes up here without a null check, so every route it receives must be
	 * one of the five keys put in the constructor.
	 */
	HashMap<AudioRouteState.AudioRoute, AudioRouteTimes> audioRoutes = new HashMap();
	/**
	 * Keyed by RadioState colour code; accumulateTime likewise needs each colour it meets to be
	 * one of the five keys put in the constructor.
	 */
	HashMap<Integer, Times> colors = new HashMap();
	/**
	 * Sums of milliseconds multiplied by radio.tri, kept as doubles so fractional tri values are
	 * not lost.
	 */
	Tris tri = new Tris();

    public CallAnalyzer(CallLog callLog) throws IllegalArgumentException {
        if(null == callLog){
            Log.e(TAG,"callLog cannot be null!");
            throw new IllegalArgumentException();
        }
		this.callLog = callLog;
		callStatistics = new CallStatistics();

		audioRoutes.put(AudioRouteState.AudioRoute.Earpiece, new AudioRouteTimes());
		audioRoutes.put(AudioRouteState.AudioRoute.Headset, new AudioRouteTimes());
		audioRoutes.put(AudioRouteState.AudioRoute.Speaker, new AudioRouteTimes());
		audioRoutes.put(AudioRouteState.AudioRoute.Bluetooth, new AudioRouteTimes());
		audioRoutes.put(AudioRouteState.AudioRoute.Searching, new AudioRouteTimes());

		// color codes: GREEN, YELLOW, RED, GREY, -1 undefined
		colors.put(RadioState.GREEN, new Times());
		colors.put(RadioState.YELLOW, new Times());
		colors.put(RadioState.RED, new Times());
		colors.put(RadioState.GREY, new Times());
		// The -1 bucket takes time with an undefined colour; copyTimesToStatistics never reads it,
		// so that time reaches no statistic.
		colors.put(-1, new Times());
	}

	public CallStatistics analyze(){
		Log.d(TAG, "start analyzing");

		setCallDirection();
		setCallTimes();
		countFeedbacks();
		countSuggestion();

		// callDuration is in whole seconds, so a call shorter than 1000 ms gives 0 here and leaves
		// every period field unset by this class.
		if(callStatistics.callDuration > 0){
			countStateTimes();
			// Must run after countStateTimes, because it divides the millisecond values that
			// copyTimesToStatistics has just copied.
			correctTimeUnit();
		}
		else{
			// state times are only calculated when there was talk time
			Log.i(TAG,"no talk time, not calculating times");
		}

		setLastCellsInformations();

		setAccuracy();
		setRssi();

		setEndCauseAndLogLine();

		setLastState();

		return callStatistics;
	}

	/**
	 * getLatestState returns null when no PhoneState was ever logged, and the result is used
	 * without a check, so at least one PhoneState must be in the log.
	 */
	private void setLastState() {
		PhoneState lastPhoneState = (PhoneState)callLog.getLatestState(PhoneState.class);
		callStatistics.setLastState(lastPhoneState.currentPhoneState.toString());
	}

	private void setEndCauseAndLogLine() {
		callStatistics.setErrorLogLine(callLog.getErrorLogLine());
		callStatistics.setWasOffHook(callLog.wasOffHook());

	}

	/**
	 * As in setLastState, at least one RadioState must have been logged, or the null result is
	 * dereferenced.
	 */
	private void setRssi() {
		RadioState radio = (RadioState)callLog.getLatestState(RadioState.class);
		callStatistics.setRx(radio.RSSI);
	}

	/**
	 * Unlike the radio steps, a missing location or location sample is tolerated and simply leaves
	 * accuracy unset.
	 */
	private void setAccuracy() {
		LocationState latestLocationState =
				(LocationState) callLog.getLatestState(LocationState.class);
		if((null != latestLocationState) && (null != latestLocationState.currentLocation)) {
			callStatistics.setAccuracy(latestLocationState.currentLocation.getAccuracy());
		}
	}

	/**
	 * Needs at least one logged RadioState, as in setRssi.
	 */
	private void setLastCellsInformations() {
		RadioState radio = (RadioState)callLog.getLatestState(RadioState.class);

		callStatistics.setCellLocation(radio.getCurrentCellInfo());

		callStatistics.setNeighboringCellInfos(radio.getNeighboringCellInfos());
	}

	private void setCallDirection() {
		callStatistics.isOutgoing = callLog.isOutging();
	}

	private void setCallTimes() {
		Log.d(TAG, "setCallTimes");
		callStatistics.ringStartTime = callLog.getRingStartTime();
		callStatistics.callStartTime = callLog.getCallStartTime();
		callStatistics.callEndTime = callLog.getCallEndTime();

		// Outgoing calls have no ring phase, so ringDuration is forced to 0 whatever ringStartTime
		// holds.
		if(callLog.isOutging()){
			Log.i(TAG,"outgoing call");
			if(callLog.getCallStartTime() == 0){
	    		// User cancelled the suggestion alert! set call start to call end
	    		// so we don't have the time between starting and ending the call
	    		Log.i(TAG,"user canceled call by precall suggestion");
	    		callStatistics.callStartTime = callLog.getCallEndTime();
	    	}
			// Integer division truncates: 65 400 ms of talk gives 65 s.
			callStatistics.callDuration = (int) ((callStatistics.callEndTime - callStatistics.callStartTime) / 1000);
			callStatistics.ringDuration = 0;
		}
		else{
			// A call start of 0 means the incoming call was never answered. Example: ring 10 000,
			// start 13 500, end 73 500 gives ringDuration 3 and callDuration 60.
			if(callStatistics.callStartTime != 0){

				Log.i(TAG,"incoming call, user answered");

				// User answered
				callStatistics.callDuration = (int) ((callStatistics.callEndTime - callStatistics.callStartTime) / 1000);
				callStatistics.ringDuration = (int) ((callStatistics.callStartTime - callStatistics.ringStartTime) / 1000);
			}
			else{
				Log.i(TAG,"incoming call, user dismissed");
				// User canceled call, there's no call time
				callStatistics.callDuration = 0;
				// Unanswered, so the whole span from ringing to the end counts as ring time: ring
				// 10 000, end 25 000 gives 15 s.
				callStatistics.ringDuration = (int) ((callStatistics.callEndTime - callStatistics.ringStartTime) / 1000);
			}
		}

		callStatistics.setStartTime(callLog.getStartTime());
	}

	private void countFeedbacks() {
		Log.d(TAG, "countFeedbacks");
		// getStates returns null when no FeedbackState was ever added, which leaves
		// feedbacksNumber and afterFeedbackTime as they were.
		if(callLog.getStates(FeedbackState.class) != null){
			callStatistics.feedbacksNumber = callLog.getStates(FeedbackState.class).size();
			Log.i(TAG,"feedback number: "+callStatistics.feedbacksNumber);
			if(callStatistics.feedbacksNumber > 0){
				FeedbackState feedback = (FeedbackState) callLog.getStates(FeedbackState.class).get(0);
				// Uses the first feedback in insertion order, giving whole seconds from it to the
				// call end.
				callStatistics.afterFeedbackTime = (int) ((callLog.getCallEndTime()-feedback.getTimestamp())/1000);
				Log.i(TAG,"time fater feedback = "+callStatistics.afterFeedbackTime);
			}
		}
	}

	private void countSuggestion() {
		Log.d(TAG, "countSuggestion");
		LinkedList<State> suggestions = callLog.getStates(SuggestionState.class);
		if(suggestions != null){
			for (int i=0; i<suggestions.size(); i++) {
				SuggestionState suggestion = (SuggestionState) suggestions.get(i);

				// for pre call suggestions
				if(suggestion.isPrecall && suggestion.launched && callStatistics.precallAlertNumber == 0){
					callStatistics.precallAlertNumber = 1;
					callStatistics.suggestionsLaunched +=1;
					callStatistics.suggestionsNumber +=1;
				}

				// for in and end suggestions: count launched and total
				if(suggestion.launched && !suggestion.isPrecall){
					callStatistics.suggestionsLaunched +=1;
				}
				if(!suggestion.isPrecall){
					callStatistics.suggestionsNumber +=1;
				}
			}
		}
		Log.i(TAG,"launched = "+callStatistics.suggestionsLaunched);
		Log.i(TAG,"total = "+callStatistics.suggestionsNumber);
	}

	private void countStateTimes() {
		Log.d(TAG, "countStateTimes");
		RadioState radio;
		ProximityState proximity;
		AudioRouteState audioRoute;
		String audioRouteString = "";
		long prev;
		int time;

		// The ranged getStates includes both ends and returns null when a type has no list, which
		// addAll would reject, so each of the three types needs at least one logged sample.
		LinkedList<State> proxStates =
				callLog.getStates(ProximityState.class, callLog.getCallStartTime(), callLog.getCallEndTime());
		LinkedList<State> radioStates =
				callLog.getStates(RadioState.class, callLog.getCallStartTime(), callLog.getCallEndTime());
		LinkedList<State> audioRouteStates =
				callLog.getStates(AudioRouteState.class, callLog.getCallStartTime(), callLog.getCallEndTime());

		LinkedList<State> states = new LinkedList<State>();
		states.addAll(proxStates);
		states.addAll(radioStates);
		states.addAll(audioRouteStates);
		// Sorted by State's natural ordering; the loop below takes differences between consecutive
		// timestamps, so that ordering must follow timestamps.
		Collections.sort(states);

		// getStateAt picks the newest sample at or before the call start, which can predate the
		// call; with none that early it returns null, and accumulateTime would then fail.
		prev = callLog.getCallStartTime();
		// obtain initial states
		proximity = (ProximityState)callLog.getStateAt(ProximityState.class, callLog.getCallStartTime());
		radio = (RadioState)callLog.getStateAt(RadioState.class, callLog.getCallStartTime());
		audioRoute = (AudioRouteState)callLog.getStateAt(AudioRouteState.class, callLog.getCallStartTime());

		// initial audio route, unless it is Searching
		String AOString = ServerUpdaterUtil.getAODescriptionFromAudioRouteState(audioRoute);
		// A Searching start leaves the list empty, so the first route appended later begins with a
		// comma.
		audioRouteString = (audioRoute.CurrentAudioRoute==AudioRouteState.AudioRoute.Searching?"": AOString);


		for (State state : states) {
			// The gap since the previous boundary is charged to the states in force before this
			// sample replaces them. Example: start 1 000 and a proximity sample at 4 000 charge 3
			// 000 ms to the initial states.
			time = (int) ((state.getTimestamp() - prev));
			accumulateTime(proximity, radio, audioRoute, time);
			prev = state.getTimestamp();

			// Exact class comparison, so a subclass of these state types matches none of the
			// branches.
			if (state.getClass() == ProximityState.class) {
			    proximity = (ProximityState) state;
			}
			else if (state.getClass() == RadioState.class) {
			    radio = (RadioState) state;
			}
			else if (state.getClass() == AudioRouteState.class) {
				audioRoute = (AudioRouteState) state;

				// we don't want to add Searching to the list!
				String audioRouteOut = ServerUpdaterUtil.getAODescriptionFromAudioRouteState(audioRoute);
				// A route is appended only if its description text is not already in the string
				// and it is not Searching, so routes appear once each, in first-seen order.
				audioRouteString += (audioRouteString.indexOf(audioRouteOut)== -1 && audioRoute.CurrentAudioRoute!=AudioRouteState.AudioRoute.Searching)?","+audioRouteOut:"";

			}
		}

		callStatistics.audioRouteTypes = audioRouteString;

		// Charges the last stretch, from the final sample to the call end, which the loop never
		// reaches.
		accumulateTime(proximity, radio, audioRoute, (int) (callLog.getCallEndTime()-prev));

		copyTimesToStatistics();
	}

	/**
	 * All times are milliseconds. Example: 2 000 ms, RED, tri 0.5, proximity on, Earpiece adds 2
	 * 000 to the Earpiece and RED totals, 1 000.0 to tri.total, 2 000 to RED absorbed, 1 000.0 to
	 * tri.absorbed and 2 000 to Earpiece redAbsorbed.
	 */
	private void accumulateTime(ProximityState proximity, RadioState radio, AudioRouteState audioRoute, int time){
		Log.i(TAG,"accumulate: proximity="+proximity.isProximityOn+
                " color="+radio.Color+" tri="+radio.tri+" audioRoute="+audioRoute.CurrentAudioRoute);

		AudioRouteTimes audioTimes = audioRoutes.get(audioRoute.CurrentAudioRoute);
		audioTimes.total += time;

		Times colorTimes = colors.get(radio.Color);
		colorTimes.total += time;

		tri.total += (time * radio.tri);

		// Absorbed time is time with proximity on. Per-route absorbed time is kept only while the
		// color is RED.
		if(proximity.isProximityOn){
			colorTimes = colors.get(radio.Color);
			colorTimes.absorbed += time;

			tri.absorbed += (time * radio.tri);

			if(radio.Color == RadioState.RED){
				audioTimes = audioRoutes.get(audioRoute.CurrentAudioRoute);
				audioTimes.redAbsorbed += time;
			}
		}
	}

	/**
	 * Grey absorbed time, the -1 colour and the Searching route are not copied; the not-absorbed
	 * tri value is derived as total minus absorbed.
	 */
	private void copyTimesToStatistics(){
		callStatistics.redPeriod = colors.get(RadioState.RED).total;
		callStatistics.yellowPeriod = colors.get(RadioState.YELLOW).total;
		callStatistics.greenPeriod = colors.get(RadioState.GREEN).total;
		callStatistics.greyPeriod = colors.get(RadioState.GREY).total;

		callStatistics.absorbedRedPeriod = colors.get(RadioState.RED).absorbed;
		callStatistics.absorbedYellowPeriod = colors.get(RadioState.YELLOW).absorbed;
		callStatistics.absorbedGreenPeriod = colors.get(RadioState.GREEN).absorbed;

		callStatistics.earpiecePeriod = audioRoutes.get(AudioRouteState.AudioRoute.Earpiece).total;
		callStatistics.headsetPeriod = audioRoutes.get(AudioRouteState.AudioRoute.Headset).total;
		callStatistics.speakerPeriod = audioRoutes.get(AudioRouteState.AudioRoute.Speaker).total;
		callStatistics.bluetoothPeriod = audioRoutes.get(AudioRouteState.AudioRoute.Bluetooth).total;

		callStatistics.absorbedRedEarpicePeriod = audioRoutes.get(AudioRouteState.AudioRoute.Earpiece).redAbsorbed;
		callStatistics.absorbedRedHeadsetPeriod = audioRoutes.get(AudioRouteState.AudioRoute.Headset).redAbsorbed;
		callStatistics.absorbedRedSpeakerPeriod = audioRoutes.get(AudioRouteState.AudioRoute.Speaker).redAbsorbed;
		callStatistics.absorbedRedBluetoothPeriod = audioRoutes.get(AudioRouteState.AudioRoute.Bluetooth).redAbsorbed;

		callStatistics.totalAbsorbedTri = tri.absorbed;
		callStatistics.totalNotAbsorbedTri = tri.total - tri.absorbed;


	}

	/**
	 * Integer fields truncate to whole seconds (2 999 ms becomes 2), while the tri sums divide by
	 * 1000.0 to keep fractions before roundDecimals.
	 */
	private void correctTimeUnit() {
		callStatistics.redPeriod = callStatistics.redPeriod/1000;
		callStatistics.greenPeriod = callStatistics.greenPeriod/1000;
		callStatistics.yellowPeriod = callStatistics.yellowPeriod/1000;
		callStatistics.greyPeriod = callStatistics.greyPeriod/1000;

		callStatistics.absorbedGreenPeriod = callStatistics.absorbedGreenPeriod/1000;
		callStatistics.absorbedRedPeriod = callStatistics.absorbedRedPeriod/1000;
		callStatistics.absorbedYellowPeriod = callStatistics.absorbedYellowPeriod/1000;

		callStatistics.earpiecePeriod = callStatistics.earpiecePeriod/1000;
		callStatistics.headsetPeriod = callStatistics.headsetPeriod/1000;
		callStatistics.speakerPeriod = callStatistics.speakerPeriod/1000;
		callStatistics.bluetoothPeriod = callStatistics.bluetoothPeriod/1000;

		callStatistics.absorbedRedEarpicePeriod = callStatistics.absorbedRedEarpicePeriod/1000;
		callStatistics.absorbedRedHeadsetPeriod = callStatistics.absorbedRedHeadsetPeriod/1000;
		callStatistics.absorbedRedSpeakerPeriod = callStatistics.absorbedRedSpeakerPeriod/1000;
		callStatistics.absorbedRedBluetoothPeriod = callStatistics.absorbedRedBluetoothPeriod/1000;

		callStatistics.totalAbsorbedTri = callStatistics.totalAbsorbedTri/1000.0;
		callStatistics.totalNotAbsorbedTri = callStatistics.totalNotAbsorbedTri/1000.0;

		callStatistics.totalAbsorbedTri = ServerUpdaterUtil.roundDecimals(callStatistics.totalAbsorbedTri);
		callStatistics.totalNotAbsorbedTri = ServerUpdaterUtil.roundDecimals(callStatistics.totalNotAbsorbedTri);
	}



	/**
	 * Fields are boxed Integers starting at 0, so each += in accumulateTime unboxes and stores a
	 * new object rather than mutating one in place.
	 */
	private class AudioRouteTimes{

		public Integer total;
		public Integer redAbsorbed;

		public AudioRouteTimes(){
			total = 0;
			redAbsorbed = 0;
		}
	}

	private class Times{
		public Integer total;
		public Integer absorbed;

		public Times(){
			total = 0;
			absorbed = 0;
		}
	}

	private class Tris{
		public Double total;
		public Double absorbed;

		public Tris(){
			total = 0.0;
			absorbed = 0.0;
		}
	}
}
