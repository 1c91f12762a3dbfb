/*
 * Runs for the length of one phone call and then processes it in the background. onStartCommand
 * reads the call direction from intent extras, creates a CallLog stored in pendingEndCallTask
 * under the current tasknumber, goes foreground, and calls startCall to build the suggestion and
 * feedback managers, observers, wake lock, sampling and log scanning. Phone state observers drive
 * the call: OFFHOOK stamps the start time and IDLE runs endCall. endCall tears down the per-call
 * objects and, if the call connected, hands its log to EndCallAsyncTask. Each finished task posts
 * a message whose handler removes that log from pendingEndCallTask, and the service stops once the
 * map is empty.
 */
package com.ralnonex.lib.Service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;

import com.bugsense.trace.BugSenseHandler;
import com.ralnonex.lib.DeviceManager.ModelValues;
import com.ralnonex.lib.Engage.PostCallInviteActivity;
import com.ralnonex.lib.MainActivity;
import com.ralnonex.lib.R;
import com.ralnonex.lib.RememberLocationActivity;
import com.ralnonex.lib.Samplers.AudioRouteSampler;
import com.ralnonex.lib.Samplers.PhoneStateSampler;
import com.ralnonex.lib.Samplers.Sampler;
import com.ralnonex.lib.Samplers.SamplersManager;
import com.ralnonex.lib.Samplers.States.AudioRouteState;
import com.ralnonex.lib.Samplers.States.FeedbackState;
import com.ralnonex.lib.Samplers.States.LocationState;
import com.ralnonex.lib.Samplers.States.PhoneState;
import com.ralnonex.lib.Samplers.States.State;
import com.ralnonex.lib.Samplers.States.SuggestionState;
import com.ralnonex.lib.Server.AppServer;
import com.ralnonex.lib.Server.GetPostCallInvitePolicyTask;
import com.ralnonex.lib.Server.ServerUpdaterUtil;
import com.ralnonex.lib.Service.DB.LocationDBInterface;
import com.ralnonex.lib.Service.DB.StatisticsDBInterface;
import com.ralnonex.lib.Service.Logic.Feedback.FeedbackManager;
import com.ralnonex.lib.Service.Logic.Suggestion.SuggestionManager;
import com.ralnonex.lib.Service.Statistics.CallAnalyzer;
import com.ralnonex.lib.Service.Statistics.CallLog;
import com.ralnonex.lib.Service.Statistics.CallStatistics;
import com.ralnonex.lib.Service.UI.Dialoger;
import com.ralnonex.lib.Service.UI.Notificationer;
import com.ralnonex.lib.RalnonexApplication;
import com.ralnonex.lib.manager.EndCauseManager;
import com.ralnonex.lib.utils.Log;
import com.ralnonex.lib.utils.RalnonexFlurry;
import com.ralnonex.lib.utils.RalnonexUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;

/**
 * This engages all other activities on a single call. It's main functionality includes <br>
 * 1) initiate all other independent classes. <br>
 * 2) observe call related state changes <br>
 * 3) synchronize all other independent classes on call events <br>
 * 4) handle user feedback (alert dialog)
 *
 */
public class BackgroundService extends Service {

	/**
	 * Extra keys read by onStartCommand. An incoming flag takes precedence over a phone number.
	 */
	public static final String EXTRA_PHONE_NUMBER = "phone_number";
	public static final String EXTRA_IS_INCOMING = "call_direction_incoming";
	// android.phone.extra.calltype: 1 == voice, 2 == VideoCall
	public static final String EXTRA_CALL_TYPE = "android.phone.extra.calltype";
	/**
	 * Values of EXTRA_CALL_TYPE. Voice is the default whenever the extra is absent.
	 */
	public static final int CALL_TYPE_VOICE = 1;
	public static final int CALL_TYPE_VIDEO = 2;

	/**
	 * Returned from onBind so that in-process clients can reach this instance through getService.
	 */
	private final IBinder binder = new LocalBinder();

