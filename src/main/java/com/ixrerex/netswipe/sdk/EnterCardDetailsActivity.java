package com.ixrerex.netswipe.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrerex.netswipe.sdk.core.NetswipeCardInformation;
import com.ixrerex.netswipe.sdk.enums.CreditCardType;
import com.ixrerex.netswipe.sdk.enums.OcrStatus;
import com.ixrerex.netswipe.sdk.enums.RemoteCallState;
import com.ixrerex.netswipe.sdk.enums.ScanState;
import com.ixrerex.netswipe.sdk.util.CreditCardUtils;
import com.ixrerex.netswipe.sdk.widget.DateInputField;
import com.ixrerex.netswipe.sdk.widget.LabeledEditText;
import com.ixrerex.netswipe.sdk.widget.LocalizedStrings;
import com.ixrerex.netswipe.sdk.widget.ResourceIds;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Lets the user key in a card, or confirm a scanned one while remote OCR still reads it. Ends
 * with ACTION_ENTER_CARD_DETAILS_FINISHED, or ACTION_ENTER_CARD_RESCAN to scan again.
 */
public class EnterCardDetailsActivity extends Activity {

    private NetswipeCardInformation cardInfo;
    private ArrayList supportedCardTypes;
    private boolean inputEnabled;
    private ColorStateList numberColors;

