/*
 * Refreshes the user's exposure statistics from the server in the background and then updates the
 * calling activity's views. onPreExecute starts a refresh animation and shows a "refreshing"
 * label. If the network is available, doInBackground first posts carrier codes to fetch
 * everyone-wide figures. It then posts the user id to fetch contacts, pending requests, family and
 * friends averages, and invitations, storing each into the application object. onPostExecute shows
 * a toast for an invalid session, runs the avatar/exposure update and the caller's runnable on the
 * UI thread, and stops the animation. Only the friends request decides the returned status.
 */
package com.ralnonex.lib.Server;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.ralnonex.lib.R;
import com.ralnonex.lib.Service.DB.DBHelper;
import com.ralnonex.lib.RalnonexApplication;
import com.ralnonex.lib.RalnonexConfig;
import com.ralnonex.lib.UIDataUpdater;
import com.ralnonex.lib.invite.RalnonexContact;
import com.ralnonex.lib.login.RalnonexLoginActivity;
import com.ralnonex.lib.utils.Log;
import com.ralnonex.lib.utils.RalnonexFlurry;
import com.ralnonex.lib.utils.RalnonexUtils;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Background task whose result is UpdateServerTask's ServerResponse: OK, ERROR or TOKEN_INVALID as
 * produced by getExposureFriends, or ERROR when offline.
 */
public class DownloadStatisticsTask extends AsyncTask<Void, Void, UpdateServerTask.ServerResponse> {
	private static final String TAG = DownloadStatisticsTask.class.getSimpleName();

	private RalnonexApplication app;
	private Activity activity;
	/**
	 * Built in the constructor, so it is never null here; it redraws the avatar and exposure views
	 * from data stored during doInBackground.
	 */
	private Runnable updateViewTask;
	/**
	 * Supplied by the caller and may be null, in which case onPostExecute skips it.
	 */
	private Runnable refreshViewTask;

	public DownloadStatisticsTask(final Activity activity, final RalnonexApplication app, final Runnable refreshViewTask) {
		this.activity = activity;
		this.app = app;

		// Opens a writable database only for the exposure view. Exceptions from the two view
		// updates are logged and dropped so that both handles still get closed below;
		// getWritableDatabase itself sits outside the try.
		updateViewTask = new Runnable() {
			@Override
			public void run() {
				DBHelper dbhelper = new DBHelper(activity);
				SQLiteDatabase dbholder = dbhelper.getWritableDatabase();

				try {
					UIDataUpdater.updateAvatarView(activity, app);
					UIDataUpdater.updateExposureView(activity, app, dbholder);
				} catch (Exception e) {
					Log.e(TAG, "error getting writable database");
					e.printStackTrace();
				}

				// Closing happens after the try, so it runs whether or not the updates succeeded.
				dbhelper.close();
				dbholder.close();
			}
		};

		this.refreshViewTask = refreshViewTask;
	}

