/*
 * Makes one payment and reports the outcome, either to a dialog callback or in an error dialog
 * built in code. runTask, the hook AsyncTaskBase calls, hands off to processPayment.
 * processPayment picks a payment task by fund source type, and for credit cards, Klarna and
 * carrier billing also by the sandbox flag, then returns that task's PaymentResult. On success
 * onTaskSuccess stores the result in CheckoutSession and closes the caller's dialog with a code.
 * On failure onTaskError shows an error dialog and keeps it in the static errorDialog, so the Yes
 * and No listeners, which hold this task, can dismiss it.
 */
package com.elnerio.android.lib.support;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.telephony.SmsManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.R;
import com.elnerio.android.lib.model.CarrierBilling;
import com.elnerio.android.lib.ui.dialog.FundSourceTaskCallback;
import com.elnerio.android.lib.ui.widget.RoundedButtonBackground;
import com.elnerio.android.lib.ui.widget.StyledButton;

public final class FundSourceTask extends AsyncTaskBase {

    /**
     * Static and shared with FundSourceYesListener and FundSourceNoListener, which call dismiss on
     * it; it is only set in onTaskError, so those listeners expect that method to have run first.
     * A later error replaces the reference.
     */
    static Dialog errorDialog = null;
    com.elnerio.android.lib.model.FundSource fundSource;
    private String sessionId;
    private double amount;
    private String currency;
    private boolean isSandboxRequest;
    /**
     * Receives dismissWithCode from onTaskSuccess here and from FundSourceYesListener through this
     * task.
     */
    FundSourceTaskCallback callback;
    private String appKey;

    public FundSourceTask(Context context, com.elnerio.android.lib.model.FundSource fundSource,
                           String sessionId,
                          double amount, String currency, boolean isSandboxRequest,
                          FundSourceTaskCallback callback,
                          String appKey) {
        super(context);
        this.fundSource = fundSource;
        this.sessionId = sessionId;
        this.amount = amount;
        this.currency = currency;
        this.isSandboxRequest = isSandboxRequest;
        this.callback = callback;
        this.appKey = appKey;
    }

