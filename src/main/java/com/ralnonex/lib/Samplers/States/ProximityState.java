/*
 * Timestamped State holding whether proximity is on; the flag is false until set.
 */
package com.ralnonex.lib.Samplers.States;

public class ProximityState extends State{
    private static final long serialVersionUID = 1L;

    public boolean isProximityOn;
    
    public ProximityState ()
    {
    }

    public ProximityState(boolean proximity, long timestamp)
    {
        super (timestamp);
        this.isProximityOn = proximity;
    }
    
    @Override
    public ProximityState clone(){
        return new ProximityState (this.isProximityOn, System.currentTimeMillis());
    }

    @Override
    public String toString(){
        // For timestamp 500 with proximity on, this prints "[500] proximityOn true".
        return "[" + getTimestamp() + "] proximityOn " + isProximityOn;
    }
}
