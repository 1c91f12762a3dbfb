/*
 * Lets a user sign in with an email and password, or ask for a password-reset email. signIn checks
 * the typed values on the UI thread and only then starts SignInTask, which calls AppServer.login
 * in the background. On success it updates the shared application object and moves on according to
 * the "go_to" intent extra. The forgot-password link opens a dialog prefilled with the typed
 * email; a valid address from it goes to SendForgotPasswordRequestTask, which turns the server's
 * reply string into a toast. onStart opens an analytics session through RalnonexFlurry and onStop
 * ends it.
 */
package com.ralnonex.lib.login;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnonex.lib.R;
import com.ralnonex.lib.Server.AppServer;
import com.ralnonex.lib.Server.ServerUpdaterUtil;
import com.ralnonex.lib.Settings.SettingsActivity;
import com.ralnonex.lib.RalnonexApplication;
import com.ralnonex.lib.invite.InviteFriendFamilyActivity;
import com.ralnonex.lib.ui.RalnonexDialog;
import com.ralnonex.lib.ui.RalnonexEditTextMuseoSlab500;
import com.ralnonex.lib.utils.Log;
import com.ralnonex.lib.utils.RalnonexFlurry;
import com.ralnonex.lib.utils.RalnonexUtils;

public class RalnonexSignInActivity extends Activity {

	public static final String TAG = RalnonexSignInActivity.class.getSimpleName();
	public static final String USER_PASSWORD = "user_password";

	/**
	 * Set by signIn on every attempt; SignInTask reads these fields rather than its execute
	 * arguments, so they must be filled before the task starts.
	 */
	String email;
	String password;

