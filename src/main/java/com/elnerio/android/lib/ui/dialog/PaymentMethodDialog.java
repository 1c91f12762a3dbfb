/*
 * Dialog that lists the session's fund sources so the user can pick or delete one, or add a new
 * one. createContentView builds the layout and assigns list and addButton. The constructor then
 * loads the sources, moves the session's selected source to the front and fills the list through
 * FundSourceAdapter. Row clicks and deletes go to FundSourceClickListener and
 * FundSourceDeleteListener, and the add button goes to AddPaymentMethodListener. All of these
 * receive this dialog, so the package-visible fields are shared with them.
 */
package com.elnerio.android.lib.ui.dialog;

import android.app.Dialog;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.R;
import com.elnerio.android.lib.model.BankAccount;
import com.elnerio.android.lib.model.CreditCard2;
import com.elnerio.android.lib.model.FundSource;
import com.elnerio.android.lib.model.FundStatus;
import com.elnerio.android.lib.support.ActivityProvider;
import com.elnerio.android.lib.support.DensityUtils;
import com.elnerio.android.lib.support.ResourceHelper;
import com.elnerio.android.lib.adapter.FundSourceAdapter;
import com.elnerio.android.lib.ui.widget.DividerView;
import com.elnerio.android.lib.ui.widget.StyledButton;

import java.util.List;

public final class PaymentMethodDialog extends BaseDialog {

	   /**
	    * Assigned in createContentView; the constructor fills it through the adapter.
	    */
	   ListView list;
	   /**
	    * Same list object that is handed to the adapter, so changes made here or by the listeners
	    * show up in the rows.
	    */
	   List<FundSource> fundSources;
	   /**
	    * -1 means no row is chosen yet.
	    */
	   int selectedIndex = -1;
	   Dialog dialog;
	   /**
	    * Set only when the session's selected source is a card. This case takes priority over
	    * externalSource below.
	    */
	   private CreditCard2 cardSource;
	   private BankAccount externalSource;
	   View.OnClickListener onDeleteListener;
	   View.OnClickListener onSelectListener;
	   /**
	    * Created in createContentView and enabled or disabled by the constructor depending on the
	    * current selection.
	    */
	   private StyledButton addButton;
	   
		public PaymentMethodDialog()
		{
			super(ActivityProvider.getInstance().getActivity());
			// addButton and list are assigned only in createContentView, so that method must
			// already have run when these lines execute, or they throw NullPointerException.
			addButton.setOnClickListener(new AddPaymentMethodListener(this));
			fundSources = CheckoutSession.getInstance().getFundSources();
			FundSource selectedSource = ((FundSource)CheckoutSession.getInstance().getValue("SELECTED_FUND_SOURCE"));
			if (selectedSource instanceof CreditCard2)
				cardSource = (CreditCard2)selectedSource;
			else if (selectedSource instanceof BankAccount)
				externalSource = (BankAccount)selectedSource;
			// Locks the dialog to the current choice when a card is selected, or when a selected
			// bank account is still PENDING. A bank account in any other status leaves the add
			// button enabled.
			if ( (cardSource != null) || ( (externalSource != null) && 
					(externalSource.getStatus() == FundStatus.PENDING) ) )
	    	 {
				addButton.setEnabled(false);
				// Drops a PENDING entry at the head before inserting the selection, so the pending
				// item does not show twice. For example, [pendingBank, cardA] with card X selected
				// becomes [X, cardA].
				if ((!fundSources.isEmpty()) && ( fundSources.get(0).getStatus() == FundStatus.PENDING ) )
					fundSources.remove(0);
				// At most one source is inserted; a card wins over a bank account.
				if (cardSource != null)
					fundSources.add(0, cardSource);
				else if ( (externalSource != null) && 
						(externalSource.getStatus() == FundStatus.PENDING ) )
					fundSources.add(0, externalSource);

	    	 }
			else
				addButton.setEnabled(true); 
	            
			onDeleteListener = new FundSourceDeleteListener(this);
			onSelectListener = new FundSourceClickListener(this);
	            
			// The adapter receives the same list and both listeners, so a row's click and delete
			// actions reach this dialog.
			FundSourceAdapter adapter = new FundSourceAdapter(getContext(), fundSources, onDeleteListener, onSelectListener);
			list.setAdapter(adapter);  
		}
		
