/*
 * Sends invitations for a list of email addresses to invite.php and records the outcome in Flurry
 * analytics. The constructor captures the address count, button label, contact assignment and an
 * "alert" or "feedback" label, all used only for logging. doInBackground posts the user id, IMEI,
 * type "friend", the application's stored policy string and the addresses. A 200 is logged as
 * successful. A 403 either logs token_invalid, or saves a new token, logs token_expired and posts
 * once more. Other codes and exceptions produce no analytics event.
 */
package com.ralnonex.lib.Server;

import android.content.Context;
import android.os.AsyncTask;

import com.ralnonex.lib.RalnonexApplication;
import com.ralnonex.lib.RalnonexConfig;
import com.ralnonex.lib.utils.Log;
import com.ralnonex.lib.utils.RalnonexFlurry;
import com.ralnonex.lib.utils.RalnonexUtils;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SendPostCallInvitationTask extends AsyncTask<Void, Void, Void> {
	private static final String TAG = SendPostCallInvitationTask.class.getSimpleName();
	public final static int RESPONSE_ERROR = 500;

	private Context context;
	private RalnonexApplication app;
	private String buttonString;
	private String contactAssignment;
	private String policy;
	private int totalEmails;

	private ArrayList<String> emails;
	public SendPostCallInvitationTask(Context context, ArrayList<String> emails, String button, String contactAssignment, boolean isPolicyAlert) {
		this.context = context;
		this.emails = emails;
		// The count is taken now, but the list itself is serialized when the task runs, so later
		// changes to it are sent while the logged count is not updated.
		totalEmails = emails.size();
		buttonString = button;
		this.contactAssignment = contactAssignment;
		// This label goes only to analytics; the posted "policy" comes from the application's
		// stored policy string.
		if(isPolicyAlert){
			this.policy = "alert";
		}else{
			this.policy = "feedback";
		}

		// The application context must be a RalnonexApplication or the cast throws.
		app = (RalnonexApplication)context.getApplicationContext();

	}
	@Override
	protected Void doInBackground(Void... params) {
		if(!RalnonexUtils.isNetworkAvailable(context)){
			Log.d(TAG, "Network not available, not sending - returning");
		}
		else{
			try {
				JSONObject postData = new JSONObject();
				postData.put("user_id", app.getUserId_2()); // get user id
				postData.put("imei", ServerUpdaterUtil.getUserIMEI(this.context));
				postData.put("type","friend");
				postData.put("policy", app.getPostCallInvitePolicyString());
				postData.put("contacts", new JSONArray(emails));

				String url = RalnonexConfig.SERVER_URL + "/invite.php";

				//post
				Log.d(TAG, "post data:"+postData);
				HttpResponse inviteResponse = AppServer.executePostRequest(postData, url, this.app, true);
				String inviteResponseBody = AppServer.getStringResponseData(inviteResponse);
				Log.d(TAG, "response: " + inviteResponseBody);
				int responseCode = AppServer.getResponseCode(inviteResponse);
				if (responseCode == 200) {
					// if response is ok, proceed with flurry logging
					Log.d(TAG, "updating flurry");
					RalnonexFlurry.logInviteServerInvitationSent(buttonString, totalEmails, contactAssignment, policy, "successful");
				} else if (responseCode == 403) {
					// check if json response contains valid  token
					// update token and retry post
					String json2 = (String) inviteResponseBody;
					JSONTokener tokener = new JSONTokener(json2);
					JSONObject json = (JSONObject) tokener.nextValue();
					JSONObject data = json.getJSONObject("data");
					String tokenval = data.getString("token");

					// "invalid" means the session can't be renewed, so no retry is made.
					if ((tokenval == null) || (tokenval.equals("invalid"))) {
						Log.i(TAG, "token invalid");
						RalnonexFlurry.logInviteServerInvitationSent(buttonString, totalEmails, contactAssignment, policy, "token_invalid");
					}else{
						RalnonexFlurry.logInviteServerInvitationSent(buttonString, totalEmails, contactAssignment, policy, "token_expired");
						app.saveRalnonexToken(tokenval);
						//post again
						HttpResponse httpPostResponse = AppServer.executePostRequest(postData, url, this.app, true);
						// The retry's outcome is only logged on 200 and never reported to
						// analytics.
						if (httpPostResponse.getStatusLine().getStatusCode() == 200) {
							Log.i(TAG, "invite resent");
						}
					}
				}		
			} catch (Exception ex) {
				if(ex.getLocalizedMessage() != null) {
					Log.e(TAG,ex.getLocalizedMessage());
				}
			}
		}
		return null;
	}
}
