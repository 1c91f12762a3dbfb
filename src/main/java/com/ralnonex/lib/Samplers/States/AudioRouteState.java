/*
 * Records which audio route is active and whether a headset microphone is present, as a
 * timestamped State. The route starts as Searching with no headset mic until the three-argument
 * constructor sets them.
 */
package com.ralnonex.lib.Samplers.States;

public class AudioRouteState extends State
{
    private static final long serialVersionUID = 7303025183389649559L;

    public enum AudioRoute
    {
        Headset,
        Bluetooth,
        Speaker,
        Earpiece,
        Searching,
    }

    public AudioRoute CurrentAudioRoute = AudioRoute.Searching;
    public boolean headsetMicrophone = false;

    public AudioRouteState ()
    {
    }

    public AudioRouteState(AudioRoute audioRoute, long timestamp, boolean headsetMicrophone)
    {
        super (timestamp);
        this.CurrentAudioRoute = audioRoute;
        this.headsetMicrophone = headsetMicrophone;
    }

    @Override
    public AudioRouteState clone()
    {
        // The copy keeps the route and the microphone flag but gets the current time, so its
        // timestamp differs from the source's.
        return new AudioRouteState (this.CurrentAudioRoute, System.currentTimeMillis(), this.headsetMicrophone);
    }

    @Override
    public String toString(){
        // Only the timestamp and route are printed. For timestamp 1000 and Speaker, this gives
        // "[1000]: Speaker ".
        String audioRouteStatus = "[" + timestamp + "]: ";
        audioRouteStatus = audioRouteStatus + CurrentAudioRoute.toString() + " " ;
        return audioRouteStatus;
    }
}
