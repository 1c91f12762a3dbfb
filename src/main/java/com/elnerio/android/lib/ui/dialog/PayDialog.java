/*
 * Confirmation screen for paying, donating or authorizing with the fund source chosen earlier in
 * the checkout session. createContentView builds the header, the source image and text, the action
 * button and the footer. load must then run to read the amount, currency and transaction id from
 * the session, fill in the source display and attach the click listener. A click either closes the
 * dialog with a result code for a PIN step or starts PaymentTask, FundSourceTask or AuthorizeTask,
 * passing this dialog along.
 */
package com.elnerio.android.lib.ui.dialog;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.R;
import com.elnerio.android.lib.model.BankAccount;
import com.elnerio.android.lib.model.CarrierBilling;
import com.elnerio.android.lib.model.CreditCard;
import com.elnerio.android.lib.model.CustomerData;
import com.elnerio.android.lib.model.DwollaAccount;
import com.elnerio.android.lib.model.FundSource;
import com.elnerio.android.lib.model.FundStatus;
import com.elnerio.android.lib.model.PaymentCard;
import com.elnerio.android.lib.support.ActivityProvider;
import com.elnerio.android.lib.support.Analytics;
import com.elnerio.android.lib.support.DensityUtils;
import com.elnerio.android.lib.support.DeviceSignature;
import com.elnerio.android.lib.support.FundSourceTask;
import com.elnerio.android.lib.support.ImageLoader2;
import com.elnerio.android.lib.support.PaymentTask;
import com.elnerio.android.lib.support.ResourceHelper;
import com.elnerio.android.lib.support.StringUtils;
import com.elnerio.android.lib.ui.widget.DividerView;
import com.elnerio.android.lib.ui.widget.StyledButton;

import java.util.UUID;

public class PayDialog extends BaseDialog implements View.OnClickListener, FundSourceTaskCallback {

	private TextView sourceText;
	private ImageView sourceImage;
	private TextView payLabel;
	private RelativeLayout.LayoutParams buttonParams;
	StyledButton payButton;
	/**
	 * Currency code read from the session in load; both the payment task and the fund-source task
	 * receive it.
	 */
	String currency;
	/**
	 * Session transaction id. load sets it only outside authorize mode, and it is renewed on back
	 * press.
	 */
	private String transactionId;
	/**
	 * Taken from PAY_AMOUNT; it stays 0 in authorize mode because load skips reading it.
	 */
	private double amount;
	/**
	 * Selected source from the session; it stays null when none was stored or the stored value is
	 * not a FundSource.
	 */
	FundSource fundSource;

	static final String TAG = PayDialog.class.getSimpleName();

	public PayDialog() {
		super(ActivityProvider.getInstance().getActivity());
	}

	// closes the dialog after authorization, asking for the PIN when one is required
	static void dismissAfterAuthorize(PayDialog dialog) {
		if (CheckoutSession.getInstance().getBoolean("IS_PIN_REQUIRED")) {
			dialog.dismissWithCode(5);
		} else {
			dialog.dismissWithCode(4);
		}
	}

	@Override
	protected final String getDialogName() {
		return "PayDialog";
	}

