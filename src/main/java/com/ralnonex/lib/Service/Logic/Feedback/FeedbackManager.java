package com.ralnonex.lib.Service.Logic.Feedback;

import android.os.Handler;

import com.ralnonex.lib.R;
import com.ralnonex.lib.Samplers.States.AudioRouteState;
import com.ralnonex.lib.Samplers.States.FeedbackState;
import com.ralnonex.lib.Samplers.States.SuggestionState;
import com.ralnonex.lib.Service.Logic.Inspector;
import com.ralnonex.lib.Service.Logic.InspectorManagerBase;
import com.ralnonex.lib.Service.Logic.Suggestion.SuggestionManager;
import com.ralnonex.lib.Service.Statistics.CallLog;
import com.ralnonex.lib.RalnonexConfig;
import com.ralnonex.lib.utils.Log;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Feedback manager responsible for consolidating data from several
 * sources (inspectors) and building the feedback that will be presented
 * to the user.
 *
 */
public class FeedbackManager extends InspectorManagerBase {
	/** Logcat tag */
	private static final String TAG = FeedbackManager.class.getSimpleName();

	/** Time to wait for feedback window */
	public static final long	FEEDBACK_TIME_WINDOW =
            (RalnonexConfig.DEMO_VERSION ? 10 : 30) * 1000;

    /** Different kinds of feedback that we provide to the user */

    public static final int CHANGE_LOCATION_FEEDBACK 	= R.string.feedback_change_location;
    /**
     * Feedback codes are string resource ids, which are positive, so none can equal NO_RESULT
     * (-10).
     */
    public static final int AUDIO_ROUTE_FEEDBACK 		= R.string.feedback_peripheral_1;
    public static final int BUDDY_PROXIMITY_FEEDBACK 	= R.string.feedback_distant_from_body_1;
    public static final int REDUCE_SPEED_FEEDBACK 		= R.string.feedback_reduce_speed;
    public static final int ORIENTATION_FEEDBACK 		= R.string.feedback_orientation;

    /** Handler */
	private Handler feedbackTWHandler = new Handler();

    /** Current suggestion */
	private SuggestionState currentSuggestion = null;
    /** Current audio route */
	private AudioRouteState currentAudioRoute = null;

    /** On the move flag */
	private boolean onTheMove = false;

    /** FB counter */
	private int feedbackCounter = 0;
	
	/**
	 * Ctor
	 */
	public FeedbackManager(SuggestionManager suggestionManager,
                           Hashtable<String,
                           Hashtable<String, Object>> inspectorCfg,
                           AudioRouteState ars) {
		// The base constructor builds the inspectors before field initializers run. The Handler is
		// then created on this thread's Looper, so the manager must be built on a Looper thread,
		// and the window callbacks run there.
		super(inspectorCfg);
		Log.i(TAG,"FeedbackManager created");
		// getting initial suggestion
		currentSuggestion = suggestionManager.getCurrentState(); 
			
		// listening for all updates
		currentSuggestion.addObserver(suggestionObserver);

		currentAudioRoute = ars;
		
		// Both callbacks cast and write currentState, so it must be a FeedbackState before any
		// window ends.
		currentState = new FeedbackState();
	}
	
    /**
     * Concrete list of inspector types returned by
     * the base class method.
     */
	@Override
	public List<Class<? extends Inspector>> getInspectorTypes() {
		// After sorting: audio route (1), buddy proximity (2), reduce speed (3), change location (5).
		ArrayList<Class<? extends Inspector>> inspectorTypes = new ArrayList<Class<? extends Inspector>>();
		inspectorTypes.add(FeedbackInspectorAudioRoute.class);
		inspectorTypes.add(FeedbackInspectorBuddyProximity.class);
		inspectorTypes.add(FeedbackInspectorReduceSpeed.class);
		inspectorTypes.add(FeedbackInspectorChangeLocation.class);
		return inspectorTypes;
	}

    /**
     * Returns the current feedback state.
     *
     * @return FeedbackState
     */
	public FeedbackState getCurrentState()
	{
		return (FeedbackState)this.currentState;
	}
	
	public int getFeedbackCounter()
	{
		return feedbackCounter;
	}
	
	@Override
	public void endCall() {
		// if still on the move, deleting observers
		if (onTheMove) {
			// Cancels the pending window so it cannot inspect after the call ends.
			feedbackTWHandler.removeCallbacks(feedbackWindowEnded);
			try {
				// Any exception here is swallowed so super.endCall() still runs.
				currentAudioRoute.deleteObserver(audioRouteObserver);
			}
			catch (Exception e) {
			}
		}
		super.endCall();
	}
	
