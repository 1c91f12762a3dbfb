package com.ralnonex.lib.Service.Statistics;

import com.ralnonex.lib.Samplers.States.AudioRouteState;
import com.ralnonex.lib.Samplers.States.InCallVolumeState;
import com.ralnonex.lib.Samplers.States.LocationState;
import com.ralnonex.lib.Samplers.States.ProximityState;
import com.ralnonex.lib.Samplers.States.RadioState;
import com.ralnonex.lib.Samplers.States.State;
import com.ralnonex.lib.Server.ServerUpdaterUtil;
import com.ralnonex.lib.model.CallSnapshot;
import com.ralnonex.lib.utils.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.concurrent.ConcurrentHashMap;

/** 
 * Objects of this class must be used with caution because the state lists are not synchronized.
 */
public class CallLog {
	private static String TAG = "CallLog";

	// keeps a {class:state_list} map
	private ConcurrentHashMap<Class<? extends State>, LinkedList<State>> statesMap = null;	

	private boolean isOutgoing = true;
	private long startTime;
	private long callStartTime;
	private long ringStartTime;
	private long callEndTime;
	private String endCause;
    private String errorLogLine;
	private boolean wasOffHook;


	public CallLog(boolean outgoing){
		isOutgoing = outgoing;

		if(isOutgoing)
			Log.i(TAG, "outgoing");
		else{
			Log.i(TAG, "incoming");
			// Only incoming calls get a ring start. For outgoing calls it stays 0.
			ringStartTime = System.currentTimeMillis();
		}

		startTime = System.currentTimeMillis();

		// init states list
		statesMap = new ConcurrentHashMap<Class<? extends State>, LinkedList<State>>();
	}

	public boolean isOutging(){
		return isOutgoing;
	}

	/**
	 * This returns 0 until setStartCallTime is called. CallAnalyzer reads 0 as a call that was
	 * never answered or was cancelled.
	 */
	public Long getCallStartTime(){
		return callStartTime;
	}

	public Long getCallEndTime(){
		return callEndTime;
	}

	public Long getRingStartTime(){
		return ringStartTime;
	}

	public void setStartCallTime(Long time){
		callStartTime = time;
	}

	public void setEndTime(Long time){
		callEndTime = time;
	}

	public void addState(State state) {
		// is there already such a list? if not create it
		if(statesMap.get(state.getClass()) == null){
			statesMap.put(state.getClass(), new LinkedList<State>());
		}

		// States are appended in arrival order. The backward scans below treat the list end as
		// newest, so states are expected to arrive in timestamp order.
		statesMap.get(state.getClass()).add(state);
	}


	// This method is not thread safe and normally
	// one should not rely on this method for async state retrieval
	public State getLatestState(Class<? extends State> type){
		LinkedList<State> stateList = statesMap.get(type);
		if(stateList == null)
			return null;
		// The list is never empty here, so getLast finds an element.
		return stateList.getLast();
	}

    // This method is not thread safe and normally
    // one should not rely on this method for async state retrieval
	public State getLatestState(Class<? extends State> type, long startTime, long endTime){
		LinkedList<State> states = getStates(type);
		if((null == states) || ((states.size()) == 0))
			return null;

		ListIterator<State> it = states.listIterator(states.size());
		State state;
		while (it.hasPrevious()) {
			state = it.previous();
			// Both bounds are inclusive.
			if((state.getTimestamp()>=startTime) && (state.getTimestamp()<=endTime)){
				return state;
			}
		}

		return null;
	}

	// This method is not thread safe and normally
	// one should not rely on this method for async state retrieval
	public State getStateAt(Class<? extends State> type, long timestamp){
		LinkedList<State> states = getStates(type);
		if(states == null)
			return null;

		State selectedState = null;
		ListIterator<State> it  = states.listIterator(states.size());
		while (it.hasPrevious()) {
			State state = it.previous();
			// The first match from the end is the latest state at or before timestamp. The result
			// is null if every state is later.
			if(state.getTimestamp() <= timestamp){
				selectedState = state;
				break;
			}
		}

		return selectedState;
	}

