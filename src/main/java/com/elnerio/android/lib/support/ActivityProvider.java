package com.elnerio.android.lib.support;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.elnerio.android.lib.CheckoutActivity;
import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.R;
import com.elnerio.android.lib.model.CreditCard2;
import com.elnerio.android.lib.task.ChargeResult;
import com.elnerio.android.lib.task.DwollaPayment;
import com.elnerio.android.lib.task.WebPayment;
import com.elnerio.android.lib.ui.dialog.AddCreditCardDialog;
import com.elnerio.android.lib.ui.dialog.KlarnaPaymentDialog;
import com.elnerio.android.lib.ui.dialog.DwollaPayDialog;
import com.elnerio.android.lib.ui.dialog.MessageDialog;
import com.elnerio.android.lib.ui.dialog.PatternCheckDialog;
import com.elnerio.android.lib.ui.dialog.PatternCreateDialog;
import com.elnerio.android.lib.ui.dialog.PayDialog;
import com.elnerio.android.lib.ui.dialog.PaymentMethodDialog;
import com.elnerio.android.lib.ui.dialog.QiwiPhoneDialog;
import com.elnerio.android.lib.ui.dialog.QiwiWebDialog;
import com.elnerio.android.lib.ui.dialog.SelectPaymentTypeDialog;
import com.elnerio.android.lib.ui.dialog.ThankYouDialog;
import com.elnerio.android.lib.ui.dialog.ThankYouDialog2;

import java.util.Stack;

/**
 * Holds the checkout activity and shows its screens by code: 1 pay, 2 add a card, 3 create a
 * pattern, 4 paid (thank you, with enhance security), 5 paid with a PIN set (thank you), 6 saved
 * payment methods, 7 the PIN (pattern) check before paying, 9 payment types, 10 invoice (Klarna),
 * 11 Qiwi phone, 13 Qiwi web page, 14 the charge result of a payment. The screens shown are kept on
 * a stack for the back key.
 */
public final class ActivityProvider {

	private static ActivityProvider instance;
	private Activity activity;
	private final Stack<Integer> screenStack = new Stack<Integer>();
	private int currentScreen;
	private String lastError;
	private WebPayment webPayment;
	private ChargeResult chargeResult;

	public static ActivityProvider getInstance() {
		if (instance == null) {
			instance = new ActivityProvider();
		}
		return instance;
	}

	public void init(Activity activity) {
		this.activity = activity;
		screenStack.clear();
		currentScreen = 0;
		lastError = null;
	}

	public Activity getActivity() {
		return activity;
	}

	public Context getContext() {
		return activity;
	}

	public int getCurrentScreen() {
		return currentScreen;
	}

	public Stack<Integer> getScreenStack() {
		return screenStack;
	}

	/**
	 * @param back true when the pay screen was left by the back key, so a card being added is
	 * edited again
	 */
	public void showScreen(int code, Boolean back) {
		if (code == 14) {
			code = CheckoutSession.getInstance().getBoolean("IS_PIN_REQUIRED") ? 5 : 4;
			if (chargeResult instanceof DwollaPayment) {
				new DwollaPayDialog((DwollaPayment) chargeResult).show();
				return;
			}
		}
		currentScreen = code;
		screenStack.push(code);
		switch (code) {
		case 1:
			PayDialog payDialog = new PayDialog();
			payDialog.load();
			payDialog.show();
			break;
		case 2:
			AddCreditCardDialog cardDialog = new AddCreditCardDialog(back.booleanValue()
					&& CheckoutSession.getInstance().get("SELECTED_FUND_SOURCE") instanceof CreditCard2);
			cardDialog.populateFields();
			cardDialog.show();
			break;
		case 3:
			PatternCreateDialog patternDialog = new PatternCreateDialog();
			patternDialog.reset();
			patternDialog.show();
			break;
		case 4:
			new ThankYouDialog().show();
			break;
		case 5:
			new ThankYouDialog2().show();
			break;
		case 6:
			new PaymentMethodDialog().show();
			break;
		case 7:
			new PatternCheckDialog().show();
			break;
		case 9:
			new SelectPaymentTypeDialog().show();
			break;
		case 10:
			KlarnaPaymentDialog klarnaDialog = new KlarnaPaymentDialog();
			klarnaDialog.prefill();
			klarnaDialog.show();
			break;
		case 11:
			new QiwiPhoneDialog().show();
			break;
		case 13:
			new QiwiWebDialog(webPayment).show();
			break;
		default:
			// no screen has this code
			Log.e(CheckoutActivity.TAG, "No screen " + code);
			((CheckoutActivity) activity).exitWithError(ResourceHelper.getString(R.string.error_default_message));
		}
	}

	/** Ends the checkout, paid or not; CheckoutActivity hands the result to its caller. */
	public void reset() {
		screenStack.clear();
		finishCheckout();
	}

	public void finishCheckout() {
		((CheckoutActivity) activity).finishCheckout(lastError);
	}

	void setLastError(String message) {
		lastError = message;
	}

	public void showError(String message) {
		lastError = message;
		new MessageDialog(activity, ResourceHelper.getString(R.string.error), message, false, null).show();
	}

	public void showMessage(String message) {
		new MessageDialog(activity, ResourceHelper.getString(R.string.error), message, true, null).show();
	}

	public void setWebPayment(WebPayment payment) {
		webPayment = payment;
	}

	/** A Dwolla payment becomes the session's payment result only once its page is paid (DwollaWebClient). */
	public void setChargeResult(ChargeResult result) {
		chargeResult = result;
		if (!(result instanceof DwollaPayment)) {
			CheckoutSession.getInstance().setPaymentResult(result);
		}
	}
}
