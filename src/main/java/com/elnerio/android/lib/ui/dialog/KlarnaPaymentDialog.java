/*
 * Builds a scrollable payment form in code and shows or hides parts of it according to the
 * selected country. createContentView creates every view and keeps the ones later code changes in
 * package-visible fields; prefill must run after it, because it writes into those fields, resets
 * the stored birth date and fixes the country to Germany. The update methods add or remove the
 * gender buttons, house-number fields, consent row and personal-number behaviour;
 * CountryPickListener calls them in the same way. The listener classes read and write this
 * dialog's fields directly, and validateFields walks the views that are currently attached to the
 * form.
 */
package com.elnerio.android.lib.ui.dialog;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.R;
import com.elnerio.android.lib.model.Country;
import com.elnerio.android.lib.model.CustomerData;
import com.elnerio.android.lib.support.ActivityProvider;
import com.elnerio.android.lib.support.DensityUtils;
import com.elnerio.android.lib.support.ImageLoader2;
import com.elnerio.android.lib.support.ResourceHelper;
import com.elnerio.android.lib.support.StringUtils;
import com.elnerio.android.lib.ui.widget.DividerView;
import com.elnerio.android.lib.ui.widget.StyledButton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public final class KlarnaPaymentDialog extends BaseDialog {
	/**
	 * Shared by prefill, which parses the first eight characters of a personal number, and
	 * DateSetListener, which formats a picked date, so both use the same day-month-year layout.
	 */
	static SimpleDateFormat birthDateFormat = new SimpleDateFormat("ddMMyyyy");

	CustomerData customerData;
	DatePickerDialog datePickerDialog;

    // components
	private ImageView logoView;
	private TextView userInfoLabel;
	EditText countryField;
	RadioGroup genderGroup;
	private TextView genderLabel;
	private RadioButton maleButton;
	private RadioButton femaleButton;
	private LinearLayout houseNumberRow;
	EditText firstNameField;
	EditText lastNameField;
	EditText streetField;
	EditText houseNumberField;
	private EditText houseExtensionField;
	EditText zipField;
	EditText countryCodeField;
	EditText phoneField;
	EditText emailField;
	EditText cityField;
	EditText personalNumberField;
	/**
	 * Start date for the next birth-date picker; month is zero-based as in Calendar, and prefill
	 * and DateSetListener both update these.
	 */
	int day;
	int month;
	int year;
	StyledButton nextButton;
	/**
	 * Set by prefill and by CountryPickListener.
	 */
	Country selectedCountry;
	private TextView payWithIntroLabel;
	private TextView payWithSuffixLabel;
	private LinearLayout consentRow;
	CheckBox consentCheckBox;
	private TextView disclaimerView;
	/**
	 * One listener instance is passed to every date picker this dialog creates.
	 */
	DatePickerDialog.OnDateSetListener dateSetListener = new DateSetListener(this);
	LinearLayout formLayout;
	/**
	 * Kept so that updateHouseNumberFields can add the house fields again with the same equal
	 * weights.
	 */
	private LinearLayout.LayoutParams houseNumberParams;
	private LinearLayout.LayoutParams houseExtensionParams;

    /**
     * Uses the activity from ActivityProvider as the context for every view built here.
     */
    public KlarnaPaymentDialog() {
		super(ActivityProvider.getInstance().getActivity());
	}

	/**
	 * Uses the row's child count as its state, because the number field is always added before the
	 * extension: 0 means empty, 1 means number only, 2 means both.
	 */
	void updateHouseNumberFields(Country country) {
		switch (country) {
		case Netherlands:
			// For the Netherlands an empty row gets both fields and a row with only the number
			// gets the extension, ending with two children.
			if (houseNumberRow.getChildCount() == 0) {
				houseNumberRow.addView(houseNumberField, houseNumberParams);
				houseNumberRow.addView(houseExtensionField, houseExtensionParams);
			} else if (houseNumberRow.getChildCount() == 1) {
				houseNumberRow.addView(houseExtensionField, houseExtensionParams);
			}
			break;

		case Germany:
			if (houseNumberRow.getChildCount() == 0) {
				houseNumberRow.addView(houseNumberField, houseNumberParams);
			} else if (houseNumberRow.getChildCount() == 2) {
				houseNumberRow.removeView(houseExtensionField);
			}
			break;

		default:
			// Other countries get an empty row, so validateFields no longer finds the house fields
			// and their being empty does not block the form.
			houseNumberRow.removeAllViews();
			break;
		}
	}

	final void updateConsentRow(Country country) {
		if (country == Country.Germany) {
			// The count check keeps the views from being added twice; Android throws
			// IllegalStateException when a view that already has a parent is added again.
			if (consentRow.getChildCount() == 0) {
				consentRow.addView(consentCheckBox, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				consentRow.addView(disclaimerView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			}
		} else {
			consentRow.removeAllViews();
		}
	}
	
	final void updateGenderRow(Country country) {
		if (country.requiresGender()) {
			// The buttons are added back only when the group was emptied by the else branch below.
			if (genderGroup.getChildCount() == 0) {
				genderGroup.addView(maleButton, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				genderGroup.addView(femaleButton, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			}
		} else {
			genderGroup.removeAllViews();
		}
	}

	final void updatePersonalNumberField(Country country) {
		if (country.usesPersonalNumber()) {
			personalNumberField.setHint(ResourceHelper.getString(R.string.pno));
			// Personal-number mode shows a numeric keyboard that allows a sign.
			personalNumberField.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED);
			personalNumberField.setOnFocusChangeListener(new IgnoreFocusListener(this));
		} else {
			personalNumberField.setHint(ResourceHelper.getString(R.string.birth_date));
			// TYPE_NULL shows no keyboard, so in birth-date mode text reaches the field only
			// through the click and focus listeners that open the date picker.
			personalNumberField.setInputType(InputType.TYPE_NULL);
			personalNumberField.setOnClickListener(new DateFieldClickListener(this));
			personalNumberField.setOnFocusChangeListener(new DateFieldFocusListener(this));
		}
	}

	// throws with a user-facing message when a visible field is empty or a required choice is missing
	void validateFields() throws Exception {
		// Checks the direct children of formLayout and one level inside each LinearLayout row, in
		// layout order, so the first empty field from the top is the one reported; fields removed
		// from their rows are not checked.
		for (int i = 0; i < formLayout.getChildCount(); i++) {
			View child = formLayout.getChildAt(i);
			if (child instanceof LinearLayout) {
				LinearLayout row = (LinearLayout) child;
				for (int j = 0; j < row.getChildCount(); j++) {
					View rowChild = row.getChildAt(j);
					if (rowChild instanceof EditText) {
						EditText field = (EditText) rowChild;
						// The message is the missing_info string followed directly by the field's
						// hint.
						if (field.length() == 0) {
							throw new Exception(ResourceHelper.getString(R.string.missing_info) + field.getHint());
						}
					}
				}
			} else if (child instanceof EditText) {
				EditText field = (EditText) child;
				if (field.length() == 0) {
					throw new Exception(ResourceHelper.getString(R.string.missing_info) + field.getHint());
				}
			}
		}
		// These checks compare the text shown in countryField, not selectedCountry, so they apply
		// only when the display name is "Germany" or "Netherlands", ignoring case.
		if ((countryField.getText().toString().equalsIgnoreCase("Germany")
				|| countryField.getText().toString().equalsIgnoreCase("Netherlands")) && genderGroup.getCheckedRadioButtonId() == -1) {
			throw new Exception(ResourceHelper.getString(R.string.missing_gender));
		}
		if (countryField.getText().toString().equalsIgnoreCase("Germany") && !consentCheckBox.isChecked()) {
			throw new Exception(ResourceHelper.getString(R.string.klarna_consent));
		}
	}
	
	@Override
	protected final String getDialogName() {
		return "KlarnaDialog";
	}

	/**
	 * Resets the birth date to today and drops any earlier picker so the next one is built from
	 * the new date, then copies prefill values into the fields.
	 */
	public final void prefill() {
		Calendar cal = Calendar.getInstance();
		day = cal.get(Calendar.DAY_OF_MONTH);
		month = cal.get(Calendar.MONTH);
		year = cal.get(Calendar.YEAR);
		datePickerDialog = null;
		customerData = new CustomerData();
		ImageLoader2.loadLogo(getContext(), logoView);
		
        // Only values that are not empty overwrite a field, so a missing key leaves the field's
        // current text in place.
        Map prefillData = CheckoutSession.getInstance().getPrefillData().asMap();
		String firstName = (String) prefillData.get("firstName");
        if (!StringUtils.isEmpty(firstName)) {
        	firstNameField.setText(firstName);
        }
		String lastName = (String) prefillData.get("lastName");
        if (!StringUtils.isEmpty(lastName)) {
        	lastNameField.setText(lastName);
        }
		String street = (String) prefillData.get("billing.street");
        if (!StringUtils.isEmpty(street)) {
        	streetField.setText(street);
        }
		String houseNumber = (String) prefillData.get("billing.house");
        if (!StringUtils.isEmpty(houseNumber)) {
        	houseNumberField.setText(houseNumber);
        }
		String city = (String) prefillData.get("billing.city");
        if (!StringUtils.isEmpty(city)) {
        	cityField.setText(city);
        }
		String zip = (String) prefillData.get("billing.zip");
        if (!StringUtils.isEmpty(zip)) {
        	zipField.setText(zip);
        }
		String email = (String) prefillData.get("email");
        if (!StringUtils.isEmpty(email)) {
        	emailField.setText(email);
        }
		String phone = (String) prefillData.get("phoneNumber");
        if (!StringUtils.isEmpty(phone)) {
        	phoneField.setText(phone);
        }	
        // customerData was replaced with a new object a few lines above, so this reads that new
        // object's personal number.
        String personalNumber = customerData.getPersonalNumber();
        if (!StringUtils.isEmpty(personalNumber)) {
        	personalNumberField.setText(personalNumber);
        	try {
        		// The first eight characters are parsed as ddMMyyyy, so "07051990" gives day 7,
        		// month 4 and year 1990; a value under eight characters makes substring throw, and
        		// only ParseException is caught.
        		String d = personalNumber.substring(0, 8);
        		Date date = birthDateFormat.parse(d);
				Calendar cal1 = Calendar.getInstance();
        		cal1.setTime(date);
    			day = cal1.get(Calendar.DAY_OF_MONTH);
    			month = cal1.get(Calendar.MONTH);
    			year = cal1.get(Calendar.YEAR);
        	} catch (ParseException e) {
        		// ignore exception
        	}
        }
        String gender = (String) prefillData.get("gender");
        if (!StringUtils.isEmpty(gender)) {
        	// ids of the male and female radio buttons
        	if ("Male".equals(gender)) {
        		genderGroup.check(104);
        	} else {
        		genderGroup.check(105);
        	}
        }
        
        // The country is always Germany here, and the calls below mirror the updates
        // CountryPickListener makes.
        Country country = Country.Germany;
        selectedCountry = country;
    	countryField.setText(country.getDisplayName());
		updateGenderRow(country);
		updateConsentRow(country);
		updateHouseNumberFields(country);
        countryCodeField.setText((country.getPhoneCode()));
		updatePersonalNumberField(country);
		// A disabled field gets no clicks, so the country picker cannot be opened from it after
		// prefill.
		countryField.setEnabled(false);
	}

    @Override
    protected final View createContentView() {
		// The root RelativeLayout stacks the header, a divider below it, the scrolling form
		// between the divider and the footer, and the footer at the bottom.
		RelativeLayout v = new RelativeLayout(getContext());
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		v.setLayoutParams(layoutParams);
		v.setGravity(Gravity.CENTER_HORIZONTAL);
		v.setBackgroundColor(0xFFEEEEEE);

        HeaderView header = new HeaderView(getContext());
        // The ids 60 to 63 exist so the RelativeLayout BELOW and ABOVE rules can point at these
        // views.
        header.setId(60);
        v.addView(header, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        int leftRightDividerMargin = DensityUtils.dpToPx(10);
		DividerView divider = new DividerView(getContext(), true);
		divider.setId(61);
		RelativeLayout.LayoutParams dividerLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
		dividerLayoutParams.setMargins(leftRightDividerMargin, 0, leftRightDividerMargin, 0);
		dividerLayoutParams.addRule(RelativeLayout.BELOW, header.getId());
		v.addView(divider, dividerLayoutParams);

		ScrollView formScroll = new ScrollView(getContext());
		formScroll.setId(62);

		// The footer is created here so its id can be used in the scroll view's ABOVE rule, but it
		// is added to the root last.
		FooterView footer = new FooterView(getContext());
		footer.setId(63);

		RelativeLayout.LayoutParams svlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		svlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		svlp.addRule(RelativeLayout.BELOW, divider.getId());
		svlp.addRule(RelativeLayout.ABOVE, footer.getId());
		formScroll.setLayoutParams(svlp);
		formScroll.setBackgroundColor(0xFFEEEEEE);
		formScroll.setScrollbarFadingEnabled(true);
		formScroll.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		v.addView(formScroll);

		int defaultMargin = DensityUtils.dpToPx(5);

        // container holds form and other content
		LinearLayout containerLayout = new LinearLayout(getContext());
		containerLayout.setOrientation(LinearLayout.VERTICAL);
		formScroll.addView(containerLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		       
        LinearLayout.LayoutParams lp;
        
		LinearLayout inner = new LinearLayout(getContext());
		inner.setPadding(leftRightDividerMargin, 0, leftRightDividerMargin, 0);
		inner.setOrientation(LinearLayout.VERTICAL);
		containerLayout.addView(inner, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// formLayout is the container validateFields walks, so the order of children added below
		// is also the order in which missing fields are reported.
		formLayout = inner;
		
		// pay with row
		LinearLayout payWithRow = new LinearLayout(getContext());
		payWithRow.setOrientation(LinearLayout.HORIZONTAL);
		payWithRow.setGravity(Gravity.CENTER_VERTICAL);
		formLayout.addView(payWithRow, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		payWithIntroLabel = new TextView(getContext());
		payWithIntroLabel.setText(ResourceHelper.getString(R.string.pay_with_intro));
		payWithIntroLabel.setTextColor(0xFF221F1F);
		payWithIntroLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		payWithRow.addView(payWithIntroLabel, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		logoView = new ImageView(getContext());
		lp = new LinearLayout.LayoutParams(DensityUtils.dpToPx(60), DensityUtils.dpToPx(14));
		payWithRow.addView(logoView, lp);
		payWithSuffixLabel = new TextView(getContext());
		payWithSuffixLabel.setText(ResourceHelper.getString(R.string.pay_with_suffix));
		payWithSuffixLabel.setTextColor(0xFF221F1F);
		payWithSuffixLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		payWithRow.addView(payWithSuffixLabel, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		// product description label
		TextView invoiceLabel = new TextView(getContext());
		invoiceLabel.setText(ResourceHelper.getString(R.string.klarna_product_description));
		invoiceLabel.setTextColor(0xFF221F1F);
		invoiceLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		invoiceLabel.setTypeface(Typeface.DEFAULT_BOLD);
		formLayout.addView(invoiceLabel, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		// terms and conditions link
		TextView tcView = new TextView(getContext());
		tcView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		String tcLinkStr = ResourceHelper.getString(R.string.terms_conditions_link);
		SpannableString spannableString = new SpannableString(tcLinkStr);
		// The span covers the whole string, and the LinkMovementMethod below is what passes taps
		// on the text to TermsLinkSpan.
		spannableString.setSpan(new TermsLinkSpan(this), 0, tcLinkStr.length(), 0);
		tcView.setText(spannableString);
		tcView.setMovementMethod(LinkMovementMethod.getInstance());
		formLayout.addView(tcView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		// user info section
		userInfoLabel = new TextView(getContext());
		userInfoLabel.setText(ResourceHelper.getString(R.string.user_info));
		userInfoLabel.setTextColor(0xFF221F1F);
		userInfoLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, defaultMargin, 0, defaultMargin);
		formLayout.addView(userInfoLabel, lp);
		countryField = new EditText(getContext());
		countryField.setHint(ResourceHelper.getString(R.string.country));
		countryField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		// No keyboard for the country field; the CountryFieldClickListener set next is how the
		// country is meant to be chosen.
		countryField.setInputType(InputType.TYPE_NULL);
		countryField.setOnClickListener(new CountryFieldClickListener(this));
		formLayout.addView(countryField, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		genderGroup = new RadioGroup(getContext());
		genderGroup.setOrientation(LinearLayout.HORIZONTAL);
		genderGroup.setId(103);
		formLayout.addView(genderGroup, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		genderLabel = new TextView(getContext());
		genderLabel.setText(ResourceHelper.getString(R.string.gender));
		genderLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		genderLabel.setTextColor(0xFF221F1F);
		genderLabel.setTypeface(Typeface.DEFAULT_BOLD);
		RadioGroup.LayoutParams rglp = new RadioGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rglp.rightMargin = DensityUtils.dpToPx(5);
		// The group starts with three children: the label and both buttons.
		genderGroup.addView(genderLabel, rglp);
		maleButton = new RadioButton(getContext());
		maleButton.setText(ResourceHelper.getString(R.string.male));
		maleButton.setId(104);
		maleButton.setTextColor(0xFF221F1F);
		maleButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		genderGroup.addView(maleButton, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		femaleButton = new RadioButton(getContext());
		femaleButton.setText(ResourceHelper.getString(R.string.female));
		femaleButton.setId(105);
		femaleButton.setTextColor(0xFF221F1F);
		femaleButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		genderGroup.addView(femaleButton, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		TextView billingInfoLabel = new TextView(getContext());
		billingInfoLabel.setText(ResourceHelper.getString(R.string.billing_info));
		billingInfoLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		billingInfoLabel.setTypeface(Typeface.DEFAULT_BOLD);
		billingInfoLabel.setTextColor(0xFF221F1F);
		lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, defaultMargin, 0, defaultMargin);
		formLayout.addView(billingInfoLabel, lp);
		
		// instruction label
		TextView instructionLabel = new TextView(getContext());
		instructionLabel.setText(ResourceHelper.getString(R.string.klarna_billing_inst));
		instructionLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		instructionLabel.setTextColor(0xFF221F1F);
		formLayout.addView(instructionLabel, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		LinearLayout horizontalLayout1 = new LinearLayout(getContext());		
		horizontalLayout1.setOrientation(LinearLayout.HORIZONTAL);
		formLayout.addView(horizontalLayout1, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		firstNameField = new EditText(getContext());
		firstNameField.setHint(ResourceHelper.getString(R.string.first_name));
		firstNameField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		firstNameField.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
		// Focus moves down from first name to id 100, which is lastNameField.
		firstNameField.setNextFocusDownId(100);
		lp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
		horizontalLayout1.addView(firstNameField, lp);
		lastNameField = new EditText(getContext());
		lastNameField.setHint(ResourceHelper.getString(R.string.last_name));
		lastNameField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		lastNameField.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
		lastNameField.setId(100);
		lp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
		horizontalLayout1.addView(lastNameField, lp);

		streetField = new EditText(getContext());
		streetField.setHint(ResourceHelper.getString(R.string.street));
		streetField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		streetField.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
		formLayout.addView(streetField, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		houseNumberRow = new LinearLayout(getContext());
		houseNumberRow.setOrientation(LinearLayout.HORIZONTAL);
		formLayout.addView(houseNumberRow, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// The house number and extension fields are not added here; updateHouseNumberFields puts
		// them into houseNumberRow for the chosen country.
		houseNumberField = new EditText(getContext());
		houseNumberField.setHint(ResourceHelper.getString(R.string.house_number));
		houseNumberField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		houseNumberField.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
		houseNumberParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);

		houseExtensionField = new EditText(getContext());
		houseExtensionField.setHint(ResourceHelper.getString(R.string.house_extension));
		houseExtensionField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		houseExtensionField.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
		houseExtensionParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
		
		// second row
		LinearLayout horizontalLayout2 = new LinearLayout(getContext());
		horizontalLayout2.setOrientation(LinearLayout.HORIZONTAL);
		formLayout.addView(horizontalLayout2, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		cityField = new EditText(getContext());
		cityField.setHint(ResourceHelper.getString(R.string.city));
		cityField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		cityField.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
		// City moves focus to zip (id 102), and zip moves it to phone (id 101).
		cityField.setNextFocusDownId(102);
		lp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
		horizontalLayout2.addView(cityField, lp);
		zipField = new EditText(getContext());
		zipField.setHint(ResourceHelper.getString(R.string.zip_code));
		zipField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		zipField.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
		zipField.setNextFocusDownId(101);
		zipField.setId(102);
		lp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
		horizontalLayout2.addView(zipField, lp);

		TextView phoneLabel = new TextView(getContext());
		phoneLabel.setText(ResourceHelper.getString(R.string.phone));
		phoneLabel.setTextColor(0xFF221F1F);
		phoneLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, defaultMargin, 0, defaultMargin);
		formLayout.addView(phoneLabel, lp);
		
		LinearLayout horizontalLayout3 = new LinearLayout(getContext());
		horizontalLayout3.setOrientation(LinearLayout.HORIZONTAL);
		formLayout.addView(horizontalLayout3, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		countryCodeField = new EditText(getContext());
		countryCodeField.setHint(ResourceHelper.getString(R.string.country));
		countryCodeField.setTextColor(0xFF221F1F);
		countryCodeField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		countryCodeField.setInputType(InputType.TYPE_CLASS_PHONE);
		countryCodeField.setNextFocusDownId(101);
		// Weights 2 and 4 with zero width give the code field one third of the row and the phone
		// field two thirds.
		lp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 2.0f);		
		horizontalLayout3.addView(countryCodeField, lp);
		phoneField = new EditText(getContext());
		phoneField.setHint(ResourceHelper.getString(R.string.phone));
		phoneField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		phoneField.setInputType(InputType.TYPE_CLASS_PHONE);
		phoneField.setId(101);
		lp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 4.0f);
		horizontalLayout3.addView(phoneField, lp);

		emailField = new EditText(getContext());
		emailField.setHint(ResourceHelper.getString(R.string.email));
		emailField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		emailField.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS|InputType.TYPE_CLASS_TEXT);		
		formLayout.addView(emailField, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		personalNumberField = new EditText(getContext());
		personalNumberField.setHint(ResourceHelper.getString(R.string.pno));
		personalNumberField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		// Input is limited to 13 characters; an eight-character birth date fits.
		personalNumberField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(13)});

		formLayout.addView(personalNumberField, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		consentRow = new LinearLayout(getContext());
		consentRow.setOrientation(LinearLayout.HORIZONTAL);
		consentRow.setGravity(Gravity.CENTER_VERTICAL);
		formLayout.addView(consentRow, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// The checkbox and disclaimer are created but not attached; updateConsentRow adds them to
		// consentRow for Germany.
		consentCheckBox = new CheckBox(getContext());
		disclaimerView = new TextView(getContext());
	    SpannableString ss = new SpannableString(ResourceHelper.getString(R.string.klarna_de_disclaimer));
	    ClickableSpan clickableSpan = new DisclaimerLinkSpan(this);
	    // The link covers fixed character offsets, so the disclaimer string must be at least 195
	    // characters long, or setSpan throws.
	    ss.setSpan(clickableSpan, 183, 195, 0);
		disclaimerView.setMovementMethod(LinkMovementMethod.getInstance());
		disclaimerView.setText(ss);
		disclaimerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		disclaimerView.setTextColor(0xFF221F1F);


		nextButton = new StyledButton(getContext());
		nextButton.setText(ResourceHelper.getString(R.string.next_button));
		nextButton.setOnClickListener(new NextButtonClickListener(this));

		RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		buttonLayoutParams.setMargins(0, defaultMargin, 0, defaultMargin);
		formLayout.addView(nextButton, buttonLayoutParams);

		
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		v.addView(footer, lp2);

		return v;
	}
	
	/**
	 * Shows a single-choice list with nothing preselected (-1); CountryPickListener applies the
	 * tapped entry and dismisses the list.
	 */
	public final void showCountryPicker() {
		CharSequence[] countries = Country.getDisplayNames();
		CharSequence[] countryPhoneCodes = Country.getPhoneCodes();
		final AlertDialog countryNamePicker;

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(ResourceHelper.getString(R.string.select_country));
		builder.setSingleChoiceItems(countries, -1, new CountryPickListener(this, countries, countryPhoneCodes));
		countryNamePicker = builder.create();
		countryNamePicker.show();
	}
}