	private FeedbackManager feedbackManager = null;
	private SuggestionManager suggestionManager = null;
	private Notificationer notificationer = null;
	private NotificationManager notificationManager = null;
	private Dialoger dialoger = null;
	private SamplersManager samplersManager;
	private PowerManager.WakeLock wakeLock = null;

	/**
	 * Set by flagRememberLocation. endCall opens RememberLocationActivity for it and then clears
	 * it.
	 */
	private LocationDBInterface.RalnonexLocation askRememberLocation = null;
	/**
	 * Created once in initService and passed to every SuggestionManager and
	 * PrecallSuggestionManager, so it collects entries across calls until onDestroy.
	 */
	private ArrayList<LocationDBInterface.RalnonexLocation> alertedLocations = null;

	/**
	 * Set in onCreate and nulled in onDestroy. EndCallAsyncTask reads its Context from here when
	 * the task is constructed.
	 */
	private static BackgroundService masterBackgroundService;

    private EndCauseManager mEndCauseManager;

	private static final String TAG = BackgroundService.class.getSimpleName();
	/**
	 * inCall becomes true in startCall and false in endCall. endCall returns early while it is
	 * false, so a repeated IDLE update does not tear down twice.
	 */
	private static boolean started = false, inCall = false;
	/**
	 * Left unchanged when the start intent carries neither the incoming flag nor a phone number,
	 * so the previous call's direction carries over.
	 */
	public static boolean isOutgoing = false;
	/**
	 * Replaced on every onStartCommand, and read by the observers and by the EndCauseManager
	 * listener.
	 */
	private static CallLog activeCallLog = null;
	private long startedTimestamp;

	/**
	 * Key for the current call in pendingEndCallTask. It increases only after an EndCallAsyncTask
	 * is launched: the first connected call uses 0, its task reports 0, and the next call uses 1.
	 */
	public static int tasknumber = 0;
	RalnonexApplication app;

	public BackgroundService() {

	}

	/**
	 * Analyses one finished CallLog off the main thread, then reports its task number back through
	 * endCallTaskHandler.
	 */
	public class EndCallAsyncTask extends AsyncTask<CallLog, Void, Integer> {

		public static final int TASK_FINISHED = 1111;

		private String TAG = "EndCallTask";
		private CallStatistics callStatistics = null;
		private CallLog callLog;
		/**
		 * Captured at construction. It is null if the service has already been destroyed.
		 */
		private Context context = BackgroundService.getBackgroundService();
		/**
		 * Snapshot taken before endCall increments tasknumber, so it equals the key under which
		 * this log sits in pendingEndCallTask.
		 */
		private final int bgTaskNumber;

		public EndCallAsyncTask() {
			bgTaskNumber = tasknumber;
		}

        private void sendPostCallInvite(CallStatistics callStatistics) {
            // The invite is skipped only when both counts equal 1. For example, 1 alert and 0
            // suggestions still launches the activity.
            if (callStatistics.precallAlertNumber == 1
                && callStatistics.suggestionsNumber == 1) {
                // Do nothing

            } else {
                Intent i = new Intent(
                    BackgroundService.this,
                    PostCallInviteActivity.class);

                i.putExtra("afterFeedbackTime",
                    callStatistics.afterFeedbackTime);
                i.putExtra("afterAlertTime",
                    callStatistics.suggestionsLaunched);
                // NEW_TASK is required to start an activity from a service context.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(i);
            }
        }
		
