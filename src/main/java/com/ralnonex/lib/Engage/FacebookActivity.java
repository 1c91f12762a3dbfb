/*
 * Lets the user edit a message and post it to their Facebook feed through the Facebook SDK's
 * Session and Request classes. onCreate gives up at once when there is no network. Otherwise the
 * OK button installs a new active Session and asks for publish_actions, either by opening the
 * session or by reauthorizing it. The post is built and sent from one of two places:
 * ShareSessionStatusCallback when the session reports open, or onActivityResult when the native
 * Facebook app is not installed. Once isRequestSent is true, neither path sends again.
 */
package com.ralnonex.lib.Engage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.ralnonex.lib.R;
import com.ralnonex.lib.RalnonexApplication;
import com.ralnonex.lib.utils.Log;
import com.ralnonex.lib.utils.RalnonexFlurry;
import com.ralnonex.lib.utils.RalnonexUtils;

import java.util.Arrays;

public class FacebookActivity extends Activity {

    /**
     * Extra keys: "message" pre-fills the editor, "inviteType" chooses alert or feedback
     * analytics, and the value under "type" is compared with PostCallInviteActivity's simple name.
     */
    public static final String INTENT_EXTRA_MESSAGE = "message";
    public static final String INTENT_EXTRA_INVITE_TYPE = "inviteType";
    public static final String INTENT_EXTRA_SOURCE = "type";
    RalnonexApplication app;
    EditText textEdit;
    Button btnOk;
    /**
     * Replaced with a new Session on every OK tap; constructPostRequest sends through whatever
     * this field holds at that moment.
     */
    Session session;
    Request postRequest;
    public final String[] publishPermissions = {"publish_actions"};
    ShareSessionStatusCallback shareStatusCallback = new ShareSessionStatusCallback();
    public static final String TAG = FacebookActivity.class.getSimpleName();

    String message = "";
    String policy = null;


