/*
 * Timestamped State holding the call state (IDLE by default, OFFHOOK or RINGING) plus an
 * isSearching flag.
 */
package com.ralnonex.lib.Samplers.States;

public class PhoneState extends State {
    private static final long serialVersionUID = -1969979708229440144L;

    public enum PhoneStates{
        IDLE,
        OFFHOOK,
        RINGING,
    }
   
    public PhoneStates currentPhoneState = PhoneStates.IDLE;
    public boolean isSearching = false;

    public PhoneState ()
    {
    }

    public PhoneState(PhoneStates phoneState, boolean isSearching, long timestamp)
    {
        super (timestamp);
        this.currentPhoneState = phoneState;
        this.isSearching = isSearching;
    }
    
    @Override
    public PhoneState clone(){
        // The copy keeps the call state and the flag, but its timestamp is the current time, not
        // the source's.
        return new PhoneState (this.currentPhoneState, this.isSearching, System.currentTimeMillis());
    }
}
