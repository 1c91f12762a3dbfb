/*
 * Timestamped State carrying one integer feedback id, which is -10 until set. The clone copies the
 * id and stamps the copy with the current time.
 */
package com.ralnonex.lib.Samplers.States;

public class FeedbackState extends State  {
    private static final long serialVersionUID = 1014245261056027483L;

    public int currentFeedback = -10;

    public FeedbackState ()
    {
    }

    public FeedbackState(int feedbackId, long timestamp)
    {
        super (timestamp);
        this.currentFeedback = feedbackId;
    }
    
    @Override
    public State clone(){
        return new FeedbackState (this.currentFeedback, System.currentTimeMillis());
    }

}