	View signInButton;
	TextView forgetPasswordTextView;
	RalnonexApplication app;
	RalnonexEditTextMuseoSlab500 emailField;
	RalnonexEditTextMuseoSlab500 passwordField;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_in_layout);
		app = (RalnonexApplication) getApplication();

		emailField = (RalnonexEditTextMuseoSlab500) findViewById(R.id.sign_in_email);
		passwordField = (RalnonexEditTextMuseoSlab500) findViewById(R.id.sign_in_password);
		forgetPasswordTextView = (TextView) findViewById(R.id.text_view_forget_password);

		signInButton = findViewById(R.id.sign_in_btn);
		signInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				signIn();
			}
		});

		forgetPasswordTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				RalnonexFlurry.logSignInActivityEvent("forgot_password_pressed",
						null);

				// Prefills the dialog with whatever the email field holds now, which may be empty.
				showInsertEmailDialog(emailField.getText().toString());

			}
		});

		// Enter or D-pad center submits like the button; reacting only to ACTION_DOWN makes one
		// key press call signIn once rather than on both down and up.
		passwordField.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_DPAD_CENTER:
					case KeyEvent.KEYCODE_ENTER:
						signIn();
						return true;
					default:
						break;
					}
				}
				// Returning false for every other key lets the field handle normal typing.
				return false;
			}
		});

		
	}
	

	/**
	 * Checks run in order and the first failure shows a toast and stops: an empty or malformed
	 * email clears the email field, a password under 6 characters (for example "abc12") clears the
	 * password field, and a missing network leaves both fields as typed.
	 */
	protected void signIn() {

		
		email = emailField.getText().toString();
		
		password = passwordField.getText().toString();
		if (email.length() == 0 || !ServerUpdaterUtil.isMailValid(email)) {
			Toast.makeText(RalnonexSignInActivity.this,
					getResources().getString(R.string.email_invalid),
					Toast.LENGTH_LONG).show();
			emailField.setText("");
		} else if (password.length() < 6) {
			Toast.makeText(RalnonexSignInActivity.this,
					getResources().getString(R.string.sign_in_password_invalid),
					Toast.LENGTH_LONG).show();
			passwordField.setText("");

		} else if (!RalnonexUtils.isNetworkAvailable(this)) {
			Toast.makeText(this,
					getResources().getString(R.string.toast_network_error_msg),
					Toast.LENGTH_LONG).show();
		} else {
			Log.i(TAG, "email: " + email);
			RalnonexFlurry.logSignInActivityEvent("sign_in_button_pressed", null);
			

			// A new task is created per attempt because an AsyncTask instance can be executed only
			// once.
			new SignInTask().execute(email, password);
			
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		RalnonexFlurry.onStartSession(this);
		RalnonexFlurry.logSignInActivityEvent("entered", null);
	}

	@Override
	protected void onStop() {
		super.onStop();
		RalnonexFlurry.onEndSession(this);
	}
	
	public class SignInTask extends AsyncTask<String, Void, Boolean>{
		// This runs in UI before background thread starts
		protected void onPreExecute() {
			RalnonexUtils.startRefreshingAnimation(RalnonexSignInActivity.this, R.id.sign_in_refresh);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Runs off the UI thread; the result says whether the server accepted the credentials
			// held in the activity's fields.
			Boolean isUserValid = AppServer.login(RalnonexSignInActivity.this, email,
					password, app);						
			return isUserValid;
		}
		
		/**
		 * Runs on the UI thread; the spinner is stopped first so it ends whatever the outcome.
		 */
		protected void onPostExecute(Boolean isUserValid) {
			RalnonexUtils.stopRefreshingAnimation(RalnonexSignInActivity.this, R.id.sign_in_refresh);
			if (isUserValid) {
				RalnonexFlurry.logSignInActivityEvent("sign_in_succeeded", null);
				app.setHasSkipTask(false);
				// Records login method 2, the same value RalnonexSignUpActivity stores after an
				// email sign-up.
				app.setUserLastLoginMethod(2);
				app.setEulaAccepted();

		

				// A missing extra reads as 0, which returns RESULT_OK to the caller and finishes;
				// 1 opens the invite screen, forwarding the "type" extra; 2 opens settings with
				// CLEAR_TOP. For 1 and 2 this activity stays open.
				if (getIntent().getIntExtra("go_to", 0) == 0) {
					Intent intent = new Intent();
					setResult(RESULT_OK, intent);
					finish();
				} else if (getIntent().getIntExtra("go_to", 0) == 1) {
					Intent intent = new Intent(RalnonexSignInActivity.this,
							InviteFriendFamilyActivity.class);
					intent.putExtra("type", getIntent()
							.getStringExtra("type"));
					startActivity(intent);
				} else if (getIntent().getIntExtra("go_to", 0) == 2) {
					Intent intent = new Intent(RalnonexSignInActivity.this,
							SettingsActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			} else {
				RalnonexFlurry.logSignInActivityEvent("sign_in_failed", null);
				Toast.makeText(
						RalnonexSignInActivity.this,
						getResources().getString(
								R.string.login_fail), Toast.LENGTH_LONG)
						.show();
			}
		}
	}

	/**
	 * The parameter shadows the email field; only the dialog's own text is sent.
	 */
	public void showInsertEmailDialog(final String email) {
		final RalnonexDialog dialog = new RalnonexDialog(this);
		dialog.setContentView(R.layout.insert_email_layout);
		dialog.fixBackgroundRepeat(dialog.findViewById(R.id.bg_layout));
		final EditText edit = (EditText) dialog
				.findViewById(R.id.edittext_insert_email);
		edit.setText(email);
		edit.requestFocus();

		Button btnOk = (Button) dialog.findViewById(R.id.btn_insert_email_ok);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The dialog is dismissed in both branches, so an invalid address shows the toast
				// and also closes the dialog.
				if (edit.getText() == null
						|| !ServerUpdaterUtil.isMailValid(edit.getText().toString())) {
					Toast.makeText(
							RalnonexSignInActivity.this,
							getResources().getString(R.string.email_invalid),
							Toast.LENGTH_LONG).show();
				} else {
					RalnonexFlurry.logSignInActivityEvent(
							"forgot_password_confirm_button_pressed", null);
					new SendForgotPasswordRequestTask().execute(edit.getText()
							.toString());

				}
				dialog.dismiss();
			}

		});
		// Together with requestFocus above, this opens the keyboard as soon as the dialog appears.
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();
	}
	public class SendForgotPasswordRequestTask extends
			AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... args) {

			// The address entered in the dialog is sent as the user id.
			String userId = args[0];

			return AppServer.sendForgotPasswordRequest(userId,
					app);
		}

		@Override
		protected void onPostExecute(String result) {
			// null is checked first so the equals calls below cannot fail; "invalid" means no such
			// account, "ok" means the email was sent, and any other reply is reported like null as
			// an unknown failure.
			if (result == null) {
				RalnonexFlurry
						.logSignInActivityEvent("forgot_password_email_failed",
								"unknown");
				Toast.makeText(RalnonexSignInActivity.this,
						R.string.forget_pwd_email_fail, Toast.LENGTH_LONG)
						.show();
			} else if (result.equals("invalid")) {
				RalnonexFlurry.logSignInActivityEvent(
						"forgot_password_email_failed", "email_not_exist");
				Toast.makeText(RalnonexSignInActivity.this,
						R.string.forget_pwd_email_not_exist, Toast.LENGTH_LONG)
						.show();
			} else if (result.equals("ok")) {
				RalnonexFlurry.logSignInActivityEvent(
						"forgot_password_email_succeeded", null);
				Toast.makeText(RalnonexSignInActivity.this,
						R.string.forget_pwd_email_sent, Toast.LENGTH_LONG)
						.show();
			} else {
				RalnonexFlurry
						.logSignInActivityEvent("forgot_password_email_failed",
								"unknown");
				Toast.makeText(RalnonexSignInActivity.this,
						R.string.forget_pwd_email_fail, Toast.LENGTH_LONG)
						.show();
			}
		}
	}

}
