package com.ralnonex.lib.Service.UI;

import android.content.Context;

/**
 * The service's notification side. The call's ongoing notification is posted by BackgroundService
 * itself (startForeground), which cancels it while it holds a Notificationer.
 */
public class Notificationer {
	private final Context context;

	public Notificationer(Context context) {
		this.context = context;
	}
}
