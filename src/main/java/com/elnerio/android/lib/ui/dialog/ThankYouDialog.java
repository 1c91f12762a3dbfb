/*
 * Builds the closing dialog with a result message, a checkmark title, a remember checkbox, an
 * enhance security button and a finish button. createContentView creates the views and stores the
 * checkbox and both buttons in fields. The constructor then attaches listeners to them, and
 * onClick dispatches on the button ids 41 and 42. Finish either calls dismissAndReset or, when the
 * remember box is unchecked, first sends a RememberUserRequest. Enhance security closes the dialog
 * with code 3.
 */
package com.elnerio.android.lib.ui.dialog;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.R;
import com.elnerio.android.lib.model.enums.TransactionStatus;
import com.elnerio.android.lib.support.ActivityProvider;
import com.elnerio.android.lib.support.Analytics;
import com.elnerio.android.lib.support.DensityUtils;
import com.elnerio.android.lib.support.DialogRequestTask;
import com.elnerio.android.lib.support.ResourceHelper;
import com.elnerio.android.lib.task.ApiTask;
import com.elnerio.android.lib.task.RememberUserRequest;
import com.elnerio.android.lib.ui.widget.DividerView;
import com.elnerio.android.lib.ui.widget.SecurityButtonBackground;
import com.elnerio.android.lib.ui.widget.StyledButton;

