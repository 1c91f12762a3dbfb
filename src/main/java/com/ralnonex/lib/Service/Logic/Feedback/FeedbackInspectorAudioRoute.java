package com.ralnonex.lib.Service.Logic.Feedback;

import com.ralnonex.lib.Samplers.States.AudioRouteState;
import com.ralnonex.lib.Samplers.States.SuggestionState;
import com.ralnonex.lib.Service.Logic.InspectorManagerBase;
import com.ralnonex.lib.Service.Logic.Suggestion.SuggestionManager;
import com.ralnonex.lib.utils.Log;

import java.util.Hashtable;

/**
 * Inspector for audio route, to check if peripheral
 * was actually used.
 * 
 */
public class FeedbackInspectorAudioRoute extends FeedbackInspectorBase {
    private static final String TAG = FeedbackInspectorAudioRoute.class.getSimpleName();

	public FeedbackInspectorAudioRoute(Hashtable<String, Object> config) {
		super(config);
	}
	
	@Override
	public int getPriority() {
		// Priority 1 sorts first, so this runs before buddy proximity (2).
		return 1;
	}
	
	@Override
	public int inspect() {
		int result = InspectorManagerBase.NO_RESULT;
		Log.i(TAG, "inspect()");
		
		// callLog must be set before inspect(); if it is null, the NullPointerException is skipped
		// by inspectAll.
		SuggestionState lastSuggestion = (SuggestionState) this.callLog.getLatestState(SuggestionState.class);
		AudioRouteState lastAudioRoute = null;
		if(lastSuggestion == null) {
            Log.e(TAG, "last suggestion is null");
            return InspectorManagerBase.NO_RESULT;
		}

		// Checking if last suggestion was use peripheral
		if(lastSuggestion.currentSuggestion != SuggestionManager.SUGGESTION_USE_PERIPHERAL) {
			Log.i(TAG, "suggestion was not use peripheral !");
			return InspectorManagerBase.NO_RESULT;
		}

		// Getting last audio root from the call log, if it was after the suggestion timestamp -
		// might be empty!
		else {
			Log.i(TAG, "suggestion was use peripheral " + lastSuggestion.getTimestamp());
			// Its return value is not used; the result below does not depend on it.
			this.callLog.logStates(AudioRouteState.class);
			// Only routes recorded from the suggestion's timestamp up to now are considered.
			lastAudioRoute = (AudioRouteState)this.callLog.getLatestState(
                AudioRouteState.class,
                lastSuggestion.getTimestamp(),
                System.currentTimeMillis()
            );
            if (lastAudioRoute == null) {
                Log.i(TAG, "no audio route from suggestion");
                return InspectorManagerBase.NO_RESULT;
            }
			Log.i(TAG, "current audio route is: " + lastAudioRoute.toString());
		}
		
		// if the current audio route is not earpiece, then user did use the peripheral
		if(lastAudioRoute.CurrentAudioRoute != AudioRouteState.AudioRoute.Earpiece) {
			Log.i(TAG, "audio route good && !=earpiece");
			result = FeedbackManager.AUDIO_ROUTE_FEEDBACK;
		}
		return result;
	}

}