    /**
     * Set in onActivityResult after sending and in the response callback on success; both send
     * paths check it before sending.
     */
    boolean isRequestSent = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.facebook_dialog_layout);

        // finish() does not return from onCreate, so the else branch is what keeps the rest of the
        // setup from running.
        if (!RalnonexUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, getResources().getString(R.string.toast_cannot_connect_to_facebook), Toast.LENGTH_LONG).show();
            finish();
        } else {
            app = (RalnonexApplication) getApplication();
            // Read through getExtras(), so the launching intent has to carry extras; the value
            // only seeds the editable text.
            message = getIntent().getExtras().getString(INTENT_EXTRA_MESSAGE);
            policy = getIntent().getStringExtra(INTENT_EXTRA_INVITE_TYPE);


            textEdit = (EditText) findViewById(R.id.textedit_facebook_share_message);
            if (textEdit != null) {
                textEdit.setText(message);
            }

            btnOk = (Button) findViewById(R.id.button_facebook_ok);
            if (btnOk != null) {
                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The previous active session is only inspected for logging; it is
                        // replaced unconditionally below.
                        session = Session.getActiveSession();
                        if (session == null) {
                            Log.i(TAG, "current active session is null");
                        }
                        // setActiveSession makes this new session the one onActivityResult
                        // forwards results to.
                        session = new Session(FacebookActivity.this);
                        Session.setActiveSession(session);
                        Session.OpenRequest openRequest = new Session.OpenRequest(FacebookActivity.this).setCallback(shareStatusCallback);
                        openRequest.setPermissions(Arrays.asList(publishPermissions));
                        // CREATED_TOKEN_LOADED means the new session found a cached token, so it
                        // can be opened directly for publishing; any other state goes through
                        // reauthorization.
                        if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                            Log.i(TAG, "session open for publish");
                            session.openForPublish(openRequest);
                        } else {
                            Log.i(TAG, "session open active session");
                            try {
                                // Any exception from building or running the reauthorize request
                                // lands in the catch, which opens the active session for publish
                                // with the login UI allowed.
                                Session.ReauthorizeRequest reauthorizeRequest = new Session.ReauthorizeRequest(FacebookActivity.this, Arrays.asList(publishPermissions));
                                reauthorizeRequest.setCallback(shareStatusCallback);
                                session.reauthorizeForPublish(reauthorizeRequest);
                            } catch (Exception e) {
                                Log.i(TAG, "user first time issue publish permission or deleted ralnonex in facebook" +
                                        "or doesn't have native facebook app first time login to ralnonex");
                                // not having any session indicates the user either
                                // not log in using any ralnonex
                                // options or deleted ralnonex app
                                // in facebook
                                // The opened session is the one the post goes through.
                                session = Session.openActiveSessionForPublish(FacebookActivity.this, true, openRequest);
                            }
                        }

                    }

                });

            }
        }

    }

    /**
     * Serves both the open and the reauthorize requests: once the session is open and
     * isRequestSent is still false, it sends the post and finishes the activity.
     */
    private class ShareSessionStatusCallback implements Session.StatusCallback {

        @Override
        public void call(Session session, SessionState sessionState, Exception e) {
            Log.i(TAG, "reauthorize call back - session " + session.toString());
            // Errors, including a user cancel reported as FacebookOperationCanceledException, are
            // only logged; the activity stays open, so OK can be tapped again.
            if (e != null) {
                Log.e(TAG, "reauthorize exception: " + e.toString());
                e.printStackTrace();
                if (e instanceof FacebookOperationCanceledException) {
                    Log.i(TAG, "user canceled login or issuing permission");
                }
            } else {
                Log.i(TAG, "reauthorize no exception");
                Log.i(TAG, "reauthorize - is session open? " + session.isOpened());
                Log.i(TAG, "reauthorize - session state: " + sessionState.toString());
                // This path does not set isRequestSent itself; the flag changes only when the
                // response callback reports success.
                if (session.isOpened() && !isRequestSent) {
                    Log.i(TAG, "send facebook request through callback");
                    constructPostRequest();
                    // executeBatchAsync returns immediately, so the request's callback may run
                    // after finish() below.
                    Request.executeBatchAsync(postRequest);

                    finish();
                }
            }

        }

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.d(TAG, "facebook_invite_cancelled");
            RalnonexFlurry.logEvent("facebook_invite_cancelled");
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Results must be forwarded to the active Session so the SDK can complete its login or
     * permission flow; the post is also sent here when the native app is absent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "on activity result " + requestCode + " " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        if (Session.getActiveSession() != null) {
            Log.i(TAG, "has active session");
            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
            Log.i(TAG, "user has facebook ? " + doesUserHaveFacebook());
            // When the native app is installed, sending is left to the status callback; without
            // it, the post goes out right after the result is forwarded.
            if (!isRequestSent && !doesUserHaveFacebook()) {
                constructPostRequest();
                Request.executeBatchAsync(postRequest);

                isRequestSent = true;
                finish();
            }
        }

    }

    /**
     * Resolves an explicit activity in the com.facebook.katana package; a null resolution means it
     * is not installed.
     */
    public boolean doesUserHaveFacebook() {
        Intent nativeApp = new Intent("android.intent.category.LAUNCHER");
        nativeApp.setClassName("com.facebook.katana", "com.facebook.katana.LoginActivity");
        if (getPackageManager().resolveActivity(nativeApp, 0) == null) {
            return false;
        }
        return true;
    }

    public void constructPostRequest() {
        Log.i(TAG, "construct post request");
        Bundle param = new Bundle();

        // Uses the editor's current text, so the user's edits replace the message from the intent.
        message = textEdit.getText().toString();
        param.putString("message", message);
        // Builds the request without running it; it posts to "me/feed" through the session from
        // the last OK tap.
        postRequest = new Request(session, "me/feed", param, HttpMethod.POST, new Request.Callback() {
            @Override
            public void onCompleted(Response response) {

                if (response != null) {
                    Log.i(TAG, "facebook share response: " + response.toString());
                    final FacebookRequestError error = response.getError();
                    // An OAuthException error type gets the misconfigured toast and an early
                    // return, so the generic error toast below is not shown as well.
                    if (error != null && error.getErrorType() != null) {
                        // check if we have permission to invite
                        if (error.getErrorType().equals("OAuthException")) {
                            Log.i(TAG, "user has no permission to ralnonex");
                            // runOnUiThread posts to the main thread, or runs at once if already
                            // there; the application context is used because this activity may
                            // have finished.
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.facebook_misconfigured),
                                            Toast.LENGTH_LONG).show();
                                }

                            });
                            return;
                        }
                    }
                }
                // On success the flag blocks any later send through onActivityResult or the status
                // callback.
                if (response != null && response.getError() == null) {
                    Log.i(TAG, "facebook share successful!");

                    isRequestSent = true;

                    String source = getIntent().getStringExtra(INTENT_EXTRA_SOURCE);
                    // Analytics are logged only when the source extra names
                    // PostCallInviteActivity; then inviteType "alert" logs an alert post, and any
                    // other value logs a feedback post.
                    if(source != null && source.equals(PostCallInviteActivity.class.getSimpleName())) {
                        if (getIntent().getStringExtra(INTENT_EXTRA_INVITE_TYPE).equals("alert")) {
                            RalnonexFlurry.logPostAlertSent();
                        } else {
                            RalnonexFlurry.logPostFeedbackSent();
                        }
                    }

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            RalnonexFlurry.logEvent("facebook_invite_completed");
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.facebook_action_complete),
                                    Toast.LENGTH_LONG).show();
                        }

                    });
                } else if (response.getError() != null) {
                    // Any non-OAuth error logs facebook_invite_error and shows the sign_up_fail
                    // toast.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            RalnonexFlurry.logEvent("facebook_invite_error");
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.sign_up_fail), Toast.LENGTH_LONG).show();
                        }

                    });
                }
            }
        });
    }
}
