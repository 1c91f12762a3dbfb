/*
 * Creates one instance of each class in SAMPLER_CLASSES by reflection and groups the instances by
 * the profiles in their annotations. A sampler listed for two profiles sits in both lists as the
 * same object. startSampling() and stopSampling() act only on the current profile, which the
 * constructor sets to IN_CALL, and isStarted stops a second start or stop from running. A call log
 * given to setCallLog() reaches the samplers only when startSampling() runs. destory() resets
 * every sampler once.
 */
package com.ralnonex.lib.Samplers;

import android.content.Context;

import com.ralnonex.lib.Samplers.Radio.RadioSampler;
import com.ralnonex.lib.Samplers.States.State;
import com.ralnonex.lib.Service.Statistics.CallLog;
import com.ralnonex.lib.utils.Log;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class SamplersManager implements ISampler {

    private static final String TAG = SamplersManager.class.getSimpleName();
    /**
     * This order sets the order of each profile list, and so the order in which samplers start and
     * stop.
     */
    private static final List<Class<? extends Sampler>> SAMPLER_CLASSES;
    static {
        SAMPLER_CLASSES = Arrays.asList(
                AudioRouteSampler.class,
                ProximitySampler.class,
                PhoneStateSampler.class,
                RadioSampler.class,
                LocationSampler.class,
                InCallVolumeSampler.class
        );
    }
    private boolean isStarted = false;
    private HashMap<Sampler.Profile, ArrayList<Sampler>> samplers = new HashMap<Sampler.Profile, ArrayList<Sampler>>();
    private Sampler.Profile currentProfile;

    private CallLog callLog = null;

    public SamplersManager(Context context) {
        for(Class samplerClass: SAMPLER_CLASSES) {
            try {
                // Uses the first public constructor, passing null settings and the context; a
                // class whose constructor fails or takes other arguments throws and is skipped by
                // the catch below, and the other classes are still built.
                Constructor constructor = samplerClass.getConstructors()[0];
                Sampler tmpSampler = (Sampler)constructor.newInstance(null, context);
                if (tmpSampler == null) {
                    com.ralnonex.lib.utils.Log.e(TAG, "error creating sampler " + samplerClass.toString());
                } else {
                    // Example: PhoneStateSampler carries PREDICTION and IN_CALL, so it is added to
                    // both lists, while ProximitySampler goes only into IN_CALL.
                    for (Sampler.Profile profile : tmpSampler.getProfile()) {
                        if (samplers.containsKey(profile)) {
                            samplers.get(profile).add(tmpSampler);
                        } else {
                            ArrayList<Sampler> samplersArray = new ArrayList<Sampler>();
                            samplersArray.add(tmpSampler);
                            samplers.put(profile, samplersArray);
                        }
                        com.ralnonex.lib.utils.Log.i(TAG, "Added " + samplerClass.getSimpleName() + " to Profile:" + profile);
                    }
                }
            } catch (Exception e) {
                com.ralnonex.lib.utils.Log.e(TAG, e.getMessage());
            }
        }
        currentProfile = Sampler.Profile.IN_CALL;
    }

    public void setCallLog(CallLog callLog) {
        this.callLog = callLog;
    }

    @Override
    public void startSampling() {

        if(!isStarted) {
            Log.i(TAG, "startSampling()");
            ArrayList<Sampler> samplersForProfile = samplers.get(currentProfile);
            for(Sampler sampler: samplersForProfile) {
                // The log is handed over before startSampling() so that changes during start are
                // recorded. Afterwards a clone of each sampler's state is added as its starting
                // entry, because samplers add entries only on change.
                if(callLog != null) {
                    sampler.setCallLog(callLog);
                }
                sampler.startSampling();
                if(callLog != null) {
                    callLog.addState(sampler.currentState.clone());
                }
            }
            isStarted = true;
        } else {
            com.ralnonex.lib.utils.Log.e(TAG, "sampler already started");
        }
    }

    @Override
    public void stopSampling() {
        if(isStarted) {
            com.ralnonex.lib.utils.Log.i(TAG, "stopSampling()");
            ArrayList<Sampler> samplersForProfile = samplers.get(currentProfile);
            for (Sampler sampler : samplersForProfile) {
                // The call log is removed first, so callbacks that arrive during or after stop,
                // such as the proximity listener kept until the call ends, are not added to it.
                sampler.unsetCallLog();
                sampler.stopSampling();
            }
            isStarted = false;
        } else {
            com.ralnonex.lib.utils.Log.e(TAG, "service alerady stopped");
        }
    }

    /**
     * Searches all profiles for an exact class match (a subclass does not match) and returns the
     * first hit, or null; a sampler in two profiles is the same instance either way.
     */
    public Sampler getSampler(Class<? extends Sampler> samplerClass) {
        Sampler foundSampler = null;
        for(ArrayList<Sampler> array: samplers.values()) {
            boolean samplerFound = false;
            for(Sampler sampler: array) {
                if(sampler.getClass().equals(samplerClass)) {
                    foundSampler = sampler;
                    samplerFound = true;
                    break;
                }
            }
            if(samplerFound) {
                break;
            }
        }
        return foundSampler;
    }

    public State getSamplerState(Class<? extends Sampler> samplerClass) {
        Sampler foundSampler = getSampler(samplerClass);
        if(foundSampler == null) {
            com.ralnonex.lib.utils.Log.e(TAG, "sampler is null" + samplerClass.toString());
        } else {
            return foundSampler.getState();
        }
        return null;
    }

    /**
     * Returns the manager's own list, or null for a profile with no samplers.
     */
    public ArrayList<Sampler> getSamplersForProfile(Sampler.Profile profile) {
        return samplers.get(profile);
    }

    public void destory() {

        // Samplers that sit in several profile lists are collected once, so reset() runs once per
        // sampler.
        ArrayList<Sampler> flatSamplers = new ArrayList<Sampler>();
        for(ArrayList<Sampler> array: samplers.values()) {
            for(Sampler sampler: array) {
                if(!flatSamplers.contains(sampler)) {
                    flatSamplers.add(sampler);
                }
            }
        }
        for(Sampler sampler: flatSamplers) {
            sampler.reset();
        }
    }
}
