package com.ralnonex.lib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bugsense.trace.BugSenseHandler;
import com.ralnonex.lib.Samplers.States.FeedbackState;
import com.ralnonex.lib.Service.BackgroundService;
import com.ralnonex.lib.Service.Logic.Suggestion.SuggestionManager;
import com.ralnonex.lib.Service.OutgoingCallReceiver;
import com.ralnonex.lib.ui.RalnonexAlertButton;
import com.ralnonex.lib.utils.Log;
import com.ralnonex.lib.utils.RalnonexFlurry;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Alerts the user before an outgoing call (precall) or during a call (suggestion).
 * The single button either places the call now or closes the alert.
 */
public class RalnonexAlertActivity extends Activity {

	private final String TAG = RalnonexAlertActivity.class.getSimpleName();

	/**
	 * Defines the callNumber to be passed to ralnonex alert activity.
	 */
	public static final String PHONE_NUMBER_KEY = "callnumber";

	/**
	 * String value holding the phone number of the contact being called, retrieved from intent.
	 */
	private String phoneNumber = "";
	/**
	 * The time remaining until timing out, in timer ticks.
	 */
	private Integer timeToIgnore = 100;

	/**
	 * Timeouts are in seconds. One tick is 100 ms, so ticks equal seconds times 10, e.g. a precall
	 * alert gets 5 * 10 = 50 ticks. Suggestion alerts keep the initial 100 ticks, which is 10 s.
	 */
	private static final int INCALL_ALERT_TIMER = 10;
	private static final int PRECALL_ALERT_TIMER = 5;

	/**
	 * When true, onPause leaves the phone call alone. It is set for suggestion alerts, where a
	 * call is already running, and by callNow before dialing.
	 */
	private boolean callStarted = false;

	private BroadcastReceiver receiver;
	private Timer myTimer;

	public static final String ALERT_ICON_ID_KEY = "alert_itle_icon_identifier";
	public static final String ALERT_STRING_ID_KEY = "alert_title_string_identifier";
	public static final String ALERT_TYPE_KEY = "alert_type";
	public static final int ALERT_TYPE_PRECALL = 1;
	public static final int ALERT_TYPE_SUGGESTION = 2;

	/**
	 * Button that calls now (precall) or closes the alert (suggestion)
	 */
	private RalnonexAlertButton callNowBtn;
	private int alert_type = 1; // 1 - precall, 2 - suggestion alert

	private FeedbackState feedbackState = null;

	/**
	 * Runs on the UI thread once per tick and redraws the button after each decrement. At zero, a
	 * precall alert dials and a suggestion alert closes.
	 */
	private Runnable checkTimer = new Runnable() {

		@Override
		public void run() {
			if (timeToIgnore > 0) {
				timeToIgnore--;
				RalnonexAlertButton button = (RalnonexAlertButton) findViewById(R.id.button_talk_on);
				button.invalidate();
			} else {
				Log.i(TAG, "precall alert timeout");
				// Stops further ticks before the timeout action runs.
				myTimer.cancel();
				if (alert_type == ALERT_TYPE_PRECALL) {

					RalnonexFlurry.logPrecallSuggestionTimeout(true);
					callNow();
				} else {
					finish();
				}
			}

		}
	};