public final class ThankYouDialog
  extends BaseDialog
  implements View.OnClickListener
{
  /**
   * These three fields are assigned in createContentView. They must already be set when the
   * constructor body runs, since it dereferences them right after super returns.
   */
  private CheckBox rememberCheckBox;
  StyledButton finishButton;
  Button enhanceSecurityButton;
  
  public ThankYouDialog()
  {
    super(ActivityProvider.getInstance().getActivity());
    // The dialog is the click listener for both buttons, and onClick tells them apart by id.
    finishButton.setOnClickListener(this);
    enhanceSecurityButton.setOnClickListener(this);
    rememberCheckBox.setOnCheckedChangeListener(new RememberCheckListener(this));
    // The box is checked after the listener is attached, so the listener is notified of this
    // change from a new CheckBox's unchecked default.
    rememberCheckBox.setChecked(true);
  }
  
  protected final String getDialogName()
  {
	return "ThankYouDialog";
  }
  
  protected final View createContentView()
  {
    RelativeLayout root = new RelativeLayout(getContext());
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
    root.setLayoutParams(layoutParams);
    root.setGravity(Gravity.CENTER_HORIZONTAL);
    root.setBackgroundColor(-1118482);
    int padding = DensityUtils.dpToPx(10);
    // The flag is read once per build and picks both the message and the remember label text.
    boolean authorize = CheckoutSession.getInstance().getBoolean("IS_AUTHORIZE");
    TextView message = new TextView(getContext());
    message.setId(60);
    if (authorize)
    {
      // Three cases pick the message, in this order: authorize mode, then a PAYMENT_STATUS equal
      // to the Pending name, then the default. For example, status "Pending" outside authorize
      // mode gives thank_you_pending at the default text size.
      message.setText(ResourceHelper.getString(R.string.thank_you_text_authorize));
      message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
    }
    else if ((CheckoutSession.getInstance().getString("PAYMENT_STATUS") != null) && (CheckoutSession.getInstance().getString("PAYMENT_STATUS").equals(TransactionStatus.Pending.name())))
    {
      // This branch runs only when the status is non-null and equals the Pending name. A missing
      // status falls through to the default message, with no equals call on null.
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
    if (CheckoutSession.getInstance().isRightToLeft()) {
      message.setGravity(Gravity.RIGHT);
    }
    // The message has no RelativeLayout rule, so it sits at the top, and the divider is placed
    // below it through id 60.
    root.addView(message, messageParams);
    DividerView divider = new DividerView(getContext(), true);
    divider.setId(61);
    RelativeLayout.LayoutParams dividerParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
    dividerParams.setMargins(padding, 0, padding, 0);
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
    Bitmap checkmark = ResourceHelper.getBitmap(R.drawable.checkmark);
    int iconWidth = DensityUtils.dpToPx(28);
    int iconHeight = DensityUtils.dpToPx(25);
    // The checkmark bitmap is scaled to 28 by 25 dp in pixels before it is wrapped as a drawable.
    Bitmap scaled = Bitmap.createScaledBitmap(checkmark, iconWidth, iconHeight, true);
    BitmapDrawable checkmarkDrawable = new BitmapDrawable(scaled);
    // In right-to-left mode the checkmark goes on the left of the text with a right margin.
    // Otherwise it goes on the right with a left margin. Both margins are 10 dp.
    if (CheckoutSession.getInstance().isRightToLeft())
    {
      title.setCompoundDrawablesWithIntrinsicBounds(checkmarkDrawable, null, null, null);
      titleParams.rightMargin = DensityUtils.dpToPx(10);
    }
    else
    {
      title.setCompoundDrawablesWithIntrinsicBounds(null, null, checkmarkDrawable, null);
      titleParams.leftMargin = DensityUtils.dpToPx(10);
    }
    title.setCompoundDrawablePadding(DensityUtils.dpToPx(5));
    titleParams.addRule(RelativeLayout.BELOW, divider.getId());
    titleParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
    root.addView(title, titleParams);
    LinearLayout rememberRow = new LinearLayout(getContext());
    rememberRow.setOrientation(LinearLayout.HORIZONTAL);
    rememberRow.setGravity(Gravity.CENTER);
    rememberRow.setId(64);
    RelativeLayout.LayoutParams rememberRowParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    rememberRowParams.setMargins(DensityUtils.dpToPx(10), DensityUtils.dpToPx(10), DensityUtils.dpToPx(10), 0);
    rememberRowParams.addRule(RelativeLayout.BELOW, title.getId());
    root.addView(rememberRow, rememberRowParams);
    TextView rememberLabel = new TextView(getContext());
    rememberLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0F);
    rememberLabel.setTextColor(-14541025);
    if (authorize) {
      rememberLabel.setText(ResourceHelper.getString(R.string.remember_me_authorize));
    } else {
      rememberLabel.setText(ResourceHelper.getString(R.string.remember_me));
    }
    if (CheckoutSession.getInstance().isRightToLeft()) {
      rememberLabel.setGravity(Gravity.RIGHT);
    } else {
      rememberLabel.setGravity(Gravity.LEFT);
    }
    // The fixed 220 dp label width lets the row's CENTER gravity center the checkbox and label
    // together as one pair.
    LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(DensityUtils.dpToPx(220), LayoutParams.WRAP_CONTENT);
    rememberCheckBox = new CheckBox(getContext());
    LinearLayout.LayoutParams checkBoxParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    checkBoxParams.rightMargin = DensityUtils.dpToPx(10);
    // The checkbox is added before the label, so it comes first in the row.
    rememberRow.addView(rememberCheckBox, checkBoxParams);
    rememberRow.addView(rememberLabel, labelParams);
    enhanceSecurityButton = new Button(getContext());
    Drawable dr = new SecurityButtonBackground();
    enhanceSecurityButton.setBackgroundDrawable(dr);
    enhanceSecurityButton.setId(41);
    enhanceSecurityButton.setText(ResourceHelper.getString(R.string.enhance_security_btn));
    enhanceSecurityButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0F);
    // A ColorStateList uses the first state set that matches, so pressed must come before enabled.
    // A pressed button is also enabled, and with the order reversed it would never turn white.
    int[][] states = {{android.R.attr.state_pressed}, {android.R.attr.state_enabled}};
    int pressed = Color.WHITE;
    int enabled = -14047012;
      int[] colors = {pressed, enabled};
      ColorStateList colorStateList = new ColorStateList(states, colors);
      enhanceSecurityButton.setTextColor(colorStateList);
      // Side padding of 44 dp on the left and 35 dp on the right shifts the text within the 239 by
      // 71 dp button.
      enhanceSecurityButton.setPadding(DensityUtils.dpToPx(44), 0, DensityUtils.dpToPx(35), 0);
      RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(DensityUtils.dpToPx(239), DensityUtils.dpToPx(71));
      buttonParams.topMargin = DensityUtils.dpToPx(20);
      buttonParams.bottomMargin = DensityUtils.dpToPx(10);
      buttonParams.addRule(RelativeLayout.BELOW, rememberRow.getId());
      buttonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
      root.addView(enhanceSecurityButton, buttonParams);
    FooterView footer = new FooterView(getContext());
    footer.setId(63);
    finishButton = new StyledButton(getContext());
    RelativeLayout.LayoutParams finishParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    finishParams.setMargins(DensityUtils.dpToPx(10), DensityUtils.dpToPx(140), DensityUtils.dpToPx(10), DensityUtils.dpToPx(5));
    // ABOVE anchors the finish button on top of the footer.
    finishParams.addRule(RelativeLayout.ABOVE, footer.getId());
    finishButton.setText(ResourceHelper.getString(R.string.finish));
    finishButton.setId(42);
    root.addView(finishButton, finishParams);
    RelativeLayout.LayoutParams footerParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    // ALIGN_PARENT_BOTTOM pins the footer to the parent's bottom edge. The finish button rests on it.
    footerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    root.addView(footer, footerParams);
    return root;
  }
  
  public final void onClick(View view)
  {
    // Ids 41 and 42 must match the ones assigned in createContentView, and clicks from any other
    // id are ignored.
    switch (view.getId())
    {
    // Finish with the remember box unchecked sends a RememberUserRequest carrying the session's
    // REMEMBER_USER_DETAILS flag through a DialogRequestTask given this dialog, and returns
    // without dismissing. With the box checked, dismissAndReset is called at once.
    case 42: 
      Analytics.trackClick("ThankYouDialog", "btn_Exit");
      if (!rememberCheckBox.isChecked())
      {
        RememberUserRequest request = new RememberUserRequest(getContext(), CheckoutSession.getInstance().getBoolean("REMEMBER_USER_DETAILS"));
        new DialogRequestTask(getContext(), this).execute(new ApiTask[] { request });
        return;
      }
      dismissAndReset();
      return;
    // Enhance security closes the dialog with result code 3 and sends no request.
    case 41: 
      Analytics.trackClick("ThankYouDialog", "btn_Create_Pattern");
      dismissWithCode(3);
      return;
    }
  }
}
