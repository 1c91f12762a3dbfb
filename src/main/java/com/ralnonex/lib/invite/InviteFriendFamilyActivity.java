package com.ralnonex.lib.invite;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.widget.WebDialog;
import com.ralnonex.lib.MainActivity;
import com.ralnonex.lib.R;
import com.ralnonex.lib.Server.AppServer;
import com.ralnonex.lib.Server.ServerUpdaterUtil;
import com.ralnonex.lib.Server.UpdateServerTask;
import com.ralnonex.lib.Service.DB.FriendFamilyDBInterface;
import com.ralnonex.lib.RalnonexApplication;
import com.ralnonex.lib.RalnonexConfig;
import com.ralnonex.lib.UIDataUpdater;
import com.ralnonex.lib.login.RalnonexLoginActivity;
import com.ralnonex.lib.ui.RalnonexDialog;
import com.ralnonex.lib.ui.RalnonexTextViewMuseo700;
import com.ralnonex.lib.utils.Log;
import com.ralnonex.lib.utils.RalnonexFlurry;
import com.ralnonex.lib.utils.RalnonexUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class InviteFriendFamilyActivity extends Activity {
	private static final String TAG = InviteFriendFamilyActivity.class.getSimpleName();
	EditText autoContactText;

	public static final int DP_PER_LETTER = 8;
	public static final int MAX_NUM_ROWS = 4;
	private static final String INVITE_URL = "/invite.php";
	private static final String CONTACT_LIST_URL = "/contactlist.php";

	public static final int TYPE_VIA_FACEBOOK = 111;
	public static final int TYPE_VIA_EMAIL = 222;

	/**
	 * Views and selection state are static and outlive an instance. onCreate rebinds the views and
	 * starts an empty rows list, while the selection maps, selectedContactList and nameContactMap
	 * carry over.
	 */
	static TextView sendButton;
	static LinearLayout selectedArea;
	static ArrayList<LinearLayout> rows;
	static int selectAreaWidth;

	static TextView floatingSeparator;
	static ListView listView;
	static Handler mHandler;

	static HashMap<String, RalnonexContact> nameContactMap = new HashMap();
	public static ArrayList<AccountContactPair> addList = new ArrayList<AccountContactPair>();
	static ArrayList<RalnonexContact> selectedContactList = new ArrayList<RalnonexContact>();
	/**
	 * Keyed by Facebook contact id here and by email in selectedEmailMap; both map to the display
	 * name that organizeSelectedArea and InviteTask look up.
	 */
	static HashMap<String, String> selectedFacebookMap = new HashMap<String, String>();
	static HashMap<String, String> selectedEmailMap = new HashMap<String, String>();
	private static InviteFriendsFamilyArrayAdapter adapter = null;

	static RalnonexApplication app;

	RalnonexInviteDialog dialog;
	static FriendFamilyDBInterface contactsDbInterface = null;
	static String contactType;
	Session session;

	ArrayList<RalnonexContact> contactsInRelationship;
	boolean isFacebookLoggedIn = false;
	boolean hasUserReloggedInWithFacebook = false;

	FileCache fileCache;
	boolean gotCachedContactsFromFile = false;
	boolean shouldRefreshAnimate = false;

	// width in pixels already occupied in the last row of the select area;
	// 0 means a new row has to be started
	static int widthIndicator = 0;

	public static final Uri contentUri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
	public static final String[] projection = { ContactsContract.CommonDataKinds.Contactables._ID,
			ContactsContract.CommonDataKinds.Contactables.DISPLAY_NAME, ContactsContract.CommonDataKinds.Contactables.DATA,
			ContactsContract.CommonDataKinds.Contactables.CONTACT_ID };

	public final static String sortOrder = ContactsContract.CommonDataKinds.Contactables.DISPLAY_NAME;

	private boolean shouldExecuteAsyncTasks = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.invite_layout);

		mHandler = new Handler();

		Intent intent = getIntent();
		// The "type" extra should be "type_friends" or "type_family"; it is compared with equals()
		// without a null check in several places.
		contactType = intent.getStringExtra("type");
		contactsDbInterface = new FriendFamilyDBInterface(this);
		app = (RalnonexApplication) this.getApplication();

		this.contactsInRelationship = app.getFamilyStatistics();
		if (this.contactsInRelationship != null) {
			this.contactsInRelationship.addAll(app.getFriendsStatistics());
		}
		this.isFacebookLoggedIn = UIDataUpdater.isUserLoggedInWithFacebook(app);
		if (this.isFacebookLoggedIn) {
			this.fileCache = new FileCache(this);
		}

		selectedArea = (LinearLayout) this.findViewById(R.id.select_area);
		sendButton = (TextView) this.findViewById(R.id.invite_contact_button);
		listView = (ListView) this.findViewById(R.id.contactsList);
		rows = new ArrayList<LinearLayout>();
		floatingSeparator = (TextView) this.findViewById(R.id.floating_list_separator);
		this.inviteArea = (LinearLayout) this.findViewById(R.id.invite_area);
		this.inviteAreaEmptyCase = (RelativeLayout) this.findViewById(R.id.invite_page_empty_case);

		Display display = this.getWindowManager().getDefaultDisplay();
		// The full display width in pixels is the capacity of one chip row.
		selectAreaWidth = display.getWidth();
		Log.i("select area width", selectAreaWidth + " pixels");

		this.setUpSendButton();

		this.setUpListView();
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

	}
    
	private void setUpSendButton() {
		sendButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Log.i(TAG, "send button pressed.");
				RalnonexFlurry.logInviteActivityEvent("send_button_pressed");

				// At least one Facebook or email selection is needed before anything is sent.
				if (InviteFriendFamilyActivity.selectedEmailMap.isEmpty() && InviteFriendFamilyActivity.selectedFacebookMap.isEmpty()) {
					Toast.makeText(InviteFriendFamilyActivity.this,
							InviteFriendFamilyActivity.this.getResources().getString(R.string.pls_select_contact), Toast.LENGTH_LONG)
							.show();
				} else {
					if (!InviteFriendFamilyActivity.selectedFacebookMap.isEmpty()) {
						// Facebook ids are joined with commas for the requests dialog "to" field,
						// e.g. "123,456"; their order follows HashMap iteration.
						String to = "";
						for (String method : InviteFriendFamilyActivity.selectedFacebookMap.keySet()) {
							if (to.trim().length() == 0)
								to = method;
							else
								to = to + "," + method;
						}
						InviteFriendFamilyActivity.this.session = Session.getActiveSession();
						if (InviteFriendFamilyActivity.this.session != null) {
							Log.i(TAG, "current session is: " + InviteFriendFamilyActivity.this.session.toString());

						}
						Bundle selectedFriend = new Bundle();
						selectedFriend.putString("message", InviteFriendFamilyActivity.this.getResources().getString(R.string.facebook_invite_msg));
						selectedFriend.putString("to", to);
						WebDialog webDialog = new WebDialog.RequestsDialogBuilder(InviteFriendFamilyActivity.this,
								InviteFriendFamilyActivity.this.session, selectedFriend).setOnCompleteListener(new WebDialog.OnCompleteListener() {

							public void onComplete(Bundle values, FacebookException error) {
								if (error != null) {
									Log.e(TAG, error.toString());
									error.printStackTrace();
								}

								// no "request" value means the request was canceled
								if (values != null && values.getString("request") != null) {
									Log.i("request sent ", values.toString());
									// Email selections are invited together with the Facebook
									// ones, but only after the dialog reports a sent request. With
									// no Facebook selection, the email ids go straight to
									// InviteTask below.
									HashSet<String> ids = new HashSet<String>(InviteFriendFamilyActivity.selectedEmailMap.keySet());
									ids.addAll(InviteFriendFamilyActivity.selectedFacebookMap.keySet());
									new InviteTask(InviteFriendFamilyActivity.this, new JSONArray(ids)).execute();

									for (String name : InviteFriendFamilyActivity.selectedFacebookMap.values()) {
										if (InviteFriendFamilyActivity.nameContactMap.get(name) == null) {
											Log.e(TAG, name + " not found in nameContactMap");
										} else {
											// Facebook invitees are marked and stored here because
											// InviteTask stores only email ids.
											InviteFriendFamilyActivity.nameContactMap.get(name).contactState = 2;
											Log.i(TAG, "adding " + name + "to contact DB not successful? " + addNewContact(InviteFriendFamilyActivity.nameContactMap.get(name)));
										}
									}
								} else {
									Log.i(TAG, "facebook request canceled");
								}
							}

						}).build();

						webDialog.show();

					} else {
						new InviteTask(InviteFriendFamilyActivity.this, new JSONArray(InviteFriendFamilyActivity.selectedEmailMap.keySet()))
								.execute();
					}
				}
			}
		});
	}

	private void reset() {
		selectedEmailMap.clear();
		selectedFacebookMap.clear();
		selectedContactList.clear();

		for (LinearLayout row : rows) {
			row.removeAllViews();
		}
		selectedArea.removeAllViews();
		rows.clear();

		widthIndicator = 0;
		sendButton.setVisibility(View.INVISIBLE);
	}

	private void setUpListView() {
		// a click toggles the selection of the contact
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long arg3) {					
				try{
					RalnonexContact contact = adapter.getItem(position);
					if (selectedContactList.contains(contact)) {					
						removeContact(contact, InviteFriendFamilyActivity.this);
					} else {						
						// A contact with inviteType 3 (set once it is found both among email
						// contacts and Facebook friends) or with several emails opens a dialog to
						// choose how to invite. Otherwise, inviteType 1 selects by Facebook id and
						// the rest by first email.
						if (contact != null
								&& (contact.inviteType == 3 || contact.contactEmails.size() > 1)) {
							dialog = new RalnonexInviteDialog(InviteFriendFamilyActivity.this, contact);
							dialog.show();
						} else if (contact != null && contact.inviteType == 1) {
							if (!selectedContactList.contains(contact.contactName)) {
								addSelectedName(contact, InviteFriendFamilyActivity.this, TYPE_VIA_FACEBOOK);
								selectedFacebookMap.put(contact.contactId, contact.contactName);	
								selectedContactList.add(contact);						
							}
						} else if(contact != null && !selectedContactList.contains(contact)){		
							addSelectedName(contact, InviteFriendFamilyActivity.this, TYPE_VIA_EMAIL);
							selectedEmailMap.put(contact.contactEmails.firstElement(), contact.contactName);	
							selectedContactList.add(contact);						
						}
					}
				}catch (Exception e) {
					
				}
			}
		});
		listView.setFastScrollEnabled(true);
		listView.setTextFilterEnabled(true);
	}


	@Override
	protected void onStart() {
		super.onStart();

		RalnonexFlurry.onStartSession(this);
		RalnonexFlurry.logInviteActivityEvent("entered");
	}

	LoadContactTask loadContactTask = null;

	@Override
	public void onResume() {
		super.onResume();

		// shouldExecuteAsyncTasks is cleared when the user answers the Facebook re-login dialog,
		// so the onResume that follows does not restart loading; onStop sets it back. A
		// LoadContactTask still running is cancelled first, so only one load writes to the shared
		// maps.
		if (this.shouldExecuteAsyncTasks) {
			if (loadContactTask != null) {
				loadContactTask.cancel(true);
			}
			loadContactTask = new LoadContactTask();
			loadContactTask.execute();

			setupAutoContactTextField();
		} else {
			Log.i(TAG, "async task is locked");
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "on activity result " + requestCode + " " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		// The Facebook session receives the result of its own login activity before friends are
		// reloaded. The reload is posted 3000 ms later on a Handler of this thread.
		if ((Session.getActiveSession() != null)) {
			Log.i(TAG, "has active session");
        	this.session = Session.getActiveSession();
        	Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        	Handler handler  = new Handler(); 
            handler.postDelayed(new Runnable() { 
                 public void run() { 
                	 new LoadFacebookContactTask().execute(); 
                 } 
            }, 3000); 
        	
        }
		
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.i(TAG, "on stop");

		// Re-enables loading for the next onResume.
		this.shouldExecuteAsyncTasks = true;
		RalnonexFlurry.onEndSession(this);
		RalnonexUtils.stopRefreshingAnimation(this, R.id.invite_refresh);

		// cancel(true) also interrupts a running background thread; a task that has already
		// finished returns false.
		if (this.loadContactTask != null) {
			Log.i(TAG, "stopped loadContactTask? " + this.loadContactTask.cancel(true));
		}
		if (this.loadCachedContactAndFacebookContactTask != null) {
			Log.i(TAG, "stopped loadCachedContactAndFacebookContactTask? " + this.loadCachedContactAndFacebookContactTask.cancel(true));
		}
		if (this.loadFacebookContactTask != null) {
			Log.i(TAG, "stopped loadFacebookContactTask? " + this.loadFacebookContactTask.cancel(true));
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent i = new Intent(this, MainActivity.class);
			i.putExtra("no_splash", true);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			result = false;
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	/**
	 * Removes the contact's selection (whichever address it was chosen by) from both maps, then
	 * redraws all chips; the send button is hidden once nothing is left.
	 */
	private static void removeContact(RalnonexContact contact, Context context) {
		Log.i(TAG, "removed " + selectedFacebookMap.values().remove(contact.contactName) + selectedEmailMap.values().remove(contact.contactName));
		selectedContactList.remove(contact);
		if (selectedContactList.isEmpty()) {
			sendButton.setVisibility(View.INVISIBLE);
		}
		organizeSelectedArea(context);
	}

	public static void addSelectedName(final RalnonexContact contact, final Context context, int type) {

		String name = contact.getDisplayName();

		RalnonexTextViewMuseo700 tv = new RalnonexTextViewMuseo700(context);
		tv.setText(name);
		tv.setPadding(8, 5, 8, 4);
		tv.setTextColor(context.getResources().getColor(R.color.orange));

		final int gradientColor1 = context.getResources().getColor(R.color.white);
		final int gradientColor2 = context.getResources().getColor(R.color.white);

		GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { gradientColor1, gradientColor2 });
		bg.setCornerRadius(25);

		tv.setBackgroundDrawable(bg);

		tv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				removeContact(contact, context);
			}
		});

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		float dp = name.length() * DP_PER_LETTER + 15;

		// Estimated chip width is 8 dp per character plus 15 dp, scaled to pixels by
		// densityDpi/160. For example, "Alice" at 320 dpi gives 5*8+15 = 55 dp, which is 110 px.
		// The estimate is not measured from the rendered text.
		int wantedWidth = (int) (dp * (metrics.densityDpi / 160f));

		Log.i(TAG, name + " computed width: " + wantedWidth + " pixels");

		// A chip starts a new row when no row exists, when the last row is marked empty, or when
		// its width would reach the display width. On a 720 px screen, a 110 px chip stays in a
		// row holding 600 px (710 < 720) but wraps from 650 px (760).
		if ((widthIndicator == 0) || (widthIndicator + wantedWidth >= selectAreaWidth) || (rows.size() == 0)) {
			// empty line or current line can't accommodate

			if (rows.size() == MAX_NUM_ROWS) {
				Toast.makeText(context, context.getResources().getString(R.string.too_many_contacts), Toast.LENGTH_LONG).show();
				return;
			}

			LinearLayout temp = new LinearLayout(context);
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			selectedArea.addView(temp, param);

			Log.i(TAG, "rows newline");
			rows.add(temp);
			widthIndicator = 0;
		}

		if (rows.isEmpty()) {
			Log.e(TAG, "No way, rows is empty!");
		}

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

		params.setMargins(2, 1, 2, 1);

		rows.get(rows.size() - 1).addView(tv, params);
		widthIndicator += wantedWidth;
		sendButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Chips cannot be pulled from the middle of a packed row. So every removal clears all rows and
	 * re-adds the remaining selections in selectedContactList order, with widthIndicator
	 * restarting at 0.
	 */
	private static void organizeSelectedArea(final Context context) {
		HashMap<String, Integer> selectedMapReverse = new HashMap<String, Integer>();

		// This reverse map goes from name to invite type. A name present in both maps ends as
		// TYPE_VIA_FACEBOOK, because Facebook entries are written last.
		for (String method : selectedEmailMap.keySet()) {
			selectedMapReverse.put(selectedEmailMap.get(method), TYPE_VIA_EMAIL);
		}
		for (String method : selectedFacebookMap.keySet()) {
			selectedMapReverse.put(selectedFacebookMap.get(method), TYPE_VIA_FACEBOOK);
		}
		for (LinearLayout row : rows) {
			row.removeAllViews();
		}
		selectedArea.removeAllViews();
		rows.clear();
		widthIndicator = 0;

		for (RalnonexContact tc : selectedContactList) {
			addSelectedName(tc, context, selectedMapReverse.get(tc.contactName));
		}
	}

	private void getEmailContacts() {
		String selection = userSelfEmailsConstraints(this);
		String[] selectionArgs = null;

		Cursor cursor = getContentResolver().query(contentUri, projection, selection, selectionArgs, sortOrder);

		// Columns follow projection: 1 is DISPLAY_NAME, 2 is DATA (the email), 3 is CONTACT_ID,
		// passed as the fourth constructor argument.
		while (cursor.moveToNext()) {
			String name = cursor.getString(1);
			String email = cursor.getString(2);
			String photoId = cursor.getString(3);
			if (!ServerUpdaterUtil.isMailValid(email)) {
				continue;
			}

			RalnonexContact newContact = new RalnonexContact(email, name, email, photoId);
			if (contactType.equals("type_family")) {
				newContact.contactType = 2;
			} else if (contactType.equals("type_friends")) {
				newContact.contactType = 1;
			}

			// screen out those already in family or friends tabs
			if (!this.contactsInRelationship.contains(newContact)) {
				// Contacts are merged by display name. Two address-book rows "Ann" with a@x and
				// b@x become one contact with two emails, which later opens the choice dialog.
				RalnonexContact existingContact = nameContactMap.get(name);
				try {
					if (existingContact == null) {
						nameContactMap.put(name, newContact);

					} else if (!existingContact.contactEmails.contains(email)) {
						existingContact.addEmail(email);
						nameContactMap.put(name, existingContact);
					}
				} catch (ConcurrentModificationException e) {
					Log.e(TAG, "concurrentModificationException while loading email contacts");
				}
			}
		}

		cursor.close();
	}

	/**
	 * Copies contactState from the DB record that equals each in-memory contact. Contacts whose
	 * stored state is 3 are dropped from nameContactMap; the others are removed and re-put under
	 * their name. The loop runs over a copy of the values so the map can change inside it.
	 */
	private void updateContactsStateFromDB() {
		ArrayList<RalnonexContact> contactsCollection = new ArrayList<RalnonexContact>(nameContactMap.values());
		ArrayList<RalnonexContact> contacts = contactsDbInterface.getAll();

		for (RalnonexContact con : contactsCollection) {
			int index = contacts.indexOf(con);
			if (index >= 0) {
				Log.i(TAG, "update status for " + con.contactName);
				con.contactState = contacts.get(index).contactState;

				nameContactMap.remove(con.contactName);

				if (con.contactState != 3) {
					nameContactMap.put(con.contactName, con);
				}
			}
		}
	}

	/**
	 * Rebuilds the adapter from nameContactMap. App users found by the server (addList, sorted)
	 * come first, each as a new RalnonexContact whose contactId is the account the server matched.
	 * The rest, minus those contacts, form the sorted invite list. With an empty invite list it
	 * returns before creating an adapter, so any existing one stays.
	 */
	public void invalidateListView() {
		try {

			updateContactsStateFromDB();
			ArrayList<RalnonexContact> inviteList = new ArrayList<RalnonexContact>(nameContactMap.values());
			Log.i(TAG, "addList size: " + addList.size() + "  inviteList size: " + inviteList.size());

			if (inviteList.isEmpty()) {
				if (addList.isEmpty()) {
					floatingSeparator.setVisibility(View.INVISIBLE);
				}
				return;
			}

			if (!addList.isEmpty()) {

				Collections.sort(addList);
				for (AccountContactPair pair : addList) {
					inviteList.remove(pair.contact);
				}
			}
			Collections.sort(inviteList);
			ArrayList<RalnonexContact> addValues = new ArrayList<RalnonexContact>();
			for (int i = 0; i < addList.size(); i++) {
				RalnonexContact con = new RalnonexContact(addList.get(i).contact);
				con.contactId = addList.get(i).account;
				addValues.add(con);
			}

			for (RalnonexContact con : addValues) {
				Log.i(TAG, "id: " + con.contactId + " name: " + con.contactName);
			}
			adapter = new InviteFriendsFamilyArrayAdapter(this, addValues, inviteList);

			listView.setAdapter(adapter);

			// A fresh adapter starts unfiltered, so text already typed in the search field is
			// applied again.
			if (this.autoContactText != null) {
				String text = this.autoContactText.getText().toString();
				if (text != null && text.trim().length() > 0) {
					adapter.getFilter().filter(text);
				}
			}
			
		} catch (ConcurrentModificationException e) {
			Log.e(TAG, "concurrentModificationException invalidate");
		}catch (Exception e) {
			Log.e(TAG, "Exception invalidate");
		}
		RalnonexUtils.stopRefreshingAnimation(this, R.id.invite_refresh);
	}

	private class LoadContactTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				getEmailContacts();
				getRalnonexUserFromContactList();
				
			} catch (ConcurrentModificationException e) {

			}
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			RalnonexUtils.stopRefreshingAnimation(InviteFriendFamilyActivity.this, R.id.invite_refresh);
		}

		protected void onPostExecute(Void arg) {
			// initialize or refresh the listview
			inviteArea.setVisibility(View.VISIBLE);
			inviteAreaEmptyCase.setVisibility(View.GONE);

			invalidateListView();
			
			// fileCache exists only when Facebook login was detected in onCreate, so the cache
			// task is started only in that case.
			if (isFacebookLoggedIn) {
				Log.i(TAG, "user facebook logged in");
				if (loadCachedContactAndFacebookContactTask != null) {
					loadCachedContactAndFacebookContactTask.cancel(true);
				}
				loadCachedContactAndFacebookContactTask = new LoadCachedContactAndFacebookContactTask();
				loadCachedContactAndFacebookContactTask.execute();
			
				
			}
		}
	}

	LoadCachedContactAndFacebookContactTask loadCachedContactAndFacebookContactTask = null;
	private class LoadCachedContactAndFacebookContactTask extends AsyncTask<Void, Void, Void> {
		HashMap<String, RalnonexContact> loadedContacts = null;

		@Override
		protected void onPreExecute() {
			RalnonexUtils.startRefreshingAnimation(InviteFriendFamilyActivity.this, R.id.invite_refresh);

		}
		
		@Override
		protected Void doInBackground(Void... theParams) {

			// first try to load contacts from file cache.
			this.loadedContacts = fileCache.getNameContactMap();
			if (this.loadedContacts != null) {
				Log.i(TAG, "got cached contacts from file");
				gotCachedContactsFromFile = true;
			}

			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			RalnonexUtils.stopRefreshingAnimation(InviteFriendFamilyActivity.this, R.id.invite_refresh);
		}
		
		protected void onPostExecute(Void arg) {
			try {
				if (this.loadedContacts != null) {

					// Cached entries only fill names not yet loaded, so address-book contacts from
					// this run take precedence over the cache.
					for (String name : this.loadedContacts.keySet()) {
						if (!nameContactMap.containsKey(name)) {
							Log.i(TAG, "add contact from file cache - " + name);
							nameContactMap.put(name, this.loadedContacts.get(name));

						}
					}
				}
			} catch (ConcurrentModificationException e) {

			}

			if (loadFacebookContactTask != null) {
				loadFacebookContactTask.cancel(true);
			}
			loadFacebookContactTask = new LoadFacebookContactTask();
			loadFacebookContactTask.execute();
		}
	}
	
	LoadFacebookContactTask loadFacebookContactTask = null;

	public class LoadFacebookContactTask extends AsyncTask<Void, Void, Void> {

		final ArrayList<RalnonexContact> contactsToUpdate = new ArrayList<RalnonexContact>();
		final ArrayList<String> facebookIds = new ArrayList<String>();

		private void processLoadingFacebookContactsResponse(Response response) {
			try {
				Log.i(TAG, "load facebook contact response: " + response.toString());

				FacebookRequestError error = response.getError();
				if (error != null && error.getErrorType().equals("OAuthException")) {
					Log.i(TAG, "user removed callguard in facebook app center");

					if (!hasUserReloggedInWithFacebook) {
						reLogin();
					}
					// Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so no
					// queued merge is applied after an OAuth error.
					cancel(true);
				} else {
					GraphObject resultGraphObject = response.getGraphObject();

					JSONArray friends = (JSONArray) resultGraphObject.getInnerJSONObject().getJSONArray("data");

					final int size = friends.length();

					Log.i(TAG, "facebook friend size " + size);

					for (int idx = 0; idx < size; idx++) {
						JSONObject friend = (JSONObject) friends.get(idx);

						// picture url taken from the raw json, with escape slashes removed
						String url = friend.toString().split("\"url\":\"")[1].split("\"")[0];
						url = url.replace("\\", "");
						String id = friend.getString("id");
						String name = friend.getString("name");

						RalnonexContact newContact = new RalnonexContact(id, name, url);
						if (contactType.equals("type_family")) {
							newContact.contactType = 2;
						} else if (contactType.equals("type_friends")) {
							newContact.contactType = 1;
						}

						// screen out those already in family or friends tabs
						if (!contactsInRelationship.contains(newContact)) {

							// Names are the merge key across sources. A Facebook friend whose name
							// matches an existing email contact (inviteType 2) is not added again.
							// Instead the contact and the Facebook id are queued in
							// contactsToUpdate and facebookIds, which must stay index-aligned for
							// onPostExecute.
							RalnonexContact existingContact = nameContactMap.get(name);
							try {
								if (existingContact == null) {
									nameContactMap.put(name, newContact);
								} else if (existingContact.inviteType == 2) {
									contactsToUpdate.add(existingContact);
									facebookIds.add(id);
								}
							} catch (ConcurrentModificationException e) {
								Log.e(TAG, "cuncurrentModificationException loading fb contacts");
							}

						}
					}

					Log.i(TAG, "loading facebook contact finished");
					 
					try{
					// Runs the app-user lookup again so the Facebook ids just added are checked
					// too.
					getRalnonexUserFromContactList(); // to separate app users
					} catch (ConcurrentModificationException e){
						
					}

					Log.i(TAG, "separate callguard user after loading facebook user");
					fileCache.putNameContactMap(nameContactMap);// update file
																// cache

					Log.i(TAG, "update file cache after loading facebook user");

				}

			} catch (Exception e) {
				Log.e(TAG, "exception during loading facebook contact");

			}
		}

		private void reLogin() {
			runOnUiThread(new Runnable() {

				public void run() {
					final RalnonexDialog dialog = new RalnonexDialog(InviteFriendFamilyActivity.this);
					dialog.setContentView(R.layout.relogin_facebook_dialog_layout);
					Button yesBtn = (Button) dialog.findViewById(R.id.button_facebook_relogin_yes);
					Button noBtn = (Button) dialog.findViewById(R.id.button_facebook_relogin_no);
					if (yesBtn != null) {
						yesBtn.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Blocks the reload in the onResume after the Facebook login
								// screen returns; onActivityResult schedules the Facebook reload
								// instead.
								shouldExecuteAsyncTasks = false;
								dialog.dismiss();

								final Activity activity = InviteFriendFamilyActivity.this;

								session = Session.getActiveSession();

								if (session == null) {
									session = new Session(activity);
								}
								Session.setActiveSession(session);

								Session.OpenRequest request = new Session.OpenRequest(activity);

								request.setPermissions(Arrays.asList(RalnonexLoginActivity.readPermissions));

								// A session with a cached token only needs opening for read.
								// Otherwise login UI may be shown (allowLoginUI true), unlike the
								// silent open in doInBackground.
								if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
									Log.i(TAG, "session open for read");
									session.openForRead(request);
								} else {
									Log.i(TAG, "session open active session");
									session = Session.openActiveSession(activity, true, request);
								}
							
							}
						});
					}
					if (noBtn != null) {
						noBtn.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								shouldExecuteAsyncTasks = false;
								dialog.dismiss();
								removeFacebookContacts();
						
							}
						});
					}
					if (dialog != null) {
						dialog.show();
					}
				}
			});

		}

		/**
		 * Builds a changed copy and swaps the reference, so nothing iterates nameContactMap while
		 * it changes. Facebook-only contacts (inviteType 1) are dropped, and combined ones (3)
		 * fall back to email (2).
		 */
		protected void removeFacebookContacts() {
			try {
				HashMap<String, RalnonexContact> newNameContactMap = new HashMap<String, RalnonexContact>(nameContactMap);
				ArrayList<String> names = new ArrayList<String>(newNameContactMap.keySet());
				for (String name : names) {
					RalnonexContact con = newNameContactMap.get(name);
					if (con.inviteType == 1) {
						Log.i(TAG, "remove facebook contact " + name);
						newNameContactMap.remove(name);
					} else if (con.inviteType == 3) {
						Log.i(TAG, "remove facebook contact method " + name);
						con.inviteType = 2;
						newNameContactMap.put(name, con);
					}
				}
				nameContactMap = newNameContactMap;
			} catch (Exception e) {
				Log.e(TAG, "exception removing facebook contacts");
			}

		}

		@Override
		protected Void doInBackground(Void... urls) {
			// get all facebook friends

			if (session == null) {

				session = Session.getActiveSession();
				if (session == null) {
					Log.i(TAG, "loading facebook contacts session is null.");
					session = new Session(InviteFriendFamilyActivity.this);
					Session.setActiveSession(session);
				}
			}

			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				session.openForRead(InviteFriendFamilyActivity.this);
			} else {
				// allowLoginUI is false, so no login screen is started from this background
				// thread.
				session = Session.openActiveSession(InviteFriendFamilyActivity.this, false);
			}

			if (session != null) {
				Log.i(TAG, "load facebook contacts session: " + session.toString());
			}

			if (session != null && session.isOpened()) {
				Log.i(TAG, "load facebook contacts session alright!");
			}

			Bundle params = new Bundle();
			params.putString("fields", "name,picture");
			Request request = new Request(session, "me/friends", params, null, new Request.Callback() {
				@Override
				public void onCompleted(Response response) {
					Log.i(TAG, "facebook friend request complete");
					processLoadingFacebookContactsResponse(response);
				}
			});
			// executeAndWait blocks this background thread until the request completes.
			Request.executeAndWait(request);

			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			RalnonexUtils.stopRefreshingAnimation(InviteFriendFamilyActivity.this, R.id.invite_refresh);
		}

		private boolean addListContainsContact(RalnonexContact con) {
			for (String email : con.contactEmails) {
				if (addList.contains(new AccountContactPair(email, con))) {
					return true;
				}
			}
			return false;
		}
		
		@Override
		protected void onPostExecute(Void arg) {
			RalnonexUtils.stopRefreshingAnimation(InviteFriendFamilyActivity.this, R.id.invite_refresh);
			
			try{
				// Each queued contact becomes inviteType 3 and takes the Facebook id at the same
				// index. If one of its emails is already paired with an app user in addList, its
				// current contactId is kept instead.
				for (int i = 0; i < contactsToUpdate.size(); i++) {
					RalnonexContact contact = contactsToUpdate.get(i);
					contact.inviteType = 3;
					if (!addListContainsContact(contact)) {
						contact.contactId = facebookIds.get(i);
					}
				}
				invalidateListView();
			}catch (Exception e) {
				
			}
		}
	}

	public class InviteTask extends AsyncTask<String, Void, UpdateServerTask.ServerResponse> {
		private Activity activity;
		private JSONArray contacts;

		public InviteTask(Activity act, JSONArray contactIdsToInvite) {
			this.activity = act;
			this.contacts = contactIdsToInvite;
		}

		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			RalnonexUtils.startRefreshingAnimation(this.activity, R.id.invite_refresh);
		}
		
		@Override
		protected UpdateServerTask.ServerResponse doInBackground(String... args) {
			UpdateServerTask.ServerResponse resp = UpdateServerTask.ServerResponse.ERROR;

			if (!RalnonexUtils.isNetworkAvailable(activity)) {
				resp = UpdateServerTask.ServerResponse.NETWORK_ERROR;
				return resp;
			}

			// The server call comes before any DB write. On OK, each id is mapped back to a name
			// through the selection maps, and an id found in neither ends the task with ERROR.
			resp = inviteContact(this.contacts, activity);
			Log.i(TAG, "invite response: " + resp);
			if (resp == UpdateServerTask.ServerResponse.OK) {
				for (int i = 0; i < this.contacts.length(); i++) {
					String id = "";
					try {
						// If an element cannot be read as a String, id stays "" and matches
						// neither map, which gives ERROR.
						id = (String) this.contacts.get(i);
					} catch (Exception e) {
					}
					String name = selectedEmailMap.get(id);
					if (name == null) {
						name = InviteFriendFamilyActivity.selectedFacebookMap.get(id);
					}

					if (name == null) {
						Log.e(TAG, "new contact to add " + name + "doesn't exist in selected list");
						resp = UpdateServerTask.ServerResponse.ERROR;
						return resp;
					}

					RalnonexContact newContact = nameContactMap.get(name);

					// Only email ids are stored here, since Facebook invitees were stored with
					// state 2 in the request dialog callback. If storing fails, the contact goes
					// back to state 1 and the loop stops with ERROR, but contacts stored earlier
					// in the loop keep state 2.
					if (id.contains("@")) { // id is email
						newContact.contactState = 2;
						if (!InviteFriendFamilyActivity.addNewContact(newContact)) {
							newContact.contactState = 1;
							try{
								nameContactMap.put(name, newContact);
							}catch (Exception e1) {
								
							}
							Log.i(TAG, "fail to add contact to DB");
							resp = UpdateServerTask.ServerResponse.ERROR;
							break;
						}
					}
				}

			}
			return resp;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Log.i(TAG, "invite task on cancel");
			RalnonexUtils.stopRefreshingAnimation(activity, R.id.invite_refresh);
		}
		
		@Override
		protected void onPostExecute(UpdateServerTask.ServerResponse result) {
			super.onPostExecute(result);
			RalnonexUtils.stopRefreshingAnimation(activity, R.id.invite_refresh);
			if (result == UpdateServerTask.ServerResponse.OK) {
				RalnonexFlurry.logInviteTaskEvent("invite_new_users_succeeded", this.contacts.length(), null);

				// Clears selections and chips before the list is rebuilt, so no invited contact
				// stays selected.
				reset();

				Toast.makeText(activity, this.activity.getString(R.string.invitation_sent), Toast.LENGTH_LONG).show();
				invalidateListView();

			} else if (result == UpdateServerTask.ServerResponse.TOKEN_INVALID) {
				RalnonexFlurry.logInviteTaskEvent("invite_new_users_failed", this.contacts.length(), "token_invalid" );

				// inviteContact has already logged out locally for TOKEN_INVALID, so the screen is
				// closed.
				finish();
				Toast.makeText(activity, this.activity.getString(R.string.session_invalid), Toast.LENGTH_LONG).show();
			} else if (result == UpdateServerTask.ServerResponse.NETWORK_ERROR) {
				RalnonexFlurry.logInviteTaskEvent("invite_new_users_failed", this.contacts.length(), "network_error");

				Toast.makeText(activity, this.activity.getString(R.string.toast_network_error_msg), Toast.LENGTH_LONG).show();
			} else {
				RalnonexFlurry.logInviteTaskEvent("invite_new_users_failed", this.contacts.length(), "unknown");

				String toast = getResources().getString(R.string.invite_fail) + " ";
				toast += getResources().getString(R.string.please_try_again);
				Toast.makeText(activity, toast, Toast.LENGTH_LONG).show();
			}
		}

	}

	/**
	 * Posts the selected ids to the invite endpoint. Returns OK on 200, or on a 200 after one
	 * retry with the refreshed token from a 403. Returns TOKEN_INVALID after a local logout when
	 * the 403 token is "invalid". Any other status or exception gives ERROR.
	 */
	public static UpdateServerTask.ServerResponse inviteContact(JSONArray userIds, Context ctxt) {

		// contactType should be "type_friends" or "type_family"; anything else is sent as "error",
		// and null throws before the try.
		String type = "error";
		if (contactType.equals("type_friends")) {
			type = "friend";
		} else if (contactType.equals("type_family")) {
			type = "family";
		}

		JSONObject inviteJson = new JSONObject();

		try {
			inviteJson.put("user_id", app.getUserId_2());
			inviteJson.put("type", type);
			inviteJson.put("imei", ServerUpdaterUtil.getUserIMEI(ctxt));
			inviteJson.put("policy", "invite");
			inviteJson.put("contacts", userIds);

			Log.d(TAG, "post data: " + inviteJson.toString());

			HttpResponse response = AppServer.executePostRequest(inviteJson, RalnonexConfig.SERVER_URL + INVITE_URL, app, true);
			final int responseCode = AppServer.getResponseCode(response);
			String responseBody = AppServer.getStringResponseData(response);
			Log.d(TAG, "response body: " + responseBody);

			if (responseCode == 200) {
				Log.i(TAG, "send invitation successfully");
				return UpdateServerTask.ServerResponse.OK;
			}

			else if (responseCode == 403) {
				JSONTokener tokenResponse = new JSONTokener(responseBody);
				JSONObject replyObj = (JSONObject) tokenResponse.nextValue();

				JSONObject jsonObj = replyObj.getJSONObject("data");

				String token = jsonObj.getString("token");
				if (token == null || token.equals("invalid")) {
					// log out locally
					Log.i(TAG, "invite.php token invalid");

					RalnonexLoginActivity.logoutLocally();

					return UpdateServerTask.ServerResponse.TOKEN_INVALID;

				} else {
					RalnonexFlurry.logInviteActivityEvent("token_expired");

					Log.i(TAG, "invite.php restore new token: " + token);
					app.saveRalnonexToken(token);
					response = AppServer.executePostRequest(inviteJson, RalnonexConfig.SERVER_URL + INVITE_URL, app, true);

					if (response.getStatusLine().getStatusCode() == 200) {
						return UpdateServerTask.ServerResponse.OK;
					}
				}
			}

		} catch (Exception e) {
			Log.e(TAG, e.getLocalizedMessage());
		}

		return UpdateServerTask.ServerResponse.ERROR;
	}

	public static boolean addNewContact(RalnonexContact newContact) {
		return app.addRalnonexContact(newContact);
	}

	public static class AccountContactPair implements Comparable<AccountContactPair> {
		String account;
		RalnonexContact contact;

		public AccountContactPair(String acc, RalnonexContact con) {
			this.account = acc;
			this.contact = con;
		}

		@Override
		public boolean equals(Object obj) {
			return (obj instanceof AccountContactPair) ? (this.account.equals(((AccountContactPair) obj).account) && this.contact
					.equals(((AccountContactPair) obj).contact)) : false;
		}

		@Override
		public int compareTo(AccountContactPair pair) {
			return this.contact.compareTo(pair.contact);
		}
	}

	/**
	 * Sends every known account to the server and records in addList the ones that belong to app
	 * users. It iterates nameContactMap directly; a change to the map from another thread during
	 * the loop throws ConcurrentModificationException, which callers catch.
	 */
	public void getRalnonexUserFromContactList() throws ConcurrentModificationException{
		// contacts to be checked against the server for existing app users
		// key: contact account (id or email) value: RalnonexContact
		HashMap<String, RalnonexContact> accountContactMap = new HashMap<String, RalnonexContact>();

		Iterator<RalnonexContact> iter = nameContactMap.values().iterator();
		while (iter.hasNext()) {
			RalnonexContact con = iter.next();
			// Builds one key per account: the contact id plus every other email. Contact id a@x
			// with emails a@x and b@x gives keys a@x and b@x, both pointing at the same contact.
			accountContactMap.put(con.contactId, con);
			for (String email : con.contactEmails) {
				if (!email.equals(con.contactId)) {
					accountContactMap.put(email, con);
				}
			}
		
		}

		JSONArray jsonArray = new JSONArray(accountContactMap.keySet());
		
		JSONObject json = new JSONObject();
		try {
			json.put("contacts", jsonArray);
			json.put("user_id", app.getUserId_2());
			json.put("imei", ServerUpdaterUtil.getUserIMEI(InviteFriendFamilyActivity.this));

			HttpResponse resp = AppServer.executeGZippedPostRequest(json.toString(), RalnonexConfig.SERVER_URL + CONTACT_LIST_URL, app, true);
			String responseBody = AppServer.getStringResponseData(resp);

			JSONTokener tokenResponse = new JSONTokener(responseBody);
			JSONObject responseObject = (JSONObject) tokenResponse.nextValue();

			// "data" is read before the status is checked. A body without it throws and ends in
			// the catch below, whatever the status.
			JSONObject data = responseObject.getJSONObject("data");

			if (resp.getStatusLine().getStatusCode() == 200) {
				Log.i(TAG, "send contact list to server successfully!");

				RalnonexFlurry.logFindingExistingUsersEvent("succeeded", null);

				JSONArray existingUsers = data.getJSONArray("tkn_contacts");
				int size = existingUsers.length();
				Log.i(TAG, "existing users size: " + size);
				for (int i = 0; i < size; i++) {
					String account = (String) existingUsers.get(i);
					RalnonexContact con = accountContactMap.get(account);

					if (con != null) {
						AccountContactPair pair = new AccountContactPair(account, con);
						// Pairs are equal only with the same account and contact. So a contact
						// appears once per matched account, and repeated lookups never add the
						// same pair twice.
						if (!addList.contains(pair)) {
							addList.add(pair);
					
						}
						Log.i(TAG, "existing user: " + con.contactName + " " + account);
					}

				}

			} else if (resp.getStatusLine().getStatusCode() == 403) {

				// On 403, a token other than "invalid" is saved and the request is sent once more;
				// that reply is parsed only on 200. An "invalid" token is only logged here,
				// whereas inviteContact logs out.
				String token = data.getString("token");
				if (token == null || token.equals("invalid")) {
					RalnonexFlurry.logFindingExistingUsersEvent("failed", "token_invalid");

					Log.i(TAG, "contactlist request token invalid - ignore");

				} else {
					app.saveRalnonexToken(token);
					Log.i(TAG, "contactlist request token invalid - resending");

					resp = AppServer.executeGZippedPostRequest(json.toString(), RalnonexConfig.SERVER_URL + CONTACT_LIST_URL, app, true);
					if (resp.getStatusLine().getStatusCode() == 200) {
						Log.i(TAG, "resend contact list to server successfully!");

						responseBody = AppServer.getStringResponseData(resp);
					
						tokenResponse = new JSONTokener(responseBody);
						responseObject = (JSONObject) tokenResponse.nextValue();

						data = responseObject.getJSONObject("data");

						JSONArray existingUsers = data.getJSONArray("tkn_contacts");
						int size = existingUsers.length();

						Log.i(TAG, "existing users size: " + size);
						for (int i = 0; i < size; i++) {
							String account = (String) existingUsers.get(i);
							RalnonexContact con = accountContactMap.get(account);

							if (con != null) {
								AccountContactPair pair = new AccountContactPair(account, con);
								if (!addList.contains(pair)) {
									addList.add(pair);
							
								}
								Log.i(TAG, "existing user: " + con.contactName + " " + account);
							}

						}
					}

				}

			}

		} catch (Exception e) {
			Log.e(TAG, "error at fetching existing user from server");
			RalnonexFlurry.logFindingExistingUsersEvent("finding_existing_users_failed", "unknown");
		}
	}

	public static Runnable updateFloatingSeparatorRunnable = new Runnable() {

		public void run() {
			// The row at (5,5) is the topmost visible one. Rows at or after the adapter's
			// separator index are invite candidates and earlier rows are app users, and the
			// floating header text follows that.
			int index = listView.pointToPosition(5, 5);
			if (index != ListView.INVALID_POSITION) {

				if (index >= adapter.getInviteSeparatorIndex()) {

					floatingSeparator.setText(listView.getResources().getString(R.string.invite_more_friends_to_ralnonex));
				} else {
					floatingSeparator.setText(listView.getResources().getString(R.string.ralnonex_user));

				}
			}
		}
	};
	LinearLayout inviteArea;
	RelativeLayout inviteAreaEmptyCase;

	private void setupAutoContactTextField() {
		this.autoContactText = (EditText) this.findViewById(R.id.auto_contact_edit);
		this.autoContactText.clearFocus();

		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(this.autoContactText.getWindowToken(), 0);

		this.autoContactText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				Log.d("adapter", "after text change:" + s.toString());
				try {
					adapter.getFilter().filter(s.toString());
				} catch (Exception e) {
					Log.e(TAG, "error filtering string");
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

		});

		try {

			String text = this.autoContactText.getText().toString();
			if (this.autoContactText != null && text != null && text.trim().length() > 0) {

				adapter.getFilter().filter(text);
			}
		} catch (Exception e) {
			Log.e(TAG, "error filtering string");
		}
	}

	public static String userSelfEmailsConstraints(final Context context) {
		String constraints = "";
		AccountManager accountManager = AccountManager.get(context);
		final Account[] userAccounts = accountManager.getAccounts();

		ArrayList<String> userEmails = new ArrayList<String>();
		// Only valid, distinct account names become constraints; with none, the string stays
		// empty.
		for (int index = 0; index < userAccounts.length; index++) {
			final Account acc = userAccounts[index];
			if (!ServerUpdaterUtil.isMailValid(acc.name)) {
				continue;
			} else {
				if (!userEmails.contains(acc.name)) {
					userEmails.add(acc.name);
				}
			}
		}
		// Builds one NOT clause per account email to exclude the user's own addresses. Two emails
		// give " NOT (data1 = 'a@x')) AND ( NOT (data1 = 'b@x')", whose parentheses balance only
		// when the whole string is enclosed in one outer pair.
		for (int i = 0; i < userEmails.size(); i++) {
			constraints += " NOT (data1 = " + DatabaseUtils.sqlEscapeString(userEmails.get(i)) + ")";
			if (i < userEmails.size() - 1) {
				constraints += ") AND (";
			}
		}

		return constraints;
	}

}
