package com.elnerio.android.lib.model;

import android.graphics.Bitmap;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.R;
import com.elnerio.android.lib.model.enums.FundSourceType;
import com.elnerio.android.lib.support.ResourceHelper;

import org.json.JSONObject;

/** Payment through the phone bill of a mobile operator. */
public class CarrierBilling extends FundSource {

	private String operator;
	private String phoneNumber;

	public CarrierBilling(String operator) {
		this.operator = operator;
		name = operator;
		phoneNumber = CheckoutSession.getInstance().getString("MOBILE_OPERATOR_PHONE_NUMBER");
	}

	@Override
	public FundSourceType getType() {
		return FundSourceType.CarrierBilling;
	}

	public String getOperator() {
		return operator;
	}

	/** The operator's number that takes the billing SMS. */
	public String getPhoneNumber() {
		return phoneNumber;
	}

	public Bitmap getLogo() {
		Bitmap logo = CheckoutSession.getInstance().getConfiguration().getOperatorLogo();
		return logo != null ? logo : ResourceHelper.getBitmap(R.drawable.zooz_icon);
	}

	@Override
	public void fromJson(JSONObject json) {
		super.fromJson(json);
		phoneNumber = json.optString("phoneNumber", null);
	}
}
