/*
 * Presents a scrollable form for a payment card's number, expiry, CVV, email and holder name, plus
 * an owner ID and zip code depending on session settings, and turns valid input into a pending
 * card stored as the session's selected fund source. createContentView builds every view and
 * stores the field references. populateFields must run after it, because it attaches listeners,
 * prefills values and removes rows through those references. Clicks reach onClick by view ID: 21
 * opens CVV help, 22 validates and saves, and 23 launches the card scanner, whose result callback
 * writes back into the card number field.
 */
package com.elnerio.android.lib.ui.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixrerex.netswipe.sdk.core.INetswipeScannerCallback;
import com.ixrerex.netswipe.sdk.core.NetswipeCardInformation;
import com.ixrerex.netswipe.sdk.core.NetswipeScanSDK;
import com.ixrerex.netswipe.sdk.enums.CreditCardType;
import com.elnerio.android.lib.CheckoutActivity;
import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.R;
import com.elnerio.android.lib.ui.widget.ButtonBackgroundDrawable;
import com.elnerio.android.lib.ui.widget.DividerView;
import com.elnerio.android.lib.ui.widget.StyledButton;
import com.elnerio.android.lib.view.animation.CardFlipAnimation;
import com.elnerio.android.lib.model.CardType;
import com.elnerio.android.lib.model.CreditCard2;
import com.elnerio.android.lib.model.FundSource;
import com.elnerio.android.lib.model.FundStatus;
import com.elnerio.android.lib.model.UserDetails;
import com.elnerio.android.lib.support.ActivityProvider;
import com.elnerio.android.lib.support.Analytics;
import com.elnerio.android.lib.support.CardValidator;
import com.elnerio.android.lib.support.DensityUtils;
import com.elnerio.android.lib.support.EmailValidator;
import com.elnerio.android.lib.support.ResourceHelper;
import com.elnerio.android.lib.support.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Dialog to query user for credit card details
 *
 */
