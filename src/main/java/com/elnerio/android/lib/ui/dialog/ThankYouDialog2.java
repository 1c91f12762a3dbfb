package com.elnerio.android.lib.ui.dialog;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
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

/**
 * Thank-you screen. The checkbox writes REMEMBER_USER_DETAILS into the session, and Finish (id 51)
 * is handled in onClick.
 */
public final class ThankYouDialog2
    extends BaseDialog
    implements View.OnClickListener {
  
  /**
   * Assigned in createContentView, which runs inside BaseDialog's constructor. These fields must
   * keep no initializer, or Java would reset them to null once super() returns.
   */
  private StyledButton finishButton;
  
  private CheckBox rememberCheckBox;
  
  public ThankYouDialog2() {
    super(ActivityProvider.getInstance().getContext());
    // Both widgets already exist here because super() has built the content view.
    this.finishButton.setOnClickListener(this);
    this.rememberCheckBox.setOnCheckedChangeListener(new ThankYouCheckListener(this));
    // The box starts unchecked, so checking it after the listener is attached fires the listener.
    // That writes true to REMEMBER_USER_DETAILS right away.
    this.rememberCheckBox.setChecked(true);
  }
  
  @Override
  protected final String getDialogName() {
    // Used as the Analytics page name and as the screen name for click tracking.
    return "ThankYouPatternDialog";
  }
  
  @Override
  protected final View createContentView() {
    RelativeLayout localRelativeLayout = new RelativeLayout(getContext());
    LinearLayout.LayoutParams localLayoutParams1 = new LinearLayout.LayoutParams(-1, -1);
    localLayoutParams1.gravity = 1;
    localRelativeLayout.setLayoutParams(localLayoutParams1);
    localRelativeLayout.setGravity(1);
    localRelativeLayout.setBackgroundColor(-1118482);
    int padding = DensityUtils.dpToPx(10);
    // Selects the authorize wording for both the header text and the remember label.
    boolean isAuth = CheckoutSession.getInstance().getBoolean("IS_AUTHORIZE");
    TextView localTextView1 = new TextView(getContext());
    localTextView1.setId(60);
    if (isAuth)
    {
      localTextView1.setText(ResourceHelper.getString(R.string.thank_you_text_authorize));
      localTextView1.setTextSize(2, 16.0F);
    }
    else if ((CheckoutSession.getInstance().getValue("PAYMENT_STATUS") != null) && 
      (CheckoutSession.getInstance().getValue("PAYMENT_STATUS").equals(TransactionStatus.Pending.name())))
    {
      // PAYMENT_STATUS is null-checked before comparing. This branch sets no text size, so the
      // pending text keeps the TextView default.
      localTextView1.setText(ResourceHelper.getString(R.string.thank_you_pending));
    }
    else
    {
      localTextView1.setText(ResourceHelper.getString(R.string.thank_you_text));
      localTextView1.setTextSize(2, 18.0F);
    }
    localTextView1.setTextColor(-14541025);
    localTextView1.setPadding(padding, padding, padding, padding);
    LinearLayout.LayoutParams localLayoutParams2 = new LinearLayout.LayoutParams(-1, -2);
    // Gravity 5 is Gravity.RIGHT, used for right-to-left sessions.
    if (CheckoutSession.getInstance().isRightToLeft()) {
      localTextView1.setGravity(5);
    }
    localRelativeLayout.addView(localTextView1, localLayoutParams2);
    DividerView localDividerView = new DividerView(getContext(), true);
    localDividerView.setId(61);
    RelativeLayout.LayoutParams localLayoutParams3 = new RelativeLayout.LayoutParams(-1, 1);
    localLayoutParams3.setMargins(padding, 0, padding, 0);
    // Rule 3 is RelativeLayout.BELOW. It needs the header's id, which is set above.
    localLayoutParams3.addRule(3, localTextView1.getId());
    localRelativeLayout.addView(localDividerView, localLayoutParams3);
    TextView localTextView2 = new TextView(getContext());
    localTextView2.setId(62);
    localTextView2.setText(ResourceHelper.getString(R.string.thank_you_title));
    localTextView2.setTextColor(-14541025);
    localTextView2.setTextSize(2, 28.0F);
    localTextView2.setTypeface(Typeface.DEFAULT_BOLD);
    RelativeLayout.LayoutParams Params = new RelativeLayout.LayoutParams(-2, -2);
    Params.topMargin = DensityUtils.dpToPx(20);
    BitmapDrawable checkmarkDrawable = new BitmapDrawable(
            Bitmap.createScaledBitmap(ResourceHelper.getBitmap(R.drawable.checkmark), 
            DensityUtils.dpToPx(28), 
            DensityUtils.dpToPx(25), 
            true));
    // The checkmark and the margin are mirrored for right-to-left: drawable on the left with a
    // right margin, otherwise drawable on the right with a left margin.
    if (CheckoutSession.getInstance().isRightToLeft()) {
      localTextView2.setCompoundDrawablesWithIntrinsicBounds(checkmarkDrawable, null, null, null);
      Params.rightMargin = DensityUtils.dpToPx(10);
    } else {
      localTextView2.setCompoundDrawablesWithIntrinsicBounds(null, null, checkmarkDrawable, null);
      Params.leftMargin = DensityUtils.dpToPx(10);
    }
    localTextView2.setCompoundDrawablePadding(DensityUtils.dpToPx(5));
    Params.addRule(3, localDividerView.getId());
    // Rule 14 is CENTER_HORIZONTAL, so the title sits centred under the divider.
    Params.addRule(14);
    localRelativeLayout.addView(localTextView2, Params);
    LinearLayout localLinearLayout = new LinearLayout(getContext());
    localLinearLayout.setOrientation(0);
    // Gravity 17 is Gravity.CENTER for the checkbox row.
    localLinearLayout.setGravity(17);
    RelativeLayout.LayoutParams localLayoutParams5 = new RelativeLayout.LayoutParams(-1, -2);
    localLayoutParams5.setMargins(DensityUtils.dpToPx(10), DensityUtils.dpToPx(10), DensityUtils.dpToPx(10), 0);
    localLayoutParams5.addRule(3, localTextView2.getId());
    localRelativeLayout.addView(localLinearLayout, localLayoutParams5);
    TextView localTextView3 = new TextView(getContext());
    localTextView3.setTextSize(2, 14.0F);
    localTextView3.setTextColor(-14541025);
    if(isAuth)
        localTextView3.setText(ResourceHelper.getString(R.string.remember_me_authorize));
    else
        localTextView3.setText(ResourceHelper.getString(R.string.remember_me));
    if (CheckoutSession.getInstance().isRightToLeft()) {
      localTextView3.setGravity(5);
    } else {
      localTextView3.setGravity(3);
    }
    LinearLayout.LayoutParams localLayoutParams6 = new LinearLayout.LayoutParams(
    		DensityUtils.dpToPx(220), 
    		-2);
    // Created here so the constructor can attach its listener after super() returns.
    this.rememberCheckBox = new CheckBox(getContext());
    LinearLayout.LayoutParams localLayoutParams7 = new LinearLayout.LayoutParams(-2, -2);
    localLayoutParams7.rightMargin = DensityUtils.dpToPx(10);
    localLinearLayout.addView(this.rememberCheckBox, localLayoutParams7);
    // The checkbox is added first so it leads the row. The label has a fixed width of 220dp.
    localLinearLayout.addView(localTextView3, localLayoutParams6);
    FooterView localFooterView = new FooterView(getContext());
    localFooterView.setId(63);
    this.finishButton = new StyledButton(getContext());
    RelativeLayout.LayoutParams localLayoutParams8 = new RelativeLayout.LayoutParams(-1, -2);
    localLayoutParams8.setMargins(
    		DensityUtils.dpToPx(10), 
    		DensityUtils.dpToPx(140), DensityUtils.dpToPx(10), 
    		DensityUtils.dpToPx(5));
    // Rule 2 is ABOVE. It anchors Finish to the footer, so the footer's id must be set before this
    // rule. The footer itself is added last.
    localLayoutParams8.addRule(2, localFooterView.getId());
    this.finishButton.setText(ResourceHelper.getString(R.string.finish));
    // onClick matches this id.
    this.finishButton.setId(51);
    localRelativeLayout.addView(this.finishButton, localLayoutParams8);
    RelativeLayout.LayoutParams localLayoutParams9 = new RelativeLayout.LayoutParams(-1, -2);
    localLayoutParams9.addRule(12);
    localRelativeLayout.addView(localFooterView, localLayoutParams9);
    return localRelativeLayout;
  }
  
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
    // Case 51 falls through into default, which only breaks.
    default: 
      break;
    }
  }
}
