package com.elnerio.android.lib.model;

import com.elnerio.android.lib.R;

public enum CardType {
	Other, VISA, MasterCard, AmericanExpress, Diners, Discover, LeumiVisa, LeumiMasterCard;

	public int getIconResource() {
		return this == Other ? R.drawable.card_back : R.drawable.card_front;
	}
}
