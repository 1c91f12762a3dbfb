package com.elnerio.android.lib.support;

import java.util.regex.Pattern;

public final class EmailValidator {

	private static final Pattern EMAIL = Pattern.compile("[a-z0-9._%+-]+@[a-z0-9.-]+\\.[a-z]{2,}");

	public boolean isValid(String email) {
		return email != null && EMAIL.matcher(email).matches();
	}
}
