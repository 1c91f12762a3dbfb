package com.ralnonex.lib.Service.Logic;

import com.ralnonex.lib.Samplers.States.State;
import com.ralnonex.lib.Service.Statistics.CallLog;
import com.ralnonex.lib.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

/**
 * Inspector manager base class
 */
public abstract class InspectorManagerBase {
	/** Tag for Log() calls */
	private static final String			TAG = "InspectorManagerBase";
	
	/** Inspectors list */
	private List<Inspector>	inspectors = null;
	/** Local reference to call log */
	private CallLog			callLog = null;

	/** Current state for inspector */
	protected State 		currentState = null;
	/** No results value constant */
	public static final int NO_RESULT = -10;
	
	
	/**
	 * Ctor
	 */
	public InspectorManagerBase(Hashtable<String, Hashtable<String, Object>> config) {
		inspectors = new ArrayList<Inspector>();
		
		// crating all inspectors
		try {
			Hashtable<String, Object> inspectorCfg = null;
			for (Class<? extends Inspector> inspType : getInspectorTypes()) {
				// Each inspector's config is looked up by its fully qualified class name. A
				// missing entry passes null to the constructor.
				inspectorCfg = config.get(inspType.getName());
				// Every inspector type needs a public constructor taking a Hashtable, or
				// reflection throws and the catch below ends construction.
				inspectors.add(inspType.getConstructor(Hashtable.class).newInstance(inspectorCfg));
			}
			// Sorting fixes the order inspectAll tries inspectors, lowest priority number first.
			Collections.sort(inspectors);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Sets the call log for the inspector.
	 */
	private void setCallLog(CallLog callLog) {
		this.callLog = callLog;
		
		// Setting call log in all inspectors
		for (Inspector inspector : inspectors) {
			inspector.setCallLog(callLog);
		}
	}
	
	/**
	 * called when one of the inossectors has updated the current state.
	 */
	protected void update() {
		// Adding a copy of the state to the call log
		if (this.callLog != null) {
			Log.d(TAG, "adding to callLog");
			// Logging happens before currentState.update(), so the log receives the state as it
			// was before this update.
			this.callLog.addState(currentState.clone());
		}
		else {
			Log.e(TAG,"not adding to callLog");
		}
		currentState.update();
	}
	
	/**
	 * called when a call starts.
	 */
	public void startCall(CallLog callLog) {
		setCallLog(callLog);
	}
	
	/**
	 * called when a call ends.
	 */
	public void endCall() {
		// Only the manager's reference is cleared; each inspector keeps the call log set by
		// startCall.
		callLog=null;
	}
		
	/**
	 * Returns the list of inspectors.
	 */
	public List<Inspector> getInspectors() {
		return this.inspectors;
	}
	
	/**
	 * Returns the inspector manager base specific inspector types. abstract method
	 */
	public abstract List<Class<? extends Inspector>> getInspectorTypes();

	
	/**
	 * calls inspect for each inspector, until one returns a value other than NO_RESULT.
	 */
	protected int inspectAll() {
		int result = NO_RESULT;
		
		for (Inspector inspector : getInspectors()) {
			try {
				result = inspector.inspect();
				if (result != NO_RESULT)
					return result;
			}
			catch (NullPointerException e) {
				// An inspector that throws NullPointerException, for example when it has no call
				// log, is skipped and the next one is tried.
				continue;
			}
		}
		
		// Reached only when every inspector returned NO_RESULT or threw, so this is always
		// NO_RESULT.
		return result;
	}
}
