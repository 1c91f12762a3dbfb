/*
 * Checks whether a change location suggestion was followed. Over the window from the latest
 * suggestion to now, the average radio color must differ from RadioState.RED. The newest location
 * sample must also report accuracy of at most 50 to give CHANGE_LOCATION_FEEDBACK; anything else
 * yields NO_RESULT.
 */
package com.ralnonex.lib.Service.Logic.Feedback;

import com.ralnonex.lib.Samplers.States.LocationState;
import com.ralnonex.lib.Samplers.States.RadioState;
import com.ralnonex.lib.Samplers.States.SuggestionState;
import com.ralnonex.lib.Service.Logic.InspectorManagerBase;
import com.ralnonex.lib.Service.Logic.Suggestion.SuggestionManager;

import java.util.Hashtable;

/**
 * Inspector for change location feedback.
 * 
 */
public class FeedbackInspectorChangeLocation extends FeedbackInspectorBase {
	
	public FeedbackInspectorChangeLocation(Hashtable<String, Object> config) {
		super(config);
	}
	
	@Override
	public int getPriority() {
		// This is the highest number among the four feedback inspectors, so it is asked last.
		return 5;
	}
	
	@Override
	public int inspect() {
		int result = InspectorManagerBase.NO_RESULT;
		long tw = getLastSuggestionTimestamp();
		// Without a change location suggestion there is no window start, so nothing is inspected.
		if(tw == -1 || ((SuggestionState)this.callLog.getLatestState(SuggestionState.class)).currentSuggestion
				!= SuggestionManager.SUGGESTION_CHANGE_LOCATION) return InspectorManagerBase.NO_RESULT;
		else{
			// This is the integer average of the RadioState colors in the window. With no samples
			// it is 0, so an empty window never counts as RED unless RED is 0.
			int avgRed = getAvgRadiationInTimestamp(tw, System.currentTimeMillis());
			if(avgRed != RadioState.RED){
				LocationState ls = (LocationState)this.callLog.getLatestState(LocationState.class,
                                                                                              tw,
                                                                                              System.currentTimeMillis());
				if(ls == null || ls.currentLocation == null)
                                    return InspectorManagerBase.NO_RESULT;
				// The bound is inclusive: accuracy 50 gives feedback, while 80 leaves result at
				// NO_RESULT.
				if(ls.currentLocation.getAccuracy() <= 50){
                                    result = FeedbackManager.CHANGE_LOCATION_FEEDBACK;
				}
			}
		}
		
		return result;
	}

}
