package com.elnerio.android.lib.model.enums;

public enum TransactionStatus {
	Pending, Succeed
}