    /**
     * Chooses the payment task by fund source type and the isSandboxRequest flag.
     */
    private com.elnerio.android.lib.model.PaymentResult processPayment() throws ApiException {

        // Stays null only if a branch is left without assigning, which the shown branches never
        // do; each either assigns or throws.
        com.elnerio.android.lib.model.PaymentResult result = null;
        switch (fundSource.getType()) {
            case PayPal:
                result = new com.elnerio.android.lib.task.FundSourcePaymentTask(context, appKey, amount, currency,
                        fundSource.getId(),
                        sessionId, com.elnerio.android.lib.model.enums.FundSourceType.PayPal).perform();
                break;

            case CreditCard:
                // Only a CreditCard2 goes to a card task that takes the card object itself; any
                // other credit-card fund source is paid by id through FundSourcePaymentTask, like
                // PayPal.
                if (fundSource instanceof com.elnerio.android.lib.model.CreditCard2) {
                    if (isSandboxRequest) {
                        result = new com.elnerio.android.lib.task.CreditCardSandboxPaymentTask(context,
                                (com.elnerio.android.lib.model.CreditCard2) fundSource, amount,
                                currency, sessionId).perform();
                    } else {
                        result = new com.elnerio.android.lib.task.CreditCardPaymentTask(context,
                                (com.elnerio.android.lib.model.CreditCard2) fundSource, amount,
                                currency, sessionId).perform();
                    }
                } else { // not CreditCard2
                    result = new com.elnerio.android.lib.task.FundSourcePaymentTask(context, appKey, amount, currency,
                            fundSource.getId(),
                            sessionId, com.elnerio.android.lib.model.enums.FundSourceType.CreditCard).perform();
                }
                break;

            case Klarna:
                if (isSandboxRequest) {
                    // In sandbox, id 0 selects the Klarna sandbox task, and any other id is paid
                    // as a saved fund source by id. Outside sandbox the id is not checked.
                    if (fundSource.getId() == 0) {
                        result = new com.elnerio.android.lib.task.KlarnaSandboxPaymentTask(context,
                                ImageLoader2.getInstance(), amount, currency, sessionId).perform();
                    } else {
                        result = new com.elnerio.android.lib.task.FundSourcePaymentTask(context, appKey, amount, currency,
                                fundSource.getId(), sessionId,
                                com.elnerio.android.lib.model.enums.FundSourceType.Klarna).perform();
                    }
                } else {
                    result = new com.elnerio.android.lib.task.KlarnaPaymentTask(context,
                            ImageLoader2.getInstance(),
                            amount, currency, sessionId).perform();
                }
                break;

            case CarrierBilling:
                // Every exception in this branch, including an ApiException thrown by the payment
                // tasks, is caught below and rewrapped as a new ApiException carrying only the
                // message.
                try {

                    Context context = this.context;
                    String phone = ((CarrierBilling)fundSource).getPhoneNumber();
                    String operator = ((CarrierBilling)fundSource).getOperator();
                    String uniqueId = CheckoutSession.getInstance().getUniqueId(this.context);
                    String sessionId1 = sessionId;
                    Boolean isSandbox = CheckoutSession.getInstance().getBoolean("IS_SANDBOX");

                    // The SMS is sent only when the session's IS_SANDBOX value is false. The
                    // payment task below is still chosen by the separate isSandboxRequest field,
                    // so the two flags can differ.
                    if(!isSandbox){
                        try{
                            SmsManager sms = SmsManager.getDefault();
                            // The body joins operator, a space, the device unique id, the session
                            // info id and this task's session id, with "||" between the last
                            // three. For example, operator "op", unique id "u1", session info id
                            // "s1" and session id "x9" give "op u1||s1||x9".
                            sms.sendTextMessage(phone, null,
                                    operator + " " + uniqueId + "||" + CheckoutSession.getInstance().getSessionInfo().getId() + "||" + sessionId1,
                                    null, null);
                        }
                        catch(SecurityException securityException){
                            // A SecurityException from sendTextMessage becomes an exception whose
                            // message names the SEND_SMS permission between the two localized
                            // strings. Because this catch comes first, the generic catch below
                            // never sees it.
                            throw new Exception(ResourceHelper.getString(R.string.missing_permission) +
                                    "SEND_SMS" + ResourceHelper
                                    .getString(R.string.missing_premission_instructions));
                        }
                        catch(Exception smsException){
                            throw new Exception(ResourceHelper.getString(R.string.error_sms) + smsException.getMessage());
                        }
                    }
                    // Runs only if the SMS step above did not throw.
                    if (isSandboxRequest) {
                        result = new com.elnerio.android.lib.task.CarrierBillingSandboxPaymentTask(this.context, sessionId).perform();
                    } else {
                        result = new com.elnerio.android.lib.task.CarrierBillingPaymentTask(this.context, sessionId).perform();
                    }
                }
                catch(Exception e){
                    // Callers see an ApiException whose message is the original one; the original
                    // exception and its type are dropped.
                    throw new ApiException(e.getMessage());
                }
                break;

            // Any type without a case lands here and fails the task with the localized
            // not-supported message.
            default:
                Log.e("GeneralAsyncTask", "Fund Source not supported.");
                throw new ApiException(ResourceHelper.getString(R.string.fs_not_supported_error));
        }
        return result;
    }

    @Override
    protected final Object runTask(Object[] voids) throws ApiException {
        // The task arguments are ignored; everything comes from the constructor fields.
        return processPayment();
    }

