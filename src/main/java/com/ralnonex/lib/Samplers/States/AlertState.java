/*
 * A State snapshot holding one double reading, continuousTri. Each copy is stamped with the
 * current time rather than the source's timestamp.
 */
package com.ralnonex.lib.Samplers.States;

public class AlertState extends State
{
    private static final long serialVersionUID = -7600211971425074274L;
    public double continuousTri = 0.0;

    public AlertState ()
    {
    }

    public AlertState(double tri, long timestamp)
    {
        super (timestamp);
        continuousTri = tri;
    }

    @Override
    public State clone()
    {
        return new AlertState (continuousTri, System.currentTimeMillis());
    }
}
