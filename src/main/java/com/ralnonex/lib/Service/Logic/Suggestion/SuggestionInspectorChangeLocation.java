/*
 * Suggests changing location when the call log holds a red radio state and a usable location fix
 * falls in the TIME_WINDOW before it. getLatestRedRadioState scans radio states from the end of
 * the list. inspect then asks the call log for the latest location state between that red state's
 * timestamp minus 30000 and the timestamp itself.
 */
package com.ralnonex.lib.Service.Logic.Suggestion;

import com.ralnonex.lib.Samplers.States.LocationState;
import com.ralnonex.lib.Samplers.States.RadioState;
import com.ralnonex.lib.Samplers.States.State;
import com.ralnonex.lib.Service.Logic.Inspector;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;

public class SuggestionInspectorChangeLocation extends Inspector {

	/**
	 * Length of the look-back window before the red radio state, in the same units as
	 * State.getTimestamp().
	 */
	private static final long TIME_WINDOW = 30000;

	/**
	 * Largest accuracy value accepted. A value of 50 passes and 51 fails.
	 */
	private static final int SUFFICIENT_LOCATION_ACCURACY = 50;

	public SuggestionInspectorChangeLocation(Hashtable<String, Object> config) {
		super(config);
	}

	@Override
	public int getPriority() {
		return 5;
	}
	
	private RadioState getLatestRedRadioState() {
		LinkedList<State> radioStates = callLog.getStates(RadioState.class);
		if(radioStates != null) {
			// The iterator starts past the last element, so previous() walks backward and the
			// first red state found is the one nearest the end of the list.
			ListIterator<State> it = radioStates.listIterator(radioStates.size());
		
			while (it.hasPrevious()) {
				RadioState radio = (RadioState) it.previous();
				if(radio.Color == RadioState.RED) {
					return radio;
				}
			}
		}
		
		return null;
	}

	@Override
	public int inspect() {
		RadioState lastRedRadioState = getLatestRedRadioState();
		if(lastRedRadioState == null) {
			return -10;
		}

		// Example: a red state at timestamp 100000 gives a query window from 70000 to 100000.
		LocationState lastStateBeforeRed = (LocationState) callLog.getLatestState(LocationState.class,lastRedRadioState.getTimestamp() - TIME_WINDOW, lastRedRadioState.getTimestamp());
		if(lastStateBeforeRed != null && lastStateBeforeRed.currentLocation != null && lastStateBeforeRed.currentLocation.getAccuracy() <= SUFFICIENT_LOCATION_ACCURACY) {
			return SuggestionManager.SUGGESTION_CHANGE_LOCATION;
		}
		
		return -10;
	}
}
