package com.elnerio.android.lib.model;

/** The countries where paying by invoice is offered. */
public enum Country {
	Germany("Deutschland", "+49", true, false), Netherlands("Nederland", "+31", true, false);

	private final String displayName;
	private final String phoneCode;
	private final boolean gender;
	private final boolean personalNumber;

	Country(String displayName, String phoneCode, boolean gender, boolean personalNumber) {
		this.displayName = displayName;
		this.phoneCode = phoneCode;
		this.gender = gender;
		this.personalNumber = personalNumber;
	}

	public boolean requiresGender() {
		return gender;
	}

	public boolean usesPersonalNumber() {
		return personalNumber;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getPhoneCode() {
		return phoneCode;
	}

	public static CharSequence[] getDisplayNames() {
		CharSequence[] names = new CharSequence[values().length];
		for (Country country : values()) {
			names[country.ordinal()] = country.displayName;
		}
		return names;
	}

	public static CharSequence[] getPhoneCodes() {
		CharSequence[] codes = new CharSequence[values().length];
		for (Country country : values()) {
			codes[country.ordinal()] = country.phoneCode;
		}
		return codes;
	}
}
