/*
 * Samples cell signal strength and turns it into a smoothed tri value and colour in a shared
 * RadioState, published through update(). startSampling posts a network-type poll every 30 seconds
 * and a single MCC read, then registers one of two signal-strength listeners chosen by the
 * device-model check. Each listener converts its reading to a dBm RSSI in the state and posts
 * triTask. triTask passes RSSI, a network-type code, channel and MCC to Algorithm.calcTri,
 * averages the last five results and reposts itself every second. stopSampling removes the poll
 * and pending tri runs, unregisters the listener and replaces the state.
 */
package com.ralnonex.lib.Samplers.Radio;

import android.content.Context;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.ralnonex.lib.DeviceManager.ModelValues;
import com.ralnonex.lib.Samplers.Radio.Algorithm.Algorithm;
import com.ralnonex.lib.Samplers.Sampler;
import com.ralnonex.lib.Samplers.States.RadioState;
import com.ralnonex.lib.RalnonexConfig;
import com.ralnonex.lib.utils.Log;
import com.ralnonex.lib.utils.RalnonexUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Dictionary;

@Sampler.ProfileAnnotation({ Sampler.Profile.PREDICTION, Sampler.Profile.IN_CALL })
public class RadioSampler extends Sampler {

    // Static, so shared by every instance; reset() sets it to null, and triTask passes it to
    // triToColor.
    private static Context context = null;



    private static final String TAG = RadioSampler.class.getSimpleName();
    // Holds at most MOVING_AVG_SIZE recent successful tri values, oldest first.
    private ArrayList < Double > movingTriContainer = new ArrayList < Double > ();
    private static final int NETWORK_TYPE_INTERVAL = 30 * 1000; //30 Seconds
    // Handlers created without a looper argument bind to the constructing thread's looper, so the
    // sampler must be built on a thread that has one, and the posted runnables run there.
    private Handler networkTypeHandler = new Handler();
	private Handler triHandler = new Handler();
	private Handler mccHandler = new Handler();
    // Static and assigned in the constructor, so the most recently constructed sampler's manager
    // is used by all instances.
    private static TelephonyManager telephonyManager = null;
    private boolean isSampling = false;
    private static ModelValues.IModelValues deviceModelValues = ModelValues.getCurrentPhoneModelValues();
	private static final int MOVING_AVG_SIZE = 5;
    private static final int TRI_INTERVAL = 1000;
	// Stays 0 until mccTask runs.
	private int mcc;

    public RadioSampler(Dictionary < String, Object > settings, Context context) {
        super(settings, context);
        currentState = new RadioState();
        this.telephonyManager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
    }
    
    // On each run it re-derives Is3G and Channel only when the network type has changed, but it
    // refreshes the serving and neighbouring cell info every time.
    private Runnable networkTypeRunnable = new Runnable() {
        public void run() {
            if (currentState == null) {
                Log.e(TAG, "currentState == null");
                return;
            }

            RadioState radioState = (RadioState) currentState;

            int newNetworkType = telephonyManager.getNetworkType();
            if (radioState.NetworkType != newNetworkType) {
                radioState.NetworkType = newNetworkType;
                radioState.Is3G = is3G(newNetworkType, telephonyManager.getPhoneType());
                if (radioState.Is3G) {
                    radioState.Channel = deviceModelValues.getModel3GChannel();
                } else {
                    radioState.Channel = deviceModelValues.getModel2GChannel();
                }
            }
            radioState.setCurrentCellInfo(telephonyManager.getCellLocation());
            radioState.setNeighboringCellInfos(telephonyManager.getNeighboringCellInfo());

            // Reposts itself, so the poll continues until stopSampling removes it.
            networkTypeHandler.postDelayed(this, RadioSampler.NETWORK_TYPE_INTERVAL);
        }
    };

    // Does not repost, so mcc reflects the operator reported when startSampling ran.
    public Runnable mccTask = new Runnable() {
		@Override
		public void run() {
			int newMcc = getMcc(telephonyManager.getNetworkOperator());
			if (mcc != newMcc) {
				mcc = newMcc;
			}
		}
	};