		/**
		 * Pipeline: analyse the log, possibly invite, aggregate into the local statistics DB, then
		 * upload under a fresh UUID or write a file. Any exception is logged and swallowed, so the
		 * finished message below is always sent.
		 */
		@Override
		protected Integer doInBackground(CallLog... params) {
			callLog = params[0];
			Log.d(TAG, TAG + " endcall task number: " + bgTaskNumber);
			try {
				CallAnalyzer analyzer = new CallAnalyzer(callLog);
				callStatistics = analyzer.analyze();

                sendPostCallInvite(callStatistics);

				// Supplies the coordinates for both the upload path and the file path.
				LocationState locationState = (LocationState) callLog
						.getLatestState(LocationState.class);
				StatisticsDBInterface.aggregateData(context, callStatistics);
				if (RalnonexUtils.isNetworkAvailable(context)) {
					Log.d(TAG, "Network is available!,sending request");
					String uuid = ServerUpdaterUtil.generateUUID();
					Log.d(TAG, "callUuid: " + uuid);
					boolean isSendingSuccess = AppServer.updateEndCall(callLog,
                        callStatistics, uuid, context,
													locationState.currentLon, locationState.currentLat,
                            BackgroundService.this.app);
										// The non-short-circuit & runs updateInCall even when
										// updateEndCall has failed. The endcall file is written if
										// either call returns false.
										isSendingSuccess = isSendingSuccess
													& AppServer.updateInCall(callLog, uuid,
															context);

                    if (!isSendingSuccess) {
                        AppServer.writeEndcallFile(callStatistics,
                            callLog, context, locationState.currentLon,
                            locationState.currentLat, BackgroundService.this.app);
                        Log.e(TAG, "sending data to server not successful!");
                    }
                } else {
                    Log.d(TAG,
                        "No network available right now, "
                            + "write statistics to files");
                    AppServer
                        .writeEndcallFile(callStatistics, callLog,
                            context, locationState.currentLon,
                            locationState.currentLat, BackgroundService.this.app);
                }
                Log.d(TAG, "task finished (number): "
                    + bgTaskNumber);
			} catch (Exception e) {
				Log.e(TAG, "task excepted!!!");
				if (e != null) {
					if (e.getLocalizedMessage() != null)
						Log.e(TAG, e.getLocalizedMessage());
					else
						Log.e(TAG, "e == null!!");
				}
            }
            // msg.obj carries the boxed task number, which matches the Integer key the handler
            // removes.
            Message msg = Message.obtain();
            msg.what = TASK_FINISHED;
            msg.obj = bgTaskNumber;
            // sendMessage queues the message so HandlerListener runs on the thread that created
            // the handler.
            endCallTaskHandler.sendMessage(msg);

			return null;
		}
	}

	public class LocalBinder extends Binder {
		public BackgroundService getService() {
			return BackgroundService.this;
		}
	}

