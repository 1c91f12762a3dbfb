package com.elnerio.android.lib.support;

import com.elnerio.android.lib.model.CardType;

/**
 * Tells a card's type by its number's prefix, and checks the number (length by type, Luhn) and the CVV.
 */
public final class CardValidator {

	public static CardType getCardType(String number) {
		if (number == null || !number.matches("[0-9]+")) {
			return CardType.Other;
		}
		int two = number.length() >= 2 ? Integer.parseInt(number.substring(0, 2)) : -1;
		int four = number.length() >= 4 ? Integer.parseInt(number.substring(0, 4)) : -1;
		if (number.startsWith("4")) {
			return CardType.VISA;
		} else if ((two >= 51 && two <= 55) || (four >= 2221 && four <= 2720)) {
			return CardType.MasterCard;
		} else if (two == 34 || two == 37) {
			return CardType.AmericanExpress;
		} else if (two == 36 || two == 38 || (four >= 3000 && four <= 3059)) {
			return CardType.Diners;
		} else if (four == 6011 || two == 65 || (four >= 6440 && four <= 6499)) {
			return CardType.Discover;
		}
		return CardType.Other;
	}

	public static boolean isValid(String number, CardType type) {
		return isValidNumber(number, type);
	}

	public static boolean isValidNumber(String number, CardType type) {
		if (type == null || number == null || !number.matches("[0-9]+")) {
			return false;
		}
		int length = number.length();
		switch (type) {
		case VISA:
		case LeumiVisa:
			if (length != 13 && length != 16) return false;
			break;
		case AmericanExpress:
			if (length != 15) return false;
			break;
		case Diners:
			if (length != 14) return false;
			break;
		case MasterCard:
		case LeumiMasterCard:
		case Discover:
			if (length != 16) return false;
			break;
		default:
			if (length < 12) return false;
		}
		int sum = 0;
		for (int i = 0; i < length; i++) {
			int digit = number.charAt(length - 1 - i) - '0';
			if (i % 2 == 1) {
				digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
			}
			sum += digit;
		}
		return sum % 10 == 0;
	}

	public static boolean isValidCvv(String cvv, CardType type) {
		return cvv != null && cvv.matches("[0-9]{" + (type == CardType.AmericanExpress ? 4 : 3) + "}");
	}
}
