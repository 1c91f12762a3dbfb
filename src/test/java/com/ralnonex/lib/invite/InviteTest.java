package com.ralnonex.lib.invite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;

import com.facebook.Request;
import com.facebook.Session;
import com.ralnonex.lib.MainActivity;
import com.ralnonex.lib.R;
import com.ralnonex.lib.RalnonexApplication;
import com.ralnonex.lib.RalnonexConfig;
import com.ralnonex.lib.Server.AppServer;
import com.ralnonex.server.AppServerStandIn;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Inviting from the address book, through the dashboard's invite button. */
@RunWith(RobolectricTestRunner.class)
public class InviteTest {
	private AppServerStandIn server;
	private RalnonexApplication app;

	/**
	 * The host's contacts and call log: the tables and columns of the platform's providers that the
	 * app queries (view_data with mimetype_id 1 for emails and 5 for phones, and calls), in SQLite.
	 */
	public static class Contacts extends ContentProvider {
		final SQLiteDatabase db = SQLiteDatabase.create(null);

		public Contacts() {
			db.execSQL("CREATE TABLE view_data (_id INTEGER PRIMARY KEY, contact_id INTEGER, display_name TEXT, mimetype_id INTEGER, data1 TEXT, data4 TEXT, starred INTEGER)");
			db.execSQL("CREATE VIEW emails AS SELECT * FROM view_data WHERE mimetype_id = 1");
			db.execSQL("CREATE VIEW phones AS SELECT * FROM view_data WHERE mimetype_id = 5");
			db.execSQL("CREATE VIEW contacts AS SELECT contact_id AS _id, display_name, CAST(max(starred) AS INTEGER) AS starred FROM view_data GROUP BY contact_id");
			db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, name TEXT, date INTEGER)");
			ShadowContentResolver.registerProviderInternal("com.android.contacts", this);
			ShadowContentResolver.registerProviderInternal("call_log", this);
		}

		public Contacts add(long id, String name, String email, String phone, int starred) {
			for (String data : new String[] { email, phone }) {
				if (data == null)
					continue;
				ContentValues row = new ContentValues();
				row.put("contact_id", id);
				row.put("display_name", name);
				row.put("mimetype_id", data == email ? 1 : 5);
				row.put("data1", data);
				row.put("starred", starred);
				db.insert("view_data", null, row);
			}
			return this;
		}

		public Contacts call(String number, String name, long date) {
			ContentValues row = new ContentValues();
			row.put("number", number);
			row.put("name", name);
			row.put("date", date);
			db.insert("calls", null, row);
			return this;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			String table = uri.getAuthority().equals("call_log") ? "calls" : uri.getLastPathSegment();
			if (!Arrays.asList("emails", "phones", "contacts", "calls").contains(table))
				return null;
			SQLiteQueryBuilder query = new SQLiteQueryBuilder();
			query.setTables(table);
			return query.query(db, projection, selection, args, null, null, order == null && table.equals("calls") ? "date DESC" : order);
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Before
	public void start() throws Exception {
		server = new AppServerStandIn(0);
		RalnonexConfig.SERVER_URL = server.url();
		app = (RalnonexApplication) RuntimeEnvironment.getApplication();
		AppServer.updateNewUser(app, "ann@home.example", "she", "Ann", "ann@home.example", "pw", "");
		shadowOf(AccountManager.get(app)).addAccount(new Account("me@home.example", "com.google"));
		signIn(app);
		forget();
	}

	/** The user signed in by email, past the tutorial and the terms. */
	public static void signIn(RalnonexApplication app) throws Exception {
		assertEquals("ok", AppServer.updateNewUser(app, "me@home.example", "he", "Me", "me@home.example", "pw", ""));
		assertTrue(AppServer.login(app, "me@home.example", "pw", app));
		app.setUserLastLoginMethod(2);
		app.setFirstTimeUser(false);
		app.setHasUserFinishedLogin();
		app.setEulaAccepted();
		app.setC2dmRegistered(true);
	}

	/** The screen's selections and contacts are static: a new process starts without them. */
	private static void forget() {
		InviteFriendFamilyActivity.nameContactMap.clear();
		InviteFriendFamilyActivity.addList.clear();
		InviteFriendFamilyActivity.selectedContactList.clear();
		InviteFriendFamilyActivity.selectedEmailMap.clear();
		InviteFriendFamilyActivity.selectedFacebookMap.clear();
	}

	@After
	public void stop() {
		server.stop();
	}

	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int wait = 0; !condition.call(); wait++) {
			assertTrue("timed out", wait < 3000);
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The family tab's invite button, then the invite screen with its contacts loaded. */
	private InviteFriendFamilyActivity openInvite(final int rows) throws Exception {
		MainActivity main = family();
		main.findViewById(R.id.invite_more_family_empty_case).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals("type_family", started.getStringExtra("type"));
		return load(started, rows);
	}

	/** The dashboard on its family tab. */
	private MainActivity family() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent(app, MainActivity.class).putExtra(MainActivity.INTENT_EXTRA_NO_SPLASH, true)).setup().get();
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	private InviteFriendFamilyActivity load(Intent intent, final int rows) throws Exception {
		InviteFriendFamilyActivity invite = Robolectric.buildActivity(InviteFriendFamilyActivity.class, intent).setup().get();
		final ListView list = (ListView) invite.findViewById(R.id.contactsList);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
		return invite;
	}

