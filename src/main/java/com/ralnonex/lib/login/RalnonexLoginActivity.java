/*
 * Runs the login screen, which offers Facebook login, sign-in, sign-up and, when opened from the
 * tutorial, a skip path. It then routes to the main, invite or settings screen according to the
 * int extra EXTRA_FROM. On creation it first redirects users who are already logged in. Facebook
 * login goes through loginFacebook, SessionStatusCallback, a Graph "me" request and
 * AppServer.updateNewUser, while sign-in and sign-up run in separate activities whose results
 * arrive in onActivityResult. The flags onResumeCalled, onActivityResultCalled and
 * readyToGoMainScreen are shared by these callbacks and the lifecycle methods, so the screen
 * finishes once login data is ready and it has resumed, in whichever order those happen.
 */
package com.ralnonex.lib.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.ralnonex.lib.MainActivity;
import com.ralnonex.lib.R;
import com.ralnonex.lib.Server.AppServer;
import com.ralnonex.lib.Settings.SettingsActivity;
import com.ralnonex.lib.RalnonexApplication;
import com.ralnonex.lib.Tutorial.TutorialActivity;
import com.ralnonex.lib.UIDataUpdater;
import com.ralnonex.lib.invite.InviteFriendFamilyActivity;
import com.ralnonex.lib.ui.RalnonexDialog;
import com.ralnonex.lib.utils.Log;
import com.ralnonex.lib.utils.RalnonexFlurry;
import com.ralnonex.lib.utils.RalnonexUtils;

import java.util.Arrays;

import org.json.JSONObject;

public class RalnonexLoginActivity extends Activity {
	public static final String TAG = RalnonexLoginActivity.class.getSimpleName();
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; any other
	 * request code is treated as a Facebook result.
	 */
	public static final int REQUEST_CODE_SIGN_IN = 10010, REQUEST_CODE_SIGN_UP = 20020;
	
	/**
	 * Read permissions requested when the Facebook session is opened; the Graph request later
	 * reads the email field.
	 */
	public static final String[] readPermissions = new String[]{"email"};
	Session.StatusCallback statusCallback = new SessionStatusCallback();
	/**
	 * Set once the Graph response has been handled, so a repeated OPENED callback does not issue
	 * the request again; cleared in onStop.
	 */
	private boolean onCompleteCalled = false;
	/**
	 * Progress dialog built anew in each onActivityResult and set to null on dismissal; the
	 * delayed runnables act only while it is non-null, so a dialog dismissed elsewhere also
	 * cancels their finish.
	 */
	RalnonexDialog dialog;
	Handler handler = new Handler();
	/**
	 * onResumeCalled records that onResume has run since the current attempt began,
	 * readyToGoMainScreen that login data is complete and the screen should close, and
	 * onActivityResultCalled that the Facebook result arrived before the user data did.
	 */
	boolean onResumeCalled = false, onActivityResultCalled = false, readyToGoMainScreen = false;
	/**
	 * Static so logoutLocally can reach the application without an instance; it is assigned in
	 * onCreate, so logoutLocally relies on this activity having been created in the process.
	 */
	static RalnonexApplication app;
	
	/**
	 * EXTRA_FROM carries one of the EXTRA_FROM_* values, and every read defaults to -1, which
	 * means no origin.
	 */
	public static final String ACCESS_TOKEN = "fb_access_token", EXPIRATION_TIME = "fb_expiration_time",
			USER_ID = "user_id", USER_GENDER = "user_gender", USER_FIRST_NAME = "user_first_name", USER_LAST_NAME = "user_last_name",
			USER_EMAIL = "user_email", USER_PHOTO_URL = "user_photo_url",
	
			//extras
			GO_TO = "go_to", EXTRA_FROM = "from", USER_SKIPPED_LOGGIN = "user_skipped_loggin";
	/**
	 * The caller's origin decides whether the skip button is shown, whether sign-in and sign-up
	 * run for a result, and which screen follows a Facebook login.
	 */
	public static final int EXTRA_FROM_TUTORIAL = 0, EXTRA_FROM_INVITE = 1, EXTRA_FROM_SETTINGS = 2;
	
