/*
 * Timestamped State holding a suggestion id (-10 until set), whether it was launched (true by
 * default) and whether it is pre-call.
 */
package com.ralnonex.lib.Samplers.States;

public class SuggestionState extends State  {
    private static final long serialVersionUID = -5224104928249069583L;

    public int currentSuggestion = -10;
    public boolean launched = true;
    public boolean isPrecall = false;

    public SuggestionState ()
    {
    }

    public SuggestionState(int suggestionId, boolean launched, boolean isPrecall, long timestamp)
    {
        super (timestamp);
        this.launched = launched;
        this.isPrecall = isPrecall;
        this.currentSuggestion = suggestionId;
    }
    
    @Override
    public State clone(){
        // The copy keeps all three fields but takes the current time as its timestamp.
        return new SuggestionState (this.currentSuggestion, this.launched, this.isPrecall, System.currentTimeMillis());
    }

    @Override
    public String toString(){
        // For example, this gives "[100]suggestion: 4, launched: true, isPrecall: false", with no
        // space after the bracketed timestamp.
        String s = "["+getTimestamp()+"]";
        String sg = "suggestion: "+this.currentSuggestion+", ";
        String l = "launched: "+this.launched+", ";
        String p = "isPrecall: "+this.isPrecall;
        return s+sg+l+p;
    }    
}
