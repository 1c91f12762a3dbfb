/*
 * Tracks where call audio is routed and keeps it in an inherited AudioRouteState, which is
 * published through update(). A Runnable polls AudioManager every 5000 ms and reschedules itself.
 * A broadcast receiver registered in startSampling reacts at once to wired headset plug events and
 * also records whether the headset has a microphone. Every route change is logged through
 * RalnonexFlurry. stopSampling needs a prior startSampling: it unregisters the receiver, cancels
 * the poll and starts over with a new state, while reset cancels the poll and drops the context.
 */
package com.ralnonex.lib.Samplers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;

import com.ralnonex.lib.Samplers.States.AudioRouteState;
import com.ralnonex.lib.utils.Log;
import com.ralnonex.lib.utils.RalnonexFlurry;

import java.util.Dictionary;

@Sampler.ProfileAnnotation({Sampler.Profile.PREDICTION, Sampler.Profile.IN_CALL})
public class AudioRouteSampler extends Sampler {
	
    private static final String TAG	= AudioRouteSampler.class.getSimpleName();
    
    // Static, so all instances share the AudioManager obtained by the most recent constructor.
    private static AudioManager audioManager;

    public static final int SAMPLING_INTERVAL = 5000;
    
    public static final int HEADSET_PLUGGED = 1;
    public static final int HEADSET_UNPLUGGED = 0;
    
    /**
     * audio route handler
     */
    private Handler audioRouteHandler = new Handler();
    
    /**
     * A pointer to the application context
     */
    private Context context = null;

    /**
     * a task for checking and updating the audio route
     */
    private Runnable audioRouteSamplingTask = new Runnable() {
		
		@Override
		public void run() {

	    	Log.d(TAG, "audio route task is running");

            // With no state, the task logs and returns without posting itself again, so polling
            // stops until something posts it anew.
            if((AudioRouteState) currentState == null)
            {
            	Log.e(TAG, "audio route is NULL");
            }
            else
            {
            	// Routes are checked in priority order: Bluetooth (A2DP or SCO), then
            	// speakerphone, then wired headset, otherwise earpiece. Each branch writes the
            	// state, calls update() and logs the event only when the route differs from the
            	// stored one, so a steady route causes no updates.
            	if (audioManager.isBluetoothA2dpOn() || audioManager.isBluetoothScoOn()) 
            	{
            		if(((AudioRouteState) currentState).CurrentAudioRoute != AudioRouteState.AudioRoute.Bluetooth)
                	{
                    	((AudioRouteState) currentState).CurrentAudioRoute = AudioRouteState.AudioRoute.Bluetooth;

                    	Log.i(TAG, "audioRoute updated: " + ((AudioRouteState)currentState).CurrentAudioRoute.toString());
                    	update();
                    	
                    	RalnonexFlurry.logAudioRouteChangeEvent(((AudioRouteState)currentState).CurrentAudioRoute);
                	}
            	}
            	else if (audioManager.isSpeakerphoneOn())
            	{
                	if(((AudioRouteState)currentState).CurrentAudioRoute != AudioRouteState.AudioRoute.Speaker)
                	{
                    	((AudioRouteState)currentState).CurrentAudioRoute = AudioRouteState.AudioRoute.Speaker;

                    	Log.i(TAG, "audioRoute: " + ((AudioRouteState)currentState).CurrentAudioRoute.toString());
                    	update();

                    	Log.i(TAG,"Current Audio Route is: SPEAKER");
                    	
                    	RalnonexFlurry.logAudioRouteChangeEvent(((AudioRouteState)currentState).CurrentAudioRoute);
                	}
            	} 
            	else if (audioManager.isWiredHeadsetOn()) 
            	{
            		if (((AudioRouteState)currentState).CurrentAudioRoute != AudioRouteState.AudioRoute.Headset) 
            		{
            			((AudioRouteState)currentState).CurrentAudioRoute = AudioRouteState.AudioRoute.Headset;

            			Log.i(TAG, "audioRoute: " + ((AudioRouteState)currentState).CurrentAudioRoute.toString());
            			update();
            			
                    	Log.i(TAG,"Current Audio Route is: HEADSET");
                    	
                    	RalnonexFlurry.logAudioRouteChangeEvent(((AudioRouteState)currentState).CurrentAudioRoute);
            		}
            	}
            	else 
            	{
                	if(((AudioRouteState)currentState).CurrentAudioRoute != AudioRouteState.AudioRoute.Earpiece)
                	{
                    	((AudioRouteState)currentState).CurrentAudioRoute = AudioRouteState.AudioRoute.Earpiece;

                    	Log.i(TAG, "audioRoute: " + ((AudioRouteState)currentState).CurrentAudioRoute.toString());
                    	update();
                    	
                    	Log.i(TAG,"Current Audio Route is: EARPIECE");
                    	
                    	RalnonexFlurry.logAudioRouteChangeEvent(((AudioRouteState)currentState).CurrentAudioRoute);
                	}
            	}	

            	// check again after SAMPLING_INTERVAL milliseconds
    	    	audioRouteHandler.postDelayed(audioRouteSamplingTask, SAMPLING_INTERVAL);
            }    
		}
	};
	
