/*
 * Builds a rounded panel that reports a scan error, with bold centred error text on top. Below the
 * text is a row holding a rescan button and, when showKeyIn is true, a key-in button. The panel is
 * centred in its parent with side margins and starts GONE. Callers set the message through
 * getErrorTextView, attach click handlers through the button getters and make the panel visible
 * themselves.
 */
package com.ixrerex.netswipe.sdk.widget;

import static com.ixrerex.netswipe.sdk.util.DimensionUtils.dpToPx;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ScanErrorLayout extends RelativeLayout {

    private TextView errorTextView;
    private Button scanAgainButton;
    private Button keyInButton;

    @SuppressWarnings("deprecation")
    public ScanErrorLayout(Context context, boolean showKeyIn,
            Typeface fontTypeface) {
        super(context);

        // rounded border
        float r = dpToPx(context, 7);
        // The eight values give the x and y radius for each of the four corners, all equal here.
        float[] outerR = new float[] { r, r, r, r, r, r, r, r };
        RoundRectShape rr = new RoundRectShape(outerR, null, null);
        // Two colours and a stroke width from dpToPx go to RoundRectDrawable, which becomes the
        // panel background below.
        RoundRectDrawable drawable = new RoundRectDrawable(rr,
                Color.parseColor("#F0F0F0"), Color.WHITE, (int) dpToPx(context, 2));
        int margin = (int) dpToPx(context, 20);
        int padding = (int) dpToPx(context, 20);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(CENTER_IN_PARENT);
        layoutParams.setMargins(margin, 0, margin, 0);

        setLayoutParams(layoutParams);
        // setBackgroundDrawable is deprecated, which the constructor's SuppressWarnings covers.
        setBackgroundDrawable(drawable);
        setPadding(padding, padding, padding, padding);

        errorTextView = new TextView(context);
        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        textParams.addRule(ALIGN_PARENT_TOP);
        textParams.setMargins((int) dpToPx(context, 10), (int) dpToPx(context, 15), (int) dpToPx(context, 10), (int) dpToPx(context, 15));
        errorTextView.setLayoutParams(textParams);
        // The id is required so the button row's BELOW rule can find this view.
        errorTextView.setId(ResourceIds.ERROR_TEXT_VIEW_ID);
        errorTextView.setTextColor(Color.BLACK);
        errorTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        // A null typeface still yields bold text in the default family.
        if (fontTypeface == null)
            errorTextView.setTypeface(null, Typeface.BOLD);
        else
            errorTextView.setTypeface(fontTypeface, Typeface.BOLD);
        errorTextView.setGravity(Gravity.CENTER_HORIZONTAL
                | Gravity.CENTER_VERTICAL);
        addView(errorTextView);

        RelativeLayout buttonRL = new RelativeLayout(context);
        RelativeLayout.LayoutParams rlLayoutParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Places the button row under the error text, whatever its height.
        rlLayoutParams.addRule(BELOW, ResourceIds.ERROR_TEXT_VIEW_ID);
        buttonRL.setLayoutParams(rlLayoutParams);
        addView(buttonRL);

        scanAgainButton = new Button(context);
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
                (int) dpToPx(context, 120), LayoutParams.WRAP_CONTENT);
        // With two buttons they sit at the left and right edges of the row; with only the rescan
        // button, it is centred.
        if (showKeyIn)
            buttonParams.addRule(ALIGN_PARENT_LEFT);
        else
            buttonParams.addRule(CENTER_HORIZONTAL);
        scanAgainButton.setLayoutParams(buttonParams);
        scanAgainButton.setId(ResourceIds.SCAN_AGAIN_BUTTON_ID);
        // The label comes from LocalizedStrings under "rescan_button"; the key-in button uses
        // "keyin_button".
        scanAgainButton.setText(LocalizedStrings.getString(context,
                "rescan_button"));
        scanAgainButton.setGravity(Gravity.CENTER_HORIZONTAL
                | Gravity.CENTER_VERTICAL);
        if (fontTypeface != null) {
            scanAgainButton.setTypeface(fontTypeface);
        }
        buttonRL.addView(scanAgainButton);

        if (showKeyIn) {
            keyInButton = new Button(context);
            RelativeLayout.LayoutParams keyInParams = new RelativeLayout.LayoutParams(
                    (int) dpToPx(context, 120), LayoutParams.WRAP_CONTENT);
            keyInParams.addRule(ALIGN_PARENT_RIGHT);
            keyInButton.setLayoutParams(keyInParams);
            keyInButton.setId(ResourceIds.KEY_IN_BUTTON_ID);
            keyInButton.setText(LocalizedStrings.getString(context,
                    "keyin_button"));
            keyInButton.setGravity(Gravity.CENTER_HORIZONTAL
                    | Gravity.CENTER_VERTICAL);
            if (fontTypeface != null) {
                keyInButton.setTypeface(fontTypeface);
            }
            buttonRL.addView(keyInButton);
        }

        // Hidden until a caller shows it.
        setVisibility(GONE);
    }

    public TextView getErrorTextView() {
        return errorTextView;
    }

    /**
     * Returns null when the layout was built with showKeyIn false.
     */
    public Button getKeyInButton() {
        return keyInButton;
    }

    public Button getScanAgainButton() {
        return scanAgainButton;
    }

    /**
     * Only replaces the reference: the text view already in the layout stays displayed but is no
     * longer returned by getErrorTextView.
     */
    public void setErrorTextView(TextView errorTextView) {
        this.errorTextView = errorTextView;
    }
}
