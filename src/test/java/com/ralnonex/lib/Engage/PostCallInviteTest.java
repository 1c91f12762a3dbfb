package com.ralnonex.lib.Engage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.ralnonex.lib.MainActivity;
import com.ralnonex.lib.R;
import com.ralnonex.lib.RalnonexApplication;
import com.ralnonex.lib.RalnonexConfig;
import com.ralnonex.lib.Service.RelaunchHappyMomentDialogService;
import com.ralnonex.lib.invite.InviteTest;
import com.ralnonex.server.AppServerStandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The post-call "happy moment" invite, as BackgroundService starts it after a call. */
@RunWith(RobolectricTestRunner.class)
public class PostCallInviteTest {
	private static final long DAY = 24 * 3600 * 1000L;
	private static final int[] NAMES = { R.id.name1, R.id.name2, R.id.name3, R.id.name4, R.id.name5, R.id.name6 };
	private static final int[] AVATARS = { R.id.happy_moment_avatar1, R.id.happy_moment_avatar2, R.id.happy_moment_avatar3,
			R.id.happy_moment_avatar4, R.id.happy_moment_avatar5, R.id.happy_moment_avatar6 };
	private AppServerStandIn server;
	private RalnonexApplication app;
	private InviteTest.Contacts contacts;

	@Before
	public void start() throws Exception {
		server = new AppServerStandIn(0);
		RalnonexConfig.SERVER_URL = server.url();
		app = (RalnonexApplication) RuntimeEnvironment.getApplication();
		shadowOf(AccountManager.get(app)).addAccount(new Account("me@home.example", "com.google"));
		InviteTest.signIn(app);
		app.setPostCallInvitePolicy(PostCallInviteActivity.InvitePolicy.InviteFeedback);
		contacts = new InviteTest.Contacts();
	}

	@After
	public void stop() {
		server.stop();
	}

	private void addContacts(String... names) {
		for (String name : names)
			contacts.add(name.charAt(0), name, name.toLowerCase() + "@mail.example", null, 0);
	}

