/*
 * Turns proximity-sensor readings into a near/far flag in ProximityState and records each change
 * through update(). Sensors report differing raw values, so the reading that means near is learned
 * from the first two distinct readings. It is kept in static fields, which makes it shared by all
 * instances for the life of the process. startSampling() registers for the sensor at the fastest
 * rate. stopSampling() puts off unregistering until the telephony call state is idle, checking
 * every 5 seconds.
 */
package com.ralnonex.lib.Samplers;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.ralnonex.lib.Samplers.States.ProximityState;
import com.ralnonex.lib.utils.Log;

import java.util.Dictionary;
import java.util.List;

@Sampler.ProfileAnnotation(Sampler.Profile.IN_CALL)
public class ProximitySampler extends Sampler implements SensorEventListener {

    private static final String TAG = "RalnonexSampler";
    private SensorManager sensorManager = null;

    /**
     * -1 marks that no first reading has been captured yet for calibration.
     */
    private float proximityValueTmp = -1.0f;
    private static float proximityOnValue = 0.0f;
    private static boolean proximityOnValueInitialized = false;

    private Handler handler = null;

    public ProximitySampler(Dictionary<String, Object> samplersSettings, Context context) {
        super(samplersSettings, context);
        sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        currentState = new ProximityState();
        handler = new Handler();
        thisListener = this;
    }

    @Override
    public void startSampling() {
        // Drops any unregister check still pending from an earlier stopSampling(), so it cannot
        // remove the listener registered below.
        handler.removeCallbacksAndMessages(null);
        // Reading Proximity Sensor
        Sensor proximitySensor = null;
        List<Sensor> sList = sensorManager.getSensorList(Sensor.TYPE_ALL);
        // If several proximity sensors are listed, the last one found is used.
        for(Sensor s: sList) {
            if(s.getType() == Sensor.TYPE_PROXIMITY) {
                Log.d(TAG, "proximity sensor found!");
                proximitySensor = s;
            }
        }

        if(proximitySensor != null) {
            sensorManager.registerListener(this,
                    proximitySensor,
                    SensorManager.SENSOR_DELAY_FASTEST);
            Log.d(TAG, "sensor type = "+ proximitySensor.getType() +", hash = "
                    + proximitySensor.hashCode() + ", name = " + proximitySensor.getName());
        } else {
            Log.e(TAG, "No proximity Sensor!!!");
        }
    }

    @Override
    public void stopSampling() {
        Log.d(TAG, "unregister proximity");
        // Example: stopped at 0 s while the call is off-hook, the check at 5 s re-posts itself,
        // and if the call is idle by 10 s the listener is removed then.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Unregister proximity!");
                TelephonyManager tm = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
                if(tm.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                    Log.d(TAG, "Unregister proximity!");
                    sensorManager.unregisterListener(thisListener);
                } else {
                    handler.postDelayed(this, 5000);
                }
            }
        }, 5000);
    }

    /**
     * Set to this in the constructor because inside the Runnable in stopSampling() this refers to
     * the Runnable, not the sampler.
     */
    private ProximitySampler thisListener;
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        switch(sensorEvent.sensor.getType()) {
            case Sensor.TYPE_PROXIMITY: {
                float sensorDistance = sensorEvent.values[0];
                boolean newProximity = true;
                // Calibration trace: a first reading of 5.0 is stored in proximityValueTmp; a
                // second 5.0 breaks out of the switch with no state change; a later 0.0 differs,
                // so the smaller value, 0.0, becomes proximityOnValue and calibration ends.
                if(!proximityOnValueInitialized) {
                    if (proximityValueTmp < 0) {
                        // The first reading falls through and is compared with proximityOnValue,
                        // which is still 0.0 at this point.
                        proximityValueTmp = sensorDistance;
                    } else if(proximityValueTmp == sensorDistance) {
                        break;
                    } else {
                        if (proximityValueTmp < sensorDistance) {
                            proximityOnValue = proximityValueTmp;
                        } else {
                            proximityOnValue = sensorDistance;
                        }
                        proximityOnValueInitialized = true;
                    }
                }

                // Near only on an exact match with the learned value; any other distance counts as
                // far.
                if(sensorDistance != proximityOnValue) {
                    newProximity = false;
                }
                if(currentState == null) {
                    Log.e(TAG, "currentState == null !");
                } else {
                    // update() runs only when the flag really changes.
                    if (((ProximityState) currentState).isProximityOn != newProximity) {
                        ((ProximityState) currentState).isProximityOn = newProximity;
                        update();
                    }
                }
                break;
            }
            default:
                Log.e(TAG, "UNWANTED SENSOR TYPE: "+sensorEvent.sensor.getType());
                break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }
}
