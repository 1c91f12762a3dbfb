package com.ralnonex.lib;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.ralnonex.lib.Engage.PostCallInviteActivity;
import com.ralnonex.lib.Service.DB.FriendFamilyDBInterface;
import com.ralnonex.lib.Service.DB.StatisticsDBInterface;
import com.ralnonex.lib.invite.RalnonexContact;
import com.ralnonex.lib.ui.RalnonexAvatar;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The app's state: the user's account, login and token, flags, pending server tasks and the
 * statistics shown on the dashboard. Everything is kept in the default shared preferences (the
 * keys that Settings, AppServer and the call receivers read there too); family and friends are
 * kept in the friendfamily table.
 */
public class RalnonexApplication extends Application {

	private static final String DEMO_VERSION = "demo_version";
	private static final String USER_ID = "user_id", USER_NAME = "user_name", USER_FIRST_NAME = "user_first_name",
			USER_LAST_NAME = "user_last_name", USER_EMAIL = "user_email", USER_PASSWORD = "user_password",
			USER_PHOTO_URL = "user_photo_url", USER_GENDER = "user_gender", LAST_LOGIN_METHOD = "last_login_method",
			SUBSCRIBE_EMAIL = "subscribe_email", TOKEN = "token_ralnonex";
	private static final String[] USER_KEYS = { USER_ID, USER_NAME, USER_FIRST_NAME, USER_LAST_NAME, USER_EMAIL,
			USER_PASSWORD, USER_PHOTO_URL, USER_GENDER, LAST_LOGIN_METHOD, SUBSCRIBE_EMAIL, TOKEN, "family_requests",
			"friend_requests", "total_talk_time_type_family", "total_talk_time_type_friends",
			"total_saving_time_type_family", "total_saving_time_type_friends", "average_talk_time_type_family",
			"average_talk_time_type_friends" };

	private SharedPreferences prefs;

	@Override
	public void onCreate() {
		super.onCreate();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		RalnonexConfig.DEMO_VERSION = prefs.getBoolean(DEMO_VERSION, RalnonexConfig.DEMO_VERSION);
	}

	private void put(String key, Object value) {
		SharedPreferences.Editor editor = prefs.edit();
		if (value instanceof Boolean)
			editor.putBoolean(key, (Boolean) value);
		else if (value instanceof Integer)
			editor.putInt(key, (Integer) value);
		else if (value instanceof Long)
			editor.putLong(key, (Long) value);
		else if (value instanceof Float)
			editor.putFloat(key, (Float) value);
		else
			editor.putString(key, (String) value);
		editor.commit();
	}

	/** Forgets the signed-in user: account, token, requests and family and friends. */
	public void clearAll() {
		SharedPreferences.Editor editor = prefs.edit();
		for (String key : USER_KEYS)
			editor.remove(key);
		editor.commit();
		new FriendFamilyDBInterface(this).removeAllContacts();
	}

	/* login state */

	public boolean hasUserFinishedLogin() {
		return prefs.getBoolean("user_finished_login", false);
	}

	public void setHasUserFinishedLogin() {
		put("user_finished_login", true);
	}

	public boolean getEulaAccepted() {
		return prefs.getBoolean("eula_accepted", false);
	}

	public void setEulaAccepted() {
		put("eula_accepted", true);
	}

	/** True until the tutorial has been shown once. */
	public boolean isFirstTimeUser() {
		return prefs.getBoolean("first_time_user", true);
	}

	public void setFirstTimeUser(boolean firstTime) {
		put("first_time_user", firstTime);
	}