	/** The screen with BackgroundService's extras: two minutes of talk after the feedback. */
	private ActivityController<PostCallInviteActivity> afterCall(Intent intent) throws Exception {
		final Dialog before = ShadowDialog.getLatestDialog();
		ActivityController<PostCallInviteActivity> invite = Robolectric.buildActivity(PostCallInviteActivity.class,
				intent.setClass(app, PostCallInviteActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup();
		final PostCallInviteActivity activity = invite.get();
		InviteTest.waitFor(() -> activity.isFinishing() || (ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing()));
		return invite;
	}

	private ActivityController<PostCallInviteActivity> afterCall() throws Exception {
		return afterCall(new Intent().putExtra("afterFeedbackTime", 120).putExtra("afterAlertTime", 0));
	}

	private static List<String> names(Dialog dialog) {
		List<String> names = new ArrayList<String>();
		for (int id : NAMES)
			names.add(((TextView) dialog.findViewById(id)).getText().toString());
		return names;
	}

	@Test
	public void inviteSixContactsAfterACall() throws Exception {
		// contact ids and data row ids are apart, as on a phone: Dan's email row has Ann's contact id
		addContacts("Dan", "Eve", "Fay");
		contacts.add(1, "Ann", "ann@mail.example", null, 1).add(2, "Bob", "bob@mail.example", "5551001", 0)
				.add(3, "Cid", "cid@mail.example", "5551002", 0);
		long now = System.currentTimeMillis();
		contacts.call("5551002", "Cid", now - 3 * DAY).call("5551002", "Cid", now - 2 * DAY).call("5551002", "Cid", now - DAY)
				.call("5551001", "Bob", now - 3600000);
		app.setPostCallInvitePolicy(PostCallInviteActivity.InvitePolicy.NotSet);
		server.sharePolicy = "Share_Invite_Feedback";
		Robolectric.buildActivity(MainActivity.class, new Intent().putExtra(MainActivity.INTENT_EXTRA_NO_SPLASH, true)).setup();
		InviteTest.waitFor(() -> app.getPostCallInvitePolicy() == PostCallInviteActivity.InvitePolicy.InviteFeedback);

		PostCallInviteActivity invite = afterCall().get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		List<String> names = names(dialog);
		// the last call, the starred contact, the frequent one, then the others
		assertEquals(Arrays.asList("Bob", "Ann", "Cid"), names.subList(0, 3));
		assertEquals(new HashSet<String>(Arrays.asList("Dan", "Eve", "Fay")), new HashSet<String>(names.subList(3, 6)));
		dialog.findViewById(R.id.happy_moment_button).performClick();
		InviteTest.waitFor(() -> server.invitations.size() == 6);
		assertEquals("friend", server.invitations.get(0)[2]);
		assertTrue(invite.isFinishing());
		assertFalse(app.getPostInviteActive());
	}

	@Test
	public void onceAWeekAndTwiceInAll() throws Exception {
		addContacts("Ann", "Bob", "Cid", "Dan", "Eve", "Fay");
		for (int launch = 0; launch < 4; launch++) {
			if (launch > 1)
				app.setLastPostInviteTime(System.currentTimeMillis() - 8 * DAY);
			Dialog before = ShadowDialog.getLatestDialog();
			PostCallInviteActivity invite = afterCall().get();
			// shown the first time, not again in the same week, and once more a week later
			assertEquals(launch % 2 == 0 && launch < 3, !invite.isFinishing());
			if (!invite.isFinishing())
				invite.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			else
				assertSame(before, ShadowDialog.getLatestDialog());
		}
		assertFalse(app.getPostInviteActive());
	}

	@Test
	public void withoutAGoogleAccountByMail() throws Exception {
		shadowOf(AccountManager.get(app)).removeAllAccounts();
		addContacts("Ann", "Bob", "Cid", "Dan", "Eve", "Fay");
		PostCallInviteActivity invite = afterCall().get();
		ShadowDialog.getLatestDialog().findViewById(R.id.happy_moment_button).performClick();
		Intent mail = shadowOf(invite).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(6, mail.getStringArrayExtra(Intent.EXTRA_BCC).length);
		assertTrue(server.invitations.isEmpty());
	}

	@Test
	public void theLastCallStaysFirstBeforeSeveralStarredContacts() throws Exception {
		contacts.add(1, "Ann", "ann@mail.example", null, 1).add(2, "Bob", "bob@mail.example", null, 1)
				.add(3, "Cid", "cid@mail.example", null, 1).add(4, "Dan", "dan@mail.example", "5551004", 0);
		addContacts("Eve", "Fay");
		contacts.call("5551004", "Dan", System.currentTimeMillis() - 3600000);
		afterCall();
		assertEquals(Arrays.asList("Dan", "Ann", "Bob", "Cid"), names(ShadowDialog.getLatestDialog()).subList(0, 4));
	}

	@Test
	public void fewerThanSixContactsShowNothing() throws Exception {
		contacts.add(1, "Ann", "ann@mail.example", null, 1).add(2, "Bob", "bob@mail.example", null, 1);
		addContacts("Cid", "Dan", "Eve");
		assertTrue(afterCall().get().isFinishing());
	}

	@Test
	public void postPoliciesShareOnFacebook() throws Exception {
		app.setPostCallInvitePolicy(PostCallInviteActivity.InvitePolicy.PostFeedback);
		PostCallInviteActivity invite = afterCall().get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(View.GONE, dialog.findViewById(R.id.contacts_container).getVisibility());
		dialog.findViewById(R.id.happy_moment_button).performClick();
		Intent facebook = shadowOf(invite).getNextStartedActivity();
		assertEquals(FacebookActivity.class.getName(), facebook.getComponent().getClassName());
		assertEquals("feedback", facebook.getStringExtra("inviteType"));
		assertTrue(facebook.getStringExtra("message").contains("2"));
	}

	/** Each policy's dialog shows its title, message, button (and the six contacts) readable, not squeezed. */
	@Test
	@Config(qualifiers = "w360dp-h720dp") // the start's screen, with real text measures
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void dialogsAreReadable() throws Exception {
		addContacts("Ann", "Bob", "Cid", "Dan", "Eve", "Fay");
		for (PostCallInviteActivity.InvitePolicy policy : new PostCallInviteActivity.InvitePolicy[] { PostCallInviteActivity.InvitePolicy.InviteFeedback,
				PostCallInviteActivity.InvitePolicy.InviteAlert, PostCallInviteActivity.InvitePolicy.PostFeedback, PostCallInviteActivity.InvitePolicy.PostAlert }) {
			app.setPostCallInvitePolicy(policy);
			afterCall(new Intent().putExtra("shouldShowDialog", true).putExtra("afterFeedbackTime", 120).putExtra("afterAlertTime", 60));
			Dialog dialog = ShadowDialog.getLatestDialog();
			shadowOf(Looper.getMainLooper()).idle();
			for (int id : new int[] { R.id.happy_moment_title, R.id.happy_moment_message, R.id.happy_moment_button }) {
				TextView text = (TextView) dialog.findViewById(id);
				assertTrue(policy + " " + text.getText(), text.isShown() && text.length() > 0 && text.getLineCount() <= (id == R.id.happy_moment_message ? 3 : 1));
			}
			TextView message = (TextView) dialog.findViewById(R.id.happy_moment_message); // all its lines within its height
			assertTrue(policy + " message", message.getLayout().getHeight() <= message.getHeight() - message.getCompoundPaddingTop() - message.getCompoundPaddingBottom());
			for (int id : policy.name().startsWith("Invite") ? AVATARS : new int[0]) {
				View avatar = dialog.findViewById(id);
				assertTrue(policy + " contact", avatar.isShown() && avatar.getLeft() >= 0 && avatar.getRight() <= ((View) avatar.getParent()).getWidth());
			}
		}
	}

	/** Locking the phone with the dialog up brings the same six back, as they were, at the next unlock. */
	@Test
	public void relaunchedAfterUnlock() throws Exception {
		addContacts("Ann", "Bob", "Cid", "Dan", "Eve", "Fay", "Gus", "Hal");
		ActivityController<PostCallInviteActivity> invite = afterCall();
		Dialog dialog = ShadowDialog.getLatestDialog();
		List<String> names = names(dialog);
		dialog.findViewById(R.id.happy_moment_avatar2).performClick();
		invite.pause().stop();
		Intent relaunch = shadowOf(app).getNextStartedService();
		assertEquals(RelaunchHappyMomentDialogService.class.getName(), relaunch.getComponent().getClassName());
		Robolectric.buildService(RelaunchHappyMomentDialogService.class, relaunch).create().startCommand(0, 1);
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		shadowOf(Looper.getMainLooper()).idle();
		Robolectric.buildService(RelaunchHappyMomentDialogService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 2);
		afterCall(shadowOf(app).getNextStartedActivity());
		Dialog again = ShadowDialog.getLatestDialog();
		assertNotSame(dialog, again);
		assertEquals(names, names(again));
		assertFalse(((com.ralnonex.lib.ui.RalnonexHappyMomentAvatar) again.findViewById(R.id.happy_moment_avatar2)).selected);
		assertTrue(((com.ralnonex.lib.ui.RalnonexHappyMomentAvatar) again.findViewById(R.id.happy_moment_avatar1)).selected);
	}
}
