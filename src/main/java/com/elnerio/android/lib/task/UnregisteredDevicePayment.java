package com.elnerio.android.lib.task;

import android.content.Context;

import com.elnerio.android.lib.model.enums.FundSourceType;

/** Pays with a new source (Qiwi, Dwolla) from a device that holds no key yet. */
public class UnregisteredDevicePayment extends RegisteredDevicePayment {

	public UnregisteredDevicePayment(Context context, FundSourceType type) {
		super(context, type);
		add("udid", token);
	}

	@Override
	protected String getTaskName() {
		return "unregisteredDevicePayment";
	}
}