	public LinkedList<State> getStates(Class<? extends State> type){
		return statesMap.get(type);
	}


	// This method is not thread safe and normally
	// one should not rely on this method for async state retrieval
	public LinkedList<State> getStates(Class<? extends State> type, long startTime, long endTime){
		LinkedList<State> states = getStates(type);
		if(states == null)
			return null;

		LinkedList<State> selectedStates = new LinkedList<State>();

		ListIterator<State> it = states.listIterator(states.size());
		while (it.hasPrevious()) {
			State state = it.previous();
			if((state.getTimestamp() >= startTime) && (state.getTimestamp() <= endTime)){
				// Inserting at the head while walking backwards keeps the original order. The
				// result is an empty list, not null, when the type exists but has no state in
				// range.
				selectedStates.add(0,state);
			}
		} 

		return selectedStates;
	}

	public void logStates(Class<? extends State> type){
		LinkedList<State> states = getStates(type);

		if(states == null)
			return;

		ListIterator<State> list  = states.listIterator();
		while (list.hasNext()) {
			State state = list.next();
			Log.d(TAG,state.toString());
		}
	}


	// This method should be used with care if there're state adders running in another thread
	// because at the time of producing the snapshot the state lists may not contain the same number of samples.
	public CallSnapshot getCallSnapshot(long timestamp){
		Log.i(TAG, "generating snapshot");

		CallSnapshot snapShot = new CallSnapshot(); 
		LocationState location = (LocationState)getStateAt(LocationState.class,timestamp);
		RadioState radio = (RadioState)getStateAt(RadioState.class,timestamp);
		AudioRouteState audioRoute = (AudioRouteState)getStateAt(AudioRouteState.class,timestamp);    
		ProximityState proximity = (ProximityState)getStateAt(ProximityState.class,timestamp);
		InCallVolumeState volume = (InCallVolumeState)getStateAt(InCallVolumeState.class,timestamp);

		// without radio, audio route or proximity state there is no snapshot
		if(radio == null || audioRoute == null || proximity == null){
			return null;
		}

		// Without a location, lon and lat are 0.0 and accuracy and speed keep their defaults.
		if(location == null || location.currentLocation == null){
			Log.i(TAG, "no location");
			snapShot.lon = 0.0;
			snapShot.lat = 0.0;
		}
		else{
			snapShot.lon = location.currentLon;
			snapShot.lat = location.currentLat;

			snapShot.accuracy = location.currentLocation.getAccuracy();
			snapShot.speed = location.currentLocation.getSpeed();
		}

		snapShot.networkType = ServerUpdaterUtil.getNetworkTypeFromInt(radio.NetworkType);
		snapShot.channel = radio.Channel;
		snapShot.rssi = (radio.RSSI);
		snapShot.color = ServerUpdaterUtil.translateColorToServer(radio.Color);
		snapShot.tri = ServerUpdaterUtil.roundDecimals(radio.tri);

		snapShot.audioRoute = audioRoute.CurrentAudioRoute.toString();
		snapShot.proximity = proximity.isProximityOn? 1:0;

		// set volume-related data:
		if(volume != null){
			snapShot.max_volume = volume.maxvolume;

			snapShot.volume = volume.volume;
		}


		snapShot.setCurrentCellInfo(radio.getCurrentCellInfo());
		snapShot.setNeighboringCellInfos(radio.getNeighboringCellInfos());

		return snapShot;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long time) {
		this.startTime = time;
	}

	public String getEndCause() {
		return endCause;
	}

	public void setEndCause(String endCause) {
		this.endCause = endCause;
	}

	public String getErrorLogLine() {
		return errorLogLine;
	}

	public void setErrorLogLine(String logLine) {
		errorLogLine = logLine;
	}

	public boolean wasOffHook() {
		return wasOffHook;
	}

	public void setWasOffHook(boolean offHook){
		wasOffHook = offHook;
	}
}
