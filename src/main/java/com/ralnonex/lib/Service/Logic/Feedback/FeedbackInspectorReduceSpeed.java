/*
 * Checks whether a talking while traveling suggestion was followed. Over the window from that
 * suggestion to now, the average radio color must not equal RadioState.RED. The newest location
 * sample must also show a speed below MAX_SPEED to return REDUCE_SPEED_FEEDBACK. Every other
 * branch, including no suggestion, another suggestion type or no usable location, sets NO_RESULT,
 * letting inspectAll try the change location inspector next.
 */
package com.ralnonex.lib.Service.Logic.Feedback;

import com.ralnonex.lib.Samplers.States.LocationState;
import com.ralnonex.lib.Samplers.States.RadioState;
import com.ralnonex.lib.Samplers.States.SuggestionState;
import com.ralnonex.lib.Service.Logic.InspectorManagerBase;
import com.ralnonex.lib.Service.Logic.Suggestion.SuggestionManager;

import java.util.Hashtable;

/**
 * Inspector for reduce speed feedback.
 * 
 */
public class FeedbackInspectorReduceSpeed extends FeedbackInspectorBase {

    /**
     * This is compared against getSpeed() of the newest location sample in the window.
     */
    private static final int MAX_SPEED = 10; // m/s
	
    public FeedbackInspectorReduceSpeed(Hashtable<String, Object> config) {
        super(config);
    }

    @Override
    public int getPriority() {
        // Runs third, after audio route and buddy proximity, since inspectors are sorted by
        // ascending priority.
        return 3;
    }

    @Override
    public int inspect() {
        int result = InspectorManagerBase.NO_RESULT;
		
        SuggestionState lastSuggestion = (SuggestionState) this.callLog.getLatestState(SuggestionState.class);
        if(lastSuggestion == null)
            result = InspectorManagerBase.NO_RESULT;

        else if(lastSuggestion.currentSuggestion == SuggestionManager.SUGGESTION_TALKING_WHILE_TRAVELING){
            long tw = lastSuggestion.getTimestamp();

            // Getting average radiation
            int avgRed = getAvgRadiationInTimestamp(tw,
                                                    System.currentTimeMillis());
            // An average equal to RED blocks feedback whatever the speed. The average uses integer
            // division, so colors 2 and 3 average to 2.
            if(avgRed == RadioState.RED) {
                result = InspectorManagerBase.NO_RESULT;
            } else {
                LocationState las = (LocationState)this.callLog.getLatestState(LocationState.class,
                                                                               tw,
                                                                               System.currentTimeMillis());					
                if(las == null || las.currentLocation == null) {
                    result = InspectorManagerBase.NO_RESULT;
                } else if(las.currentLocation.getSpeed() < MAX_SPEED) {
                    result = FeedbackManager.REDUCE_SPEED_FEEDBACK;
                } else {
                    result = InspectorManagerBase.NO_RESULT;
                }					
            }					
        } else {
            result = InspectorManagerBase.NO_RESULT;
        }
	
        return result;
    }

}
