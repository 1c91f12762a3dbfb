package com.elnerio.android.lib.model.enums;

public enum FundSourceType {
	CreditCard, PayPal, Klarna, Qiwi, Dwolla, CarrierBilling
}
