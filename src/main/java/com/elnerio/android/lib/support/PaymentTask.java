/*
 * Runs a checkout payment in the background for the chosen fund source and reports the outcome to
 * a BaseDialog. runInBackground may return a web payment holding a redirect. Otherwise it picks
 * one of three payment tasks: saved fund source, unregistered device or registered device. On
 * success the result goes to ActivityProvider and the dialog is dismissed with a code. On error a
 * dialog is built in code and kept in the static errorDialog, which YesClickListener and
 * NoClickListener dismiss.
 */
package com.elnerio.android.lib.support;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.R;
import com.elnerio.android.lib.model.FundSource;
import com.elnerio.android.lib.model.PaymentCard;
import com.elnerio.android.lib.model.PaymentResult;
import com.elnerio.android.lib.model.enums.FundSourceType;
import com.elnerio.android.lib.task.ChargeResult;
import com.elnerio.android.lib.task.RegisteredDevicePayment;
import com.elnerio.android.lib.task.SavedFundSourcePayment;
import com.elnerio.android.lib.task.UnregisteredDevicePayment;
import com.elnerio.android.lib.task.WebPayment;
import com.elnerio.android.lib.ui.dialog.BaseDialog;
import com.elnerio.android.lib.ui.widget.RoundedButtonBackground;
import com.elnerio.android.lib.ui.widget.StyledButton;

public final class PaymentTask extends AsyncTaskBase {

	private String currency;
	private double amount;
	private String reference;
	private String description;
	/**
	 * Package-visible so YesClickListener can compare its id with the session's fund sources.
	 */
	FundSource fundSource;
	/**
	 * Package-visible so YesClickListener can dismiss it with its own code.
	 */
	BaseDialog callback;
	/**
	 * Static so the click listeners can reach it, and each error replaces it, so only the latest
	 * dialog is held.
	 */
	static Dialog errorDialog = null;

	public PaymentTask(Context context, FundSource fundSource, String currency, double amount, String reference,
			String description, BaseDialog callback) {
		super(context);
		this.fundSource = fundSource;
		this.currency = currency;
		this.amount = amount;
		this.reference = reference;
		this.description = description;
		this.callback = callback;
	}

	@Override
	protected final Object runInBackground(Object[] params) throws ApiException {
		PaymentResult pr = new PaymentResult();
		WebPayment webPayment;
		// For this one fund-source type, a non-empty redirect URL returns a WebPayment at once,
		// and onSuccess tells it apart by type. The cast assumes such a source is a PaymentCard,
		// and an empty URL falls through to the choice below.
		if (fundSource.getType().equals(FundSourceType.Qiwi)) {
			webPayment = new WebPayment();
			webPayment.setRedirectUrl(((PaymentCard) fundSource).getRedirectUrl());
			if (!StringUtils.isEmpty(webPayment.getRedirectUrl())) {
				return webPayment;
			}
		}
		// A positive id means a saved source. Otherwise the device counts as unregistered when the
		// current symmetric key file holds no SYMMETRIC_KEY value.
		if (fundSource.getId() > 0) {
			pr = new SavedFundSourcePayment(context, description, amount, reference, fundSource.getId(), currency,
					fundSource.getType()).execute();
		} else if (StringUtils.isEmpty(DeviceSignature.readProperty(context, DeviceSignature.symmetricKeyName,
				"SYMMETRIC_KEY"))) {
			pr = new UnregisteredDevicePayment(context, fundSource.getType()).execute();
		} else {
			pr = new RegisteredDevicePayment(context, fundSource.getType()).execute();
		}
		return pr;
	}

	@Override
	protected final void onError() {
		String errorMessage = error.getMessage();
		// String.valueOf turns a null message into the text "null" for the log call.
		Log.d("EWalletASyncTask", String.valueOf(errorMessage)); //$NON-NLS-1$

		// Builds the layout in code from top to bottom. It holds a header with icon and title, a
		// 2-pixel rule, the error text, a hint to use a different fund source, and a row of two
		// buttons.
		errorDialog = new Dialog(context);
		errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		LinearLayout container = new LinearLayout(context);
		container.setOrientation(LinearLayout.VERTICAL);
		int padding = DensityUtils.dpToPx(10);
		container.setBackgroundColor(0xFFEEEEEE);
		container.setPadding(padding, padding, padding, padding);
		container.setGravity(Gravity.CENTER_HORIZONTAL);
		LayoutParams containerParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		LinearLayout dialogHeaderContainer = new LinearLayout(context);
		dialogHeaderContainer.setOrientation(LinearLayout.HORIZONTAL);
		LayoutParams headerParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		headerParams.bottomMargin = DensityUtils.dpToPx(5);
		container.addView(dialogHeaderContainer, headerParams);

		TextView header = new TextView(context);
		header.setTextColor(0xFF221F1F);
		header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0F);
		header.setText(ResourceHelper.getString(R.string.error));
		LayoutParams headerTextParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		headerTextParams.leftMargin = DensityUtils.dpToPx(10);
		headerTextParams.rightMargin = DensityUtils.dpToPx(10);

