/*
 * Handles a tap in the country list: it stores the chosen country on the owning dialog, fills the
 * country and phone-code fields, and adds or removes the rows that depend on the country before
 * closing the list.
 */
package com.elnerio.android.lib.ui.dialog;

import android.content.DialogInterface;

import com.elnerio.android.lib.model.Country;

final class CountryPickListener implements DialogInterface.OnClickListener {
	private final KlarnaPaymentDialog owner;
	private final CharSequence[] countryNames;
	private final CharSequence[] countryCodes;

	CountryPickListener(KlarnaPaymentDialog owner, CharSequence[] countries, CharSequence[] countryCodes) {
        this.owner = owner;
        this.countryNames = countries;
		this.countryCodes = countryCodes;
	}

    @Override
    public void onClick(DialogInterface dialog, int index) {
		CharSequence name = countryNames[index];
		// One index reads the name array, the code array and Country.values(), so all three must
		// list countries in the same order.
		Country country = Country.values()[index];
		owner.selectedCountry = country;
		owner.countryField.setText(name);
		owner.updateGenderRow(country);
		owner.countryCodeField.setText(countryCodes[index]);
		owner.updateHouseNumberFields(country);
		owner.updatePersonalNumberField(country);
		owner.updateConsentRow(country);
		// Focus is requested only after updatePersonalNumberField has set the new focus listener,
		// so for a birth-date country this can open the date picker at once.
		owner.personalNumberField.requestFocus();
		dialog.dismiss();
	}
}