    /**
     * Gets called from the OS when we plug/unplug a headset
     */
    private BroadcastReceiver headsetPlugStateReceiver = new BroadcastReceiver() {             
         @Override
         public void onReceive(Context context, Intent intent) {

        	// Unlike the poll, the receiver writes the state and calls update() on every plug
        	// event, even when the route has not changed.
        	if(((AudioRouteState)currentState) == null)
        	{
        		Log.e(TAG, "AUDIO ROUTE IS NULL  !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        	}
        	else if(intent.getAction().equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG))
        	{                   
        		Log.i(TAG, "got action headset plug event : " + intent.getIntExtra("state", 0)); 
        		
        		// 0 = unplugged, 1 = plugged
                if(intent.getIntExtra("state", HEADSET_UNPLUGGED) == HEADSET_UNPLUGGED)
                {
                	// Unplugging always sets Earpiece, even while Bluetooth or the speaker is
                	// active. The next poll, within 5000 ms, moves the route to the
                	// higher-priority output.
                	Log.i(TAG, "Headset unplugged");
                                                 	
                	((AudioRouteState)currentState).CurrentAudioRoute = AudioRouteState.AudioRoute.Earpiece;
                	((AudioRouteState)currentState).headsetMicrophone = false;

                	Log.i(TAG, "update state: " + ((AudioRouteState)currentState).CurrentAudioRoute.toString());
                	update();
                	
                	RalnonexFlurry.logAudioRouteChangeEvent(((AudioRouteState)currentState).CurrentAudioRoute);
                }
                else
                {   
                	// The microphone extra is nonzero when the plugged headset has one; a missing
                	// extra counts as no microphone.
                	Log.i(TAG, "Headset plugged");
                	
                	((AudioRouteState)currentState).headsetMicrophone = (intent.getIntExtra("microphone", 0) != 0);
                	((AudioRouteState)currentState).CurrentAudioRoute = AudioRouteState.AudioRoute.Headset;

                	Log.i(TAG, "update state: " + ((AudioRouteState)currentState).CurrentAudioRoute.toString());

                	update();
                	
                	RalnonexFlurry.logAudioRouteChangeEvent(((AudioRouteState)currentState).CurrentAudioRoute);                	
                }
        	}
         }
    };
    
    /**
     * Create audio route sampler
     * 
     * @param context
     *            a pointer to application context
     */
    public AudioRouteSampler(Dictionary<String, Object> properties, Context context) {
    	
    	super(properties, context);
    	
        this.context = context;
        
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                        
        // The state must exist before the first poll. That poll is posted immediately, so the
        // route is known even before startSampling.
        currentState = new AudioRouteState();
            
        // run initial check
        audioRouteHandler.post(audioRouteSamplingTask);
    }

    @Override
	public void startSampling() {
    	
		Log.i(TAG, "start sampling");

		// Start listening to intents
		context.registerReceiver(headsetPlugStateReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
		
		// check for audio route every SAMPLING_INTERVAL milliseconds
	    audioRouteHandler.post(audioRouteSamplingTask);
	}
	
	@Override
	public void stopSampling() {

		// unregisterReceiver expects the receiver that startSampling registered, so this method is
		// only valid after startSampling.
		Log.i(TAG, "stop sampling");
		
		// Stop listening to intents
		context.unregisterReceiver(headsetPlugStateReceiver);
	    		
        // remove the task for checking the audio route
	    audioRouteHandler.removeCallbacks(audioRouteSamplingTask);

	    // Discards the route recorded so far.
	    currentState = new AudioRouteState();
	}
	
	@Override
	public void reset(){
		// Cancels polling before the context is cleared. Unregistering the receiver is left to
		// stopSampling, and startSampling cannot run after this because it registers through the
		// context.
		audioRouteHandler.removeCallbacks(audioRouteSamplingTask);
		super.reset();
		context = null;
	}
}
