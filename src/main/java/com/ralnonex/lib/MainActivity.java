/*
 * Runs the main statistics screen: Me, Family and Friends pages in a view pager inside a vertical
 * scroll view, with two mirrored tab bars. A fixed bar sits in the content, and a floating bar
 * takes over once the content scrolls past the top statistics block. Tab listeners, pager
 * callbacks and server-task callbacks all lead to setupTabContent, which rebuilds a page and
 * resizes the pager. Startup goes through a timed splash, login, tutorial and EULA dialog, and
 * doOnlyIfEulaAccepted registers for push messages and starts server tasks. updateTabBarTask is
 * posted repeatedly to match the bars, arrows and swipe flag to the scroll offset.
 */
package com.ralnonex.lib;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.bugsense.trace.BugSenseHandler;
import com.bellelin.ClutchAB;
import com.bellelin.ClutchABTest;
import com.ralnonex.lib.Engage.AppRater;
import com.ralnonex.lib.Server.AcceptRejectInvitationTask;
import com.ralnonex.lib.Server.DownloadStatisticsTask;
import com.ralnonex.lib.Server.GetPostCallInvitePolicyTask;
import com.ralnonex.lib.Server.UpdateServerTask;
import com.ralnonex.lib.Server.UpdateTrackingServer;
import com.ralnonex.lib.Service.AlwaysRunningService;
import com.ralnonex.lib.Service.DB.DBHelper;
import com.ralnonex.lib.Settings.SettingsActivity;
import com.ralnonex.lib.Tutorial.TutorialActivity;
import com.ralnonex.lib.login.RalnonexLoginActivity;
import com.ralnonex.lib.ui.RalnonexDialog;
import com.ralnonex.lib.ui.RalnonexScrollView;
import com.ralnonex.lib.ui.RalnonexTabTextView;
import com.ralnonex.lib.ui.RalnonexViewPager;
import com.ralnonex.lib.utils.ConfigUtils;
import com.ralnonex.lib.utils.RalnonexFlurry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class MainActivity extends FragmentActivity implements ViewPager.OnPageChangeListener {
	private static final String TAG = MainActivity.class.getSimpleName();
	private RalnonexApplication app;
	/**
	 * Tab indexes shared by both tab hosts and the pager pages; initialiseTabHost adds the tabs in
	 * this order.
	 */
	public static final int POS_ME = 0;
	public static final int POS_FAMILY = 1;
	public static final int POS_FRIENDS = 2;
	/**
	 * Height in dp of the area above the pager that updateListFiller subtracts from the screen,
	 * scaled there by densityDpi / 160.
	 */
	public static final int UPPER_HEIGHT = 293;

	/**********************************************************************/
	/** C2DM Registration **/
	private IntentFilter c2dmIntentFilter;
	/**
	 * Built in setupC2dmReceiver, registered only by registerC2DM and unregistered in onPause,
	 * which tolerates the case where it was never registered.
	 */
	private BroadcastReceiver c2dmReceiver;
	
	/**********************************************************************/
	/** Tab */
	private int lastSetTab = 0;
	/**
	 * Last vertical scroll position read by updateTabBarTask.
	 */
	private int scrollOffset = 0;
	/**
	 * Fixed tab host inside the scrolling content; each host's listener mirrors the selected tab
	 * into the other host, so both always show the same position.
	 */
	private TabHost mTabHost;
	private TabHost fTabHost; //floating tab host
	private TabWidget fTabWidget;
	private TabWidget mTabWidget;
	/**
	 * Keyed by TabInfo tag; both hosts add the same three tags, so the map ends up with three
	 * entries.
	 */
	private HashMap<String, TabInfo> tabInfo = new HashMap<String, TabInfo>();
	private TabHost.OnTabChangeListener fTabHostListener;
	private TabHost.OnTabChangeListener mTabHostListener;
	/**
	 * Arrow indicators under the tabs: m* belong to the fixed bar and f* to the floating bar; the
	 * m* ones are looked up again in several places because findViewById may have returned null
	 * earlier.
	 */
	private View mArrowFamily;
	private View mArrowFriends;
	private View fArrowFamily;
	private View fArrowFriends;
	
	/**
	 * Spacers below the family and friends lists that updateListFiller stretches so short content
	 * still reaches the bottom of the screen.
	 */
	private View familyListFiller = null;
	private View friendsListFiller = null;

	/**
	 * Top statistics block; its height is the scroll offset at which updateTabBarTask swaps to the
	 * floating tab bar.
	 */
	private LinearLayout topLayout;
	private View floatingBar;
	/**
	 * Static so increaseViewPagerHeight can reach it without an instance; it refers to the pager
	 * of the most recently created activity.
	 */
	private static RalnonexViewPager viewPager;
	private PagerAdapter pagerAdapter;
	/**
	 * Created in onCreate before the splash is shown, since the splash timer and every
	 * updateTabBarTask post run through it on the main thread.
	 */
	private Handler handler;

	/*********************************************************************/
	/** tips view */
	private View tipsView = null;
	private LinearLayout scrollContent = null;
	private View topBar;

	/**
	 * Scroll Container
	 */
	private RalnonexScrollView mScrollView;

	
	/**
	 * Request container last shown by updateFamilyFriendsRequest; the accept and ignore listeners
	 * hide whatever this field holds when they are clicked.
	 */
	private View acceptRejectContainer = null;

	/**********************************************************************/
	/** database */
	private DBHelper dbhelper;
	/**
	 * Writable database opened in setDBHolder and closed in onDestroy; setupTabContent and
	 * intialiseViewPager reopen it when it is null.
	 */
	private SQLiteDatabase dbholder;

	/**********************************************************************/
	/** tracking update runnable task */
	private UpdateTrackingServer updateTracker;

	// tab text views that we can update request count
	private ArrayList<RalnonexTabTextView> tabTextViews = new ArrayList<RalnonexTabTextView>(
			6);

	// intents stuff
	public static final String C2DM_RECEIVER_INTENT_FILTER = "com.ralnonex.c2dm_message_received";
	public static final String C2DM_INTENT_ACTION_REGISTRATION = "registration";
	/**
	 * INTENT_EXTRA_NO_SPLASH is checked in onCreate and onResume on the launching intent.
	 */
	public static final String C2DM_INTENT_ACTION_MESSAGE = "message";
	public static final String INTENT_EXTRA_FROM_TUTORIAL = "from_tutorial";
	public static final String INTENT_EXTRA_GO_LOGIN = "go_login";
	public static final String INTENT_EXTRA_NO_SPLASH = "no_splash";

	/***********************************************************************/
	/** UI components */
	// splash screen dialog
	private Dialog mSplashDialog = null;
	/**
	 * Replaced on every showRateUsDialog call after the previous dialog is dismissed.
	 */
	private Dialog mRateUsDialog = null;

	// terms and condition dialog
	private Dialog mEulaDialog = null;

	/***********************************************************************/
	// activity
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Setup order matters: the handler must exist before showSplashScreen posts its timer,
		// setupTabHost must run before the widgets are read and initialiseTabHost fills them, and
		// the pager must exist before the first setCurrentTab, because the tab listeners call
		// viewPager.setCurrentItem.
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		BugSenseHandler.initAndStartSession(MainActivity.this, "YOUR_BUGSENSE_API_KEY");
		// setup UI components
		this.setContentView(R.layout.main);
		handler = new Handler();
		app = (RalnonexApplication) this.getApplication();
		
		// Launches carrying the no-splash extra skip the splash and its routing to tutorial or
		// login; onResume then handles the login check.
		if (!getIntent().hasExtra(MainActivity.INTENT_EXTRA_NO_SPLASH))
			showSplashScreen();
		
		setDBHolder();
		this.SetupAlwaysRunningService();
		this.c2dmIntentFilter = new IntentFilter("com.ralnonex.lib.NEW_REGID");
		this.setupC2dmReceiver();
		this.setupTabHost();
		mTabWidget = mTabHost.getTabWidget();
		fTabWidget = fTabHost.getTabWidget();
		// Start with the fixed tab bar; updateTabBarTask swaps the two as the content scrolls.
		fTabWidget.setVisibility(View.GONE);
		mTabWidget.setVisibility(View.VISIBLE);
		mScrollView = (RalnonexScrollView) findViewById(R.id.scrollview_main);
		scrollContent = (LinearLayout) findViewById(R.id.scroll_content);
		topLayout = (LinearLayout) findViewById(R.id.this_week_statistics);
		fArrowFamily = findViewById(R.id.floating_family_arrow_down);
		fArrowFriends = findViewById(R.id.floating_friends_arrow_down);
		mArrowFamily = findViewById(R.id.family_arrow_down);
		mArrowFriends = findViewById(R.id.friends_arrow_down);
		familyListFiller = findViewById(R.id.family_list_filler);
		friendsListFiller = findViewById(R.id.friends_list_filler);

		// Both hosts get the same three tabs, and their text views end up in tabTextViews at
		// indexes 0 to 5.
		this.initialiseTabHost(savedInstanceState, mTabHost, mTabHostListener);
		this.initialiseTabHost(savedInstanceState, fTabHost, fTabHostListener);

		this.intialiseViewPager();
		this.setUpRalnonexScrollView();

		// Starting tab: an intent type of type_family or type_friends wins, then the tab tag saved
		// by onSaveInstanceState, then Me. Both hosts are set so they agree before any scrolling.
		String type = getIntent().getStringExtra("type");
		if (type != null && type.equals("type_family")) {
			mTabHost.setCurrentTab(POS_FAMILY);
			fTabHost.setCurrentTab(POS_FAMILY);
		}

		else if (type != null && type.equals("type_friends")) {
			mTabHost.setCurrentTab(POS_FRIENDS);
			fTabHost.setCurrentTab(POS_FRIENDS);
		}
		
		else if (savedInstanceState != null) {
			mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
			fTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
		}
		
		else {
			mTabHost.setCurrentTab(POS_ME);
			fTabHost.setCurrentTab(POS_ME);
		}

		topBar = findViewById(R.id.fixed_tab_top);
		floatingBar = findViewById(R.id.floating_tab_top);
		UIDataUpdater.setupActionBar(this);
		// Runs synchronously to fill the avatar and exposure views at once; it catches its own
		// errors.
		updateViewTask.run();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.i(TAG, "onStart()");
		RalnonexFlurry.onStartSession(this);
		RalnonexFlurry.logEvent("main_activity_entered_new");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG, "onResume()");

		// cannot get through login screen, show it again
		if (!app.hasUserFinishedLogin() && getIntent().hasExtra(MainActivity.INTENT_EXTRA_NO_SPLASH)) {
			showLoginScreen();
		}
		
		// show eula if has finished login but not accepted eula
		else if (!app.getEulaAccepted() && mSplashDialog == null && app.hasUserFinishedLogin()) {
			launchEulaDialog();
		}
		
		else {
			mScrollView.scrollTo(mScrollView.getScrollX(), 0);
			handler.post(updateTabBarTask);
			
			// skip login screen, register skip task here
			if (app.getHasSkipTask()) {
				Log.i(TAG, "has cached skip task");
				new RalnonexLoginActivity.SkipAsyncTask(this, app).execute();
			}
			
			doOnlyIfEulaAccepted();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.i(TAG, "on save instance state " + mTabHost.getCurrentTab());
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY",
				"WORKAROUND_FOR_BUG_19917_VALUE");
		// The tag is the localized tab title passed to newTabSpec in getCustomizedTabSpec, and
		// onCreate restores it with setCurrentTabByTag.
		outState.putString("tab", mTabHost.getCurrentTabTag());
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The receiver is registered only in registerC2DM, so unregisterReceiver can throw when
		// this activity never registered it; that exception is ignored.
		if (app.isPhoneTypeSupported(this)) {
			Log.d(TAG, "unregister c2dm receiver");
			try {
				unregisterReceiver(c2dmReceiver);
			} catch (Exception e) {

			}
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean go_setting = false;
		// The menu key opens settings and reports the key as handled; every other key gets the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			Intent settingsIntent = new Intent(this, SettingsActivity.class);
			startActivity(settingsIntent);
			go_setting = true;
		} else
			go_setting = super.onKeyDown(keyCode, event);
		return go_setting;
	}

	@Override
	protected void onStop() {
		super.onStop();
		RalnonexFlurry.onEndSession(this);
		// Dismissed so the window does not outlive the stopped activity; the pending splash timer
		// then finds the field null, and its removeSplashScreen call does nothing.
		if (mSplashDialog != null) {
			mSplashDialog.dismiss();
			mSplashDialog = null;
		}
	}

	@Override
	public void onDestroy() {
		// The database handle is closed before the helper that opened it.
		this.dbholder.close();
		this.dbholder = null;
		this.dbhelper.close();
		this.dbhelper = null;
		BugSenseHandler.closeSession(this);
		super.onDestroy();
	}

	public void onTipsViewClicked(View view) {
		RalnonexFlurry
				.logMainActivityEvent("retro_button_pressed");
		Intent intent = new Intent(this, RetroPhoneProductActivity.class);
		// SINGLE_TOP reuses the product screen if it is already on top instead of stacking another
		// copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	public void onInfoClicked(View view) {
		View infoBubble = findViewById(R.id.imageview_bubble_info);
		// Toggles between VISIBLE and INVISIBLE, so the bubble keeps its space in the layout, and
		// logs which way it went.
		if (infoBubble != null) {
			if (infoBubble.getVisibility() == View.VISIBLE) {
				infoBubble.setVisibility(View.INVISIBLE);
				RalnonexFlurry
						.logMainActivityEvent("i_bubble_disappear");
			} else {
				infoBubble.setVisibility(View.VISIBLE);
				RalnonexFlurry
						.logMainActivityEvent("i_bubble_appear");
			}

			mScrollView.invalidate();

		}
	}

	
	
	private void setDBHolder() {
		this.dbhelper = new DBHelper(this);
		// Called from onCreate and again by setupTabContent and intialiseViewPager whenever the
		// handle is null.
		dbholder = dbhelper.getWritableDatabase();
	}

	private void testAlertPreference(String version) {
		final String appVersion = version;
		// Each branch parses the alert type from a string resource with Integer.valueOf, so the
		// resource must hold a decimal number, then logs the matching preference name with the app
		// version.
		ClutchAB.test("alertpreference", new ClutchABTest() {
			@Override
			public void A() {

				app.setAlertType(Integer.valueOf(getResources().getString(
						R.string.alertpref_TestA)));
				RalnonexFlurry.logAlertPreference(
						"vibrate", appVersion);
			}

			@Override
			public void B() {
				app.setAlertType(Integer.valueOf(getResources().getString(
						R.string.alertpref_TestB)));
				RalnonexFlurry.logAlertPreference(
						"none", appVersion);
			}
		});
	}

	private void setupClutch() {
		try {
			// The listener stores success or failure in the application; an exception thrown while
			// starting setup is stored as failure too.
			ClutchAB.setup(getApplicationContext(), getResources().getString(
					R.string.app_key_for_ABTest), getResources().getString(
					R.string.url_AB_test), new ClutchAB.SetupResultListener() {
				@Override
				public void onSetupResult(ClutchAB.SetupResult setupResult) {

					if (setupResult == ClutchAB.SetupResult.FAILURE) {
						RalnonexFlurry
								.logEvent("main_activity_clutch_setup_failed");
						app.setClutchSetup(false);
					} else if (setupResult == ClutchAB.SetupResult.SUCESS) {
						app.setClutchSetup(true);
					}

				}
			});
		} catch (Exception e) {
			Log.d(TAG, "Exception in setting up Clutch A/B Test");
			app.setClutchSetup(false);
			e.printStackTrace();
		}
	}

	private void showSplashScreen() {
		Log.d(TAG, "showSplashScreen");
		// setupClutch is called only when the application already reports Clutch as set up.
		if (app.isClutchSetup())
			setupClutch();

		// A non-null mSplashDialog is how onResume and doOnlyIfEulaAccepted tell the splash is
		// still up; cancelling it with back finishes the activity.
		mSplashDialog = new Dialog(this, R.style.SplashScreen);
		mSplashDialog.getWindow()
				.setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mSplashDialog.setContentView(R.layout.splash_layout);
		mSplashDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});

		mSplashDialog.show();
		// After 3800 ms the splash routes the user. Unsupported phones get the not-supported
		// dialog. First-time users go to the tutorial and this activity finishes. Everyone else
		// goes to login if needed, then the splash is removed.
		handler.postDelayed(new Runnable() {
			public void run() {
				if (!app.isPhoneTypeSupported(MainActivity.this)) {
					phoneTypeNotSupported();
				} else if (app.isFirstTimeUser()) {
					Log.d(TAG, "fist time, show tutorial");
					// first time, show the new user tutorial
					Intent i = new Intent(MainActivity.this,
							TutorialActivity.class);
					startActivity(i);
					finish();
					overridePendingTransition(0, R.anim.fade_out);
					// The version name is passed to the alert preference test and the first-launch
					// event.
					PackageInfo pInfo = null;
					try {
						pInfo = getPackageManager().getPackageInfo(
								getPackageName(), 0);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					String version = pInfo.versionName;
					testAlertPreference(version);
					RalnonexFlurry.logappfirstlaunchedEvent(version);
				} else {
					if (!app.hasUserFinishedLogin())
						showLoginScreen();
					removeSplashScreen();
				}
			}
		}, 3800);

		// if otherwise, update server for tracking
		if (ConfigUtils.hasTrackingUrl(this) && app.isURLUpdatedForCampaign()) {
			TelephonyManager tManager = (TelephonyManager) this
					.getSystemService(Context.TELEPHONY_SERVICE);
			String deviceID = tManager.getDeviceId();
			updateTracker = new UpdateTrackingServer(app, deviceID);
			updateTracker.execute();
		}
	}

	/**
	 * Works only while the splash is showing; after dismissing it, a logged-in user who has not
	 * accepted the EULA gets the dialog, the case onResume skips while the splash is up.
	 */
	protected void removeSplashScreen() {
		if (mSplashDialog != null) {
			mSplashDialog.dismiss();
			mSplashDialog = null;

			// show eula if has not shown yet
			if (!app.getEulaAccepted() && app.hasUserFinishedLogin())
				launchEulaDialog();

		}
	}

	private void showLoginScreen() {
		Intent loginIntent = new Intent(this, RalnonexLoginActivity.class);
		loginIntent.putExtra("from", 0);
		startActivity(loginIntent);
		overridePendingTransition(R.anim.fade_in, 0);
	}

	private void setupC2dmReceiver() {
		this.c2dmReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// Push message broadcasts, or broadcasts with the app's own action, start a
				// statistics download handed refreshViewTask. A registration broadcast marks the
				// upload and push-ID tasks as pending and starts an UpdateServerTask to send them.
				if (action.compareTo(C2DM_INTENT_ACTION_MESSAGE) == 0 || action.equals(C2DM_RECEIVER_INTENT_FILTER)) {
					Log.d(TAG, "Received C2DM Data Packet");

					// download new statistics data
					DownloadStatisticsTask dataTask = new DownloadStatisticsTask(
							MainActivity.this, app, refreshViewTask);
					dataTask.execute();
				} else if (action.compareTo(C2DM_INTENT_ACTION_REGISTRATION) == 0) {
					Log.d(TAG, "Received C2DM REgistration");
					// whenever new regid issued, upload it to server anyway
					app.setHasUploadTask(true);
					app.setHasUpdateC2DMTask(true);
					UpdateServerTask updateTask = new UpdateServerTask(
							MainActivity.this, app);
					updateTask.execute();
				}
			}
		};
	}

	private void launchEulaDialog() {
		// Built once and reused while the field is set; dismissEulaDialog clears it, so the next
		// call builds a fresh dialog.
		if (mEulaDialog == null) {
			mEulaDialog = new RalnonexDialog(this);
			mEulaDialog.setContentView(R.layout.terms_conditions_layout);
			((RalnonexDialog) mEulaDialog).fixBackgroundRepeat(mEulaDialog
					.findViewById(R.id.bg_layout));
			mEulaDialog.setCanceledOnTouchOutside(false);
			Button btnAccept = ((Button) mEulaDialog
					.findViewById(R.id.button_eula_accept));
			Button btnView = ((Button) mEulaDialog
					.findViewById(R.id.button_eula_view));
			btnAccept.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					RalnonexFlurry
							.logEvent("eula_dialog_accept_selected");
					Log.d(TAG,
							"eula_dialog_accept_selected");
					// Accepting dismisses the dialog, stores acceptance, runs push registration
					// and the server tasks, and lets the content scroll again.
					dismissEulaDialog();
					app.setEulaAccepted();
					
					doOnlyIfEulaAccepted();
					mScrollView.setIsScrollable(true);
				}
			});
			btnView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d(TAG,
							"eula_dialog_view_selected");
					RalnonexFlurry
							.logEvent("eula_dialog_view_selected");
					// Viewing dismisses without accepting and opens the full terms with
					// NO_HISTORY; acceptance is still unset, so the next onResume shows the dialog
					// again. A failure to start the activity is ignored.
					dismissEulaDialog();
					Intent i = new Intent(MainActivity.this, EulaActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

					try {
						startActivity(i);
					} catch (Exception e) {

					}
				}
			});

			// Backing out of the dialog without choosing closes the activity.
			mEulaDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					dismissEulaDialog();
					finish();
				}
			});
		}

		mEulaDialog.show();
	}

	private void dismissEulaDialog() {
		if (mEulaDialog != null) {
			mEulaDialog.dismiss();
			mEulaDialog = null;
		}
	}
	/**
	 * Both the website button and cancelling finish the activity; the button also opens the
	 * website in a browser.
	 */
	private void phoneTypeNotSupported() {
		RalnonexFlurry
				.logEvent("not_supported_dialog_displayed");
		final RalnonexDialog dialog = new RalnonexDialog(this);
		dialog.setContentView(R.layout.phone_type_not_supported);
		dialog.fixBackgroundRepeat(dialog.findViewById(R.id.bg_layout));
		Button btnGoToWebsite = (Button) dialog
				.findViewById(R.id.button_goto_website);
		btnGoToWebsite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				finish();
				String url = "http://www.mobile-app.example";
				Intent goToWebsite = new Intent(Intent.ACTION_VIEW);
				goToWebsite.setData(Uri.parse(url));
				startActivity(goToWebsite);
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		dialog.show();
	}

	private void SetupAlwaysRunningService() {
		// The always-running service is started only above API level 11 (HONEYCOMB); lower levels
		// just log.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			Log.d(TAG, "level too high, start zombie service");
			Intent alwaysRunningService = new Intent(this,
					AlwaysRunningService.class);
			this.startService(alwaysRunningService);
		}

		else {
			Log.d(TAG, "level is safe, do nothing");
		}

	}

	/**
	 * On API 8 and above, registers the receiver for push messages and registration results, then
	 * sends a registration request to the Google services package with a PendingIntent identifying
	 * this app. Below API 8, the application is marked registered with an empty ID, so
	 * doOnlyIfEulaAccepted stops calling this.
	 */
	private void registerC2DM() {
		Log.d(TAG, "c2dm " + app.getC2DMRegId());
		// register a receiver for c2dm intents
		// check if C2DM registration is required
		if (Build.VERSION.SDK_INT >= 8) {
			IntentFilter registrationFilter = new IntentFilter(
					C2DM_RECEIVER_INTENT_FILTER);
			registrationFilter.addAction(C2DM_INTENT_ACTION_MESSAGE);
			registrationFilter.addAction(C2DM_INTENT_ACTION_REGISTRATION);
			this.registerReceiver(c2dmReceiver, registrationFilter);

			Log.d(TAG, "register c2dm");
			// Register
			Intent registrationIntent = new Intent(
					"com.google.android.c2dm.intent.REGISTER");
			registrationIntent.putExtra("app", PendingIntent.getBroadcast(this,
					0, new Intent(), 0));
			registrationIntent.putExtra("sender", "sender@mobile-app.example");
			registrationIntent.setPackage("com.google.android.gsf");
			this.startService(registrationIntent);
		}

		else if (Build.VERSION.SDK_INT < 8) {
			app.setC2dmRegistered(true);
			app.setC2DMRegId("");
			Log.d(TAG, "version too low for c2dm");
		}
	}
	
	/**
	 * Work allowed past the EULA step: push registration if not yet done, otherwise any pending
	 * server upload. Then the post-call invite policy fetch when active, and the rate-us dialog
	 * when the Play Store resolves, AppRater agrees and no splash is up. A statistics download
	 * ending in refreshViewTask always runs.
	 */
	private void doOnlyIfEulaAccepted() {
		// register c2dm if hasn't
		if (!app.getC2dmRegistered()) {
			registerC2DM();
		} else {
			if (app.getHasUploadTask()) {
				UpdateServerTask task = new UpdateServerTask(MainActivity.this,
						app);
				task.execute();
			}
		}
		
		// if has post-call-invite request, retrieve it
		if (app.getPostInviteActive()) {
			new GetPostCallInvitePolicyTask(this, app).execute();
		}
		
		// display rate us dialog
		if (doesUserHaveGooglePlay() && AppRater.checkRateUsDialog(this)) {
			if (mSplashDialog == null)
				showRateUsDialog();
		}
		
		// update exposure entries
		new DownloadStatisticsTask(MainActivity.this, app, refreshViewTask)
				.execute();
	}
	/**
	 * True when some activity can handle a view intent for the app's Play Store URI; an exception
	 * from the package manager leaves the answer false.
	 */
	private boolean doesUserHaveGooglePlay() {
		boolean userHasGoogle = false;
		Intent store = new Intent(Intent.ACTION_VIEW, AppRater.getPlayStoreURI(this));
		try {
			if (getPackageManager().resolveActivity(store, 0) != null) {
				userHasGoogle = true;
			} else {
				userHasGoogle = false;
			}
		} catch (Exception e) {
			Log.d(TAG, "Exception in doesUserHaveGooglePlay()");
		}
		return userHasGoogle;
	}
	/**
	 * An earlier rate dialog is dismissed first, ignoring errors from a window already gone, so
	 * the field tracks one dialog at a time.
	 */
	private void showRateUsDialog() {
		if (mRateUsDialog != null) {
			try {
				mRateUsDialog.dismiss();
			} catch (Exception e) {}
			mRateUsDialog = null;
		}

		// launch rate us dialog
		mRateUsDialog = new RalnonexDialog(this);
		mRateUsDialog.setCanceledOnTouchOutside(false);
		AppRater.showRateDialog(this, mRateUsDialog);

	}
	
	private void setupTabHost() {
		this.mTabHostListener = new TabHost.OnTabChangeListener() {
			
			@Override
			public void onTabChanged(String tabId) {
				// Tabs run 0 to 2, so % 3 keeps pos in range; the other host, the pager and the
				// page content are then moved to the same position.
				int pos = mTabHost.getCurrentTab() % 3;
				Log.i(TAG, "mtab changed listener" + pos);
				// Setting the tab a host already shows must not call its listener again.
				if (mTabHost.getCurrentTab() != pos) mTabHost.setCurrentTab(pos);
				if (fTabHost.getCurrentTab() != pos) fTabHost.setCurrentTab(pos);
				viewPager.setCurrentItem(pos);
				setupTabContent(pos);
				
				// trigger update tab bar task
				handler.post(updateTabBarTask);
				handler.postDelayed(updateTabBarTask, 50);
				handler.postDelayed(updateTabBarTask, 100);
				handler.postDelayed(updateTabBarTask, 150);
			}
		};
		
		this.fTabHostListener = new TabHost.OnTabChangeListener() {
			
			@Override
			public void onTabChanged(String tabId) {
				// Attached only while the floating bar is visible (see updateTabBarTask).
				// Scrolling back to the top first starts the new tab at its beginning and makes
				// the next updateTabBarTask run return to the fixed bar.
				int pos = fTabHost.getCurrentTab() % 3;
				Log.i(TAG, "ftab changed listener " + pos);
				// reset scroll position to top before switching tabs
				mScrollView.scrollTo(mScrollView.getScrollX(), 0);
				if (fTabHost.getCurrentTab() != pos) fTabHost.setCurrentTab(pos);
				if (mTabHost.getCurrentTab() != pos) mTabHost.setCurrentTab(pos);
				viewPager.setCurrentItem(pos);
				setupTabContent(pos);
				
				// trigger update tab bar task
				handler.post(updateTabBarTask);
				handler.postDelayed(updateTabBarTask, 50);
				handler.postDelayed(updateTabBarTask, 100);
				handler.postDelayed(updateTabBarTask, 150);
			}
		};
		// Both hosts must be set up before initialiseTabHost adds tabs to them.
		this.mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		this.fTabHost = (TabHost) findViewById(R.id.tabhost_floating);
		this.mTabHost.setup();
		this.fTabHost.setup();
		this.mTabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);
		this.fTabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);
	}

	
	/**
	 * Computes densityDpi × dp / 160; e.g. 355 dp at 240 dpi gives 85200 / 160 = 532.5, truncated
	 * to 532.
	 */
	public int convertDpToPixel(int dp) {

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int px = (int) (metrics.densityDpi * dp / (float) DisplayMetrics.DENSITY_DEFAULT);
		return px;
	}
	
	// need to change tab content based on height
	private void setupTabContent(int tabId) {
		
		// Rebuilds the chosen tab and sizes the pager to fit it. Me uses a fixed 355 dp. Family
		// and friends take the statistics view height and add 138 dp for a pending request. A
		// non-empty list also gets a filler down to the screen bottom. lastSetTab records the tab
		// built here.
		Log.d(TAG, "setup tab content " + tabId);
		// params is the pager's own layout params object, changed in place and written back with
		// setLayoutParams in the family/friends branch.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewPager
				.getLayoutParams();

		// === Me tab ===
		if (tabId == POS_ME) {
			RalnonexFlurry
					.logMainActivityEvent("me_selected");
			lastSetTab = POS_ME;
			// onDestroy nulls the handle, so it is reopened here when needed.
			if (dbholder == null) setDBHolder();
			UIDataUpdater.updateMeStatisticsView(viewPager,
					app.getMyStatistics(dbholder));
			params.height = convertDpToPixel(355);
		}
		
		// === Family tab / Friends tab ===
		else {
			// Fragments come from the adapter by position, 1 for family and 2 for friends; a null
			// fragment skips the refresh and the empty-view switch.
			Fragment f = ((RalnonexPagerAdapter) viewPager.getAdapter())
					.getItem(tabId);
			// === Family ===
			if (tabId == POS_FAMILY) {
				RalnonexFlurry
						.logMainActivityEvent("family_selected");
				lastSetTab = POS_FAMILY;
				View view = null;
				
				// update family statistics view and get the new height
				if (f != null)
					view = ((TabFragmentFamily) f).refresh(app
							.getFamilyStatistics().size());
				UIDataUpdater.setInviteFamilyButton(this, app);
				familyListFiller = (View) findViewById(R.id.family_list_filler);
				UIDataUpdater.fetchFamilyListStats(app);
				params.height = UIDataUpdater.updateFamilyStatisticsView(this,
						view, app);
				Log.i(TAG, "family after statistic view = " + params.height);
				
				// if family list is currently empty, also update empty view
				if (params.height == UIDataUpdater.getEmptyViewHeight(this)
						&& f != null) {
					((TabFragmentFamily) f).toEmptyView();

					// if family requests not empty, update request
					params.height = updateFamilyFriendsRequest(tabId,
							app.getFamilyRequests(), params);

					Log.i(TAG, "family after update request = " + params.height);
				} 
				
				else {
					// otherwise list not empty, update request and list filler;
					params.height = updateFamilyFriendsRequest(tabId,
							app.getFamilyRequests(), params);
					Log.i(TAG, "family after update request = " + params.height);
					params.height = updateListFiller(familyListFiller,
							params.height);

				}
			}
			
			// === Friends ===
			else if (tabId == POS_FRIENDS) {
				RalnonexFlurry
						.logMainActivityEvent("friends_selected");
				lastSetTab = POS_FRIENDS;
				View view = null;
				
				// update friends statistics view and get the new height
				if (f != null)
					view = ((TabFragmentFriends) f).refresh(app
							.getFriendsStatistics().size());
				UIDataUpdater.setInviteFriendsButton(this, app);
				friendsListFiller = (View) findViewById(R.id.friends_list_filler);
				UIDataUpdater.fetchFriendsListStats(app);
				params.height = UIDataUpdater.updateFriendsStatisticsView(
						this, view, app);
				Log.i(TAG, "friends after statistic view = " + params.height);
				
				// if friends list is currently empty, also update empty view
				if (params.height == UIDataUpdater.getEmptyViewHeight(this)
						&& f != null) {
					((TabFragmentFriends) f).toEmptyView();
					// if friends requests not empty, update request
					params.height = updateFamilyFriendsRequest(tabId,
							app.getFriendRequests(), params);
					Log.i(TAG, "friends after update request = " + params.height);
				}
				
				// otherwise list not empty, update request and list filler;
				else {
					params.height = updateFamilyFriendsRequest(tabId,
							app.getFriendRequests(), params);
					Log.i(TAG, "friends after update request = " + params.height);
					params.height = updateListFiller(friendsListFiller,
							params.height);
				}
			}
			viewPager.setLayoutParams(params);
		}

	}
	
	/**
	 * diff is the screen height minus the top view's screen Y, the upper block (293 dp in pixels),
	 * 1 px and the current height. E.g. 800 px screen, top view at 50, 240 dpi (439.5 px), height
	 * 200: diff = 800 − 50 − 640.5 = 109.5, plus 20 is 129.5, rounded to 130, so the filler gets
	 * 130 px and 330 is returned. If diff is not positive, the filler is hidden and height is
	 * unchanged.
	 */
	private int updateListFiller(View filler, int height) {
		Log.i(TAG, "view pager height: " + height);
		Display display = getWindowManager().getDefaultDisplay();
		int screenHeight = display.getHeight();
		Log.i(TAG, "screen height: " + screenHeight);
		View top = findViewById(R.id.topview);
		int[] location = new int[2];
		top.getLocationOnScreen(location);
		int topOffset = location[1];
		Log.i(TAG, "top view location: " + topOffset);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float diff = screenHeight - topOffset
				- ((UPPER_HEIGHT * (metrics.densityDpi / 160f)) + 1 + height);

		if (diff > 0 && filler != null) {
			diff += 20;
			Log.i(TAG, "diff = " + diff);
			LinearLayout.LayoutParams fillerParams = (LinearLayout.LayoutParams) filler
					.getLayoutParams();
			fillerParams.height = (int) (diff + 0.5);
			filler.setLayoutParams(fillerParams);
			filler.setVisibility(View.VISIBLE);
			Log.i(TAG, "enable list filler");
			height += (int) (diff + 0.5);
		} else {
			if (filler != null)
				filler.setVisibility(View.GONE);
		}

		return height;
	}
	/**
	 * Shows the tab's first pending request and returns the pager height with the 138 dp container
	 * added; with no requests it touches nothing and returns the height as is. Each tab has two
	 * view sets, chosen by whether its statistics list is empty.
	 */
	private int updateFamilyFriendsRequest(int tabId,
			final HashMap<String, String> requests,
			final LinearLayout.LayoutParams params) {
		Log.i(TAG, "number of requests: " + requests.size());
		if (requests.size() == 0) {
			return params.height;
		}
		final int containerHeight = convertDpToPixel(138);

		TextView requestTitle = null;
		TextView nameEntry = null;
		Button buttonAccept = null;
		Button buttonReject = null;
		String requestTitleString = null;
		// Request type string passed to AcceptRejectInvitationTask on accept or ignore.
		final String requestType;
		if (tabId == POS_FAMILY) {
			requestType = "type_family";
		} else {
			requestType = "type_friends";
		}
		
		// set up UI depending on tab id and if empty case or not
		if (tabId == POS_FAMILY) {
			requestTitleString = getString(R.string.family_request);
			if (app.getFamilyStatistics().size() > 0) {
				acceptRejectContainer = (View) findViewById(R.id.family_invitation_container);
				requestTitle = (TextView) findViewById(R.id.text_view_request_title_family);
				nameEntry = (TextView) findViewById(R.id.name_entry_family);
				buttonAccept = (Button) findViewById(R.id.button_accept_family);
				buttonReject = (Button) findViewById(R.id.button_ignore_family);
			}

			else {
				acceptRejectContainer = (View) findViewById(R.id.family_invitation_container_empty_case);
				requestTitle = (TextView) findViewById(R.id.text_view_request_title_family_empty_case);
				nameEntry = (TextView) findViewById(R.id.name_entry_family_empty_case);
				buttonAccept = (Button) findViewById(R.id.button_accept_family_empty_case);
				buttonReject = (Button) findViewById(R.id.button_ignore_family_empty_case);
			}
		}

		else if (tabId == POS_FRIENDS) {
			requestTitleString = getString(R.string.friend_request);
			if (app.getFriendsStatistics().size() > 0) {
				acceptRejectContainer = (View) findViewById(R.id.friends_invitation_container);
				requestTitle = (TextView) findViewById(R.id.text_view_request_title_friends);
				nameEntry = (TextView) findViewById(R.id.name_entry_friends);
				buttonAccept = (Button) findViewById(R.id.button_accept_friends);
				buttonReject = (Button) findViewById(R.id.button_ignore_friends);
			}

			else {
				acceptRejectContainer = (View) findViewById(R.id.friends_invitation_container_empty_case);
				requestTitle = (TextView) findViewById(R.id.text_view_request_title_friends_empty_case);
				nameEntry = (TextView) findViewById(R.id.name_entry_friends_empty_case);
				buttonAccept = (Button) findViewById(R.id.button_accept_friends_empty_case);
				buttonReject = (Button) findViewById(R.id.button_ignore_friends_empty_case);
			}
		}

		// set UI components appropriately
		final Iterator<String> it = requests.keySet().iterator();
		if (it.hasNext()) {
			if (acceptRejectContainer != null) {
				acceptRejectContainer.setVisibility(View.VISIBLE);
				params.height += containerHeight;
				Log.i(TAG, "request container: "
						+ acceptRejectContainer.getHeight());
			}

			if (requestTitle != null)
				requestTitle.setText(requestTitleString);

			final String email = it.next();
			if (nameEntry != null)
				nameEntry.setText(getString(R.string.invite_string_from,
						requests.get(email)));

			if (buttonAccept != null) {
				final String s = requestType;
				buttonAccept.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {

						Log.i(TAG, "accepting request from " + email);
						RalnonexFlurry
								.logMainActivityEvent("accept_contact_button_pressed");

						// update UI
						if (!it.hasNext()) {
							Log.i(TAG, "requests clear");
							acceptRejectContainer.setVisibility(View.GONE);
							params.height -= containerHeight;
						}

						// upload to server and update local database content;
						AsyncTask<Void, Void, UpdateServerTask.ServerResponse> asyncTask = new AcceptRejectInvitationTask(
								MainActivity.this, app, email,
								"accept", s,
								refreshViewTask);
						asyncTask.execute();
					}
				});
			}

			if (buttonReject != null) {
				final String s = requestType;
				buttonReject.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Log.i(TAG, "ignoring request from " + email);
						RalnonexFlurry
								.logMainActivityEvent("ignore_contact_button_pressed");

						if (!it.hasNext()) {
							Log.i(TAG, "requests clear");
							acceptRejectContainer.setVisibility(View.GONE);
							params.height -= containerHeight;
						}

						// shoot to server, and update local copy of database;
						(new AcceptRejectInvitationTask(MainActivity.this,
								app, email,
								"ignore", s,
								refreshViewTask)).execute();
					}
				});
			}
		}

		return params.height;
	}

	/**
	 * Inflates a tab indicator and sets the request count on family (idx 1) and friends (idx 2).
	 * Each view is inserted at idx: the fixed host adds at 0–2, then the floating host inserts at
	 * 0–2, giving floating views at 0–2 and fixed at 3–5, so idx % 3 still names the tab.
	 */
	private View createTabView(final Context context, String text, int idx) {
		View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg,
				null);
		RalnonexTabTextView tv = (RalnonexTabTextView) view
				.findViewById(R.id.tabsTitle);
		if (tv == null) {
			Log.i(TAG, "omg, impossible!");
		} else {
			tv.setText(text);
			if (idx % 3 == 1) tv.setRequestCount(app.getFamilyRequests().size());
			if (idx % 3 == 2) tv.setRequestCount(app.getFriendRequests().size());
			
			this.tabTextViews.add(idx, tv);
		}

		return view;
	}

	private TabHost.TabSpec getCustomizedTabSpec(TabHost tabHost, String tag,
			int idx) {
		// The tag doubles as indicator text and tab tag, which onSaveInstanceState saves; addTab
		// sets the content again with a TabFactory.
		final RalnonexTabTextView tabText = new RalnonexTabTextView(this, null);
		View tabView = createTabView(tabHost.getContext(), tag, idx);
		TabHost.TabSpec spec = tabHost.newTabSpec(tag).setIndicator(tabView)
				.setContent(new TabHost.TabContentFactory() {
					@Override
					public View createTabContent(String tag) {
						return tabText;
					}
				});
		return spec;
	}

	/**
	 * Adds Me, Family and Friends in the order the POS_ constants expect. The change listener is
	 * attached to mTabHost whatever host is passed; the floating host gets its listener only from
	 * updateTabBarTask.
	 */
	private void initialiseTabHost(Bundle args, TabHost host,
			TabHost.OnTabChangeListener listener) {
		TabHost.TabSpec tabSpecMe = this.getCustomizedTabSpec(host,
				getString(R.string.tab_me), 0);
		TabHost.TabSpec tabSpecFamily = this.getCustomizedTabSpec(host,
				getString(R.string.tab_family), 1);
		TabHost.TabSpec tabSpecFriend = this.getCustomizedTabSpec(host,
				getString(R.string.tab_friends), 2);
		this.addTab(this, host, tabSpecMe, (new TabInfo("Tab1")));
		this.addTab(this, host, tabSpecFamily, (new TabInfo("Tab2")));
		this.addTab(this, host, tabSpecFriend, (new TabInfo("Tab3")));
		this.mTabHost.setOnTabChangedListener(mTabHostListener);
		host.getTabWidget().setSoundEffectsEnabled(true);

	}

	private void addTab(MainActivity activity, TabHost tabHost,
			TabHost.TabSpec tabSpec, TabInfo tabInfo) {
		// Attach a Tab view factory to the spec
		tabSpec.setContent(activity.new TabFactory(activity));
		tabHost.addTab(tabSpec);
		this.tabInfo.put(tabInfo.tag, tabInfo);
	}

	static class TabInfo {
		private String tag;
		public TabInfo(String t) {
			tag = t;
		}
	}

	/**
	 * Supplies empty zero-size views as tab content, since the pages themselves are shown by the
	 * view pager.
	 */
	class TabFactory implements TabHost.TabContentFactory {
		private final Context mContext;

		public TabFactory(Context context) {
			mContext = context;
		}

		public View createTabContent(String tag) {
			View v = new View(mContext);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}
	}

	/**
	 * Builds the pages in tab order; only the Me page gets startup data, its statistics array
	 * under me_data. An offscreen limit of 2 with three pages keeps every page alive while
	 * swiping.
	 */
	private void intialiseViewPager() {
		Vector<Fragment> fragments = new Vector<Fragment>();
		Bundle bundle = new Bundle();
		if (dbholder == null) {
			this.setDBHolder();
		}
		bundle.putIntArray("me_data", app.getMyStatistics(dbholder));
		fragments.add(Fragment.instantiate(this, TabFragmentMe.class.getName(),
				bundle));
		fragments.add(Fragment.instantiate(this,
				TabFragmentFamily.class.getName()));
		fragments.add(Fragment.instantiate(this,
				TabFragmentFriends.class.getName()));
		this.pagerAdapter = new RalnonexPagerAdapter(
				super.getSupportFragmentManager(), fragments);
		viewPager = (RalnonexViewPager) findViewById(R.id.main_screen_viewpager);
		viewPager.setOffscreenPageLimit(2);
		viewPager.setAdapter(this.pagerAdapter);
		viewPager.setOnPageChangeListener(this);
	}

	/**
	 * Any touch re-checks the tab bar at once and at 50 to 800 ms, which covers scrolling that
	 * continues after the finger lifts; returning false leaves the touch to the scroll view.
	 */
	private void setUpRalnonexScrollView() {
		mScrollView.fullScroll(ScrollView.FOCUS_UP);
		mScrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				handler.post(updateTabBarTask);
				handler.postDelayed(updateTabBarTask, 50);
				handler.postDelayed(updateTabBarTask, 100);
				handler.postDelayed(updateTabBarTask, 200);
				handler.postDelayed(updateTabBarTask, 400);
				handler.postDelayed(updateTabBarTask, 800);

				return false;
			}
		});
	}

	/**
	 * While dragging or settling, all arrows are hidden. At rest, vertical scrolling is re-enabled
	 * and the arrow under the current tab shows. The content is rebuilt if lastSetTab differs,
	 * since onPageScrolled may have built a neighbour.
	 */
	@Override
	public void onPageScrollStateChanged(int state) {
		View arrowMe = null;
		arrowMe = findViewById(R.id.me_arrow_down);
		if (mArrowFamily == null) {
			mArrowFamily = findViewById(R.id.family_arrow_down);
		}
		if (mArrowFriends == null) {
			mArrowFriends = findViewById(R.id.friends_arrow_down);
		}
		Log.i(TAG, "view pager current state: " + state);
		switch (state) {
		case ViewPager.SCROLL_STATE_IDLE:
			mScrollView.setIsScrollable(true);
			int pos = mTabHost.getCurrentTab();
			if (pos == POS_ME && arrowMe != null)
				arrowMe.setVisibility(View.VISIBLE);
			if (pos == POS_FAMILY && mArrowFamily != null)
				mArrowFamily.setVisibility(View.VISIBLE);
			if (pos == POS_FRIENDS && mArrowFriends != null)
				mArrowFriends.setVisibility(View.VISIBLE);

			
			if (pos != lastSetTab) {
				this.setupTabContent(pos);
				Log.i("huh", "content being set after idle " + pos + " last: " + lastSetTab);
			}
			break;

		case ViewPager.SCROLL_STATE_DRAGGING:
		case ViewPager.SCROLL_STATE_SETTLING:
			// ArrowMe Visibility
			if (arrowMe != null)
				arrowMe.setVisibility(View.INVISIBLE);
			if (mArrowFamily != null)
				mArrowFamily.setVisibility(View.INVISIBLE);
			if (mArrowFriends != null)
				mArrowFriends.setVisibility(View.INVISIBLE);
			break;
		}

	}

	@Override
	public void onPageScrolled(int pos, float posOffset, int posOffsetPixels) {
		// Swipes count only while updateTabBarTask has the fixed bar showing. During a swipe the
		// vertical scroll is locked. When the offset passes the narrow 0.04–0.06 band, the
		// neighbour tab is built ahead of landing, and the band limits this to a few scroll
		// callbacks instead of every frame.
		if (viewPager.enabled) {
			mScrollView.setIsScrollable(false);
			int currentTab = mTabHost.getCurrentTab();
			switch (currentTab) {
			case POS_ME:
				if (posOffset > 0.04 && posOffset < 0.06) {
					Log.i("huh", "onPageScrolled set up - family. last: " + lastSetTab);
					setupTabContent(POS_FAMILY);
				}
				break;

			case POS_FAMILY:
				if (pos == POS_FAMILY && posOffset > 0.04 && posOffset < 0.06) {
					Log.i("huh", "onPageScrolled set up - friends. last " + lastSetTab);
					setupTabContent(POS_FRIENDS);
				}
				break;
				

			case POS_FRIENDS:
				if (posOffset > 0.04 && posOffset < 0.06) {
					Log.i("huh", "onPageScrolled set up - family. last " + lastSetTab);
					setupTabContent(POS_FAMILY);
				}
				break;
			}
		}
	}

	@Override
	public void onPageSelected(int pos) {
		Log.i(TAG, "page selected on view pager :" + pos);
		// Keeps both hosts on the pager's page; their listeners then rebuild that tab's content.
		mTabHost.setCurrentTab(pos);
		fTabHost.setCurrentTab(pos);
	}

	/**
	 * Adds diffs pixels, which may be negative, to the current pager height.
	 */
	public static void increaseViewPagerHeight(int diffs) {
		Log.i(TAG, "increase view pager height by " + diffs);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewPager
				.getLayoutParams();
		Log.i(TAG, "viewpager height original = " + params.height);
		params.height += diffs;
		Log.i(TAG, "viewpager height = " + params.height);
		viewPager.setLayoutParams(params);
	}

	// update exposure entries to latest data
	Runnable updateViewTask = new Runnable() {
		@Override
		public void run() {
			try {
				// update view based on current content
				UIDataUpdater.updateAvatarView(MainActivity.this, app);
				UIDataUpdater.updateExposureView(MainActivity.this, app,
						dbholder);
			} catch (Exception e) {
				Log.e(TAG, "Exception at updateViewTask");
				// Dont' crash Main Activity :P
			}
		}
	};

	// request data view refresh task
	Runnable refreshViewTask = new Runnable() {
		@Override
		public void run() {
			// Relies on tabTextViews holding six views from both hosts; index % 3 picks the family
			// (1) or friends (2) count, so both bars show the same numbers. The current tab is
			// then rebuilt and the bar re-checked now and after 100 ms.
			Log.d(TAG, "refresh view task");
			// update all tabs' request counts
			for (int idx = 0; idx < 6; idx++) {
				if (idx % 3 == 1) tabTextViews.get(idx).setRequestCount(app.getFamilyRequests().size());
				if (idx % 3 == 2) tabTextViews.get(idx).setRequestCount(app.getFriendRequests().size());
			}
			
			// refresh current tab content
			setupTabContent(mTabHost.getCurrentTab());
			handler.post(updateTabBarTask);
			handler.postDelayed(updateTabBarTask, 100);
		}
	};
	
	final Runnable updateTabBarTask = new Runnable() {
		
		@Override
		public void run() {
			// Past the top block's height, the floating bar replaces the fixed one, gets its
			// listener, disables pager swiping and shows its family or friends arrow. Above it,
			// the fixed bar returns, the floating listener is removed, swiping is re-enabled and
			// the fixed arrow shows. Arrow errors are only printed.
			int threshold = topLayout.getHeight();
			scrollOffset = mScrollView.getScrollY();
			if (scrollOffset > threshold) {
				fTabWidget.setVisibility(View.VISIBLE);
				mTabWidget.setVisibility(View.INVISIBLE);
				fTabHost.setOnTabChangedListener(fTabHostListener);
				((RalnonexViewPager) viewPager).enabled = false;
				mArrowFamily = findViewById(R.id.family_arrow_down);
				mArrowFriends = findViewById(R.id.friends_arrow_down);
				if (mArrowFamily != null) mArrowFamily.setVisibility(View.INVISIBLE);
				if (mArrowFriends != null) mArrowFriends.setVisibility(View.INVISIBLE);
				try {
					//fix an indicator
					if (mTabHost.getCurrentTab() == POS_FAMILY) {
						fArrowFriends.setVisibility(View.GONE);
						fArrowFamily.setVisibility(View.VISIBLE);
					}
					else if (mTabHost.getCurrentTab() == POS_FRIENDS) {
						fArrowFamily.setVisibility(View.GONE);						
						fArrowFriends.setVisibility(View.VISIBLE);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				fTabWidget.setVisibility(View.GONE);
				mTabWidget.setVisibility(View.VISIBLE);
				fTabHost.setOnTabChangedListener(null);
				((RalnonexViewPager) viewPager).enabled = true;
				if (fArrowFamily != null) fArrowFamily.setVisibility(View.GONE);
				if (fArrowFriends != null) fArrowFriends.setVisibility(View.GONE);

				try {
					//fix an indicator
					if (mTabHost.getCurrentTab() == POS_FAMILY) {
						mArrowFamily = findViewById(R.id.family_arrow_down);
						mArrowFamily.setVisibility(View.VISIBLE);
						mArrowFriends.setVisibility(View.INVISIBLE);
					}
					else if (mTabHost.getCurrentTab() == POS_FRIENDS) {
						mArrowFriends = findViewById(R.id.friends_arrow_down);
						mArrowFriends.setVisibility(View.VISIBLE);						
						mArrowFamily.setVisibility(View.INVISIBLE);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};
}