		ImageView img = new ImageView(context);
		Bitmap bitmap = ResourceHelper.getBitmap(R.drawable.error_gray);
		img.setImageBitmap(bitmap);
		int width = DensityUtils.dpToPx(30);
		int hieght = DensityUtils.dpToPx(30);
		LayoutParams headerIconParams = new LayoutParams(width, hieght);

		// Right-to-left sessions put the title before the icon and align the header right, while
		// otherwise the icon leads.
		if (CheckoutSession.getInstance().isRightToLeft()) {
			headerParams.gravity = Gravity.RIGHT;
			dialogHeaderContainer.addView(header, headerTextParams);
			dialogHeaderContainer.addView(img, headerIconParams);
		} else {
			headerParams.gravity = Gravity.LEFT;
			dialogHeaderContainer.addView(img, headerIconParams);
			dialogHeaderContainer.addView(header, headerTextParams);
		}

		LinearLayout headerBar = new LinearLayout(context);
		headerBar.setBackgroundColor(0xFF221F1F);
		// The bar height of 2 is in raw pixels and is not converted from dp.
		LayoutParams barParams = new LayoutParams(LayoutParams.FILL_PARENT, 2);
		container.addView(headerBar, barParams);

		TextView errorDescription = new TextView(context);
		errorDescription.setTextColor(0xFF221F1F);
		errorDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0F);
		errorDescription.setText(errorMessage);
		LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		textParams.bottomMargin = DensityUtils.dpToPx(10);
		textParams.topMargin = DensityUtils.dpToPx(5);
		container.addView(errorDescription, textParams);

		TextView statusbardetails = new TextView(context);
		statusbardetails.setTextColor(0xFF221F1F);
		statusbardetails.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
		statusbardetails.setText(ResourceHelper.getString(R.string.use_different_fs));
		LayoutParams statusBarParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		statusBarParams.bottomMargin = DensityUtils.dpToPx(10);
		container.addView(statusbardetails, statusBarParams);

		// adds Change payment method and close button
		LinearLayout buttonsContainer = new LinearLayout(context);
		LayoutParams buttonsParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		buttonsContainer.setOrientation(LinearLayout.HORIZONTAL);
		buttonsContainer.setGravity(Gravity.CENTER_HORIZONTAL);
		container.addView(buttonsContainer, buttonsParams);

		StyledButton changePaymentMethod = new StyledButton(context);
		LayoutParams changePaymentMethodParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, 1);
		changePaymentMethodParams.leftMargin = padding;
		// The button labelled yes leads to another fund-source choice through YesClickListener,
		// while the no button only closes the dialog.
		changePaymentMethod.setText(ResourceHelper.getString(R.string.yes));
		changePaymentMethod.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
		changePaymentMethod.setTextColor(Color.WHITE);
		changePaymentMethod.setTypeface(Typeface.DEFAULT_BOLD);
		changePaymentMethod.setGravity(Gravity.CENTER);
		changePaymentMethod.setOnClickListener(new YesClickListener(this));

		Button close = new Button(context);
		LayoutParams closeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
		close.setText(ResourceHelper.getString(R.string.no));
		close.setBackgroundDrawable(new RoundedButtonBackground());
		close.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
		close.setTextColor(Color.WHITE);
		close.setTypeface(Typeface.DEFAULT_BOLD);
		close.setGravity(Gravity.CENTER);
		close.setOnClickListener(new NoClickListener(this));

		// The close button is added first, so it sits before the yes button whatever the text
		// direction.
		buttonsContainer.addView(close, closeParams);
		buttonsContainer.addView(changePaymentMethod, changePaymentMethodParams);

		errorDialog.addContentView(container, containerParams);
		errorDialog.show();
	}

	@Override
	protected final void onSuccess(Object result) {
		// The cast runs before the type check, so every result, WebPayment included, must be a
		// PaymentResult. A WebPayment gives code 13, and anything else is taken as a ChargeResult
		// and gives 14.
		PaymentResult pr = (PaymentResult) result;
		if (result instanceof WebPayment) {
			ActivityProvider.getInstance().setWebPayment((WebPayment) pr);
			callback.dismissWithCode(13);
		} else {
			ActivityProvider.getInstance().setChargeResult((ChargeResult) pr);
			callback.dismissWithCode(14);
		}
	}
}
