/*
 * Final confirmation dialog: a message chosen from session flags, a title with a checkmark, a
 * remember-me checkbox, a Finish button and a footer. super() builds the layout through
 * createContentView, which assigns finishButton and rememberCheckBox, so the constructor can wire
 * their listeners only after super() returns. The checkbox starts checked, and because its
 * listener is attached first, that first check already writes REMEMBER_USER_DETAILS to the
 * session. Finish either sends a remember-user request or resets the screen flow, depending on
 * whether the box is checked.
 */
package com.elnerio.android.lib.ui.dialog;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.R;
import com.elnerio.android.lib.ui.widget.DividerView;
import com.elnerio.android.lib.ui.widget.StyledButton;
import com.elnerio.android.lib.model.enums.TransactionStatus;
import com.elnerio.android.lib.support.ActivityProvider;
import com.elnerio.android.lib.support.Analytics;
import com.elnerio.android.lib.support.DialogRequestTask;
import com.elnerio.android.lib.support.DensityUtils;
import com.elnerio.android.lib.support.ResourceHelper;
import com.elnerio.android.lib.task.ApiTask;
import com.elnerio.android.lib.task.RememberUserRequest;

public final class ThankYouDialog2
    extends BaseDialog
    implements View.OnClickListener {
  
  /**
   * Assigned in createContentView during super(); a field initialiser here would run after super()
   * and replace the button the layout holds.
   */
  private StyledButton finishButton;
  
  /**
   * Assigned in createContentView; the constructor and onClick both rely on it being set by then.
   */
  private CheckBox rememberCheckBox;
  
  /**
   * The listener must be set before setChecked, or the first checked state would never reach the
   * session.
   */
  public ThankYouDialog2() {
    super(ActivityProvider.getInstance().getContext());
    this.finishButton.setOnClickListener(this);
    this.rememberCheckBox.setOnCheckedChangeListener(new ThankYouCheckListener(this));
    // A new CheckBox starts unchecked, so this call is a real change and fires
    // ThankYouCheckListener with true.
    this.rememberCheckBox.setChecked(true);
  }
  
  @Override
  protected final String getDialogName() {
    return "ThankYouPatternDialog";
  }
  
  @Override
  protected final View createContentView() {
    RelativeLayout root = new RelativeLayout(getContext());
    LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    rootParams.gravity = Gravity.CENTER_HORIZONTAL;
    root.setLayoutParams(rootParams);
    root.setGravity(Gravity.CENTER_HORIZONTAL);
    root.setBackgroundColor(-1118482);
    int padding = DensityUtils.dpToPx(10);
    // IS_AUTHORIZE picks both the message text and the wording of the remember label.
    boolean isAuth = CheckoutSession.getInstance().getBoolean("IS_AUTHORIZE");
    TextView message = new TextView(getContext());
    message.setId(60);
    // Order of precedence: the authorize flag first, then a PAYMENT_STATUS equal to "Pending" (the
    // enum constant's name), otherwise the plain thank-you text. The pending message keeps the
    // default text size. PAYMENT_STATUS is checked for null before equals, so a missing status
    // falls through to the plain text.
    if (isAuth)
    {
      message.setText(ResourceHelper.getString(R.string.thank_you_text_authorize));
      message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
    }
    else if ((CheckoutSession.getInstance().getValue("PAYMENT_STATUS") != null) && 
      (CheckoutSession.getInstance().getValue("PAYMENT_STATUS").equals(TransactionStatus.Pending.name())))
    {
      message.setText(ResourceHelper.getString(R.string.thank_you_pending));
    }
    else
    {
      message.setText(ResourceHelper.getString(R.string.thank_you_text));
      message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0F);
    }
    message.setTextColor(-14541025);
    message.setPadding(padding, padding, padding, padding);
    LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    // In a right-to-left session the message is right-aligned; otherwise it keeps the default
    // gravity.
    if (CheckoutSession.getInstance().isRightToLeft()) {
      message.setGravity(Gravity.RIGHT);
    }
    root.addView(message, messageParams);
    DividerView divider = new DividerView(getContext(), true);
    divider.setId(61);
    // A divider one pixel tall, inset by the 10 dp padding and placed under the message by its id.
    RelativeLayout.LayoutParams dividerParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
    dividerParams.setMargins(padding, 0, padding, 0);
    // BELOW needs the header's id, which is set above.
    dividerParams.addRule(RelativeLayout.BELOW, message.getId());
    root.addView(divider, dividerParams);
    TextView title = new TextView(getContext());
    title.setId(62);
    title.setText(ResourceHelper.getString(R.string.thank_you_title));
    title.setTextColor(-14541025);
    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28.0F);
    title.setTypeface(Typeface.DEFAULT_BOLD);
    RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    titleParams.topMargin = DensityUtils.dpToPx(20);
    // The checkmark bitmap is scaled to 28 by 25 dp, with filtering, before being wrapped as the
    // title's compound drawable.
    BitmapDrawable checkmarkDrawable = new BitmapDrawable(
            Bitmap.createScaledBitmap(ResourceHelper.getBitmap(R.drawable.checkmark), 
            DensityUtils.dpToPx(28), 
            DensityUtils.dpToPx(25), 
            true));
    // Right-to-left puts the checkmark at the start (left) of the title and the 10 dp margin on
    // the right; otherwise the checkmark goes after the text and the margin on the left.
    if (CheckoutSession.getInstance().isRightToLeft()) {
      title.setCompoundDrawablesWithIntrinsicBounds(checkmarkDrawable, null, null, null);
      titleParams.rightMargin = DensityUtils.dpToPx(10);
    } else {
      title.setCompoundDrawablesWithIntrinsicBounds(null, null, checkmarkDrawable, null);
      titleParams.leftMargin = DensityUtils.dpToPx(10);
    }
    title.setCompoundDrawablePadding(DensityUtils.dpToPx(5));
    titleParams.addRule(RelativeLayout.BELOW, divider.getId());
    // The title sits centred under the divider.
    titleParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
    root.addView(title, titleParams);
    // A horizontal row, centred, holding the checkbox and then its label; it sits below the title
    // with 10 dp margins on every side except the bottom.
    LinearLayout rememberRow = new LinearLayout(getContext());
    rememberRow.setOrientation(LinearLayout.HORIZONTAL);
    rememberRow.setGravity(Gravity.CENTER);
    RelativeLayout.LayoutParams rememberRowParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    rememberRowParams.setMargins(DensityUtils.dpToPx(10), DensityUtils.dpToPx(10), DensityUtils.dpToPx(10), 0);
    rememberRowParams.addRule(RelativeLayout.BELOW, title.getId());
    root.addView(rememberRow, rememberRowParams);
    TextView rememberLabel = new TextView(getContext());
    rememberLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0F);
    rememberLabel.setTextColor(-14541025);
    if(isAuth)
        rememberLabel.setText(ResourceHelper.getString(R.string.remember_me_authorize));
    else
        rememberLabel.setText(ResourceHelper.getString(R.string.remember_me));
    if (CheckoutSession.getInstance().isRightToLeft()) {
      rememberLabel.setGravity(Gravity.RIGHT);
    } else {
      rememberLabel.setGravity(Gravity.LEFT);
    }
    // The label has a fixed width of 220 dp, so longer text wraps onto more lines instead of
    // widening the row.
    LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
    		DensityUtils.dpToPx(220), 
    		-2);
    this.rememberCheckBox = new CheckBox(getContext());
    LinearLayout.LayoutParams checkBoxParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    checkBoxParams.rightMargin = DensityUtils.dpToPx(10);
    // The checkbox is added before the label; for right-to-left only the label's gravity changes.
    rememberRow.addView(this.rememberCheckBox, checkBoxParams);
    rememberRow.addView(rememberLabel, labelParams);
    FooterView footer = new FooterView(getContext());
    footer.setId(63);
    this.finishButton = new StyledButton(getContext());
    // Finish spans the width, with a 140 dp top margin and a 5 dp bottom gap, and is held above
    // the footer.
    RelativeLayout.LayoutParams finishParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    finishParams.setMargins(
    		DensityUtils.dpToPx(10), 
    		DensityUtils.dpToPx(140), DensityUtils.dpToPx(10), 
    		DensityUtils.dpToPx(5));
    // ABOVE anchors Finish to the footer, so the footer's id must be set before this
    // rule. The footer itself is added last.
    finishParams.addRule(RelativeLayout.ABOVE, footer.getId());
    this.finishButton.setText(ResourceHelper.getString(R.string.finish));
    // onClick switches on this id, so it must match the case label there.
    this.finishButton.setId(51);
    root.addView(this.finishButton, finishParams);
    RelativeLayout.LayoutParams footerParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    footerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    root.addView(footer, footerParams);
    return root;
  }
  
  /**
   * When the box is unchecked, Finish runs a RememberUserRequest through a DialogRequestTask,
   * passing the session's REMEMBER_USER_DETAILS, which the checkbox listener has set to false by
   * then. When the box is checked, it dismisses the dialog and resets the screen flow.
   */
  @Override
  public final void onClick(View view) {
    switch (view.getId()) {
    case 51:
      Analytics.trackClick(getDialogName(), "btn_Exit");
      if (!this.rememberCheckBox.isChecked()) {
        new DialogRequestTask(getContext(), this).execute(new ApiTask[] { new RememberUserRequest(getContext(), 
            CheckoutSession.getInstance().getBoolean("REMEMBER_USER_DETAILS")) });
      } else {
        dismissAndReset();
      }
    // Case 51 falls through to here, and this only breaks, so nothing more runs.
    default: 
      break;
    }
  }
}
