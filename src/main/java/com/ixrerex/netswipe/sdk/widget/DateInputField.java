/*
 * Splits date entry into separate month and year digit fields with a fixed "/" between them, laid
 * over the inherited text field, whose hint and text are made transparent. updateValue copies the
 * two parts into that hidden field as "MM / YY". The shared focused flag and background are driven
 * by FocusChangeListener and FocusResetRunnable, so the outline looks focused while either part
 * has focus. DeleteKeyListener moves focus from an empty year back to the month.
 */
package com.ixrerex.netswipe.sdk.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class DateInputField extends LabeledEditText {

	/**
	 * True while the month or year field holds focus; FocusResetRunnable reads it to decide
	 * whether to clear the background state.
	 */
	boolean focused = false;

	TextWatcher monthWatcher = new MonthWatcher(this);

	private TextWatcher yearWatcher = new YearWatcher(this);

	private OnFocusChangeListener focusListener = new FocusChangeListener(this);

	StateListDrawable background;

	EditText monthField;

	EditText yearField;

	private EditText separatorField;

	private ColorStateList textColors;

	public DateInputField(Context context, EditText textField, TextView label) {
		super(context, textField, label);

		textColors = textField.getTextColors();

		yearField = new EditText(textField.getContext());
		yearField.setHint("YY");
		// The three child ids are the text field's id plus 2000, 2001 and 2002, so they differ
		// from it and from each other; the RelativeLayout rules below locate children by these
		// ids, so each id must be set before a rule names it.
		yearField.setId(textField.getId() + 2000);
		yearField.setLongClickable(false);
		
		monthField = new EditText(textField.getContext());
		monthField.setHint("MM");
		monthField.setId(textField.getId() + 2002);
		monthField.setLongClickable(false);

		RelativeLayout.LayoutParams yearParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		yearParams.addRule(ALIGN_TOP, textField.getId());
		yearParams.addRule(ALIGN_BOTTOM, textField.getId());
		yearParams.addRule(ALIGN_RIGHT, textField.getId());
		yearField.setLayoutParams(yearParams);
		yearField.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		yearField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		yearField.setTypeface(textField.getTypeface());
		yearField.setKeyListener(DigitsKeyListener
				.getInstance("0123456789"));
		// Year accepts at most two digits; the month filter below allows three.
		yearField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2) });
		yearField.setBackgroundColor(Color.TRANSPARENT);
		yearField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		yearField.addTextChangedListener(yearWatcher);
		yearField.setOnFocusChangeListener(focusListener);
		yearField.setOnKeyListener(new DeleteKeyListener(this));
		
		RelativeLayout.LayoutParams separatorParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		separatorParams.addRule(ALIGN_TOP, textField.getId());
		separatorParams.addRule(ALIGN_BOTTOM, textField.getId());
		// The slash sits immediately left of the year, and the month sits left of the slash, so
		// the row reads month, slash, year against the text field's right edge.
		separatorParams.addRule(LEFT_OF, yearField.getId());

		separatorField = new EditText(textField.getContext());
		separatorField.setText("/");
		// Disabled and unfocusable so the slash cannot be edited or tabbed into; its colour is
		// forced to the enabled-focused text colour so it does not take the disabled look.
		separatorField.setEnabled(false);
		separatorField.setId(textField.getId() + 2001);
		separatorField.setTextColor(textColors.getColorForState(ENABLED_FOCUSED_STATE_SET, Color.TRANSPARENT));
		separatorField.setLayoutParams(separatorParams);
		separatorField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		separatorField.setTypeface(textField.getTypeface());
		separatorField.setGravity(Gravity.CENTER);
		separatorField.setBackgroundColor(Color.TRANSPARENT);
		separatorField.setFocusable(false);
		// Zero horizontal padding keeps the slash tight between the two numbers.
		separatorField.setPadding(0, separatorField.getPaddingTop(), 0,
				separatorField.getPaddingBottom());

		RelativeLayout.LayoutParams monthParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		monthParams.addRule(ALIGN_TOP, textField.getId());
		monthParams.addRule(ALIGN_BOTTOM, textField.getId());
		monthParams.addRule(ALIGN_PARENT_LEFT);
		monthParams.addRule(LEFT_OF, separatorField.getId());
		monthField.setLayoutParams(monthParams);
		monthField.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		monthField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		monthField.setTypeface(textField.getTypeface());
		monthField.setKeyListener(DigitsKeyListener
				.getInstance("0123456789"));
		monthField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(3) });
		monthField.setBackgroundColor(Color.TRANSPARENT);
		monthField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		monthField.addTextChangedListener(monthWatcher);
		monthField.setOnFocusChangeListener(focusListener);

		// Added after the superclass's label and text field, so these draw above them.
		addView(monthField);
		addView(yearField);
		addView(separatorField);
		
		// The text field's background must be a StateListDrawable or this cast throws; it starts
		// in the empty state so the field looks unfocused until a part gains focus.
		background = (StateListDrawable) this.textField.getBackground();
		background.setState(EMPTY_STATE_SET);
		this.textField.setHint("");
		// The text field still holds the combined value from updateValue but shows nothing itself.
		this.textField.setTextColor(Color.TRANSPARENT);
	}

	final void updateValue() {
		// For example, month "04" and year "27" give "04 / 27"; with both empty the result is " /
		// ".
		StringBuffer content = new StringBuffer();
		content.append(monthField.getText().toString());
		content.append(" / ");
		content.append(yearField.getText().toString());
		this.textField.setText(content.toString());
	}

	public void focusInput() {
		monthField.requestFocus();
	}

	public void clearFields() {
		// setText fires each field's text watcher, so clearing also runs the month and year
		// watchers.
		yearField.setText("");
		monthField.setText("");
	}

	@Override
	public void setEnabled(boolean enabled) {
		monthField.setEnabled(enabled);
		yearField.setEnabled(enabled);
		textField.setEnabled(enabled);
		separatorField.setTextColor(textColors.getColorForState(enabled ? ENABLED_FOCUSED_STATE_SET : SELECTED_STATE_SET, Color.TRANSPARENT));
	}

	public void setValid(boolean isValid) {
		// Valid restores the text colours captured from the original text field at construction;
		// invalid turns both parts red.
		if(isValid) {
			yearField.setTextColor(textColors);
			monthField.setTextColor(textColors);
		} else {
			yearField.setTextColor(Color.RED);
			monthField.setTextColor(Color.RED);
		}
	}
}