	/**
	 * Feedback ends the alert the same way a timeout does. A precall alert dials and a suggestion
	 * alert closes.
	 */
	private Observer feedbackObserver = new Observer() {

		@Override
		public void update(Observable observable, Object data) {
			Log.d(TAG, "got feedback!");
			BackgroundService bgs = BackgroundService.getBackgroundService();
			if (bgs == null) {
				Log.e(TAG, "service is null!");

				// myTimer exists only outside demo builds, so every cancel is guarded by this
				// flag.
				if (RalnonexConfig.DEMO_VERSION == false)
				{
					myTimer.cancel();
				}
				finish();
			} else {
				feedbackState.deleteObserver(this);
				if (alert_type == ALERT_TYPE_PRECALL) {
					Log.d(TAG, "precall feedback!");
					callNow();
				} else {
					finish();
					if (RalnonexConfig.DEMO_VERSION == false)
					{
						myTimer.cancel();
					}
				}
			}
		}
	};;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		Log.i(TAG, "started activity!");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.outgoing_alert_layout);

		// Without the service or its feedback state, the alert closes before any receiver is
		// registered. onDestroy swallows the resulting unregister failure.
		BackgroundService bgs = BackgroundService.getBackgroundService();
		if (bgs == null) {
			Log.e(TAG, "service is null!");
			finish();
			return;
		}

		// extract the alert data from the bundle
		Bundle extras = getIntent().getExtras();

		feedbackState = BackgroundService.getBackgroundService()
				.getFeedbackState();
		if (feedbackState == null) {
			Log.e(TAG, "feedbackState is null!");
			finish();
			return;
		}

		// get the type of alert
		alert_type = extras.getInt(ALERT_TYPE_KEY, ALERT_TYPE_PRECALL);
		// A missing type is treated as a precall alert.
		if (alert_type == ALERT_TYPE_PRECALL) {
			// set the timeout in timer ticks
			this.timeToIgnore = PRECALL_ALERT_TIMER * 10;

			// A precall alert cannot dial without a number, so it closes before registering the
			// observer.
			phoneNumber = extras.getString(PHONE_NUMBER_KEY);

			Log.i(TAG, "precall outgoing alert, phone_number = " + phoneNumber);

			if (phoneNumber == null) {
				Log.e(TAG, "precall outgoing alert, no number caught!!");
				finish();
				return;
			}

			Log.i(TAG, "register feedback observer precall");
			feedbackState.addObserver(feedbackObserver);
		} else if (alert_type == ALERT_TYPE_SUGGESTION) {
			Log.i(TAG, "incall alert");
			// The call is already in progress, so pausing must not end it.
			callStarted = true;
			// get the data
			int suggestion = getIntent().getExtras().getInt(ALERT_STRING_ID_KEY,
					SuggestionManager.SUGGESTION_USE_PERIPHERAL);
			// set the text data
			TextView text = (TextView) findViewById(R.id.alert_message);
			// The extra holds a string resource id, not text.
			text.setText(getString(suggestion));
			feedbackState.addObserver(feedbackObserver);
			
			// Buddy proximity replaces the image bar with a single icon. All other suggestions
			// inflate the in-call icon bar.
			if (suggestion == SuggestionManager.SUGGESTION_BUDDY_PROXIMITY){
				// show the proximity icon
				ImageView proximityIcon = new ImageView(this);
				proximityIcon.setBackgroundResource(R.drawable.icon_proximity);
				
				LinearLayout layout = (LinearLayout) findViewById(R.id.alert_image_bar);
				layout.removeAllViews();
				layout.setGravity(Gravity.CENTER_HORIZONTAL);
				layout.addView(proximityIcon);
			} else {
						// show the incall icon bar
						LayoutInflater inflater = (LayoutInflater) getBaseContext()
								.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
						
						LinearLayout layout = (LinearLayout) findViewById(R.id.alertIconsContainer);
						layout.removeAllViews();
			
						inflater.inflate(R.layout.image_bar_incall,
								layout);
			}
		}

		callNowBtn = ((RalnonexAlertButton) findViewById(R.id.button_talk_on));
		// make the button look different when incall
		if (alert_type == ALERT_TYPE_PRECALL) {
			callNowBtn.setText(getString(R.string.precall_alert_call_now_btn));
		} else {
			callNowBtn.setText(getString(R.string.button_close));
		}
		// set on click method
		callNowBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (alert_type == ALERT_TYPE_PRECALL) {
					RalnonexFlurry.logPrecallSuggestionTalkOn(true, timeToIgnore);
					callNow();
				} else {
					finish();
				}

			}
		});

		Log.i(TAG, "initialize call state broadcast receiver");
		// Going idle means no call is active any more, so the alert has nothing left to act on.
		receiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				String stateStr = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
				Log.i(TAG, "state: " + stateStr);
				if (TelephonyManager.EXTRA_STATE_IDLE.equals(stateStr)) {
					Log.i(TAG, "call finished");
					finish(); // terminates activity
				}
			}
		};

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		this.registerReceiver(receiver, intentFilter);
		Log.i(TAG, "registered phone state broadcast receiver");

		// Ticks every 100 ms starting at once. Demo builds have no countdown, so only feedback,
		// the button, hang-up or a pause closes the alert.
		if (RalnonexConfig.DEMO_VERSION == false)
		{
			myTimer = new Timer();
			myTimer.schedule(new TimerTask() {

				@Override

				public void run() {

					timerMethod();

				}

			}, 0, 100);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		RalnonexFlurry.onStartSession(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

		RalnonexFlurry.onEndSession(this);
	}

	// Called when the timer interval has expired

	private void timerMethod() {

		// This method is called directly by the timer

		// and runs in the same thread as the timer.

		// We call the method that will work with the UI

		// through the runOnUiThread method.

		this.runOnUiThread(this.checkTimer);

	}

	/**
	 * Initiates a call to the phone number saved in this object.
	 */
	private void callNow() {
		// Order matters here. callStarted is set before finish so the resulting onPause does not
		// end the call. The observer is removed so feedback cannot dial a second time.
		BackgroundService bc = BackgroundService.getBackgroundService();
		if (bc == null) {
			Log.e(TAG, "service is null!");
			if (RalnonexConfig.DEMO_VERSION == false)
			{
				myTimer.cancel();
			}
			finish();
		} else {

			if (feedbackState != null) {
				feedbackState.deleteObserver(feedbackObserver);
			}

			callStarted = true;
			Log.i(TAG, "start calling");
			finish();
			if (RalnonexConfig.DEMO_VERSION == false)
			{
				myTimer.cancel();
			}
			
			// Place the call from this app
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_CALL);
			intent.setData(Uri.parse("tel:" + OutgoingCallReceiver.PRE_NUMBER_IDENTIFIER + phoneNumber));
			try {
				startActivity(intent);
			} catch (SecurityException e) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("SecurityException", "CALL_PERMISSION");
				map.put("location", "RalnonexAlertActivity");
				BugSenseHandler.sendExceptionMap(map, e);
				((RalnonexApplication)getApplicationContext()).setHasCallPermission(false);
			}
		}
	}

	@Override
	protected void onDestroy() {
		try {
			this.unregisterReceiver(receiver);
		} catch (Exception e) {
			// the receiver may not have been registered
		}
		if (feedbackState != null) {
			feedbackState.deleteObserver(feedbackObserver);
		}
		if (myTimer != null) {
			myTimer.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Any pause closes the alert. A precall alert first stops its countdown and logs a cancel with
	 * the remaining ticks.
	 */
	@Override
	protected void onPause() {
		Log.i(TAG, "onPause, callStarted: " + callStarted + ", alert_type: "
				+ alert_type);
		if (alert_type == ALERT_TYPE_PRECALL) {
			if (RalnonexConfig.DEMO_VERSION == false)
			{
				myTimer.cancel();
			}
			RalnonexFlurry.logPrecallSuggestionCancelCall(true, timeToIgnore);

			Log.i(TAG, "cancel timer");
		}

		// Leaving before a call was started ends the current call through the service.
		if (!callStarted && BackgroundService.getBackgroundService() != null) {
			BackgroundService.getBackgroundService()
					.endCall();
		}

		super.onPause();
		finish();
	}

}
