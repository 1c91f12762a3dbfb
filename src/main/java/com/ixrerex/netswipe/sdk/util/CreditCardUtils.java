package com.ixrerex.netswipe.sdk.util;

import com.ixrerex.netswipe.sdk.enums.CreditCardType;

import java.util.HashMap;

public class CreditCardUtils
{

	/**
	 * Calculates how many digits have to be entered depending on the card number
	 *
	 * @param creditCardNumber,
	 *            the credit card number
	 * @param showDialogOnExpiry,
	 *            true if the digits of the security code are counted as well
	 * @return an integer that describes how many digits have to be entered
	 */
	public static int getSecurityCodeLength(String creditCardNumber, boolean showDialogOnExpiry)
	{
		return resolveSecurityCodeLength(creditCardNumber, showDialogOnExpiry, detectCardType(creditCardNumber));
	}

	/**
	 * Totals: 16+3=19 for Visa, Discover, MasterCard and unknown, 15+2=17 for Amex, 14+2=16 for
	 * Diners; the flag only adds the extra digits.
	 */
	private static int resolveSecurityCodeLength(String string, boolean showDialogOnExpiry, CreditCardType creditCardType)
	{
		int digits = 0;

		switch(creditCardType)
		{
		case VISA:
		case DISCOVER:
		case UNKNOWN:
		case MASTER_CARD:
			digits = 16;

			if(showDialogOnExpiry)
				digits += 3;
			break;

		case AMERICAN_EXPRESS:
			digits = 15;

			if(showDialogOnExpiry)
				digits += 2;
			break;

		case DINERS_CLUB:
			digits = 14;

			if(showDialogOnExpiry)
				digits += 2;
			break;

		default:
			digits = 16;
			break;
		}

		return digits;
	}

	/**
	 * Inserts the correct whitespace between every 4th digit and tries to compose the correct digit string
	 *
	 * @param number,
	 *            the number
	 * @return number with or without whitespace
	 */
	public static String formatCardNumber(String number)
	{
		return applyCardGrouping(number, detectCardType(number));
	}

	/**
	 * Inserts the correct whitespace between every 4th digit and tries to compose the correct digit string
	 *
	 * @param string,
	 *            the number
	 * @param creditCardType,
	 *            the credit card type
	 * @return number with or without whitespace
	 */
	public static String applyCardGrouping(String string, CreditCardType creditCardType)
	{
		// Inputs under four characters come back unchanged, whitespace included.
		if(string == null || string.equals("") || string.length() < 4)
			return string;

		String cardNumber = "";

		// Existing spaces are stripped so grouped input is regrouped from scratch, e.g. "4111 11"
		// becomes "411111".
		string = string.replaceAll("\\s", "");

		switch(creditCardType)
		{
		case VISA:
		case DISCOVER:
		case UNKNOWN:
		case MASTER_CARD:
			cardNumber = string.substring(0, 4);
			// Groups of four, e.g. "4111111111111111" becomes "4111 1111 1111 1111"; a short tail
			// forms its own group.
			for(int i = 4; i < string.length(); i += 4)
			{
				if((i + 4 < string.length()))
					cardNumber += " " + string.substring(i, i + 4);
				else
					cardNumber += " " + string.substring(i, string.length());
			}
			break;

		case AMERICAN_EXPRESS:
		case DINERS_CLUB:
			StringBuffer buf = new StringBuffer(string);
			// Inserting at 10 before 4 keeps both indices on the unspaced string:
			// "378282246310005" becomes "3782 822463 10005".
			if(string.length() > 10)
				buf.insert(10, " ");
			if(string.length() > 4)
				buf.insert(4, " ");
			cardNumber = buf.toString();
			break;

		default:
			break;
		}

		if(cardNumber.length() > 3)
			cardNumber = cardNumber.replaceAll("^\\s+|\\s+$/g", " ");
		else
			cardNumber = cardNumber.replace("^\\s+|\\s+$/g", "");

		return cardNumber;
	}

	/**
	 * Detects the credit card type by looking at the number
	 *
	 * @param number,
	 *            the credit card number
	 * @return credit card type
	 */
	public static CreditCardType detectCardType(String number)
	{
		// Fewer than two characters is always UNKNOWN, so a lone "4" is not yet Visa.
		if(number.length() < 2)
			return CreditCardType.UNKNOWN;

		HashMap<String, CreditCardType> matches = new HashMap<String, CreditCardType>();

		matches.put("4", CreditCardType.VISA);

		matches.put("51", CreditCardType.MASTER_CARD);
		matches.put("52", CreditCardType.MASTER_CARD);
		matches.put("53", CreditCardType.MASTER_CARD);
		matches.put("54", CreditCardType.MASTER_CARD);
		matches.put("55", CreditCardType.MASTER_CARD);

		matches.put("34", CreditCardType.AMERICAN_EXPRESS);
		matches.put("37", CreditCardType.AMERICAN_EXPRESS);

		matches.put("300", CreditCardType.DINERS_CLUB);
		matches.put("301", CreditCardType.DINERS_CLUB);
		matches.put("302", CreditCardType.DINERS_CLUB);
		matches.put("303", CreditCardType.DINERS_CLUB);
		matches.put("304", CreditCardType.DINERS_CLUB);
		matches.put("305", CreditCardType.DINERS_CLUB);
		matches.put("3095", CreditCardType.DINERS_CLUB);
		matches.put("36", CreditCardType.DINERS_CLUB);
		matches.put("38", CreditCardType.DINERS_CLUB);
		matches.put("39", CreditCardType.DINERS_CLUB);

		matches.put("6011", CreditCardType.DISCOVER);
		matches.put("6440", CreditCardType.DISCOVER);
		matches.put("65", CreditCardType.DISCOVER);

		// Prefixes are tried shortest first and the first key found wins; the full string itself
		// is never tried. E.g. "3095..." only hits at "3095" because "3", "30" and "309" are not
		// keys.
		for(int i = 1; i < number.length(); i++)
		{
			String match = number.substring(0, i);
			if(matches.containsKey(match))
				return matches.get(match);
		}

		return CreditCardType.UNKNOWN;
	}

	/**
	 * Validates a credit card number with the luhn algorithm
	 *
	 * @param cardNumber,
	 *            card number, with or without whitespace
	 * @return true if the checksum is valid
	 */
	public static boolean isValidCardNumber(String cardNumber)
	{

		cardNumber = cardNumber.replace(" ", "");
		// Reversed so index 0 is the check digit and every odd index is a doubled digit.
		cardNumber = new StringBuffer(cardNumber).reverse().toString();

		int sum1 = 0;
		int sum2 = 0;
		for(int i = 0; i < cardNumber.length(); i++)
		{
			// Only spaces were removed; any other character yields -1 here.
			int modul = Character.digit(cardNumber.charAt(i), 10);

			if(i % 2 == 0)
				sum1 += modul;
			else
			{
				sum2 += (modul * 2);
				// Doubling 5 to 9 gives 10 to 18; subtracting 9 equals adding its two digits, e.g.
				// 7 gives 14 gives 5.
				if(modul >= 5)
					sum2 -= 9;
			}
		}
		// An empty number sums to 0 and passes.
		return (sum1 + sum2) % 10 == 0;
	}
}
