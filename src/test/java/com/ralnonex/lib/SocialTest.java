package com.ralnonex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import com.facebook.LoginActivity;
import com.facebook.Request;
import com.ralnonex.lib.Engage.FacebookActivity;
import com.ralnonex.lib.Server.AppServer;
import com.ralnonex.lib.invite.InviteTest;
import com.ralnonex.server.AppServerStandIn;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sharing, answering invitations and rating, from the dashboard as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {
	private AppServerStandIn server;
	private RalnonexApplication app;

	@Before
	public void start() throws Exception {
		server = new AppServerStandIn(0);
		RalnonexConfig.SERVER_URL = server.url();
		app = (RalnonexApplication) RuntimeEnvironment.getApplication();
		for (String name : new String[] { "Ann", "Bob" })
			AppServer.updateNewUser(app, name.toLowerCase() + "@home.example", "she", name, name.toLowerCase() + "@home.example", "pw", "");
		InviteTest.signIn(app);
	}

	@After
	public void stop() {
		server.stop();
		Locale.setDefault(Locale.US);
	}

	private ActivityController<MainActivity> startMain() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
				new Intent(app, MainActivity.class).putExtra(MainActivity.INTENT_EXTRA_NO_SPLASH, true)).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	private Intent share(MainActivity main, int row) {
		main.findViewById(R.id.button_share).performClick();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(row);
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void shareOffersFacebookTwitterMailAndSms() {
		MainActivity main = startMain().get();
		main.findViewById(R.id.button_share).performClick();
		AlertDialog chooser = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ListAdapter rows = chooser.getListView().getAdapter();
		assertEquals(4, rows.getCount());
		assertEquals("Email", ((TextView) rows.getView(2, null, chooser.getListView()).findViewById(R.id.label)).getText().toString());
		chooser.dismiss();

		Intent facebook = share(main, 0);
		assertEquals(FacebookActivity.class.getName(), facebook.getComponent().getClassName());
		assertTrue(facebook.getStringExtra("message").endsWith(main.getString(R.string.invite_link_facebook)));
		Intent twitter = share(main, 1);
		assertTrue(twitter.getDataString().contains(main.getString(R.string.invite_link_twitter)));
		Intent mail = share(main, 2).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		assertEquals("info@mailhost.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(main.getString(R.string.invite_link_email_main)));
		Intent sms = share(main, 3);
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertTrue(sms.getStringExtra("sms_body").endsWith(main.getString(R.string.invite_link_sms)));
	}

	/** The share dialog's Facebook row: a cancelled sign-in fails, an approved one posts the edited text. */
	@Test
	public void postToTheFacebookFeed() {
		Request.FEED.clear();
		MainActivity main = startMain().get();
		Intent share = share(main, 0);
		for (int result : new int[] { Activity.RESULT_CANCELED, Activity.RESULT_OK }) {
			FacebookActivity facebook = Robolectric.buildActivity(FacebookActivity.class, share).setup().get();
			((EditText) facebook.findViewById(R.id.textedit_facebook_share_message)).append(" Really.");
			facebook.findViewById(R.id.button_facebook_ok).performClick();
			ShadowActivity.IntentForResult login = shadowOf(facebook).getNextStartedActivityForResult();
			assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
			shadowOf(facebook).receiveResult(login.intent, result, null);
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(facebook.isFinishing());
			assertEquals(result == Activity.RESULT_OK ? 1 : 0, Request.FEED.size());
			assertEquals(main.getString(result == Activity.RESULT_OK ? R.string.facebook_action_complete : R.string.facebook_misconfigured),
					ShadowToast.getTextOfLatestToast());
		}
		assertEquals(share.getStringExtra("message") + " Really.", Request.FEED.get(0));
	}

	@Test
	public void chinaSharesThroughThePlainChooser() {
		Locale.setDefault(Locale.CHINA);
		MainActivity main = startMain().get();
		main.findViewById(R.id.button_share).performClick();
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent text = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", text.getType());
		assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).endsWith(main.getString(R.string.invite_link_email_main)));
	}

	@Test
	public void acceptAndIgnoreInvitations() throws Exception {
		server.invitations.add(new String[] { "ann@home.example", "me@home.example", "family" });
		server.invitations.add(new String[] { "bob@home.example", "me@home.example", "friend" });
		MainActivity main = startMain().get();
		InviteTest.waitFor(() -> app.getFamilyRequests().size() == 1 && app.getFriendRequests().size() == 1);
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		tabs.setCurrentTab(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(main.getString(R.string.invite_string_from, "Ann"), ((TextView) main.findViewById(R.id.name_entry_family_empty_case)).getText().toString());
		main.findViewById(R.id.button_accept_family_empty_case).performClick();
		InviteTest.waitFor(() -> "Request accepted".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(app.getFamilyRequests().isEmpty());
		assertEquals("Ann", app.getFamilyStatistics().get(0).contactName);

		tabs.setCurrentTab(2);
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.button_ignore_friends_empty_case).performClick();
		InviteTest.waitFor(() -> app.getFriendRequests().isEmpty() && "Request ignored".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(server.invitations.isEmpty());
		assertEquals(1, server.relations.size());
		assertTrue(app.getFriendsStatistics().isEmpty());
	}

	/** The eighth resume shows the rating dialog; either answer keeps it away for good. */
	@Test
	public void rateAfterEnoughLaunches() throws Exception {
		Uri store = Uri.parse(app.getString(R.string.app_rater_url) + app.getPackageName());
		ResolveInfo play = new ResolveInfo();
		play.activityInfo = new ActivityInfo();
		play.activityInfo.packageName = "com.android.vending";
		play.activityInfo.name = "Store";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, store), play);
		for (String answer : new String[] { "yes", "no" }) {
			app.getSharedPreferences("apprater", 0).edit().clear().commit();
			ActivityController<MainActivity> main = startMain();
			Dialog before = ShadowDialog.getLatestDialog();
			for (int i = 1; i < 8; i++)
				main.pause().resume();
			Dialog rate = ShadowDialog.getLatestDialog();
			assertNotSame(before, rate);
			assertTrue(rate.isShowing());
			rate.findViewById(answer.equals("yes") ? R.id.button_rate_us_yes : R.id.button_rate_us_no).performClick();
			assertFalse(rate.isShowing());
			Intent opened = shadowOf(main.get()).getNextStartedActivity();
			assertEquals(answer.equals("yes") ? store : null, opened == null ? null : opened.getData());
			main.pause().resume().pause().resume();
			assertSame(rate, ShadowDialog.getLatestDialog());
			main.pause().stop().destroy();
		}
	}
}
