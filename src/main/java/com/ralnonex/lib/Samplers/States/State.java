/*
 * Abstract base for every timestamped sample. It carries a millisecond timestamp, is Observable so
 * listeners hear about changes, is Serializable, and orders by timestamp.
 */
package com.ralnonex.lib.Samplers.States;

import java.io.Serializable;
import java.util.Observable;

/*Base class to be extended in order to store a state*/
public abstract class State extends Observable implements Serializable,Comparable<State>{
    private static final long serialVersionUID = 6096702452155929907L;
    protected long timestamp;

    public State(){
    }

    protected State(long timeStamp){
        this.timestamp = timeStamp;
    }
    
    public long getTimestamp(){
        return timestamp;
    }
    
    /**
     * Stamps the current time before notifying. setChanged must come first, because Observable
     * only notifies when marked changed. Null data sends the no-argument notification.
     */
    public void update(Object _data){
        this.timestamp = System.currentTimeMillis();
        setChanged();
        if (_data == null) {
            notifyObservers();
        } else {
            notifyObservers(_data);
        }
    }
    
    public void update(){
        this.update(null);
    }

    public abstract State clone();
    
    @Override
    public int compareTo(State _o) {
        if(timestamp==_o.getTimestamp()){
            return 0;
        } else if(timestamp>_o.getTimestamp()){
            return 1;
        } else{
            return -1;
        }
    }
}
