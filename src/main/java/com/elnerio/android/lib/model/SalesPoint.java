package com.elnerio.android.lib.model;

/** A payment type that may be added; its id is the screen that adds it (0: PayPal). */
public class SalesPoint {

	private final long id;
	private final String name;
	private final int iconResId;

	public SalesPoint(long id, String name, int iconResId) {
		this.id = id;
		this.name = name;
		this.iconResId = iconResId;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getIconResId() {
		return iconResId;
	}
}
