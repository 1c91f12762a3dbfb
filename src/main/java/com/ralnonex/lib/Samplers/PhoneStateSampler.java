/*
 * Keeps a PhoneState up to date with the call state (ringing, off-hook or idle) and with whether
 * the phone is searching for service, and records each change through the base class update(). The
 * constructor seeds both values. startSampling() registers a call-state listener and a
 * service-state listener, and also starts a task that re-reads the call state every 5 seconds;
 * stopSampling() undoes all three. The listeners and the poll all feed updatePhoneState() or
 * updateServiceState(), which call update() only when a value really changes, so the same state
 * reported twice is recorded once.
 */
package com.ralnonex.lib.Samplers;

import android.content.Context;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.ralnonex.lib.Samplers.States.PhoneState;
import com.ralnonex.lib.utils.Log;

import java.util.Dictionary;

@Sampler.ProfileAnnotation({Sampler.Profile.PREDICTION, Sampler.Profile.IN_CALL})
public class PhoneStateSampler extends Sampler {
    private static final String TAG = PhoneStateSampler.class.getSimpleName();

    private TelephonyManager telephonyManager = null;
    private boolean isStarted = false;

    public PhoneStateSampler(Dictionary<String, Object> samplersSettings, Context context) {
        super(samplersSettings, context);
        currentState = new PhoneState();
        telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // This runs before any call log is set, so if it changes the state, update() only logs its
        // missing-call-log error.
        updatePhoneState(telephonyManager.getCallState());
        // Reads the airplane-mode system setting, using 0 when the setting is absent.
        int airPlaneConfig = Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
        // Any of the three checks marks the phone as searching; none of them clears the flag, so
        // otherwise it keeps the value PhoneState starts with.
        if(telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            ((PhoneState)currentState).isSearching = true;
        } else if (telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
            ((PhoneState)currentState).isSearching = true;
        } else if (airPlaneConfig == 1) {
            ((PhoneState)currentState).isSearching = true;
        }
    }

    // Bound to the constructing thread's Looper; phoneStateTask runs and re-posts itself there.
    private Handler phoneStateHandler = new Handler();

    @Override
    public void startSampling() {
        isStarted = true;
        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        telephonyManager.listen(serviceStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
        // The poll backs up the call-state listener; when both report the same state,
        // updatePhoneState() drops the repeat.
        phoneStateHandler.post(phoneStateTask);
    }

    @Override
    public void stopSampling() {
        isStarted = false;
        // The telephony listeners are unregistered here and registered again by startSampling().
        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        telephonyManager.listen(serviceStateListener, PhoneStateListener.LISTEN_NONE);
        // Without this the task would keep re-posting itself every 5 seconds after sampling stops.
        phoneStateHandler.removeCallbacks(phoneStateTask);
    }

    // Besides clearing the state, unregisters both listeners when a manager exists and drops the
    // manager; a still-pending phoneStateTask then finds it null, logs and stops re-posting.
    public void reset() {
        super.reset();
        isStarted = false;
        currentState = null;
        if (telephonyManager != null) {
            telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
            telephonyManager.listen(serviceStateListener, PhoneStateListener.LISTEN_NONE);
        }
        telephonyManager = null;
    }

    public PhoneStateListener callStateListener = new PhoneStateListener() {
        public void onCallStateChanged(int state, String incomingNiumber) {
            // Callbacks can still arrive after stopSampling() or reset(), so they are ignored
            // unless sampling is on and a state exists.
            if(isStarted && currentState != null) {
                updatePhoneState(state);
            }
        }
    };

    public PhoneStateListener serviceStateListener = new PhoneStateListener() {
        public void onServiceStateChanged(ServiceState serviceState) {
            if(isStarted && currentState != null) {
                updateServiceState(serviceState.getState());
            }
        }
    };

    public Runnable phoneStateTask = new Runnable() {

        @Override
        public void run() {
            if(telephonyManager == null) {
                Log.e(TAG, "telephonyManager is null");
            } else {
                int state = telephonyManager.getCallState();
                updatePhoneState(state);
                // Re-posts only on this branch, so the 5000 ms loop ends once the manager is gone.
                phoneStateHandler.postDelayed(this, 5000L);
            }
        }
    };

    // Maps a TelephonyManager call-state constant onto PhoneStates, and any other value is
    // ignored. Example: the listener reports OFFHOOK and sets it, then the next poll also reads
    // OFFHOOK, finds it equal and skips update(), so the change is logged once.
    private void updatePhoneState(int state) {

        switch(state) {
            case TelephonyManager.CALL_STATE_RINGING:
                if (((PhoneState) currentState).currentPhoneState != PhoneState.PhoneStates.RINGING) {
                    ((PhoneState) currentState).currentPhoneState = PhoneState.PhoneStates.RINGING;
                    update();
                }
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                if (((PhoneState) currentState).currentPhoneState != PhoneState.PhoneStates.OFFHOOK) {
                    ((PhoneState) currentState).currentPhoneState = PhoneState.PhoneStates.OFFHOOK;
                    update();
                }
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                if (((PhoneState) currentState).currentPhoneState != PhoneState.PhoneStates.IDLE) {
                    ((PhoneState) currentState).currentPhoneState = PhoneState.PhoneStates.IDLE;
                    update();
                }
                break;
        }
    }

    // Emergency-only, out-of-service and power-off all count as searching, in-service clears the
    // flag, and any other value leaves it alone.
    private void updateServiceState(int service) {
        switch(service) {
            case ServiceState.STATE_EMERGENCY_ONLY:
            case ServiceState.STATE_OUT_OF_SERVICE:
            case ServiceState.STATE_POWER_OFF:
                if (!((PhoneState) currentState).isSearching) {
                    ((PhoneState) currentState).isSearching = true;
                    update();
                }
                break;
            case ServiceState.STATE_IN_SERVICE:
                if (((PhoneState) currentState).isSearching) {
                    ((PhoneState) currentState).isSearching = false;
                    update();
                }
                break;

        }
    }
}
