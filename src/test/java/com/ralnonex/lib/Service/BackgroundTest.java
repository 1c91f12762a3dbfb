package com.ralnonex.lib.Service;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Vibrator;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.ralnonex.lib.FeedbackActivity;
import com.ralnonex.lib.MainActivity;
import com.ralnonex.lib.R;
import com.ralnonex.lib.RalnonexAlertActivity;
import com.ralnonex.lib.RalnonexApplication;
import com.ralnonex.lib.RalnonexConfig;
import com.ralnonex.lib.RememberLocationActivity;
import com.ralnonex.lib.Engage.PostCallInviteActivity;
import com.ralnonex.lib.Samplers.*;
import com.ralnonex.lib.Samplers.Radio.RadioSampler;
import com.ralnonex.lib.Samplers.States.*;
import com.ralnonex.lib.Service.DB.DBHelper;
import com.ralnonex.lib.Service.DB.LocationDBInterface;
import com.ralnonex.lib.Service.DB.StatisticsDBInterface;
import com.ralnonex.lib.Service.Statistics.CallAnalyzer;
import com.ralnonex.lib.Service.Statistics.CallLog;
import com.ralnonex.lib.Service.Statistics.CallStatistics;
import com.ralnonex.server.AppServerStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SignalStrengthBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** The calls watched from where Android starts the app, the device driven through Robolectric's shadows. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

	private static final double LON = 34.78, LAT = 32.08;
	private final RalnonexApplication app = (RalnonexApplication) RuntimeEnvironment.getApplication();
	private final TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
	private final SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
	private Sensor proximity;
	private AppServerStandIn server;
	private ShadowMediaPlayer sound;

	@Before
	public void setUp() throws Exception {
		server = new AppServerStandIn(0);
		RalnonexConfig.SERVER_URL = server.url();
		ReflectionHelpers.setStaticField(BackgroundService.class, "inCall", false);
		app.setEulaAccepted();
		// a phone at a known place, with a proximity sensor and a sound player
		proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		shadowOf(sm).addSensor(proximity);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLongitude(LON);
		here.setLatitude(LAT);
		here.setAccuracy(100);
		for (String p : lm.getAllProviders())
			shadowOf(lm).setLastKnownLocation(p, here);
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sound = shadow);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Starts the service as Android does; the phone then reports its signal strength as unknown (99),
	 * which the radio sampler takes as the device's maximum TRI: red.
	 */
	private BackgroundService start() {
		BackgroundService s = Robolectric.buildService(BackgroundService.class, shadowOf(app).getNextStartedService())
				.create().startCommand(0, 1).get();
		shadowOf(tm).setSignalStrength(new SignalStrength());
		ShadowLooper.idleMainLooper();
		return s;
	}

	/** Android's PHONE_STATE broadcast for a ringing phone reaches the manifest's receiver. */
	private BackgroundService ring() {
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
		ShadowLooper.idleMainLooper();
		return start();
	}

	/** The app stamps its calls with System.currentTimeMillis, which the test's clock doesn't move: it talks 1 s. */
	private BackgroundService answer() throws InterruptedException {
		BackgroundService s = ring();
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		Thread.sleep(1000);
		return s;
	}

	/**
	 * Robolectric calls the call-state listeners while walking its live listener map, and the end of
	 * the call unregisters the radio's listener, which breaks that walk (Android calls them through
	 * their looper instead). So the phone goes idle silently and the sampler's 5 s poll sees it.
	 */
	private void hangUp(BackgroundService s) throws InterruptedException {
		ReflectionHelpers.setField(shadowOf(tm), "callState", TelephonyManager.CALL_STATE_IDLE);
		ShadowLooper.idleMainLooper(5, SECONDS);
		await(() -> shadowOf(s).isStoppedBySelf());
	}

	/** Background tasks run on real threads: idle the main looper until done, at most 30 s. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}

	private void speakerOn() {
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(true);
		ShadowLooper.idleMainLooper(5, SECONDS);
	}

	private void near(float distance) {
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {distance}).build());
	}

	/** An answered call, held to the ear on the earpiece for 3 s. */
	private BackgroundService suggestionInCall() throws InterruptedException {
		BackgroundService s = answer();
		near(5f);
		near(0f);
		ShadowLooper.idleMainLooper(3, SECONDS);
		return s;
	}

	private String resultOfDialing(String number) {
		String[] result = new String[1];
		app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number), null,
				new BroadcastReceiver() {
					@Override
					public void onReceive(Context c, Intent i) {
						result[0] = getResultData();
					}
				}, null, Activity.RESULT_OK, number, null);
		ShadowLooper.idleMainLooper();
		return result[0];
	}

	private static void assertStarts(Class<?> activity, Intent intent) {
		assertEquals(activity.getName(), intent.getComponent().getClassName());
	}

	@Test
	public void bootAndRingingStartTheServices() throws Exception {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		assertEquals(AlwaysRunningService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		BackgroundService s = ring();
		assertTrue(BackgroundService.isIncall());
		for (Class<? extends Sampler> k : Arrays.asList(PhoneStateSampler.class, ProximitySampler.class, AudioRouteSampler.class,
				InCallVolumeSampler.class, LocationSampler.class, RadioSampler.class))
			assertNotNull(k.getName(), s.getStateForSampler(k));
		assertEquals(BackgroundService.NOTIFICATION_ID, shadowOf(s).getLastForegroundNotificationId());
		// missed: the service stops
		hangUp(s);
		assertFalse(BackgroundService.isIncall());
	}

	@Test
	public void outgoingCallInRedGetsThePrecallAlert() {
		assertNull(resultOfDialing("5551234"));
		start();
		Intent alert = shadowOf(app).getNextStartedActivity();
		assertStarts(RalnonexAlertActivity.class, alert);
		assertEquals(RalnonexAlertActivity.ALERT_TYPE_PRECALL, alert.getIntExtra(RalnonexAlertActivity.ALERT_TYPE_KEY, 0));

		Activity a = Robolectric.buildActivity(RalnonexAlertActivity.class, alert).setup().get();
		a.findViewById(R.id.button_talk_on).performClick();
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:00005551234", call.getDataString());
		assertEquals("5551234", resultOfDialing("00005551234"));
	}

	@Test
	public void precallAlertOffPlacesTheCall() {
		app.setPrecallAlertTurnedOn(false);
		resultOfDialing("5551234");
		start();
		assertEquals("tel:00005551234", shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void earpieceInRedGetsSuggestionThenFeedback() throws Exception {
		BackgroundService s = suggestionInCall();
		Intent alert = shadowOf(app).getNextStartedActivity();
		assertStarts(RalnonexAlertActivity.class, alert);
		assertEquals(R.string.suggestion_peripheral, alert.getIntExtra(RalnonexAlertActivity.ALERT_STRING_ID_KEY, 0));
		assertEquals(300, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		assertEquals(ShadowMediaPlayer.State.STARTED, sound.getState());

		speakerOn();
		Intent feedback = shadowOf(app).getNextStartedActivity();
		assertStarts(FeedbackActivity.class, feedback);
		assertEquals(app.getString(R.string.feedback_peripheral_1, app.getString(R.string.audioroute_speaker)),
				feedback.getStringExtra(FeedbackActivity.EXTRA_MESSAGE));
		hangUp(s);
	}

	@Test
	public void weakSignalAtTheEarGetsTheSuggestionStrongIsGreen() throws Exception {
		BackgroundService s = answer();
		assertEquals(RadioState.GREEN, colourAt(s, -51));
		assertEquals(RadioState.RED, colourAt(s, -103));
		near(5f);
		near(0f);
		ShadowLooper.idleMainLooper(3, SECONDS);
		assertEquals(R.string.suggestion_peripheral, shadowOf(app).getNextStartedActivity().getIntExtra(RalnonexAlertActivity.ALERT_STRING_ID_KEY, 0));
		hangUp(s);
	}

	private int fixes;

	/** The phone's location manager reports a fix here from the location sampler's provider, a minute after the last. */
	private void fix(BackgroundService s, float speed, float accuracy) {
		Location l = new Location(((LocationState) s.getStateForSampler(LocationSampler.class)).currentProvider);
		l.setLongitude(LON);
		l.setLatitude(LAT);
		l.setSpeed(speed);
		l.setAccuracy(accuracy);
		l.setTime(System.currentTimeMillis() + 60000L * ++fixes);
		l.setElapsedRealtimeNanos(60000000000L * fixes);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		ShadowLooper.idleMainLooper();
	}

	/** A fix in an answered call, then held to the ear for 3 s: the suggestion shown. */
	private int suggestionAfterFix(BackgroundService s, float speed, float accuracy) {
		fix(s, speed, accuracy);
		near(5f);
		near(0f);
		ShadowLooper.idleMainLooper(3, SECONDS);
		return shadowOf(app).getNextStartedActivity().getIntExtra(RalnonexAlertActivity.ALERT_STRING_ID_KEY, 0);
	}

	/** The phone reports a GSM signal (dBm) for 5 s, which the radio averages: its colour. */
	private int colourAt(BackgroundService s, int dbm) {
		shadowOf(tm).setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(
				Arrays.asList(CellSignalStrengthGsmBuilder.newBuilder().setRssi(dbm).build())).build());
		ShadowLooper.idleMainLooper(5, SECONDS);
		return ((RadioState) s.getStateForSampler(RadioSampler.class)).Color;
	}

	/** The signal gets better (-51 dBm), which takes the radio out of red, and a new fix comes: the feedback after the 30 s window. */
	private String feedbackAfterFix(BackgroundService s, float speed) {
		colourAt(s, -51);
		fix(s, speed, 10f);
		ShadowLooper.idleMainLooper(30, SECONDS);
		Intent feedback = shadowOf(app).getNextStartedActivity();
		assertStarts(FeedbackActivity.class, feedback);
		return feedback.getStringExtra(FeedbackActivity.EXTRA_MESSAGE);
	}

	@Test
	public void travellingInRedGetsSuggestionThenReduceSpeedFeedback() throws Exception {
		BackgroundService s = answer();
		// faster than 10 m/s: travelling comes before change location (accurate fix) and peripheral (earpiece)
		assertEquals(R.string.suggestion_while_traveling, suggestionAfterFix(s, 20f, 10f));
		// slowed down: reduce speed comes before change location
		assertEquals(app.getString(R.string.feedback_reduce_speed), feedbackAfterFix(s, 2f));
	}

	@Test
	public void accurateFixInRedGetsChangeLocationThenFeedback() throws Exception {
		BackgroundService s = answer();
		// accurate to 50 m within the 30 s before red: change location comes before peripheral
		assertEquals(R.string.suggestion_change_location, suggestionAfterFix(s, 0f, 50f));
		assertEquals(app.getString(R.string.feedback_change_location), feedbackAfterFix(s, 0f));
	}

	@Test
	public void accurateFixAfterThePeripheralSuggestionGetsNoChangeLocationFeedback() throws Exception {
		BackgroundService s = suggestionInCall();
		assertEquals(R.string.suggestion_peripheral, shadowOf(app).getNextStartedActivity().getIntExtra(RalnonexAlertActivity.ALERT_STRING_ID_KEY, 0));
		colourAt(s, -51);
		fix(s, 0f, 10f);
		ShadowLooper.idleMainLooper(30, SECONDS);
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
			assertNotEquals(FeedbackActivity.class.getName(), i.getComponent().getClassName());
	}

	@Test
	public void soundOnlyAlertDoesNotVibrate() throws Exception {
		app.setAlertType(2);
		BackgroundService s = suggestionInCall();
		assertEquals(0, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		assertEquals(ShadowMediaPlayer.State.STARTED, sound.getState());
		hangUp(s);
	}

	@Test
	public void answeredCallIsSentAndKept() throws Exception {
		BackgroundService s = answer();
		speakerOn();
		hangUp(s);
		assertEquals(1, server.endCalls.size());
		JSONObject end = server.endCalls.get(0);
		assertEquals("incoming", end.getString("call_direction"));
		assertTrue(server.inCalls.size() > 0);
		for (JSONObject in : server.inCalls)
			assertEquals(end.getString("cid"), in.getString("cid"));
		assertEquals("Earpiece,Speaker", end.getString("audio_output_type"));
		assertEquals(1, DatabaseUtils.queryNumEntries(new DBHelper(app).getReadableDatabase(), "CALL_STATISTICS"));
		assertStarts(PostCallInviteActivity.class, shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void callKeptWhileServerIsDownIsSentWhenNetworkReturns() throws Exception {
		server.stop();
		hangUp(answer());
		assertTrue(Arrays.asList(app.fileList()).containsAll(Arrays.asList("cachedFileEndCall_0", "cachedFileInCall_0")));

		server = new AppServerStandIn(0);
		RalnonexConfig.SERVER_URL = server.url();
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		Intent update = shadowOf(app).getNextStartedService();
		assertEquals(RalnonexUpdaterIntentService.class.getName(), update.getComponent().getClassName());
		Robolectric.buildIntentService(RalnonexUpdaterIntentService.class, update).create().handleIntent();
		assertEquals(1, server.endCalls.size());
		assertFalse(server.inCalls.isEmpty());
		assertFalse(Arrays.asList(app.fileList()).contains("cachedFileEndCall_0"));
	}

	@Test
	public void talkTimesByRouteReachTheMeTab() {
		CallLog log = new CallLog(false);
		long t = log.getRingStartTime() + 5000;
		log.setStartCallTime(t);
		log.addState(new PhoneState(PhoneState.PhoneStates.OFFHOOK, false, t));
		log.addState(new RadioState(0, true, 0, RadioState.RED, 85, 35, t, null, null));
		log.addState(new AudioRouteState(AudioRouteState.AudioRoute.Earpiece, t, false));
		log.addState(new ProximityState(true, t));
		// away from the head on the speaker after a minute, for a minute
		log.addState(new AudioRouteState(AudioRouteState.AudioRoute.Speaker, t + 60000, false));
		log.addState(new ProximityState(false, t + 60000));
		log.setEndTime(t + 120000);
		CallStatistics stats = new CallAnalyzer(log).analyze();
		assertEquals(120, stats.callDuration);
		assertEquals(5, stats.ringDuration);
		assertEquals(60, stats.earpiecePeriod);
		assertEquals(60, stats.speakerPeriod);
		assertEquals(120, stats.redPeriod);
		assertEquals(60, stats.absorbedRedEarpicePeriod);
		assertEquals(0, stats.absorbedRedSpeakerPeriod);
		assertEquals(2100.0, stats.totalAbsorbedTri, 0.01);

		StatisticsDBInterface.aggregateData(app, stats);
		// total, phone high, phone low, headset, speaker (minutes)
		assertArrayEquals(new int[] {2, 1, 0, 0, 1}, app.getMyStatistics(new DBHelper(app).getReadableDatabase()));
	}

	@Test
	public void placeAlertedAgainIsOfferedToBeRemembered() throws Exception {
		for (int i = 0; i < 3; i++)
			new LocationDBInterface(app).addLocation(LON, LAT);
		hangUp(suggestionInCall());
		Intent ask = null;
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
			if (i.getComponent().getClassName().equals(RememberLocationActivity.class.getName()))
				ask = i;
		assertNotNull(ask);
		Activity a = Robolectric.buildActivity(RememberLocationActivity.class, ask).setup().get();
		a.findViewById(R.id.button_remember).performClick();
		assertTrue(AlertedLocationHelper.isRememberedArea(app, LON, LAT));
	}

	/** What the C2DM service sends to the app's package reaches the manifest's receiver. */
	private void c2dm(Intent intent) {
		app.sendBroadcast(intent.addCategory(app.getPackageName()));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void c2dmRegistrationIsSentAndMessagesShown() throws Exception {
		app.setHasUserFinishedLogin();
		app.setFirstTimeUser(false);
		app.setUserId("dana@example.com");
		Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra(MainActivity.INTENT_EXTRA_NO_SPLASH, true)).setup();
		ShadowLooper.idleMainLooper(4, SECONDS);

		c2dm(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-1"));
		await(() -> server.c2dmIds.containsKey("dana@example.com"));
		assertEquals("reg-1", server.c2dmIds.get("dana@example.com"));

		c2dm(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "{\"message_type\":\"friend_invite\",\"name\":\"Noa\"}"));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(shadowOf(shadowOf(nm).getNotification(0)).getContentText().toString().startsWith("Noa "));
		assertEquals(MainActivity.C2DM_RECEIVER_INTENT_FILTER, shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());

		c2dm(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "ACCOUNT_MISSING"));
		assertEquals(app.getString(R.string.pls_add_google_account), ShadowToast.getTextOfLatestToast());
		assertEquals("", app.getC2DMRegId());
	}
}
