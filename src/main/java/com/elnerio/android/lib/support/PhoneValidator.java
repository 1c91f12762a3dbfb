package com.elnerio.android.lib.support;

import java.util.regex.Pattern;

public final class PhoneValidator {

	private static final Pattern PHONE = Pattern.compile("\\+?[0-9]{7,15}");

	public boolean isValid(String phone) {
		return phone != null && PHONE.matcher(phone).matches();
	}
}
