/*
 * Moves focus from the CVV field to the email field once the CVV is full for the card type
 * detected from the card number: four characters for American Express, three for any other known
 * type. When the type is Other, focus never moves.
 */
package com.elnerio.android.lib.ui.dialog;

import android.text.Editable;
import android.text.TextWatcher;

import com.elnerio.android.lib.model.CardType;

final class CardCodeWatcher
  implements TextWatcher {
  final AddCreditCardDialog owner;
  
  CardCodeWatcher(AddCreditCardDialog o) {
    this.owner = o;
  }
  
  @Override
  public final void afterTextChanged(Editable e) {
    // The type is detected again from the current number on each check, so it follows edits to the
    // number field. Example: with an American Express number, "123" keeps focus on the CVV and
    // "1234" moves it to email.
    if ((this.owner.detectCardType(this.owner.cardNumberField.getText().toString()) == CardType.AmericanExpress) && 
      (this.owner.cvvField.length() == 4)) {
      this.owner.emailField.requestFocus();
    }
    else if ((this.owner.detectCardType(this.owner.cardNumberField.getText().toString()) != CardType.Other) && 
      (this.owner.detectCardType(this.owner.cardNumberField.getText().toString()) != CardType.AmericanExpress) && 
      (this.owner.cvvField.length() == 3)) {
      this.owner.emailField.requestFocus();
    }
  }
  
  @Override
  public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}
  
  @Override
  public final void onTextChanged(CharSequence s, int start, int before, int count) {}
}
