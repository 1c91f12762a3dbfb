package com.elnerio.android.lib.model;

import com.elnerio.android.lib.model.enums.TransactionStatus;

import org.json.JSONObject;

/** The outcome of a payment: its transaction id, the id shown to the user, and its status. */
public class PaymentResult {

	private String transactionId;
	private String displayId;
	private TransactionStatus status;

	public String getTransactionId() {
		return transactionId;
	}

	public String getDisplayId() {
		return displayId;
	}

	public TransactionStatus getStatus() {
		return status;
	}

	public void setStatus(TransactionStatus status) {
		this.status = status;
	}

	public void fromJson(JSONObject json) {
		transactionId = json.optString("transactionId", null);
		displayId = json.optString("displayId", null);
		status = TransactionStatus.valueOf(json.optString("status", TransactionStatus.Succeed.name()));
	}
}
