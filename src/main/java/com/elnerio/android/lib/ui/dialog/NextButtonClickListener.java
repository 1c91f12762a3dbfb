package com.elnerio.android.lib.ui.dialog;

import android.view.View;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.model.CustomerData;
import com.elnerio.android.lib.model.FundStatus;
import com.elnerio.android.lib.support.ActivityProvider;

/**
 * Submits the invoice form: once validateFields passes (every field shown filled, a gender where
 * the country asks for one and the consent given), the details go to the session and the customer
 * becomes the selected source.
 */
final class NextButtonClickListener implements View.OnClickListener {

	private final KlarnaPaymentDialog owner;

	NextButtonClickListener(KlarnaPaymentDialog dialog) {
		owner = dialog;
	}

	@Override
	public final void onClick(View view) {
		try {
			owner.validateFields();
		} catch (Exception e) {
			ActivityProvider.getInstance().showMessage(e.getMessage());
			return;
		}
		CheckoutSession.UserInfo info = CheckoutSession.getInstance().getUserInfo();
		info.setValue("firstName", owner.firstNameField.getText().toString());
		info.setValue("lastName", owner.lastNameField.getText().toString());
		info.setValue("billing.street", owner.streetField.getText().toString());
		info.setValue("billing.house", owner.houseNumberField.getText().toString());
		info.setValue("billing.zip", owner.zipField.getText().toString());
		info.setValue("billing.city", owner.cityField.getText().toString());
		info.setValue("phoneNumber", owner.phoneField.getText().toString());
		info.setValue("email", owner.emailField.getText().toString());
		info.setValue("personalNumber", owner.personalNumberField.getText().toString());
		info.setValue("gender", owner.genderGroup.getCheckedRadioButtonId() == 104 ? "m" : "f");
		owner.customerData.setStatus(FundStatus.PENDING);
		CheckoutSession.getInstance().put("SELECTED_FUND_SOURCE", owner.customerData);
		owner.dismissWithCode(1);
	}
}