    private Runnable triTask = new Runnable() {
        @Override
        public void run() {

            // Drops queued copies of this task, so a listener post and the self-repost below never
            // leave two runs pending.
            triHandler.removeCallbacks(triTask);
            if (currentState == null) {
                Log.e(TAG, "currentState == null");
            } else {
            	Log.i(TAG, "current rssi" + ((RadioState) currentState).RSSI);
            	Log.i(TAG, "triTask.run()");


            	Log.i(TAG, "currentState.RSSI = " + ((RadioState) currentState).RSSI);
            	// An RSSI of exactly 85 bypasses the algorithm: tri becomes the device maximum and
            	// Color becomes RED, then the task reschedules.
            	if (((RadioState) currentState).RSSI == 85) {
            		Log.i(TAG, "currentState.RSSI = 85");
            		((RadioState) currentState).tri = deviceModelValues.getDeviceTriMaxValue();
                    ((RadioState) currentState).Color = RadioState.RED;
            		update();
                    triHandler.postDelayed(this, TRI_INTERVAL);
            		return;
            	}
            	
            	
            	// Code passed to calcTri: 3 for a CDMA phone, otherwise 1 when Is3G and 2 when
            	// not.
            	int networkType;
            	if (telephonyManager.getPhoneType() == android.telephony.TelephonyManager.PHONE_TYPE_CDMA) {
                    networkType = 3;
                } else if (((RadioState) currentState).Is3G) {
                    networkType = 1;
                } else {
                    networkType = 2;
                }
	            double tri = Algorithm.calcTri(((RadioState) currentState).RSSI, networkType , ((RadioState) currentState).Channel, 1, mcc);
	            Log.i(TAG, "Tri = " + Double.toString(tri));
	            // A result of -1 is treated as failure and kept out of the window. Otherwise the
	            // new value is averaged with up to four earlier ones; for example, 10, 20 and 30
	            // average to 20.
	            if (tri != -1) {
	            movingTriContainer.add(tri);
	        	if (movingTriContainer.size() > MOVING_AVG_SIZE) {
	        		movingTriContainer.remove(0);
	        	}
	        	tri = calculateMovingAVG();
	            }
	        	Log.i(TAG, "avg Tri = " + Double.toString(tri));
	        	if (tri == -1) {
	        		// A failure while tri already holds -1 returns without update() or repost, so
	        		// the loop waits for the next listener post.
	        		if (((RadioState) currentState).tri == -1) {
	        			//we already have tri fail code
	        			return;
	        		} else {
	        			Log.e(TAG, "Couldn't compute tRI! using the algorithm");
	        			((RadioState) currentState).tri = tri;
	        			((RadioState) currentState).Color = -1;
	        			update();
	        		}
                } else {
                    ((RadioState) currentState).tri = tri;
                    ((RadioState) currentState).Color = RalnonexUtils.SensitivityCalc.triToColor(tri, context);

                    // In demo builds Color is forced to RED regardless of the computed value.
                    if (RalnonexConfig.DEMO_VERSION) {
                        ((RadioState) currentState).Color = RadioState.RED;
                    }
                    update();
                }

                // Reposting keeps tri refreshed once per second even without new signal callbacks.
                triHandler.postDelayed(this, TRI_INTERVAL);
            }
        }
    };