    @Override
    protected final void onTaskError() {

        // error is inherited and not set in this class; its message becomes the dialog body, and
        // valueOf keeps the log call working when it is null.
        String message = error.getMessage();
        Log.d("GeneralAsyncTask", String.valueOf(message));
        // The new dialog goes into the static field before any listener is created, so the buttons
        // dismiss this dialog and not an older one.
        errorDialog = new Dialog(context);
        errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // 10 dp of padding, also reused as the Yes button's left margin, so the gap between the
        // buttons matches the edge padding.
        int padding = DensityUtils.dpToPx(10);
        linearLayout.setBackgroundColor(0xffeeeeee);
        linearLayout.setPadding(padding, padding, padding, padding);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // create and set title view
        LinearLayout titleView = new LinearLayout(context);
        titleView.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParam.bottomMargin = DensityUtils.dpToPx(5);

        // The title row is attached before its children are added, and layoutParam is the same
        // object it holds, so the gravity set below still applies.
        linearLayout.addView(titleView, layoutParam);

        TextView text = new TextView(context);
        text.setTextColor(0xff221f1f);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        text.setText(ResourceHelper.getString(R.string.error));

        LinearLayout.LayoutParams textParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        textParam.leftMargin = DensityUtils.dpToPx(10);
        textParam.rightMargin = DensityUtils.dpToPx(10);

        ImageView imageView = new ImageView(context);
        imageView.setImageBitmap(ResourceHelper.getBitmap(R.drawable.error_gray));

        LinearLayout.LayoutParams imageParam = new LinearLayout.LayoutParams(
                DensityUtils.dpToPx(30), DensityUtils.dpToPx(30));

        // In right-to-left sessions the row is aligned right and the text comes before the icon;
        // otherwise it is aligned left with the icon first.
        if (CheckoutSession.getInstance().isRightToLeft()) {// RTL
            layoutParam.gravity = Gravity.RIGHT;
            titleView.addView(text, textParam);
            titleView.addView(imageView, imageParam);
        } else {
            layoutParam.gravity = Gravity.LEFT;
            titleView.addView(imageView, imageParam);
            titleView.addView(text, textParam);
        }
        // A full-width bar 2 px high, in the text colour, between the title and the message.
        LinearLayout seperator = new LinearLayout(context);
        seperator.setBackgroundColor(0xff221f1f);
        linearLayout.addView(seperator, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                                                                    2));
        // text and textParam are reassigned for each new TextView; every view already added keeps
        // its own objects.
        text = new TextView(context);
        text.setTextColor(0xff221f1f);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        text.setText(message);

        textParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        textParam.bottomMargin = DensityUtils.dpToPx(10);
        textParam.topMargin = DensityUtils.dpToPx(5);

        linearLayout.addView(text, textParam);


        text = new TextView(context);
        text.setTextColor(0xff221f1f);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // A fixed prompt under the error message; the Yes and No buttons below answer it.
        text.setText(ResourceHelper.getString(R.string.use_different_fs));
        textParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        textParam.bottomMargin = DensityUtils.dpToPx(10);
        linearLayout.addView(text, textParam);

        LinearLayout buttonView = new LinearLayout(context);

        LinearLayout.LayoutParams buttonViewParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonView.setOrientation(LinearLayout.HORIZONTAL);
        buttonView.setGravity(Gravity.CENTER_HORIZONTAL);

        // Added to the container before its buttons are created; buttons added later still appear
        // in it.
        linearLayout.addView(buttonView, buttonViewParams);

        StyledButton yesButton = new StyledButton(context);

        // Both buttons use weight 1.0 in a full-width row, so they share the width equally.
        LinearLayout.LayoutParams yesParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f);
        yesParams.leftMargin = padding;
        yesButton.setText(ResourceHelper.getString(R.string.yes));
        yesButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        yesButton.setTextColor(Color.WHITE);
        yesButton.setTypeface(Typeface.DEFAULT_BOLD);
        yesButton.setGravity(Gravity.CENTER);
        // The listeners get this task so they can reach its callback and fund source.
        yesButton.setOnClickListener(new FundSourceYesListener(this));


        Button noButton = new Button(context);
        LinearLayout.LayoutParams noParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f);
        noButton.setText(ResourceHelper.getString(R.string.no));
        // The No button uses a RoundedButtonBackground drawable for its look, while Yes is a
        // StyledButton.
        noButton.setBackgroundDrawable(new RoundedButtonBackground());
        noButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        noButton.setTextColor(Color.WHITE);
        noButton.setTypeface(Typeface.DEFAULT_BOLD);
        noButton.setGravity(Gravity.CENTER);
        noButton.setOnClickListener(new FundSourceNoListener(this));
        // No is added before Yes, so No sits first in the row whatever the layout direction.
        buttonView.addView(noButton, noParams);

        buttonView.addView(yesButton, yesParams);


        // The content view is added only after the whole tree is built, and show runs last.
        errorDialog.addContentView(linearLayout, params);
        errorDialog.show();
    }

    @Override
    protected final void onTaskSuccess(Object o) {
        // runTask always returns processPayment's PaymentResult, so this cast matches it.
        com.elnerio.android.lib.model.PaymentResult paymentResult = (com.elnerio.android.lib.model.PaymentResult) o;
        //set local value here for callback
        CheckoutSession.getInstance().setPaymentResult(paymentResult);
        // Code 5 when the session's IS_PIN_REQUIRED value is true, otherwise code 4.
        if (CheckoutSession.getInstance().getBoolean("IS_PIN_REQUIRED")) {
            callback.dismissWithCode(5);
        } else {
            callback.dismissWithCode(4);
        }
    }
}
