package com.ralnonex.lib.Service.Logic.Feedback;

import com.ralnonex.lib.Samplers.States.RadioState;
import com.ralnonex.lib.Samplers.States.State;
import com.ralnonex.lib.Samplers.States.SuggestionState;
import com.ralnonex.lib.Service.Logic.Inspector;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Abstract inspector for feedback, with some convenience methods.
 * 
 */
public abstract class FeedbackInspectorBase extends Inspector {

	public FeedbackInspectorBase(Hashtable<String, Object> config) {
		super(config);
	}

	/**
	 * Retrieves the timestamp of the latest suggestion, or -1 if there is none.
	 */
    protected long getLastSuggestionTimestamp() {
		SuggestionState ss = (SuggestionState)this.callLog.getLatestState(SuggestionState.class);
		// -1 marks no suggestion, and callers must check for it before using it as a window start.
		if (ss != null)	return ss.getTimestamp();
		else return -1;
	}
	
	/**
	 * internal method for calculating average radiation color in the given
	 * time window.
	 * 
	 * @param start window start timestamp
	 * @param end window end timestamp
	 */
	protected int getAvgRadiationInTimestamp(long start, long end) {
		ArrayList<State> red = new ArrayList<State>(this.callLog.getStates(RadioState.class, start, end));
		int avgRed=0;
		for (State rs : red) {
			avgRed += ((RadioState) rs).Color;
		}
		
		// Integer division truncates: colors 1, 2, 2 give 5 / 3 = 1. An empty window, or a zero
		// sum, returns 0 instead of dividing.
		avgRed = (avgRed == 0 || red.size() == 0) ? 0 : avgRed / red.size();
		return avgRed;
	}

}
