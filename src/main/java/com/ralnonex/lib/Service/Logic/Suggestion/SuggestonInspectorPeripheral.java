/*
 * Returns the use-peripheral suggestion only when the latest audio route state is the earpiece,
 * and -10 otherwise. Its priority of 6 is the largest among the four inspectors that
 * SuggestionManager lists.
 */
package com.ralnonex.lib.Service.Logic.Suggestion;

import com.ralnonex.lib.Samplers.States.AudioRouteState;
import com.ralnonex.lib.Service.Logic.Inspector;

import java.util.Hashtable;

public class SuggestonInspectorPeripheral extends Inspector {

	public SuggestonInspectorPeripheral(Hashtable<String, Object> config) {
		super(config);
	}

	@Override
	public int getPriority() {
		return 6;
	}

	@Override
	public int inspect() {
		AudioRouteState lastAudioRouteState = (AudioRouteState) callLog.getLatestState(AudioRouteState.class);
		if ((lastAudioRouteState != null) && (lastAudioRouteState.CurrentAudioRoute == AudioRouteState.AudioRoute.Earpiece)) {
			return SuggestionManager.SUGGESTION_USE_PERIPHERAL;
		} else {
			// no suggestion
			return -10;
		}
	}
}
