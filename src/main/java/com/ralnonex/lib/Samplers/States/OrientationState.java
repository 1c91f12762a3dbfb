/*
 * Timestamped State recording a Vertical, Horizontal or Unknown orientation, which stays Unknown
 * until set.
 */
package com.ralnonex.lib.Samplers.States;

public class OrientationState extends State
{
    private static final long serialVersionUID = -3816202095688723522L;

    public enum Orientation
    {
        Vertical,
        Horizontal,
        Unknown
    }

    public Orientation currentOrientation = Orientation.Unknown;

    public OrientationState ()
    {
    }

    /**
     * This constructor is private, so outside code gets a set orientation only through clone or by
     * assigning the public field.
     */
    private OrientationState(Orientation o, long timestamp)
    {
        super (timestamp);
        this.currentOrientation = o;
    }
    
    @Override
    public OrientationState clone(){
        return new OrientationState (this.currentOrientation, System.currentTimeMillis());
    }

}
