/*
 * Wraps Observable so that one update() call marks the state changed and then notifies every
 * registered observer.
 */
package com.ralnonex.lib.ui;

import com.ralnonex.lib.utils.Log;

import java.util.Observable;

public class RalnonexHappyMomentAvatarObservable extends Observable {
	private final String TAG = RalnonexHappyMomentAvatarObservable.class
			.getSimpleName();

	public void update() {
		Log.d(TAG, "update()");
		super.setChanged();
		super.notifyObservers();
	}
}
