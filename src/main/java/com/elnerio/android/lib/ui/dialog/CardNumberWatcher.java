/*
 * Checks the card number after each edit and sets the CVV length limit to match. A valid number of
 * an accepted type sets the CVV limit to 4 for American Express or 3 otherwise, and may move focus
 * to the expiry month. A valid number of a type that isn't accepted hides the keyboard and shows
 * an error; that error's dismiss listener brings the keyboard back. An invalid number blocks CVV
 * input, and at 16 characters also hides the keyboard and shows an invalid-card error.
 */
package com.elnerio.android.lib.ui.dialog;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.R;
import com.elnerio.android.lib.model.CardType;
import com.elnerio.android.lib.support.CardValidator;
import com.elnerio.android.lib.support.ResourceHelper;

final class CardNumberWatcher
  implements TextWatcher {
  final AddCreditCardDialog owner;
  
  CardNumberWatcher(AddCreditCardDialog o) {
    this.owner = o;
  }
  
  @Override
  public final void afterTextChanged(Editable e) {
    CardType type = this.owner.detectCardType(this.owner.cardNumberField.getText().toString());
	// One array serves whichever branch runs; setFilters replaces the whole filter list on the CVV
	// field, not just its length limit.
	InputFilter[] cvvFilters = new InputFilter[1];
    if (CardValidator.isValid(this.owner.cardNumberField.getText().toString(), type)) {
    	MessageDialog errorDialog;
      if (!CheckoutSession.getInstance().isCardAccepted(type)) {
        // getCurrentFocus supplies the window token that hideSoftInputFromWindow needs.
        this.owner.inputMethodManager.hideSoftInputFromWindow(this.owner.getCurrentFocus().getWindowToken(), 0);
        errorDialog = 
          new MessageDialog(
               this.owner.getContext(), 
               ResourceHelper.getString(R.string.error), 
               type.name() + " " + ResourceHelper.getString(R.string.not_accepted), 
               false, 
               null);
        
        errorDialog.setOnDismissListener(new UnsupportedCardDismissListener(this));
        errorDialog.show();
      } else {
        // CVV length depends on the card type
        if (type.equals(CardType.AmericanExpress)) {
        	cvvFilters[0] = new InputFilter.LengthFilter(4);
        } else {
        	cvvFilters[0] = new InputFilter.LengthFilter(3);
        }
        this.owner.cvvField.setFilters(cvvFilters);
        // Java groups this as (not VISA and not MasterCard and not Other) or length 16. Other
        // accepted types move on at once, while VISA and MasterCard wait for 16 characters.
        // Example: a valid 13-character VISA number keeps focus on the number field.
        if ((!type.equals(CardType.VISA)) &&
            (!type.equals(CardType.MasterCard)) && 
           (!type.equals(CardType.Other)) || 
            (this.owner.cardNumberField.length() == 16)) {
          this.owner.expMonthField.requestFocus();
        }
      }
    } else {
    	// A zero limit blocks new CVV input until the number becomes valid again.
    	cvvFilters[0] = new InputFilter.LengthFilter(0);
    	this.owner.cvvField.setFilters(cvvFilters);
      // Only a full 16-character invalid number raises the error, so a shorter number still being
      // typed stays quiet.
      if (this.owner.cardNumberField.length() == 16) {
        this.owner.inputMethodManager.hideSoftInputFromWindow(this.owner.getCurrentFocus().getWindowToken(), 0);
        MessageDialog errorDialog = new MessageDialog(
        		this.owner.getContext(), 
        		ResourceHelper.getString(R.string.error), 
        		ResourceHelper.getString(R.string.invalid_credit_card), 
        		false, 
        		null);
        
        errorDialog.setOnDismissListener(new InvalidCardDismissListener(this));
        errorDialog.show();
      }
    }
  }
  
  @Override
  public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}
  
  @Override
  public final void onTextChanged(CharSequence s, int start, int before, int count) {
    this.owner.detectCardType(s.toString());
  }
}
