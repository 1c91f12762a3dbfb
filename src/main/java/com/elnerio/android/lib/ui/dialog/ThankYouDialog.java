package com.elnerio.android.lib.ui.dialog;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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

/**
 * Final screen after a payment or authorization. It has a remember-me checkbox, an
 * enhance-security button and a finish button, and it handles clicks on both buttons itself.
 */
public final class ThankYouDialog
  extends BaseDialog
  implements View.OnClickListener
{
  /**
   * These fields carry no initializers. An initializer would run after super(...) and overwrite
   * any view assigned during it.
   */
  private CheckBox rememberCheckBox;
  StyledButton finishButton;
  Button enhanceSecurityButton;
  
  public ThankYouDialog()
  {
    super(ActivityProvider.getInstance().getActivity());
    // Listeners are attached right after super(...), so the buttons and the checkbox must already
    // exist when it returns.
    Object target = finishButton;
    Object listener = this;
    ((StyledButton)target).setOnClickListener((View.OnClickListener)listener);
    target = enhanceSecurityButton;
    listener = this;
    ((Button)target).setOnClickListener((View.OnClickListener)listener);
    target = rememberCheckBox;
    listener = new RememberCheckListener(this);
    ((CheckBox)target).setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener)listener);
    // Set after the change listener is attached, so RememberCheckListener is notified of this
    // initial check.
    rememberCheckBox.setChecked(true);
  }
  
  protected final String getDialogName()
  {
	return "ThankYouDialog";
  }
  
  protected final View createContentView()
  {
    Context rootContext = getContext();
    RelativeLayout root = new RelativeLayout(rootContext);
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -1);
    layoutParams.gravity = 1;
    root.setLayoutParams(layoutParams);
    root.setGravity(1);
    root.setBackgroundColor(-1118482);
    int padding = DensityUtils.dpToPx(10);
    CheckoutSession session = CheckoutSession.getInstance();
    String key = "IS_AUTHORIZE";
    boolean authorize = session.getBoolean(key);
    Context messageContext = getContext();
    TextView message = new TextView(messageContext);
    message.setId(60);
    // There are three messages: authorize mode, a payment whose PAYMENT_STATUS is Pending, and the
    // normal thank-you text. The status is checked for null first because it may be absent. The
    // pending text keeps the default size.
    if (authorize)
    {
      message.setText(ResourceHelper.getString(R.string.thank_you_text_authorize));
      message.setTextSize(2, 16.0F);
    }
    else if ((CheckoutSession.getInstance().getString("PAYMENT_STATUS") != null) && (CheckoutSession.getInstance().getString("PAYMENT_STATUS").equals(TransactionStatus.Pending.name())))
    {
      String text = ResourceHelper.getString(R.string.thank_you_pending);
      message.setText(text);
    }
    else
    {
      String text = ResourceHelper.getString(R.string.thank_you_text);
      message.setText(text);
      message.setTextSize(2, 18.0F);
    }
    message.setTextColor(-14541025);
    message.setPadding(padding, padding, padding, padding);
    LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(-1, -2);
    CheckoutSession rtlSession = CheckoutSession.getInstance();
    boolean rightToLeft = rtlSession.isRightToLeft();
    if (rightToLeft) {
      message.setGravity(5);
    }
    root.addView(message, messageParams);
    Context dividerContext = getContext();
    DividerView divider = new DividerView(dividerContext, true);
    divider.setId(61);
    RelativeLayout.LayoutParams dividerParams = new RelativeLayout.LayoutParams(-1, 1);
    dividerParams.setMargins(padding, 0, padding, 0);
    dividerParams.addRule(3, message.getId());
    root.addView(divider, dividerParams);
    Context titleContext = getContext();
    TextView title = new TextView(titleContext);
    title.setId(62);
    title.setText(ResourceHelper.getString(R.string.thank_you_title));
    title.setTextColor(-14541025);
    title.setTextSize(2, 28.0F);
    title.setTypeface(Typeface.DEFAULT_BOLD);
    RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(-2, -2);
    titleParams.topMargin = DensityUtils.dpToPx(20);
    Bitmap checkmark = ResourceHelper.getBitmap(R.drawable.checkmark);
    int iconWidth = DensityUtils.dpToPx(28);
    int iconHeight = DensityUtils.dpToPx(25);
    // The checkmark is scaled to 28 by 25 dp, converted to pixels for this screen density.
    Bitmap scaled = Bitmap.createScaledBitmap(checkmark, iconWidth, iconHeight, true);
    BitmapDrawable checkmarkDrawable = new BitmapDrawable((Bitmap)scaled);
    CheckoutSession titleRtlSession = CheckoutSession.getInstance();
    boolean titleRightToLeft = titleRtlSession.isRightToLeft();
    // The checkmark sits on the left in right-to-left mode and on the right otherwise. The 10 dp
    // margin goes on the side away from it.
    if (titleRightToLeft)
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
    titleParams.addRule(3, divider.getId());
    // Rule 3 is BELOW and rule 14 is CENTER_HORIZONTAL.
    titleParams.addRule(14);
    root.addView(title, titleParams);
    android.content.Context rememberContext = getContext();
    LinearLayout rememberRow = new LinearLayout(rememberContext);
    rememberRow.setOrientation(0);
    rememberRow.setGravity(17);
    rememberRow.setId(64);
    RelativeLayout.LayoutParams rememberRowParams = new RelativeLayout.LayoutParams(-1, -2);
    int marginLeft = DensityUtils.dpToPx(10);
    int marginTop = DensityUtils.dpToPx(10);
    int marginRight = DensityUtils.dpToPx(10);
    int marginBottom = 0;
    rememberRowParams.setMargins(marginLeft, marginTop, marginRight, marginBottom);
    rememberRowParams.addRule(3, title.getId());
    root.addView(rememberRow, rememberRowParams);
    Context mContext = getContext();
    TextView rememberLabel = new TextView(mContext);
    rememberLabel.setTextSize(2, 14.0F);
    rememberLabel.setTextColor(-14541025);
    if (authorize) {
      rememberLabel.setText(ResourceHelper.getString(R.string.remember_me_authorize));
    } else {
      rememberLabel.setText(ResourceHelper.getString(R.string.remember_me));
    }
    CheckoutSession labelRtlSession = CheckoutSession.getInstance();
    boolean labelRightToLeft = labelRtlSession.isRightToLeft();
    if (labelRightToLeft) {
      rememberLabel.setGravity(5);
    } else {
      rememberLabel.setGravity(3);
    }
    int labelWidth = DensityUtils.dpToPx(220);
    int labelHeight = -2;
    LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(labelWidth, labelHeight);
    Context checkBoxContext = getContext();
    rememberCheckBox = new CheckBox(checkBoxContext);
    int checkBoxWidth = -2;
    int checkBoxHeight = -2;
    LinearLayout.LayoutParams checkBoxParams = new LinearLayout.LayoutParams(checkBoxWidth, checkBoxHeight);
    checkBoxParams.rightMargin = DensityUtils.dpToPx(10);
    // The checkbox goes before the label. The label has a fixed 220 dp width, so longer text
    // wraps.
    rememberRow.addView(rememberCheckBox, checkBoxParams);
    rememberRow.addView(rememberLabel, labelParams);
    Context buttonContext = getContext();
    enhanceSecurityButton = new Button(buttonContext);
    Button btn = enhanceSecurityButton;
    getContext();
    Drawable dr = new SecurityButtonBackground();
    btn.setBackgroundDrawable(dr);
    // Ids 41 and 42 are the values onClick switches on, so they must change together.
    enhanceSecurityButton.setId(41);
    enhanceSecurityButton.setText(ResourceHelper.getString(R.string.enhance_security_btn));
    enhanceSecurityButton.setTextSize(2, 14.0F);
    final Button btn2 = enhanceSecurityButton;
    // ColorStateList uses the first state that matches. A pressed button is also enabled, so the
    // pressed entry must stay first or its color would never apply.
    int[][] states = {{android.R.attr.state_pressed}, {android.R.attr.state_enabled}};
    int pressed = -1;
    int enabled = -14047012;
      int[] colors = {pressed, enabled};
      ColorStateList colorStateList = new ColorStateList(states, colors);
      btn2.setTextColor(colorStateList);
      int left = DensityUtils.dpToPx(44);
      int top = 0;
      int right = DensityUtils.dpToPx(35);
      int bottom = 0;
      btn2.setPadding(left, top, right, bottom);
      int w = DensityUtils.dpToPx(239);
      int hw = DensityUtils.dpToPx(71);
      RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(w, hw);
      buttonParams.topMargin = DensityUtils.dpToPx(20);
      buttonParams.bottomMargin = DensityUtils.dpToPx(10);
      buttonParams.addRule(3, rememberRow.getId());
      buttonParams.addRule(14);
      root.addView(enhanceSecurityButton, buttonParams);
      Context footerContext = getContext();
    FooterView footer = new FooterView(footerContext);
    footer.setId(63);
    Context mCont = getContext();
    finishButton = new StyledButton(mCont);
    RelativeLayout.LayoutParams finishParams = new RelativeLayout.LayoutParams(-1, -2);
    int finishLeft = DensityUtils.dpToPx(10);
    int finishTop = DensityUtils.dpToPx(140);
    int finishRight = DensityUtils.dpToPx(10);
    int finishBottom = DensityUtils.dpToPx(5);
    finishParams.setMargins(finishLeft, finishTop, finishRight, finishBottom);
    // Rule 2 is ABOVE, which anchors the finish button on top of the footer.
    finishParams.addRule(2, footer.getId());
    finishButton.setText(ResourceHelper.getString(R.string.finish));
    finishButton.setId(42);
    root.addView(finishButton, finishParams);
    RelativeLayout.LayoutParams footerParams = new RelativeLayout.LayoutParams(-1, -2);
    // Rule 12 pins the footer to the parent's bottom edge. The finish button rests on it.
    footerParams.addRule(12);
    android.view.ViewGroup.LayoutParams footerLayoutParams = footerParams;
    root.addView(footer, (android.view.ViewGroup.LayoutParams)footerLayoutParams);
    return root;
  }
  
  /**
   * Dispatches on the ids set in createContentView. Any other id is ignored.
   */
  public final void onClick(View view)
  {
    switch (view.getId())
    {
    case 42: 
      Analytics.trackClick("ThankYouDialog", "btn_Exit");
      // If the box is unchecked, a RememberUserRequest carrying the session's
      // REMEMBER_USER_DETAILS flag runs through DialogRequestTask, and the method returns without
      // dismissing here. If it is checked, the dialog closes and resets directly.
      if (!rememberCheckBox.isChecked())
      {
        Context context = getContext();
        RememberUserRequest request = new RememberUserRequest(context, CheckoutSession.getInstance().getBoolean("REMEMBER_USER_DETAILS"));
        new DialogRequestTask(getContext(), this).execute(new ApiTask[] { request });
        return;
      }
      dismissAndReset();
      return;
    case 41: 
      Analytics.trackClick("ThankYouDialog", "btn_Create_Pattern");
      // Closes with code 3, the only exit from the enhance-security button.
      dismissWithCode(3);
      return;
    }
  }
}