	/**
	 * Runs on the thread that created endCallTaskHandler. It drops the finished log's key and
	 * stops the service once no logs remain, and returns false for any other message code.
	 */
	private class HandlerListener implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {
			Log.d(TAG, "handle Message " + msg.what);
			boolean success = true;
            // The map is null after onDestroy, so a message arriving late stops the service again
            // and returns.
            if (pendingEndCallTask == null) {
                Log.e(TAG, "pendingEndCallTask is null in message handler");
                stopSelf();
            } else {
                // Stays at -1 only if the map disappeared before the size was read.
                int remainingSize = -1;
                if (msg.what == EndCallAsyncTask.TASK_FINISHED) {
                    Log.d(TAG, "end call task finished, task id: " + msg.obj);
                    if (pendingEndCallTask != null) {
                        pendingEndCallTask.remove(msg.obj);
                        remainingSize =
                            BackgroundService.this.pendingEndCallTask
                                .size();
                    }
                    Log.d(TAG, "remaining job size: " + remainingSize);
                    if (pendingEndCallTask != null
                        && pendingEndCallTask.isEmpty()) {
                        Log.d(TAG, "all pendingEndCallTask is done");
                        stopSelf();
				} else {
                        if (remainingSize == -1) {
                            Log.i(TAG, "service was killed before msg was "
                                + "handled");
                        }
                        Log.i(TAG, remainingSize + " tasks remaining");
                    }
                } else {
                    success = false;
                }
			}
			return success;
		}
	}

	/**
	 * Maps tasknumber keys to call logs awaiting end-of-call processing. Entries are added in
	 * onStartCommand and removed by HandlerListener, or by endCall for calls that never connected;
	 * an empty map means the service may stop.
	 */
	private HashMap<Integer, CallLog> pendingEndCallTask;

	public static BackgroundService getBackgroundService() {
		return masterBackgroundService;
	}

	/**
	 * feedbackManager is null between calls, so this returns null then.
	 */
	public FeedbackState getFeedbackState() {
		return feedbackManager == null ? null: feedbackManager
				.getCurrentState();
	}

	/**
	 * Unlike getFeedbackState this has no null check, so it is valid only between startCall and
	 * endCall.
	 */
	public SuggestionState getSuggestionState() {
		return suggestionManager.getCurrentState();
	}

	/**
	 * Does nothing outside a call, and passes along the current call direction.
	 */
	public void precallUpdateSuggestion(boolean has_sensor_data) {
		if (suggestionManager != null) {
			suggestionManager.precallUpdate(has_sensor_data, isOutgoing);
		}
	}

	/**
	 * Returns whatever samplersManager holds for that sampler class; callers such as
	 * feedbackObserver check the result for null.
	 */
	public State getStateForSampler(Class<? extends Sampler> samplerClass) {

		return samplersManager.getSamplerState(samplerClass);

	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public static boolean isStarted() {
		return started;
	}

	/**
	 * Sets the static flags and creates the map before initService, so both exist before the first
	 * onStartCommand.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "onCreate()");
		started = true;
		masterBackgroundService = this;

		pendingEndCallTask = new HashMap<Integer, CallLog>();

		initService();
	}

	/**
	 * OFFHOOK marks a connected call. The nonzero start time set here is what endCall later checks
	 * to decide whether to analyse the log.
	 */
	private Observer phoneOffhookStateObserver = new Observer() {
		@Override
		public void update(Observable observable, Object data) {

			PhoneState p = (PhoneState) observable;
			PhoneState.PhoneStates ps = p.currentPhoneState;

			if (ps == PhoneState.PhoneStates.OFFHOOK) {
				Log.d(TAG, "call started");
				activeCallLog.setStartCallTime(System.currentTimeMillis());

                suggestionManager.startCall(activeCallLog);
			}

		}

	};

	/**
	 * IDLE from any state ends the call; the inCall guard in endCall ignores repeats.
	 */
	private Observer phoneIdleStateObserver = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			Log.d(TAG, "phoneIdleStateObserver - update");

			PhoneState p = (PhoneState) observable;

			Log.d(TAG, "current state = " + p.currentPhoneState);
			PhoneState.PhoneStates ps = p.currentPhoneState;

			if (ps == PhoneState.PhoneStates.IDLE) {
				Log.d(TAG, "call ended");
				endCall();
            }
        }
    };

    /**
     * updates notification UI (dialoger) of new suggestion
     *
     * (shouldn't setup the suggestion notification of precall outgoing here...
     */
	private Observer suggestionObserver = new Observer() {
		@Override
		public void update(Observable observable, Object data) {

            if (!((SuggestionState) observable).launched
                || ((SuggestionState) observable).isPrecall) {
                return;
            }

			int sID = ((SuggestionState) observable).currentSuggestion;

			dialoger.createSuggestionDialog(sID);
		}
	};

	/**
	 * Uses the resource string for the feedback id as the message. For AUDIO_ROUTE_FEEDBACK it
	 * instead fills the peripheral template with the headset, speaker or Bluetooth name, and keeps
	 * the plain string for any other route.
	 */
	private Observer feedbackObserver = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			int fID = ((FeedbackState) observable).currentFeedback;

			String feedbackMessage = BackgroundService.this.getResources()
					.getString(fID);

			// Expects activeCallLog to already hold an AudioRouteState.
			AudioRouteState.AudioRoute currentAudioRoute = ((AudioRouteState) activeCallLog
					.getLatestState(AudioRouteState.class)).CurrentAudioRoute;

			if (fID == FeedbackManager.AUDIO_ROUTE_FEEDBACK) {

				if (currentAudioRoute == AudioRouteState.AudioRoute.Headset) {

					feedbackMessage = String.format(BackgroundService.this
							.getResources().getString(
									R.string.feedback_peripheral_1),
						BackgroundService.this
							.getResources()
							.getString(
									R.string.audioroute_headset));

                } else if (currentAudioRoute == AudioRouteState.AudioRoute.Speaker) {

                    feedbackMessage = String.format(BackgroundService.this
						.getResources().getString(
									R.string.feedback_peripheral_1),
						BackgroundService.this
							.getResources()
									.getString(
											R.string.audioroute_speaker));
                } else if (currentAudioRoute == AudioRouteState.AudioRoute.Bluetooth) {

                    feedbackMessage = String.format(BackgroundService.this
							.getResources()
									.getString(
											R.string.feedback_peripheral_1),
						BackgroundService.this
							.getResources()
							.getString(
									R.string.audioroute_bluetooth));

                }
            }

            // The event is logged even when the dialog below is suppressed.
            RalnonexFlurry.logFeedbackEvent(fID, currentAudioRoute);

            PhoneState phoneState = (PhoneState) getStateForSampler(
				PhoneStateSampler.class);
            // The dialog is suppressed while ringing or when the phone state is unknown.
            if (phoneState != null
					&& phoneState.currentPhoneState != PhoneState.PhoneStates.RINGING) {
				dialoger.createFeedbackDialog(fID, feedbackMessage);
			}
		}
	};

	/**
	 * Must run after startCall creates the managers, since it subscribes to their current states.
	 * removeNotificationObservers undoes exactly these subscriptions.
	 */
	private void addNotificationObservers() {
		Log.d(TAG, "addNotificationObservers()");
		State phoneState = samplersManager
				.getSamplerState(PhoneStateSampler.class);
		if (phoneState != null) {
			Log.d(TAG, "added phone state observers");
			phoneState.addObserver(phoneOffhookStateObserver);
			phoneState.addObserver(phoneIdleStateObserver);
		} else {
			Log.e(TAG, "phoneState == null");
		}
		suggestionManager.getCurrentState().addObserver(suggestionObserver);
		feedbackManager.getCurrentState().addObserver(feedbackObserver);
	}

	private void removeNotificationObservers() {
		Log.d(TAG, "removeNotificationObservers()");
		State phoneState = samplersManager
				.getSamplerState(PhoneStateSampler.class);
		if (phoneState != null) {
			phoneState.deleteObserver(phoneOffhookStateObserver);
			phoneState.deleteObserver(phoneIdleStateObserver);
		}
		suggestionManager.getCurrentState().deleteObserver(suggestionObserver);
		feedbackManager.getCurrentState().deleteObserver(feedbackObserver);
	}

	
	
	/**
	 * Per-call entry point. It reads extras without checking the intent for null; START_NOT_STICKY
	 * means the system does not restart the service with a null intent after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "onStartCommand");
		RalnonexFlurry.onStartSession(this);

		startedTimestamp = System.currentTimeMillis();

        if (intent.hasExtra(EXTRA_IS_INCOMING)
				&& intent.getBooleanExtra(EXTRA_IS_INCOMING, false)) {
			Log.i(TAG, "incoming call!!");
			isOutgoing = false;
		} else if (intent.hasExtra(EXTRA_PHONE_NUMBER)) {
			Log.i(TAG, "ougoing call!!");
            Log.i(TAG, "calltype: "
                    + intent.getIntExtra(EXTRA_CALL_TYPE, CALL_TYPE_VOICE));
			isOutgoing = true;
		}

        activeCallLog = new CallLog(isOutgoing);
		// Registered before startCall, so the map is non-empty for as long as the call runs.
		pendingEndCallTask.put(tasknumber, activeCallLog);
		boolean hasCallPermission = intent.getBooleanExtra(
			"has_call_permission", false);
        Log.d(TAG, "hasCallPermission = " + hasCallPermission);
		// Precall suggestions run only for outgoing calls that have permission on a supported
		// model; the manager object is not kept.
		if (isOutgoing && hasCallPermission
				&& ModelValues.isOutgoingPrecallSupported()) {
			new PrecallSuggestionManager(this, samplersManager,
				intent.getStringExtra(EXTRA_PHONE_NUMBER),
                    intent.getIntExtra(EXTRA_CALL_TYPE, CALL_TYPE_VOICE),
					alertedLocations, startedTimestamp,
				app.isPrecallAlertTurnedOn());
		} else {
			Log.d(TAG, "device incoming precall alert is disabled");
		}
		// Status bar notification:
		int icon = R.drawable.notification_icon;
		CharSequence tickerText = "";
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, tickerText, when);
		// The notification cannot be swiped away, and tapping it opens MainActivity.
		notification.flags = Notification.FLAG_NO_CLEAR
				| Notification.FLAG_ONGOING_EVENT;
		CharSequence contentTitle = getString(R.string.notification_title);
		CharSequence contentText = getString(R.string.notification_body);
		Intent notificationIntent = new Intent(this, MainActivity.class)
				.setAction(Intent.ACTION_MAIN).setFlags(
						Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent,
				PendingIntent.FLAG_ONE_SHOT
						| PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(this, contentTitle, contentText,
				contentIntent);

		// Start the service in the foreground to prevent it from being killed
		// and start tracking the new call.
		startForeground(NOTIFICATION_ID, notification);

		// startCall runs only after the service is in the foreground.
		startCall();

		return Service.START_NOT_STICKY;
	}

	/**
	 * Shared by startForeground and by the cancel calls in endCall and onDestroy.
	 */
	public static final int NOTIFICATION_ID = 111;

	private Handler endCallTaskHandler;

	/**
	 * Creates long-lived objects that are reused across calls. The wake lock and handler must
	 * exist before startCall and endCall use them.
	 */
	private void initService() {
		Log.i(TAG, "initService()");
		app = (RalnonexApplication) this.getApplicationContext();
		samplersManager = new SamplersManager(getApplicationContext());
		BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");

		PowerManager pm = (PowerManager) this
				.getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running with the screen off. It is acquired in
		// startCall and released in endCall.
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "call_lock");
		alertedLocations = new ArrayList<LocationDBInterface.RalnonexLocation>();
		// With no Looper argument the handler binds to the calling thread's looper, which is the
		// main thread because this runs from onCreate.
		endCallTaskHandler = new Handler(new HandlerListener());
		notificationer = new Notificationer(this);
		notificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		
		if (app.getPostInviteActive()) {
			Log.i(TAG,"Invite Policy Check");
			// The policy fetch runs asynchronously and does not delay startup.
			new GetPostCallInvitePolicyTask(this,app).execute();
		} else
			Log.i(TAG,"Invite Policy Check not needed");

	}

	public static boolean isIncall() {
		return inCall;
	}

	/**
	 * Called by phoneIdleStateObserver. The order of steps matters: counts are logged before the
	 * managers are nulled, and observers are removed before the resets so no callback reaches a
	 * cleared manager.
	 */
	public void endCall() {
		Log.d(TAG, "end call");
		if (!inCall) {
			Log.e(TAG, "entered endCall while not in call!!!");
			return;
		}

		// The start time is nonzero only if OFFHOOK was observed.
		if (activeCallLog != null && activeCallLog.getCallStartTime() != 0) {
			activeCallLog.setEndTime(System.currentTimeMillis());
		}
		// Must read the history and counter before the managers are reset and nulled below.
		RalnonexFlurry.logEndCallEvent(
			suggestionManager.getHistory().size(),
			feedbackManager.getFeedbackCounter());
		inCall = false;

		removeNotificationObservers();
		feedbackManager.endCall();
		suggestionManager.endCall();

		suggestionManager.reset();
		suggestionManager = null;
		feedbackManager.reset();
		feedbackManager = null;
		samplersManager.stopSampling();

        mEndCauseManager.stopLogScan();
        wakeLock.release();
		notificationManager.cancel(NOTIFICATION_ID);

		Log.i(TAG, "notification canceled");

		AlertedLocationHelper.cleanOldRecords(this);

		if (askRememberLocation != null) {
			askRememberLocation();
        }
		if (activeCallLog != null && activeCallLog.getCallStartTime() != 0) {
            // The task is constructed before the increment, so it captures this call's key.
            new EndCallAsyncTask().execute(activeCallLog);
			tasknumber++;
		} else if (pendingEndCallTask.remove(tasknumber) != null && pendingEndCallTask.isEmpty()) {
			// No end-call task will report this call finished.
			stopSelf();
		}
        // If the service was started in the foreground, remove the current
		// notification and
		// stop the service from running in the foreground.
		stopForeground(true);

	}

	/**
	 * Passes the stored coordinates to RememberLocationActivity, then clears them so the next call
	 * does not prompt again.
	 */
	private void askRememberLocation() {
			Intent rememberIntent = new Intent(this,
                    RememberLocationActivity.class);
			rememberIntent.putExtra("location_longitude_attribute", askRememberLocation.lon);
			rememberIntent.putExtra("location_latitude_attribute",askRememberLocation.lat);
            rememberIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(rememberIntent);

		RalnonexFlurry.logLogcationWarningEvent();

			askRememberLocation = null;
    }

    /**
     * Start listening to phone state of a call
     */
    private void startCall() {
		// Managers are created first, then observers are attached, then preCall, the inCall flag,
		// the wake lock and sampling run. feedbackManager receives the sampler's AudioRouteState.
		suggestionManager = new SuggestionManager(getApplicationContext(),
				this, new Hashtable<>(), alertedLocations);
		feedbackManager = new FeedbackManager(suggestionManager,
				new Hashtable<>(),
					(AudioRouteState) samplersManager
					.getSamplerState(AudioRouteSampler.class));
		dialoger = new Dialoger(this, samplersManager);
		addNotificationObservers();

		suggestionManager.preCall(activeCallLog);
		feedbackManager.preCall(activeCallLog);
		Log.d(TAG, "start call");
		RalnonexFlurry.logStartCallEvent();
		inCall = true;
		wakeLock.acquire();
		// The log is attached before sampling starts so that the first samples land in it.
		samplersManager.setCallLog(activeCallLog);
		samplersManager.startSampling();
		feedbackManager.startCall(activeCallLog);

        // Created once and reused. The listener writes into whichever activeCallLog is current
        // when a cause arrives.
        if (mEndCauseManager == null) {
            mEndCauseManager = new EndCauseManager(this, new EndCauseManager
                .EndCauseListener() {
                @Override
                public void onCause(String cause, boolean wasOffHook) {
                    activeCallLog.setErrorLogLine(cause);
                    activeCallLog.setWasOffHook(wasOffHook);
                }
            });
		}
        mEndCauseManager.startLogScan();

    }

    /**
     * @see android.app.Service#onLowMemory()
     */
    @Override
    public void onLowMemory() {
		Log.d(TAG, "onLowMemory");
		super.onLowMemory();
	}

	/**
	 * Clears the static reference and flag, then tears down the dialoger, notification and
	 * samplers. Nulling pendingEndCallTask sends any late task message to the handler's null
	 * branch.
	 */
	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();

		RalnonexFlurry.onEndSession(this);
		BugSenseHandler.closeSession(this);
		masterBackgroundService = null;

		started = false;

		if (dialoger != null) {
			dialoger.reset();
			dialoger = null;
		}
		if (notificationer != null) {
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			manager.cancel(NOTIFICATION_ID);
			notificationer = null;
		}
		if (samplersManager != null) {
			samplersManager.destory();
			samplersManager = null;
		}

		pendingEndCallTask = null;
		alertedLocations = null;

		Log.d(TAG, "service destoryed");

	}

	public void flagRememberLocation(LocationDBInterface.RalnonexLocation locationReachedMininalOccurrences) {
		// Kept until the next endCall, which consumes it.
		this.askRememberLocation = locationReachedMininalOccurrences;

	}
}
