/*
 * Registers a new email account. onCreate wires the fields, the gender choice and the terms link.
 * signUp validates every field, shows one toast for the highest-priority problem and logs each
 * button press with its error summary. SignUpTask sends the data through AppServer.updateNewUser.
 * On "ok" it copies the name, email, password and gender into the application object and then
 * routes by the "go_to" extra, as the sign-in screen does. Names and email are kept across
 * recreation through the saved-state bundle; the password fields are not.
 */
package com.ralnonex.lib.login;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnonex.lib.R;
import com.ralnonex.lib.Server.AppServer;
import com.ralnonex.lib.Server.ServerUpdaterUtil;
import com.ralnonex.lib.Settings.SettingsActivity;
import com.ralnonex.lib.RalnonexApplication;
import com.ralnonex.lib.RalnonexConfig;
import com.ralnonex.lib.invite.InviteFriendFamilyActivity;
import com.ralnonex.lib.utils.Log;
import com.ralnonex.lib.utils.RalnonexFlurry;
import com.ralnonex.lib.utils.RalnonexUtils;

import java.util.HashMap;
import java.util.Map;

public class RalnonexSignUpActivity extends Activity {

	public static final String URL = RalnonexConfig.SERVER_URL + "/checkuser.php";
	/**
	 * Checked only after all fields are filled and the email is well formed.
	 */
	public static final int MIN_PASSWORD_LENGTH = 6;
	public static final String TAG = RalnonexSignUpActivity.class.getSimpleName();
	RalnonexApplication app;

	EditText firstNameField;
	EditText lastNameField;
	EditText emailField;
	EditText passwordField;
	TextView Textpolicy;
	EditText passwordRetypeField;
	View signUpButton;

	/**
	 * Captured by signUp and read later by SignUpTask, both in the background and in
	 * onPostExecute.
	 */
	String email;
	String firstName;
	String lastName;
	String password;

	/**
	 * Starts as "he" until a gender row is tapped; SignUpTask turns it into "he"/"she" for the
	 * server and into gender code 1 or 2 on success.
	 */
	Boolean isHe = true;

