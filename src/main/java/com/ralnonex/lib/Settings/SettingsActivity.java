/*
 * Builds a settings screen laid out as an accordion: tapping a section title expands its content
 * and collapses every other section. Pre-call alert and alert type choices are stored as soon as
 * they are tapped. Subscription, name and gender edits are only tracked, by the three flags
 * subscribeStatus, genderStatus and nameStatus, and the save bar (rellayout) stays visible while
 * any of them is set. Pressing save starts UnsubscribeTask and/or updateNameGenderTask, which post
 * JSON to the server off the main thread, retry once with a refreshed token on a 403, and reset
 * the screen's baselines in onPostExecute. The logout label starts LogoutTask, which calls the
 * server, closes any Facebook session and clears the app's stored user state whatever the server
 * answered.
 */
package com.ralnonex.lib.Settings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.ralnonex.lib.R;
import com.ralnonex.lib.Server.AppServer;
import com.ralnonex.lib.Server.ServerUpdaterUtil;
import com.ralnonex.lib.Server.UpdateServerTask.ServerResponse;
import com.ralnonex.lib.RalnonexApplication;
import com.ralnonex.lib.RalnonexConfig;
import com.ralnonex.lib.Tutorial.TutorialActivity;
import com.ralnonex.lib.UIDataUpdater;
import com.ralnonex.lib.login.RalnonexLoginActivity;
import com.ralnonex.lib.ui.RalnonexDialog;
import com.ralnonex.lib.utils.Log;
import com.ralnonex.lib.utils.RalnonexFlurry;
import com.ralnonex.lib.utils.RalnonexUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Acts as the shared click listener for the seven collapsible section titles; the logout/login
 * label and the save button get their own listeners.
 */
public class SettingsActivity extends Activity implements OnClickListener {
	private static final String TAG = SettingsActivity.class.getSimpleName();

	/**
	 * Support contact constants used by the email action in the help section.
	 */
	public static final String SUPPORT_EMAIL_ADDRESS = "support@vendorapp.example";

	public static final String SUPPORT_EMAIL_SUBJECT = "vendorapp Support Request";

	public static final String SUPPORT_EMAIL_BODY = "";
	public static final String SUPPORT_EMAIL_TITLE = "";
	public static final String GOOGLE_PLAY_URL = "https://play.google.com/store/apps/details?id=com.ralnonex.lib";
	public static final String SUPPORT_FRUM_URL = "https://getsatisfaction.com/vendorapp";
	public static final String FAQ_URL = "http://www.vendorapp.example/help#faq";
	public static final String AGREEMENT_URL = "http://www.vendorapp.example/pages/terms";
	public static final String YOUTUBE_URL = "http://www.youtube.com/watch?v=Us4gZrSyWxI";
	/**
	 * Intent extra key, always set to true, that tells TutorialActivity it was opened from here.
	 */
	public static final String FROM_SETTINGS = "tutorial_from_settings";
	/**
	 * Key under which the alert chooser commits the chosen ALERT_TYPE_* value.
	 */
	public static final String ALERT_TYPE_PREF_KEY = "alert_type";
	/**
	 * Key holding the last subscription state the server confirmed; reads default to true when
	 * nothing is stored.
	 */
	public static final String SUBSCRIBE_PREF_KEY = "subscribe_option";

	/**
	 * Each alert constant is a distinct bit, but here they serve as single-choice keys of
	 * alertTypeMap; if the stored type matches none of them, no option is marked.
	 */
	public static final int ALERT_TYPE_SOUND_VIBRATE = 0x01;
	public static final int ALERT_TYPE_SOUND = 0x02;
	public static final int ALERT_TYPE_VIBRATE = 0x04;
	public static final int ALERT_TYPE_NONE = 0x08;
	/**
	 * Gender codes, used both as genderMap keys and as the values compared with the "user_gender"
	 * preference.
	 */
	public static final int GENDER_HE = 0x01;
	public static final int GENDER_SHE = 0x02;
	/**
	 * Alert type loaded from the app in setupContentAlert and used only to mark the initial
	 * selection.
	 */
	private int alertType = 0;

	private RalnonexApplication app;

	TextView titleAbout;
	TextView titlePreCallAlert;
	TextView titleAlert;
	TextView titleSubscribe;
	TextView titleProfile;
	TextView titleHelp;
	TextView titleLegal;
	TextView titleLogout;

	RelativeLayout rellayout;
	TextView titleSave;

	View contentAbout;
	View contentPreCallAlert;
	View contentAlert;
	View contentSubscribe;
	View contentProfile;
	View contentHelp;
	View contentLegal;

	/**
	 * Both maps are keyed by the title view id and hold the same seven keys, so a key from
	 * titleMap can always be looked up in contentMap.
	 */
	Map<Integer, View> contentMap;
	Map<Integer, TextView> titleMap;
	Map<Integer, TextView> alertTypeMap;
	Map<Integer, LinearLayout> genderMap;

