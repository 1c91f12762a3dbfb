package com.ralnonex.lib.Service;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Vibrator;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.ralnonex.lib.FeedbackActivity;
import com.ralnonex.lib.R;
import com.ralnonex.lib.RalnonexAlertActivity;
import com.ralnonex.lib.RalnonexApplication;
import com.ralnonex.lib.RalnonexConfig;
import com.ralnonex.lib.RememberLocationActivity;
import com.ralnonex.lib.Service.DB.LocationDBInterface;
import com.ralnonex.server.AppServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** The device's call conditions, driven through Robolectric's shadows, and the advice they give. */
@RunWith(RobolectricTestRunner.class)
public class InCallTest {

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
		// A phone at a known place, with a proximity sensor.
		proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		shadowOf(sm).addSensor(proximity);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLongitude(LON);
		here.setLatitude(LAT);
		for (String p : lm.getAllProviders())
			shadowOf(lm).setLastKnownLocation(p, here);
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sound = shadow);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The phone reports its signal strength as unknown (99), which the radio sampler takes as the device's maximum TRI: red. */
	private BackgroundService start() {
		BackgroundService s = Robolectric.buildService(BackgroundService.class, shadowOf(app).getNextStartedService())
				.create().startCommand(0, 1).get();
		shadowOf(tm).setSignalStrength(new SignalStrength());
		ShadowLooper.idleMainLooper();
		return s;
	}

	private void near(float distance) {
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {distance}).build());
	}

	/** An answered incoming call, held to the ear on the earpiece for 3 s. */
	private BackgroundService suggestionInCall() {
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
		ShadowLooper.idleMainLooper();
		BackgroundService s = start();
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		near(5f);
		near(0f);
		ShadowLooper.idleMainLooper(3, SECONDS);
		return s;
	}

	/** See BackgroundTest.hangUp. */
	private void hangUp() {
		ReflectionHelpers.setField(shadowOf(tm), "callState", TelephonyManager.CALL_STATE_IDLE);
		ShadowLooper.idleMainLooper(5, SECONDS);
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

	@Test
	public void outgoingCallInRedGetsThePrecallAlert() {
		assertNull(resultOfDialing("5551234"));
		start();
		Intent alert = shadowOf(app).getNextStartedActivity();
		assertEquals(RalnonexAlertActivity.class.getName(), alert.getComponent().getClassName());
		assertEquals(RalnonexAlertActivity.ALERT_TYPE_PRECALL, alert.getIntExtra(RalnonexAlertActivity.ALERT_TYPE_KEY, 0));

		Activity a = Robolectric.buildActivity(RalnonexAlertActivity.class, alert).setup().get();
		a.findViewById(R.id.button_talk_on).performClick();
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:00005551234", call.getDataString());
		assertEquals("5551234", resultOfDialing("00005551234"));
	}

	@Test
	public void earpieceInRedGetsSuggestionThenFeedback() {
		suggestionInCall();
		Intent alert = shadowOf(app).getNextStartedActivity();
		assertEquals(RalnonexAlertActivity.class.getName(), alert.getComponent().getClassName());
		assertEquals(R.string.suggestion_peripheral, alert.getIntExtra(RalnonexAlertActivity.ALERT_STRING_ID_KEY, 0));
		assertEquals(300, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		assertEquals(ShadowMediaPlayer.State.STARTED, sound.getState());

		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(true);
		ShadowLooper.idleMainLooper(5, SECONDS);
		Intent feedback = shadowOf(app).getNextStartedActivity();
		assertEquals(FeedbackActivity.class.getName(), feedback.getComponent().getClassName());
		assertEquals(app.getString(R.string.feedback_peripheral_1, app.getString(R.string.audioroute_speaker)),
				feedback.getStringExtra(FeedbackActivity.EXTRA_MESSAGE));
		hangUp();
	}

	@Test
	public void placeAlertedAgainIsOfferedToBeRemembered() {
		for (int i = 0; i < 3; i++)
			new LocationDBInterface(app).addLocation(LON, LAT);
		suggestionInCall();
		hangUp();
		Intent ask = null;
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
			if (i.getComponent().getClassName().equals(RememberLocationActivity.class.getName()))
				ask = i;
		assertNotNull(ask);
		Activity a = Robolectric.buildActivity(RememberLocationActivity.class, ask).setup().get();
		a.findViewById(R.id.button_remember).performClick();
		assertTrue(AlertedLocationHelper.isRememberedArea(app, LON, LAT));
	}
}
