/*
 * Returns the buddy-proximity suggestion when the latest audio route state in the call log is
 * anything other than the earpiece. It returns -10, meaning no suggestion, when no audio route
 * state has been logged.
 */
package com.ralnonex.lib.Service.Logic.Suggestion;

import com.ralnonex.lib.Samplers.States.AudioRouteState;
import com.ralnonex.lib.Service.Logic.Inspector;

import java.util.Hashtable;

public class SuggestionInspectorBuddyProximity extends Inspector {

	public SuggestionInspectorBuddyProximity(Hashtable<String, Object> config) {
		super(config);
	}

	@Override
	public int getPriority() {
		return 1;
	}

	@Override
	public int inspect() {
		AudioRouteState lastAudioRouteState = (AudioRouteState) callLog.getLatestState(AudioRouteState.class);
		if ((lastAudioRouteState != null) && (lastAudioRouteState.CurrentAudioRoute != AudioRouteState.AudioRoute.Earpiece)) {
			return SuggestionManager.SUGGESTION_BUDDY_PROXIMITY;
		} else {
			// no suggestion
			return -10;
		}
	}
}