	/**
     * Stops listening to suggestions and clears the feedback state.
     *
     */
	public void reset() {
		// Detaching from the current suggestion and dropping the feedback state
		if (this.currentSuggestion != null) {
			// This does not cancel a pending window; endCall does that.
			this.currentSuggestion.deleteObserver(suggestionObserver);
		}
		
		this.currentState = null;
		feedbackCounter = 0;
	}

    /**
     * updating parent class when there is new feedback
     */
	private void updateParent() {
		Log.i(TAG,"updateParent()");
		// update() appends the state to the call log only when one is set, then calls
		// currentState.update().
		update();
	}
	
	public void preCall(CallLog cl) {
		Log.i(TAG, "preCall()");
		// Gives the call log to the base class and to every inspector, which read it in inspect().
		super.startCall(cl);
	}


    /**
     * Suggestion observer.
     * If we get a new suggestion (suggestion launched is set to true)
     * we then start a timer (FEEDBACK_TIME_WINDOW), wait for new
     * inputs (eg. audio route etc), and then will analyze the different results
     * in order to produce the feedback that the user will see.
     */
	private Observer suggestionObserver = new Observer() {
		// Runs on every change of the suggestion state, but only a launched suggestion starts a
		// window.
		public void update(Observable o, Object ob) {
            // If the new suggestion is launched, we start to wait for the time window.
            if(((SuggestionState)o).launched)
            {
                Log.i(TAG, "suggestion updated!");
                // A new launched suggestion restarts the window: the pending run is removed first,
                // so at most one window is pending.
                Log.d(TAG, "onTheMove = " + onTheMove);

                // Cancelling the pending feedback window if any
                if(onTheMove)
                    feedbackTWHandler.removeCallbacks(feedbackWindowEnded);

                // feedback window
                feedbackTWHandler.postDelayed(feedbackWindowEnded,
                                              FEEDBACK_TIME_WINDOW);
                // Set after posting so that endCall knows a window is pending.
                // Observable.addObserver ignores an observer already registered, so repeated
                // launches do not add it twice.
                onTheMove = true;

                // Registering to listen to callbacks from audioRoute
                if(currentAudioRoute != null)
                    currentAudioRoute.addObserver(audioRouteObserver);

            }
		}
	};


    /**
	 * audio route change - while on the move
	 */
	private Observer audioRouteObserver = new Observer() {
		// The first audio route change in a window decides it early. It inspects, cancels the
		// window and detaches itself, so later changes are ignored until the next launched
		// suggestion.
		public void update(Observable ob, Object data) {
            Log.i(TAG, "audio route updated!");
            Log.i(TAG, ((AudioRouteState)ob).CurrentAudioRoute.toString());
            Log.i(TAG, "updateTime = "+Long.toString(((AudioRouteState)ob).getTimestamp()));
			
            // checking for a new feedback
            int newFeedback = inspectAll();

            Log.i(TAG, "new feedback is " + newFeedback);

            // if feedback is good, updating
            if(newFeedback != InspectorManagerBase.NO_RESULT) {
                Log.i(TAG, "feedback is good");

                // Updating current feedback and notifying parent
                ((FeedbackState)currentState).currentFeedback = newFeedback;
                updateParent();
                // Counts only feedback that was actually produced.
                feedbackCounter++;
            } 

            // Reset flags and listeners
            feedbackTWHandler.removeCallbacks(feedbackWindowEnded);
            if (currentAudioRoute != null)
                currentAudioRoute.deleteObserver(audioRouteObserver);
            onTheMove = false;
		}	
	};

	
    /**
     * Inspect all inspectors after FEEDBACK_TIME_WINDOW elapses.
     */
	private Runnable feedbackWindowEnded = new Runnable() {
		// Runs when no route change arrived in time and inspects once; result handling matches the
		// audio route observer.
		public void run() {
			Log.i(TAG,"feedbackWindowEnded()");

            // check for new feedback
            int newFeedback = inspectAll();

            if(newFeedback != InspectorManagerBase.NO_RESULT) {
                Log.i(TAG, "get new feedback -" + newFeedback);
				
                // Updating feedback and notifying parent
                ((FeedbackState)currentState).currentFeedback = newFeedback;
                updateParent();
                feedbackCounter++;
            }

            // Deleting audio route observer
            if (currentAudioRoute != null) {
                currentAudioRoute.deleteObserver(audioRouteObserver);
            }

            // Clearing the flag stops endCall from cancelling a window that has already ended.
            onTheMove = false;
		}
	};
}
