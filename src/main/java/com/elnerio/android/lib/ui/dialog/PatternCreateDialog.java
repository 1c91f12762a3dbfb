/*
 * Lets the user create a pattern PIN by drawing it twice. createContentView builds the views;
 * reset must then run to hide the three message overlays, attach the click and pattern listeners
 * and read the minimum length. Each drawing arrives in onPatternDetected. The first valid drawing
 * is kept as a string and the second is compared with it; a match starts PinSaveTask, whose
 * success enables the finish button that ends checkout. DelayedFlashTask, PatternClearTask and
 * PinSaveTask show messages and clear the drawing by reaching into the package-visible fields.
 */
package com.elnerio.android.lib.ui.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.R;
import com.elnerio.android.lib.support.ActivityProvider;
import com.elnerio.android.lib.support.Analytics;
import com.elnerio.android.lib.support.DensityUtils;
import com.elnerio.android.lib.support.ResourceHelper;
import com.elnerio.android.lib.support.StringUtils;
import com.elnerio.android.lib.task.ApiTask;
import com.elnerio.android.lib.task.SetPinTask;
import com.elnerio.android.lib.ui.widget.ButtonBackgroundDrawable;
import com.elnerio.android.lib.ui.widget.DividerView;
import com.elnerio.android.lib.ui.widget.StyledButton;
import com.elnerio.android.lib.view.pattern.PatternListener;
import com.elnerio.android.lib.view.pattern.PatternStatus;
import com.elnerio.android.lib.view.pattern.PatternView;

import java.util.List;

public final class PatternCreateDialog extends BaseDialog implements View.OnClickListener, PatternListener {

	/**
	 * String form of the confirmation drawing, compared against savedPattern.
	 */
	private String newPattern;
	/**
	 * Last drawing that met the minimum length, as the pattern view delivered it.
	 */
	private List pattern;
	private LinearLayout incorrectLayout;
	/**
	 * After createContentView this points at the second, smaller red line, because the field is
	 * reassigned there; onPatternDetected rewrites that line's text to say why the drawing failed.
	 */
	private TextView incorrectText;
	/**
	 * These fields are package-visible so that DelayedFlashTask and PinSaveTask can toggle them.
	 */
	StyledButton finishButton;
	TextView hintText;
	PatternView patternView;
	LinearLayout redrawLayout;
	LinearLayout savedLayout;
	private ImageButton helpButton;
	/**
	 * Copied from the pattern view in reset, and shorter drawings are rejected; it stays 0 until
	 * reset runs.
	 */
	private int minLength;
	
	@Override
	protected final String getDialogName() {
		return "PatternCreateDialog";
	}

	public PatternCreateDialog() {
		super(ActivityProvider.getInstance().getActivity());
	}

