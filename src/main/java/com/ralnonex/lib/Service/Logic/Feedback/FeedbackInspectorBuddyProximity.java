/*
 * Decides whether a buddy proximity suggestion was followed. It reads the latest suggestion from
 * the call log, and only when that suggestion is buddy proximity does it look at the newest
 * proximity sample taken between the suggestion time and now. A sample with proximity off yields
 * BUDDY_PROXIMITY_FEEDBACK. Every other path gives NO_RESULT, so the manager's inspectAll moves on
 * to the next inspector.
 */
package com.ralnonex.lib.Service.Logic.Feedback;

import com.ralnonex.lib.Samplers.States.ProximityState;
import com.ralnonex.lib.Samplers.States.SuggestionState;
import com.ralnonex.lib.Service.Logic.InspectorManagerBase;
import com.ralnonex.lib.Service.Logic.Suggestion.SuggestionManager;
import com.ralnonex.lib.utils.Log;

import java.util.Hashtable;

/**
 * Inspector for buddy proximity - responsible for producing buddy proximity feedback.
 * 
 */
public class FeedbackInspectorBuddyProximity extends FeedbackInspectorBase {
	private static final String TAG = "FeedbackInspectorBuddyProximity";
	
	public FeedbackInspectorBuddyProximity(Hashtable<String, Object> config) {
		super(config);
	}
	
	@Override
	public int getPriority() {
            // Inspectors are sorted by ascending priority, so this one runs after the audio route
            // inspector (1) and before reduce speed (3). If the audio route inspector already
            // returned feedback, this one is never asked.
            return 2;
	}
	
	@Override
	public int inspect(){
		int result = InspectorManagerBase.NO_RESULT;
            Log.i(TAG, "inspect()");
		
		SuggestionState lastSuggestion = (SuggestionState) this.callLog.getLatestState(SuggestionState.class);
		if(lastSuggestion == null) {
                    Log.e(TAG, "last suggestion is null");
                    result = InspectorManagerBase.NO_RESULT;
		}

		else {
                    if(lastSuggestion.currentSuggestion == SuggestionManager.SUGGESTION_BUDDY_PROXIMITY){
                        Log.i(TAG, "last is buddy proximity");
                        // The window starts at the suggestion timestamp, so proximity readings
                        // taken before the suggestion are ignored.
                        ProximityState lastProx = (ProximityState) this.callLog.getLatestState(ProximityState.class,
                                                                                               lastSuggestion.getTimestamp(),
                                                                                               System.currentTimeMillis());
                        if(lastProx == null){
                            Log.e(TAG, "lastProx = null");
                            return InspectorManagerBase.NO_RESULT;
                        }

                        // Only a sample with proximity off produces feedback; a sample with
                        // proximity still on falls through to NO_RESULT.
                        if(!lastProx.isProximityOn){
                            Log.i(TAG, "buddy proximity feedback");
                            return FeedbackManager.BUDDY_PROXIMITY_FEEDBACK;
                        }
                    }
                    Log.i(TAG, "last is buddy proximity");
                    result = InspectorManagerBase.NO_RESULT;
                }
	
		return result;
	}
}