	@Test
	public void inviteFromTheAddressBook() throws Exception {
		new Contacts().add(1, "Ann", "ann@home.example", null, 0).add(2, "Bob", "bob@mail.example", null, 0)
				.add(3, "Cid", "cid@mail.example", null, 0).add(3, "Cid", "cid@work.example", null, 0).add(4, "Me", "me@home.example", null, 0);
		InviteFriendFamilyActivity invite = openInvite(4);
		ListView list = (ListView) invite.findViewById(R.id.contactsList);
		// Ann uses the app: she is added; Bob and Cid are invited; the user's own address is left out
		assertEquals("Ann", ((RalnonexContact) list.getAdapter().getItem(0)).contactName);
		assertEquals("Bob", ((RalnonexContact) list.getAdapter().getItem(2)).contactName);
		assertEquals("Cid", ((RalnonexContact) list.getAdapter().getItem(3)).contactName);

		final ImageView add = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.add_contact_button);
		add.performClick();
		waitFor(() -> !add.isEnabled());
		list.performItemClick(null, 2, 0);
		list.performItemClick(null, 3, 0);
		// Cid has two addresses: the dialog asks which one
		((LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.invite_dialog_root)).getChildAt(2).performClick();
		invite.findViewById(R.id.invite_contact_button).performClick();
		waitFor(() -> invite.getString(R.string.invitation_sent).equals(ShadowToast.getTextOfLatestToast()));
		Set<String> invited = new HashSet<String>();
		for (String[] invitation : server.invitations)
			invited.add(invitation[1] + " " + invitation[2]);
		assertEquals(new HashSet<String>(Arrays.asList("ann@home.example family", "bob@mail.example family", "cid@work.example family")), invited);
		// the family tab lists the three as invited
		final ListView family = (ListView) family().findViewById(R.id.family_list_view);
		waitFor(() -> family.getAdapter() != null && family.getAdapter().getCount() == 3);
		assertEquals(RalnonexContact.STATUS_AWAIT, ((RalnonexContact) family.getAdapter().getItem(0)).contactState);
	}

	/** Signed in with Facebook: friends join the list, app users among them to add, and get Facebook requests. */
	@Test
	public void inviteFacebookFriends() throws Exception {
		AppServerStandIn.User eli = new AppServerStandIn.User();
		eli.id = "202";
		server.users.put(eli.id, eli);
		while (Request.FRIENDS.length() > 0)
			Request.FRIENDS.remove(0);
		for (String friend : new String[] { "200 Dee", "201 Bob", "202 Eli" })
			Request.FRIENDS.put(new JSONObject().put("id", friend.substring(0, 3)).put("name", friend.substring(4))
					.put("picture", new JSONObject().put("data", new JSONObject().put("url", server.url() + "/" + friend.substring(0, 3)))));
		Session.setActiveSession(null);
		app.setUserLastLoginMethod(1);
		app.setUserPhotoUrl(server.url() + "/me");
		new Contacts().add(1, "Ann", "ann@home.example", null, 0).add(2, "Bob", "bob@mail.example", null, 0).add(3, "Cid", "cid@mail.example", null, 0);
		final InviteFriendFamilyActivity invite = openInvite(4);
		// no Facebook session yet: the screen asks to sign in again
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.button_facebook_relogin_yes) != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.button_facebook_relogin_yes).performClick();
		shadowOf(invite).receiveResult(shadowOf(invite).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
		final ListView list = (ListView) invite.findViewById(R.id.contactsList);
		waitFor(() -> list.getAdapter().getCount() == 6);
		String[] rows = { "Ann", "Eli", null, "Bob", "Cid", "Dee" };
		for (int i = 0; i < rows.length; i++)
			assertEquals(rows[i], rows[i] == null ? null : ((RalnonexContact) list.getAdapter().getItem(i)).contactName);

		list.performItemClick(null, 5, 0);
		// Bob is in the address book and a friend: mail first, then changed to Facebook
		for (int row = 1; row <= 2; row++) {
			list.performItemClick(null, 3, 0);
			((LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.invite_dialog_root)).getChildAt(row).performClick();
			if (row == 1)
				list.performItemClick(null, 3, 0);
		}
		invite.findViewById(R.id.invite_contact_button).performClick();
		waitFor(() -> invite.getString(R.string.invitation_sent).equals(ShadowToast.getTextOfLatestToast()));
		Set<String> invited = new HashSet<String>();
		for (String[] invitation : server.invitations)
			invited.add(invitation[1]);
		assertEquals(new HashSet<String>(Arrays.asList("200", "201")), invited);
	}

	@Test
	public void inviteErrors() throws Exception {
		Contacts contacts = new Contacts();
		for (int i = 0; i < 5; i++)
			contacts.add(10 + i, "Somebody with a long name " + i, "c" + i + "@mail.example", null, 0);
		InviteFriendFamilyActivity invite = openInvite(5);
		ListView list = (ListView) invite.findViewById(R.id.contactsList);
		invite.findViewById(R.id.invite_contact_button).performClick();
		assertEquals(invite.getString(R.string.pls_select_contact), ShadowToast.getTextOfLatestToast());
		for (int i = 0; i < 5; i++)
			list.performItemClick(null, i, 0);
		assertEquals(invite.getString(R.string.too_many_contacts), ShadowToast.getTextOfLatestToast());
		server.stop();
		invite.findViewById(R.id.invite_contact_button).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith(invite.getString(R.string.invite_fail)));
	}
}
