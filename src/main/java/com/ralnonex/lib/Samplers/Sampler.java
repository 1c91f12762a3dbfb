/*
 * Base for the samplers: it holds the current State, the Context and an optional call log, and
 * update() is how subclasses record a state change. Each subclass declares its profiles with
 * ProfileAnnotation, which getProfile() reads by reflection. A subclass without the annotation
 * makes getProfile() throw NullPointerException.
 */
package com.ralnonex.lib.Samplers;

import android.content.Context;

import com.ralnonex.lib.Samplers.States.State;
import com.ralnonex.lib.Service.Statistics.CallLog;
import com.ralnonex.lib.utils.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Dictionary;

public abstract class Sampler implements ISampler {

    public static enum Profile {
        IN_CALL,
        PREDICTION,
    }

    /**
     * RUNTIME retention is needed for getAnnotation() in getProfile() to see the annotation.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public static @interface ProfileAnnotation {
        Profile[] value();
    }

    private static final String TAG = Sampler.class.getSimpleName();
    protected State currentState = null;
    protected Context mContext = null;

    protected CallLog callLog = null;

    public Sampler(Dictionary<String, Object> samplersSettings, Context context) {
        mContext = context;
    }

    public void setCallLog(CallLog callLog) {
        this.callLog = callLog;
    }

    public final Profile[] getProfile() {
        Class subClass = this.getClass();
        ProfileAnnotation samplerAnnotated = (ProfileAnnotation) subClass.getAnnotation(ProfileAnnotation.class);
        return samplerAnnotated.value();
    }

    public State getState() {
        return currentState;
    };

    public void reset() {
        currentState = null;
        callLog = null;
    }

    public void unsetCallLog() {
        callLog = null;
    }

    /**
     * The clone is taken before currentState.update() runs, so the log holds the state as the
     * caller set it; with no call log it only logs an error but still updates the state.
     */
    protected void update() {
        Log.i(TAG, "State " + currentState.getClass().getName().toString() + " updated!");
        if (callLog != null) {
            callLog.addState(currentState.clone());
        } else {
            Log.e(TAG, "error, callLog is null");
        }
        currentState.update();
    }
}
