/*
 * Suggests the talking-while-traveling tip when the latest location state carries a speed reading
 * above MAX_SPEED. A missing state, a missing location or a fix without speed all return -10.
 */
package com.ralnonex.lib.Service.Logic.Suggestion;

import com.ralnonex.lib.Samplers.States.LocationState;
import com.ralnonex.lib.Service.Logic.Inspector;

import java.util.Hashtable;

public class SuggestionInspectorTalkingWhileTraveling extends Inspector {

	private static final int MAX_SPEED = 10;

	public SuggestionInspectorTalkingWhileTraveling(Hashtable<String, Object> config) {
		super(config);
	}

	@Override
	public int getPriority() {
		return 2;
	}

	@Override
	public int inspect() {
		LocationState lastLocationState = (LocationState) callLog.getLatestState(LocationState.class);
		// The comparison is strict, so a speed of exactly 10 gives no suggestion. hasSpeed is
		// checked before getSpeed is read.
		if(lastLocationState != null && lastLocationState.currentLocation != null && lastLocationState.currentLocation.hasSpeed() && lastLocationState.currentLocation.getSpeed() > MAX_SPEED) {
			return SuggestionManager.SUGGESTION_TALKING_WHILE_TRAVELING;
		} else {
			// no suggestion
			return -10;
		}

	}
}
