/*
 * Click handler for the Next button of QiwiPhoneDialog. It checks the phone field, saves the phone
 * number and email into the session's user info, builds and commits a PaymentCard for that phone,
 * stores it as the selected fund source, and closes the dialog with code 1.
 */
package com.elnerio.android.lib.ui.dialog;

import android.text.Editable;
import android.view.View;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.R;
import com.elnerio.android.lib.model.PaymentCard;
import com.elnerio.android.lib.support.ActivityProvider;
import com.elnerio.android.lib.support.PhoneValidator;
import com.elnerio.android.lib.support.ResourceHelper;

final class PhoneNextListener implements android.view.View.OnClickListener {

	final QiwiPhoneDialog dialog;
	
	PhoneNextListener(QiwiPhoneDialog arg)
		{
		  this.dialog = arg;
		}
		
	@Override
		public final void onClick(View v) {
			
			Editable dp = dialog.phoneField.getText();
			// An empty field shows the instructions again rather than the invalid-number message.
			if (dp.length() == 0)
			{
				ActivityProvider.getInstance().showMessage(ResourceHelper.getString(R.string.qiwi_instructions));
				return;
			}

			PhoneValidator validator = new PhoneValidator();
			if (!validator.isValid(dp.toString()))
			{
				ActivityProvider.getInstance().showMessage(ResourceHelper.getString(R.string.invalid_phone_number));
				return;
			}
			
			// Keeps digits only. For example, "(912)34567" is stored as "91234567".
			String phoneNumber = dp.toString().replaceAll("[^0-9]", "");
			CheckoutSession.getInstance().getUserInfo().setValue("phoneNumber", phoneNumber);
			// The email is saved exactly as typed, even when empty; nothing here validates it.
			CheckoutSession.getInstance().getUserInfo().setValue("email", dialog.emailField.getText().toString());
			
			PaymentCard card = new PaymentCard();
			card.setPhoneNumber(phoneNumber);
			card.commit();
			// QiwiWebViewClient later reads this entry back and casts it to PaymentCard when the
			// payment is captured.
			CheckoutSession.getInstance().putValue("SELECTED_FUND_SOURCE", card);
			dialog.dismissWithCode(1);
		}
	}
