/*
 * Timestamped State holding an in-call volume and its maximum. Both are -1 until the
 * three-argument constructor sets them.
 */
package com.ralnonex.lib.Samplers.States;

public class InCallVolumeState extends State  {
    private static final long serialVersionUID = 4710069200195628441L;

    
    public int volume = -1;
    public int maxvolume = -1;

    public InCallVolumeState ()
    {
    }

    public InCallVolumeState(int volume, int maxvolume, long timestamp)
    {
        super (timestamp);
        this.volume = volume;
        this.maxvolume = maxvolume;
    }
    
    @Override
    public InCallVolumeState clone(){
        return new InCallVolumeState (this.volume, this.maxvolume, System.currentTimeMillis());
    }

    @Override
    public String toString(){
        // For timestamp 1000, volume 3 and maxvolume 7, this prints "[1000] volume 3 / 7".
        return "[" + getTimestamp() + "] volume " + volume + " / " + maxvolume;
    }
}