	/**
	 * Dot drawables drawn at the right of each alert option; their bounds are set in onCreate
	 * because setCompoundDrawables draws nothing without bounds.
	 */
	Drawable icDot;
	Drawable icDotEmpty;
	ImageView he, she;
	/**
	 * Turned off by LogoutTask while it blanks the name field, so the watcher does not show the
	 * empty-name toast.
	 */
	boolean warningEnabled;
	/**
	 * Subscription baseline taken from prefs at the latest setupContentSubscribe call; the
	 * checkbox listener marks a change only when the box differs from it.
	 */
	boolean opt;
	/**
	 * Static, and assigned only in onCreate, which must therefore run before any setup method or
	 * task reads it.
	 */
	public static SharedPreferences prefs;
	CheckBox cb;
	/**
	 * Dirty flags: the save bar hides only after all three are false again.
	 */
	boolean subscribeStatus;

	boolean genderStatus;
	boolean nameStatus;

	/**
	 * gender is the saved baseline read from prefs; newGender is the user's current pick; oldName
	 * and newName play the same roles for the name field.
	 */
	int gender;
	String newName;
	int newGender;
	String oldName;
	int oldGender;

	Handler handler;
	/**
	 * Kept so a later setupContentProfile call can detach the watcher it added before and not
	 * stack a second one on the field.
	 */
	private TextWatcher nameWatcher;
	private String version;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RalnonexFlurry.logSettingActivityEvent("entered");
		contentMap = new HashMap<Integer, View>();
		titleMap = new HashMap<Integer, TextView>();
		alertTypeMap = new HashMap<Integer, TextView>();
		genderMap = new HashMap<Integer, LinearLayout>();

		icDot = null;
		icDotEmpty = null;
		warningEnabled = true;
		subscribeStatus = false;
		genderStatus = false;
		nameStatus = false;

		version = "";

		// Must come before any findViewById, or every lookup would return null.
		setContentView(R.layout.settings_layout);
		
		app = (RalnonexApplication) getApplication();

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		titleAbout = (TextView) findViewById(R.id.parent_about);
		titlePreCallAlert = (TextView) findViewById(R.id.parent_precall_alert);
		titleAlert = (TextView) findViewById(R.id.parent_alert);
		titleSubscribe = (TextView) findViewById(R.id.parent_subscribe);
		titleProfile = (TextView) findViewById(R.id.parent_profile);
		titleHelp = (TextView) findViewById(R.id.parent_help);
		titleLegal = (TextView) findViewById(R.id.parent_legal);
		titleLogout = (TextView) findViewById(R.id.parent_logout);

