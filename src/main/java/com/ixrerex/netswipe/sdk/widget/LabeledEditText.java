/*
 * Lays a label over the left end of an edit text in one RelativeLayout, with the text
 * right-aligned so the label and the value share a row. setDrawable can swap the label for an icon
 * drawn inside the field.
 */
package com.ixrerex.netswipe.sdk.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class LabeledEditText extends RelativeLayout {

    protected TextView label;
    protected EditText textField;

    public LabeledEditText(Context context, EditText textField, TextView label) {
        super(context);
        this.label = label;

        RelativeLayout.LayoutParams labelLayoutParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Uses the constructor argument because the textField field is not assigned until below;
        // the rules align the label with the text field's top, bottom and left edges by id.
        labelLayoutParams.addRule(ALIGN_TOP, textField.getId());
        labelLayoutParams.addRule(ALIGN_BOTTOM, textField.getId());
        labelLayoutParams.addRule(ALIGN_LEFT, textField.getId());
        this.label.setLayoutParams(labelLayoutParams);
        // Padding is in raw pixels, not scaled by density.
        this.label.setPadding(10, 0, 0, 0);
        this.label.setGravity(Gravity.CENTER);

        this.textField = textField;
        RelativeLayout.LayoutParams textFieldLayoutParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        textFieldLayoutParams.addRule(ALIGN_TOP, textField.getId());
        textFieldLayoutParams.addRule(ALIGN_BOTTOM, textField.getId());
        this.textField.setLayoutParams(textFieldLayoutParams);
        this.textField.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        textField.setLongClickable(false);

        addView(this.textField);
        // Added after the text field so the label draws on top of it.
        addView(this.label);
    }

    public void setDrawable(Drawable icon) {
        if (icon != null) {
            // setCompoundDrawables draws with the drawable's own bounds, so they are set to its
            // intrinsic size first; a null icon leaves the label in place.
            icon.setBounds(0, 0, icon.getIntrinsicWidth(),
                    icon.getIntrinsicHeight());
            label.setVisibility(View.GONE);
            textField.setCompoundDrawables(icon, null, null, null);
        }
    }

    public TextView getmLabel() {
        return label;
    }

    /**
     * Only reassigns the reference: the view already added to the layout stays where it is, and
     * setmTextField behaves the same way.
     */
    public void setmLabel(TextView label) {
        this.label = label;
    }

    public EditText getmTextField() {
        return textField;
    }

    public void setmTextField(EditText textField) {
        this.textField = textField;
    }

}
