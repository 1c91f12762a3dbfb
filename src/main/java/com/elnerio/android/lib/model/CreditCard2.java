package com.elnerio.android.lib.model;

import java.util.Date;

/**
 * A card the user enters in this checkout; it is sent whole with the payment.
 */
public class CreditCard2 extends CreditCard {

	private String cardNumber;
	private String cvv;
	private String ownerId;
	private String email;
	private String cardHolderName;
	private String zipCode;
	private Date expirationDate;

	public String getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public String getCvv() {
		return cvv;
	}

	public void setCvv(String cvv) {
		this.cvv = cvv;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getCardHolderName() {
		return cardHolderName;
	}

	public void setCardHolderName(String cardHolderName) {
		this.cardHolderName = cardHolderName;
	}

	public String getZipCode() {
		return zipCode;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	public Date getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}

	public void setLastFourDigits(String lastDigits) {
		this.lastDigits = lastDigits;
	}

	public void setCardType(CardType cardType) {
		this.cardType = cardType;
	}

	/** Names the card after its type and last digits once they are set. */
	public void update() {
		name = cardType.name() + " " + lastDigits;
	}
}