	/**
	 * Keys 1 and 2 are the same codes the click listener uses for he and she.
	 */
	Map<Integer, LinearLayout> genderMap = new HashMap<Integer, LinearLayout>();
	ImageView he;
	ImageView she;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_up_layout);
		app = (RalnonexApplication) getApplication();

		firstNameField = (EditText) findViewById(R.id.first_name);
		lastNameField = (EditText) findViewById(R.id.last_name);

		emailField = (EditText) findViewById(R.id.sign_up_email);
		passwordField = (EditText) findViewById(R.id.sign_up_password);
		passwordRetypeField = (EditText) findViewById(R.id.sign_up_password_retype);

		signUpButton = findViewById(R.id.sign_up_btn);

		Textpolicy = (TextView) findViewById(R.id.policy);

		he = (ImageView) findViewById(R.id.sign_up_he_dot);
		she = (ImageView) findViewById(R.id.sign_up_she_dot);
		
		// Only names and email are restored, so both password fields come back empty after
		// recreation.
		if (savedInstanceState != null) {
			firstNameField.setText(savedInstanceState.getCharSequence("firstname"));
			lastNameField.setText(savedInstanceState.getCharSequence("lastname"));
			emailField.setText(savedInstanceState.getCharSequence("email"));
	}

		signUpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signUp();
			}
		});

		passwordRetypeField.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_DPAD_CENTER:
					case KeyEvent.KEYCODE_ENTER:
						signUp();
						return true;
					default:
						break;
					}
				}
				return false;
			}
		});

		Textpolicy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the terms page in whatever app handles a VIEW intent for that address.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("http://www.company.example/pages/terms")));
			}
		});

		genderMap.put(1,
				(LinearLayout) findViewById(R.id.sign_up_he_layout));
		genderMap.put(2,
				(LinearLayout) findViewById(R.id.sign_up_she_layout));

		// Add buttons click listener
		View.OnClickListener genderChoose = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int gender;
				// Compares by identity: the he row gives 1, and any other view gives 2, because
				// only the two rows carry this listener.
				if (genderMap.get(1) == v) {
					gender = 1;
				} else {
					gender = 2;

				}

				if (gender == 1) {
					isHe = true;
					// Both dots are set on every click, so exactly one shows as selected.
					he.setImageResource(R.drawable.radio_btn_selected_selector);
					she.setImageResource(R.drawable.radio_btn_unselected_selector);

				} else {
					isHe = false;
					he.setImageResource(R.drawable.radio_btn_unselected_selector);
					she.setImageResource(R.drawable.radio_btn_selected_selector);
				}
			}
		};

		genderMap.get(1).setOnClickListener(genderChoose);
		genderMap.get(2).setOnClickListener(genderChoose);

	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		
		// Values are stored as plain strings; the passwords are not stored.
		outState.putCharSequence("firstname", firstNameField.getText().toString());
		outState.putCharSequence("lastname", lastNameField.getText().toString());
		outState.putCharSequence("email", emailField.getText().toString());
		super.onSaveInstanceState(outState);

	}

	@Override
	protected void onStart() {
		super.onStart();
		RalnonexFlurry.onStartSession(this);
		RalnonexFlurry.logSignUpActivityEvent("entered", null);
	}

	@Override
	protected void onStop() {
		super.onStop();
		RalnonexFlurry.onEndSession(this);
	}

	/**
	 * Performs logging, validation and data validity checks
	 */
	private void signUp() {
		// errorFieldCount and errorFields track empty fields and errorMsg tracks format problems;
		// all three are logged at the end whatever branch runs.
		int errorFieldCount = 0;
		String errorFields = "";
		String errorMsg = "";
		boolean isFilledFields = true;
		boolean isValidEmail = true;
		boolean isPasswordsMatch = true;

		email = emailField.getText().toString();
		password = passwordField.getText().toString();
		firstName = firstNameField.getText().toString();
		lastName = lastNameField.getText().toString();
		String repeatPassword = passwordRetypeField.getText().toString();

		// trim makes whitespace-only input count as empty; the format is checked only when the
		// email is non-empty, so an empty email adds "[email]" but not "[email_invalid]".
		if (email == null || email.trim().length() == 0) {
			errorFieldCount++;
			errorFields += "[email]";
			isFilledFields = false;
		} else if (!ServerUpdaterUtil.isMailValid(email)) {
			isValidEmail = false;
			errorMsg += "[email_invalid]";
		}
		if (password == null || password.trim().length() == 0) {
			errorFieldCount++;
			errorFields += "[password]";
			isFilledFields = false;
		}
		// The match is checked only when the retype is non-empty; for example "secret1" against
		// "secret2" adds "[passwords_not_equal]".
		if (repeatPassword == null || repeatPassword.trim().length() == 0) {
			errorFieldCount++;
			errorFields += "[password_repeat]";
			isFilledFields = false;
		}

		else if (!password.equals(repeatPassword)) {
			isPasswordsMatch = false;
			errorMsg += "[passwords_not_equal]";
		}

		// First and last name are joined, so either one is enough; if both are blank, "[name]" is
		// counted once.
		if ((firstName + lastName) == null
				|| (firstName + lastName).trim().length() == 0) {
			errorFieldCount++;
			errorFields += "[name]";
			isFilledFields = false;
		}
		// Priority is missing fields, bad email, short password, mismatch, then network. For
		// example, a filled form whose matching passwords are "abc" hits the short-password branch
		// and clears both password fields. The length test uses the untrimmed text.
		if (!isFilledFields) {
			Toast.makeText(
					RalnonexSignUpActivity.this,
					getResources().getString(R.string.pls_fill_all_fields),
					Toast.LENGTH_LONG).show();
		} else if (!isValidEmail) {
			Toast.makeText(RalnonexSignUpActivity.this,
					getResources().getString(R.string.email_invalid),
					Toast.LENGTH_LONG).show();
		} else if (password.length() < MIN_PASSWORD_LENGTH) {
			passwordField.setText("");
			passwordRetypeField.setText("");
			Toast.makeText(RalnonexSignUpActivity.this,
					getResources().getString(R.string.password_invalid),
					Toast.LENGTH_LONG).show();
		} else if (!isPasswordsMatch) {
			passwordField.setText("");
			passwordRetypeField.setText("");
			Toast.makeText(RalnonexSignUpActivity.this,
					getResources().getString(R.string.password_dont_match),
					Toast.LENGTH_LONG).show();

		} else if (!RalnonexUtils.isNetworkAvailable(this)) {
			Toast.makeText(this,
					getResources().getString(R.string.toast_network_error_msg),
					Toast.LENGTH_LONG).show();
		} else {
			// Only the email is passed; doInBackground reads the other values from the fields.
			new SignUpTask().execute(email);
			Log.i(TAG, "email: " + email + "name"
					+ firstName + lastName);
		}

		// Runs after every branch, including the failures above.
		RalnonexFlurry.logSignUpButtonPressedEvent(errorFields, errorFieldCount,
				errorMsg);

	}
	
	public class SignUpTask extends AsyncTask<String, Void, String>{

		@Override
		protected void onPreExecute() {
			RalnonexUtils.startRefreshingAnimation(RalnonexSignUpActivity.this, R.id.sign_up_refresh);
		}
		@Override
		protected String doInBackground(String... args) {
			String gender = "she";
		
			// isHe is read on the background thread; it holds the last choice made before the
			// press.
			if (isHe)
				gender = "he";

						String fullName = firstName + " " + lastName;
			// The email is passed both as the second argument and again after the full name.
			String result = AppServer.updateNewUser(
					RalnonexSignUpActivity.this, email, gender, fullName, email,
					password, "");
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			RalnonexUtils.stopRefreshingAnimation(RalnonexSignUpActivity.this, R.id.sign_up_refresh);
			// "ok" stores the profile and routes, "exists" and "caught" clear the email field with
			// their own messages, and any other reply is logged as unknown.
			if (result.equals("ok")) {
				RalnonexFlurry.logSignUpActivityEvent("sign_up_succeeded", null);
				app.setHasSkipTask(false);
				app.setUserId(email);
				app.setUserFirstName(firstName);
				app.setUserLastName(lastName);
				app.setUserName(firstName + " " + lastName);
				app.setUserEmail(email);
				app.setUserPassword(password);
				app.setUserLastLoginMethod(2);

				if (isHe) {
					app.setGender(1);
				} else {
					app.setGender(2);
				}

				// go_to 0 (also the default) returns the launching intent itself as result data
				// and finishes; 1 and 2 open the invite or settings screen and leave this one
				// open.
				if (getIntent().getIntExtra("go_to", 0) == 0) {
					Intent intent = getIntent();
					setResult(RESULT_OK, intent);
					finish();
				} else if (getIntent().getIntExtra("go_to", 0) == 1) {
					Intent intent = new Intent(RalnonexSignUpActivity.this,
							InviteFriendFamilyActivity.class);
					intent.putExtra("type", getIntent().getStringExtra("type"));
					startActivity(intent);
				} else if (getIntent().getIntExtra("go_to", 0) == 2) {
					Intent intent = new Intent(RalnonexSignUpActivity.this,  SettingsActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			} else if (result.equals("exists")) {
				RalnonexFlurry.logSignUpActivityEvent("sign_up_failed",
						"email_already_exists");
				Toast.makeText(
						RalnonexSignUpActivity.this,
						getResources().getString(R.string.email_has_registered),
						Toast.LENGTH_LONG).show();
				emailField.setText("");
			} else if ((result.equals("caught"))) {
				RalnonexFlurry.logSignUpActivityEvent("sign_up_failed",
						"email_taken_by_facebook");
				Toast.makeText(
						RalnonexSignUpActivity.this,
						getResources().getString(
								R.string.account_taken_by_facebook),
						Toast.LENGTH_LONG).show();
				emailField.setText("");
			} else {
				RalnonexFlurry.logSignUpActivityEvent("sign_up_failed", "unknown");
				Toast.makeText(
						RalnonexSignUpActivity.this,
						getResources().getString(
								R.string.sign_up_fail), Toast.LENGTH_LONG)
						.show();
			}
		}
	}
}