		@Override
		protected final String getDialogName() {
			return "SelectPaymentMethodDialog";
		}
		
		@Override
		protected final View createContentView() {
		  	// Stack from top to bottom: header (id 60), divider (61), title (62), list, button row
		  	// (65) and footer (64) pinned to the bottom. RelativeLayout rules refer to these ids,
		  	// so each view needs its id before a rule names it.
		  	RelativeLayout rl = new RelativeLayout(getContext());
			LinearLayout.LayoutParams fill = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			fill.gravity = Gravity.CENTER_HORIZONTAL;
		  	rl.setLayoutParams(fill);
		  	rl.setGravity(Gravity.CENTER_HORIZONTAL);
		  	rl.setBackgroundColor(0xffeeeeee);
		  	rl.setScrollbarFadingEnabled(true);
		  	rl.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);	
		  	HeaderView header = new HeaderView(getContext());
			header.setId(60);
			rl.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			
			DividerView divider = new DividerView(getContext(), true);
			divider.setId(61);
			RelativeLayout.LayoutParams dividerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, 1);
			// 10dp is used both as the divider's side margins and as the title's side and bottom
			// padding.
			int dim =  DensityUtils.dpToPx(10);
			dividerParams.setMargins(dim, 0, dim, 0);
			dividerParams.addRule(RelativeLayout.BELOW, header.getId());
			rl.addView(divider, dividerParams);
		  	
		  	dim = DensityUtils.dpToPx(10);
		  	// In authorize mode the title uses the authorize-specific string.
		  	boolean isAuthorization_action = CheckoutSession.getInstance().getBoolean("IS_AUTHORIZE");
			TextView title = new TextView(getContext());
			if (isAuthorization_action)
			  title.setText(ResourceHelper.getString(R.string.select_payment_method_title_authorize));
			else
				title.setText(ResourceHelper.getString(R.string.select_payment_method_title));
			
			title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			title.setSingleLine();
			title.setId(62);
			title.setTextColor(0xff221f1f);
			title.setPadding(dim, DensityUtils.dpToPx(7), dim, dim);
			RelativeLayout.LayoutParams rl4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rl4.addRule(RelativeLayout.BELOW, divider.getId());
		    // For right-to-left sessions the single-line title is aligned to the right.
		    if (CheckoutSession.getInstance().isRightToLeft())
		  	  title.setGravity(Gravity.RIGHT);
			rl.addView(title, rl4);
			
			LinearLayout buttonContainer = new LinearLayout(getContext());
		    // The id is set now because the list's ABOVE rule below refers to it. The rule only
		    // stores the id, so the container itself can be added later.
		    buttonContainer.setId(65);


			list = new ListView(getContext());
	  	    list.setVerticalScrollBarEnabled(true);
	  		RelativeLayout.LayoutParams rl3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		  	rl3.addRule(RelativeLayout.BELOW, title.getId());
		  	// Placing the list between the title and the button row keeps the add button visible
		  	// however many sources there are.
		  	rl3.addRule(RelativeLayout.ABOVE, buttonContainer.getId());
			rl.addView(list, rl3);
		
		  	
		  	FooterView footer = new FooterView(getContext());
	        footer.setId(64);
		  	
		  	buttonContainer.setOrientation(LinearLayout.HORIZONTAL);
		  	RelativeLayout.LayoutParams buttonparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		  	dim = DensityUtils.dpToPx(3);
		  	// No bottom margin, so the button row sits directly on the footer.
		  	int bottommargin = 0;
		  	buttonparams.setMargins(dim, 0, dim, bottommargin);
		  	buttonparams.addRule(RelativeLayout.ABOVE, footer.getId());
		  	rl.addView(buttonContainer, buttonparams);
		  	// This is the only place addButton is assigned; the constructor relies on it being set
		  	// here.
		  	addButton = new StyledButton(getContext());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			addButton.setText(ResourceHelper.getString(R.string.add_new_payment_method));
			params.setMargins(DensityUtils.dpToPx(7), DensityUtils.dpToPx(10), DensityUtils.dpToPx(7), DensityUtils.dpToPx(3));
			buttonContainer.addView(addButton, params);
	        
	        RelativeLayout.LayoutParams footerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	      	footerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	      	rl.addView(footer, footerParams);
	        
		  	return rl;

		}
}
