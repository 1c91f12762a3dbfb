/*
 * Once started, polls the voice-call stream volume and its maximum every 3000 ms. Both values are
 * stored in an inherited InCallVolumeState, and update() is called only when either differs from
 * the stored value. stopSampling cancels the pending poll.
 */
package com.ralnonex.lib.Samplers;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;

import com.ralnonex.lib.Samplers.States.InCallVolumeState;
import com.ralnonex.lib.utils.Log;

import java.util.Dictionary;

@Sampler.ProfileAnnotation(Sampler.Profile.IN_CALL)
public class InCallVolumeSampler extends Sampler {

	
	private static final String TAG			= InCallVolumeSampler.class.getSimpleName();

	private long                SAMPLING_INTERVAL_MILLI = 3000;
	
	private Handler handler         = new Handler();
	private AudioManager audio;
	
	
	Runnable checkVolumeTask = new Runnable() {
		
		@Override
		public void run() {
			boolean toUpdate=false;
			int currentVolume = audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
			int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);

			// The task posts itself again even when there is no state, so polling continues until
			// stopSampling removes it. Example: with 4 of 7 stored and 5 of 7 read, volume becomes
			// 5 and update() runs once; later polls reading 5 of 7 change nothing.
			if(currentState!=null){
				
				if(((InCallVolumeState) currentState).volume!=currentVolume){
					((InCallVolumeState) currentState).volume=currentVolume;
					toUpdate=true;
				}
				if(((InCallVolumeState) currentState).maxvolume!=maxVolume){
					((InCallVolumeState) currentState).maxvolume=maxVolume;
					toUpdate=true;
				}
				
				if(toUpdate) {
					Log.d(TAG, "Volume changed: "+currentVolume+" / "+maxVolume);
					update();
				}
			}

			// check again in SAMPLING_INTERVAL_MILLI milliseconds
			handler.postDelayed(checkVolumeTask, SAMPLING_INTERVAL_MILLI);
		}
	};

	public InCallVolumeSampler(Dictionary<String, Object> properties, Context context) {
		super(properties, context);
		
		audio=(AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		currentState= new InCallVolumeState();
	}

	@Override
	public void startSampling() {
		handler.post(checkVolumeTask);
	}

	@Override
	public void stopSampling() {
		handler.removeCallbacks(checkVolumeTask);
	}

}