	TextView buttonFb, buttonSignIn, buttonSignUp, buttonSkip;
	
	/**
	 * Profile values filled from the Graph response; gender is afterwards replaced by the pronoun
	 * "he" or "she" that is sent to the server.
	 */
	String facebookId, name, email, gender, photoUrl;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login_layout);
		
		// Only logs whether the window's decor view has a background drawable; behaviour does not
		// depend on it.
		Drawable d = getWindow().getDecorView().getBackground();
		if(d == null)
			Log.i(TAG, "d is null");
		else
			Log.i(TAG, "d is " + d.toString());
		
		app = (RalnonexApplication) getApplication();

		buttonFb = (TextView) findViewById(R.id.btn_fb_login);
		buttonSignIn = (TextView) findViewById(R.id.btn_sign_in);
		buttonSignUp = (TextView) findViewById(R.id.btn_sign_up);
		buttonSkip = (TextView) findViewById(R.id.btn_skip);
		
		// May already start another activity, but onCreate still goes on to wire the buttons
		// afterwards.
		checkLoginAndRedirect();
		
		// On API 9 and later, replaces the thread policy with one that permits all operations, so
		// StrictMode does not report blocking calls made on this thread.
		if (Build.VERSION.SDK_INT >= 9) {
		    Log.i(TAG, "set strictmode");
		    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		    StrictMode.setThreadPolicy(policy);
		}
		
		buttonFb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RalnonexFlurry.logLoginActivityEvent("login_with_fb_button_pressed");
				
				// Without a network only a toast appears and no session is opened.
				if(!RalnonexUtils.isNetworkAvailable(RalnonexLoginActivity.this))
					Toast.makeText(RalnonexLoginActivity.this, getResources().getString(R.string.toast_cannot_connect_to_facebook), Toast.LENGTH_LONG).show();
				else{
					RalnonexUtils.startRefreshingAnimation(RalnonexLoginActivity.this, R.id.facebook_refresh);
					// Clears both flags so that state left by an earlier attempt cannot finish
					// this one prematurely.
					onResumeCalled = false;
					readyToGoMainScreen = false;
					loginFacebook();
				}
			}
		});

		buttonSignIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RalnonexFlurry.logLoginActivityEvent("sign_in_button_pressed");
				
				Intent signInIntent = new Intent(RalnonexLoginActivity.this, RalnonexSignInActivity.class);
				// NO_HISTORY keeps the sign-in screen off the back stack once the user leaves it.
				signInIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				
				// "type" is forwarded only for invite callers, matching what toInviteActivity
				// passes on.
				if(getIntent().getIntExtra(EXTRA_FROM, -1) == EXTRA_FROM_INVITE)
					signInIntent.putExtra("type", getIntent().getStringExtra("type"));
				
				// The caller's origin is passed on as GO_TO, or -1 when none was given.
				signInIntent.putExtra(GO_TO, getIntent().getIntExtra(EXTRA_FROM, -1));
				
				// Only tutorial callers wait for a result, which onActivityResult uses to close
				// this screen after a successful sign-in.
				if(getIntent().getIntExtra(EXTRA_FROM, -1) == EXTRA_FROM_TUTORIAL){
					Log.i(TAG, "start sign in activity for result");
					onResumeCalled = false;
					readyToGoMainScreen = false;
					startActivityForResult(signInIntent, REQUEST_CODE_SIGN_IN);
				}else{
					startActivity(signInIntent);
				}
			}
		});

		buttonSignUp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				RalnonexFlurry.logLoginActivityEvent("sign_up_button_pressed");
				
				Intent signUpIntent = new Intent(RalnonexLoginActivity.this, RalnonexSignUpActivity.class);
				
				if(getIntent().getIntExtra(EXTRA_FROM, -1) == EXTRA_FROM_INVITE)
					signUpIntent.putExtra("type", getIntent().getStringExtra("type"));
				
				signUpIntent.putExtra(GO_TO, getIntent().getIntExtra(EXTRA_FROM, -1));
				
				// As with sign-in, only tutorial callers wait for a result, and it is handled by
				// the same sign-in/sign-up branch of onActivityResult.
				if(getIntent().getIntExtra(EXTRA_FROM, -1) == EXTRA_FROM_TUTORIAL){
					Log.i(TAG, "start sign up activity for result");
					onResumeCalled = false;
					readyToGoMainScreen = false;
					startActivityForResult(signUpIntent, REQUEST_CODE_SIGN_IN);
				}else{
					startActivity(signUpIntent);
				}
			}
		});
		
		// Skipping is offered only from the tutorial; elsewhere the button is made INVISIBLE, so
		// it keeps its place in the layout.
		if(getIntent().getIntExtra(EXTRA_FROM, -1) == EXTRA_FROM_TUTORIAL)
			buttonSkip.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					RalnonexFlurry.logLoginActivityEvent("skip_button_pressed");
					// Login is marked finished locally before the server is told; if that request
					// fails, SkipAsyncTask leaves a skip task pending in the application.
					userFinishedLogin();
					new SkipAsyncTask(RalnonexLoginActivity.this, app).execute();
					toMainActivity(true);
					finish();
				}
			});
		else
			buttonSkip.setVisibility(View.INVISIBLE);
		
		// Runs the tutorial's new-device task if the application still flags one as pending.
		if(app.getHasNewDeviceTask())
			new TutorialActivity.NewDeviceTask(this, app).execute();
	}
	
	/**
	 * After this, checkLoginAndRedirect sends callers with no origin, or from the tutorial,
	 * straight to the main screen, and no new-device task stays pending.
	 */
	private void userFinishedLogin(){
		app.setHasUserFinishedLogin();
		app.setHasNewDeviceTask(false);
	}

	@Override
	protected void onStart() {
		Log.i(TAG, "onStart");
		super.onStart();
		RalnonexFlurry.onStartSession(this);
		RalnonexFlurry.logLoginActivityEvent("entered");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// From the tutorial, Back acts exactly like the skip button; the key event is still handed
		// to the superclass afterwards.
		if(keyCode == KeyEvent.KEYCODE_BACK && getIntent().getIntExtra(EXTRA_FROM, -1) == EXTRA_FROM_TUTORIAL){
			Log.i(TAG, "back as skip");
			RalnonexFlurry.logLoginActivityEvent("skip_button_pressed");
			userFinishedLogin();
			new SkipAsyncTask(this, app).execute();
			toMainActivity(true);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "on activity result " + requestCode + " " + resultCode);
		
		super.onActivityResult(requestCode, resultCode, data);
		
		// A fresh progress dialog is created for every result, replacing any earlier reference.
		dialog = new RalnonexDialog(this);
		dialog.setContentView(R.layout.progress_bar_layout);
		dialog.setCanceledOnTouchOutside(false);
		
		if(requestCode == REQUEST_CODE_SIGN_IN || requestCode == REQUEST_CODE_SIGN_UP){
			if(resultCode == Activity.RESULT_OK){ // Sign in/Sign up is successful!		
				userFinishedLogin();
				
				// If onResume has already run, the screen finishes at once. Otherwise
				// readyToGoMainScreen makes the coming onResume finish it, and the dialog plus a
				// 5000 ms fallback finish it unless onStop has cleared the dialog first.
				if(onResumeCalled){
					finish();
				}else{
					readyToGoMainScreen = true;
					
					if(dialog != null)
						dialog.show();
					
					handler.postDelayed(new Runnable() { // Closing the dialog and finish after 5 seconds
						@Override
						public void run() {
							if(dialog != null){
								dialog.dismiss();
								dialog = null;
								finish();
							}
						}
					},5000);
				}
			}
		}else{
			// Other request codes go to the active Facebook session, which in turn drives
			// SessionStatusCallback.
			Log.i(TAG, "Facebook login request result: " + resultCode);

			if (Session.getActiveSession() != null) {
				Log.i(TAG, "Facebook has active session");
				
				Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
				
				if(resultCode == Activity.RESULT_OK){
					userFinishedLogin();
					
					// There are three cases. If the data is saved and the screen has resumed, it
					// finishes now. If the data is saved but the screen has not resumed, the
					// dialog shows and the screen finishes after 5000 ms. If the data is not yet
					// here, onActivityResultCalled lets the Graph callback finish instead, and
					// after 90000 ms the dialog closes with a network error toast and the screen
					// stays open.
					if(onResumeCalled && readyToGoMainScreen){ // We finished quickly enough that we got data from facebook
						finish();
					}else if(readyToGoMainScreen){ // Got data but on resume was not called yet
						if(dialog != null)
							dialog.show();

						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if(dialog != null){
									dialog.dismiss();
									dialog = null;
									finish();
								}
							}
						},5000);
					}else{
						onActivityResultCalled = true;
						
						if(dialog != null)
							dialog.show();

						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if(dialog != null){
									dialog.dismiss();
									dialog = null;
									Toast.makeText(RalnonexLoginActivity.this, getResources().getString(R.string.toast_network_error_msg), Toast.LENGTH_LONG).show();
								}
							}
						},90000); // Closing the dialog after 90 seconds
					}
				}
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the active Facebook session in the saved instance state.
		Session session = Session.getActiveSession();
		Session.saveSession(session, outState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "onResume");
		
		// Finishes if login data became ready while the screen was not resumed; the flag is set
		// afterwards so later callbacks know the screen is visible.
		if(readyToGoMainScreen){
			finish();
		}
		
		onResumeCalled = true;
	}
	
	@Override
	protected void onPause() {
		Log.i(TAG, "onPause");
		super.onPause();
	}

	@Override
	protected void onStop() {
		Log.i(TAG, "onStop");
		super.onStop();
		
		// Dismissing and nulling the dialog also disarms any pending delayed runnable, since each
		// one acts only on a non-null dialog.
		if(dialog != null){
			dialog.dismiss();
			dialog = null;
		}
		
		// Cleared so the next OPENED state fetches user data again.
		onCompleteCalled = false;
		RalnonexFlurry.onEndSession(this);
		RalnonexUtils.stopRefreshingAnimation(RalnonexLoginActivity.this, R.id.facebook_refresh);
		
		// Covers data and resume that both arrived without any other finish taking effect.
		if(onResumeCalled && readyToGoMainScreen){
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy");
		super.onDestroy();
	}

	/**
	 * checks if user already logged in and redirects to the next screen
	 */
	public void checkLoginAndRedirect() {
		Log.i(TAG, "I'm from " + getIntent().getIntExtra(EXTRA_FROM, -1));
		// A finished login sends callers with no origin, or from the tutorial, to the main screen.
		// Otherwise a logged-in user goes to invite, settings, or main for any other origin, with
		// no transition animation. A user in neither state stays here.
		if(app.hasUserFinishedLogin() && (!getIntent().hasExtra(EXTRA_FROM) || getIntent().getIntExtra(EXTRA_FROM, -1) == EXTRA_FROM_TUTORIAL)){
			 toMainActivity(false);
		}else if(UIDataUpdater.isUserLoggedIn(app)){
			switch(getIntent().getIntExtra(EXTRA_FROM, -1)){
				case EXTRA_FROM_INVITE:
					toInviteActivity();
					break;
				case EXTRA_FROM_SETTINGS:
					toSettingsActivity();
					break;
				default:
					toMainActivity(false);
					break;
			}
			
			overridePendingTransition(0, 0); // no transition animation
		}
	}

	/**
	 * Clears all application data and, for Facebook users with a live session, closes that session
	 * and clears its token.
	 */
	public static void logoutLocally() {
		RalnonexFlurry.logLoginActivityEvent("user_logged_out_locally");
		app.clearAll();

		if (UIDataUpdater.isUserLoggedInWithFacebook(app)) {
			Session session = Session.getActiveSession();

			if (session != null) {
				session.closeAndClearTokenInformation(); // clear facebook token
			}
		}
	}

	private void loginFacebook() {
		Session session = Session.getActiveSession();

		if(session == null)
			session = new Session(this);
		
		// The session is made active before opening, so onActivityResult can route the login
		// result to it.
		Session.setActiveSession(session);
		Session.OpenRequest request = new Session.OpenRequest(this).setCallback(statusCallback);
		request.setPermissions(Arrays.asList(readPermissions));

		// A session with a cached token is opened for read directly; otherwise openActiveSession
		// with allowLoginUI true may show Facebook's login UI. Both paths report to
		// statusCallback.
		if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
			Log.i(TAG, "session open for read");
			session.openForRead(request);
		} else {
			Log.i(TAG, "session open active session");
			Session.openActiveSession(this, true, request);
		}
	}

	private class SessionStatusCallback implements Session.StatusCallback {
		public void call(Session session, SessionState state, Exception exception) {
			// Only cancellation ends the callback here; any other exception is logged and the
			// session state is still checked.
			if (exception != null) {
				Log.e(TAG, "exception fetching user data: " + exception.toString());
				if (exception instanceof FacebookOperationCanceledException) {
					Log.i(TAG, "user canceled login");
					RalnonexFlurry.logLoginActivityEvent("login_with_fb_canceled");

					if (dialog != null) {
						dialog.dismiss();
						dialog = null;
					}
					return;
				}
			}

			if (session.isOpened()) {
				Log.i(TAG, "facebook login successful!");
				RalnonexFlurry.logLoginActivityEvent("login_with_fb_succeeded");

				// Stops user data from being requested twice when the callback fires again for a
				// session that is already open.
				if (onCompleteCalled) {
					Log.i(TAG, "on complete called");
				} else {
					Bundle params = new Bundle();
					params.putString("fields", "id,first_name,last_name,email,gender,picture");
					Request request = new Request(session, "me", params, null, new Request.Callback() {
						public void onCompleted(Response response) {
							try {
								Log.i(TAG, "got response from facebook: " + response.toString());
							} catch (NullPointerException e) {
								Log.i(TAG, "facebook onComplete no response.");
							}

							try {
								// A null response or a missing field throws into the catch below,
								// which shows a failure toast and drops the dialog. The
								// application's user fields are written only after all six values
								// have been read.
								JSONObject obj = response.getGraphObject().getInnerJSONObject();
								facebookId = obj.getString("id");
								String firstName = obj.getString("first_name"), lastName = obj.getString("last_name");
								name = firstName + " " + lastName;
								email = obj.getString("email");
								gender = obj.getString("gender");
								photoUrl = obj.getJSONObject("picture").getJSONObject("data").getString("url");

								Log.i(TAG, "got user data: " + facebookId + " " + name + " " + email + " " + gender + " " + photoUrl);

								app.setUserId(facebookId);
								app.setUserEmail(email);
								app.setUserFirstName(firstName);
								app.setUserLastName(lastName);
								app.setUserName(firstName + " " + lastName);
								app.setUserPhotoUrl(photoUrl);
								// Stores login method value 1 on this Facebook path.
								app.setUserLastLoginMethod(1);
								
								// Any value other than exactly "male" maps to 2 and "she": for
								// example, "female" gives app gender 2.
								if (gender.equals("male")){
									app.setGender(1);
									gender = "he";
								}else{
									app.setGender(2);
									gender = "she";
								}

								RalnonexFlurry.logLoginActivityEvent("user_fb_info_received");

								// server is updated about the new user
								if (AppServer.updateNewUser(RalnonexLoginActivity.this, facebookId, gender, name, email, "", photoUrl).equals("ok")) {
									RalnonexFlurry.logLoginActivityEvent("login_with_fb_to_ralnonex_succeeded");
									userFinishedLogin();
									app.setHasSkipTask(false);

									// The screen finishes now only if both onResume and the
									// Facebook onActivityResult have run; otherwise
									// readyToGoMainScreen leaves it to whichever comes next.
									if(getIntent().getIntExtra(EXTRA_FROM, -1) == EXTRA_FROM_TUTORIAL){ // When we come from tutorial activity
										if(onResumeCalled && onActivityResultCalled){
											Log.i(TAG, "finish after got fb info");
											finish();
										}else{
											Log.i(TAG, "got fb info before onResume is called");
											readyToGoMainScreen = true; // On resume will trigger finish
										}
									}else if(getIntent().getIntExtra(EXTRA_FROM, -1) == EXTRA_FROM_INVITE){ // When we come from invite activity
										toInviteActivity();
									}else if(getIntent().getIntExtra(EXTRA_FROM, -1) == EXTRA_FROM_SETTINGS){ // When we come from settings activity
										// The slide animation runs only if the current layout
										// contains the invite root view; otherwise the code just
										// logs it.
										RelativeLayout root = (RelativeLayout) findViewById(R.id.invite_root);
										
										if(root == null)
											Log.i(TAG, "root view is null");
										else root.startAnimation(AnimationUtils.loadAnimation(RalnonexLoginActivity.this, R.anim.slide_down));
										
										toSettingsActivity();
									}
								} else {
									Session session = Session.getActiveSession();
									if (session != null) {
										session.closeAndClearTokenInformation();
									}
								}

								// Set after either server outcome, so another OPENED callback does
								// not fetch the data again.
								onCompleteCalled = true;
							} catch (Exception e) {
								Log.e(TAG, "Exception at fb login listener");

								// The toast and dialog cleanup are posted to the UI thread, since
								// the failure is caught inside the request callback.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(RalnonexLoginActivity.this, getResources().getString(R.string.facebook_login_fail), Toast.LENGTH_LONG).show();

										if (dialog != null) {
											dialog.dismiss();
											dialog = null;
										}
									}
								});
							}
						}
					});
					// The batch runs asynchronously, so this callback returns before the response
					// arrives.
					Request.executeBatchAsync(request); // run the request above asynchronously
				}
			}
		}
	}

	/**
	 * CLEAR_TOP removes activities above an existing MainActivity; the extras tell it to skip the
	 * splash and whether the login was skipped.
	 */
	public void toMainActivity(boolean skippedLogIn) {
		Intent mainActivityIntent = new Intent(this, MainActivity.class);
		mainActivityIntent.putExtra("no_splash", true);
		mainActivityIntent.putExtra(USER_SKIPPED_LOGGIN, skippedLogIn);
		mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(mainActivityIntent);
	}
	
	public void toSettingsActivity() {
		Intent i = new Intent(this, SettingsActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}
	
	/**
	 * Passes on the caller's "type" extra unchanged, or null if it was never given.
	 */
	public void toInviteActivity() {
		Intent i = new Intent(this, InviteFriendFamilyActivity.class);
		i.putExtra("type", getIntent().getStringExtra("type"));
		startActivity(i);
	}
	
	/**
	 * Reports a skip to the server off the main thread while the login refresh animation runs. A
	 * false result leaves the application's skip-task flag set so the skip stays pending; a true
	 * result clears it.
	 */
	public static class SkipAsyncTask extends AsyncTask<Void, Void, Boolean> {
		Activity activity = null;
		RalnonexApplication application;
		
		public SkipAsyncTask(Activity act, RalnonexApplication app) {
			activity = act;
			application = app;
		}
		
		@Override
		protected void onPreExecute() {
			RalnonexUtils.startRefreshingAnimation(activity, R.id.login_refresh);
		}

		@Override
		protected Boolean doInBackground(Void... v) {
			// Runs on a background thread; the returned Boolean decides which flag value
			// onPostExecute stores.
			return AppServer.skip(activity, application);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(result){
				RalnonexFlurry.logLoginActivityEvent("skip_request_succeeded");
				application.setHasSkipTask(false);
			}else{
				RalnonexFlurry.logLoginActivityEvent("skip_request_failed_and_cached");
				application.setHasSkipTask(true);
			}
			
			RalnonexUtils.stopRefreshingAnimation(activity, R.id.login_refresh);
		}
	}
}
