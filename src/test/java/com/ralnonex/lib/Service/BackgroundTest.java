package com.ralnonex.lib.Service;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import com.ralnonex.lib.RalnonexApplication;
import com.ralnonex.lib.RalnonexConfig;
import com.ralnonex.lib.Engage.PostCallInviteActivity;
import com.ralnonex.lib.Samplers.*;
import com.ralnonex.lib.Samplers.Radio.RadioSampler;
import com.ralnonex.lib.Service.DB.DBHelper;
import com.ralnonex.server.AppServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ralnonex.lib") // the app reads System.currentTimeMillis: the test clock
public class BackgroundTest {

	private final RalnonexApplication app = (RalnonexApplication) RuntimeEnvironment.getApplication();
	private final TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
	private AppServerStandIn server;

	@Before
	public void setUp() throws Exception {
		server = new AppServerStandIn(0);
		RalnonexConfig.SERVER_URL = server.url();
		app.setEulaAccepted();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Android's PHONE_STATE broadcast for a ringing phone, through the manifest receiver. */
	private BackgroundService ring() {
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		new IncomingCallReceiver().onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
		BackgroundService s = Robolectric.buildService(BackgroundService.class, shadowOf(app).getNextStartedService())
				.create().startCommand(0, 1).get();
		ShadowLooper.idleMainLooper();
		return s;
	}

	/**
	 * Robolectric calls the call-state listeners while walking its live listener map, and the end of
	 * the call unregisters the radio's listener, which breaks that walk (Android calls them through
	 * their looper instead). So the phone goes idle silently and the sampler's 5 s poll sees it.
	 */
	private void hangUp() {
		ReflectionHelpers.setField(shadowOf(tm), "callState", TelephonyManager.CALL_STATE_IDLE);
		ShadowLooper.idleMainLooper(5, SECONDS);
	}

	private void waitStopped(BackgroundService s) throws InterruptedException {
		for (int i = 0; i < 200 && !shadowOf(s).isStoppedBySelf(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(shadowOf(s).isStoppedBySelf());
	}

	@Test
	public void bootAndRingingStartTheServices() {
		new BootIntentReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(AlwaysRunningService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		System.out.println(java.util.Arrays.toString(PhoneStateSampler.class.getConstructors()));
		BackgroundService s = ring();
		assertTrue(BackgroundService.isIncall());
		for (Class<? extends Sampler> k : new Class[] {PhoneStateSampler.class, ProximitySampler.class, AudioRouteSampler.class, InCallVolumeSampler.class, LocationSampler.class, RadioSampler.class})
			assertNotNull(k.getName(), s.getStateForSampler(k));
		assertNotNull(shadowOf(s).getLastForegroundNotification());
	}

	@Test
	public void answeredCallIsKeptAndSent() throws Exception {
		BackgroundService s = ring();
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		ShadowLooper.idleMainLooper(60, SECONDS);
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(true);
		ShadowLooper.idleMainLooper(120, SECONDS);
		hangUp();
		assertFalse(BackgroundService.isIncall());
		waitStopped(s);

		assertEquals(1, server.endCalls.size());
		System.out.println(server.endCalls.get(0).toString(1));
		System.out.println(server.inCalls);
		int[] me = app.getMyStatistics(new DBHelper(app).getReadableDatabase());
		System.out.println(java.util.Arrays.toString(me));
		assertEquals(PostCallInviteActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