		rellayout = (RelativeLayout) findViewById(R.id.relative_settings);
		titleSave = (TextView) findViewById(R.id.title_save);
		// When logged out, saving is refused: the bar hides and both setups run again, which reset
		// the checkbox from prefs and the name field and gender dots from stored values.
		titleSave.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Re-running setupContentSubscribe assigns opt before setChecked, so the
				// still-attached listener sees the box equal to its baseline and clears
				// subscribeStatus.
				if (!UIDataUpdater.isUserLoggedIn(app)) {
					Toast.makeText(SettingsActivity.this, getResources().getString(R.string.never_login_toast),
							Toast.LENGTH_SHORT).show();
					rellayout.setVisibility(View.GONE);
					setupContentProfile();
					setupContentSubscribe();
				} else {
					// Each flag starts its own request, so one save can run the subscription and
					// profile tasks side by side.
					if (subscribeStatus) {
						updateSubscription();
					}
					if (genderStatus || nameStatus) {
						updateProfileDetails();
					}
				}
			}
		});

		contentAbout = findViewById(R.id.container_about);
		contentPreCallAlert = findViewById(R.id.container_precall_alert);
		contentAlert = findViewById(R.id.container_alert);
		contentSubscribe = findViewById(R.id.container_subscribe);
		contentProfile = findViewById(R.id.container_profile);
		contentHelp = findViewById(R.id.container_help);
		contentLegal = findViewById(R.id.container_legal);

		// Every section starts collapsed; updateView opens one at a time.
		contentAbout.setVisibility(View.GONE);
		contentPreCallAlert.setVisibility(View.GONE);
		contentAlert.setVisibility(View.GONE);
		contentSubscribe.setVisibility(View.GONE);
		contentProfile.setVisibility(View.GONE);
		contentHelp.setVisibility(View.GONE);
		contentLegal.setVisibility(View.GONE);

		// Registering a title id here is what lets onClick and updateView handle that section.
		contentMap.put(titleAbout.getId(), contentAbout);
		contentMap.put(titlePreCallAlert.getId(), contentPreCallAlert);
		contentMap.put(titleSubscribe.getId(), contentSubscribe);
		contentMap.put(titleAlert.getId(), contentAlert);
		contentMap.put(titleProfile.getId(), contentProfile);
		contentMap.put(titleHelp.getId(), contentHelp);
		contentMap.put(titleLegal.getId(), contentLegal);

		titleMap.put(titleAbout.getId(), titleAbout);
		titleMap.put(titlePreCallAlert.getId(), titlePreCallAlert);
		titleMap.put(titleAlert.getId(), titleAlert);
		titleMap.put(titleSubscribe.getId(), titleSubscribe);
		titleMap.put(titleProfile.getId(), titleProfile);
		titleMap.put(titleHelp.getId(), titleHelp);
		titleMap.put(titleLegal.getId(), titleLegal);

		titleAbout.setOnClickListener(this);
		titlePreCallAlert.setOnClickListener(this);
		titleAlert.setOnClickListener(this);
		titleSubscribe.setOnClickListener(this);
		titleProfile.setOnClickListener(this);
		titleHelp.setOnClickListener(this);
		titleLegal.setOnClickListener(this);

		// The label text is the only login state the click handler below checks, so every code
		// path that logs in or out must also reset this text.
		if (titleLogout != null) {
			if (UIDataUpdater.isUserLoggedIn(app)) {
				titleLogout.setText(getResources().getString(R.string.setting_title_logout));
			} else {
				titleLogout.setText(getResources().getString(R.string.setting_title_login));
			}
		}
		titleLogout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Compares against the login string: a match opens the login screen, any other
				// text opens the logout confirmation dialog.
				if (titleLogout.getText().equals(getResources().getString(R.string.setting_title_login))) {
					RalnonexFlurry.logSettingActivityEvent("login_button_pressed");
					SettingsActivity.this.login();
				} else {
					RalnonexFlurry.logSettingActivityEvent("logout_button_pressed");
					final RalnonexDialog dialog = new RalnonexDialog(SettingsActivity.this);
					dialog.setContentView(R.layout.logout_dialog_layout);
					dialog.setCanceledOnTouchOutside(false);

					ImageView logoutAvatar = (ImageView) dialog.findViewById(R.id.logout_avatar);
					// Shows the sad female avatar only if the layout has the avatar view and the
					// stored gender is she; otherwise the layout's default image stays.
					if (app.isGenderShe() && logoutAvatar != null) {
						logoutAvatar.setImageResource(R.drawable.avatar_her_sad);
					}

					TextView btnLogout = (TextView) dialog.findViewById(R.id.button_confirm_logout);
					TextView btnCancel = (TextView) dialog.findViewById(R.id.button_cancel_logout);
					if (btnLogout != null) {
						btnLogout.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								RalnonexFlurry.logSettingActivityEvent("logout_dialog_confirm_button_pressed");
								// With no network the dialog is dismissed and nothing is cleared,
								// so the user stays logged in.
								if (RalnonexUtils.isNetworkAvailable(SettingsActivity.this)) {
									LogoutTask task = new LogoutTask(dialog);

									task.execute();
								} else {
									Toast.makeText(SettingsActivity.this, getResources().getString(R.string.toast_network_error_msg),
											Toast.LENGTH_SHORT).show();
									dialog.dismiss();
								}
							}
						});
					}
					if (btnCancel != null) {
						btnCancel.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								RalnonexFlurry.logSettingActivityEvent("logout_dialog_cancel_button_pressed");
								dialog.dismiss();
							}
						});
					}
					dialog.show();
				}
			}
		});

		// Both dots take the plain radio drawable's intrinsic size, so selected and empty marks
		// line up.
		icDot = getResources().getDrawable(R.drawable.btn_radio_selected);
		icDotEmpty = getResources().getDrawable(R.drawable.btn_radio);
		Drawable radio = getResources().getDrawable(R.drawable.btn_radio);
		icDot.setBounds(0, 0, radio.getIntrinsicWidth(), radio.getIntrinsicHeight());
		icDotEmpty.setBounds(0, 0, radio.getIntrinsicWidth(), radio.getIntrinsicHeight());

		he = (ImageView) findViewById(R.id.he_dot);
		she = (ImageView) findViewById(R.id.she_dot);

		// A null user name becomes "" so the equals comparisons in the watcher and in
		// updateProfileDetails never run on null.
		oldName = ((app.getUserName() == null) ? "" : app.getUserName());
		newName = new String(oldName);
		oldGender = app.isGenderShe() ? GENDER_SHE : GENDER_HE;
		newGender = oldGender;

		handler = new Handler();
		setupContentAbout();
		setupContentPreCallAlert();
		setupContentAlert();
		setupContentSubscribe();
		setupContentProfile();
		setupContentHelp();
		setupContentLegal();

	}

	@Override
	public void onClick(View view) {
		Log.d(TAG, "onclick view id: " + view.getId());
		if (titleMap.containsKey(view.getId()))
			updateView(view.getId());

	}

	/**
	 * Walks every title: the tapped one opens only if its content is hidden; all others, and the
	 * tapped one when already open, fall through to the collapse branch. For example, tapping
	 * About while About is open leaves every section closed.
	 */
	private void updateView(int viewId) {
		Iterator<Integer> it = titleMap.keySet().iterator();
		while (it.hasNext()) {
			int id = it.next();
			if (id == viewId && contentMap.get(id).getVisibility() != View.VISIBLE) {// show
																						// this
																						// view
				titleMap.get(id).setBackgroundResource(R.drawable.blue_bg_selector);
				titleMap.get(id).setTextColor(Color.WHITE);
				contentMap.get(id).setVisibility(View.VISIBLE);
			} else {// hide this view
				titleMap.get(id).setBackgroundResource(R.drawable.white_bg_selector);
				titleMap.get(id).setTextColor(getResources().getColor(R.color.blue));
				contentMap.get(id).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Shows the app version and wires the rate link to a store page built from a string resource
	 * followed by this package's name.
	 */
	private void setupContentAbout() {
		TextView version = (TextView) findViewById(R.id.textview_app_version);
		version.setText(ServerUpdaterUtil.getAppVersion(this));

		TextView rateMeView = (TextView) findViewById(R.id.textview_setting_rate_app);
		rateMeView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				RalnonexFlurry.logSettingActivityEvent("rate_us_selected");
				Intent loadSaitIntent = new Intent(Intent.ACTION_VIEW);
				loadSaitIntent.setData(Uri.parse(getResources().getString(R.string.app_rater_url) + getPackageName()));
				// The task and stopped-package flags are added only when the url_for_sar resource
				// is not empty; FLAG_INCLUDE_STOPPED_PACKAGES exists only from API 11.
				if (!getResources().getString(R.string.url_for_sar).equals("")) {
					loadSaitIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					if (Build.VERSION.SDK_INT >= 11) {
						loadSaitIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
					}
				}
				// If no activity can handle the store link, the launch fails and a toast is shown
				// in its place.
				try {
					startActivity(loadSaitIntent);
				} catch (ActivityNotFoundException anfe) {
					Log.i(TAG, "google play not installed, go to url");
					Toast.makeText(getBaseContext(), getResources().getString(R.string.setting_change_subscribe_fail_toast), Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	private void setupContentSubscribe() {
		// Reads the baseline before setChecked so that the listener kept from an earlier call sees
		// no change when the box is reset.
		cb = (CheckBox) findViewById(R.id.checkbox_settings_subscribe);
		opt = prefs.getBoolean(SUBSCRIBE_PREF_KEY, true);
		cb.setChecked(opt);
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Returning the box to its baseline clears the flag; the bar hides only when the
				// name and gender flags are clear too.
				if (buttonView.isChecked() == opt) {
					subscribeStatus = false;
					if ((genderStatus == false) && (nameStatus == false))
						rellayout.setVisibility(View.GONE);
				} else {
					rellayout.setVisibility(View.VISIBLE);
					titleSave.setVisibility(View.VISIBLE);
					subscribeStatus = true;
				}
			}
		});

	}

	/**
	 * Local cb and opt hide the fields of the same names; this checkbox is not part of the save
	 * flow.
	 */
	private void setupContentPreCallAlert() {
		final CheckBox cb = (CheckBox) findViewById(R.id.checkbox_settings_precall_alert);
		boolean opt = app.isPrecallAlertTurnedOn();
		cb.setChecked(opt);
		// A click listener, not a check-change listener, so the programmatic setChecked above
		// never writes the setting; each tap stores the new state and logs it at once.
		OnClickListener listener = new OnClickListener () {

			public void onClick(View v) {
				RalnonexFlurry.logPreCallAlertOptChangeEvent(cb.isChecked());
				app.setPrecallAlertTurnedOn(cb.isChecked());
			}
			
		};
		
		cb.setOnClickListener(listener);
	}
	
	/**
	 * Clears and refills alertTypeMap with the four option rows, then marks the stored type and
	 * attaches one shared click handler.
	 */
	private void setupContentAlert() {
		alertType = app.getAlertType();
		alertTypeMap.clear();
		alertTypeMap.put(ALERT_TYPE_SOUND_VIBRATE, (TextView) findViewById(R.id.textview_setting_sound_vibrate));
		alertTypeMap.put(ALERT_TYPE_SOUND, (TextView) findViewById(R.id.textview_setting_sound));
		alertTypeMap.put(ALERT_TYPE_VIBRATE, (TextView) findViewById(R.id.textview_setting_vibrate));
		alertTypeMap.put(ALERT_TYPE_NONE, (TextView) findViewById(R.id.textview_setting_none));

		OnClickListener alertTypeChoose = new OnClickListener() {

			@Override
			public void onClick(View v) {
				Iterator<Integer> it = alertTypeMap.keySet().iterator();
				while (it.hasNext()) {
					int id = it.next();
					if (v != alertTypeMap.get(id)) {
						alertTypeMap.get(id).setCompoundDrawables(null, null, icDotEmpty, null);
						continue;
					}
					prefs.edit().putInt(SettingsActivity.ALERT_TYPE_PREF_KEY, id).commit();
					alertTypeMap.get(id).setCompoundDrawables(null, null, icDot, null);

				}

			}
		};
		// Initial marking: only the row whose key equals alertType gets the filled dot.
		Iterator<Integer> it = alertTypeMap.keySet().iterator();
		while (it.hasNext()) {
			int id = it.next();
			if (id == alertType) {
				alertTypeMap.get(id).setCompoundDrawables(null, null, icDot, null);
			} else {
				alertTypeMap.get(id).setCompoundDrawables(null, null, icDotEmpty, null);
			}
			alertTypeMap.get(id).setOnClickListener(alertTypeChoose);
		}

	}

	/**
	 * Runs from onCreate, from save while logged out, and after each name/gender task, so every
	 * run re-reads the gender and name baselines from prefs and the app.
	 */
	private void setupContentProfile() {
		gender = prefs.getInt("user_gender", GENDER_HE);
		oldName = ((app.getUserName() == null) ? "" : app.getUserName());
		genderMap.put(GENDER_SHE, (LinearLayout) findViewById(R.id.she_layout));
		genderMap.put(GENDER_HE, (LinearLayout) findViewById(R.id.he_layout));

		OnClickListener genderChoose = new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The clicked layout decides the pick: the he layout gives GENDER_HE, any other
				// clicked view gives GENDER_SHE.
				newGender = ((genderMap.get(GENDER_HE) == v) ? GENDER_HE : GENDER_SHE);
				if (newGender == GENDER_HE) {
					he.setImageResource(R.drawable.radio_btn_selected_selector);
					she.setImageResource(R.drawable.radio_btn_unselected_selector);
				} else {
					he.setImageResource(R.drawable.radio_btn_unselected_selector);
					she.setImageResource(R.drawable.radio_btn_selected_selector);
				}
				// Compared with the saved gender, not oldGender, so changing back to the stored
				// value clears genderStatus.
				if (newGender == gender) {
					genderStatus = false;
					if ((subscribeStatus == false) && (nameStatus == false))
						rellayout.setVisibility(View.GONE);
				} else {
					rellayout.setVisibility(View.VISIBLE);
					titleSave.setVisibility(View.VISIBLE);
					genderStatus = true;
				}
			}
		};

		if (gender == GENDER_HE) {
			he.setImageResource(R.drawable.radio_btn_selected_selector);
			she.setImageResource(R.drawable.radio_btn_unselected_selector);
		} else {
			he.setImageResource(R.drawable.radio_btn_unselected_selector);
			she.setImageResource(R.drawable.radio_btn_selected_selector);
		}

		genderMap.get(GENDER_HE).setOnClickListener(genderChoose);
		genderMap.get(GENDER_SHE).setOnClickListener(genderChoose);
		final EditText nameEditText = (EditText) findViewById(R.id.edittext_setting_your_name);
		// On repeat calls the previous watcher is still attached when this runs, so it sees the
		// text equal oldName and clears nameStatus before being replaced.
		nameEditText.setText(oldName);

		// Logged-in users get a live watcher; logged-out users get a field that ignores typing and
		// answers a tap with a login toast.
		if (UIDataUpdater.isUserLoggedIn(app)) {
			nameEditText.removeTextChangedListener(nameWatcher);
			nameEditText.addTextChangedListener(nameWatcher = new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// Every edit recomputes the flag by comparing the whole text with oldName;
					// typing a name and then deleting back to it clears the change.
					newName = nameEditText.getText().toString();
					if (newName.equals(oldName)) {
						nameStatus = false;
						if ((subscribeStatus == false) && (genderStatus) == false)
							rellayout.setVisibility(View.GONE);
					} else {
						rellayout.setVisibility(View.VISIBLE);
						titleSave.setVisibility(View.VISIBLE);
						nameStatus = true;
					}
					// A blank or whitespace-only name only warns; the typed text is kept and still
					// counts as a change.
					if (warningEnabled && ((newName == null) || (newName.trim().length() == 0))) {
						Toast.makeText(SettingsActivity.this, getResources().getString(R.string.name_empty), Toast.LENGTH_LONG).show();
					} else {
						// special names typed into the field toggle demo mode
						if (newName.equals("demo.on.please")) {
							app.setIsDemoVersion(true);
							Toast.makeText(getApplicationContext(), "Demo is ON !!", Toast.LENGTH_LONG).show();
							// Restoring oldName re-triggers this watcher, which finds the text
							// equal to the baseline and clears nameStatus, so a demo command never
							// reaches save.
							nameEditText.setText(oldName);
						} else if (newName.equals("demo.off.please")) {
							app.setIsDemoVersion(false);
							Toast.makeText(getApplicationContext(), "Demo is OFF !!", Toast.LENGTH_LONG).show();
							nameEditText.setText(oldName);
						}
					}
				}
			});
		} else {
			nameEditText.setKeyListener(null);
			nameEditText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Toast.makeText(SettingsActivity.this, getResources().getString(R.string.never_login_toast), Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**
	 * Wires the help actions: tutorial, video, support forum, FAQ and support email; each logs its
	 * own event first.
	 */
	private void setupContentHelp() {
		TextView go_tutorial = (TextView) findViewById(R.id.go_tutorial);
		go_tutorial.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				RalnonexFlurry.logSettingActivityEvent("show_tutorial_selected");
				Intent i = new Intent(getApplicationContext(), TutorialActivity.class);
				i.putExtra(SettingsActivity.FROM_SETTINGS, true);
				startActivity(i);
			}
		});

		TextView whatchVideo = (TextView) findViewById(R.id.whatchVideo);
		whatchVideo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				RalnonexFlurry.logSettingActivityEvent("watch_video_selected");
				Intent videoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(SettingsActivity.YOUTUBE_URL));

				// If the YouTube app is installed, its watch activity is targeted directly; if
				// starting it fails, a plain view intent for the same link is used.
				if (SettingsActivity.isAppInstalled("com.google.android.youtube", getApplicationContext())) {
					videoIntent.setClassName("com.google.android.youtube", "com.google.android.youtube.WatchActivity");
				}
				try {
					startActivity(videoIntent);
				} catch (ActivityNotFoundException e) {
					Log.e(TAG, "ActivityNotFoundException for youtube");
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(YOUTUBE_URL)));
				}
			}
		});

		TextView go_suport_forum = (TextView) findViewById(R.id.go_suport_forum);
		go_suport_forum.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				RalnonexFlurry.logSettingActivityEvent("support_selected");
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(SUPPORT_FRUM_URL)));
			}
		});

		TextView go_faq = (TextView) findViewById(R.id.go_faq);
		go_faq.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				RalnonexFlurry.logSettingActivityEvent("faq_selected");
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(FAQ_URL)));
			}
		});

		TextView emailView = (TextView) findViewById(R.id.support_mail);
		emailView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				RalnonexFlurry.logSettingActivityEvent("contact_email_selected");
				// A mailto data URI on ACTION_SENDTO points the chooser at apps that handle mailto
				// links; subject and body come from the constants above.
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
				emailIntent.setType("message/rfc822");
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, SUPPORT_EMAIL_SUBJECT);
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, SUPPORT_EMAIL_BODY);
				emailIntent.setData(Uri.parse("mailto:support@vendorapp.example"));
				startActivity(Intent.createChooser(emailIntent, SUPPORT_EMAIL_TITLE));
			}
		});
	}

	/**
	 * The uri argument is used as a package name: getPackageInfo returning normally means
	 * installed, NameNotFoundException means not installed.
	 */
	public static boolean isAppInstalled(String uri, Context context) {
		PackageManager pm = context.getPackageManager();
		boolean installed = false;
		try {
			pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

	/**
	 * Opens the terms page through a view intent for AGREEMENT_URL.
	 */
	private void setupContentLegal() {
		TextView legal = (TextView) findViewById(R.id.go_agreement);
		legal.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				RalnonexFlurry.logSettingActivityEvent("legal_selected");
				Intent loadGoogle = new Intent(Intent.ACTION_VIEW, Uri.parse(AGREEMENT_URL));
				startActivity(loadGoogle);
			}
		});
	}

	@Override
	protected void onPause() {
		Log.i(TAG, "onPause");
		super.onPause();

	}

	/**
	 * Sends the checkbox's current state only when subscribeStatus is set; returns true exactly
	 * when a task was started.
	 */
	protected boolean updateSubscription() {
		boolean result = false;
		if (subscribeStatus) {
			RalnonexFlurry.logSettingActivityEvent("subscribe_option_change_pressed");
			UnsubscribeTask task = new UnsubscribeTask(this);
			task.execute(cb.isChecked());
			result = true;
		}
		return result;
	}

	protected void updateProfileDetails() {
		// Demo command names are never saved as a name; the name is written to the app and upload
		// flags are set before the task runs, because the task reads the name back from the app.
		if (!newName.equals(oldName) && !newName.equals("demo.on.please") && !newName.equals("demo.off.please")) {
			RalnonexFlurry.logSettingActivityEvent("name_changed");
			this.app.setUserName(newName);
			this.app.setHasUploadTask(true);
			this.app.setHasUpdateNameTask(true);
			nameStatus = false;
			updateNameGenderTask t = new updateNameGenderTask(this, true);
			t.execute();
			titleSave.setVisibility(View.GONE);
		}
		// The gender change is independent of the name change: each starts its own task, so a save
		// with both changes sends two requests.
		if (gender != newGender) {
			RalnonexFlurry.logSettingActivityEvent("gender_type_changed");
			this.app.setGender(newGender);
			this.app.setHasUploadTask(true);
			this.app.setHasUpdateGenderTask(true);
			genderStatus = false;
			// The constructor flag picks the request: true (above) posts the name, false here
			// posts the gender.
			updateNameGenderTask t = new updateNameGenderTask(this, false);
			t.execute();
			titleSave.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onStop() {
		Log.i(TAG, "on stop");
		// Closes the analytics session for this context each time the screen stops.
		RalnonexFlurry.onEndSession(this);
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Opens the login screen with extra "from" set to 2 and slides it up over this screen.
	 */
	private void login() {
		Intent loginIntent = new Intent(this, RalnonexLoginActivity.class);
		loginIntent.putExtra("from", 2);
		startActivity(loginIntent);
		overridePendingTransition(R.anim.slide_up, 0);
	}

	/**
	 * Runs the server logout for the confirmation dialog, swapping the dialog text for a spinning
	 * progress view while it works.
	 */
	public class LogoutTask extends AsyncTask<Void, Void, ServerResponse> {
		RalnonexDialog dialog = null;
		View process = null;
		View logoutText = null;

		public LogoutTask(RalnonexDialog dialog) {
			this.dialog = dialog;
			process = this.dialog.findViewById(R.id.logout_progress);
			logoutText = this.dialog.findViewById(R.id.logout_text);
		}

		@Override
		protected void onPreExecute() {
			if (process != null && logoutText != null) {
				logoutText.setVisibility(View.GONE);
				process.setVisibility(View.VISIBLE);
				Animation rotate = AnimationUtils.loadAnimation(SettingsActivity.this, R.anim.rotate);
				process.startAnimation(rotate);
			}
		}

		@Override
		protected ServerResponse doInBackground(Void... params) {
			// Runs off the main thread; the Facebook session is closed and its token cleared only
			// for users who logged in with Facebook and have an active session.
			ServerResponse resp = AppServer.logout(SettingsActivity.this, app);
			Log.i(TAG, "logout server response: " + resp);
			if (UIDataUpdater.isUserLoggedInWithFacebook(app)) {
				Session session = Session.getActiveSession();
				if (session != null) {
					session.closeAndClearTokenInformation();
				}
			}
			return resp;
		}

		@Override
		protected void onPostExecute(ServerResponse result) {
			// Local logout below happens for every result, including network errors and invalid
			// tokens; the result only decides which toast or analytics event follows.
			if (process != null && logoutText != null) {
				process.clearAnimation();
				process.setVisibility(View.GONE);
				logoutText.setVisibility(View.VISIBLE);
			}

			dialog.dismiss();

			// warningEnabled is off only while the field is blanked, so the name watcher skips its
			// empty-name toast for this one change.
			warningEnabled = false;
			EditText nameEditText = (EditText) findViewById(R.id.edittext_setting_your_name);
			if (nameEditText != null) {
				nameEditText.setText("");
			}
			titleLogout.setText(getResources().getString(R.string.setting_title_login));
			app.clearAll();
			warningEnabled = true;

			if (result == ServerResponse.NETWORK_ERROR) {
				Toast.makeText(SettingsActivity.this, getResources().getString(R.string.toast_network_error_msg), Toast.LENGTH_SHORT)
						.show();
			} else if (result == ServerResponse.TOKEN_INVALID) {
				RalnonexFlurry.logLogoutEvent("failed", "token_invalid");
			} else if (result == ServerResponse.OK) {
				RalnonexFlurry.logLogoutEvent("successful", null);
			} else {
				RalnonexFlurry.logLogoutEvent("failed", "unknown");
			}
			rellayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Posts the wanted subscription state: true is sent as status "active", false as
	 * "unsubscribe".
	 */
	public class UnsubscribeTask extends AsyncTask<Boolean, Void, ServerResponse> {
		Boolean subscribe = true;
		Activity activity;

		public UnsubscribeTask(Activity activity) {
			this.activity = activity;
		}

		@Override
		protected void onPreExecute() {
			titleSave.setVisibility(View.INVISIBLE);
			RalnonexUtils.startRefreshingAnimation(activity, R.id.sign_in_refresh);
		}

		@Override
		protected ServerResponse doInBackground(Boolean... params) {
			// Stored in the field so onPostExecute can save and log the same value that was sent.
			subscribe = params[0];
			JSONObject postData = new JSONObject();
			try {
				postData.put("user_id", app.getUserId_2());
				postData.put("imei", ServerUpdaterUtil.getUserIMEI(SettingsActivity.this));
				String status = "unsubscribe";
				if (subscribe)
					status = "active";
				postData.put("status", status);

				String url = RalnonexConfig.SERVER_URL + "/resubscribe.php";
				// A 200 gives OK; a 403 carries data.token in its body, where "invalid" logs out
				// and anything else is saved as the new token and the request is sent once more.
				// For example, 403 with a new token then 200 gives OK, while a second 403 gives
				// ERROR; any other status or exception also gives ERROR.
				HttpResponse response = AppServer.executePostRequest(postData, url, app, true);
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode == HttpStatus.SC_OK) {
					return ServerResponse.OK;
				} else if (statusCode == HttpStatus.SC_FORBIDDEN) {
					String result = AppServer.getStringResponseData(response);
					JSONTokener tokener = new JSONTokener(result);
					JSONObject json = (JSONObject) tokener.nextValue();
					String token = json.getJSONObject("data").getString("token");
					if (token == null || token.equals("invalid")) {
						Log.i(TAG, "resubscribe token invalid");
						RalnonexLoginActivity.logoutLocally();
						return ServerResponse.TOKEN_INVALID;
					} else {
						RalnonexFlurry.logSubscribeOptChangeEvent("token_expired", subscribe, null);
						// got new token, retry
						Log.i(TAG, "resubscribe got new token");
						app.saveRalnonexToken(token);
						response = AppServer.executePostRequest(postData, url, app, true);
						statusCode = response.getStatusLine().getStatusCode();
						if (statusCode == HttpStatus.SC_OK) {
							return ServerResponse.OK;
						}
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "Error changing subscribe option");
			}
			return ServerResponse.ERROR;
		}

		@Override
		protected void onPostExecute(ServerResponse result) {
			// On OK the pref is updated and setupContentSubscribe makes the sent value the new
			// baseline.
			if (result == ServerResponse.OK) {
				RalnonexFlurry.logSettingActivityEvent("changing_subscribe_option_succeeded");
				Log.i(TAG, "update subscription field successful");
				RalnonexFlurry.logSubscribeOptChangeEvent("succeeded", subscribe, null);
				prefs.edit().putBoolean(SUBSCRIBE_PREF_KEY, subscribe).commit();
				Toast.makeText(SettingsActivity.this, "Update Successful", Toast.LENGTH_SHORT).show();
				setupContentSubscribe();
			} else if (result == ServerResponse.TOKEN_INVALID) {
				RalnonexFlurry.logSubscribeOptChangeEvent("failed", subscribe, "token_invalid");
				Toast.makeText(SettingsActivity.this, getResources().getString(R.string.session_invalid), Toast.LENGTH_LONG).show();
				titleLogout.setText(getResources().getString(R.string.setting_title_login));
				// Flips the box back; opt is unchanged, so the listener sees it equal the baseline
				// and clears subscribeStatus.
				cb.setChecked(cb.isChecked() ? false : true);
			} else {
				RalnonexFlurry.logSubscribeOptChangeEvent("failed", subscribe, "unknown");
				Toast.makeText(SettingsActivity.this, getResources().getString(R.string.setting_change_subscribe_fail_toast),
						Toast.LENGTH_LONG).show();
				// Reloads the box from the unchanged pref, so it returns to the last saved state.
				setupContentSubscribe();
			}
			// For every result the spinner stops, the save bar hides and the flag clears, ready
			// for the next save.
			RalnonexUtils.stopRefreshingAnimation(activity, R.id.sign_in_refresh);
			rellayout.setVisibility(View.GONE);
			subscribeStatus = false;

		}
	}

	/**
	 * The constructor's flag is stored in isGenderUpdate: true posts the app's user name to
	 * updatename.php, false posts "she" or "he" to updategender.php; both include user_id and
	 * imei.
	 */
	public class updateNameGenderTask extends AsyncTask<Boolean, Void, ServerResponse> {

		boolean isGenderUpdate = false;
		Activity activity;

		public updateNameGenderTask(Activity activity, boolean isNameUpdate) {
			this.activity = activity;
			this.isGenderUpdate = isNameUpdate;
		}

		@Override
		protected void onPreExecute() {
			RalnonexUtils.startRefreshingAnimation(activity, R.id.sign_in_refresh);
		}

		@Override
		protected ServerResponse doInBackground(Boolean... params) {
			try {
				Log.d(TAG, "updateNameOrGenderTask " + isGenderUpdate);
				JSONObject postData = new JSONObject();
				postData.put("user_id", app.getUserId_2());
				if (isGenderUpdate) {
					postData.put("name", app.getUserName());
				} else {
					if (app.isGenderShe()) {
						postData.put("gender", "she");
					} else {
						postData.put("gender", "he");
					}
				}
				postData.put("imei", ServerUpdaterUtil.getUserIMEI(activity));

				Log.d(TAG, "post data: " + postData.toString());

				String url = RalnonexConfig.SERVER_URL + "/updategender.php";
				if (isGenderUpdate) {
					url = RalnonexConfig.SERVER_URL + "/updatename.php";
				}
				// The body is read before the status because a 403 needs it for the token; the
				// retry after a new token is sent once, and only a 200 counts as success.
				HttpResponse response = AppServer.executePostRequest(postData, url, app, true);
				String result = AppServer.getStringResponseData(response);
				int statusCode = response.getStatusLine().getStatusCode();

				if (statusCode == HttpStatus.SC_OK) {
					RalnonexFlurry.logUpdateServerTaskEvent("update_user_name_gender_successful", null);
					return ServerResponse.OK;
				} else if (statusCode == HttpStatus.SC_FORBIDDEN) {
					JSONTokener tokener = new JSONTokener(result);
					JSONObject json = (JSONObject) tokener.nextValue();
					String token = json.getJSONObject("data").getString("token");
					if (token == null || token.equals("invalid")) {
						RalnonexFlurry.logUpdateServerTaskEvent("update_user_name_gender_failed", "token_invalid");
						Log.i(TAG, "update user name/gender token invalid");
						RalnonexLoginActivity.logoutLocally();
						return ServerResponse.TOKEN_INVALID;
					} else {
						RalnonexFlurry.logUpdateServerTaskEvent("update_user_name_gender_token_expired", null);
						Log.i(TAG, "update user name/gender got new token");
						app.saveRalnonexToken(token);
						response = AppServer.executePostRequest(postData, url, app, true);
						statusCode = AppServer.getResponseCode(response);
						if (statusCode == 200) {
							Log.d(TAG, "update name/gender new response ok");
							return ServerResponse.OK;
						}
					}
				}
			} catch (Exception e) {
				Log.e(TAG, e.getLocalizedMessage());
			}
			return ServerResponse.ERROR;
		}

		@Override
		protected void onPostExecute(ServerResponse result) {
			// On any failure the app's name and gender go back to the baselines oldName and
			// gender; either way setupContentProfile then re-reads the baselines and resets the
			// field and dots.
			if (result == ServerResponse.OK) {
				Toast.makeText(activity, " Update Successful", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(SettingsActivity.this, getResources().getString(R.string.setting_change_subscribe_fail_toast),
						Toast.LENGTH_LONG).show();
				app.setUserName(oldName);
				app.setGender(gender);
			}
			RalnonexUtils.stopRefreshingAnimation(activity, R.id.sign_in_refresh);
			setupContentProfile();
		}
	}

}