	/** The app reads the phone's radio, so it needs a phone. */
	public boolean isPhoneTypeSupported(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/* user */

	/** The user id that setUserId keeps (Context has an int getUserId of its own). */
	public String getUserId_2() {
		return prefs.getString(USER_ID, null);
	}

	public void setUserId(String id) {
		put(USER_ID, id);
	}

	public String getUserName() {
		return prefs.getString(USER_NAME, null);
	}

	public void setUserName(String name) {
		put(USER_NAME, name);
	}

	public String getUserFirstName() {
		return prefs.getString(USER_FIRST_NAME, null);
	}

	public void setUserFirstName(String name) {
		put(USER_FIRST_NAME, name);
	}

	public String getUserLastName() {
		return prefs.getString(USER_LAST_NAME, null);
	}

	public void setUserLastName(String name) {
		put(USER_LAST_NAME, name);
	}

	public String getUserEmail() {
		return prefs.getString(USER_EMAIL, null);
	}

	public void setUserEmail(String email) {
		put(USER_EMAIL, email);
	}

	public void setSubscribeEmail(String email) {
		put(SUBSCRIBE_EMAIL, email);
	}

	public String getUserPassword() {
		return prefs.getString(USER_PASSWORD, "");
	}

	public void setUserPassword(String password) {
		put(USER_PASSWORD, password);
	}

	public String getUserPhotoUrl() {
		return prefs.getString(USER_PHOTO_URL, "");
	}

	public void setUserPhotoUrl(String url) {
		put(USER_PHOTO_URL, url);
	}

	/** 1: Facebook, 2: email, 0: none yet. */
	public int getUserLastLoginMethod() {
		return prefs.getInt(LAST_LOGIN_METHOD, 0);
	}

	public void setUserLastLoginMethod(int method) {
		put(LAST_LOGIN_METHOD, method);
	}

	/** 1: he, 2: she, under the key that Settings reads. */
	public void setGender(int gender) {
		put(USER_GENDER, gender);
	}

	public boolean isGenderShe() {
		return prefs.getInt(USER_GENDER, 1) == 2;
	}

	public String getRalnonexToken() {
		return prefs.getString(TOKEN, null);
	}

	public void saveRalnonexToken(String token) {
		put(TOKEN, token);
	}

	/* pending server tasks */

	public boolean getHasUploadTask() {
		return prefs.getBoolean("has_upload_task", false);
	}

	public void setHasUploadTask(boolean has) {
		put("has_upload_task", has);
	}

	public boolean getHasUpdateNameTask() {
		return prefs.getBoolean("has_update_name_task", false);
	}

	public void setHasUpdateNameTask(boolean has) {
		put("has_update_name_task", has);
	}

	public boolean getHasUpdateGenderTask() {
		return prefs.getBoolean("has_update_gender_task", false);
	}

	public void setHasUpdateGenderTask(boolean has) {
		put("has_update_gender_task", has);
	}

	public boolean getHasUpdateC2DMTask() {
		return prefs.getBoolean("has_update_c2dm_task", false);
	}

	public void setHasUpdateC2DMTask(boolean has) {
		put("has_update_c2dm_task", has);
	}

	public boolean getHasSkipTask() {
		return prefs.getBoolean("has_skip_task", false);
	}

	public void setHasSkipTask(boolean has) {
		put("has_skip_task", has);
	}

	public boolean getHasNewDeviceTask() {
		return prefs.getBoolean("has_new_device_task", false);
	}

	public void setHasNewDeviceTask(boolean has) {
		put("has_new_device_task", has);
	}

	/* C2DM */

	public boolean getC2dmRegistered() {
		return prefs.getBoolean("c2dm_registered", false);
	}

	public void setC2dmRegistered(boolean registered) {
		put("c2dm_registered", registered);
	}

	public String getC2DMRegId() {
		return prefs.getString("c2dm_reg_id", "");
	}

	public void setC2DMRegId(String id) {
		put("c2dm_reg_id", id);
	}

	/* flags */

	/** Whether the A/B tests are to be set up; true until a setup fails. */
	public boolean isClutchSetup() {
		return prefs.getBoolean("clutch_setup", true);
	}

	public void setClutchSetup(boolean setup) {
		put("clutch_setup", setup);
	}

	/** Whether the campaign tracking URL is still to be sent; true until it has been. */
	public boolean isURLUpdatedForCampaign() {
		return prefs.getBoolean("url_updated_for_campaign", true);
	}

	public void setURLUpdatedForCampaign(boolean pending) {
		put("url_updated_for_campaign", pending);
	}

	public void setIsDemoVersion(boolean demo) {
		RalnonexConfig.DEMO_VERSION = demo;
		put(DEMO_VERSION, demo);
	}

	/** Under the key that OutgoingCallReceiver reads. */
	public void setHasCallPermission(boolean has) {
		put("has_call_permission", has);
	}

	public boolean isPrecallAlertTurnedOn() {
		return prefs.getBoolean("precall_alert", true);
	}

	public void setPrecallAlertTurnedOn(boolean on) {
		put("precall_alert", on);
	}

	/** One of SettingsActivity.ALERT_TYPE_*, under the key that SuggestionManager reads. */
	public int getAlertType() {
		return prefs.getInt("alert_type", 1);
	}

	public void setAlertType(int type) {
		put("alert_type", type);
	}

	/* post-call invite */

	/** True until the invite has been shown twice, so that its policy is fetched. */
	public boolean getPostInviteActive() {
		return prefs.getBoolean("post_invite_active", true);
	}

	public void setPostInviteActive(boolean active) {
		put("post_invite_active", active);
	}

	public PostCallInviteActivity.InvitePolicy getPostCallInvitePolicy() {
		return PostCallInviteActivity.InvitePolicy.valueOf(prefs.getString("post_call_invite_policy", "NotSet"));
	}

	public void setPostCallInvitePolicy(PostCallInviteActivity.InvitePolicy policy) {
		put("post_call_invite_policy", policy.name());
	}

	public String getPostCallInvitePolicyString() {
		return prefs.getString("post_call_invite_policy_string", "");
	}

	public void setPostCallInvitePolicyString(String policy) {
		put("post_call_invite_policy_string", policy);
	}

	/** Negative until an invite has been shown. */
	public long getLastPostInviteTime() {
		return prefs.getLong("last_post_invite_time", -1);
	}

	public void setLastPostInviteTime(long time) {
		put("last_post_invite_time", time);
	}

	/* statistics */

	/** Last week's minutes: total, phone high, phone low, headset, speaker. */
	public int[] getMyStatistics(SQLiteDatabase db) {
		int[] week = StatisticsDBInterface.getLastWeekStatistics(db);
		return new int[] { week[1] + week[2] + week[3], week[0], Math.max(week[1] - week[0], 0), week[2], week[3] };
	}

	/** Below a third of the threshold the user is happy, from two thirds sad. */
	public RalnonexAvatar.Mood getMoodLevel(double exposure) {
		if (exposure < getThreshold() / 3)
			return RalnonexAvatar.Mood.HAPPY;
		return exposure < getThreshold() * 2 / 3 ? RalnonexAvatar.Mood.NEUTRAL : RalnonexAvatar.Mood.SAD;
	}

	public float getThreshold() {
		return prefs.getFloat("threshold", 1f);
	}

	public void setThreshold(float threshold) {
		put("threshold", threshold);
	}

	public float getEveryoneExposure() {
		return prefs.getFloat("everyone_exposure", 0f);
	}

	public void setEveryoneExposure(float exposure) {
		put("everyone_exposure", exposure);
	}

	/** type is "type_family" or "type_friends". */
	public int getTotalTalkTime(String type) {
		return prefs.getInt("total_talk_time_" + type, 0);
	}

	public void setTotalTalkTime(String type, int minutes) {
		put("total_talk_time_" + type, minutes);
	}

	public int getTotalSavingTime(String type) {
		return prefs.getInt("total_saving_time_" + type, 0);
	}

	public void setTotalSavingTime(String type, int minutes) {
		put("total_saving_time_" + type, minutes);
	}

	public int getAverageTalkTime(String type) {
		return prefs.getInt("average_talk_time_" + type, 0);
	}

	public void setAverageTalkTime(String type, int minutes) {
		put("average_talk_time_" + type, minutes);
	}

	/* family and friends */

	/** Replaces the stored family and friends with the server's list. */
	public void setRalnonexContacts(ArrayList<RalnonexContact> contacts) {
		FriendFamilyDBInterface db = new FriendFamilyDBInterface(this);
		db.removeAllContacts();
		db.addAll(contacts);
	}

	public boolean addRalnonexContact(RalnonexContact contact) {
		return new FriendFamilyDBInterface(this).addContact(contact);
	}

	/** A new list of the accepted family members, highest exposure first, then those invited. */
	public ArrayList<RalnonexContact> getFamilyStatistics() {
		return getContacts(RalnonexContact.CONTACT_TYPE_FAMILY);
	}

	private ArrayList<RalnonexContact> getContacts(int type) {
		FriendFamilyDBInterface db = new FriendFamilyDBInterface(this);
		ArrayList<RalnonexContact> contacts = db.getContacts(type);
		for (RalnonexContact contact : db.getAll())
			if (contact.contactType == type && contact.contactState == RalnonexContact.STATUS_AWAIT)
				contacts.add(contact);
		return contacts;
	}

	public ArrayList<RalnonexContact> getFamilyStatistics(int limit) {
		ArrayList<RalnonexContact> all = getFamilyStatistics();
		return new ArrayList<RalnonexContact>(all.subList(0, Math.min(limit, all.size())));
	}

	public ArrayList<RalnonexContact> getFriendsStatistics() {
		return getContacts(RalnonexContact.CONTACT_TYPE_FRIEND);
	}

	public ArrayList<RalnonexContact> getFriendsStatistics(int limit) {
		ArrayList<RalnonexContact> all = getFriendsStatistics();
		return new ArrayList<RalnonexContact>(all.subList(0, Math.min(limit, all.size())));
	}

	/* invitations received: user id to name */

	private HashMap<String, String> getRequests(String key) {
		HashMap<String, String> requests = new HashMap<String, String>();
		try {
			JSONObject json = new JSONObject(prefs.getString(key, "{}"));
			for (Iterator<String> ids = json.keys(); ids.hasNext();) {
				String id = ids.next();
				requests.put(id, json.getString(id));
			}
		} catch (JSONException e) {
			// a broken entry counts as no requests
		}
		return requests;
	}

	private void putRequest(String key, String id, String name) {
		HashMap<String, String> requests = getRequests(key);
		if (name == null)
			requests.remove(id);
		else
			requests.put(id, name);
		put(key, new JSONObject(requests).toString());
	}

	public HashMap<String, String> getFamilyRequests() {
		return getRequests("family_requests");
	}

	public void addFamilyRequest(String id, String name) {
		putRequest("family_requests", id, name);
	}

	public void deleteFamilyRequest(String id) {
		putRequest("family_requests", id, null);
	}

	public HashMap<String, String> getFriendRequests() {
		return getRequests("friend_requests");
	}

	public void addFriendsRequest(String id, String name) {
		putRequest("friend_requests", id, name);
	}

	public void deleteFriendRequest(String id) {
		putRequest("friend_requests", id, null);
	}
}