	@Override
	protected final View createContentView() {
		LayoutParams params;
		LinearLayout.LayoutParams lParams;

		Context context = getContext();
		// dialog container
		RelativeLayout container = new RelativeLayout(context);
		LinearLayout.LayoutParams outerLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		container.setLayoutParams(outerLayoutParams);
		container.setGravity(Gravity.CENTER_HORIZONTAL);
		container.setBackgroundColor(0xFFEEEEEE);

		int spacing = DensityUtils.dpToPx(10);

		// title
		context = getContext();
		TextView title = new TextView(context);
		// The fixed ids 30 to 35 tie the relative-layout rules together and let onClick tell the
		// help button (31) from the finish button (32).
		title.setId(34);
		title.setText(ResourceHelper.getString(R.string.secure_payment));
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		title.setTextColor(0xFF221F1F);
		title.setPadding(spacing, spacing, spacing, spacing);
		title.setSingleLine();
		LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		if (CheckoutSession.getInstance().isRightToLeft()) {
			title.setGravity(Gravity.RIGHT);
		}
		container.addView(title, titleParams);

		// divider
		container.addView(new DividerView(getContext(), false));

		// divider
		DividerView divider = new DividerView(getContext(), false);
		// Only this second divider gets an id and a one-pixel height below the title; the header
		// is placed below it through id 35.
		divider.setId(35);
		params = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
		params.addRule(RelativeLayout.BELOW, title.getId());
		container.addView(divider, params);

		// header
		context = getContext();
		LinearLayout header = new LinearLayout(context);
		header.setOrientation(LinearLayout.HORIZONTAL);
		header.setGravity(Gravity.CENTER_VERTICAL);
		header.setPadding(DensityUtils.dpToPx(10), DensityUtils.dpToPx(10), DensityUtils.dpToPx(10), 0);
		header.setId(33);

		params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Uses the literal id 35, so it must stay in step with the divider's setId above.
		params.addRule(RelativeLayout.BELOW, 35);
		container.addView(header, params);

		int margin5 = DensityUtils.dpToPx(5);

		// hint text
		context = getContext();
		hintText = new TextView(context);
		// Zero width with weight 1 lets the hint take all the row width that the 30 dp help button
		// leaves.
		lParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
		lParams.setMargins(0, margin5, 0, margin5);
		hintText.setText(ResourceHelper.getString(R.string.draw_pattern));
		hintText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		hintText.setGravity(Gravity.CENTER_VERTICAL);
		hintText.setTextColor(0xFF221F1F);

		header.addView(hintText, lParams);

		// help - button
		context = getContext();
		helpButton = new ImageButton(context);
		helpButton.setBackgroundDrawable(new ButtonBackgroundDrawable());
		int size = DensityUtils.dpToPx(30);
		
		lParams = new LinearLayout.LayoutParams(size, size);
		lParams.setMargins(0, margin5, 0, margin5);
		helpButton.setId(31);
		header.addView(helpButton, lParams);

		// body
		context = getContext();
		RelativeLayout body = new RelativeLayout(context);
		params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.BELOW, 33);
		int pad3 = 3;
		// pad3 is 3 raw pixels, not converted from dp like the other spacings.
		body.setPadding(pad3, 0, pad3, pad3);
		container.addView(body, params);

		// private pattern view
		context = getContext();
		patternView = new PatternView(context);
		
		int height = DensityUtils.dpToPx(240);
		int width = DensityUtils.dpToPx(240);
		RelativeLayout.LayoutParams ptrnParams = new RelativeLayout.LayoutParams(width, height);
		ptrnParams.setMargins(DensityUtils.dpToPx(0), DensityUtils.dpToPx(20), DensityUtils.dpToPx(0),
				DensityUtils.dpToPx(10));
		patternView.setLayoutParams(ptrnParams);
		patternView.setId(30);
		// The rules go on the same params object already set on the view, so they apply when body
		// lays it out.
		ptrnParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		ptrnParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		body.addView(patternView);

		// done button
		context = getContext();
		finishButton = new StyledButton(context);
		LayoutParams vwParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// The finish button sits below the 240 dp pattern square and stays disabled until the
		// saved overlay is shown.
		vwParams.addRule(RelativeLayout.BELOW, patternView.getId());
		finishButton.setText(ResourceHelper.getString(R.string.finish));
		finishButton.setId(32);
		int pad5 = DensityUtils.dpToPx(5);
		int pad10 = DensityUtils.dpToPx(10);
		vwParams.setMargins(pad10, 0, pad10, pad5);
		body.addView(finishButton, vwParams);
		
		// green message
		context = getContext();
		redrawLayout = new LinearLayout(context);
		redrawLayout.setOrientation(LinearLayout.VERTICAL);
		redrawLayout.setGravity(Gravity.CENTER);
		LayoutParams llParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// All three overlays are centred in body on top of the pattern view. They start visible as
		// built, so reset hides them, and DelayedFlashTask shows them one at a time.
		llParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		body.addView(redrawLayout, llParams);
		