public class AddCreditCardDialog extends BaseDialog implements View.OnClickListener,
		INetswipeScannerCallback {

	/**
	 * These are assigned only in createContentView and stay null until it runs, so populateFields
	 * and onClick depend on it having run first.
	 */
	EditText zipField, ownerIdField, emailField, cardNumberField, cvvField,
			expMonthField, expYearField;

	/**
	 * Its view ID 22 routes its clicks to the validate-and-save branch of onClick.
	 */
	StyledButton nextButton;
	private ImageButton cvvHelpButton;

	/**
	 * Each watcher is created once per dialog and attached in populateFields after prefilling.
	 */
	private TextWatcher cardNumberWatcher = new CardNumberWatcher(this);
	private TextWatcher cvvWatcher = new CardCodeWatcher(this);

	/**
	 * When true, populateFields prefills the form from the session's selected fund source and then
	 * replaces that attribute.
	 */
	private boolean editing;

	/**
	 * Set in onClick only after month and year pass their presence and range checks; the save
	 * branch reads it, which is safe because saving needs those checks to pass.
	 */
	private Calendar expiryDate;

	/**
	 * One card object per dialog: detectCardType sets its type, and the save branch fills the rest
	 * and publishes it to the session.
	 */
	private CreditCard2 creditCard;

	/**
	 * Holds a full four-digit year when set from a Calendar in populateFields, but the raw
	 * two-digit entry once onClick parses the field.
	 */
	private int expYear;

	/**
	 * Zero-based like Calendar.MONTH, so January is 0 and December is 11.
	 */
	private int expMonth;

	private ScrollView scrollView;
	private LinearLayout formLayout;

	InputMethodManager inputMethodManager;

	private RelativeLayout.LayoutParams nextButtonParams;

	private ImageView cardIconView;

	/**
	 * Together with showingCardBack, this records which side of the icon is shown, so
	 * flipCardImage runs only when the side changes.
	 */
	private boolean showingCardFront;

	private boolean showingCardBack;

	private EditText cardHolderField;

	/**
	 * Read once from the session configuration; populateFields calls equals on it, so a null
	 * processor would throw there. Only the value "SHVA" keeps the owner ID row and its length
	 * check.
	 */
	private String processor;

	private LinearLayout expiryLayout;

	/* BEGIN SCANNER SDK */

	private ImageButton scanButton;
	/**
	 * A new scanner is created on each scan-button click.
	 */
	private NetswipeScanSDK scanner;
	/**
	 * These fields are static, so they keep the values last set by any instance. They are assigned
	 * only when IXREREX is enabled.
	 */
	private static String ixrerexApiToken;
	private static String ixrerexApiSecret;

	/* END SCANNER SDK*/

	public AddCreditCardDialog(boolean editing) {
		// The dialog is bound to whichever activity ActivityProvider currently holds.
		super(ActivityProvider.getInstance().getActivity());
		this.editing = editing;

		// initialize
		expiryDate = null;
		creditCard = new CreditCard2();

		inputMethodManager = (InputMethodManager) getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		// Read once here, so a later configuration change does not alter the rows this dialog
		// shows.
		processor = CheckoutSession.getInstance().getConfiguration()
				.getProcessor();

		/* BEGIN SCANNER SDK */

        if (CheckoutSession.getInstance().isEnabled("IXREREX")) {

		    String ixrerexTokenPropValue = CheckoutSession.getInstance().getProperty(
				    "IXREREX_API_TOKEN");
		    // A missing or empty session property makes the fixed default string the value; the
		    // same rule applies to the secret below.
		    if (!StringUtils.isEmpty(ixrerexTokenPropValue)) {
			    ixrerexApiToken = ixrerexTokenPropValue;
		    } else {
			    ixrerexApiToken = "YOUR_IXREREX_API_TOKEN";
		    }

		    String ixrerexSecretPropValue = CheckoutSession.getInstance().getProperty(
				    "IXREREX_API_SECRET");
		    if (!StringUtils.isEmpty(ixrerexSecretPropValue)) {
			    ixrerexApiSecret = ixrerexSecretPropValue;
		    } else {
			    ixrerexApiSecret = "YOUR_IXREREX_API_SECRET";
		    }
	    }

		/* END SCANNER SDK */
	}

	/**
	 * Asks CardValidator for the type and keeps the icon in step with it. A null or Other type
	 * shows the card back, and a known type shows that brand's icon. Each branch flips the icon
	 * only when coming from the other side. For example, with the back already showing, an
	 * unrecognised prefix causes no flip, but a later VISA match flips once to the front. Only
	 * recognised types are written into creditCard, so an unrecognised number leaves any earlier
	 * type in place. The type is returned even when null.
	 */
	CardType detectCardType(final String cardNum) {
		CardType cardType = CardValidator.getCardType(cardNum);
		boolean cardValid = true;
		if (cardType == null || cardType == CardType.Other) {
			cardValid = false;
			cardIconView.setImageBitmap(ResourceHelper
					.getBitmap(R.drawable.card_back));
			if (!showingCardBack) {
				flipCardImage();
				showingCardBack = true;
			}
			showingCardFront = false;
		} else {
			cardIconView.setImageBitmap(ResourceHelper
					.getBitmap(cardType.getIconResource()));
			if (!showingCardFront) {
				flipCardImage();
				showingCardFront = true;
			}
			showingCardBack = false;
			creditCard.setCardType(cardType);
		}

		return cardType;
	}

	private void flipCardImage() {
		// The flip pivots on the icon's centre; before layout, width and height are 0, so the
		// pivot falls at the origin.
		CardFlipAnimation flipAnim = new CardFlipAnimation(
				cardIconView.getWidth() / 2f, cardIconView.getHeight() / 2f);

		flipAnim.setDuration(500);
		// setFillAfter keeps the rotated end state instead of snapping back when the animation
		// ends.
		flipAnim.setFillAfter(true);
		flipAnim.setInterpolator(new DecelerateInterpolator());

		cardIconView.startAnimation(flipAnim);

	}

	@Override
	protected final String getDialogName() {
		return "AddCreditCardDialog";
	}

	/**
	 * Must run after createContentView, because every field it touches is created there.
	 */
	public final void populateFields() {
		Calendar now = Calendar.getInstance();

		// These defaults use the current four-digit year and zero-based month; onClick replaces
		// them before use whenever both expiry fields hold text.
		expYear = now.get(Calendar.YEAR);
		expMonth = now.get(Calendar.MONTH);
		nextButton.setOnClickListener(this);

        // The scan listener is attached only when the scanner is enabled, matching
        // createContentView, which adds the scan button to the layout only in that case.
        if (CheckoutSession.getInstance().isEnabled("IXREREX")) {
		    scanButton.setOnClickListener(this);
        }

		// Starts on the back side because createContentView sets the icon to the card-back image.
		showingCardFront = false;
		showingCardBack = true;

		// prefill from saved user details if they exist
		UserDetails userDetails = CheckoutSession.getInstance().getUserDetails();
		// Details are read from a generic map and cast to String, so a non-String value stored
		// under these keys would throw here.
		if (userDetails != null) {
			String userEmail = (String) userDetails.getDetails().get(
					"email");
			if (!StringUtils.isEmpty(userEmail)) {
				emailField.setText(userEmail);
			}

			String idNumber = (String)userDetails.getDetails().get(
					"userIdNumber");
			if (!StringUtils.isEmpty(idNumber)) {
				ownerIdField.setText(idNumber);
			}
		}

		// Removing the row leaves the field object alive with empty text, which the SHVA-only
		// check in onClick never examines.
		if (!processor.equals("SHVA")) {
			formLayout.removeView(ownerIdField);
		}

		// The zip row stays only when ZIP_CODE_REQUIRED is enabled; it is prefilled from the
		// addressZip detail when that key exists.
		if (CheckoutSession.getInstance()
				.isEnabled("ZIP_CODE_REQUIRED")) {
			if (userDetails != null && userDetails.getDetails() != null
					&& userDetails.getDetails().containsKey(
					"addressZip")) {
				zipField.setText((CharSequence) userDetails
						.getDetails().get("addressZip"));
			}
		} else {
			formLayout.removeView(zipField);
		}

		// Prefill happens only when the selected source is a CreditCard2; any other source type
		// leaves the form empty.
		if (editing) {
			FundSource selectedFund = (FundSource) CheckoutSession
					.getInstance().getAttribute(
							"SELECTED_FUND_SOURCE");
			if (selectedFund != null
					&& selectedFund instanceof CreditCard2) {
				CreditCard2 sourceCard = (CreditCard2) selectedFund;
				String cardNum = sourceCard.getCardNumber();
				cardNumberField.setText(cardNum);
				// detect the card type of the saved number
				detectCardType(cardNum);

				Date expDate = sourceCard.getExpirationDate();
				expiryDate = Calendar.getInstance();
				expiryDate.setTime(expDate);
				// The saved date is shown as a 1-based month and a two-digit year: Calendar month
				// 2 with year 2027 is displayed as "3" and "27".
				expYear = expiryDate.get(Calendar.YEAR);
				expMonth = expiryDate.get(Calendar.MONTH);
				expMonthField.setText(String.valueOf(expMonth+1));
				expYearField.setText(String.valueOf(expYear-2000));

				String owner = sourceCard.getOwnerId();

				String zip = sourceCard.getZipCode();

				String email = sourceCard.getEmail();
				String cardHolderName = sourceCard.getCardHolderName();

				cardHolderField.setText(cardHolderName);

				// The owner ID is restored only for the SHVA processor, whose row is the only one
				// kept in the layout.
				boolean hasOwnerId = "SHVA".equals(processor)
                        && !StringUtils.isEmpty(owner);
				if (hasOwnerId) {
					ownerIdField.setText(owner);
				}
				if (!StringUtils.isEmpty(email)) {
					emailField.setText(email);
				}
				if (CheckoutSession
						.getInstance().isEnabled("ZIP_CODE_REQUIRED")) {
					zipField.setText(zip);
				}
				cvvField.setText(sourceCard.getCvv());

				// enable the next button
				nextButton.setEnabled(true);
			}

			// Runs whenever editing is true, even when nothing was prefilled. It resets the
			// selection to the first saved source, or clears it when there are none. Saving later
			// replaces it with the new card.
			List<FundSource> sources = CheckoutSession
					.getInstance().getFundSources();
			if (sources != null && !sources.isEmpty()) {
				CheckoutSession
						.getInstance().setAttribute(
								"SELECTED_FUND_SOURCE",
								sources.get(0));
			} else {
				// no existing credit cards, remove selected source
				CheckoutSession
						.getInstance().removeAttribute(
								"SELECTED_FUND_SOURCE");
			}
		}
		// setup listeners for field editing

		cardNumberField.addTextChangedListener(cardNumberWatcher);
		// The watchers are attached only after all prefill setText calls, so the prefilled values
		// above do not trigger them.
		expMonthField.addTextChangedListener(new ExpiryFormatWatcher(this));
		expYearField.addTextChangedListener(new ExpiryMonthWatcher(this));
		cvvField.addTextChangedListener(cvvWatcher);
		ownerIdField.addTextChangedListener(new ZipCodeWatcher(this));

		cvvHelpButton.setOnClickListener(this);

		// Focus starts in the card number field, even when editing.
		cardNumberField.requestFocus();
	}

	@Override
	protected final View createContentView() {

		RelativeLayout.LayoutParams params;

		RelativeLayout view = new RelativeLayout(getContext());
		view.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		((LinearLayout.LayoutParams) view.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;
		view.setGravity(Gravity.CENTER_HORIZONTAL);
		view.setBackgroundColor(-1118482);

		// header
        HeaderView header = new HeaderView(getContext());
		header.setId(60);
		view.addView(header,
				new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT));

		final int margin = DensityUtils.dpToPx(10);

		// separator
        DividerView headerLineView = new DividerView(getContext(), true);
		headerLineView.setId(61);
		RelativeLayout.LayoutParams headerLineParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 1);
		headerLineParams.setMargins(margin, 0, margin, 0);
		headerLineParams.addRule(RelativeLayout.BELOW, header.getId());
		view.addView(headerLineView, headerLineParams);

		// next button, create it here because it should be on the bottom, but
		// add it later below the other content
		nextButton = new StyledButton(getContext());
		nextButton.setId(22);

		scrollView = new ScrollView(getContext());
		scrollView.setVerticalScrollBarEnabled(true);
		scrollView.setScrollBarStyle(ScrollView.SCROLLBARS_INSIDE_OVERLAY);
		LinearLayout.LayoutParams scrollLinearParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams scrollParams = new RelativeLayout.LayoutParams(
				scrollLinearParams);
		scrollParams.addRule(RelativeLayout.BELOW, headerLineView.getId());
		scrollParams.addRule(RelativeLayout.ABOVE, nextButton.getId());
		view.addView(scrollView, scrollParams);

		formLayout = new LinearLayout(getContext());
		formLayout.setOrientation(LinearLayout.VERTICAL);
		formLayout.setPadding(margin, 0, margin, 0);
		scrollView.addView(formLayout, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);

		// scan card header
		LinearLayout scanCardLayout = new LinearLayout(getContext());
		scanCardLayout.setOrientation(LinearLayout.HORIZONTAL);
		scanCardLayout.setGravity(Gravity.CENTER_VERTICAL);

		// With the scanner disabled, the header row gets vertical padding and holds only the
		// prompt text. With it enabled, the camera button sits after or before the text, depending
		// on right-to-left mode.
		boolean ixrerexEnabled = CheckoutSession.getInstance().isEnabled("IXREREX");
        if (!ixrerexEnabled) {
            scanCardLayout.setPadding(0, margin, 0, margin);
        }

		formLayout.addView(scanCardLayout, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		scanButton = new ImageButton(getContext());
		scanButton.setImageBitmap(ResourceHelper.getBitmap(R.drawable.camera));
		scanButton.setBackgroundColor(Color.TRANSPARENT);

		scanButton.setId(23);

		LinearLayout.LayoutParams scanButtonLayoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		TextView textView = new TextView(getContext());
		// A weight of 1 lets the prompt text take the width the camera button leaves.
		LinearLayout.LayoutParams headerLayoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1f);

		textView.setMaxWidth(DensityUtils.dpToPx(350));
		textView.setText(ResourceHelper
				.getString(R.string.please_enter_card_details));
		

		
		textView.setTextColor(-14541025);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);

        if (ixrerexEnabled) {
		    if (!CheckoutSession.getInstance().isRightToLeft()) {
			    textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			    scanCardLayout.addView(textView, headerLayoutParams);
			    scanCardLayout.addView(scanButton, scanButtonLayoutParams);
		    } else {
			    textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			    scanCardLayout.addView(scanButton, scanButtonLayoutParams);
			    scanCardLayout.addView(textView, headerLayoutParams);
		    }
        } else {
            scanCardLayout.addView(textView, headerLayoutParams);
        }

		// card number layout, containing the Edit Field and card type logo
		LinearLayout cardNumberTopLayout = new LinearLayout(getContext());
		cardNumberTopLayout.setOrientation(LinearLayout.HORIZONTAL);

		LinearLayout.LayoutParams topLayoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		topLayoutParams.bottomMargin = DensityUtils.dpToPx(5);
		formLayout.addView(cardNumberTopLayout, topLayoutParams);
		// Edit Field
		cardNumberField = new EditText(getContext());

		// A width of 0 with weight 1 lets the number field fill the row beside the fixed-size card
		// icon.
		LinearLayout.LayoutParams cardNumberLayoutParams = new LinearLayout.LayoutParams(
				0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
		cardNumberField.setHint(ResourceHelper.getString(R.string.card_number));
		cardNumberField.setGravity(Gravity.CENTER_VERTICAL);
		// Input is limited to 16 digits, and DigitsKeyListener keeps out non-digits.
		cardNumberField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				16) });
		cardNumberField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
		cardNumberField.setKeyListener(new DigitsKeyListener());
		cardNumberField.setOnEditorActionListener(new FocusNextEditorListener(
				this));
		cardNumberTopLayout.addView(cardNumberField, cardNumberLayoutParams);
		// card type logo

		cardIconView = new ImageView(getContext());

		int width = DensityUtils.dpToPx(45);
		int height = DensityUtils.dpToPx(28);
		LinearLayout.LayoutParams cardTypeLayoutParams = new LinearLayout.LayoutParams(
				width, height);
		cardTypeLayoutParams.leftMargin = DensityUtils.dpToPx(5);
		cardTypeLayoutParams.gravity = Gravity.CENTER_VERTICAL;

		cardIconView
				.setImageBitmap(ResourceHelper.getBitmap(R.drawable.card_back));

		cardNumberTopLayout.addView(cardIconView, cardTypeLayoutParams);

		expiryLayout = new LinearLayout(getContext());
		expiryLayout.setOrientation(LinearLayout.HORIZONTAL);

		LinearLayout.LayoutParams botLayoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		botLayoutParams.bottomMargin = DensityUtils.dpToPx(5);

		formLayout.addView(expiryLayout, botLayoutParams);
		
		// One length-2 filter array is shared by the month and year fields, so each accepts at
		// most two digits.
		InputFilter[] expiryFilter = new InputFilter[] { new InputFilter.LengthFilter(
				2) };

		// exp month
		 expMonthField = new EditText(getContext());
		expMonthField.setHint(ResourceHelper.getString(R.string.exp_month));
		expMonthField.setRawInputType(InputType.TYPE_CLASS_DATETIME
				| InputType.TYPE_DATETIME_VARIATION_DATE);
		expMonthField.setFilters(expiryFilter);
		expMonthField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
		expMonthField.setKeyListener(new DigitsKeyListener());
		expiryLayout.addView(expMonthField, new LinearLayout.LayoutParams(
				DensityUtils.dpToPx(70), ViewGroup.LayoutParams.WRAP_CONTENT));
		
		// exp year
		 expYearField = new EditText(getContext());
		expYearField.setHint(ResourceHelper.getString(R.string.exp_year));
		expYearField.setRawInputType(InputType.TYPE_CLASS_DATETIME
				| InputType.TYPE_DATETIME_VARIATION_DATE);
		expYearField.setFilters(expiryFilter);
		expYearField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
		expYearField.setKeyListener(new DigitsKeyListener());
		expiryLayout.addView(expYearField, new LinearLayout.LayoutParams(
				DensityUtils.dpToPx(70), ViewGroup.LayoutParams.WRAP_CONTENT));
		

		// cvv field
		cvvField = new EditText(getContext());
		LinearLayout.LayoutParams cvvLayoutParams = new LinearLayout.LayoutParams(
				DensityUtils.dpToPx(78), ViewGroup.LayoutParams.WRAP_CONTENT);
		cvvLayoutParams.leftMargin = DensityUtils.dpToPx(1);
		cvvField.setHint(ResourceHelper.getString(R.string.cvv));
		// Up to 4 digits are allowed so that a 4-digit CVV fits; onClick checks the exact length
		// per card type.
		cvvField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
		cvvField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
		cvvField.setSingleLine();
		cvvField.setKeyListener(new DigitsKeyListener());
		expiryLayout.addView(cvvField, cvvLayoutParams);

		// cvv help button
		cvvHelpButton = new ImageButton(getContext());

		int btnWidth = DensityUtils.dpToPx(30);
		int btnHeight = DensityUtils.dpToPx(30);
		LinearLayout.LayoutParams cvvButtonLayoutParams = new LinearLayout.LayoutParams(
				btnWidth, btnHeight);
		cvvButtonLayoutParams.gravity = Gravity.CENTER_VERTICAL;
		cvvButtonLayoutParams.setMargins(DensityUtils.dpToPx(15),
				DensityUtils.dpToPx(3), DensityUtils.dpToPx(15), DensityUtils.dpToPx(7));
		cvvHelpButton
				.setBackgroundDrawable(new ButtonBackgroundDrawable());
		cvvHelpButton.setClickable(true);
		// ID 21 routes this button's clicks to the CVV-help branch of onClick.
		cvvHelpButton.setId(21);
		cvvHelpButton.bringToFront();

		expiryLayout.addView(cvvHelpButton, cvvButtonLayoutParams);

		// email
		emailField = new EditText(getContext());
		emailField.setGravity(Gravity.LEFT);
		emailField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
		emailField.setHint(ResourceHelper.getString(R.string.email));
		emailField.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		emailField
				.setFilters(new InputFilter[] { new InputFilter.LengthFilter(50) });
		LinearLayout.LayoutParams emailLayoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		emailLayoutParams.bottomMargin = DensityUtils.dpToPx(5);
		formLayout.addView(emailField, emailLayoutParams);

		// card holder name
		cardHolderField = new EditText(getContext());
		cardHolderField.setGravity(Gravity.LEFT);
		cardHolderField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
		cardHolderField.setHint(ResourceHelper
				.getString(R.string.card_holder_name_hint));
		cardHolderField.setInputType(InputType.TYPE_CLASS_TEXT);
		cardHolderField
				.setFilters(new InputFilter[] { new InputFilter.LengthFilter(100) });
		LinearLayout.LayoutParams cardHolderParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		cardHolderParams.bottomMargin = DensityUtils.dpToPx(5);
		formLayout.addView(cardHolderField, cardHolderParams);

		// id field
		ownerIdField = new EditText(getContext());
		ownerIdField.setHint(ResourceHelper.getString(R.string.owner_id)
				+ " "
				+ ResourceHelper.getString(R.string.id_req_for_israeli_cc));
		ownerIdField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
		ownerIdField.setInputType(InputType.TYPE_CLASS_NUMBER);
		ownerIdField.setKeyListener(new DigitsKeyListener());
		ownerIdField
				.setFilters(new InputFilter[] { new InputFilter.LengthFilter(9) });
		LinearLayout.LayoutParams idLayoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		idLayoutParams.bottomMargin = DensityUtils.dpToPx(5);
		formLayout.addView(ownerIdField, idLayoutParams);

		// zip code
		zipField = new EditText(getContext());
		zipField.setGravity(Gravity.LEFT);
		zipField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
		zipField.setHint(ResourceHelper.getString(R.string.zip_code));
		zipField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		zipField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				20) });
		// The editor action on the last field goes to SubmitEditorListener; the number field
		// instead uses FocusNextEditorListener.
		zipField.setOnEditorActionListener(new SubmitEditorListener(this));
		LinearLayout.LayoutParams zipLayoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		formLayout.addView(zipField, zipLayoutParams);

		FooterView footer = new FooterView(getContext());
		footer.setId(63);

		nextButtonParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		nextButtonParams.setMargins(margin, DensityUtils
				.dpToPx(5), margin, DensityUtils
				.dpToPx(3));
		
		// Pins the button above the footer, which is itself aligned to the parent's bottom, so the
		// form scrolls between the divider and the button.
		nextButtonParams.addRule(RelativeLayout.ABOVE, footer.getId());

		nextButton.setText(ResourceHelper
				.getString(R.string.next_button));

		view.addView(nextButton, nextButtonParams);

		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		view.addView(footer, params);

		return view;
	}

	// ************************************ Scanner SDK Methods

	@Override
	public void netswipeScannerDidCancel() {
        Log.i("Ixrerex", "User canceled");
	}

	@Override
	public void netswipeScannerDidFinishWithCardInfo(NetswipeCardInformation card) {
        Log.i("Ixrerex", "Scan successful");
		// Setting the text fires cardNumberWatcher, which populateFields attached, just as typing
		// would.
		cardNumberField.setText(card.getCardNumber());
	}

	// ************************************ Scanner SDK Methods

	@Override
	public void onClick(final View v) {

		// The keyboard is hidden before any branch, so the help dialog, error dialog or scanner
		// opens without it.
		if (getCurrentFocus() != null) {
			// hide keyboard
			inputMethodManager.hideSoftInputFromWindow(
					getCurrentFocus().getWindowToken(), 0);
		}

		scrollView.refreshDrawableState();

		switch (v.getId()) {
		case 21:
			// CVV help
			Analytics.trackClick(
					AddCreditCardDialog.class.getSimpleName(),
					"btn_CVV_Help");
			ImageView cvvImage = new ImageView(getContext());
			cvvImage.setImageBitmap(ResourceHelper
					.getBitmap(R.drawable.cvvcards));
			LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(
					DensityUtils.dpToPx(201),
					DensityUtils.dpToPx(146));
			imgParams.topMargin = DensityUtils.dpToPx(10);
			imgParams.gravity = Gravity.CENTER_HORIZONTAL;
			cvvImage.setLayoutParams(imgParams);
			MessageDialog dialog = new MessageDialog(getContext(),
					ResourceHelper
							.getString(R.string.cvv_help_title),
					ResourceHelper.getString(R.string.cvv_help), true,
					cvvImage);
			dialog.setOnDismissListener(new KeyboardHideListener(this));
			dialog.show();
			break;
		case 22:
			// next button
			String errString = null;

			// Card detection runs again on save, so the icon and creditCard's type match the final
			// number even if no watcher ran.
			CardType cardType = detectCardType(cardNumberField.getText()
					.toString());
			if (!CardValidator.isValidNumber(cardNumberField.getText()
					.toString(), cardType)) {
				errString = ResourceHelper.getString(R.string.invalid_credit_card);
			} else {

				// Checks run in a fixed order, and the first failure wins: number, expiry
				// presence, month range, expiry window, CVV, owner ID, email, zip, then holder
				// name.
				if (expMonthField.length() != 0 && expYearField.length() != 0) {
					// The entry is 1-based, so "03" becomes 2; "13" becomes 12 and fails the 0–11
					// range check below.
					expMonth = Integer.parseInt(expMonthField.getText().toString()) - 1;
					expYear = Integer.parseInt(expYearField.getText().toString());
				}

				Calendar now = Calendar.getInstance();
				// Day 1 of the current month is the lower bound. expiryDate is also created on day
				// 1, with a time of day taken no earlier, so a card expiring in the current month
				// passes.
				now.set(Calendar.DATE, 1);
				
				if (expMonthField.length() == 0
						|| expYearField.length() == 0) {
					errString = ResourceHelper
							.getString(R.string.expiration_missing);
				} else if (expMonth > 11 || expMonth < 0) {
					// month should be between 01 and 12
					errString = ResourceHelper
							.getString(R.string.expiration_invalid);
				} else {

						expiryDate = Calendar.getInstance();
						// A two-digit year has 2000 added, so "27" becomes 2027.
						expiryDate.set(expYear + 2000, expMonth, 1);
						Calendar maxExpiryDate = Calendar.getInstance();
						// The upper bound is 15 years from now; a later expiry is rejected as
						// invalid.
						maxExpiryDate.add(Calendar.YEAR, 15);

						if (expiryDate.compareTo(now) == -1
								|| expiryDate.compareTo(maxExpiryDate) == 1) {
							errString = ResourceHelper
									.getString(R.string.expiration_invalid);
						} else {
							if (!CardValidator
									.isValidCvv(cvvField.getText().toString(),
											cardType)) {
								// The message reports 4 digits for American Express and 3 for
								// every other type.
								int length = cardType == CardType.AmericanExpress ? 4
										: 3;
								errString = ResourceHelper
										.getString(R.string.cvv_wrong_prefix)
										+ length
										+ ResourceHelper
												.getString(R.string.cvv_wrong_suffix);
							} else if ("SHVA".equals(processor)
									&& (ownerIdField.length() > 0 && (ownerIdField
											.length() < 7 || ownerIdField
											.length() > 9))) {
								errString = ResourceHelper
										.getString(R.string.id_wrong);
							} else if (emailField.length() == 0
									|| !new EmailValidator().isValid(emailField
											.getText().toString().toLowerCase())) {
								errString = ResourceHelper
										.getString(R.string.email_invalid);
							}  else if (CheckoutSession
									.getInstance()
									.isEnabled("ZIP_CODE_REQUIRED")
									&& zipField.length() == 0) {
								// check zip only if required
								errString = ResourceHelper
										.getString(R.string.zip_missing);
							} else if(cardHolderField.length() == 0) {
								errString = ResourceHelper.getString(R.string.card_holder_error);
							}
						}
				}
			}

			// On any failure an error dialog is shown and this dialog stays open with its input
			// intact.
			if (errString != null) {
				final MessageDialog errDialog = new MessageDialog(
						getContext(),
						ResourceHelper.getString(R.string.error),
						errString, false, null);
				errDialog.show();
			} else {
				// everything is in place, fill the card information and return
				Analytics.trackClick(
						AddCreditCardDialog.class.getSimpleName(),
						"btn_Next");
				
				String cardNum = cardNumberField.getText().toString();
				String cardCvv = cvvField.getText().toString();
				String email = emailField.getText().toString();
				String id = ownerIdField.getText().toString();
				String cardHolderName = cardHolderField.getText().toString();
				// expiryDate is non-null here, because reaching this branch requires the expiry
				// checks that assign it.
				Date expDate = expiryDate.getTime();

				creditCard.setCardNumber(cardNum);
				creditCard.setCvv(cardCvv);
				
				// set owner ID
				if (!StringUtils.isEmpty(id)) {
					creditCard.setOwnerId(id);
				}
				
				// set owner's email
				creditCard.setEmail(email);
				creditCard.setCardHolderName(cardHolderName);

				if(zipField.getText() != null) {
					creditCard.setZipCode(zipField.getText().toString());
				}
				
				creditCard.setExpirationDate(expDate);
				// Taking the last four characters needs at least four; the number has already
				// passed isValidNumber at this point.
				String last4 = cardNum.substring(cardNum.length() - 4,
						cardNum.length());
				creditCard.setLastFourDigits(last4);
				// The card is marked PENDING and update() is called before it becomes the
				// session's selected fund source.
				creditCard.setStatus(FundStatus.PENDING);
				creditCard.update();

				CheckoutSession
						.getInstance().setAttribute(
								"SELECTED_FUND_SOURCE",
								creditCard);
				// Result code 1 signals that a card was saved.
				dismissWithCode(1);
			}
			break;
		case 23:

            // Builds the scanner's list from the configured supported types. MasterCard is
            // included if MasterCard or LeumiMasterCard is supported, VISA if VISA or LeumiVisa
            // is, and UNKNOWN if Other is. The | operator evaluates both sides, with the same
            // result as ||.
            List<CreditCardType> creditCardTypes = new ArrayList<>();
			for (CreditCardType type : CreditCardType.values()) {
				if (CreditCardType.AMERICAN_EXPRESS == type && CheckoutSession.getInstance().getConfiguration().getSupportedCardTypes().contains(CardType.AmericanExpress)) {
					creditCardTypes.add(type);
				} else if (CreditCardType.DINERS_CLUB == type && CheckoutSession.getInstance().getConfiguration().getSupportedCardTypes().contains(CardType.Diners)) {
					creditCardTypes.add(type);
				} else if (CreditCardType.DISCOVER == type && CheckoutSession.getInstance().getConfiguration().getSupportedCardTypes().contains(CardType.Discover)) {
					creditCardTypes.add(type);
				} else if (CreditCardType.MASTER_CARD == type && (CheckoutSession.getInstance().getConfiguration().getSupportedCardTypes().contains(
						CardType.MasterCard) | CheckoutSession.getInstance().getConfiguration()
						.getSupportedCardTypes().contains(CardType.LeumiMasterCard))) {
					creditCardTypes.add(type);
				} else if (CreditCardType.VISA == type && (CheckoutSession.getInstance().getConfiguration().getSupportedCardTypes().contains(
						CardType.VISA) | CheckoutSession.getInstance().getConfiguration()
						.getSupportedCardTypes().contains(CardType.LeumiVisa))) {

					creditCardTypes.add(type);

				} else if (CreditCardType.UNKNOWN == type && CheckoutSession.getInstance().getConfiguration().getSupportedCardTypes().contains(CardType.Other)) {
					creditCardTypes.add(type);
				}
			}

			// The current activity must be a CheckoutActivity, or this cast throws. The token and
			// secret are the static values last set by any constructor.
			scanner = NetswipeScanSDK.createNetswipeScanner((CheckoutActivity) ActivityProvider.getInstance().getActivity(), ixrerexApiToken, ixrerexApiSecret,
					this, creditCardTypes);

			// optional color settings
			if (CheckoutSession.getInstance().getProperty("") != null) {
				scanner.setActionBarTextColor(-14541025);
			} else {
				scanner.setActionBarTextColor(Color.TRANSPARENT);
			}

			scanner.setActionBarIcon(CheckoutSession.getInstance().getConfiguration().getActionBarIcon());
			scanner.setVibrateEffect(true);
			scanner.setTypeface(Typeface.DEFAULT_BOLD);

			// Both manual-entry options of the scanner are turned off.
			scanner.allowManualCardInformationInput(false);
			scanner.allowManualCardDetailInput(false);
			scanner.setDebugLog(true);

			// Any exception thrown on opening sets FORCE_EXIT in the session and makes the
			// activity exit with an error message.
			try {
			    scanner.openNetswipeScanner();
			}
			// catches if activity is not added to AndroidManifest.xml
			catch (Exception e) {
				CheckoutSession.getInstance().setAttribute("FORCE_EXIT", true);
				((CheckoutActivity)ActivityProvider.getInstance().getActivity()).exitWithError("Missing activity declaration. Please add Ixrerex activity to AndroidManifest.xml and try again.");
			}

			break;
		default:
			// Any view ID other than 21, 22 or 23 reaching this listener throws.
			throw new RuntimeException(ResourceHelper
					.getString(R.string.error));
		}
	}

	@Override
	public void platformNotSupported() {
        // Like the cancel callback, this only logs and leaves the form as it was.
        Log.i("Ixrerex", "Platform not supported");
	}
}
