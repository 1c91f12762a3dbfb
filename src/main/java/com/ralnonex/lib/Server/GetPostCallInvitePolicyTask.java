/*
 * Fetches the post-call invite policy for the current user with a GET request and stores it on the
 * application object. When offline, nothing happens. A null user id sets the policy to Disabled
 * without a request. Otherwise the server's share_policy string is stored as-is, mapped onto an
 * InvitePolicy value, and post-invite is marked active. Exceptions are logged only when they carry
 * a message, then dropped.
 */
package com.ralnonex.lib.Server;

import android.content.Context;
import android.os.AsyncTask;

import com.ralnonex.lib.Engage.PostCallInviteActivity;
import com.ralnonex.lib.RalnonexApplication;
import com.ralnonex.lib.RalnonexConfig;
import com.ralnonex.lib.utils.Log;
import com.ralnonex.lib.utils.RalnonexUtils;

import org.apache.http.HttpResponse;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GetPostCallInvitePolicyTask extends AsyncTask<Void, Void, Void> {
	private static final String TAG = GetPostCallInvitePolicyTask.class.getSimpleName();
	public final static int RESPONSE_ERROR = 500;

	private Context context;
	private RalnonexApplication app;


	public GetPostCallInvitePolicyTask(Context context, RalnonexApplication app) {
		Log.d(TAG, "started");
		this.context = context;
		this.app = app;
	}
	@Override
	protected Void doInBackground(Void... arg0) {

		if(!RalnonexUtils.isNetworkAvailable(context)){
			Log.e(TAG, "Doesn't have internet connection. Do not check invite policy...");
		}
		else{
			try {
				JSONObject postData = new JSONObject();

				//retrieve user id
				String userid=app.getUserId_2();

				// Only a null id takes this branch; an empty id still goes to the server.
				if(userid==null){
					app.setPostCallInvitePolicy(PostCallInviteActivity.InvitePolicy.Disabled);
				}
				else{
					postData.put("user_id",userid);
					postData.put("imei", ServerUpdaterUtil.getUserIMEI(this.context));
					// postData holds the values, but the URL is built from user_id and imei only;
					// the token appears just in the log line.
					postData.put("token", app.getRalnonexToken());

					Log.d(TAG, "postData:" + postData.toString());

					HttpResponse response;
					String url = RalnonexConfig.SERVER_URL + "/getSharePolicy.php?";

					url=url.concat("user_id=" + postData.getString("user_id") );
					url=url.concat("&imei=" + postData.getString("imei") );
					// All spaces are stripped from the assembled URL, so a value like "a b" is
					// sent as "ab".
					url=url.replaceAll(" ","");
					Log.d(TAG, "url: " + url);

					response = AppServer.executeGetRequest(url);
					Log.d(TAG, "response : " + response.toString());
					String responseBody = AppServer.getStringResponseData(response);
					JSONObject json = (JSONObject) new JSONTokener(responseBody).nextValue();
					Log.d(TAG, "response body: " + responseBody);

					if(json != null){
						String invite_policy  = json.getString("share_policy");
						Log.d(TAG, "invite policy" + invite_policy);
						app.setPostCallInvitePolicyString(invite_policy);

						// Matching trims and ignores case, so " share_disabled " selects Disabled.
						// An unrecognized value keeps the previous policy, yet its raw string is
						// still stored and post-invite is still activated.
						if(invite_policy.trim().equalsIgnoreCase("Share_Disabled")){
							app.setPostCallInvitePolicy(PostCallInviteActivity.InvitePolicy.Disabled);
						}
						else if (invite_policy.trim().equalsIgnoreCase("Share_Invite_Feedback")){
							app.setPostCallInvitePolicy(PostCallInviteActivity.InvitePolicy.InviteFeedback);
						}
						else if (invite_policy.trim().equalsIgnoreCase("Share_Invite_Alert")){
							app.setPostCallInvitePolicy(PostCallInviteActivity.InvitePolicy.InviteAlert);
						}
						else if (invite_policy.trim().equalsIgnoreCase("Share_Post_Feedback")){
							app.setPostCallInvitePolicy(PostCallInviteActivity.InvitePolicy.PostFeedback);
						}
						else if (invite_policy.trim().equalsIgnoreCase("Share_Post_Alert")){
							app.setPostCallInvitePolicy(PostCallInviteActivity.InvitePolicy.PostAlert);
						}
						else if (invite_policy.trim().equalsIgnoreCase("Share_Invite_Post_Feedback")){
							app.setPostCallInvitePolicy(PostCallInviteActivity.InvitePolicy.InvitePostFeedback);
						}
						else if (invite_policy.trim().equalsIgnoreCase("Share_Invite_Post_Alert")){
							app.setPostCallInvitePolicy(PostCallInviteActivity.InvitePolicy.InvitePostAlert);
						}
						else{
							Log.e(TAG, "unrecognized policy" + invite_policy);
						}
						// Set whenever a JSON object was parsed, regardless of which branch
						// matched.
						app.setPostInviteActive(true);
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