    // Pollers are posted first, then one listener is picked by the device check; stopSampling must
    // use the same check so it unregisters the same listener.
    public void startSampling() {
		isSampling = true;
		networkTypeHandler.post(networkTypeRunnable);
		mccHandler.post(mccTask);
		if (ModelValues.isDeviceNeedSpecialTreat()) {
			Log.i(TAG, "DeviceNeedSpecialTreat");
			telephonyManager.listen(barListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		} else {
			Log.i(TAG, "not DeviceNeedSpecialTreat");
			telephonyManager.listen(rssListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		}
	}

	// Removing both runnables stops them from reposting after sampling ends.
	public void stopSampling() {
		isSampling = false;
		networkTypeHandler.removeCallbacks(networkTypeRunnable);
		triHandler.removeCallbacks(triTask);




		if (ModelValues.isDeviceNeedSpecialTreat()) {
			Log.i(TAG, "DeviceNeedSpecialTreat");
			telephonyManager.listen(barListener, PhoneStateListener.LISTEN_NONE);
		} else {
			Log.i(TAG, " not DeviceNeedSpecialTreat");
			telephonyManager.listen(rssListener, PhoneStateListener.LISTEN_NONE);
		}
		// Replacing the state discards this session's RSSI, tri and cell info.
		currentState = new RadioState();
	}

	@Override
	public void reset() {
		super.reset();
		context = null;
	}
    
    private PhoneStateListener rssListener = new PhoneStateListener() {
    	@Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
    		Log.d(TAG, "onSignalStrengthsChanged() ");
            // Callbacks that arrive after stopSampling are ignored.
            if (!isSampling || currentState == null) {
                return;
            }
        	Log.i(TAG, "GsmSignalStrength = " + signalStrength.getGsmSignalStrength());
        	Log.i(TAG, "currentState.RSSI = " + ((RadioState) currentState).RSSI);
        	// CDMA phones supply dBm directly.
        	if (telephonyManager.getPhoneType() == android.telephony.TelephonyManager.PHONE_TYPE_CDMA) {
                ((RadioState) currentState).RSSI = signalStrength.getCdmaDbm();
                Log.d( TAG, "CDMA rssi = " + ((RadioState) currentState).RSSI);
        	} else {
				 ((RadioState) currentState).RSSI = 2 * signalStrength.getGsmSignalStrength() - 113;
				 Log.d( TAG, "GSM rssi = " + ((RadioState) currentState).RSSI);
			}
        	if (((RadioState) currentState).RSSI != -1) {
        		Log.i(TAG, "rssListener launching triTask()");
        		// Zero delay queues triTask on triHandler's thread at once; triTask removes any
        		// other queued copy when it runs.
        		triHandler.postDelayed(triTask,0);
        	}
        	
        }
    };
    
    private PhoneStateListener barListener = new PhoneStateListener() {
    	@Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
    		Log.d(TAG, "onSignalStrengthsChanged() ");
            if (!isSampling) {
                Log.i(TAG, "!isSampling");
                return;
            }

        	// getGsmSignalBar is reached by reflection; if the method is absent or the call fails,
        	// the catch leaves RSSI unchanged and triTask is not posted.
        	Class signalClass = signalStrength.getClass();
        	try {
				Method method;
				method = signalClass.getMethod("getGsmSignalBar");
				method.setAccessible(true);
				Integer bars = (Integer) method.invoke(signalStrength);
				// Maps the bar count to a simulated dBm in steps of 4; for example, 3 bars gives
				// -95 and 0 bars gives -107.
				int simulatedSignalStrengthDbm = bars * 4 - 107;
				if (currentState != null) {
					Log.i(TAG, "currentState.RSSI = " + Integer.toString(simulatedSignalStrengthDbm));
					((RadioState) currentState).RSSI = simulatedSignalStrengthDbm;
				}
				if (((RadioState) currentState).RSSI != -1) {
	        		Log.i(TAG, "barListener launching triTask()");
					triHandler.postDelayed(triTask,0);

	        	}
				return;
				
			} catch (Exception e) {

			}
        	
        }
    };

    // Arithmetic mean of the window, summed as a float; an empty window yields 0.
    private float calculateMovingAVG() {
        float movingAvg = 0.0f;
        if (movingTriContainer.size() != 0) {
            for (double tri: movingTriContainer) {
                movingAvg += tri;
            }
            movingAvg /= movingTriContainer.size();
        }
        return movingAvg;
    }

    // GSM phones count every type except EDGE and GPRS as 3G, CDMA phones count every type except
    // NETWORK_TYPE_CDMA, and any other phone type counts as 3G.
    private static boolean is3G(int networkType, int phoneType) {
        if (phoneType == TelephonyManager.PHONE_TYPE_GSM) {
            //Returns true, if it is a 3G network
            return !(networkType == TelephonyManager.NETWORK_TYPE_EDGE ||
                     networkType == TelephonyManager.NETWORK_TYPE_GPRS);
        } else if (phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
            return networkType != TelephonyManager.NETWORK_TYPE_CDMA;
        } else {
            return true;
        }
    }

    // For a 5- or 6-character string the first 3 digits are used, for example "31026" gives 310. For a
    // 4-character string the first 2 are used.
    private static int getMcc(String mncmccString) {
        int mcc = 0;
        try {
            // Null input throws inside the try and leaves mcc at 1; unparsable digits and lengths
            // other than 4, 5 or 6 also leave 1.
            mcc = 1;
            if (mncmccString.length() == 5 || mncmccString.length() == 6) {
                mcc = Integer.parseInt(mncmccString.substring(0, 3));
            } else if (mncmccString.length() == 4) {
                mcc = Integer.parseInt(mncmccString.substring(0, 2));
            }
        } catch (Exception e) {

        }
        return mcc;
    }
}
