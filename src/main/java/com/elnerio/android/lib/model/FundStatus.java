package com.elnerio.android.lib.model;

/** APPROVED: saved at the server; PENDING: entered in this checkout, not yet paid with. */
public enum FundStatus {
	APPROVED, PENDING
}