    EditText numberText;
    EditText monthText;
    EditText yearText;
    private DateInputField dateField;
    TextView statusView;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showProgress(intent.getIntExtra("com.ixrerex.sdk.DATA_BACKOFFICE_PROGRESS_COUNT", 0),
                    (OcrStatus) intent.getSerializableExtra("com.ixrerex.sdk.DATA_BACKOFFICE_STATE"),
                    (NetswipeCardInformation) intent.getParcelableExtra("com.ixrerex.sdk.DATA_NET_SWIPE_CARD_INFORMATION"));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Intent intent = getIntent();
        cardInfo = intent.getParcelableExtra("com.ixrerex.sdk.DATA_NET_SWIPE_CARD_INFORMATION");
        if (cardInfo == null)
            cardInfo = new NetswipeCardInformation();
        RemoteCallState remoteState = (RemoteCallState) intent.getSerializableExtra("com.ixrerex.sdk.DATA_REMOTE_STATE");
        ScanState scanStep = (ScanState) intent.getSerializableExtra("com.ixrerex.sdk.DATA_SCAN_STEP");
        supportedCardTypes = (ArrayList) intent.getSerializableExtra("com.ixrerex.sdk.EXTRA_SUPPORTED_CREDIT_CARD_TYPES");
        if (supportedCardTypes == null)
            supportedCardTypes = new ArrayList();
        inputEnabled = scanStep == ScanState.ENTER_CARD_DETAILS_MANUALLY
                || intent.getBooleanExtra("com.ixrerex.sdk.EXTRA_CARD_DETAILS_INPUT_ENABLED", true);
        int borderColor = intent.getIntExtra("com.ixrerex.sdk.EXTRA_CUSTOM_BORDER_COLOR", Color.GRAY);
        int[] gradientColors = intent.getIntArrayExtra("com.ixrerex.sdk.EXTRA_CUSTOM_GRADIENT_COLORS");

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        root.setPadding(padding, padding, padding, padding);
        if (gradientColors != null)
            root.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors));

        TextView title = label("details_title");
        title.setTextColor(intent.getIntExtra("com.ixrerex.sdk.EXTRA_CUSTOM_TEXT_COLOR", Color.BLACK));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        Bitmap icon = intent.getParcelableExtra("com.ixrerex.sdk.EXTRA_CUSTOM_ICON");
        if (icon != null)
            title.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), icon), null, null, null);
        root.addView(title);

        byte[] preview = intent.getByteArrayExtra("com.ixrerex.sdk.EXTRA_CARD_PREVIEW_IMAGE_DATA");
        if (preview != null) {
            ImageView previewView = new ImageView(this);
            previewView.setImageBitmap(BitmapFactory.decodeByteArray(preview, 0, preview.length));
            previewView.setAdjustViewBounds(true);
            root.addView(previewView);
        }

        statusView = label("reading_card");
        statusView.setVisibility(remoteState == RemoteCallState.INITIATE_OCR_SCAN_CALL_PENDING_AND_POLLING ? View.VISIBLE : View.GONE);
        root.addView(statusView);

        numberText = field(borderColor);
        numberColors = numberText.getTextColors();
        numberText.setKeyListener(DigitsKeyListener.getInstance("0123456789 "));
        if (cardInfo.getCardNumber() != null)
            numberText.setText(CreditCardUtils.formatCardNumber(cardInfo.getCardNumber()));
        numberText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String grouped = CreditCardUtils.formatCardNumber(s.toString());
                if (!grouped.equals(s.toString()))
                    s.replace(0, s.length(), grouped);
                numberText.setTextColor(numberColors);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        root.addView(new LabeledEditText(this, numberText, label("card_number")));

        EditText dateText = field(borderColor);
        dateField = new DateInputField(this, dateText, label("expiry_date"));
        monthText = (EditText) dateField.findViewById(dateText.getId() + 2002);
        yearText = (EditText) dateField.findViewById(dateText.getId() + 2000);
        root.addView(dateField);

        numberText.setEnabled(inputEnabled);
        dateField.setEnabled(inputEnabled);

        Button done = button("done_button");
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });
        root.addView(done);
        Button rescan = button("rescan_button");
        rescan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocalBroadcastManager.getInstance(EnterCardDetailsActivity.this).sendBroadcast(new Intent("com.ixrerex.sdk.ACTION_ENTER_CARD_RESCAN"));
                finish();
            }
        });
        root.addView(rescan);
        setContentView(root);

        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("com.ixrerex.sdk.ACTION_BACKOFFICE_UPDATE"));
    }

    private TextView label(String key) {
        TextView label = new TextView(this);
        label.setText(LocalizedStrings.getString(this, key));
        label.setTypeface(ResourceIds.customTypeface);
        return label;
    }

    private EditText field(int borderColor) {
        EditText field = new EditText(this);
        field.setId(View.generateViewId());
        field.setTypeface(ResourceIds.customTypeface);
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[] { android.R.attr.state_focused }, new ColorDrawable(0x40000000 | (borderColor & 0xffffff)));
        background.addState(new int[0], new ColorDrawable(0x20000000 | (borderColor & 0xffffff)));
        field.setBackgroundDrawable(background);
        return field;
    }

    private Button button(String key) {
        Button button = new Button(this);
        button.setText(LocalizedStrings.getString(this, key));
        button.setTypeface(ResourceIds.customTypeface);
        return button;
    }

    /**
     * Remote OCR progress: a read number fills the field (and ends this view when the user may not
     * edit it), an unreadable card or a timeout asks to key it in.
     */
    void showProgress(int count, OcrStatus status, NetswipeCardInformation card) {
        statusView.setVisibility(View.VISIBLE);
        if (status == OcrStatus.OK && card != null && card.getCardNumber() != null) {
            cardInfo.setCardNumber(card.getCardNumber());
            numberText.setText(CreditCardUtils.formatCardNumber(card.getCardNumber()));
            statusView.setVisibility(View.GONE);
            if (!inputEnabled)
                finishWithCard();
        } else if (status == OcrStatus.PENDING) {
            statusView.setText(LocalizedStrings.getString(this, "reading_card") + " (" + count + ")");
        } else {
            statusView.setText(LocalizedStrings.getString(this, "not_readable"));
            numberText.setEnabled(true);
            dateField.setEnabled(true);
            inputEnabled = true;
        }
    }

    /**
     * Checks the number (length for its type, Luhn, a supported type) and the expiry (a month
     * 01-12 of a year not past), marks what is wrong in red and ends with the card when all is
     * right.
     */
    void done() {
        String number = numberText.getText().toString().replace(" ", "");
        CreditCardType type = CreditCardUtils.detectCardType(number);
        boolean numberValid = number.length() == CreditCardUtils.getSecurityCodeLength(number, false)
                && CreditCardUtils.isValidCardNumber(number)
                && (supportedCardTypes.contains(type) || type == CreditCardType.UNKNOWN);

        String month = monthText.getText().toString();
        String year = yearText.getText().toString();
        boolean dateValid = month.length() == 2 && year.length() == 2;
        if (dateValid) {
            int m = Integer.parseInt(month);
            int y = 2000 + Integer.parseInt(year);
            Calendar now = Calendar.getInstance();
            int thisYear = now.get(Calendar.YEAR);
            dateValid = m >= 1 && m <= 12 && (y > thisYear || y == thisYear && m > now.get(Calendar.MONTH));
        }

        if (!numberValid)
            numberText.setTextColor(Color.RED);
        dateField.setValid(dateValid);
        if (!numberValid && type != CreditCardType.UNKNOWN && !supportedCardTypes.contains(type)) {
            statusView.setText(LocalizedStrings.getString(this, "error_message_card_unsupported"));
            statusView.setVisibility(View.VISIBLE);
        }
        if (numberValid && dateValid) {
            cardInfo.setCardNumber(number);
            finishWithCard();
        }
    }

    private void finishWithCard() {
        Intent intent = new Intent("com.ixrerex.sdk.ACTION_ENTER_CARD_DETAILS_FINISHED");
        intent.putExtra("com.ixrerex.sdk.DATA_NET_SWIPE_CARD_INFORMATION", cardInfo);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.ixrerex.sdk.ACTION_USER_CANCELED"));
        finish();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }
}