	/**
	 * Must follow createContentView, because it writes to payButton, payLabel, sourceImage and
	 * sourceText.
	 */
	public final void load() {
		
		// Every load stores a fresh transaction id, so each opening of the dialog pays under a new
		// id.
		CheckoutSession.getInstance().put("TRX_GUID", UUID.randomUUID().toString());
		currency = CheckoutSession.getInstance().getString("CURRENCY_CODE");
		
		// In authorize mode, amount and transactionId are not read.
		if(!CheckoutSession.getInstance().getBoolean("IS_AUTHORIZE")){
			amount = CheckoutSession.getInstance().getDouble("PAY_AMOUNT");
			
			if (StringUtils.isEmpty(CheckoutSession.getInstance().getString("TRX_GUID"))) {
				CheckoutSession.getInstance().put("TRX_GUID", UUID.randomUUID().toString());
			}
			transactionId = CheckoutSession.getInstance().getString("TRX_GUID");
		}

		Object tempfundSource = CheckoutSession.getInstance().get("SELECTED_FUND_SOURCE");
		// Without a stored FundSource, the button keeps its default label and the source image and
		// text stay empty.
		if (tempfundSource != null && tempfundSource instanceof FundSource) {
			this.fundSource = (FundSource) tempfundSource;
			// An approved source with a PIN required shows the next label, because the click then
			// closes with code 7 for the PIN step instead of paying. The donate wording applies
			// only when that case does not.
			if (fundSource.getStatus() == FundStatus.APPROVED
					&& CheckoutSession.getInstance().getBoolean("IS_PIN_REQUIRED")) {
				payButton.setText(ResourceHelper.getString(R.string.next_button));
			} else if(CheckoutSession.getInstance().getBoolean("DONATE_TEXT")){
				payButton.setText(ResourceHelper.getString(R.string.donate));
				payLabel.setText(ResourceHelper.getString(R.string.donate_with));				
			}

			// The first matching type wins, so if one of these model types extends another, the
			// earlier branch decides how the source is shown.
			if (fundSource instanceof BankAccount) {
				sourceImage.setImageBitmap(ResourceHelper.getBitmap(fundSource.getImageName()));
				sourceText.setText(fundSource.getDisplayName());
			} else if (fundSource instanceof PaymentCard) {
				sourceImage.setImageBitmap(ResourceHelper.getBitmap(fundSource.getImageName()));
				sourceText.setText(((PaymentCard) fundSource).getDescription());
			} else if (fundSource instanceof CreditCard) {
				sourceImage.setImageBitmap(ResourceHelper.getBitmap(fundSource.getImageName()));
				String num = ((CreditCard) fundSource).getLastDigits();
				// Shows a masked number; for example, last digits 1234 give "**** 1234 ".
				sourceText.setText("**** " + num + " ");
			} else if (fundSource instanceof CustomerData) {
				// Customer data gets its image from ImageLoader2 instead of a bundled bitmap.
				ImageLoader2.loadImage(getContext(), sourceImage);
				sourceText.setText(fundSource.getDisplayName());
			} else if (fundSource instanceof CarrierBilling) {
				CarrierBilling temp = (CarrierBilling)fundSource;
				sourceImage.setImageBitmap(temp.getLogo());
				// The operator name comes from the session, wrapped in localized prefix and suffix
				// strings.
				sourceText.setText(ResourceHelper.getString(R.string.carrier_billing_pay_prefix)
						+ CheckoutSession.getInstance().getString("MOBILE_OPERATOR_NAME")
						+ ResourceHelper.getString(R.string.carrier_billing_pay_suffix));
			} else if (fundSource instanceof DwollaAccount) {
				DwollaAccount temp = (DwollaAccount)fundSource;
				sourceImage.setImageBitmap(ResourceHelper.getBitmap(temp.getImageName()));
				sourceText.setText("Dwolla");
			}
		}

		// The listener is attached only here, so the button does nothing until load has run.
		payButton.setOnClickListener(this);
	}
	