	@Override
	protected void onPreExecute() {

		Log.d(TAG, "onPreExecute");
		// Started here and stopped in onPostExecute, so the animation spans the whole network
		// exchange.
		RalnonexUtils.startRefreshingAnimation(activity, R.id.img_view_refresh);

		// The label may not exist in every activity's layout, hence the null check before changing
		// its visibility; onPostExecute repeats the same check.
		if (activity.findViewById(R.id.textview_refreshing) != null){
			activity.findViewById(R.id.textview_refreshing).setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected UpdateServerTask.ServerResponse doInBackground(Void... params) {
		Log.d(TAG, "doInBackground");

		// When offline, no request is sent and ERROR is returned. onPostExecute still runs both
		// view updates and stops the animation.
		if (RalnonexUtils.isNetworkAvailable(activity)) {
			Log.d(TAG, "[dowload_statistics_task] network available, send request");
			// getExposureEverybody catches its own exceptions, so its failure never changes the
			// result returned here.
			this.getExposureEverybody();
			return this.getExposureFriends();
		} else {
			Log.d(TAG, "[dowload_statistics_task] network not available, skip");
			return UpdateServerTask.ServerResponse.ERROR;
		}
	}

	/**
	 * Views are refreshed for every result, including ERROR, so they show whatever the application
	 * object currently holds.
	 */
	protected void onPostExecute(final UpdateServerTask.ServerResponse pResult) {
		super.onPostExecute(pResult);
		// Only TOKEN_INVALID produces user-visible feedback; ERROR is silent apart from logs.
		if (pResult == UpdateServerTask.ServerResponse.TOKEN_INVALID) {
			RalnonexFlurry.logDownloadStatsTaskEvent("failed", "token_invalid");
			Toast
			.makeText(activity, activity.getResources().getString(R.string.session_invalid), Toast.LENGTH_LONG)
			.show();
		}

		if (updateViewTask != null) {
			activity.runOnUiThread(updateViewTask);
		}

		if (refreshViewTask != null) {
			activity.runOnUiThread(refreshViewTask);
		}

		/* Restore UI */
		RalnonexUtils.stopRefreshingAnimation(activity, R.id.img_view_refresh);

		if (activity.findViewById(R.id.textview_refreshing) != null) {
			activity.findViewById(R.id.textview_refreshing).setVisibility(View.INVISIBLE);

		}
	}

	/**
	 * Posts user_id and IMEI to contacts.php, retrying once after a token refresh on HTTP 403,
	 * then parses the "data" object in four sections: contacts, pending, general and invitations.
	 * Each section returns ERROR on its first exception. Because results are written to the
	 * application object as each section finishes, a failure in a later section leaves earlier
	 * sections' results stored.
	 */
	private UpdateServerTask.ServerResponse getExposureFriends() {
		Log.d(TAG, "get friends stats");

		JSONObject postData = new JSONObject();
		String uid = null;

		uid = this.app.getUserId_2();
		String url = RalnonexConfig.SERVER_URL + "/contacts.php";

		// A null, empty or whitespace-only id returns ERROR without any request.
		if ((uid != null) && (uid.trim().length() != 0)) {
			JSONObject data;

			try {
				postData.put("user_id", uid);
				postData.put("imei",ServerUpdaterUtil.getUserIMEI(activity));
				Log.d(TAG, "post data: " + postData.toString());

				HttpResponse httpPostResponse = AppServer.executePostRequest(postData, url, this.app, true);
				String responseBody = AppServer.getStringResponseData(httpPostResponse);
				Log.i(TAG, "response body: " + responseBody);
				JSONObject json = null;
				JSONTokener tokener = new JSONTokener(responseBody);
				json = (JSONObject) tokener.nextValue();
				// "data" is read before the status code is checked, so a 403 body must also carry
				// a "data" object with a "token"; if it doesn't, the catch below returns ERROR.
				data = json.getJSONObject("data");

				// check if server responded with HTTP 403
				if (httpPostResponse.getStatusLine().getStatusCode() == 403) {
					// A token of "invalid" logs the user out locally and ends with TOKEN_INVALID.
					// Any other value is taken as a replacement token, saved, and the same
					// postData is sent once more.
					String tawkontoken = data.getString("token");
					if ((tawkontoken == null) || (tawkontoken.equals("invalid"))) {
						// force relogin
						Log.i(TAG, "contacts.php token invalid");
						RalnonexLoginActivity.logoutLocally();

						return UpdateServerTask.ServerResponse.TOKEN_INVALID;
					} else {
						RalnonexFlurry.logDownloadStatsTaskEvent("token_expired", null);
					}
					
					Log.i(TAG, "contacts.php restore new token");
					this.app.saveRalnonexToken(tawkontoken);
					// post again with new token
					httpPostResponse = AppServer.executePostRequest(postData, url, this.app, true);

					// If the retry is not 200, ERROR is returned without parsing the 403 body.
					if (httpPostResponse.getStatusLine().getStatusCode() == 200) {
						responseBody = AppServer.getStringResponseData(httpPostResponse);

						tokener = new JSONTokener(responseBody);
						json = (JSONObject) tokener.nextValue();
						data = json.getJSONObject("data");
					} else {
						return UpdateServerTask.ServerResponse.ERROR;
					}
				} // end if statuscode == 403

			} catch (Exception e) {
				Log.e(TAG,"error parsing json getExposureFriends()");
				return UpdateServerTask.ServerResponse.ERROR;
			}

			/**************************************************
			 * parse
			 **************************************************/
			if (data == null) {
				return UpdateServerTask.ServerResponse.ERROR;
			}

			// Confirmed and pending entries go into one list that replaces the application's
			// contacts in a single call.
			ArrayList<RalnonexContact> contacts = new ArrayList<RalnonexContact>();

			{ /* store contacts */
				JSONArray arrayContact = null;
				String contactUserId;
				String displayName;
				boolean isFamily;

				RalnonexContact individualStats;

				try {
					// A missing "contacts" key just contributes no entries and is not an error.
					if (data.has("contacts") == true) {
						arrayContact = data.getJSONArray("contacts");
					}

					if (arrayContact != null) {
						for (int i = 0; i < arrayContact.length(); i++) {
							individualStats = new RalnonexContact();
							JSONObject contact = arrayContact.getJSONObject(i);

							contactUserId = contact.getString("user_id");
							individualStats.contactId = contactUserId;

							displayName = contact.getString("name");
							individualStats.setDisplayName(displayName);

							// The contact id is also recorded as an email only when it passes
							// isMailValid.
							if (ServerUpdaterUtil.isMailValid(individualStats.contactId)) {
								individualStats.addEmail(individualStats.contactId);
							}

							// Exposure is red time over talk time, e.g. total_red_time 120 with
							// total_talk_time 600 gives 0.2. It is skipped at zero talk time,
							// where float division would give NaN or infinity.
							individualStats.contactTalkTime = contact.getInt("total_talk_time");
							if (individualStats.contactTalkTime != 0) {
								individualStats.contactExposure =
									(float) contact.getInt("total_red_time")
									/ (float) individualStats.contactTalkTime;
							}

							// Any type other than "family" is stored as contactType 1; "family" is
							// 2. contactState 3 marks a confirmed relation, against 2 for pending.
							isFamily = contact.getString("type").equals("family");
							// confirmed relation
							individualStats.contactState = 3;

							individualStats.contactPhotoUrl = contact.getString("photoUrl");;

							if (isFamily) {
								individualStats.contactType = 2;
							} else {
								individualStats.contactType = 1;
							}

							contacts.add(individualStats);
						} // end for all items inside contact
					} // end if contactArray != null

				} catch (Exception e) {
					Log.e(TAG, "error storing contacts");
					return UpdateServerTask.ServerResponse.ERROR;
				}
			} // end store contacts

			{ /* store pendings */
				JSONArray arrayContact;
				String contactUserId;
				String displayName;
				boolean isFamily;
				RalnonexContact individualStats;

				arrayContact = null;

				try {
					if (data.has("pending") == true) {
						arrayContact = data.getJSONArray("pending");
					}

					if (arrayContact != null) {
						for (int i = 0; i < arrayContact.length(); i++) {
							// Pending entries read no talk or red times, so their exposure fields
							// are not set here.
							individualStats = new RalnonexContact();
							JSONObject contact = arrayContact.getJSONObject(i);

							contactUserId = contact.getString("user_id");
							individualStats.contactId = contactUserId;

							displayName = contact.getString("name");
							individualStats.setDisplayName(displayName);

							if (ServerUpdaterUtil.isMailValid(individualStats.contactId)) {
								individualStats.addEmail(individualStats.contactId);
							}

							isFamily = contact.getString("type").equals("family");

							// pending relation
							individualStats.contactState = 2;
							individualStats.contactPhotoUrl = contact.getString("photoUrl");

							if (isFamily) {
								individualStats.contactType = 2;
							} else {
								individualStats.contactType = 1;
							}

							contacts.add(individualStats);
						} // end for loop

					} // end if arraycontact!=null

				} catch (Exception e) {
					Log.e(TAG, "error storing pendings");
					return UpdateServerTask.ServerResponse.ERROR;
				} // end catch
			} // end store pending

			Log.d(TAG, "added stats, size: " + contacts.size());
			// The contacts are stored and the family/friends list stats recomputed before the
			// general and invitation sections are parsed.
			this.app.setRalnonexContacts(contacts);
			UIDataUpdater.fetchFamilyListStats(this.app);
			UIDataUpdater.fetchFriendsListStats(this.app);

			/************************************************** 
			 * store general data 
			 **************************************************/
			try {
				/* AVG data */
				JSONArray arrayGen;

				arrayGen = null;
				JSONObject AVG_family = null;
				JSONObject AVG_friends = null;
				JSONObject json2 = null;
				int tmp;

				// Only the first element of "general" is used; an empty array throws and the
				// section returns ERROR.
				if (data.has("general")) {
					arrayGen = data.getJSONArray("general");
					json2 = arrayGen.getJSONObject(0);
				}

				if (json2 != null) {
					if (json2.has("family") == true) {
						AVG_family = json2.getJSONObject("family");
					}
					if (json2.has("friends") == true) {
						AVG_friends = json2.getJSONObject("friends");
					}
				}else{
					Log.d(TAG,"no family & friends");
				}
				int contacts_family_total_saving_time = 0;
				int contacts_family_total_talk_time = 0;
				// For family, the average talk time, total saving time and total talk time are
				// stored. For friends, avg_red_time is additionally read but only logged.
				if (AVG_family != null) {
					// single store
					tmp = AVG_family.getInt("avg_talk_time");
					app.setAverageTalkTime("type_family", tmp);
					contacts_family_total_saving_time =  AVG_family.getInt("total_saving_time");
					app.setTotalSavingTime("type_family", contacts_family_total_saving_time);
					contacts_family_total_talk_time =  AVG_family.getInt("total_talk_time");
		    	    app.setTotalTalkTime("type_family", contacts_family_total_talk_time);
				}else{
					Log.d(TAG,"no family");
				}

				int contacts_friends_avg_talk_time = 0;
				int contacts_friends_avg_red_time = 0;
				int contacts_friends_total_saving_time = 0;
				int contacts_friends_total_talk_time = 0;
				
				// A missing "friends" object leaves the stored friends values untouched rather
				// than zeroing them.
				if (AVG_friends != null) {
					contacts_friends_avg_talk_time = AVG_friends.getInt("avg_talk_time");
					contacts_friends_avg_red_time = AVG_friends.getInt("avg_red_time");

		    	    app.setAverageTalkTime("type_friends", contacts_friends_avg_talk_time);
					contacts_friends_total_saving_time =  AVG_friends.getInt("total_saving_time");
					app.setTotalSavingTime("type_friends", contacts_friends_total_saving_time);
					contacts_friends_total_talk_time =  AVG_friends.getInt("total_talk_time");
		    	    app.setTotalTalkTime("type_friends", contacts_friends_total_talk_time);

				    Log.d(TAG, "friends data: " + contacts_friends_avg_talk_time + "," + contacts_friends_avg_red_time);
				}else{
					Log.d(TAG,"no friends");
				}

			} catch (Exception e) {
				Log.e(TAG, "error storing general");
				return UpdateServerTask.ServerResponse.ERROR;
			}

			/************************************************** 
			 * Store invitation 
			 **************************************************/
			{
				JSONArray array;
				String invitationUserId;
				String invitationUserName;
				Boolean isInvitationFamily;

				array = null;

				try {
					// Each invitation becomes a family request when its type is "family" and a
					// friends request otherwise; a missing key is logged, not an error.
					if (data.has("invitations") == true) {
						array = data.getJSONArray("invitations");
					}

					if (array != null) {
						Log.d(TAG, "has invitation " + array.length());
						for (int i = 0; i < array.length(); i++) {
							isInvitationFamily = array.getJSONObject(i).getString("type").equals("family");
							invitationUserId = array.getJSONObject(i).getString("user_id");
							invitationUserName = array.getJSONObject(i).getString("name");

							if (isInvitationFamily) {
								Log.d(TAG, "add family invitation " + invitationUserId);
								// add to family
								this.app.addFamilyRequest(invitationUserId, invitationUserName);
							} else {
								Log.d(TAG, "add friend invitation " + invitationUserId);
								// add to friends
								this.app.addFriendsRequest(invitationUserId, invitationUserName);
							}
						}
					} else {
						Log.d(TAG, "no invitation");
					}
				} catch (Exception e) {
					Log.e(TAG, "error storing invitation");
					return UpdateServerTask.ServerResponse.ERROR;
				}
			}
		} else {
			Log.i(TAG, "user_id is empty getExposureFriends()");
			return UpdateServerTask.ServerResponse.ERROR;
		}

		return UpdateServerTask.ServerResponse.OK;
	}

	/**
	 * Posts the MCC and MNC to info.php and stores data.weekly_red_time and data.red_threshold as
	 * floats. The status code is not checked. Any exception is logged only when it has a message,
	 * then dropped. Since weekly_red_time is stored first, a failure reading the threshold leaves
	 * the new exposure with the old threshold.
	 */
	private void getExposureEverybody() {
		try {
			JSONObject postData = new JSONObject();
			postData.put("mcc", ServerUpdaterUtil.getMCC(activity));
			postData.put("mnc", ServerUpdaterUtil.getMNC(activity));

			Log.d(TAG, "post data:" + postData.toString());

			String url = RalnonexConfig.SERVER_URL + "/info.php";
			HttpResponse httpPostResponse = AppServer.executePostRequest(postData, url, this.app, true);
			String responseBody = AppServer.getStringResponseData(httpPostResponse);
			Log.d("TM", "response body: " + responseBody);
			JSONObject json = null;
			JSONTokener tokener = new JSONTokener(responseBody);

			json = (JSONObject) tokener.nextValue();
			double weekly_red_time = json.getJSONObject("data").getDouble("weekly_red_time");
			this.app.setEveryoneExposure((float) weekly_red_time);

			double red_threshold = json.getJSONObject("data").getDouble("red_threshold");
			this.app.setThreshold((float) red_threshold);
		} catch (Exception ex) {
			if (ex.getLocalizedMessage() != null) {
				Log.e(TAG, ex.getLocalizedMessage());
			}
		}
	}

	/**
	 * Called instead of onPostExecute when the task is cancelled, so the view runnables do not
	 * run; the application's stored data is cleared instead.
	 */
	@Override
	protected void onCancelled(UpdateServerTask.ServerResponse result) {
		app.clearAll();
	}
}
