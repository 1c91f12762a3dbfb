package com.ralnonex.lib.Service.Logic;

import com.ralnonex.lib.Service.Statistics.CallLog;

import java.util.Hashtable;

/**
 * Abstract inspector class. implements a single "inspect" method.
 * 
 */
public abstract class Inspector implements Comparable<Inspector> {
	private Hashtable<String, Object> config = null;
	protected CallLog callLog;
	
	/**
	 * Ctor.
	 */
	public Inspector(Hashtable<String, Object> config) {
		this.config = config;
	}
	
	/**
	 * Sets the call log for the inspector.
	 */
	public void setCallLog(CallLog callLog) {
		this.callLog = callLog;
	}
	
	public void unsetCallLog() {
		this.callLog = null;
	}
	
	/**
	 * Inspect current context based on call log. abstract method.
	 */
	public abstract int inspect();
	
	/**
	 * Returns the priority for the inspector - which inspectors will be first.
	 */
	public abstract int getPriority();
	
	/*
	 * Orders inspectors by ascending priority.
	 */
	public int compareTo(Inspector other) {
		// Equal priorities compare as 0, and Collections.sort is stable, so such inspectors keep
		// their list order. A lower number sorts first and is inspected first.
		return this.getPriority() == other.getPriority() ? 0 :
			  (this.getPriority() > other.getPriority() ? 1 : -1);
	}
}
