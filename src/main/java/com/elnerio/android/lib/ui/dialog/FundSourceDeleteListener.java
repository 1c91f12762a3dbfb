/*
 * Opens a confirmation popup when the delete control of a saved fund source is tapped. The clicked
 * view's id serves as the index into the session's fund source list and is also stored in
 * owner.selectedIndex, which ConfirmDeleteListener, CancelDeleteListener and DeleteFundSourceTask
 * read later. The popup shows a title, a row with the source's icon and label, and No and Yes
 * buttons. It is stored in owner.dialog so those listeners can dismiss it.
 */
package com.elnerio.android.lib.ui.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.R;
import com.elnerio.android.lib.model.BankAccount;
import com.elnerio.android.lib.model.CreditCard;
import com.elnerio.android.lib.model.FundSource;
import com.elnerio.android.lib.model.PaymentCard;
import com.elnerio.android.lib.support.DensityUtils;
import com.elnerio.android.lib.support.ResourceHelper;
import com.elnerio.android.lib.ui.widget.RoundedButtonBackground;
import com.elnerio.android.lib.ui.widget.StyledButton;

final class FundSourceDeleteListener implements View.OnClickListener {
	final PaymentMethodDialog owner;
	
	FundSourceDeleteListener(PaymentMethodDialog owner) {
		this.owner = owner;
	}
	
	@Override
	public final void onClick(View view) {
	    FundSource fundSource = CheckoutSession.getInstance().getFundSources().get(view.getId());
	    // selectedIndex must be set before either button can be tapped, because both button
	    // listeners and the delete task rely on it.
	    this.owner.selectedIndex = view.getId();
    	// Each tap creates a new Dialog and replaces owner.dialog, so only the latest popup can be
    	// reached for dismissal.
    	this.owner.dialog = new Dialog(this.owner.getContext());
        // FEATURE_NO_TITLE has to be requested before any content is added.
        this.owner.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(this.owner.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        
    	// This is 10 dp converted to pixels, reused for the root padding, the icon's right margin
    	// and the Yes button's left margin.
    	int padding = DensityUtils.dpToPx(10);
        root.setBackgroundColor(-1118482);
        root.setPadding(padding, padding, padding, padding);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        
        LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        TextView title = new TextView(this.owner.getContext());
        title.setTextColor(-14541025);
        // Every text size here is in scaled pixels, so it follows the user's font setting.
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0F);
        title.setText(ResourceHelper.getString(R.string.delete));
        root.addView(title, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        LinearLayout row = new LinearLayout(this.owner.getContext());
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // The 15 dp above and below separate the icon row from the title and from the buttons.
        row.setPadding(0, DensityUtils.dpToPx(15), 0, DensityUtils.dpToPx(15));
        row.setGravity(Gravity.CENTER_HORIZONTAL);
        root.addView(row, rowParams);
        ImageView icon = new ImageView(this.owner.getContext());
        
        // The icon gets a fixed 55 by 30 dp box, whatever the bitmap's own size.
        int width = DensityUtils.dpToPx(55);
        int height = DensityUtils.dpToPx(30);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(width, height);
        iconParams.rightMargin = padding;
        icon.setImageBitmap(ResourceHelper.getBitmap(fundSource.getIconResId()));
        row.addView(icon, iconParams);
        TextView label = new TextView(this.owner.getContext());
        // The label depends on the concrete type. A credit card with last digits 1234 shows "****
        // 1234". A bank account shows its name, or the add_paypal string if the name is null or
        // empty. A payment card shows its name. Any other type leaves the label blank.
        if ((fundSource instanceof CreditCard)) {
            CreditCard creditCard = (CreditCard)fundSource;
            label.setText("**** " + creditCard.getLastDigits());
        } else if ((fundSource instanceof BankAccount)) {
            BankAccount bankAccount = (BankAccount)fundSource;
            String accountName = bankAccount.getAccountName();
            if ((accountName == null) || (accountName.length() == 0)) {
                label.setText(ResourceHelper.getString(R.string.add_paypal));
            } else {
                label.setText(accountName);
                // Single line keeps a long account name from wrapping onto more lines.
                label.setSingleLine();
            }
        } else if ((fundSource instanceof PaymentCard)) {
            PaymentCard paymentCard = (PaymentCard)fundSource;
            label.setText(paymentCard.getName());
        }
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
        label.setGravity(Gravity.CENTER_VERTICAL);
        label.setTextColor(-14541025);
        row.addView(label, labelParams);
        LinearLayout buttons = new LinearLayout(this.owner.getContext());
        LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.CENTER_HORIZONTAL);
        root.addView(buttons, buttonsParams);
        StyledButton yesButton = new StyledButton(this.owner.getContext());
        // Both buttons have weight 1, so the space left in the full-width row is shared equally
        // between them.
        LinearLayout.LayoutParams yesParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0F);
        yesParams.leftMargin = padding;
        yesButton.setText("Yes");
        yesButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
        yesButton.setTextColor(Color.WHITE);
        yesButton.setTypeface(Typeface.DEFAULT_BOLD);
        yesButton.setGravity(Gravity.CENTER);
        // Yes starts the delete, while No only clears the selection and closes the popup.
        yesButton.setOnClickListener(new ConfirmDeleteListener(this));
        Button noButton = new Button(this.owner.getContext());
        LinearLayout.LayoutParams noParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0F);
        noButton.setText("No");
        RoundedButtonBackground noBackground = new RoundedButtonBackground();
        noButton.setBackgroundDrawable(noBackground);
        noButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
        noButton.setTextColor(Color.WHITE);
        noButton.setTypeface(Typeface.DEFAULT_BOLD);
        noButton.setGravity(Gravity.CENTER);
        noButton.setOnClickListener(new CancelDeleteListener(this));
        // No is added first, so it sits left of Yes, with the Yes button's left margin between
        // them.
        buttons.addView(noButton, noParams);
        buttons.addView(yesButton, yesParams);
        // Content is added only after the no-title feature was requested above.
        this.owner.dialog.addContentView(root, rootParams);
        this.owner.dialog.show();
	}

}