	@Override
	protected final View createContentView() {

		RelativeLayout container = new RelativeLayout(getContext());
		LinearLayout.LayoutParams outerLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		outerLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		container.setLayoutParams(outerLayoutParams);
		container.setGravity(Gravity.CENTER_HORIZONTAL);
		container.setBackgroundColor(0xFFEEEEEE);

		HeaderView header = new HeaderView(getContext());
		header.setId(60);
		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		container.addView(header, lParams);

		int padding = DensityUtils.dpToPx(10);

		DividerView innerDivider = new DividerView(getContext(), true);
		innerDivider.setId(61);
		RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
		rlParams.setMargins(padding, 0, padding, 0);
		// The divider is inset 10 dp on both sides and placed under the header through its id 60.
		rlParams.addRule(RelativeLayout.BELOW, header.getId());
		container.addView(innerDivider, rlParams);
		
		LinearLayout content = new LinearLayout(getContext());
		content.setId(62);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setGravity(Gravity.CENTER_VERTICAL);
		rlParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		rlParams.addRule(RelativeLayout.BELOW, innerDivider.getId());
		container.addView(content, rlParams);

		payLabel = new TextView(getContext());
		// Authorize mode changes only the label and button text here; load and onClick read the
		// same flag for their own branches.
		boolean isAuthorize = CheckoutSession.getInstance().getBoolean("IS_AUTHORIZE");
		if(!isAuthorize){
			payLabel.setText(ResourceHelper.getString(R.string.pay_with));
		}else{
			payLabel.setText(ResourceHelper.getString(R.string.payment_type_added));
		}
		payLabel.setTypeface(Typeface.DEFAULT);
		payLabel.setTextColor(0xFF221F1F);
		payLabel.setPadding(padding, DensityUtils.dpToPx(30), padding, 0);
		payLabel.setGravity(Gravity.CENTER_HORIZONTAL);
		rlParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		rlParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		content.addView(payLabel, rlParams);

		sourceImage = new ImageView(getContext());
		int spacing = DensityUtils.dpToPx(1);
		sourceImage.setPadding(spacing, spacing, spacing, spacing);
		// Fixed 197 by 123 dp box for the source image, centred 8 dp below the label.
		lParams = new LinearLayout.LayoutParams(DensityUtils.dpToPx(197), DensityUtils.dpToPx(123));
		lParams.topMargin = DensityUtils.dpToPx(8);
		lParams.gravity = Gravity.CENTER_HORIZONTAL;
		content.addView(sourceImage, lParams);

		// source text
		sourceText = new TextView(getContext());
		sourceText.setTypeface(Typeface.DEFAULT);
		sourceText.setTextColor(0xFF221F1F);
		sourceText.setGravity(Gravity.CENTER_HORIZONTAL);
		int pad5 = DensityUtils.dpToPx(5);
		sourceText.setPadding(padding, pad5, padding, pad5);
		content.addView(sourceText, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		FooterView footer = new FooterView(getContext());
		// The footer's id must be set before the ABOVE rule reads footer.getId(). RelativeLayout
		// resolves the rule at layout time, so adding the button before the footer works.
		footer.setId(63);
		payButton = new StyledButton(getContext());
		buttonParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		buttonParams.setMargins(DensityUtils.dpToPx(10), 0, DensityUtils.dpToPx(10), DensityUtils.dpToPx(5));
		if(!isAuthorize){
			payButton.setText(ResourceHelper.getString(R.string.pay_now));
		}else{
			payButton.setText(ResourceHelper.getString(R.string.authorize));
		}
		buttonParams.addRule(RelativeLayout.ABOVE, footer.getId());
		payButton.setId(11);
		
		container.addView(payButton, buttonParams);

		rlParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		// The footer is pinned to the bottom, with the pay button stacked directly above it.
		rlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		container.addView(footer, rlParams);

		return container;
	}

	@Override
	public void onBackPressed() {
		// A new transaction id is stored before leaving, so a later attempt does not reuse the old
		// one.
		CheckoutSession.getInstance().put("TRX_GUID", UUID.randomUUID().toString());
		transactionId = CheckoutSession.getInstance().getString("TRX_GUID");
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v) {
		// Every click is treated as the pay button, since it is the only view given this listener.
		Analytics.trackClick(getDialogName(), "btn_Pay");
		// Payment cards and Dwolla accounts pay directly through PaymentTask, unless a PIN is
		// required; then the dialog closes with code 7.
		if (fundSource instanceof PaymentCard || fundSource instanceof DwollaAccount) {
			if (CheckoutSession.getInstance().getBoolean("IS_PIN_REQUIRED")) {
				dismissWithCode(7);
			} else {
				new PaymentTask(getContext(), fundSource, currency, amount, transactionId, null, this).execute();
			}
		} else {
			// Other sources look up the stored symmetric key, which AuthorizeTask receives as it is.
			String existingKey = DeviceSignature.readProperty(getContext(), DeviceSignature.symmetricKeyName,
					"SYMMETRIC_KEY");
			// Authorize mode starts AuthorizeTask without the fund-source null check used for
			// payment below.
			if(CheckoutSession.getInstance().getBoolean("IS_AUTHORIZE")){
				new AuthorizeTask(this, getContext(), existingKey).execute();
			}else{
				// With no selected source, a payment click does nothing.
				if (fundSource == null) {
					return;
				}
				if (fundSource.getStatus() == FundStatus.APPROVED
						&& CheckoutSession.getInstance().getBoolean("IS_PIN_REQUIRED")) {
					dismissWithCode(7);
				} else {
					// The sandbox flag and the app key are read from the session at click time,
					// not in load.
					new FundSourceTask(getContext(), fundSource, transactionId, amount, currency,
							CheckoutSession.getInstance().getBoolean("IS_SANDBOX"), this, CheckoutSession.getInstance().getString("APP_KEY")).execute();
				}
			}
		}
	}
}
