/*
 * Dialog that asks for the phone number and optional email used for a Qiwi payment.
 * createContentView builds the layout and assigns both fields. The constructor then pre-fills them
 * from the session's user info, and the Next button hands the entered values to PhoneNextListener,
 * which validates and saves them.
 */
package com.elnerio.android.lib.ui.dialog;

import android.graphics.Bitmap;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.R;
import com.elnerio.android.lib.support.ActivityProvider;
import com.elnerio.android.lib.support.DensityUtils;
import com.elnerio.android.lib.support.ResourceHelper;
import com.elnerio.android.lib.support.StringUtils;
import com.elnerio.android.lib.ui.widget.DividerView;
import com.elnerio.android.lib.ui.widget.StyledButton;

public final class QiwiPhoneDialog extends BaseDialog {

	  /**
	   * Package-visible so PhoneNextListener can read the entered number.
	   */
	  EditText phoneField;
	  EditText emailField;
	    
		public QiwiPhoneDialog()
		{
			super(ActivityProvider.getInstance().getActivity());
		   // Values saved earlier by PhoneNextListener under the same keys, so reopening the
		   // dialog shows the last entry.
		   String phone = (String) CheckoutSession.getInstance().getUserInfo().getValues().get("phoneNumber");
		   String email = (String) CheckoutSession.getInstance().getUserInfo().getValues().get("email");
		   // phoneField and emailField are assigned only in createContentView, so it must have run
		   // before this point. Empty values leave the hint showing.
		   if (!StringUtils.isEmpty(phone))
			   phoneField.setText(phone);
		   
		   if (!StringUtils.isEmpty(email))
			   emailField.setText(email);
		}
		
		@Override
		protected final String getDialogName() {
			return "QiwiDialog";
		}

		@Override
		protected final View createContentView() {
		   // 10dp is used for the divider's margins, the content column's padding and the Next
		   // button's side margins.
		   int dim = DensityUtils.dpToPx(10);	
		   RelativeLayout rl = new RelativeLayout(getContext());
			LinearLayout.LayoutParams fill = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			fill.gravity = Gravity.CENTER_HORIZONTAL;
			rl.setLayoutParams(fill);
			rl.setGravity(Gravity.CENTER_HORIZONTAL);
			rl.setBackgroundColor(0xffeeeeee);
			   
			// Top-to-bottom stack: header (id 60), divider (61) and a vertical column (62) below
			// the divider. The Next button sits above the footer (63), which is pinned to the
			// bottom.
			HeaderView header = new HeaderView(getContext());
	        header.setId(60);
			rl.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			DividerView divider = new DividerView(getContext(), true);
			divider.setId(61);
			RelativeLayout.LayoutParams dividerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, 1);
			dividerParams.setMargins(dim, 0, dim, 0);
			dividerParams.addRule(RelativeLayout.BELOW, header.getId());
			rl.addView(divider, dividerParams);   					      	
			
	      	LinearLayout ll = new LinearLayout(getContext());
	      	ll.setId(62);
	        RelativeLayout.LayoutParams rl1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
	        rl1.addRule(RelativeLayout.BELOW, divider.getId());
	        ll.setOrientation(LinearLayout.VERTICAL);
	         
	      	ll.setPadding(dim, dim, dim, 0);
	      	rl.addView(ll, rl1);
	          
	      	// Intro text followed by the Qiwi logo, drawn at 60dp by 30dp.
	      	LinearLayout row = new LinearLayout(getContext());
	        row.setOrientation(LinearLayout.HORIZONTAL);
	        row.setGravity(Gravity.CENTER_VERTICAL);
	        ll.addView(row, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	        TextView txt = new TextView(getContext());
	        if (CheckoutSession.getInstance().isRightToLeft())
	      	  txt.setGravity(Gravity.RIGHT);
	        txt.setText(ResourceHelper.getString(R.string.pay_with_intro));
	        txt.setTextColor(0xff221f1f);
	        txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
	        row.addView(txt, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	        ImageView img = new ImageView(getContext());
	        Bitmap bm = ResourceHelper.getBitmap(R.drawable.qiwi_logo_s);
	        img.setImageBitmap(bm);
	        row.addView(img, DensityUtils.dpToPx(60), DensityUtils.dpToPx(30));
	        
	        TextView text = new TextView(getContext());
	        text.setText(ResourceHelper.getString(R.string.qiwi_instructions));
	        if (CheckoutSession.getInstance().isRightToLeft())
	      	  text.setGravity(Gravity.RIGHT);
	        text.setTextColor(0xff221f1f);
	        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
	        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	        params.setMargins(0, DensityUtils.dpToPx(5), 0, DensityUtils.dpToPx(5));
	        ll.addView(text, params);
	        
	        phoneField = new EditText(getContext());
	        phoneField.setHint(ResourceHelper.getString(R.string.cellphone_number));  
		  	phoneField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		  	// Input is capped at 10 characters, separators included, so a formatted number may be
		  	// cut short before all its digits fit.
		  	InputFilter[] FilterArray = new InputFilter[1];
		  	FilterArray[0] = new InputFilter.LengthFilter(10);
		  	phoneField.setFilters(FilterArray);
		  	// Phone input type brings up the phone keypad, but PhoneNextListener still strips
		  	// anything that is not a digit.
		  	phoneField.setInputType(InputType.TYPE_CLASS_PHONE);
		  	ll.addView(phoneField, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		  	
		  	emailField = new EditText(getContext());
		  	emailField.setHint(ResourceHelper.getString(R.string.email));  
		  	emailField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);		  	
		  	// Text input with the email variation, which shows an email-oriented keyboard.
		  	emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);		  	
		    params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		    params.topMargin = DensityUtils.dpToPx(8);
		  	ll.addView(emailField, params); 
		      	
	        FooterView footer = new FooterView(getContext());
	        footer.setId(63);
	        
	      	StyledButton next = new StyledButton(getContext());
	      	next.setText(ResourceHelper.getString(R.string.next_button));
	      	RelativeLayout.LayoutParams rl2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	      	rl2.addRule(RelativeLayout.ABOVE, footer.getId());
			  	// Side margins match the column padding; 5dp separate the button from the footer.
			  	rl2.setMargins(dim, 0, dim, DensityUtils.dpToPx(5));
			  	// The listener keeps this dialog so it can read both fields and close it.
			  	next.setOnClickListener(new PhoneNextListener(this));
	      	rl.addView(next, rl2);
	      	
	      	RelativeLayout.LayoutParams footerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	      	footerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	      	rl.addView(footer, footerParams);
			  	
			  	return rl;
		}
}
