package com.ralnonex.lib.Tutorial;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralnonex.lib.MainActivity;
import com.ralnonex.lib.R;
import com.ralnonex.lib.RalnonexApplication;
import com.ralnonex.lib.Server.AppServer;
import com.ralnonex.lib.Settings.SettingsActivity;
import com.ralnonex.lib.utils.RalnonexFlurry;

/**
 * The new user's tutorial (layout tutorial_layout): pages tut0 to tut3 in a pager (tut_lay), a dot
 * per page (tut_indicator) and a finish button (tut_finish_btn). A first-time user's device is
 * registered with the server meanwhile, and finishing leads to the login screen; from Settings
 * it only closes.
 */
public class TutorialActivity extends Activity {
	private static final int[] PAGES = { R.layout.tut0, R.layout.tut1, R.layout.tut2, R.layout.tut3 };

	private RalnonexApplication app;
	private LinearLayout indicator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorial_layout);
		app = (RalnonexApplication) getApplication();

		ViewPager pager = (ViewPager) findViewById(R.id.tut_lay);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return PAGES.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View page = LayoutInflater.from(TutorialActivity.this).inflate(PAGES[position], container, false);
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		indicator = (LinearLayout) findViewById(R.id.tut_indicator);
		for (int i = 0; i < PAGES.length; i++)
			indicator.addView(new ImageView(this));
		showPage(0);
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showPage(position);
			}
		});

		findViewById(R.id.tut_finish_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishTutorial();
			}
		});

		if (app.isFirstTimeUser())
			new NewDeviceTask(this, app).execute();
	}

	private void showPage(int position) {
		for (int i = 0; i < indicator.getChildCount(); i++)
			((ImageView) indicator.getChildAt(i)).setImageResource(i == position ? R.drawable.tutorial_dot_current
					: R.drawable.tutorial_dot);
		findViewById(R.id.tut_finish_btn).setVisibility(position == PAGES.length - 1 ? View.VISIBLE : View.INVISIBLE);
	}

	private void finishTutorial() {
		RalnonexFlurry.logEvent("tutorial_finished");
		if (!getIntent().getBooleanExtra(SettingsActivity.FROM_SETTINGS, false)) {
			app.setFirstTimeUser(false);
			// MainActivity closed itself for the tutorial: back without the splash, it shows login
			// over the dashboard, so that finishing login lands on it.
			Intent main = new Intent(this, MainActivity.class);
			main.putExtra(MainActivity.INTENT_EXTRA_NO_SPLASH, true);
			startActivity(main);
		}
		finish();
	}

	/**
	 * Registers this device with the server; while that hasn't worked, the login screen retries it.
	 */
	public static class NewDeviceTask extends AsyncTask<Void, Void, Boolean> {
		private final Activity activity;
		private final RalnonexApplication app;

		public NewDeviceTask(Activity activity, RalnonexApplication app) {
			this.activity = activity;
			this.app = app;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return AppServer.newDevice(activity, app);
		}

		@Override
		protected void onPostExecute(Boolean done) {
			RalnonexFlurry.logEvent(done ? "new_device_succeeded" : "new_device_failed");
			app.setHasNewDeviceTask(!done);
		}
	}
}