		// green text
		context = getContext();
		TextView normTxt = new TextView(context);
		normTxt.setShadowLayer(1.5f, 1.5f, 1.5f, Color.WHITE);
		normTxt.setGravity(Gravity.CENTER);
		normTxt.setText(ResourceHelper.getString(R.string.redraw_pattern_title));
		normTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 34);
		normTxt.setTypeface(Typeface.DEFAULT_BOLD);
		normTxt.setTextColor(0xFF1FC53A);
		redrawLayout.addView(normTxt, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		context = getContext();
		normTxt = new TextView(context);
		normTxt.setShadowLayer(1.5f, 1.5f, 1.5f, Color.WHITE);
		normTxt.setGravity(Gravity.CENTER);
		normTxt.setText(ResourceHelper.getString(R.string.redraw_pattern_text));
		normTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		normTxt.setTypeface(Typeface.DEFAULT_BOLD);
		normTxt.setTextColor(0xFF1FC53A);
		llParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		llParams.topMargin = DensityUtils.dpToPx(5);
		redrawLayout.addView(normTxt, llParams);
		
		// green message
		context = getContext();
		savedLayout = new LinearLayout(context);
		savedLayout.setOrientation(LinearLayout.VERTICAL);
		savedLayout.setGravity(Gravity.CENTER);
		llParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		llParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		body.addView(savedLayout, llParams);
		
		// green text
		context = getContext();
		normTxt = new TextView(context);
		normTxt.setShadowLayer(1.5f, 1.5f, 1.5f, Color.WHITE);
		normTxt.setGravity(Gravity.CENTER);
		normTxt.setText(ResourceHelper.getString(R.string.saved_pattern_title));
		normTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 34);
		normTxt.setTypeface(Typeface.DEFAULT_BOLD);
		normTxt.setTextColor(0xFF1FC53A);
		savedLayout.addView(normTxt, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		context = getContext();
		normTxt = new TextView(context);
		normTxt.setShadowLayer(1.5f, 1.5f, 1.5f, Color.WHITE);
		normTxt.setGravity(Gravity.CENTER);
		normTxt.setText(ResourceHelper.getString(R.string.saved_pattern_text));
		normTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		normTxt.setTypeface(Typeface.DEFAULT_BOLD);
		normTxt.setTextColor(0xFF1FC53A);
		llParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		llParams.topMargin = DensityUtils.dpToPx(5);
		savedLayout.addView(normTxt, llParams);
		
		// red message
		context = getContext();
		incorrectLayout = new LinearLayout(context);
		incorrectLayout.setOrientation(LinearLayout.VERTICAL);
		incorrectLayout.setGravity(Gravity.CENTER);
		llParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		llParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		body.addView(incorrectLayout, llParams);
		
		// red text
		context = getContext();
		incorrectText = new TextView(context);
		incorrectText.setShadowLayer(1.5f, 1.5f, 1.5f, Color.WHITE);
		incorrectText.setGravity(Gravity.CENTER);
		incorrectText.setText(ResourceHelper.getString(R.string.incorrect_pattern_title));
		incorrectText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
		incorrectText.setTypeface(Typeface.DEFAULT_BOLD);
		incorrectText.setTextColor(0xFFFF2C00);
		incorrectLayout.addView(incorrectText, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		context = getContext();
		incorrectText = new TextView(context);
		incorrectText.setShadowLayer(1.5f, 1.5f, 1.5f, Color.WHITE);
		incorrectText.setGravity(Gravity.CENTER);
		incorrectText.setText(ResourceHelper.getString(R.string.incorrect_pattern_text));
		incorrectText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		incorrectText.setTypeface(Typeface.DEFAULT_BOLD);
		incorrectText.setTextColor(0xFFFF2C00);
		llParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		llParams.topMargin = DensityUtils.dpToPx(5);
		incorrectLayout.addView(incorrectText, llParams);
		
		return container;
	}
	
	/**
	 * A single shared instance lets removeCallbacks in postHide, onPause and onDialogStop find and
	 * cancel any pending clear.
	 */
	private Runnable hideRunnable = new PatternClearTask(this);
	
	// clears the drawn pattern after a delay
	void postHide(PatternView view) {

		// Cancelling first makes repeated calls restart the wait instead of queueing several
		// clears.
		view.removeCallbacks(hideRunnable);
		// The delay comes from PatternView, so every clear waits the same time.
		view.postDelayed(hideRunnable, PatternView.getClearDelay());
	}

	@Override
	public final void onClick(View v) {
		switch (v.getId()) {
		// Finish: the exit listener is set just before dismiss, so closing through this button
		// ends the checkout.
		case 32:
			Analytics.trackClick(getDialogName(), "btn_Exit");
			this.setOnDismissListener(new ExitDismissListener(this));
			this.dismiss();
			break;
		// Help: opens a message dialog on top, and this dialog stays open underneath.
		case 31:
			Analytics.trackClick(getDialogName(), "btn_Pattern_Create_Help");
			new MessageDialog(getContext(), ResourceHelper.getString(R.string.pattern_create_help_title), ResourceHelper
					.getString(R.string.pattern_create_help_text), true, null).show();
			break;
		}
	}

	@Override
	public final void onPatternDetected(List pattern) {

		// Example: with minLength 4, a three-point drawing lands here. Neither savedPattern nor
		// pattern changes, so the user repeats the same step.
		if (pattern.size() < minLength) {
			patternView.setStatus(PatternStatus.Wrong);
			postHide(patternView);
			incorrectText.setText(ResourceHelper.getString(R.string.pattern_short));
			new DelayedFlashTask(this, incorrectLayout).execute();
		} else {
			this.pattern = pattern;
			// An empty savedPattern means this is the first drawing; it is kept, and the redraw
			// overlay then asks for the same pattern again.
			if (StringUtils.isEmpty(savedPattern)) {
				savedPattern = PatternView.patternToString(this.pattern);
				new DelayedFlashTask(this, redrawLayout).execute();
			} else {
				newPattern = PatternView.patternToString(this.pattern);
				// The two drawings are compared in their string form.
				if (newPattern.equals(savedPattern)) {
					// The saved string goes to SetPinTask; on success PinSaveTask flashes the
					// saved overlay, which enables finish.
					new PinSaveTask(this, getContext())
							.execute(new ApiTask[] { new SetPinTask(ActivityProvider.getInstance().getActivity(),
									savedPattern) });
				} else {
					// On a mismatch savedPattern is kept, so the next drawing is again checked
					// against the first one.
					patternView.setStatus(PatternStatus.Wrong);
					postHide(patternView);
					incorrectText.setText(ResourceHelper.getString(R.string.incorrect_pattern_text));
					new DelayedFlashTask(this, incorrectLayout).execute();
				}
			}
		}
		// This runs in every branch, including a match; calling postHide again only restarts the
		// one pending clear.
		postHide(patternView);
	}

	/**
	 * Needs createContentView to have run, because it dereferences the views. Clearing
	 * savedPattern restarts the flow from the first drawing.
	 */
	public final void reset() {
		pattern = null;
		savedPattern = null;
		newPattern = null;
		redrawLayout.setVisibility(View.INVISIBLE);
		savedLayout.setVisibility(View.INVISIBLE);
		incorrectLayout.setVisibility(View.INVISIBLE);
		// Listeners are attached only here, so before reset the dialog ignores clicks and
		// drawings.
		helpButton.setOnClickListener(this);
		finishButton.setEnabled(false);
		finishButton.setOnClickListener(this);
		minLength = patternView.getMinimumLength();
		patternView.setPatternListener(this);
	}
	
	private String savedPattern;
	
	@Override
	public final void onPause() {
		// Cancels a pending clear so it does not run while the dialog is paused.
		patternView.removeCallbacks(hideRunnable);
	}

	@Override
	public final void onDialogStop() {
		// Does the same cancellation when the dialog stops.
		patternView.removeCallbacks(hideRunnable);
	}
}
